/*
 * Opens a URL in DefaultWebActivity, passing it and the title as "web_url" and "title" extras, or
 * shows a toast when the URL is empty.
 */
package cnpc.c.csc.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import cnpc.c.csc.activity.DefaultWebActivity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils

object HttpUrlSkipUtil {
    fun handlerUrlSkip(strUrl: String, strTitle: String ="",context:Context?=null) {
        if (TextUtils.isEmpty(strUrl)) {
            ToastUtils.showLong("链接为空不能正常打开！")
            return
        }
        // Without a context, the application context builds the intent.
        val intent = Intent(context ?: Utils.getApp(),DefaultWebActivity::class.java)
        intent.putExtra("web_url", strUrl)
        intent.putExtra("title", strTitle)
        ActivityUtils.startActivity(intent)
    }
}
