/*
 * Receives WeChat SDK callbacks. Each launching or new intent is passed to the API object, which
 * calls back onReq or onResp. A login response's code is exchanged over HTTP for the user's
 * identifiers, which are posted to Constant.loginData, and the activity then closes.
 */
package cnpc.c.csc.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import cnpc.c.csc.R
import cnpc.c.csc.custom.Constant
import cnpc.c.csc.utils.OkHttpUtil
import cnpc.c.csc.utils.ResultCallback

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import okhttp3.Request

import org.json.JSONObject

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    /**
     * Set in onCreate before any intent is handled, so onNewIntent can use it.
     */
    lateinit var api: IWXAPI
    private val TAG = "WXEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constant.wechat_appid, false)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest callback.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ")
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: oauth2Path")
        resp?.let {
            // The message is only logged. For example, errCode -2 picks the cancel string, and any
            // code outside 0, -2, -4 and -5 picks the unknown one.
            val result = when (it.errCode) {
                0 -> getString(R.string.wechat_success)
                -2 -> getString(R.string.wechat_cancel)
                -4 -> getString(R.string.wechat_deny)
                -5 -> getString(R.string.wechat_unsupported)
                else -> getString(R.string.wechat_unknown)
            }
            Log.d(TAG, "onResp: $result")
            // Only login responses go on to the token request; any other response type closes the
            // activity at once.
            if (it.type == ConstantsAPI.COMMAND_SENDAUTH) {
                val code = (it as SendAuth.Resp).code
                val oauth2Path =
                    "https://api.weixin.qq.com/sns/oauth2/access_token" +
                            "?appid=" + Constant.wechat_appid +
                            "&secret=" + Constant.wechat_app_secret +
                            "&code=" + code +
                            "&grant_type=authorization_code"
                Log.d(TAG, "onResp: requesting oauth2 access token")
                OkHttpUtil.getAsync(oauth2Path, object : ResultCallback<Any>() {
                    override fun onError(request: Request, exception: Exception) {
                        Log.d(TAG, "onError: $exception")
                        // An empty object is posted on failure so observers of loginData still
                        // receive a result.
                        Constant.loginData.postValue(JSONObject())
                        finish()
                    }

                    override fun onResponse(response: Any) {
                        val resultObj = JSONObject(response.toString())
                        // Only unionid and openid are copied from the token reply into the posted
                        // object.
                        val jsonObj = JSONObject()
                        jsonObj.put("unionid", resultObj["unionid"] as String)
                        jsonObj.put("openid", resultObj["openid"] as String)
                        Log.d("WeChat", "onResponse: resultObj = $jsonObj")
                        Constant.loginData.postValue(jsonObj)
                        finish()
                    }
                })
            } else finish()
        }
    }
}
