/*
 * Holds app-wide settings as mutable properties: page URLs, keys and identifiers for outside
 * services, and loginData, a LiveData whose posted JSONObject MainActivity forwards to the page's
 * "wechatLogin" callback.
 */
package cnpc.c.csc.custom

import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

object Constant {
    var web_url = "https://www.zgsy.example/"
    var user_agreement_url = "https://www.zgsy.example/agreement.html"
    var privacy_policy_url = "https://www.zgsy.example/privacy.html"

    var umeng_key = "YOUR_UMENG_APP_KEY"
    var umeng_channel = "dev"

    var wechat_appid = "YOUR_WECHAT_APP_ID"
    var wechat_app_secret = "YOUR_WECHAT_APP_SECRET"
    var wechat_scope = "snsapi_userinfo"
    var wechat_state = "zgsy_wechat_login"

    val loginData = MutableLiveData<JSONObject>()
}
