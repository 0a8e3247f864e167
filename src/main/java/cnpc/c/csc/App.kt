/*
 * Sets up the application process: it stores itself so other code can reach it through instance(),
 * then starts the utility library, the X5 web engine via TbsX5, and Umeng analytics with the key
 * and channel from Constant.
 */
package cnpc.c.csc

import android.app.Application
import cnpc.c.csc.custom.Constant
import cnpc.c.csc.utils.TbsX5
import com.blankj.utilcode.util.Utils
import com.umeng.commonsdk.UMConfigure
import kotlin.properties.Delegates

class App : Application() {
    companion object {
        /**
         * Reading this before onCreate assigns it throws IllegalStateException, as
         * Delegates.notNull requires an assignment first.
         */
        private var instance: App by Delegates.notNull()

        fun instance() = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Utils.init(this)
        TbsX5.initTbs(this)
        initUmeng()
    }


    private fun initUmeng() {
        UMConfigure.preInit(this, Constant.umeng_key, Constant.umeng_channel)
        UMConfigure.init(this, Constant.umeng_key, Constant.umeng_channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        UMConfigure.setLogEnabled(true)
    }
}
