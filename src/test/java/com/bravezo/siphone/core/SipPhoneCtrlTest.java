/*
 * Drives the SIP phone controller end to end under Robolectric, against an in-process SipServer
 * that listens on UDP and WebSocket. Each test starts from reset singletons, registers a listener
 * that turns every callback into a short string in ev, and sets up account 1001. await then
 * consumes one matching string while pumping the main looper, request polls the server for a
 * received SIP method, and last picks the newest one already received. The tests cover startup and
 * teardown, registration, failover, calls both ways, in-call messages, logs and upload, tones, UDP
 * retransmission, digest and parsing, and server selection.
 */
package com.bravezo.siphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bravezo.siphone.core.SipCoreEvent.CallState;
import com.bravezo.siphone.core.SipCoreEvent.RegistrationState;
import com.bravezo.siphone.core.SipCoreEvent.TransferMode;
import com.bravezo.siphone.websocket.WebSocketCtrl;
import com.bravezo.sipserver.SipServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SipPhoneCtrlTest {
    /**
     * Application context used by Initial, by raw resource lookup and by the files directory the
     * log test reads.
     */
    private final Application ct = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks add to this list while await polls and removes from it, so a
     * copy-on-write list lets both sides touch it without a ConcurrentModificationException.
     */
    private final List<String> ev = new CopyOnWriteArrayList<>();
    private SipServer server;
    private SipPhoneCtrl phone;

    /**
     * Writes a possibly private field by reflection; pass null as o for a static field.
     */
    private static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /** The SDK keeps its state in statics and WebSocketCtrl installs the GM TLS providers JVM-wide: start afresh. */
    private static SipPhoneCtrl fresh() throws Exception {
        set(SipCoreCenter.class, null, "_instance", null);
        set(SipPhoneCtrl.class, null, "_instance", null);
        set(SipCoreUtils.class, null, "instance", null);
        set(SipCoreService.class, null, "_instance", null);
        set(WebSocketCtrl.class, null, "isConnect", false);
        // Resets the trace flag so a value raised by an earlier test, such as 24 in the log test,
        // does not leak into the next one.
        SipCoreUtils.SetAndroidTraceFlag(0);
        // getProviders returns an array, so removing providers inside this loop does not disturb
        // the iteration.
        for (java.security.Provider p : java.security.Security.getProviders())
            if (p.getClass().getName().startsWith("cn.gmssl."))
                java.security.Security.removeProvider(p.getName());
        // Instance() now builds a new controller. The WebSocketCtrl singleton is not recreated, so
        // its oCenter field is pointed at the new SipCoreCenter; otherwise it would keep reporting
        // to the previous test's center.
        SipPhoneCtrl phone = SipPhoneCtrl.Instance();
        set(WebSocketCtrl.class, WebSocketCtrl.getInstance(), "oCenter", SipCoreCenter.instance());
        return phone;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 for both listeners; the ports actually bound are read back through getUdpPort and
        // getWsPort.
        server = new SipServer(0, 0).start();
        server.addAccount("1001", "pw1001");
        phone = fresh();
        // Turns each callback into a string. CallEnd gets the call's endCause and Error gets its
        // nCode, e.g. "call:Error:486". A consultation records only whether the raw request starts
        // with "INFO ".
        phone.RegisterEvent(new SipPhoneCtrl.IEvent() {
            public void onRegistrationStateChanged(RegistrationState s, String m) { ev.add("reg:" + s); }
            public void onCallStateChanged(SipCoreCall call, CallState s, String m) {
                ev.add("call:" + s + (s == CallState.CallEnd ? ":" + call.endCause : s == CallState.Error ? ":" + call.nCode : ""));
            }
            public void onMessage(int code, String m) { ev.add("msg:" + code + ":" + m); }
            public void onInfo(String type, String body) { ev.add("info:" + type + ":" + body); }
            public void onMediaConsultation(String key, String sip) { ev.add("consult:" + key + ":" + sip.startsWith("INFO ")); }
        });
        // Runs the core directly in this process instead of through SipCoreService; the first test
        // switches this on to cover the service path.
        phone.SetSipService(false);
        phone.SetLoadSingleMediaLib(true);
        phone.SetServer("127.0.0.1");
        phone.SetDomain("127.0.0.1");
        phone.SetNumber("1001");
        phone.SetAuthName("1001");
        phone.SetPassWord("pw1001");
        phone.SetXPath("sip");
    }

    @After
    public void tearDown() throws Exception {
        // Shuts down the phone before the server, then resets every static so the next test cannot
        // see this one's state.
        phone.UnInitial();
        server.stop();
        fresh();
    }

    /**
     * Sets the transport mode and the server port that matches it; must run before Initial, which
     * reads both.
     */
    private void transport(boolean udp) {
        phone.SetTransferMode(udp ? TransferMode.TransferMode_Udp : TransferMode.TransferMode_WebSocket);
        phone.SetServerPort(udp ? server.getUdpPort() : server.getWsPort());
    }

    private void online(boolean udp) {
        online(udp, "reg:RegistrationOk");
    }

    /**
     * Initial with no status callback, then Register, then wait for the expected registration
     * event.
     */
    private void online(boolean udp, String expect) {
        transport(udp);
        assertTrue(phone.Initial(ct, null));
        phone.Register();
        await(expect);
    }

    /** Waits for the event, advancing the main looper (and its clock by step ms each round), and consumes it. */
    private void await(String e, long step) {
        // Up to 2400 rounds. With step 0, each round drains the looper and sleeps 15 ms, about 36
        // s of real time. With step 1000, each round moves the looper clock forward by 1 s, so
        // timers such as the keep-alive fire without real waiting. ev.remove drops only the first
        // equal entry, so an event posted twice can be awaited twice.
        for (int i = 0; i < 2400; i++) {
            if (step > 0)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            else
                shadowOf(Looper.getMainLooper()).idle();
            if (ev.remove(e))
                return;
            sleep(step > 0 ? 40 : 15);
        }
        fail("no " + e + " in " + ev);
    }

    private void await(String e) {
        await(e, 0);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Up to 1000 rounds. Each round idles the looper so queued sends go out, then waits up to 20
     * ms on the server for the method.
     */
    private SipServer.Message request(String method) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SipServer.Message m = server.awaitRequest(method, 20);
            if (m != null)
                return m;
        }
        throw new AssertionError("no " + method);
    }

    /**
     * Scans the whole received list and keeps the last match, or null when the method never
     * arrived.
     */
    private SipServer.Message last(String method) {
        SipServer.Message last = null;
        for (SipServer.Message m : server.getReceived())
            last = method.equals(m.method) ? m : last;
        return last;
    }

    /**
     * Clears ev first so events from an earlier call cannot satisfy the ringing wait.
     */
    private void ring(String option) {
        ev.clear();
        assertTrue(phone.DoCall("2001", option));
        await("call:OutgoingRinging");
    }

    /**
     * The option passed to DoCall shows up in the INVITE's X-Exist-CallId header. The returned
     * Call-ID lets the server send in-dialog requests or hang up.
     */
    private String connectedCall() throws Exception {
        ring("orig-1");
        await("call:Connected");
        SipServer.Message invite = request("INVITE");
        assertTrue(invite.startLine.startsWith("INVITE sip:2001@127.0.0.1 "));
        assertEquals("orig-1", invite.header("X-Exist-CallId"));
        return invite.callId();
    }

    /**
     * Reaches the private SoundPool inside SipSoundPlay so its shadow can report which raw
     * resources were played.
     */
    private ShadowSoundPool pool() throws Exception {
        Field f = SipCoreUtils.SipSoundPlay.class.getDeclaredField("_soundPool");
        f.setAccessible(true);
        return shadowOf((android.media.SoundPool) f.get(SipCoreUtils.getInstance()._soundPlay));
    }

    /**
     * Looks up a raw resource id by name; getIdentifier returns 0 for an unknown name.
     */
    private int raw(String name) {
        return ct.getResources().getIdentifier(name, "raw", ct.getPackageName());
    }

    @Test
    public void initialAndUnInitialDirectAndThroughService() {
        // UnRegister before any Initial reports false.
        assertFalse(phone.UnRegister());
        transport(true);
        assertTrue(phone.Initial(ct, null));
        assertTrue(SipCoreCenter.instance().IsServerReady());
        assertTrue(phone.UnInitial());
        assertFalse(SipCoreCenter.instance().IsServerReady());
        // A second UnInitial finds nothing running and returns false.
        assertFalse(phone.UnInitial());

        phone.SetSipService(true);
        assertTrue(phone.Initial(ct, null));
        // With the service mode on, Initial only starts SipCoreService, so the core is not ready
        // until Robolectric creates the service.
        assertFalse(SipCoreCenter.instance().IsServerReady());
        Intent started = shadowOf(ct).getNextStartedService();
        assertEquals(SipCoreService.class.getName(), started.getComponent().getClassName());
        ServiceController<SipCoreService> service = Robolectric.buildService(SipCoreService.class, started).create();
        assertEquals(service.get(), SipCoreService.getInstance());
        // Registration completes without a Register call here; creating the service is enough to
        // reach RegistrationOk.
        await("reg:RegistrationOk");
        assertTrue(server.isRegistered("1001"));
        service.destroy();
        assertNull(SipCoreService.getInstance());
    }

    @Test
    public void registersAndUnregistersOverWebSocketAndUdpAndFailsWithWrongPassword() throws Exception {
        // WebSocket first, then UDP. Each round ends with UnInitial so the next Initial picks up
        // the new transport.
        for (boolean udp : new boolean[]{false, true}) {
            online(udp);
            assertTrue(server.isRegistered("1001"));
            // Steps the clock 1 s per round until the keep-alive reply arrives as message 200
            // "sipalive".
            await("msg:200:sipalive", 1000);
            assertTrue(phone.UnRegister());
            await("reg:RegistrationCleared");
            assertFalse(server.isRegistered("1001"));
            String via = last("REGISTER").header("Via");
            // The Via transport token shows which transport actually carried the last REGISTER.
            assertTrue(via, via.startsWith(udp ? "SIP/2.0/UDP 127.0.0.1:" : "SIP/2.0/WS "));
            assertTrue(phone.UnInitial());
        }
        // Runs syncCloseConnect on a daemon thread with a 10 s join, so a hang fails the assertion
        // instead of blocking the suite.
        boolean[] closed = {false};
        Thread close = new Thread(() -> closed[0] = WebSocketCtrl.getInstance().syncCloseConnect());
        close.setDaemon(true);
        close.start();
        close.join(10000);
        assertTrue("syncCloseConnect without a client returns", closed[0]);
        phone.SetPassWord("wrong");
        online(true, "reg:RegistrationFailed");
        assertFalse(server.isRegistered("1001"));
    }

    @Test
    public void udpFailsOverToTheOtherServerAndGivesUpWhenBothAreDown() throws Exception {
        // Binding and then closing a socket yields a port that nothing listens on.
        DatagramSocket gone = new DatagramSocket();
        int dead = gone.getLocalPort();
        gone.close();
        transport(true);
        phone.SetServerPort(dead);
        phone.SetBackServer("127.0.0.1");
        phone.SetBackDomain("127.0.0.1");
        phone.SetBackServerPort(server.getUdpPort());
        // The status callback reports 200 once Initial has fallen back to the backup port, which
        // then becomes the used port.
        phone.Initial(ct, status -> ev.add("init:" + status));
        await("init:200", 500);
        assertEquals(server.getUdpPort(), SipCoreCenter.instance().GetSipConfig().getUsedServerPort());
        phone.Register();
        await("reg:RegistrationOk");
        assertTrue(phone.UnInitial());

        SipCoreCenter.instance().GetSipConfig().getServerInfo().bEnd = false;
        // With both primary and backup ports dead, Initial reports 408 and the core stays not
        // ready.
        phone.SetBackServerPort(dead);
        phone.Initial(ct, status -> ev.add("init:" + status));
        await("init:408", 500);
        assertFalse(SipCoreCenter.instance().IsServerReady());
    }

    @Test
    public void outgoingCallEndsConnectedRejectedUnansweredOrWithAnError() throws Exception {
        // The server challenges the INVITE. That produces two ACKs: one to the request URI for the
        // challenge, and one to the server's Contact for the 200.
        server.setChallengeInvite(true);
        online(false);
        assertTrue(connectedCall().length() > 0);
        assertTrue(request("ACK").text.startsWith("ACK sip:2001@127.0.0.1"));
        assertTrue(request("ACK").text.startsWith("ACK sip:server@127.0.0.1"));
        assertTrue(phone.Disconnect());
        await("call:CallEnd:ConnectCall");
        request("BYE");

        // A delay of -1 leaves the call ringing, so the next steps can cancel it or have the
        // server hang up.
        server.setAnswerDelay(-1);
        ring("");
        assertTrue(phone.Disconnect());
        request("CANCEL");
        await("call:CallEnd:RejectCall");

        ring("");
        server.hangUp(last("INVITE").callId());
        await("call:CallEnd:NoAnswerCall");

        // Rejecting with 486 and no delay yields Error with that code instead of ringing.
        server.setRejectCode(486);
        server.setAnswerDelay(0);
        assertTrue(phone.DoCall("2001", ""));
        await("call:Error:486");
    }

    @Test
    public void incomingCallAnsweredRejectedOrLeftByTheFarEnd() throws Exception {
        phone.SetWakeUpApp(true);
        online(true);
        String id = server.callUser("1001", SipServer.offer(false, false));
        await("call:IncomingReceived");
        // While an incoming call is pending, DoCall refuses to start another; once connected,
        // Reject refuses too.
        assertFalse(phone.DoCall("2001", ""));
        phone.Answer();
        await("call:Connected");
        assertFalse(phone.Reject(""));
        assertNotNull(server.awaitResponse("INVITE", 200, 5000));
        // The stored SDP is the server's offer, whose audio line uses port 20000.
        assertTrue(phone.GetSpKey("__SDP__").contains("m=audio 20000 RTP/AVP"));
        server.hangUp(id);
        await("call:CallEnd:ConnectCall");
        assertNotNull(server.awaitResponse("BYE", 200, 5000));

        // A null offer sends the INVITE without SDP.
        server.callUser("1001", null);
        await("call:IncomingReceived");
        // Declining a ringing call answers 603 and ends as RejectCall; a far-end hang-up while
        // ringing answers 487 and ends as NoAnswerCall.
        assertTrue(phone.Disconnect());
        await("call:CallEnd:RejectCall");
        assertNotNull(server.awaitResponse("INVITE", 603, 5000));

        id = server.callUser("1001", null);
        await("call:IncomingReceived");
        server.hangUp(id);
        await("call:CallEnd:NoAnswerCall");
        assertNotNull(server.awaitResponse("INVITE", 487, 5000));

        server.callUser("1001", null);
        await("call:IncomingReceived");
        assertTrue(phone.Reject(""));
        await("call:CallEnd:RejectCall");
        assertNotNull(server.awaitResponse("INVITE", 603, 5000));

        server.callUser("1001", null);
        await("call:IncomingReceived");
        // The wake lock taken for the incoming call must be released once the call fails.
        android.os.PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Reaches the core's listener by reflection to inject a 488 error that the server does not
        // produce itself.
        Field core = SipCoreCenter.class.getDeclaredField("_sipCoreImp"), listener = SipCoreImpl.class.getDeclaredField("_listener");
        core.setAccessible(true);
        listener.setAccessible(true);
        ((SipCoreListener) listener.get(core.get(SipCoreCenter.instance()))).OnErrorEvent(phone.GetSipCall().sCurID, 488, "Not Acceptable Here");
        await("call:Error:488");
        assertFalse(lock.isHeld());
    }

    @Test
    public void inCallDtmfMessageInfoBothWaysAndSpKey() throws Exception {
        online(false);
        // With no call, DTMF is refused and the SDP key reads as empty.
        assertFalse(phone.SendDtmf(5, 0));
        assertEquals("", phone.GetSpKey("__SDP__"));
        String id = connectedCall();
        // Tone 11 is sent as "Signal=#" in an application/dtmf-relay INFO.
        assertTrue(phone.SendDtmf(11, 0));
        SipServer.Message info = request("INFO");
        assertEquals("application/dtmf-relay", info.header("Content-Type"));
        assertTrue(info.body.startsWith("Signal=#"));
        assertTrue(phone.SendMessage("hello"));
        assertEquals("hello", request("MESSAGE").body);
        assertTrue(phone.SendInfo("application/x-note", "k=v"));
        info = request("INFO");
        assertEquals("application/x-note", info.header("Content-Type"));
        assertEquals("k=v", info.body);
        // In-dialog INFO from the server reaches onInfo with its content type and body; an
        // in-dialog MESSAGE reaches onMessage with code 0.
        assertTrue(server.sendRequest(id, "INFO", "application/x-call", "queue=3"));
        await("info:application/x-call:queue=3");
        assertTrue(server.sendRequest(id, "MESSAGE", "text/plain", "hi"));
        await("msg:0:hi");
        assertTrue(phone.GetSpKey("__SDP__").startsWith("v=0"));
        assertTrue(phone.GetSpKey("Contact").contains("sip:server@127.0.0.1"));
        assertEquals("", phone.GetSpKey("X-None"));
        // Update(true) sends a re-INVITE whose SDP adds a video line, ACKed to the server's
        // Contact.
        assertTrue(phone.Update(true));
        assertTrue(request("INVITE").body.contains("\r\nm=video "));
        assertTrue(request("ACK").text.startsWith("ACK sip:server@"));
    }

    @Test
    public void webRtcCallTakesItsSdpFromTheEngineToAnswerAndUpdate() throws Exception {
        // In this mode the answer and re-INVITE SDP come from the WebRTC engine, which is why they
        // carry candidate lines.
        phone.SetMeidaType(SipCoreEvent.MediaType.WebrtcVoice);
        online(false);
        server.callUser("1001", SipServer.offer(false, true));
        await("call:IncomingReceived");
        phone.Answer();
        await("call:Connected");
        assertTrue(server.awaitResponse("INVITE", 200, 5000).body.contains("a=candidate:"));
        assertTrue(phone.Update(true));
        SipServer.Message reinvite = request("INVITE");
        assertTrue(reinvite.body.contains("a=candidate:") && reinvite.body.contains("m=video "));
        assertTrue(request("ACK").text.startsWith("ACK sip:server@"));
    }

    @Test
    public void mediaConsultationReachesTheAppAndItsResultTheServer() throws Exception {
        online(true);
        String id = connectedCall();
        // The body's first line is the consultation key and the rest is its payload. The result
        // goes back as the key line followed by the result text.
        assertTrue(server.sendRequest(id, "INFO", "application/media-consultation", "JoinAgoraAudio\r\nchannel=7"));
        await("consult:JoinAgoraAudio:true");
        assertEquals(0, phone.SetMediaConsultationResult("JoinAgoraAudio", "joined"));
        SipServer.Message info = request("INFO");
        assertEquals("application/media-consultation", info.header("Content-Type"));
        assertEquals("JoinAgoraAudio\r\njoined", info.body);
    }

    @Test
    public void stackLogsGoToTheFileAndUploadLogPostsIt() throws Exception {
        // File flag 1 with trace flag 24 sends both stack and core traces to sip-sdk-log.txt in
        // the files directory.
        phone.SetFileFlag(1);
        phone.SetTraceFlag(24);
        transport(true);
        assertTrue(phone.Initial(ct, null));
        phone.Register();
        await("reg:RegistrationOk");
        String log = new String(java.nio.file.Files.readAllBytes(new File(ct.getFilesDir(), "sip-sdk-log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("[SIPSTACK]  send:\nREGISTER sip:127.0.0.1 SIP/2.0"));
        assertTrue(log.contains("[SIPCORE]  initialize(udp"));
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setBody("ok"));
        http.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            // UploadLog returns 0 and posts the log as multipart form data; success also arrives
            // as message 100.
            assertEquals(0, phone.UploadLog("127.0.0.1", http.getPort(), ct));
            RecordedRequest req = http.takeRequest(10, TimeUnit.SECONDS);
            assertTrue(req.getPath().startsWith("/cin-cc/uploadCtiLog.jsp?filePath=log&fileName=cinsip_1001_"));
            MultipartReader.Part part = parts(req).nextPart();
            assertTrue(part.headers().get("Content-Disposition").contains("filename=\"cin_sdk.log\""));
            assertTrue(part.body().readUtf8().contains("REGISTER sip:127.0.0.1"));
            // The body can be read here again because parts read from a clone.
            assertTrue(req.getBody().readUtf8().contains("REGISTER sip:127.0.0.1"));
            await("msg:100:upload success");

            // With file logging off, the form holds exactly two parts: a fixed first value, then
            // the file contents.
            phone.SetFileFlag(0);
            ct.deleteFile("sip-sdk-log.txt");
            SipCoreUtils.getInstance().writeFile("sip-sdk-log.txt", "one line\n");
            http.enqueue(new MockResponse().setBody("ok"));
            SipCoreUtils.getInstance().UpLoadFile("127.0.0.1", http.getPort(), ct);
            MultipartReader form = parts(http.takeRequest(10, TimeUnit.SECONDS));
            assertEquals("50000000", form.nextPart().body().readUtf8());
            assertEquals("one line\n", form.nextPart().body().readUtf8());
            assertNull(form.nextPart());
        } finally {
            http.shutdown();
        }
    }

    /**
     * The boundary is the text after "boundary=", which is 9 characters long. The body is cloned
     * so reading the parts does not drain the recorded buffer.
     */
    private static MultipartReader parts(RecordedRequest req) throws Exception {
        String type = req.getHeader("Content-Type");
        return new MultipartReader(req.getBody().clone(), type.substring(type.indexOf("boundary=") + 9));
    }

    @Test
    public void tonesFollowTheCallEvents() throws Exception {
        online(true);
        server.callUser("1001", null);
        await("call:IncomingReceived");
        phone.Disconnect();
        await("call:CallEnd:RejectCall");
        server.setRejectCode(503);
        phone.DoCall("2001", "");
        await("call:Error:503");
        // Moves the clock 9 s forward so tones scheduled after the call events get played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        ShadowSoundPool sounds = pool();
        for (String tone : new String[]{"oldphone_mono", "end", "ringback", "reqfailure"})
            assertTrue(tone, sounds.wasResourcePlayed(raw(tone)));
        // The 503 failure plays reqfailure, not busy, and ringback plays exactly once across both
        // calls.
        assertFalse(sounds.wasResourcePlayed(raw("busy")));
        assertEquals(1, sounds.getResourcePlaybacks(raw("ringback")).size());
    }

    @Test
    public void retransmitsOverUdpUntilTheTransactionTimesOut() throws Exception {
        // This socket never answers; the 50 ms timeout ends each drain loop.
        DatagramSocket silent = new DatagramSocket();
        silent.setSoTimeout(50);
        phone.SetTransferMode(TransferMode.TransferMode_Udp);
        phone.SetServerPort(silent.getLocalPort());
        assertTrue(phone.Initial(ct, null));
        phone.Register();
        List<String> got = new ArrayList<>();
        // Up to 60 rounds of 1 s virtual time each. Each round waits 150 ms for real sends, then
        // drains every datagram the phone retransmitted.
        for (int i = 0; i < 60 && !ev.contains("reg:RegistrationFailed"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sleep(150);
            try {
                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                while (true) {
                    silent.receive(p);
                    got.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                }
            } catch (java.net.SocketTimeoutException e) {
                // drained
            }
        }
        silent.close();
        await("reg:RegistrationFailed");
        // At least 8 copies arrived and all are identical, so retries resend the same request. The
        // transaction then ends with 408.
        assertTrue(got.size() >= 8);
        for (String m : got)
            assertEquals(got.get(0), m);
        assertEquals(408, SipCoreCenter.instance().GetSipCallInfo().regCode);
    }

    @Test
    public void digestFollowsRfc2617AndParserTakesFoldedAndCompactHeaders() {
        // Parses the challenge's quoted parameters, including a qop value that itself contains a
        // comma.
        java.util.Map<String, String> ch = SipCoreImpl.authParams("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
        // With cnonce 0a4f113b the computed response must match the expected value, and opaque
        // must be echoed back.
        String auth = SipCoreImpl.digest(ch, "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b");
        assertTrue(auth, auth.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(auth.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));

        // Compact names v, i, f, t, l and c are used. Two Via values share one line, and the
        // display name is quoted with a comma inside. The tab-led line folds into Subject, and l:
        // 4 limits the body so the trailing MORE is dropped.
        SipCoreImpl.Msg m = SipCoreImpl.Msg.parse("INVITE sip:1001@h SIP/2.0\r\nv: SIP/2.0/UDP a;branch=z9hG4bK1, SIP/2.0/UDP b;branch=z9hG4bK2\r\n"
                + "i: abc@h\r\nf: \"A, B\" <sip:a@h>;tag=7\r\nt: <sip:1001@h>\r\nSubject: one\r\n\t two\r\nl: 4\r\nc: text/plain\r\n\r\nbodyMORE");
        assertEquals("INVITE", m.method);
        assertEquals("abc@h", m.h("call-id"));
        assertEquals(2, m.all("via").size());
        assertEquals("z9hG4bK1", SipCoreImpl.param(m.h("via"), "branch"));
        assertEquals("7", SipCoreImpl.param(m.h("from"), "tag"));
        assertEquals("one two", m.h("subject"));
        assertEquals("text/plain", m.h("content-type"));
        assertEquals("body", m.body);
    }

    @Test
    public void selectServerKeepsOrSwitchesOnlyToACompleteBackup() {
        // With only a primary set, SelectServer keeps port 5001. Once backup server, domain and
        // port are all set, it switches to all three. With the backup host set to nohost.invalid,
        // the used server becomes the backup domain.
        SipCoreConfig cfg = new SipCoreConfig();
        cfg.setServer("127.0.0.1");
        cfg.setDomain("main.example");
        cfg.setServerPort(5001);
        cfg.getServerInfo().bUserSipServer = false;
        cfg.SelectServer(false);
        assertEquals(5001, cfg.getUsedServerPort());
        cfg.setBackServer("127.0.0.1");
        cfg.setBackDomain("back.example");
        cfg.setBackServerPort(5002);
        cfg.getServerInfo().bUserSipServer = false;
        cfg.SelectServer(false);
        assertEquals("back.example", cfg.getUsedDomain());
        assertEquals(5002, cfg.getUsedServerPort());
        assertEquals("127.0.0.1", cfg.getUsedServer());
        cfg.setBackServer("nohost.invalid");
        cfg.getServerInfo().bUserSipServer = false;
        cfg.SelectServer(false);
        assertEquals("back.example", cfg.getUsedServer());
    }
}
