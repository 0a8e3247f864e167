/*
 * Runs SipPhoneCtrl calls in RTP media mode against an in-process SipServer, with two loopback UDP
 * sockets acting as the far end. It then inspects the MediaCtrl and MediaEngine behind the phone
 * through reflection. setUp configures and initialises the phone and registers a listener that
 * records call statistics and video info. until pumps the main looper while polling, rtp and send
 * read and write raw RTP, and port pulls media ports from the INVITE SDP the server received.
 */
package org.webrtc.webrtcdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bravezo.cinrtp.MediaCtrl;
import com.bravezo.sipserver.SipServer;
import com.bravezo.siphone.core.SipCoreCenter;
import com.bravezo.siphone.core.SipCoreEvent;
import com.bravezo.siphone.core.SipCoreListener;
import com.bravezo.siphone.core.SipPhoneCtrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RtpCallTest {
    private final Context ct = RuntimeEnvironment.getApplication();
    private final SipServer server = new SipServer(0, 0);
    private final SipPhoneCtrl phone = SipPhoneCtrl.Instance();
    /**
     * Listener callbacks append to these lists while until probes read the last entry. Each stats
     * entry holds cumulativeLost then extendedMax, and each videoInfo entry holds outFps, inFps
     * and inWidth.
     */
    private final List<int[]> stats = new CopyOnWriteArrayList<>();
    private final List<int[]> videoInfo = new CopyOnWriteArrayList<>();
    private DatagramSocket audioPeer, videoPeer;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addAccount("2001", "pw2001");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        audioPeer = new DatagramSocket(new InetSocketAddress(lo, 20000));
        videoPeer = new DatagramSocket(new InetSocketAddress(lo, 20002));
        phone.SetSipService(false);
        phone.SetTransferMode(SipCoreEvent.TransferMode.TransferMode_Udp);
        phone.SetServer("127.0.0.1");
        phone.SetDomain("127.0.0.1");
        phone.SetServerPort(server.getUdpPort());
        phone.SetNumber("2001");
        phone.SetAuthName("2001");
        phone.SetPassWord("pw2001");
        phone.SetMeidaType(SipCoreEvent.MediaType.RTPVoice);
        phone.SetCallStatics(true);
        phone.RegisterEvent(new SipPhoneCtrl.IEvent() {
            public void onCallStatistics(SipCoreEvent.CallStatictics s) { stats.add(new int[]{s.cumulativeLost, s.extendedMax}); }
            public void onMediaStatics(SipCoreEvent.VedioInfo v) { videoInfo.add(new int[]{v.outFps, v.inFps, v.inWidth}); }
        });
        assertTrue(phone.Initial(ct, null));
    }

    @After
    public void tearDown() {
        phone.RegisterEvent(null);
        phone.UnInitial();
        phone.SetSurpportVedio(false);
        phone.SetCallStatics(false);
        phone.SetLoadSingleMediaLib(false);
        phone.SetMeidaType(SipCoreEvent.MediaType.RTPVoice);
        server.stop();
        audioPeer.close();
        videoPeer.close();
    }

    /**
     * Runs up to 800 rounds, each advancing the main looper by 50 ms of simulated time and then
     * sleeping 25 ms. A probe result counts once it is neither null nor Boolean.FALSE, so a probe
     * returns either a Boolean or the awaited object.
     */
    private <T> T until(String what, Callable<T> probe) throws Exception {
        for (int i = 0; i < 800; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = probe.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Reads SipCoreCenter's private _mediaCtrl, which is null when no RTP media control was built.
     */
    private MediaCtrl mediaCtrl() { return ReflectionHelpers.getField(SipCoreCenter.instance(), "_mediaCtrl"); }

    private static MediaEngine engine(MediaCtrl ctrl) { return ReflectionHelpers.getField(ctrl, "_engine"); }

    /** Next RTP packet with that payload type from that port: {marker, first payload byte}. */
    private static int[] rtp(DatagramSocket peer, int pt, int from) throws Exception {
        byte[] b = new byte[2048];
        // Each receive waits at most 3 s and then throws SocketTimeoutException, which is the
        // loop's only exit besides a match.
        peer.setSoTimeout(3000);
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            peer.receive(p);
            // The low seven bits of byte 1 are the payload type and the top bit is the marker. The
            // first payload byte follows the 12-byte fixed header. Packets of another type or from
            // another port are skipped.
            if ((b[1] & 0x7f) == pt && p.getPort() == from) return new int[]{(b[1] & 0x80) >> 7, b[12]};
        }
    }

    private static int port(String sdp, String media) {
        Matcher m = Pattern.compile(media + " (\\d+)").matcher(sdp);
        assertTrue(sdp, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static void send(DatagramSocket from, int port, int seq) throws Exception {
        // Builds a 172-byte RTP packet. 0x80 sets version 2, and byte 1 stays 0 for payload type 0
        // without a marker. Bytes 2 and 3 carry the sequence big-endian, and byte 11 makes the
        // SSRC 7; the payload is all zero.
        byte[] b = new byte[172];
        b[0] = (byte) 0x80;
        b[2] = (byte) (seq >> 8);
        b[3] = (byte) seq;
        b[11] = 7;
        from.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
    }

    @Test
    public void rtpCallDrivesVoiceAndVideoOnTheEngine() throws Exception {
        assertTrue(phone.Register());
        until("registered", () -> server.isRegistered("2001"));
        MediaCtrl audioOnly = mediaCtrl();
        // Turning video on is expected to replace the media control: the new one has a video
        // engine and the old audio-only one has none.
        phone.SetSurpportVedio(true);
        MediaCtrl ctrl = mediaCtrl();
        assertNotSame(audioOnly, ctrl);
        MediaEngine e = engine(ctrl);
        assertNull(engine(audioOnly));
        assertTrue(e._bVideo);

        assertTrue(phone.DoCall("3001", ""));
        SipServer.Message invite = until("INVITE", () -> server.awaitRequest("INVITE", 10));
        // These are the local ports this phone offered in its INVITE SDP.
        int localAudio = port(invite.body, "m=audio"), localVideo = port(invite.body, "m=video");
        until("connected", () -> phone.GetSipCall().callState == SipCoreEvent.CallState.Connected);
        rtp(audioPeer, 0, localAudio);
        assertEquals(1, rtp(videoPeer, 100, localVideo)[0]);
        until("video info", () -> videoInfo.size() > 0 && videoInfo.get(videoInfo.size() - 1)[0] > 0);

        assertTrue(phone.SendDtmf(5, 1));
        // SendDtmf(5, 1) is expected to send a packet of the DTMF payload type with the marker set
        // and 5 as its first payload byte.
        assertArrayEquals(new int[]{1, 5}, rtp(audioPeer, MediaEngine.DTMF_PAYLOAD, localAudio));

        // Sequences 1, 2 and 4 skip 3, so the statistics should reach an extended maximum of 4
        // with one packet lost.
        for (int seq : new int[]{1, 2, 4})
            send(audioPeer, localAudio, seq);
        until("statistics", () -> stats.size() > 0 && stats.get(stats.size() - 1)[1] == 4);
        assertEquals(1, stats.get(stats.size() - 1)[0]);

        // Mute(false) is expected to stop sending, while Hold stops both directions and Resume
        // restores both. SetVedioPlay(false, true) stops only video sending, and ChangeCamera
        // flips the index between 0 and 1.
        assertTrue(phone.Mute(false));
        assertFalse(e._voice.send);
        assertTrue(phone.Hold());
        assertFalse(e._voice.send || e._voice.recv);
        assertTrue(phone.Resume());
        assertTrue(e._voice.send && e._voice.recv);
        assertTrue(phone.SetVedioPlay(false, true));
        assertFalse(e._video.send);
        assertTrue(e._video.recv);
        int camera = e._nCamera;
        assertTrue(phone.ChangeCamera());
        assertEquals(1 - camera, e._nCamera);
        FrameLayout local = new FrameLayout(ct), remote = new FrameLayout(ct);
        phone.SetVideoView(local, remote);
        assertSame(remote, e._remoteView);
        // Each layout is expected to receive exactly one render view, and the remote one loses it
        // again at call end.
        until("render views", () -> local.getChildCount() == 1 && remote.getChildCount() == 1);

        server.hangUp(invite.callId());
        until("call end", () -> phone.GetSipCall().callState == SipCoreEvent.CallState.CallEnd);
        assertFalse(e._voice.isRunning());
        assertFalse(e.isVideoRunning());
        until("render views removed", () -> remote.getChildCount() == 0);
    }

    @Test
    public void rtpReportsCheckFieldCountsAndModifyVRtpRebuildsRunningVideo() throws Exception {
        phone.SetSurpportVedio(true);
        MediaEngine e = engine(mediaCtrl());
        // Events go straight into the SIP core's private listener, so report strings can be
        // checked without placing a call.
        SipCoreListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(SipCoreCenter.instance(), "_sipCoreImp"), "_listener");
        // Field counts decide acceptance. BeginRtp with five fields and BeginVRtp with six leave
        // both payload types at -1. BeginRtp with six fields is applied, its sixth field turning
        // on in-band DTMF, while a five-field ModifyRtp leaves type 8 and port 20000.
        l.OnCommonRtpReportEvent("c1", "BeginRtp", "127.0.0.1|20000|31000|8|8000");
        l.OnCommonRtpReportEvent("c1", "BeginVRtp", "127.0.0.1|20002|31002|100|90000|1");
        assertEquals(-1, e._voice.pt);
        assertEquals(-1, e._video.pt);
        l.OnCommonRtpReportEvent("c1", "BeginRtp", "127.0.0.1|20000|31000|8|8000|1");
        l.OnCommonRtpReportEvent("c1", "ModifyRtp", "127.0.0.1|20004|31000|0|8000");
        assertEquals(8, e._voice.pt);
        assertEquals(20000, e._voice.remotePort);
        assertTrue(e._bDtmfInband);

        l.OnCommonRtpReportEvent("c1", "BeginVRtp", "127.0.0.1|20006|31002|100|90000");
        e.setSendVideo(false);
        // With video not running, ModifyVRtp takes the new remote port and type 127 but keeps the
        // send flag cleared just before.
        l.OnCommonRtpReportEvent("c1", "ModifyVRtp", "127.0.0.1|20008|31006|127|90000");
        assertFalse(e.isVideoRunning());
        assertFalse(e._video.send);
        assertEquals(127, e._video.pt);
        assertEquals(20008, e._video.remotePort);

        l.OnCommonRtpReportEvent("c1", "DoVRtp", "");
        until("video", () -> e.isVideoRunning());
        e.setSendVideo(false);
        // With video running, ModifyVRtp stops it, sets send again and takes local port 31010, and
        // DoVRtp must restart it.
        l.OnCommonRtpReportEvent("c1", "ModifyVRtp", "127.0.0.1|20002|31010|100|90000");
        assertFalse(e.isVideoRunning());
        assertTrue(e._video.send);
        assertEquals(31010, e._video.localPort);
        l.OnCommonRtpReportEvent("c1", "DoVRtp", "");
        until("video again", () -> e.isVideoRunning());
        // After the restart, and again after SendIFrame, a packet with first payload byte 1 is
        // expected from port 31010. The wait loop ends only through rtp's 3 s timeout if none
        // arrives.
        assertEquals(1, rtp(videoPeer, 100, 31010)[1]);
        l.OnCommonRtpReportEvent("c1", "SendIFrame", "");
        while (rtp(videoPeer, 100, 31010)[1] != 1) { }
        l.OnCommonRtpReportEvent("c1", "EndVRtp", "");
        assertFalse(e.isVideoRunning());
    }

    @Test
    public void singleMediaLibraryBuildsMediaCtrlOnlyForRtp() {
        assertNotNull(mediaCtrl());
        phone.UnInitial();
        phone.SetLoadSingleMediaLib(true);
        phone.SetMeidaType(SipCoreEvent.MediaType.WebrtcVoice);
        phone.Initial(ct, null);
        assertNull(mediaCtrl());
        phone.UnInitial();
        phone.SetMeidaType(SipCoreEvent.MediaType.RTPVoice);
        phone.Initial(ct, null);
        assertNotNull(mediaCtrl());
        phone.UnInitial();
        phone.SetLoadSingleMediaLib(false);
        phone.SetMeidaType(SipCoreEvent.MediaType.WebrtcVoice);
        phone.Initial(ct, null);
        assertNotNull(mediaCtrl());
    }
}
