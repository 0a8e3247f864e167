/*
 * Runs calls with WebRTC media through SipPhoneCtrl against an in-process SipServer, registered as
 * 2001 over UDP with video and call statistics on. The listener records each callback as a string
 * that includes the call's media type and state. until retries a probe while idling the main
 * looper, and request builds on it to wait for a SIP method. The tests read fields of the
 * WebRTCCtrl singleton directly, such as tracks and statistic counters, to check the effect of
 * hold, mute, video control, update, screen sharing and face detection.
 */
package com.bravezo.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bravezo.siphone.core.SipCoreCall;
import com.bravezo.siphone.core.SipCoreEvent;
import com.bravezo.siphone.core.SipCoreEvent.MediaState;
import com.bravezo.siphone.core.SipCoreEvent.MediaType;
import com.bravezo.siphone.core.SipPhoneCtrl;
import com.bravezo.sipserver.SipServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class WebRTCCallTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both controllers are singletons shared by every test in this class, so tearDown must
     * UnInitial and end the RTP session.
     */
    private final SipPhoneCtrl phone = SipPhoneCtrl.Instance();
    private final WebRTCCtrl rtc = WebRTCCtrl.getInstance();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile SipCoreCall call;
    private SipServer server;

    @Before
    public void setUp() throws Exception {
        server = new SipServer(0, 0).start();
        server.addAccount("2001", "pw2001");
        phone.SetSipService(false);
        phone.SetTransferMode(SipCoreEvent.TransferMode.TransferMode_Udp);
        phone.SetServer("127.0.0.1");
        phone.SetDomain("127.0.0.1");
        phone.SetServerPort(server.getUdpPort());
        phone.SetNumber("2001");
        phone.SetAuthName("2001");
        phone.SetPassWord("pw2001");
        phone.SetMeidaType(MediaType.WebrtcVoice);
        phone.SetSurpportVedio(true);
        // Statistics must be on for GetRtcpCallStatics and the OnCallStatics debug message used
        // below.
        phone.SetCallStatics(true);
        // Debug events carry messages such as the camera switch log checked later; tearDown sets
        // the flag back to 0.
        phone.SetTraceFlag(1);
        phone.RegisterEvent(new SipPhoneCtrl.IEvent() {
            public void onRegistrationStateChanged(SipCoreEvent.RegistrationState state, String message) { events.add("reg:" + state); }
            public void onCallStateChanged(SipCoreCall c, SipCoreEvent.CallState state, String message) {
                call = c;
                events.add("call:" + state + ":" + c.mediaType + ":" + c.mediaState);
            }
            public void onDebugEvent(String flag, String message) { events.add("log:" + message); }
            public void onScreenRecord(String message) { events.add("screen:" + message); }
            public void onFacePositionChanged(int x, int y, int n) { events.add("face:" + x + "x" + y); }
        });
        assertTrue(phone.Initial(app, null));
        phone.Register();
        until("registered", () -> events.contains("reg:RegistrationOk"));
    }

    @After
    public void tearDown() {
        // Removes the listener first so the teardown Disconnect adds no events.
        phone.RegisterEvent(null);
        phone.Disconnect();
        rtc.EndRTPSesion("");
        phone.SetTraceFlag(0);
        phone.UnInitial();
        server.stop();
    }

    private interface Probe {
        boolean ok() throws Exception;
    }

    private void until(String what, Probe probe) throws Exception {
        // Up to 2000 rounds of looper idle plus a 10 ms sleep, then fails with the events seen so
        // far.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (probe.ok())
                return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what + " " + events);
    }

    private SipServer.Message request(String method) throws Exception {
        SipServer.Message[] got = new SipServer.Message[1];
        // Each probe waits at most 1 ms on the server; the array carries the match out of the
        // lambda.
        until(method, () -> (got[0] = server.awaitRequest(method, 1)) != null);
        return got[0];
    }

    /**
     * GetRtcpCallStatics refreshes the counters before bytesSent is read.
     */
    private long videoBytesSent() {
        rtc.GetRtcpCallStatics();
        return rtc._callState._videoStaticInfo.bytesSent;
    }

    private SipServer.Message connect() throws Exception {
        assertTrue(phone.DoCall("95504", ""));
        SipServer.Message invite = request("INVITE");
        // Waits until the call is connected with both audio and video, then for the ACK of the
        // 200.
        until("connected", () -> events.contains("call:Connected:WebrtcVoice:mediaAudioVedio"));
        request("ACK");
        return invite;
    }

    @Test
    public void outgoingVideoCallGetsSdpMediaControlsAndUpdate() throws Exception {
        FrameLayout local = new FrameLayout(app), remote = new FrameLayout(app);
        phone.SetVideoView(local, remote);
        // SetVideoView places a SurfaceViewRenderer as the first child of each container.
        assertTrue(local.getChildAt(0) instanceof SurfaceViewRenderer && remote.getChildAt(0) instanceof SurfaceViewRenderer);
        SipServer.Message invite = connect();
        assertTrue(invite.body, invite.body.contains("m=audio") && invite.body.contains("m=video") && invite.body.contains("a=candidate:"));

        phone.Hold();
        assertFalse(rtc._audioTrack.enabled());
        phone.Resume();
        assertTrue(rtc._audioTrack.enabled());
        // Mute(false) disables the local audio track and Mute(true) enables it again.
        phone.Mute(false);
        assertFalse(rtc._audioTrack.enabled());
        phone.Mute(true);
        assertTrue(rtc._audioTrack.enabled());
        phone.SetVedioPlay(false, false);
        assertFalse(rtc._videoTrack.enabled() || rtc._remoteVideoTrack.enabled());
        phone.SetVedioPlay(true, true);
        assertTrue(rtc._videoTrack.enabled() && rtc._remoteVideoTrack.enabled());
        assertTrue(phone.SetSpeakMode());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        phone.ChangeCamera();
        assertTrue(events.contains("log:ChangeCamera(front:true)"));
        until("video sent", () -> videoBytesSent() > 0);
        // After stopping the source, wait 200 ms for frames in flight, then expect no change in
        // bytes sent over 300 ms.
        phone.stopVideoSource();
        Thread.sleep(200);
        long stopped = videoBytesSent();
        Thread.sleep(300);
        assertEquals(stopped, videoBytesSent());
        phone.startVideoSource();
        until("video again", () -> videoBytesSent() > stopped);

        // Update(true) is refused while video is already on. Update(false) re-INVITEs without
        // video. Retrying Update(true) until it is accepted allows for the earlier transaction to
        // finish first.
        assertFalse(phone.Update(true));
        assertTrue(phone.Update(false));
        SipServer.Message reinvite = request("INVITE");
        assertTrue(reinvite.body.contains("m=audio") && !reinvite.body.contains("m=video"));
        request("ACK");
        until("audio only", () -> phone.Update(true));
        assertTrue(request("INVITE").body.contains("m=video"));
        request("ACK");
        until("video again", () -> phone.GetSipCall().mediaState == MediaState.mediaAudioVedio);
    }

    @Test
    public void incomingSdpDecidesMediaAndVideoOfferIsAnsweredWithStatistics() throws Exception {
        // An audio-only offer gives RTPVoice with audio, and an empty offer gives NoneVoice with
        // no media. The incoming SDP decides the media, not the configured WebrtcVoice.
        String[][] offers = {{SipServer.offer(false, false), "RTPVoice:mediaAudio"}, {"", "NoneVoice:mediaNone"}};
        for (String[] offer : offers) {
            server.callUser("2001", offer[0]);
            until(offer[1], () -> events.contains("call:IncomingReceived:" + offer[1]));
            phone.Disconnect();
            until("end", () -> events.stream().anyMatch(e -> e.startsWith("call:CallEnd")));
            events.clear();
        }
        // A loopback socket that echoes every datagram acts as the far end, so the media the phone
        // sends comes back to it.
        try (DatagramSocket farEnd = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    // setLength restores full capacity after each receive, which shrinks the
                    // packet length to the datagram received.
                    for (;; packet.setLength(2048)) {
                        farEnd.receive(packet);
                        farEnd.send(packet);
                    }
                } catch (Exception closed) {
                }
            });
            echo.setDaemon(true);
            echo.start();
            // Candidate ports 20000 and 20002 in the offer are replaced with the echo socket's
            // port, so both audio and video go to it.
            server.callUser("2001", SipServer.offer(true, true).replaceAll(" 2000[02] typ host", " " + farEnd.getLocalPort() + " typ host"));
            until("ringing", () -> events.contains("call:IncomingReceived:WebrtcVoice:mediaAudioVedio"));
            phone.Answer();
            SipServer.Message[] ok = new SipServer.Message[1];
            // Picks the first 200 the server received whose body has SDP, which is the answer to
            // the offer.
            until("200", () -> (ok[0] = server.getReceived().stream().filter(m -> m.code == 200 && m.body.contains("m=")).findFirst().orElse(null)) != null);
            assertTrue(ok[0].body, ok[0].body.contains("m=audio") && ok[0].body.contains("m=video") && ok[0].body.contains("a=candidate:"));
            until("connected", () -> events.contains("call:Connected:WebrtcVoice:mediaAudioVedio"));
            Thread.sleep(100);
            // Advances the clock 3 s so the periodic statistics report fires. Quality 5 is then
            // expected for audio and video.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            until("statistics", () -> events.stream().anyMatch(e -> e.matches("(?s)log:OnCallStatics\\(audio:\\[rrt=\\d+]\\[jitter=\\d+]\\[quality=5] video:\\[rrt=\\d+]\\[jitter=\\d+]\\[quality=5].*")));
            assertTrue(rtc._callState._audioStaticInfo.bytesReceived > 0 && rtc._callState._videoStaticInfo.frameWidthReceived == 640);
        }
    }

    @Test
    public void shareOpensScreenLegAndScreenRecordReachesServer() throws Exception {
        connect();
        // Sharing opens a separate INVITE leg whose Call-ID starts with "screen" and whose SDP has
        // video only.
        assertTrue(phone.Share("screen", new Intent()));
        SipServer.Message screen = request("INVITE");
        assertTrue(screen.callId().startsWith("screen") && screen.body.contains("m=video") && !screen.body.contains("m=audio"));
        until("begin", () -> events.contains("screen:begin"));
        server.hangUp(screen.callId());
        until("end", () -> events.contains("screen:end"));
        // Screen recording start and stop are each sent as an INFO whose body names the action.
        assertTrue(phone.StartScreenRecord());
        assertTrue(request("INFO").body.contains("action=start"));
        assertTrue(phone.StopScreenRecord());
        assertTrue(request("INFO").body.contains("action=stop"));
    }

    @Test
    public void faceDetectionFollowsCameraFramesUntilDisabled() throws Exception {
        phone.enableFaceDetection(true, app);
        // Face events arrive from camera frames as "face:480x640". After disabling, a 300 ms pause
        // lets in-flight frames finish, then the count must stay the same for 400 ms.
        until("face", () -> events.contains("face:480x640"));
        phone.enableFaceDetection(false, app);
        Thread.sleep(300);
        long seen = events.stream().filter(e -> e.startsWith("face:")).count();
        Thread.sleep(400);
        assertEquals(seen, events.stream().filter(e -> e.startsWith("face:")).count());
    }
}
