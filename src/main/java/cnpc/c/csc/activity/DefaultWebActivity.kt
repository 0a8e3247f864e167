/*
 * Shows a single web page under a native title bar with a back button, taking the URL and title
 * from the launching intent's web_url and title extras. It reuses the base web screen's setup but
 * undoes its edge-to-edge layout and replaces its back-key handling, so back simply closes the
 * screen.
 */
package cnpc.c.csc.activity

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import cnpc.c.csc.R
import com.tencent.smtt.sdk.WebView

class DefaultWebActivity : BaseWebActivity() {

    var webUrl: String = ""
    var title: String = ""

    override fun getContextViewRes(): Int {
        return R.layout.activity_default_web
    }

    override fun initWebView(): WebView {
        return findViewById<WebView>(R.id.web)
    }

    override fun onProgressChanged(webView: WebView, progress: Int) {

    }

    lateinit var tvTitle: TextView

    lateinit var ibBack: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are looked up after super.onCreate, which has already set the content layout.
        tvTitle = findViewById<TextView>(R.id.tv_title)
        ibBack = findViewById<ImageButton>(R.id.ib_back)
        //内容不延伸到状态栏下
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val windowInsetsController =
            ViewCompat.getWindowInsetsController(findViewById(android.R.id.content))
        windowInsetsController?.apply {
            isAppearanceLightStatusBars = false  // 设置状态栏图标为浅色
            isAppearanceLightNavigationBars = false  // 设置导航栏图标为浅色
        }
        window.statusBarColor = Color.WHITE
        webUrl = intent.getStringExtra("web_url") ?: ""
        title = intent.getStringExtra("title") ?: ""
        tvTitle.text = title
        // A missing or empty web_url extra leaves the page blank rather than loading an empty
        // address.
        if (webUrl.isNotEmpty()) {
            webView.loadUrl(webUrl)
        }
        ibBack.setOnClickListener {
            finish()
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishing on ACTION_DOWN and returning true consumes the key, so the base class
            // never sends gotoBack to the page from this screen.
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
