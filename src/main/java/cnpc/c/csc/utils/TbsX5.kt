/*
 * Starts the Tencent X5 web core only once the stored privacy flag is true, then applies
 * class-loader settings to the SDK.
 */
package cnpc.c.csc.utils

import android.content.Context

import com.tencent.smtt.sdk.QbSdk

import java.util.HashMap

object TbsX5 {
    //设置TBS初始化设置    使用内核加载优化方案
    fun initTbs(appContext: Context) {
        // The flag defaults to false, so nothing is initialised until it has been saved as true.
        if (SharePreferenceUtil.getInstance().getValue("key_app_privacy_dialog_flag", false) as Boolean) {
            QbSdk.initX5Environment(appContext, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {}
                override fun onViewInitFinished(isX5: Boolean) {
                    println("initX5Environment isX5 $isX5")
                }
            })
            val map: MutableMap<String, Any>  = HashMap()
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            QbSdk.initTbsSettings(map)
        }
    }
}
