/*
 * Drives EngineUits log writing and file upload against a local MockWebServer, and checks
 * NativeWebRtcContextRegistry's register bookkeeping. Each test gets a fresh MediaCtrl whose event
 * callback collects engine messages into a list. Upload outcomes are expected there as strings
 * starting UploadFile|, which awaitMessage polls for. The first test turns trace on before
 * writing, and tearDown turns it off before destroying the control.
 */
package org.webrtc.webrtcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.bravezo.cinrtp.MediaCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EngineUitsTest {
    private final Context ct = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets awaitMessage iterate while callbacks append, without a
     * ConcurrentModificationException.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final MockWebServer logServer = new MockWebServer();
    private MediaCtrl ctrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free ephemeral port, which is read back through getPort.
        logServer.start(InetAddress.getByName("127.0.0.1"), 0);
        ctrl = new MediaCtrl();
        ctrl.RegisterEvent(new MediaCtrl.IEvent() {
            public void onMessage(String sMsg) { messages.add(sMsg); }
            public void onCallStatics(int a, int b, int c, int d, int e) { }
            public void onVedioInfo(int a, int b, int c, int d, int e, int f, int g) { }
        });
        ctrl.Create(ct, false);
    }

    @After
    public void tearDown() throws Exception {
        ctrl.setCoreTrace(false);
        ctrl.Destory();
        logServer.shutdown();
    }

    private File file(String name) { return new File(ct.getFilesDir(), name); }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 s in all, and returns the first message
     * with the prefix. Before each scan it runs pending main-looper tasks, so anything posted
     * there gets delivered. On timeout the error lists every message seen.
     */
    private String awaitMessage(String prefix) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (String m : messages)
                if (m.startsWith(prefix)) return m;
            Thread.sleep(50);
        }
        throw new AssertionError("no message " + prefix + " in " + messages);
    }

    @Test
    public void engineLogIsWrittenUploadedAndReportedToTheEngine() throws Exception {
        // Deleting the file first makes the log hold only this test's two lines.
        file("webrtc-sdk-log.txt").delete();
        ctrl.setCoreTrace(true);
        EngineUits.getInstance().WriteLog("DoCall", "first");
        EngineUits.getInstance().WriteLog("EndCall", "second");
        String log = new String(Files.readAllBytes(file("webrtc-sdk-log.txt").toPath()), "UTF-8");
        // Each line is a bracketed time of digits, colons and spaces, then the bracketed tag, the
        // text and CRLF.
        assertTrue(log, log.matches("\\[[0-9: ]+\\] \\[DoCall\\] first\r\n\\[[0-9: ]+\\] \\[EndCall\\] second\r\n"));

        logServer.enqueue(new MockResponse().setBody("stored"));
        // UploadFile2 is expected to return 0 and POST the log under a fileName of webrtc-sdk-log,
        // an underscore and fourteen digits. Success is reported as
        // UploadFile|6|upload[name]success, and the local file is then gone.
        assertEquals(0, EngineUits.getInstance().UploadFile2("127.0.0.1", logServer.getPort(), ct, ""));
        RecordedRequest req = logServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", req.getMethod());
        String name = req.getRequestUrl().queryParameter("fileName");
        assertTrue(name, name.matches("webrtc-sdk-log_\\d{14}\\.txt"));
        assertEquals(log, req.getBody().readUtf8());
        assertEquals("UploadFile|6|upload[" + name + "]success", awaitMessage("UploadFile|"));
        assertFalse(file("webrtc-sdk-log.txt").exists());
    }

    @Test
    public void uploadStampsOnlyNamesWithOneDotAndKeepsTheFileOnFailure() throws Exception {
        // These names have one dot, none and two dots. Only a.txt should get an underscore and
        // fourteen digits before its extension; the others go up under their own names.
        String[] names = {"a.txt", "plain", "a.b.txt"};
        for (String n : names)
            try (FileOutputStream out = new FileOutputStream(file(n))) { out.write(n.getBytes()); }
        logServer.enqueue(new MockResponse().setBody("ok"));
        logServer.enqueue(new MockResponse().setBody("ok"));
        // Responses are served in request order, so the third upload, a.b.txt, gets the 500.
        logServer.enqueue(new MockResponse().setResponseCode(500));
        EngineUits u = EngineUits.getInstance();
        // UpLoadFile is expected to return 2 on success and -1 on the server error. Uploaded files
        // are deleted, the failed one stays, and the failure is reported as UploadFile|-1|io
        // upload failure.
        assertEquals(2, u.UpLoadFile("127.0.0.1", logServer.getPort(), ct, "a.txt"));
        assertEquals(2, u.UpLoadFile("127.0.0.1", logServer.getPort(), ct, "plain"));
        assertEquals(-1, u.UpLoadFile("127.0.0.1", logServer.getPort(), ct, "a.b.txt"));
        assertTrue(logServer.takeRequest().getRequestUrl().queryParameter("fileName").matches("a_\\d{14}\\.txt"));
        assertEquals("plain", logServer.takeRequest().getRequestUrl().queryParameter("fileName"));
        assertEquals("a.b.txt", logServer.takeRequest().getRequestUrl().queryParameter("fileName"));
        assertFalse(file("a.txt").exists());
        assertFalse(file("plain").exists());
        assertTrue(file("a.b.txt").exists());
        assertEquals("UploadFile|-1|io upload failure", awaitMessage("UploadFile|-1"));
    }

    @Test
    public void registryUnregistersTheModeItRegistered() {
        // A video MediaCtrl is created and destroyed first. After a later audio DoRegister, the
        // video unRegister must throw an IllegalStateException naming the mismatch.
        MediaCtrl video = new MediaCtrl();
        video.Create(ct, true);
        video.Destory();
        NativeWebRtcContextRegistry reg = new NativeWebRtcContextRegistry();
        reg.DoRegister(ct, false);
        try {
            reg.unRegister();
            fail("video unregister after audio register accepted");
        } catch (IllegalStateException e) {
            assertEquals("video unregister after audio register", e.getMessage());
        }
        // The matching audio unregister succeeds once, and a second one throws because nothing is
        // registered.
        reg.DoUnRegister();
        try {
            reg.DoUnRegister();
            fail("second unregister accepted");
        } catch (IllegalStateException e) {
            assertEquals("audio unregister without register", e.getMessage());
        }
    }
}
