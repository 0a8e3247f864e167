/*
 * Robolectric tests of start-up and consent. With the privacy flag stored, MainActivity loads the
 * configured page with two JavaScript bridges and shows no dialog; without it, a privacy dialog
 * gates loading and cancelling finishes the activity. Further tests cover DefaultWebActivity,
 * clickable-span building, the empty-link toast and preference value types.
 */
package cnpc.c.csc

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cnpc.c.csc.activity.DefaultWebActivity
import cnpc.c.csc.activity.MainActivity
import cnpc.c.csc.custom.Constant
import cnpc.c.csc.utils.ClickTextSpan
import cnpc.c.csc.utils.CscUtil
import cnpc.c.csc.utils.HttpUrlSkipUtil
import cnpc.c.csc.utils.SharePreferenceUtil
import com.blankj.utilcode.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    /**
     * Runs before and after each test, clearing the private static instance field so no test
     * reuses a preference wrapper from another test.
     */
    @Before
    @After
    fun freshPreferences() {
        SharePreferenceUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Launches MainActivity from the package's launch intent through setup, then idles the main
     * looper so posted work has run before any assertion.
     */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Null when no dialog was shown or when the latest one is dismissed.
     */
    private fun privacyDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun startAfterConsentShowsThePageWithBothBridges() {
        SharePreferenceUtil.getInstance().setValue("key_app_privacy_dialog_flag", true)
        val activity = launch()
        assertSame(app, Utils.getApp())
        assertSame(activity, MainActivity.getInstance())
        assertNull(privacyDialog())
        assertEquals(Constant.web_url, activity.webView.url)
        // The web view wraps a platform WebView, whose shadow must list the same manager object
        // under both interface names.
        val system = activity.webView.view as android.webkit.WebView
        assertSame(activity.webJsManager, shadowOf(system).getJavascriptInterface("nativeObject"))
        assertSame(activity.webJsManager, shadowOf(system).getJavascriptInterface("NativeCallCtrl"))
        assertEquals(false, DebuggingWebView.debugging)
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, system.settings.mixedContentMode)
    }

    /**
     * Without the stored flag the page stays unloaded until the dialog is confirmed. The first of
     * exactly two links opens DefaultWebActivity with the agreement URL and title as extras.
     */
    @Test
    fun firstStartAsksConsentAndConfirmLoadsThePage() {
        val activity = launch()
        val dialog = privacyDialog()!!
        assertNull(activity.webView.url)
        val content = dialog.findViewById<TextView>(R.id.tv_content).text as SpannableString
        val links = content.getSpans(0, content.length, ClickTextSpan::class.java)
        assertEquals(2, links.size)
        links[0].onClick(dialog.findViewById(R.id.tv_content))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebActivity::class.java.name, opened.component!!.className)
        assertEquals(Constant.user_agreement_url, opened.getStringExtra("web_url"))
        assertEquals("用户协议", opened.getStringExtra("title"))
        // The privacy-policy URL is routed through HttpUrlSkipUtil directly and must also start an
        // activity that carries it as web_url.
        HttpUrlSkipUtil.handlerUrlSkip(Constant.privacy_policy_url)
        assertEquals(Constant.privacy_policy_url, shadowOf(app).nextStartedActivity.getStringExtra("web_url"))

        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        // Idling lets the click's posted work finish before the dismissal, the page load and the
        // stored flag are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(Constant.web_url, activity.webView.url)
        assertEquals(true, SharePreferenceUtil.getInstance().getValue("key_app_privacy_dialog_flag", false))
    }

    /**
     * Cancel must finish the activity and leave the consent flag reading false.
     */
    @Test
    fun firstStartCancelClosesTheApp() {
        val activity = launch()
        privacyDialog()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(false, SharePreferenceUtil.getInstance().getValue("key_app_privacy_dialog_flag", false))
    }

    /**
     * Separate instances check both exits: the back button view and the hardware back key must
     * each finish the activity.
     */
    @Test
    fun defaultWebPageShowsTitleLoadsUrlAndCloses() {
        val intent = Intent(app, DefaultWebActivity::class.java)
            .putExtra("web_url", "http://127.0.0.1/agreement.html").putExtra("title", "用户协议")
        val byButton = Robolectric.buildActivity(DefaultWebActivity::class.java, intent).setup().get()
        assertEquals("用户协议", byButton.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("http://127.0.0.1/agreement.html", byButton.webView.url)
        byButton.findViewById<View>(R.id.ib_back).performClick()
        assertTrue(byButton.isFinishing)

        val byKey: Activity = Robolectric.buildActivity(DefaultWebActivity::class.java, intent).setup().get()
        byKey.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(byKey.isFinishing)
    }

    /**
     * A null or empty map gives no spans. Each key found in the text gets one span titled without
     * its 《》 brackets, a missing key such as 《丙》 gets none, and the 《甲》 span starts at index 1,
     * just after 读.
     */
    @Test
    fun clickableSpanRules() {
        assertEquals(0, CscUtil.getClickableSpan(R.color.color_1677FF, "no links", null).getSpans(0, 8, Any::class.java).size)
        assertEquals(0, CscUtil.getClickableSpan(R.color.color_1677FF, "no links", emptyMap()).getSpans(0, 8, Any::class.java).size)
        val text = "读《甲》和《乙》"
        val spans = CscUtil.getClickableSpan(R.color.color_1677FF, text, linkedMapOf("《甲》" to "u1", "《丙》" to "u3", "《乙》" to "u2"))
        val found = spans.getSpans(0, text.length, ClickTextSpan::class.java)
        assertEquals(listOf("甲", "乙"), found.map { it.title })
        assertEquals(1, spans.getSpanStart(found[0]))
    }

    /**
     * An empty link must start nothing and show a toast instead; the toast text is read either
     * directly or from its view's TextView, whichever the shadow exposes.
     */
    @Test
    fun emptyLinkToastsAndOpensNothing() {
        ClickTextSpan("", R.color.color_1677FF, "空").onClick(View(app))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        val toast = ShadowToast.getLatestToast()
        assertEquals("链接为空不能正常打开！", ShadowToast.getTextOfLatestToast() ?: (toast.view as? TextView ?: toast.view!!.findViewById<TextView>(android.R.id.message)).text.toString())
    }

    /**
     * String, int, long and float values must round-trip. A Double is not stored, so contains is
     * false and getValue returns null despite its default, and reading a string with an Int
     * default must throw ClassCastException.
     */
    @Test
    fun preferenceTypes() {
        val prefs = SharePreferenceUtil.getInstance()
        prefs.setValue("s", "v"); prefs.setValue("i", 3); prefs.setValue("l", 4L); prefs.setValue("f", 1.5f)
        assertEquals("v", prefs.getValue("s", ""))
        assertEquals(3, prefs.getValue("i", 0))
        assertEquals(4L, prefs.getValue("l", 0L))
        assertEquals(1.5f, prefs.getValue("f", 0f))
        prefs.setValue("d", 2.0)
        assertFalse(prefs.contains("d"))
        assertNull(prefs.getValue("d", 2.0))
        assertTrue(runCatching { prefs.getValue("s", 0) }.exceptionOrNull() is ClassCastException)
    }
}
