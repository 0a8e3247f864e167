package cnpc.c.csc.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cnpc.c.csc.App
import cnpc.c.csc.R
import cnpc.c.csc.utils.SharePreferenceUtil
import com.bravezo.sipserver.SipServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallPageTest {
    /**
     * The server starts when the test instance is constructed and is stopped by `stop` after each
     * test.
     */
    private val server = SipServer(0, 0).start()

    @After
    fun stop() = server.stop()

    /**
     * Polls up to 2000 times, draining the main looper and sleeping 10 ms each time, which gives
     * roughly 20 s. It returns the first non-null value `probe` yields. On timeout, the message
     * lists the start lines the server has received.
     */
    private fun <T> until(what: String, probe: () -> T?): T {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; server got ${server.received.map { it.startLine }}")
        // `fail` never returns, but Kotlin sees it as returning Unit, so this throw gives the
        // function an ending of type T.
        throw IllegalStateException()
    }

    @Test
    fun pageCallsRingsConnectsAndHangsUp() {
        // The account name matches the `userName` sent in the call parameters below.
        server.addAccount("c1001", "")
        server.setAnswerDelay(-1)
        val app = ApplicationProvider.getApplicationContext<App>()
        // The privacy flag is stored before `MainActivity` is built.
        SharePreferenceUtil.getInstance().setValue("key_app_privacy_dialog_flag", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get()
        val param = JSONObject(mapOf("mediaType" to "audio", "callNumber" to "95504", "jobNumber" to "J7", "name" to "Li",
            "userId" to "1001", "userName" to "c1001", "origPCINCallId" to "orig-77", "domain" to "127.0.0.1",
            "port" to server.wsPort.toString(), "xPath" to "webcall"))
        main.webJsManager.invokeNativeForCall(param.toString())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        val page = call.get()
        val state = page.findViewById<TextView>(R.id.text_call_state)
        assertEquals("95504", page.findViewById<TextView>(R.id.text_call_no).text.toString())

        // Registration is only checked after the INVITE has arrived, so the sign-in has certainly
        // had time to happen.
        val invite = until("INVITE") { server.awaitRequest("INVITE", 10) }
        assertTrue(server.isRegistered("1001"))
        assertTrue(invite.startLine, invite.startLine.startsWith("INVITE sip:95504@"))
        // The page's `origPCINCallId` is expected to come through as the INVITE's `X-Exist-CallId`
        // header.
        assertEquals("orig-77", invite.header("X-Exist-CallId"))
        until("ringing") { state.text.toString().takeIf { it == "对方振铃中..." } }
        server.answer(invite.callId())
        until("connected") { state.text.toString().takeIf { it == "通话中" } }
        page.findViewById<View>(R.id.bt_hand_off).performClick()
        until("BYE") { server.awaitRequest("BYE", 10) }
        // `takeIf { it }` turns `false` into null, so `until` keeps polling until the activity is
        // finishing.
        until("finish") { page.isFinishing.takeIf { it } }
        call.pause().stop().destroy()
    }
}
