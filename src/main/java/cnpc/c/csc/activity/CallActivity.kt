/*
 * Runs one outgoing SIP call screen by driving the shared SipPhoneCtrl. It configures the
 * controller from intent extras and initializes it. It registers once initialization reports 200
 * and dials once registration succeeds, showing registration and call states in the status text.
 * Any end state closes the screen, and onDestroy detaches the listener before disconnecting,
 * unregistering and releasing the controller.
 */
package cnpc.c.csc.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cnpc.c.csc.R
import com.blankj.utilcode.util.ToastUtils
import com.bravezo.siphone.core.SipCoreCall
import com.bravezo.siphone.core.SipCoreEvent
import com.bravezo.siphone.core.SipCoreEvent.CallState
import com.bravezo.siphone.core.SipCoreEvent.RegistrationState
import com.bravezo.siphone.core.SipPhoneCtrl

class CallActivity : AppCompatActivity() {
    private val phone = SipPhoneCtrl.Instance()
    /**
     * Guards DoCall so that a later RegistrationOk, such as one after a reconnect, does not dial a
     * second time.
     */
    private var called = false
    private var muted = false
    private lateinit var stateText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        val callNumber = intent.getStringExtra("callNumber") ?: ""
        val userId = intent.getStringExtra("userId") ?: ""
        // This is a case-insensitive substring test: "video" or "Video" enables video, while
        // "audio" or a missing extra gives voice only and hides both video containers and the
        // camera button.
        val video = (intent.getStringExtra("mediaType") ?: "").contains("video", true)
        stateText = findViewById(R.id.text_call_state)
        findViewById<TextView>(R.id.text_call_no).text = callNumber
        val local = findViewById<ViewGroup>(R.id.local_container)
        val remote = findViewById<ViewGroup>(R.id.remote_container)
        val camera = findViewById<View>(R.id.bt_switch_camera)
        if (!video) listOf(local, remote, camera).forEach { it.visibility = View.GONE }

        phone.SetSipService(false)
        phone.SetTransferMode(SipCoreEvent.TransferMode.TransferMode_WebSocket)
        // The "domain" extra is used both as the server host and as the SIP domain.
        phone.SetServer(intent.getStringExtra("domain"))
        phone.SetDomain(intent.getStringExtra("domain"))
        phone.SetServerPort(intent.getIntExtra("port", 0))
        phone.SetXPath(intent.getStringExtra("xPath"))
        phone.SetNumber(userId)
        // Without a "userName" extra, the user id doubles as the authentication name.
        phone.SetAuthName(intent.getStringExtra("userName") ?: userId)
        phone.SetMeidaType(SipCoreEvent.MediaType.WebrtcVoice)
        phone.SetSurpportVedio(video)
        if (video) phone.SetVideoView(local, remote)
        phone.RegisterEvent(object : SipPhoneCtrl.IEvent() {
            // Events are moved to the UI thread before touching views; states other than the three
            // listed keep the current text.
            override fun onRegistrationStateChanged(level: RegistrationState, message: String?) = runOnUiThread {
                stateText.text = when (level) {
                    RegistrationState.RegistrationProgress -> "正在连接..."
                    RegistrationState.RegistrationOk -> "连接成功"
                    RegistrationState.RegistrationFailed -> "连接失败"
                    else -> stateText.text
                }
                if (level == RegistrationState.RegistrationOk && !called) {
                    called = true
                    // The "origPCINCallId" extra, empty when absent, goes to DoCall as its second
                    // argument.
                    phone.DoCall(callNumber, intent.getStringExtra("origPCINCallId") ?: "")
                }
            }

            override fun onCallStateChanged(call: SipCoreCall?, state: CallState, message: String?) = runOnUiThread {
                when (state) {
                    CallState.OutgoingInit, CallState.OutgoingProgress -> stateText.text = "正在呼叫..."
                    CallState.OutgoingRinging -> stateText.text = "对方振铃中..."
                    CallState.Connected -> {
                        stateText.text = "通话中"
                        // Video views are bound again once the call connects, in addition to the
                        // binding made before registration.
                        if (video) phone.SetVideoView(local, remote)
                    }
                    CallState.CallEnd, CallState.CallReleased, CallState.Error -> {
                        stateText.text = "通话结束"
                        // Only Error shows a toast, using the call's description when there is one
                        // and the event message otherwise.
                        if (state == CallState.Error) ToastUtils.showShort("通话失败：${call?.sDescription ?: message}")
                        // All three end states close the screen, which then runs the teardown in
                        // onDestroy.
                        finish()
                    }
                    else -> {}
                }
            }
        })
        // When Disconnect returns false the screen closes at once; otherwise it waits for an end
        // state from onCallStateChanged.
        findViewById<View>(R.id.bt_hand_off).setOnClickListener { if (!phone.Disconnect()) finish() }
        findViewById<View>(R.id.bt_mute).setOnClickListener {
            muted = !muted
            phone.Mute(!muted)
            it.isSelected = muted
        }
        // The button's selected state follows SetSpeakMode's return value, not a local flag.
        findViewById<View>(R.id.bt_speaker).setOnClickListener { it.isSelected = phone.SetSpeakMode() }
        camera.setOnClickListener { phone.ChangeCamera() }
        // Register runs only after Initial reports status 200; any other status is shown with its
        // number and the flow stops there.
        phone.Initial(this) { status ->
            runOnUiThread { if (status == 200) phone.Register() else stateText.text = "连接失败($status)" }
        }
    }

    override fun onDestroy() {
        // The listener is cleared first so that events raised during teardown no longer reach this
        // activity's views.
        phone.RegisterEvent(null)
        phone.Disconnect()
        phone.UnRegister()
        phone.UnInitial()
        super.onDestroy()
    }
}
