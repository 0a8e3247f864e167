/*
 * Bridges a web page in the WebView to native Android features and sends the results back as
 * script calls. The page calls the @JavascriptInterface methods, and most requests go through
 * nativeMethodChannel, which dispatches on a "method" name to preferences, permission-gated
 * pickers, recording, maps, WeChat, analytics, downloads and biometrics. Every reply goes through
 * loadJs, which posts evaluateJavascript onto the WebView. Generic replies are wrapped by
 * responseJsCallBack into one envelope for a single page function; biometric and recording replies
 * call their own page functions. Biometric login keeps two linked pieces of state: a keystore key
 * named by R.string.secret_key_name, and an encrypted token wrapper in shared preferences. Opening
 * creates both, verifying decrypts the token, and closing deletes both.
 */
package cnpc.c.csc.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
import androidx.biometric.BiometricManager.BIOMETRIC_STATUS_UNKNOWN
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.FileProvider
import cnpc.c.csc.BuildConfig
import cnpc.c.csc.R
import cnpc.c.csc.activity.MainActivity
import cnpc.c.csc.biometric.BiometricPromptUtils
import cnpc.c.csc.biometric.CiphertextWrapper
import cnpc.c.csc.biometric.CryptographyManager
import cnpc.c.csc.custom.Constant
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.SdkVersionUtils
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Several methods cast context to MainActivity or AppCompatActivity, so those calls fail with
 * ClassCastException unless the object is built with such an activity; webView is only used to
 * post script back to the page.
 */
class WebJsManager(val context: Context, private val webView: WebView) {
    /**
     * Preference key whose stored value is the current account; checkChangeLoginAccount compares
     * new saves under this key against it.
     */
    private val loggedInAccountKey = "userAccount"

    /**
     * Extension-to-MIME cache, empty until the first getMimeMap call fills it and then reused for
     * the object's lifetime.
     */
    private val mapSimple = HashMap<String, String>()
    /**
     * Invoked with a null view when the page reports "htmlLoadError", so implementations must not
     * dereference the view argument.
     */
    var onClickListener: View.OnClickListener? = null
    /**
     * Kept as var because showBiometricPromptForEncryption swaps in a fresh instance before each
     * enrolment; decrypt, persist and remove calls then go through whichever instance is current.
     */
    private var cryptographyManager = CryptographyManager()
    /**
     * Computed on every read, so it reflects the latest persist or remove with no caching; null
     * means no encrypted token is stored and biometric login is off.
     */
    private val ciphertextWrapper
        get() = cryptographyManager.getCiphertextWrapperFromSharedPrefs(
            context,
            "com_zgsy_biometric_prefs",
            Context.MODE_PRIVATE, "com_zgsy_biometric_ciphertext_wrapper"
        )

    /**
     * Page entry that hands a form image and a signature string straight to MainActivity for
     * merging; nothing is sent back to the page from here.
     */
    @JavascriptInterface
    fun showSignResult(formImage: String, signString: String) {
        (context as MainActivity).showImageMerge(formImage, signString)
    }

    /**
     * Expects text like {"method":"callPhone","data":{"phoneNum":"..."}}. Empty input returns
     * silently, and unknown method names fall through the when with no reply. Malformed JSON, a
     * missing "method", or a missing "data" object in branches that use getJSONObject throw
     * JSONException out of the bridge call.
     */
    @JavascriptInterface
    @Throws(IOException::class, JSONException::class)
    fun nativeMethodChannel(params: String) {
        if (TextUtils.isEmpty(params)) {
            return
        }
        val jsonObject = JSONObject(params)
        val method = jsonObject.getString("method")
        when (method) {
            "getNativeCacheData" -> {
                // get throws when "data" is absent; a non-object data value or an empty key
                // produces no reply at all, so the page gets no callback in those cases.
                val value = jsonObject.get("data")
                if (value is JSONObject) {
                    val keyStr = value.optString("key", "")
                    if (keyStr.isNotEmpty()) getNativeCacheData(keyStr)
                }
            }
            "saveNativeCacheData" -> {
                val data = jsonObject.getJSONObject("data")
                // Must run before the save: it compares the incoming account with the one still
                // stored, and after saveNativeCacheData the two would always match.
                checkChangeLoginAccount(data)
                saveNativeCacheData(data)
            }
            "fireUmengEvent" -> {
                val data = jsonObject.getJSONObject("data")
                val eventName = data.optString("eventName")
                // A missing or non-object eventData becomes an empty object, which makes
                // fireUmengEvent log the event without attributes.
                val eventData = data.optJSONObject("eventData") ?: JSONObject()
                fireUmengEvent(eventName, eventData)
            }
            "openTaoBaoDetail" -> {
                val taoBaoDetailUrl = jsonObject.getJSONObject("data").optString("taobaoUrl")
                openTaoBaoDetail(taoBaoDetailUrl)
            }
            "wechatLogin" -> {
                wechatLogin()
            }
            "callPhone" -> {
                val phoneNum = jsonObject.getJSONObject("data").optString("phoneNum")
                callPhone(phoneNum)
            }
            "startRecord" -> {
                startRecord()
            }
            "stopRecord" -> {
                stopRecord()
            }
            "requestTakePhoto" -> {
                requestTakePhotoOrVideo(true)
            }
            "requestShootVideo" -> {
                requestTakePhotoOrVideo(false)
            }
            "requestPhotoAlbum" -> {
                // Falls back to 9 selectable items when selMaxNum is absent, but the "data" object
                // itself is still required.
                val maxNum = jsonObject.getJSONObject("data").optInt("selMaxNum", 9)
                requestPhotoOrVideoAlbum(SelectMimeType.TYPE_IMAGE, maxNum)
            }
            "requestVideoAlbum" -> {
                val maxNum = jsonObject.getJSONObject("data").optInt("selMaxNum", 9)
                requestPhotoOrVideoAlbum(SelectMimeType.TYPE_VIDEO, maxNum)
            }
            "getNativeScreenParams" -> {
                getNativeScreenParams()
            }
            "checkBiometricAvailable" -> {
                // The biometric handlers build prompts and activity-bound objects, so each is
                // moved onto the UI thread rather than run on the bridge call's thread.
                ThreadUtils.runOnUiThread { checkBiometricAvailable() }
            }
            "biometricVerify" -> {
                ThreadUtils.runOnUiThread { biometricVerify() }
            }
            "biometricOpen" -> {
                ThreadUtils.runOnUiThread { biometricOpen() }
            }
            "biometricClose" -> {
                ThreadUtils.runOnUiThread { biometricClose() }
            }
            "htmlLoadError" -> {
                // No page-side reply; the host decides what a load failure means through the
                // listener set with setOnHtmlLoadError.
                onClickListener?.onClick(null)
            }
            "applyLocationPermission" -> {
                applyLocationPermission()
            }
            "navigateByBaiduMap" -> {
                val data = jsonObject.getJSONObject("data")
                navigateByBaiduMap(data)
            }

            "openXyProgram" -> {
                openXyProgram()
            }
            "downloadFile" -> {
                // All fields are read with optString, so a missing field arrives in downloadFile
                // as an empty string rather than failing here.
                val data = jsonObject.getJSONObject("data")
                //地址
                val url = data.optString("url")
                //文件名称
                val fileName = data.optString("fileName")
                //请求参数
                val params = data.optString("params")
                //请求header
                val header = data.optString("header")
                val orderNo = data.optString("orderNo")
                downloadFile(url, fileName, params, header, orderNo)

            }
        }
    }

    /**
     * Drops biometric login when a different account is saved. Example: the stored account is "A"
     * and the page saves key "userAccount" with value "B", so biometricClose runs. Saving "A"
     * again, or any save while nothing is stored yet, leaves biometrics alone.
     */
    @Throws(JSONException::class)
    private fun checkChangeLoginAccount(data: JSONObject) {
        if (data.optString("key") == loggedInAccountKey) {
            val loggedInAccount = getCacheData(loggedInAccountKey)
            if (loggedInAccount.isNotEmpty() && loggedInAccount != data.optString(
                    "value"
                )
            ) biometricClose()
        }
    }

    /**
     * Maps the canAuthenticate status for strong biometrics to {available, cached, message} and
     * sends it to the page function checkBiometricAvailableResult. "available" is true only for
     * BIOMETRIC_SUCCESS, and "cached" is true only when a stored wrapper also passes
     * checkBiometricModify. Any status not listed falls into the empty else, so the page receives
     * no reply for it.
     */
    private fun checkBiometricAvailable() {
        var result: MutableMap<String, Any>
        val biometricManager = BiometricManager
            .from(context)
        when (biometricManager.canAuthenticate(BIOMETRIC_STRONG)) {
            BIOMETRIC_SUCCESS -> {
                //判断本地保存的密文Wrapper是否符合当前生物识别情况(指纹是否改变),不可用刷新失败不做处理
                result = ciphertextWrapper?.let {
                    try {
                        //密文Wrapper不为空,校验指纹信息是否有改变
                        checkBiometricModify(it)
                        linkedMapOf(
                            "available" to true,
                            "cached" to true,
                            "message" to "可进行生物校验"
                        )
                    } catch (e: Exception) {
                        // Deletes the key and the wrapper so that the next check takes the null
                        // branch instead of failing again.
                        biometricClose()
                        linkedMapOf(
                            "available" to true,
                            "cached" to false,
                            "message" to "检测到指纹信息存在变更，请使用其他方式登录"
                        )
                    }
                } ?: linkedMapOf("available" to true, "cached" to false, "message" to "设备支持但未开启")
                loadJs("checkBiometricAvailableResult", GsonUtils.toJson(result))
            }
            // Missing hardware and temporarily unavailable hardware are reported with the same
            // message and both set available false.
            BIOMETRIC_ERROR_NO_HARDWARE, BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                result = linkedMapOf(
                    "available" to false,
                    "cached" to false,
                    "message" to "设备不支持生物识别"
                )
                loadJs("checkBiometricAvailableResult", GsonUtils.toJson(result))
            }
            BIOMETRIC_ERROR_NONE_ENROLLED -> {
                result = linkedMapOf(
                    "available" to false,
                    "cached" to false,
                    "message" to "设备未录入生物识别信息"
                )
                loadJs("checkBiometricAvailableResult", GsonUtils.toJson(result))
            }
            BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                result = linkedMapOf(
                    "available" to false,
                    "cached" to false,
                    "message" to "传感器存在已知的漏洞，在更新修复漏洞前，传感器不可用"
                )
                loadJs("checkBiometricAvailableResult", GsonUtils.toJson(result))
            }
            BIOMETRIC_STATUS_UNKNOWN -> {
                result = linkedMapOf("available" to false, "cached" to false, "message" to "未知错误，请用其他方式登录")
                loadJs("checkBiometricAvailableResult", GsonUtils.toJson(result))
            }
            BIOMETRIC_ERROR_UNSUPPORTED -> {
                result = linkedMapOf(
                    "available" to false,
                    "cached" to false,
                    "message" to "当前设备的系统版本不支持"
                )
                loadJs("checkBiometricAvailableResult", GsonUtils.toJson(result))
            }
            else -> {
            }
        }
    }

    //使用已经保存的密文Wrapper初始化密钥,判断指纹是否有改变
    private fun checkBiometricModify(
        ciphertextWrapper: CiphertextWrapper
    ) {
        // Creates a decryption cipher only to see whether it throws; the cipher itself is
        // discarded and nothing is decrypted.
        cryptographyManager.getInitializedCipherForDecryption(
            context.getString(R.string.secret_key_name), ciphertextWrapper.initializationVector
        )
    }

    /**
     * Enrolment entry from the page; any existing key or wrapper is dealt with inside
     * CryptographyManager, which is not visible here.
     */
    private fun biometricOpen() {
        showBiometricPromptForEncryption()
    }

    /**
     * Verification entry from the page; it does nothing unless an earlier biometricOpen stored a
     * wrapper.
     */
    private fun biometricVerify() {
        showBiometricPromptForDecryption()
    }

    /**
     * Runs only when strong biometrics are currently usable; otherwise it returns with no page
     * reply. The encryption cipher is bound to the prompt through a CryptoObject, and only a
     * successful authentication passes the unlocked cipher to encryptAndStoreServerToken.
     */
    private fun showBiometricPromptForEncryption(
    ) {
        val canAuthenticate = BiometricManager
            .from(context).canAuthenticate(BIOMETRIC_STRONG)
        if (canAuthenticate == BIOMETRIC_SUCCESS) {
            val secretKeyName = context.getString(R.string.secret_key_name)
            // A new manager instance is created before every enrolment; later decrypt and remove
            // calls use this same instance through the field.
            cryptographyManager = CryptographyManager()
            val cipher = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
            val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                context as AppCompatActivity, ::encryptAndStoreServerToken
            )
            val promptInfo = BiometricPromptUtils.createPromptInfo("指纹认证", "", "请将手指放置指定区域", "取消")
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
        }
    }

    /**
     * Needs both a stored wrapper and usable strong biometrics; if either is missing, the method
     * returns with no page reply. The wrapper's IV must be the one written at enrolment, or the
     * decryption cipher will not match the ciphertext.
     */
    private fun showBiometricPromptForDecryption(
    ) {
        val encryptedServerTokenWrapper = ciphertextWrapper
        if (encryptedServerTokenWrapper != null) {
            val canAuthenticate = BiometricManager
                .from(context).canAuthenticate(BIOMETRIC_STRONG)
            if (canAuthenticate == BIOMETRIC_SUCCESS) {
                // Only a permanently invalidated key is caught here, and it leads to
                // biometricClose without telling the page; any other exception from cipher setup
                // propagates out of the UI-thread runnable.
                try {
                    val secretKeyName = context.getString(R.string.secret_key_name)
                    val cipher = cryptographyManager.getInitializedCipherForDecryption(
                        secretKeyName, encryptedServerTokenWrapper.initializationVector
                    )
                    val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                        context as AppCompatActivity, ::decryptServerTokenFromStorage
                    )

                    val promptInfo = BiometricPromptUtils.createPromptInfo("指纹认证", "", "请将手指放置指定区域", "取消")
                    biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
                } catch (e: KeyPermanentlyInvalidatedException) {
                    //密钥变更,删除密文Wrapper,删除密钥
                    biometricClose()
                }
            }
        }
    }

    /**
     * Called after successful authentication with the cipher the prompt unlocked. It re-reads the
     * wrapper, decrypts the stored token and sends {"token": plaintext} to biometricVerifyResult.
     * If the wrapper has since been removed, or the result carries no cipher, nothing is sent.
     */
    private fun decryptServerTokenFromStorage(
        authResult: BiometricPrompt.AuthenticationResult
    ) {
        ciphertextWrapper?.let { textWrapper ->
            authResult.cryptoObject?.cipher?.let {
                val plaintext =
                    cryptographyManager.decryptData(textWrapper.ciphertext, it)
                val resultMap = linkedMapOf("token" to plaintext)
                loadJs("biometricVerifyResult", GsonUtils.toJson(resultMap))
            }
        }
    }

    /**
     * The token is a fresh random UUID made on the device. It is encrypted with the authenticated
     * cipher, stored as the wrapper, and also returned in plain form to biometricOpenResult, so a
     * later verify yields the same string.
     */
    private fun encryptAndStoreServerToken(
        authResult: BiometricPrompt.AuthenticationResult
    ) {
        authResult.cryptoObject?.cipher?.let {
            // Each enrolment creates a new UUID, so any token the page held from an earlier
            // enrolment no longer matches what verify returns.
            val token = UUID.randomUUID().toString()
            val encryptedServerTokenWrapper = cryptographyManager.encryptData(token, it)
            cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                encryptedServerTokenWrapper,
                context,
                "com_zgsy_biometric_prefs",
                Context.MODE_PRIVATE,
                "com_zgsy_biometric_ciphertext_wrapper"
            )
            val resultMap = linkedMapOf("token" to token)
            loadJs("biometricOpenResult", GsonUtils.toJson(resultMap))
        }
    }

    /**
     * Deletes the keystore entry and then the stored wrapper, after which ciphertextWrapper reads
     * null and checks report "not enabled"; no reply is sent to the page.
     */
    private fun biometricClose() {
        context.getString(R.string.secret_key_name).let {
            cryptographyManager.removeKeyStore(it)
            cryptographyManager.removeCiphertextWrapperFromSharedPrefs(
                context,
                "com_zgsy_biometric_prefs",
                Context.MODE_PRIVATE,
                "com_zgsy_biometric_ciphertext_wrapper"
            )
        }
    }

    /**
     * Sets the same listener that the "htmlLoadError" branch invokes.
     */
    fun setOnHtmlLoadError(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }

    /**
     * Takes the file name from the last path segment of the URL's filePath query parameter.
     * Example: ...?filePath=docs/a/report.pdf opens .../Download/report.pdf when it exists, and
     * otherwise asks before downloading it there. A URL without filePath throws a
     * NullPointerException at the !!.
     */
    @JavascriptInterface
    fun previewFile(fileUrl: String) {
        Log.e("WebJsManager", "fileUrl====>$fileUrl")
        val filePathParam = getUrlParameter(fileUrl, "filePath")!!
        val fileName = filePathParam.substring(filePathParam.lastIndexOf("/") + 1)
        Log.d("TestActivity", "fileName===>$fileName")
        val folderPath = context.getExternalFilesDir(null).toString() + "/Download/"
        val filePath = folderPath + fileName
        val file = File(filePath)
        // Rejects names that resolve outside the Download folder. The slash split leaves names
        // such as "..", which resolves to the parent folder, fails the prefix check and shows the
        // failure toast.
        if (!isInsideFolder(folderPath, file)) {
            ThreadUtils.runOnUiThread { Toast.makeText(context, "文件下载失败!", Toast.LENGTH_SHORT).show() }
            return
        }
        if (file.exists()) {
            openFile(context, file)
        } else {
            // The dialog is only built here; it is created and shown on the UI thread below,
            // because this bridge method need not run on that thread.
            val builder = AlertDialog.Builder(context)
            builder.setMessage("是否下载并打开文件")
                .setCancelable(false)
                .setPositiveButton("确定") { dialog, id ->
                    Thread {
                        val downloadUtil = DownloadUtil.get()
                        downloadUtil?.download(
                            fileUrl,
                            folderPath,
                            fileName,
                            object : DownloadUtil.OnDownloadListener {
                                override fun onDownloadSuccess(finishFile: File?) {
                                    Log.d("TestActivity", "下载成功")
                                    finishFile?.let {
                                        openFile(context, it)
                                    }
                                }

                                // Progress is not reported anywhere for this download path.
                                override fun onDownloading(progress: Int) {
                                }

                                override fun onDownloadFailed(e: Exception?) {
                                    Log.d("TestActivity", e.toString())
                                    ThreadUtils.runOnUiThread {
                                        Toast.makeText(
                                            context,
                                            "文件下载失败!",
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }
                                }

                                override fun onDownloadCancel() {
                                    Log.d("WebJsManager", "onDownloadCancel: ")
                                }
                            }
                        )
                    }
                        .start()
                }
                .setNegativeButton("取消", null)
            ThreadUtils.runOnUiThread {
                val alert = builder.create()
                alert.show()
            }
        }
    }

    /**
     * Parses the call parameters from JSON. The seven fields read with getString are required, and
     * a missing one is caught and shown as the same toast as empty input. domain, port and xPath
     * fall back to defaults when absent. Nothing happens if MainActivity has no current instance.
     */
    @JavascriptInterface
    fun invokeNativeForCall(callParam: String) {
        //callParam为字符串类型的通话参数
        if (TextUtils.isEmpty(callParam)) {
            ToastUtils.showLong("通话参数错误，无法发起通话!")
            return
        }
        Log.e("WebJsManager", "通话参数===>$callParam")
        try {
            val jsonObject = JSONObject(callParam)
            val mediaType = jsonObject.getString("mediaType")
            val callNumber = jsonObject.getString("callNumber")
            val jobNumber = jsonObject.getString("jobNumber")
            val name = jsonObject.getString("name")
            val userId = jsonObject.getString("userId")
            val userName = jsonObject.getString("userName")
            val origPCINCallId = jsonObject.getString("origPCINCallId")
            val domain =
                if (jsonObject.has("domain")) jsonObject.getString("domain") else "www.callcenter.example"
            // port arrives as a string and is converted with toInt; it defaults to 5049 when
            // absent.
            val port = if (jsonObject.has("port")) jsonObject.getString("port")
                .toInt() else 5049
            val xPath = if (jsonObject.has("xPath")) jsonObject.getString("xPath") else "webcall"
            MainActivity.getInstance()?.showCallPage(
                mediaType,
                callNumber,
                jobNumber,
                name,
                userId,
                userName,
                origPCINCallId,
                domain,
                port,
                xPath
            )
        } catch (e: JSONException) {
            ToastUtils.showLong("通话参数错误，无法发起通话!")
        }
    }

    /**
     * Replies with the stored string, or an empty string when the key was never saved.
     */
    private fun getNativeCacheData(keyStr: String) =
        responseJsCallBack("getNativeCacheData", getCacheData(keyStr))

    /**
     * Both "key" and "value" are required strings; a missing one throws JSONException back through
     * nativeMethodChannel.
     */
    @Throws(JSONException::class)
    private fun saveNativeCacheData(data: JSONObject) {
        val keyStr = data.getString("key")
        val value = data.getString("value")
        saveCacheData(keyStr, value)
    }

    /**
     * Replies with screen size, status bar height and navigation bar height. For an Activity the
     * nav bar height is reported only when the bar is visible: a visible bar of 126 reports 126, a
     * hidden one reports 0. For any other context the raw bar height is reported.
     */
    private fun getNativeScreenParams() {
        val width = ScreenUtils.getScreenWidth()
        val height = ScreenUtils.getScreenHeight()
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val navBarHeight = BarUtils.getNavBarHeight()
        val resultMap = linkedMapOf(
            "screenWidth" to width,
            "screenHeight" to height,
            "statusBarHeight" to statusBarHeight
        )
        if (context is Activity) {
            if (BarUtils.isNavBarVisible(context)) {
                resultMap["navBarHeight"] = navBarHeight
            } else {
                resultMap["navBarHeight"] = 0
            }
        } else {
            resultMap["navBarHeight"] = navBarHeight

        }

        responseJsCallBack("getNativeScreenParams", resultMap)
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user must press call, so no
     * call permission is requested here.
     */
    private fun callPhone(phoneNum: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        val data: Uri = Uri.parse("tel:$phoneNum")
        intent.data = data
        context.startActivity(intent)
        responseJsCallBack("callPhone", {})
    }

    /**
     * Asks for storage and camera permissions together and opens the album only when all are
     * granted. A partial grant shows a toast. A permanent denial sends the user to the system
     * permission page through XXPermissions.
     */
    private fun requestPhotoOrVideoAlbum(selectMimeType: Int, selMaxNum: Int) {
        XXPermissions.with(context)
            .permission(
                arrayOf(
                    Permission.READ_EXTERNAL_STORAGE,
                    Permission.WRITE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                )
            )
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) openPhotoOrVideoAlbum(selectMimeType, selMaxNum) else
                        ToastUtils.showLong("您没授予存储权限不能访问相册")
                }

                // The super call is kept ahead of the branching; after a permanent denial the
                // settings page is opened with only the denied permissions.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    if (never) {
                        ToastUtils.showLong("被永久拒绝授权，请手动授予存储权限")
                        XXPermissions.startPermissionActivity(context, permissions)
                    } else {
                        ToastUtils.showLong("获存储权限失败")
                    }
                }
            })
    }

    /**
     * Opens the gallery for one media type, capped at selMaxNum items, and replies with a list of
     * Base64 strings in selection order. Cancelling sends nothing back, so the page gets no reply
     * in that case.
     */
    private fun openPhotoOrVideoAlbum(selectMimeType: Int, selMaxNum: Int) {
        PictureSelector.create(context)
            .openGallery(selectMimeType)
            .setMaxSelectNum(selMaxNum) // 最大图片选择数量
            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    val realPath = arrayListOf<String>()
                    result?.forEach {
                        // Despite its name, realPath collects Base64 content, not file paths.
                        // Videos are encoded byte for byte from the file; images are decoded and
                        // recompressed to at most 512000 bytes by compressByQuality before
                        // encoding.
                        if (it != null && selectMimeType == SelectMimeType.TYPE_VIDEO) {
                            realPath.add(EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByStream(it.realPath)))
                        } else if (it != null) {
                            realPath.add(
                                EncodeUtils.base64Encode2String(
                                    ImageUtils.compressByQuality(
                                        ImageUtils.getBitmap(
                                            it.realPath
                                        ), 512000L
                                    )
                                )
                            )
                        }
                    }
                    // The reply method name follows the media type, so each page request is
                    // answered under the name it was sent with.
                    val method =
                        if (selectMimeType == SelectMimeType.TYPE_IMAGE) "requestPhotoAlbum" else "requestVideoAlbum"
                    responseJsCallBack(method, realPath)
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * Starts recording only after all four permissions are granted; the start itself sends no
     * reply, and the page receives the result through stopRecord.
     */
    private fun startRecord() {
        XXPermissions.with(context)
            .permission(
                arrayOf(
                    Permission.RECORD_AUDIO,
                    Permission.READ_EXTERNAL_STORAGE,
                    Permission.WRITE_EXTERNAL_STORAGE,
                    Permission.READ_PHONE_STATE
                )
            )
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all)
                        AudioRecorderManager.getInstance().startRecord(context)
                    else {
                        ToastUtils.showLong("您没授予录用权限不能进行录音")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    if (never) {
                        ToastUtils.showLong("被永久拒绝授权，请手动授予存储权限")
                        XXPermissions.startPermissionActivity(context, permissions)
                    } else {
                        ToastUtils.showLong("获存储权限失败")
                    }
                }
            })
    }

    @Throws(IOException::class)
    private fun stopRecord() {
        // The recorder's result is placed between single quotes in the script text, so the page
        // function onRecordResult receives it as a string literal.
        val result = AudioRecorderManager.getInstance().stopRecord()
        webView.post {
            webView.evaluateJavascript("javascript:onRecordResult('$result')") { value ->
                println("onRecordResult 结果返回$value")
            }
        }
    }

    /**
     * Sends "true" or "false" as a quoted string to the page function onLocationPermission on the
     * WebView's thread.
     */
    private fun onLocationPermission(result: String) {
        webView.post {
            webView.evaluateJavascript("javascript:onLocationPermission('$result')") { value ->
                println("onLocationPermission 结果返回$value")
            }
        }
    }

    /**
     * All five fields are required strings. Coordinates are passed as given with coord_type bd09ll
     * and driving mode. When the map app is not installed, only a toast is shown and the page gets
     * no reply.
     */
    @Throws(JSONException::class)
    private fun navigateByBaiduMap(data: JSONObject) {
        val region = data.getString("region")
        val originName = data.getString("originName")
        val originLatLng = data.getString("originLatLng")
        val destinationName = data.getString("destinationName")
        val destinationNameLatLng = data.getString("destinationNameLatLng")
        if (MyUtil.isAvailable(context, "com.baidu.BaiduMap")) {
            val intent = Intent()
            intent.data =
                Uri.parse("baidumap://map/direction?region=$region" + "&origin=name:$originName|latlng:$originLatLng" + "&destination=name:$destinationName|latlng:$destinationNameLatLng" + "&coord_type=bd09ll&mode=driving&src=andr.baidu.openAPIdemo")
            context.startActivity(intent)
        } else {
            ToastUtils.showLong("请先安装百度地图")
        }
    }


    /**
     * Launches the release build of the configured mini program at pages/home/index; a false
     * result from sendReq only shows a toast, and the page is not told.
     */
    private fun openXyProgram() {
        //跳转小程序
        val api: IWXAPI = WXAPIFactory.createWXAPI(context, Constant.wechat_appid)
        val req = WXLaunchMiniProgram.Req()
        req.userName = "YOUR_MINI_PROGRAM_ID" // 填小程序原始id
        req.path = "pages/home/index"
        //拉起小程序页面的可带参路径
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE // 可选打开 开发版，体验版和正式版
        val b = api.sendReq(req)
        if (!b) {
            ToastUtils.showLong("跳转失败")
        }
    }

    /**
     * Registers the app id, checks that WeChat is installed, then sends an auth request with scope
     * and state from Constant. No reply reaches the page from this method; the auth response is
     * delivered to the app by the SDK separately.
     */
    private fun wechatLogin() {
        val wxApi = WXAPIFactory.createWXAPI(context, Constant.wechat_appid, true)
        wxApi.registerApp(Constant.wechat_appid)
        if (!wxApi.isWXAppInstalled) {
            ThreadUtils.runOnUiThread { Toast.makeText(context, "未安装微信客户端", Toast.LENGTH_SHORT).show() }
            return
        }
        val req = SendAuth.Req()
        req.scope = Constant.wechat_scope
        req.state = Constant.wechat_state
        wxApi.sendReq(req)
    }

    /**
     * Targets the detail activity by explicit component, so the URL is only opened in the
     * installed Taobao app. FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-activity
     * context.
     */
    private fun openTaoBaoDetail(url: String) {
        if (MyUtil.isAvailable(context, "com.taobao.taobao")) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            intent.setClassName(
                "com.taobao.taobao",
                "com.taobao.tao.detail.activity.DetailActivity"
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            ToastUtils.showLong("请先安装淘宝")
        }
    }

    /**
     * An empty attribute object logs a plain event; otherwise MyUtil.toMap turns the JSON object
     * into string attributes for the same event name.
     */
    @Throws(JSONException::class)
    private fun fireUmengEvent(eventName: String, data: JSONObject) {
        Log.d("umeng", "fireUmengEvent: eventName is $eventName  eventdata is $data")
        Log.d("umeng", "fireUmengEvent: data.length is " + data.length())
        if (data.length() == 0) {
            MobclickAgent.onEvent(context, eventName)
        } else {
            val map: Map<String, String> = MyUtil.toMap(data)
            MobclickAgent.onEvent(context, eventName, map)
        }
    }

    /**
     * Unlike the other permission requests, this one always answers the page. It sends "true" only
     * when every location permission is granted, and "false" for a partial grant or any denial,
     * along with a toast.
     */
    private fun applyLocationPermission() {
        Log.d("WebJsManager", "applyLocationPermission: ")
        XXPermissions.with(context)
            .permission(
                arrayOf(
                    Permission.ACCESS_FINE_LOCATION,
                    Permission.ACCESS_COARSE_LOCATION
                )
            )
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    Log.d("WebJsManager", "applyLocationPermission onGranted: $all")
                    if (!all) {
                        ToastUtils.showLong("您没授予获取位置信息，可能影响地图功能的使用")
                    }
                    // The reply is sent after the toast, from the same callback, for both full and
                    // partial grants.
                    onLocationPermission(if (all) "true" else "false")
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    Log.d("WebJsManager", "applyLocationPermission onDenied: $never")
                    onLocationPermission("false")
                    if (never) {
                        ToastUtils.showLong("被永久拒绝授权获取位置信息，请手动开启")
                        XXPermissions.startPermissionActivity(context, permissions)
                    } else {
                        ToastUtils.showLong("获取地理位置信息权限失败")
                    }
                }
            })
    }

    /**
     * After the user confirms, the target is Download/<orderNo>/<fileName>. Example: orderNo "123"
     * and fileName "a.pdf" give .../Download/123/a.pdf. An existing file is opened without
     * downloading; otherwise a progress dialog is shown and the request, with its params and
     * header, runs on a background thread.
     */
    private fun downloadFile(
        url: String,
        fileName: String,
        params: String,
        header: String,
        orderNo: String
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("是否下载并打开文件").setCancelable(false)
            .setPositiveButton("确定") { dialog, id ->
                val downloadRoot = context.getExternalFilesDir(null).toString() + "/Download/"
                val folderPath = downloadRoot + orderNo
                val filePath = "$folderPath/$fileName"
                Log.d("WebJsManager", "downloadFile: $filePath")
                val file = File(filePath)
                // The check is against the Download root, not the order folder. A fileName of
                // "../x.pdf" resolves to Download/x.pdf and passes, while "../../x.pdf" leaves the
                // root and is rejected with the failure toast.
                if (!isInsideFolder(downloadRoot, file)) {
                    Toast.makeText(context, "文件下载失败!", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (file.exists()) {
                    openFile(context, file)
                } else {
                    //创建一下进度条
                    val dialog = MyUtil.showDownloadProgress(context, file)
                    //创建新的线程
                    Thread {
                        val downloadUtil = DownloadUtil.get()
                        downloadUtil?.download(
                            url,
                            folderPath,
                            fileName,
                            params,
                            header,
                            object : DownloadUtil.OnDownloadListener {
                                //下载成功
                                override fun onDownloadSuccess(finishFile: File?) {
                                    // Dismissed before the file is opened, so the viewer does not
                                    // start under the progress dialog.
                                    dialog.dismiss()
                                    Log.d(
                                        "WebJsManager",
                                        "下载成功,文件路径是 " + finishFile?.absolutePath
                                    )
                                    finishFile?.let {
                                        openFile(context, it)
                                    }
                                }

                                override fun onDownloading(progress: Int) {
                                    Log.d("WebJsManager", "onDownloading: $progress")

                                }

                                override fun onDownloadFailed(e: Exception?) {
                                    dialog.dismiss()
                                    Log.d("WebJsManager", "onDownloadFailed: $e")
                                    ThreadUtils.runOnUiThread {
                                        Toast.makeText(context, "文件下载失败!", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }

                                // Cancellation only shows a toast on the UI thread; no reply is
                                // sent to the page.
                                override fun onDownloadCancel() {
                                    ThreadUtils.runOnUiThread {
                                        Toast.makeText(context, "取消下载", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                }
                            })
                    }
                        .start()
                }
            }
            .setNegativeButton("取消", null)
        // This method runs on the bridge call's thread, so the dialog is created and shown through
        // the UI thread.
        ThreadUtils.runOnUiThread {
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * canonicalPath resolves "..", "." and links before comparing. Adding the separator means a
     * sibling such as Download2 does not match the base Download, and the base folder itself also
     * fails. An IOException while resolving counts as outside.
     */
    private fun isInsideFolder(baseDir: String, file: File): Boolean {
        return try {
            val base = File(baseDir).canonicalPath
            file.canonicalPath.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Clears the same Download folder that previewFile and downloadFile write to, including order
     * subfolders as far as MyUtil.deleteFolderFile removes them.
     */
    fun clearCache() {
        val folderPath = context.getExternalFilesDir(null).toString() + "/Download/"
        MyUtil.deleteFolderFile(folderPath, true)
    }

    /**
     * Same permission flow as the album request; on full grant it opens the camera for a photo or
     * a video.
     */
    private fun requestTakePhotoOrVideo(isImage: Boolean) {
        XXPermissions.with(context)
            .permission(
                arrayOf(
                    Permission.READ_EXTERNAL_STORAGE,
                    Permission.WRITE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                )
            )
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (all) takePhoto(isImage) else ToastUtils.showLong("您没授予存储权限不能访问相册")
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    if (never) {
                        ToastUtils.showLong("被永久拒绝授权，请手动授予存储权限")
                        XXPermissions.startPermissionActivity(context, permissions)
                    } else {
                        ToastUtils.showLong("获存储权限失败")
                    }
                }
            })
    }

    /**
     * Opens the camera and replies with Base64 strings under requestTakePhoto or
     * requestShootVideo. Videos are read raw from realPath. Photos on Android 10 and above are
     * decoded through the content resolver from it.path, while older versions decode from
     * realPath. Both photo paths are recompressed to at most 512000 bytes.
     */
    fun takePhoto(isImage: Boolean) {
        PictureSelector.create(context)
            .openCamera(if (isImage) SelectMimeType.ofImage() else SelectMimeType.ofVideo())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    val realPath = arrayListOf<String>()
                    result?.forEach {
                        // Null entries are skipped, so the reply list can be shorter than the
                        // result list.
                        if (it != null)
                            if (!isImage) {
                                realPath.add(EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByStream(it.realPath)))
                            } else if (SdkVersionUtils.isQ()) {   //如果是Android 10,使用如下方式:
                                realPath.add(
                                    EncodeUtils.base64Encode2String(
                                        ImageUtils.compressByQuality(
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                                ImageDecoder.decodeBitmap(
                                                    ImageDecoder.createSource(
                                                        context.contentResolver,
                                                        Uri.parse(it.path)
                                                    )
                                                )
                                            else MediaStore.Images.Media.getBitmap(
                                                context.contentResolver,
                                                Uri.parse(it.path)
                                            ), 512000L
                                        )
                                    )
                                )
                            } else {
                                realPath.add(
                                    EncodeUtils.base64Encode2String(
                                        ImageUtils.compressByQuality(
                                            ImageUtils.getBitmap(it.realPath), 512000L
                                        )
                                    )
                                )
                            }
                    }
                    val methodName = if (isImage) "requestTakePhoto" else "requestShootVideo"
                    responseJsCallBack(methodName, realPath)
                }

                override fun onCancel() {
                }
            })
    }


    /**
     * Wraps every generic reply in one envelope for zgsy_c_call_back. Example: method
     * "getNativeCacheData" with data "A" sends
     * {"code":200,"message":"成功","method":"getNativeCacheData","data":"A"}. The page tells replies
     * apart only by the "method" field.
     */
    fun responseJsCallBack(method: String, data: Any?, code: Int = 200, mes: String = "成功") {
        val resultMap = linkedMapOf(
            "code" to code,
            "message" to mes,
            "method" to method,
            "data" to data
        )
        loadJs("zgsy_c_call_back", GsonUtils.toJson(resultMap))
    }

    /**
     * Turns the stored value into a string, with "" as the default when the key is missing.
     */
    private fun getCacheData(keyStr: String): String =
        SharePreferenceUtil.getInstance().getValue(keyStr, "").toString()

    private fun saveCacheData(keyStr: String, value: String) {
        SharePreferenceUtil.getInstance().setValue(keyStr, value)
    }

    /**
     * strParameter is inserted into the script text unchanged as the call argument, so it must
     * already be a valid script expression, such as JSON text. The call is posted to the WebView,
     * so this is fine to call from any thread.
     */
    fun loadJs(funName: String, strParameter: String) {
        println("call back strParameter：$strParameter")
        webView.post {
            webView.evaluateJavascript("javascript:" + funName + "(" + strParameter + ")") { value ->
                println("$funName 结果返回$value")
            }
        }
    }

    /**
     * 解析Url参数
     */
    fun getUrlParameter(url: String, name: String): String? {
        // Returns the decoded query value, or null when the parameter is absent.
        val uri = Uri.parse(url)
        return uri.getQueryParameter(name)
    }

    /**
     * 打开文件（已适配6.0以上）
     *
     * @param context 上下文
     * @param file    文件
     */
    fun openFile(context: Context, file: File) {
        var fileUri: Uri? = null
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val packageName =
                if (BuildConfig.FLAVOR == "prod") "cnpc.c.csc.fileprovider" else "cnpc.b.csc.fileprovider"
            fileUri = FileProvider.getUriForFile(context, packageName, file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            fileUri = Uri.fromFile(file)
        }
        // FILE_ACTIVITY_NEW_TASK is added on both paths so the start also works when the passed
        // context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Log.d("OpenFileActivity", "getMimeTypeFromFile(file)===>" + getMimeTypeFromFile(file))
        intent.setDataAndType(fileUri, getMimeTypeFromFile(file))
        context.startActivity(intent)
    }

    /**
     * 根据文件后缀名获得对应的MIME类型。
     *
     * @param file
     */
    private fun getMimeTypeFromFile(file: File): String {
        var type = "*/*"
        val fName = file.name
        val dotIndex = fName.lastIndexOf(".")
        if (dotIndex > 0) {
            val end =
                fName.substring(dotIndex, fName.length).lowercase(Locale.getDefault())
            val mimeMap = getMimeMap()
            if (!TextUtils.isEmpty(end) && mimeMap.keys
                    .contains(end)
            )
                type = mimeMap[end].toString()
        }
        return type
    }

    /**
     * 获取文件类型MIME类型
     *
     * @return MIME类型HashMap集合
     */
    fun getMimeMap(): HashMap<String, String> {
        // Filled only while the map is empty, so every call after the first returns the same
        // mutable instance without rebuilding it.
        if (mapSimple.size == 0) {
            mapSimple[".3gp"] = "video/3gpp"
            mapSimple[".apk"] = "application/vnd.android.package-archive"
            mapSimple[".asf"] = "video/x-ms-asf"
            mapSimple[".avi"] = "video/x-msvideo"
            mapSimple[".bin"] = "application/octet-stream"
            mapSimple[".bmp"] = "image/bmp"
            mapSimple[".c"] = "text/plain"
            mapSimple[".chm"] = "application/x-chm"
            mapSimple[".class"] = "application/octet-stream"
            mapSimple[".conf"] = "text/plain"
            mapSimple[".cpp"] = "text/plain"
            mapSimple[".doc"] = "application/msword"
            mapSimple[".docx"] = "application/msword"
            mapSimple[".exe"] = "application/octet-stream"
            mapSimple[".gif"] = "image/gif"
            mapSimple[".gtar"] = "application/x-gtar"
            mapSimple[".gz"] = "application/x-gzip"
            mapSimple[".h"] = "text/plain"
            mapSimple[".htm"] = "text/html"
            mapSimple[".html"] = "text/html"
            mapSimple[".jar"] = "application/java-archive"
            mapSimple[".java"] = "text/plain"
            mapSimple[".jpeg"] = "image/jpeg"
            mapSimple[".jpg"] = "image/jpeg"
            mapSimple[".js"] = "application/x-javascript"
            mapSimple[".log"] = "text/plain"
            mapSimple[".m3u"] = "audio/x-mpegurl"
            mapSimple[".m4a"] = "audio/mp4a-latm"
            mapSimple[".m4b"] = "audio/mp4a-latm"
            mapSimple[".m4p"] = "audio/mp4a-latm"
            mapSimple[".m4u"] = "video/vnd.mpegurl"
            mapSimple[".m4v"] = "video/x-m4v"
            mapSimple[".mov"] = "video/quicktime"
            mapSimple[".mp2"] = "audio/x-mpeg"
            mapSimple[".mp3"] = "audio/x-mpeg"
            mapSimple[".mp4"] = "video/mp4"
            mapSimple[".mpc"] = "application/vnd.mpohun.certificate"
            mapSimple[".mpe"] = "video/mpeg"
            mapSimple[".mpeg"] = "video/mpeg"
            mapSimple[".mpg"] = "video/mpeg"
            mapSimple[".mpg4"] = "video/mp4"
            mapSimple[".mpga"] = "audio/mpeg"
            mapSimple[".msg"] = "application/vnd.ms-outlook"
            mapSimple[".ogg"] = "audio/ogg"
            mapSimple[".pdf"] = "application/pdf"
            mapSimple[".png"] = "image/png"
            mapSimple[".pps"] = "application/vnd.ms-powerpoint"
            mapSimple[".ppt"] = "application/vnd.ms-powerpoint"
            mapSimple[".pptx"] = "application/vnd.ms-powerpoint"
            mapSimple[".prop"] = "text/plain"
            mapSimple[".rar"] = "application/x-rar-compressed"
            mapSimple[".rc"] = "text/plain"
            mapSimple[".rmvb"] = "audio/x-pn-realaudio"
            mapSimple[".rtf"] = "application/rtf"
            mapSimple[".sh"] = "text/plain"
            mapSimple[".tar"] = "application/x-tar"
            mapSimple[".tgz"] = "application/x-compressed"
            mapSimple[".txt"] = "text/plain"
            mapSimple[".wav"] = "audio/x-wav"
            mapSimple[".wma"] = "audio/x-ms-wma"
            mapSimple[".wmv"] = "video/x-ms-wmv"
            mapSimple[".wps"] = "application/vnd.ms-works"
            mapSimple[".xml"] = "text/plain"
            mapSimple[".xls"] = "application/vnd.ms-excel"
            mapSimple[".xlsx"] = "application/vnd.ms-excel"
            mapSimple[".z"] = "application/x-compress"
            mapSimple[".zip"] = "application/zip"
            // An empty key maps to the wildcard type, the same value getMimeTypeFromFile falls
            // back to when no extension is found.
            mapSimple[""] = "*/*"
        }
        return mapSimple
    }
}
