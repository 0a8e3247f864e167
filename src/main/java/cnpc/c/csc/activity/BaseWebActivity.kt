/*
 * Provides a shared base for screens that host an X5 WebView: subclasses supply the layout, the
 * WebView and a progress hook, and onCreate wires them together in a fixed order. The window is
 * made edge-to-edge, the layout is set before initWebView so the view can be found, and a
 * WebJsManager is created and exposed to page scripts. File-chooser requests from the page go to a
 * system document picker, and the picked files are returned through a stored callback. Page
 * settings are applied once in initSettings, and the back key is forwarded to the page as a
 * gotoBack call.
 */
package cnpc.c.csc.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import cnpc.c.csc.utils.WebJsManager
import com.blankj.utilcode.util.GsonUtils
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

abstract class BaseWebActivity : AppCompatActivity() {

    /**
     * Created in onCreate and registered with the page under two JavaScript names, so scripts
     * calling either name reach the same object.
     */
    lateinit var webJsManager: WebJsManager
    lateinit var webView: WebView
        private set

    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and the picker
     * result, and is cleared after each answer so one callback is answered once.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>?>? = null

    /**
     * Layout resource passed to setContentView; it must contain the view that initWebView returns.
     */
    abstract fun getContextViewRes(): Int

    /**
     * Called after setContentView, so an implementation can look the WebView up in the inflated
     * layout.
     */
    abstract fun initWebView(): WebView

    abstract fun onProgressChanged(webView: WebView, progress: Int)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //全屏显示，内容延伸到状态栏下
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController =
            ViewCompat.getWindowInsetsController(findViewById(android.R.id.content))
        windowInsetsController?.apply {
            isAppearanceLightStatusBars = true  // 设置状态栏图标为黑色
            isAppearanceLightNavigationBars = true  // 设置导航栏图标为黑色
        }
        window.statusBarColor = Color.TRANSPARENT
        setContentView(getContextViewRes())
        webView = initWebView()
        webJsManager = WebJsManager(this@BaseWebActivity, webView)
        // Settings are applied before the script interfaces and clients are attached, and before a
        // subclass loads any URL after super.onCreate.
        initSettings()
        webView.apply {
            addJavascriptInterface(webJsManager, "nativeObject")
            addJavascriptInterface(webJsManager, "NativeCallCtrl")
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>?>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Log.e("webChromeClient", "${GsonUtils.toJson(fileChooserParams?.acceptTypes)}")
                    // A request still waiting from an earlier chooser is answered with null first,
                    // so the page is not left waiting on it.
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                    val acceptTypes = fileChooserParams?.acceptTypes
                    mFilePathCallback = filePathCallback
                    if (acceptTypes != null) {
                        // An empty type list returns false, reporting the request as not handled
                        // by this client.
                        if (acceptTypes.isEmpty()) return false
                        openDocSel(acceptTypes)
                    }
                    return true
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    this@BaseWebActivity.onProgressChanged(view, newProgress)
                }
            }
        }
        // Registered during onCreate because the Activity Result API needs registration before the
        // activity starts; on cancel the lambda receives an empty list.
        registerDoc =
            registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                if (uris.isNotEmpty()) {
                    println("选择文件 = ${GsonUtils.toJson(uris.first().path)}")
                }
                // An empty array tells the page no file was chosen; clearing the field afterwards
                // keeps the callback from being used twice.
                mFilePathCallback?.onReceiveValue(uris.toTypedArray())
                mFilePathCallback = null
            }
        webView.webChromeClientExtension = object : ProxyWebChromeClientExtension() {


            // Returning true reports the save-password request as handled by this client, so the
            // engine shows no prompt to store credentials.
            override fun onSavePassword(
                callback: android.webkit.ValueCallback<String>?,
                host: String?,
                username: String?,
                password: String?,
                url: String?,
                title: String?,
                affectNextTimeExternal: Boolean
            ): Boolean {
                return true
            }

        }
    }

    private fun openDocSel(acceptTypes: Array<String>) {
        registerDoc?.launch(acceptTypes)
    }

    var registerDoc: ActivityResultLauncher<Array<String>>? = null
    var registerImage: ActivityResultLauncher<Intent>? = null
    var registerVideo: ActivityResultLauncher<Intent>? = null
    var registerAudio: ActivityResultLauncher<Intent>? = null


    private fun openImageSel() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        registerImage?.launch(intent)
    }

    private fun openVideoSel() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        registerVideo?.launch(intent)
    }

    private fun openAudioSel() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        registerAudio?.launch(intent)
    }

    private fun initSettings() {
        webView.apply {
            isLongClickable = false
            isVerticalScrollBarEnabled = false
        }
        val webSettings = webView.settings
        // 设置与Js交互的权限
        webSettings.javaScriptEnabled = true
        // 设置允许JS弹窗
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        //设置自适应屏幕，两者合用
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        //将图片调整到适合webView的大小
        webSettings.useWideViewPort = true

        //启用数据库存储
        webSettings.databaseEnabled = true
        //启用或禁用DOM storage API.
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE //不使用缓存
        //缓存路径
        webSettings.setAppCachePath(cacheDir.absolutePath)
        //隐藏webview缩放按钮,默认为true。
        webSettings.setDisplayZoomControls(false)
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true //缩放至屏幕大小

        webSettings.setSupportZoom(false) //不支持缩放
        webSettings.loadsImagesAutomatically = true //加载图片
        //设置默认字体
        webSettings.standardFontFamily = ""
        webSettings.minimumFontSize = 8
        webSettings.defaultTextEncodingName = "UTF-8"
        //设置网页是否支持访问文件
        webSettings.allowFileAccess = true
        //设置文本缩放百分比（默认为100）
        webSettings.textZoom = 100
        //设置支持多窗口
        webSettings.supportMultipleWindows()
        webSettings.setNeedInitialFocus(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is turned on only when the application's flags
            // mark the build as debuggable.
            WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            if (Build.VERSION.SDK_INT >= 21) {
                //https网页只加载http的图片和媒体,不加载http的脚本
                webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        // Appends a marker to the existing user agent, for example "...Mobile
        // Safari/537.36/native_cnpc.c.csc", so pages can tell they run inside this app.
        webSettings.userAgentString = webSettings.userAgentString + "/native_" + packageName
        webSettings.savePassword = false
        webSettings.saveFormData = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The key goes to the page's gotoBack handler, and super is not called, so the activity's
        // default back handling is skipped and the page decides what back means.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webJsManager.loadJs("gotoBack", "")
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

}
