package cnpc.c.csc.utils

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import cnpc.c.csc.R
import cnpc.c.csc.activity.MainActivity
import cnpc.c.csc.custom.Constant
import cnpc.c.csc.keystore.AndroidKeyStoreProvider
import cnpc.c.csc.wxapi.WXEntryActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageJobsTest.PageWebView::class])
class PageJobsTest {
    @Implements(android.webkit.WebView::class)
    class PageWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts.add(script)
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * The list is synchronized because scripts can be added from the bridge thread and
             * other worker threads while the test thread reads it.
             */
            val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val keyName get() = app.getString(R.string.secret_key_name)
    private val downloads get() = File(app.getExternalFilesDir(null), "Download")

    /**
     * Nulls `SharePreferenceUtil`'s private static `instance` through reflection. This runs at the
     * start and end of every test, so no preference object is carried from one test to the next.
     */
    private fun freshPreferences() =
        SharePreferenceUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun start() {
        freshPreferences()
        SharePreferenceUtil.getInstance().setValue("key_app_privacy_dialog_flag", true)
        // The base URL is set before the activity is built.
        Constant.web_url = "http://127.0.0.1/"
        AndroidKeyStoreProvider.install()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Scripts run during startup are discarded, so each test sees only those caused by its own
        // calls.
        PageWebView.scripts.clear()
    }

    @After
    fun stop() {
        server.shutdown()
        freshPreferences()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun bridge(call: WebJsManager.() -> Unit) {
        var thrown: Throwable? = null
        // Runs the bridge call off the main thread under the name "JavaBridge". The call is given
        // 10 s to finish, and anything it throws is rethrown on the test thread, which lets
        // `assertThrows` see parse errors. The idle afterwards runs whatever the call posted to
        // the main thread.
        val thread = Thread({ try { activity.webJsManager.call() } catch (t: Throwable) { thrown = t } }, "JavaBridge")
        thread.start()
        thread.join(10_000)
        assertFalse("bridge call still running", thread.isAlive)
        thrown?.let { throw it }
        idle()
    }

    /**
     * `data` is pasted in as raw JSON text, not quoted. For example, `page("callPhone", "[]")`
     * sends `{"method":"callPhone","data":[]}`.
     */
    private fun page(method: String, data: String = "{}") =
        bridge { nativeMethodChannel("""{"method":"$method","data":$data}""") }

    /**
     * Keeps the scripts that call `fn` and strips the `javascript:` prefix (11 characters) plus
     * `(` and the final `)`. For example, for `gotoBack`, the script `javascript:gotoBack()` has
     * length 21, and `substring(20, 20)` gives "".
     */
    private fun calls(fn: String) = PageWebView.scripts.filter { it.startsWith("javascript:$fn(") }
        .map { it.substring(fn.length + 12, it.length - 1) }

    /**
     * Parses every `zgsy_c_call_back` argument as JSON and returns the last one whose method
     * matches. `last` throws if there is none.
     */
    private fun reply(method: String) = calls("zgsy_c_call_back").map(::JSONObject).last { it.getString("method") == method }

    /**
     * Waits until `what` is true, sleeping 20 ms and draining the main looper between checks, and
     * fails once 10 s have passed.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    private fun toast(): String? {
        idle()
        // Returns null when no toast was shown. When the shadow holds no text, the text is read
        // from the toast view's `message` TextView instead.
        val toast = ShadowToast.getLatestToast() ?: return null
        return ShadowToast.getTextOfLatestToast()?.takeIf { it.isNotEmpty() }
            ?: (toast.view?.findViewById<TextView>(android.R.id.message))?.text?.toString()
    }

    /**
     * Registers a fake package. When a signature is given, it is the hex string passed to
     * `Signature`, and it becomes the package's only signature.
     */
    private fun install(name: String, signature: String? = null) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().also { it.packageName = name }
            signatures = signature?.let { arrayOf(Signature(it)) }
        })

    /**
     * Encodes a blank width×height RGB image as PNG bytes using the JVM's ImageIO, so no Android
     * bitmap code is involved.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun grant(vararg names: String) = shadowOf(app).grantPermissions(*names)

    /**
     * Download and preview jobs put up an AlertDialog first. This taps its positive button and
     * lets the job continue.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Looks the key alias up in the `AndroidKeyStore` that `AndroidKeyStoreProvider.install`
     * registered in `start`.
     */
    private fun hasBiometricKey() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(keyName)

    private fun hasWrapper() = app.getSharedPreferences("com_zgsy_biometric_prefs", 0)
        .contains("com_zgsy_biometric_ciphertext_wrapper")

    /**
     * Sets whether the platform biometric manager reports that it can authenticate with a strong
     * authenticator.
     */
    private fun biometrics(can: Boolean) {
        val manager = app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).apply {
            setCanAuthenticate(can)
            setAuthenticatorType(BIOMETRIC_STRONG)
        }
    }

    /**
     * Simulates a successful fingerprint touch. It reads the crypto object the prompt was started
     * with from `BiometricViewModel`, builds a biometric `AuthenticationResult` around that same
     * object through its private constructor, and stores it on the view model with the private
     * setter. Draining the looper then delivers the success callback, and the app works with the
     * cipher it had set up itself.
     */
    private fun touchSensor() {
        val model = ViewModelProvider(activity).get(BiometricViewModel::class.java)
        val crypto = BiometricViewModel::class.java.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }
            .invoke(model) as BiometricPrompt.CryptoObject
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        BiometricViewModel::class.java.getDeclaredMethod("setAuthenticationResult", result.javaClass)
            .apply { isAccessible = true }.invoke(model, result)
        idle()
    }

    /**
     * Opens biometrics and returns the token from the newest `biometricOpenResult` call.
     */
    private fun biometricOpen(): String {
        page("biometricOpen")
        touchSensor()
        return JSONObject(calls("biometricOpenResult").last()).getString("token")
    }

    @Test
    fun cacheDataIsSavedAndReadAndANewAccountClosesBiometrics() {
        page("saveNativeCacheData", """{"key":"userAccount","value":"alice"}""")
        page("getNativeCacheData", """{"key":"userAccount"}""")
        assertEquals("alice", reply("getNativeCacheData").getString("data"))
        // An empty key must produce no reply, so the count stays at the one reply from the earlier
        // read.
        page("getNativeCacheData", """{"key":""}""")
        assertEquals(1, calls("zgsy_c_call_back").size)

        biometrics(true)
        biometricOpen()
        // Saving the same account again keeps both the stored wrapper and the key. Saving a
        // different account removes both.
        page("saveNativeCacheData", """{"key":"userAccount","value":"alice"}""")
        assertTrue(hasWrapper() && hasBiometricKey())
        page("saveNativeCacheData", """{"key":"userAccount","value":"bob"}""")
        assertFalse(hasWrapper() || hasBiometricKey())
    }

    @Test
    fun screenParamsReachThePage() {
        page("getNativeScreenParams")
        val data = reply("getNativeScreenParams").getJSONObject("data")
        assertEquals(activity.resources.displayMetrics.widthPixels, data.getInt("screenWidth"))
        assertTrue(data.getInt("screenHeight") > 0 && data.has("statusBarHeight") && data.has("navBarHeight"))
    }

    @Test
    fun callPhoneOpensTheDialScreenAndReplies() {
        page("callPhone", """{"phoneNum":"10086"}""")
        // `nextStartedActivity` removes the intent it returns, so each assertion checks a newly
        // started activity.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        assertEquals(200, reply("callPhone").getInt("code"))
        assertEquals("{}", reply("callPhone").get("data").toString())
    }

    @Test
    fun taobaoAndBaiduMapOpenWhenInstalledAndToastOtherwise() {
        val item = """{"taobaoUrl":"taobao://item.taobao.com/item.htm?id=1"}"""
        val route = """{"region":"北京","originName":"A","originLatLng":"39.9,116.3","destinationName":"B",""" +
                """"destinationNameLatLng":"39.8,116.4"}"""
        page("openTaoBaoDetail", item)
        // Neither app is installed yet, so both calls must only toast and start nothing.
        assertEquals("请先安装淘宝", toast())
        page("navigateByBaiduMap", route)
        assertEquals("请先安装百度地图", toast())
        assertNull(shadowOf(activity).nextStartedActivity)

        install("com.taobao.taobao")
        install("com.baidu.BaiduMap")
        page("openTaoBaoDetail", item)
        val taobao = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, taobao.action)
        assertEquals("com.taobao.tao.detail.activity.DetailActivity", taobao.component!!.className)
        assertEquals("taobao://item.taobao.com/item.htm?id=1", taobao.dataString)
        page("navigateByBaiduMap", route)
        val map = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("baidumap", map.scheme)
        // The origin is built from `originName` and `originLatLng` as `name:A|latlng:39.9,116.3`.
        // The destination is built the same way from `destinationName` and
        // `destinationNameLatLng`.
        assertEquals("name:A|latlng:39.9,116.3", map.getQueryParameter("origin"))
        assertEquals("name:B|latlng:39.8,116.4", map.getQueryParameter("destination"))
    }

    @Test
    fun umengEventsGoToTheSdkWithTheirDataAsAMap() {
        // These two page calls only have to complete without throwing. The assertion below checks
        // `MyUtil.toMap` directly: the number 2 becomes "2", and the nested object becomes its
        // JSON text.
        page("fireUmengEvent", """{"eventName":"pay","eventData":{"item":"oil","count":2}}""")
        page("fireUmengEvent", """{"eventName":"open"}""")
        assertEquals(mapOf("item" to "oil", "count" to "2", "o" to "{\"k\":1}"),
            MyUtil.toMap(JSONObject("""{"item":"oil","count":2,"o":{"k":1}}""")))
    }

    @Test
    fun wechatLoginSendsAuthAndTheTokenReplyReachesThePage() {
        page("wechatLogin")
        assertEquals("未安装微信客户端", toast())
        page("openXyProgram")
        assertEquals("跳转失败", toast())
        // Takes the hex run that begins with `308202eb` from the WeChat SDK's own class bytes and
        // signs the fake `com.tencent.mm` package with it. Once that is done, `wechatLogin` starts
        // an activity in that package instead of toasting.
        val sdk = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
        val classFile = String(sdk.getResourceAsStream("WXApiImplComm.class")!!.readBytes(), Charsets.ISO_8859_1)
        install("com.tencent.mm", Regex("308202eb[0-9a-f]+").find(classFile)!!.value)
        page("wechatLogin")
        // Drains every started activity, because more than one may have been started. Exactly one
        // must target `com.tencent.mm`.
        val toWeChat = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        val auth = toWeChat.single { it.component?.packageName == "com.tencent.mm" }
        assertEquals(Constant.wechat_scope, auth.getStringExtra("_wxapi_sendauth_req_scope"))

        // The two bodies are served in order to whatever requests arrive next.
        server.enqueue(MockResponse().setBody("""{"access_token":"t","openid":"o1","unionid":"u1"}"""))
        server.enqueue(MockResponse().setBody("""{"errcode":40029,"errmsg":"invalid code"}"""))
        // The interceptor rewrites the scheme, host and port of every request to the mock server,
        // so the app's requests reach it whatever host they name.
        OkHttpUtil.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "C1" })
        waitFor { calls("zgsy_c_call_back").any { "u1" in it } }
        val sent = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!.requestUrl!!
        assertEquals("C1", sent.queryParameter("code"))
        assertEquals(Constant.wechat_appid, sent.queryParameter("appid"))
        assertEquals("o1", reply("wechatLogin").getJSONObject("data").getString("openid"))
        assertTrue(entry.isFinishing)

        PageWebView.scripts.clear()
        // `errCode` is left at its default for the second response. The second queued body, an
        // error, must end up as an empty `data` object.
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().onResp(SendAuth.Resp().apply { code = "C2" })
        waitFor { calls("zgsy_c_call_back").isNotEmpty() }
        assertEquals(0, reply("wechatLogin").getJSONObject("data").length())
    }

    @Test
    fun recordingGoesToThePageAsWavBase64() {
        // Every read fills the buffer with 3s and sleeps 5 ms, so the recording grows steadily and
        // its content can be checked byte by byte.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                audioData.fill(3, offset, offset + size)
                return size
            }
        })
        page("startRecord")
        val asked = shadowOf(activity).lastRequestedPermission
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // The request must include `RECORD_AUDIO` and ask only for permissions the manifest
        // declares.
        assertTrue(permission.RECORD_AUDIO in asked.requestedPermissions && declared.toList().containsAll(asked.requestedPermissions.toList()))
        grant(*asked.requestedPermissions)
        // `IntArray(n)` is all zeros, which is `PERMISSION_GRANTED`, so this answers that every
        // requested permission was granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        idle()
        // 300 ms of real time lets the recording thread read some samples before recording stops.
        Thread.sleep(300)
        page("stopRecord")
        val wav = Base64.decode(calls("onRecordResult").single().trim('\''), Base64.DEFAULT)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVE", String(wav, 8, 4))
        // A WAV header takes 44 bytes, and everything after it must be the 3s from the source. The
        // little-endian int at offset 40 is the data length: for 1000 data bytes it reads 1000,
        // with a file size of 1044.
        assertTrue(wav.size > 44 && wav.drop(44).all { it == 3.toByte() })
        assertEquals(wav.size - 44, java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
    }

    private fun picker(method: String, data: String = "{}") {
        // Moves the picker library's static `lastClickTime` a minute into the past before each
        // picker call, so a previous call's time stamp can never count as recent.
        com.luck.picture.lib.utils.DoubleUtils::class.java.getDeclaredField("lastClickTime")
            .apply { isAccessible = true }.setLong(null, -60_000)
        page(method, data)
    }

    private fun pickerResult(vararg media: LocalMedia) {
        // Calls the result listener that the app gave the picker, as if the user had chosen these
        // media.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(*media))
        idle()
    }

    private fun media(bytes: ByteArray, name: String) = LocalMedia().apply {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        path = Uri.fromFile(file).toString()
        realPath = file.path
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPhotoAndVideoReachThePageAsBase64() {
        grant(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA)
        picker("requestTakePhoto")
        assertTrue(activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "PictureOnlyCameraFragment" })
        pickerResult(media(png(64, 48), "shot.png"))
        assertTrue(Base64.decode(reply("requestTakePhoto").getJSONArray("data").getString(0), 0).isNotEmpty())

        picker("requestShootVideo")
        pickerResult(media(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112), "clip.mp4"))
        // Video bytes come back unchanged, base64-encoded without line breaks.
        assertEquals(Base64.encodeToString(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112), Base64.NO_WRAP),
            reply("requestShootVideo").getJSONArray("data").getString(0))
    }

    @Test
    fun albumPicksReachThePageAsBase64() {
        grant(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA)
        picker("requestPhotoAlbum", """{"selMaxNum":3}""")
        val config = SelectorProviders.getInstance().selectorConfig
        assertEquals(3, config.maxSelectNum)
        assertTrue(config.imageEngine is GlideEngine)
        assertTrue(shadowOf(activity).nextStartedActivity.component!!.className.startsWith("com.luck.picture.lib"))
        pickerResult(media(png(30, 30), "a.png"), media(png(20, 10), "b.png"))
        assertEquals(2, reply("requestPhotoAlbum").getJSONArray("data").length())

        picker("requestVideoAlbum", "{}")
        // With no `selMaxNum` in the data, the limit is 9. For the bytes 1, 2 and 3, base64 gives
        // "AQID".
        assertEquals(9, SelectorProviders.getInstance().selectorConfig.maxSelectNum)
        pickerResult(media(byteArrayOf(1, 2, 3), "v.mp4"))
        assertEquals("AQID", reply("requestVideoAlbum").getJSONArray("data").getString(0))
    }

    @Test
    fun biometricOpenVerifyAndClose() {
        biometrics(true)
        page("checkBiometricAvailable")
        // Biometrics are supported but nothing has been stored yet, so the check reports this
        // message. After `biometricOpen`, `cached` becomes true.
        assertEquals("设备支持但未开启", JSONObject(calls("checkBiometricAvailableResult").last()).getString("message"))
        val token = biometricOpen()
        page("checkBiometricAvailable")
        assertTrue(JSONObject(calls("checkBiometricAvailableResult").last()).getBoolean("cached"))
        page("biometricVerify")
        touchSensor()
        assertEquals(token, JSONObject(calls("biometricVerifyResult").single()).getString("token"))
        page("biometricClose")
        assertFalse(hasWrapper() || hasBiometricKey())

        // When the manager reports that it cannot authenticate, the check answers `available`
        // false with the message below.
        biometrics(false)
        page("checkBiometricAvailable")
        val refused = JSONObject(calls("checkBiometricAvailableResult").last())
        assertFalse(refused.getBoolean("available"))
        assertEquals("传感器存在已知的漏洞，在更新修复漏洞前，传感器不可用", refused.getString("message"))
    }

    @Test
    fun aNewFingerprintInvalidatesTheStoredToken() {
        biometrics(true)
        biometricOpen()
        // Enrolling a new fingerprint must make verification give no result and remove both the
        // wrapper and the key.
        AndroidKeyStoreProvider.enrollBiometric()
        page("biometricVerify")
        assertTrue(calls("biometricVerifyResult").isEmpty())
        assertFalse(hasWrapper() || hasBiometricKey())

        biometricOpen()
        AndroidKeyStoreProvider.enrollBiometric()
        // After a change of enrollment, the check itself reports the change and removes the
        // wrapper. A token opened after enrollment changes again differs from the one before.
        page("checkBiometricAvailable")
        assertEquals("检测到指纹信息存在变更，请使用其他方式登录",
            JSONObject(calls("checkBiometricAvailableResult").last()).getString("message"))
        assertFalse(hasWrapper())
        val fresh = biometricOpen()
        AndroidKeyStoreProvider.enrollBiometric()
        assertNotEquals(fresh, biometricOpen())
    }

    @Test
    fun loadErrorShowsTheErrorViewAndRetryReloads() {
        val error = activity.findViewById<View>(R.id.load_error)
        page("htmlLoadError")
        assertEquals(View.VISIBLE, error.visibility)
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, error.visibility)
        // The retry must hide the error view and reload the system WebView exactly once.
        assertEquals(1, shadowOf(activity.webView.view as android.webkit.WebView).reloadInvocations)
    }

    @Test
    fun locationPermissionGrantedOrRefused() {
        page("applyLocationPermission")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(listOf("'false'"), calls("onLocationPermission"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // With both permissions already granted, the same call answers `'true'`.
        grant(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
        page("applyLocationPermission")
        assertEquals("'true'", calls("onLocationPermission").last())
    }

    /**
     * Posts `params` to the mock server's `/export`, with `header` sent as the Authorization
     * value. The file is saved under `Download/<orderNo>/<fileName>`.
     */
    private fun download(fileName: String, orderNo: String = "o1") = page("downloadFile",
        JSONObject().put("url", server.url("/export").toString()).put("fileName", fileName)
            .put("params", """{"id":7}""").put("header", "Bearer tk").put("orderNo", orderNo).toString())

    @Test
    fun downloadFilePostsAndOpensTheFileThroughFileProvider() {
        server.enqueue(MockResponse().setBody("%PDF-1.4"))
        download("report.pdf")
        confirmDialog()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val sent = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("POST", sent.method)
        assertEquals("Bearer tk", sent.getHeader("Authorization"))
        assertEquals("""{"id":7}""", sent.body.readUtf8())
        val open = shadowOf(activity).nextStartedActivity
        assertEquals("application/pdf", open.type)
        // The file is opened through the `cnpc.b.csc.fileprovider` content URI with read
        // permission granted, not through a file path.
        assertEquals("content://cnpc.b.csc.fileprovider/download/o1/report.pdf", open.dataString)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4", File(downloads, "o1/report.pdf").readText())
    }

    @Test
    fun downloadCanBeCancelledAndAFailureIsReported() {
        // Cancelling when no download is running must not throw.
        DownloadUtil().cancelDownload()
        // Holding back the response headers for 3 s keeps the download in flight while its
        // progress dialog is cancelled.
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(3, java.util.concurrent.TimeUnit.SECONDS))
        download("slow.txt")
        confirmDialog()
        server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!
        val progress = ShadowDialog.getLatestDialog()
        progress.findViewById<View>(R.id.cancel_text).performClick()
        waitFor { toast() == "取消下载" }
        assertFalse(progress.isShowing)

        server.enqueue(MockResponse().setResponseCode(500).setBody("error"))
        download("broken.txt")
        confirmDialog()
        waitFor { toast() == "文件下载失败!" }
        assertFalse(File(downloads, "o1/broken.txt").exists())
        // Clearing the earlier toast makes sure this wait can only match a toast from the cut-off
        // download.
        ShadowToast.reset()
        server.enqueue(MockResponse().setBody("x".repeat(65536)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        download("cut.txt")
        confirmDialog()
        waitFor { toast() == "文件下载失败!" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun previewFileGetsOpensAndRefusesPathsOutsideDownload() {
        server.enqueue(MockResponse().setBody("hello"))
        val url = server.url("/preview?filePath=docs/notes.txt").toString()
        bridge { previewFile(url) }
        confirmDialog()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The first preview makes a GET request. A second preview of the same URL opens the file
        // without asking or making another request.
        assertEquals("GET", server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!.method)
        assertEquals("text/plain", shadowOf(activity).nextStartedActivity.type)
        bridge { previewFile(url) }
        assertEquals("text/plain", shadowOf(activity).nextStartedActivity.type)

        server.enqueue(MockResponse().setResponseCode(404))
        bridge { previewFile(server.url("/preview?filePath=gone.txt").toString()) }
        confirmDialog()
        waitFor { toast() == "文件下载失败!" }
        assertFalse(File(downloads, "gone.txt").exists())

        // Both a file name that climbs out of the order folder and an `orderNo` that leaves
        // `Download` must fail with the failure toast.
        for (outside in listOf("../../../escape.txt" to "o1", "x.txt" to "../Download2")) {
            ShadowToast.reset()
            download(outside.first, outside.second)
            confirmDialog()
            assertEquals("文件下载失败!", toast())
        }
        ShadowToast.reset()
        bridge { previewFile(server.url("/p?filePath=..").toString()) }
        assertEquals("文件下载失败!", toast())
        // Only the first preview and the 404 reached the server, so the repeated preview and every
        // refused path made no request.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun fileTypesByExtension() {
        val jsm = activity.webJsManager
        val types = listOf("a.DOCX", "b.tar", "c.gz", "noext", ".hidden", "d.xyz").map {
            val file = File(downloads, it).apply { parentFile!!.mkdirs(); writeText("x") }
            jsm.openFile(activity, file)
            shadowOf(activity).nextStartedActivity.type
        }
        assertEquals(listOf("application/msword", "application/x-tar", "application/x-gzip", "*/*", "*/*", "*/*"), types)
    }

    @Test
    fun signedFormIsMergedAndSavedBackToThePage() {
        val form = Base64.encodeToString(png(200, 100), Base64.NO_WRAP)
        bridge { showSignResult(form, Base64.encodeToString(png(40, 20), Base64.NO_WRAP)) }
        val merge = activity.supportFragmentManager.findFragmentById(R.id.imageMerge)!!
        assertTrue(merge.isVisible)
        val shown = merge.requireView().findViewById<android.widget.ImageView>(R.id.image)
        // The merge view shows the form image, which is the 200-pixel-wide picture, not the
        // 40-pixel signature.
        assertEquals(200, (shown.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
        merge.requireView().findViewById<View>(R.id.save).performClick()
        idle()
        assertTrue(merge.isHidden)
        assertTrue(Base64.decode(reply("showSignResult").getString("data"), Base64.NO_WRAP).isNotEmpty())

        bridge { showSignResult(form, form) }
        // Back hides the merge view and calls the page's `gotoBack` without finishing the
        // activity.
        merge.requireView().findViewById<View>(R.id.back).performClick()
        idle()
        assertTrue(merge.isHidden && !activity.isFinishing)
        assertEquals(listOf(""), calls("gotoBack"))
    }

    @Test
    fun backKeyGoesToThePageAndFileInputGetsTheChosenDocuments() {
        // The back key is passed to the page as a `gotoBack()` call and does not close the
        // activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertEquals(listOf(""), calls("gotoBack"))
        assertFalse(activity.isFinishing)

        val system = activity.webView.view as android.webkit.WebView
        val chosen = mutableListOf<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // The chooser must return true and open `ACTION_OPEN_DOCUMENT` for result with the
        // accepted MIME types. The picked document's URI reaches the callback as a one-item array.
        assertTrue(shadowOf(system).webChromeClient!!.onShowFileChooser(system, { chosen.add(it) }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        val doc = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(doc))
        idle()
        assertEquals(listOf(doc), chosen.single()!!.toList())
    }

    @Test
    fun clearCacheEmptiesDownload() {
        File(downloads, "o1").mkdirs()
        File(downloads, "o1/a.pdf").writeText("x")
        File(downloads, "b.txt").writeText("y")
        activity.webJsManager.clearCache()
        assertFalse(downloads.exists())
        // Clearing again after `Download` is gone must not throw.
        activity.webJsManager.clearCache()
    }

    @Test
    fun badPageCallsChangeNothing() {
        // An empty string and an unknown method change nothing, while malformed JSON surfaces as
        // `JSONException`. None of these may run a script in the page.
        bridge { nativeMethodChannel("") }
        page("noSuchMethod")
        assertThrows(JSONException::class.java) { bridge { nativeMethodChannel("{method:") } }
        assertThrows(JSONException::class.java) { page("callPhone", "[]") }
        assertTrue(PageWebView.scripts.isEmpty())
        // Empty call parameters and parameters with only `mediaType` must both toast and start no
        // call page.
        bridge { invokeNativeForCall("") }
        assertEquals("通话参数错误，无法发起通话!", toast())
        ShadowToast.reset()
        bridge { invokeNativeForCall("""{"mediaType":"audio"}""") }
        assertEquals("通话参数错误，无法发起通话!", toast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
