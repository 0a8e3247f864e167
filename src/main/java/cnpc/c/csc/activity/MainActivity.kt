/*
 * Hosts the web application in a WebView and connects native screens to it. The first launch shows
 * a privacy dialog that must be accepted before the page loads; later launches load the page
 * directly. Other code reaches the live activity through getInstance to open the image-merge
 * fragment, return a signature or start CallActivity. Results travel back to the page through
 * webJsManager callbacks such as "wechatLogin" and "showSignResult".
 */
package cnpc.c.csc.activity

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cnpc.c.csc.R
import cnpc.c.csc.custom.Constant
import cnpc.c.csc.utils.AndroidBug5497Workaround
import cnpc.c.csc.utils.CscUtil
import cnpc.c.csc.utils.MyUtil
import cnpc.c.csc.utils.SharePreferenceUtil
import cnpc.c.csc.utils.TbsX5
import com.tencent.smtt.sdk.WebView

class MainActivity : BaseWebActivity() {
    companion object {
        private const val PRIVACY_FLAG = "key_app_privacy_dialog_flag"
        /**
         * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
         * a newer instance that replaced it stays reachable.
         */
        private var instance: MainActivity? = null

        fun getInstance(): MainActivity? = instance
    }

    private var imageMergeFragment: ImageMergeFragment? = null

    override fun getContextViewRes(): Int = R.layout.activity_main

    override fun initWebView(): WebView = findViewById(R.id.web)

    override fun onProgressChanged(webView: WebView, progress: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidBug5497Workaround.assistActivity(this)
        instance = this
        val loadError = findViewById<View>(R.id.load_error)
        // A page load error reveals the retry panel; retry hides the panel and reloads the current
        // page.
        webJsManager.setOnHtmlLoadError { runOnUiThread { loadError.visibility = View.VISIBLE } }
        findViewById<View>(R.id.retry).setOnClickListener {
            loadError.visibility = View.GONE
            webView.reload()
        }
        // The observer is bound to this activity's lifecycle. LiveData also hands the most recent
        // login data to a newly created activity, so the page can receive the same result again.
        Constant.loginData.observe(this) { webJsManager.responseJsCallBack("wechatLogin", MyUtil.toMap(it)) }
        // The stored flag defaults to false, so a fresh install or cleared preferences show the
        // dialog.
        if (SharePreferenceUtil.getInstance().getValue(PRIVACY_FLAG, false) as Boolean) {
            webView.loadUrl(Constant.web_url)
        } else {
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_layout, null)
        // The dialog is not cancelable, so the user has to pick one of the two buttons.
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        view.findViewById<TextView>(R.id.tv_title).text = "用户协议与隐私政策"
        view.findViewById<TextView>(R.id.tv_content).apply {
            text = CscUtil.getClickableSpan(
                R.color.color_1677FF,
                "感谢您的使用！请您仔细阅读《用户协议》和《隐私政策》，同意后开始使用我们的服务。",
                mapOf("《用户协议》" to Constant.user_agreement_url, "《隐私政策》" to Constant.privacy_policy_url)
            )
            movementMethod = LinkMovementMethod.getInstance()
        }
        view.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            // The flag is saved before TbsX5 is initialized and the page is loaded, so later
            // launches skip the dialog.
            SharePreferenceUtil.getInstance().setValue(PRIVACY_FLAG, true)
            TbsX5.initTbs(applicationContext)
            dialog.dismiss()
            webView.loadUrl(Constant.web_url)
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
            // Declining finishes this activity and those below it in the task with the same
            // affinity, so the app closes without loading the page.
            finishAffinity()
        }
        dialog.show()
    }

    fun showImageMerge(formImage: String, signString: String) = runOnUiThread {
        // One fragment is created lazily and reused. commitNow attaches or shows it synchronously,
        // so showImage runs on an attached fragment.
        val fragment = imageMergeFragment ?: ImageMergeFragment().also { imageMergeFragment = it }
        val transaction = supportFragmentManager.beginTransaction()
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.imageMerge, fragment)
        transaction.commitNow()
        fragment.showImage(formImage, signString)
    }

    fun saveSign(base64: String) = webJsManager.responseJsCallBack("showSignResult", base64)

    /**
     * The extra keys must match those read in CallActivity; port travels as an Int and is read
     * there with getIntExtra, defaulting to 0.
     */
    fun showCallPage(
        mediaType: String, callNumber: String, jobNumber: String, name: String, userId: String,
        userName: String, origPCINCallId: String, domain: String, port: Int, xPath: String
    ) = startActivity(
        Intent(this, CallActivity::class.java)
            .putExtra("mediaType", mediaType).putExtra("callNumber", callNumber)
            .putExtra("jobNumber", jobNumber).putExtra("name", name).putExtra("userId", userId)
            .putExtra("userName", userName).putExtra("origPCINCallId", origPCINCallId)
            .putExtra("domain", domain).putExtra("port", port).putExtra("xPath", xPath)
    )

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes to the page's gotoBack script and the default handling is not called, so Back
        // never closes the activity by itself.
        webJsManager.loadJs("gotoBack", "")
    }

    override fun onDestroy() {
        if (instance == this) instance = null
        super.onDestroy()
    }
}
