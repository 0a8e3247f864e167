/*
 * Feeds hand-built WebRTC stats reports into PeerConnectCallState and checks how it files them
 * into audio and video info and rates quality. It then converts a tiny NV21 frame through
 * BitmapUtil. The stat and feed helpers build every report, so each case depends only on the
 * member values it passes.
 */
package com.bravezo.webrtc;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.bravezo.siphone.util.BitmapUtil;
import com.bravezo.webrtc.peer.PeerConnectCallState;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

@RunWith(RobolectricTestRunner.class)
public class WebRTCRulesTest {
    /**
     * Pairs alternate name and value, so an odd count runs past the array and throws
     * ArrayIndexOutOfBoundsException. The id joins the type with the members' hash.
     */
    private static RTCStats stat(String type, Object... pairs) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            members.put((String) pairs[i], pairs[i + 1]);
        return new RTCStats(0, type, type + members.hashCode(), members);
    }

    /**
     * Keys run s0, s1, … in argument order, and the LinkedHashMap keeps that order.
     */
    private static void feed(PeerConnectCallState state, RTCStats... stats) {
        Map<String, RTCStats> map = new LinkedHashMap<>();
        for (int i = 0; i < stats.length; i++)
            map.put("s" + i, stats[i]);
        state.SetRtcpStaticsInfo(new RTCStatsReport(0, map));
    }

    @Test
    public void statsAreFiledByKindFromNominatedPairsAndMissingOnesKeepValues() {
        PeerConnectCallState state = new PeerConnectCallState();
        feed(state,
                stat("outbound-rtp", "kind", "audio", "bytesSent", BigInteger.valueOf(500)),
                stat("outbound-rtp", "bytesSent", BigInteger.valueOf(700), "headerBytesSent", BigInteger.valueOf(84)),
                stat("outbound-rtp", "kind", "video", "bytesSent", BigInteger.valueOf(900), "frameWidth", 640, "frameHeight", 480),
                stat("inbound-rtp", "kind", "video", "jitter", 0.0125, "packetsLost", 3, "bytesReceived", BigInteger.valueOf(4000)),
                stat("candidate-pair", "transportId", "RTCTransport_video_1", "nominated", false, "currentRoundTripTime", 0.9),
                stat("candidate-pair", "transportId", "RTCTransport_audio_video", "nominated", true, "currentRoundTripTime", 0.25));
        // The outbound stat without a kind is expected as audio, and its 700 replaces the earlier
        // 500.
        assertEquals(700, state._audioStaticInfo.bytesSent);
        assertEquals(84, state._audioStaticInfo.headerBytesSent);
        // Only the nominated pair counts. Its 0.25 s round trip gives 125, which is half of it in
        // milliseconds, and its transport id naming audio and video sets both kinds. The
        // unnominated 0.9 is ignored.
        assertEquals(125, state._audioStaticInfo.rtt);
        assertEquals(5, state._audioStaticInfo.quality);
        assertEquals(125, state._videoStaticInfo.rtt);
        assertEquals(640, state._videoStaticInfo.frameWidthSent);
        // A jitter of 0.0125 s is expected as whole milliseconds, 12.
        assertEquals(12, state._videoStaticInfo.jitter);
        assertEquals(3, state._videoStaticInfo.packetsLost);

        // This report has no video stat, so every video value from the first report must stay.
        feed(state,
                stat("outbound-rtp", "kind", "audio", "bytesSent", BigInteger.valueOf(800)),
                stat("remote-inbound-rtp", "kind", "audio", "roundTripTime", 1.0),
                stat("candidate-pair", "transportId", "RTCTransport_audio_1", "nominated", true, "currentRoundTripTime", 0.25));
        assertEquals(800, state._audioStaticInfo.bytesSent);
        // The remote-inbound 1.0 s is expected to win over the nominated pair, giving 500. Quality
        // 3 fits the mean 0.625 of the audio round trips 0.25 and 1.0.
        assertEquals(500, state._audioStaticInfo.rtt);
        assertEquals(3, state._audioStaticInfo.quality);
        assertEquals(900, state._videoStaticInfo.bytesSent);
        assertEquals(125, state._videoStaticInfo.rtt);
        assertEquals(12, state._videoStaticInfo.jitter);
        assertEquals(4000, state._videoStaticInfo.bytesReceived);
    }

    private static int quality(PeerConnectCallState state, double roundTrip) {
        feed(state, stat("outbound-rtp", "kind", "video", "bytesSent", 1),
                stat("remote-inbound-rtp", "kind", "video", "roundTripTime", roundTrip));
        return state._videoStaticInfo.quality;
    }

    @Test
    public void qualityFollowsThresholdsOnTheMeanOfTheLastTenRtts() {
        // Each value is checked on a fresh state, so each mean is one round trip: 1.0 gives 1,
        // 0.999 and 0.8 give 2, 0.6 gives 3, 0.4 gives 4 and 0.399 gives 5.
        double[] roundTrips = {1.0, 0.999, 0.8, 0.6, 0.4, 0.399};
        int[] expected = {1, 2, 2, 3, 4, 5};
        for (int i = 0; i < roundTrips.length; i++)
            assertEquals(expected[i], quality(new PeerConnectCallState(), roundTrips[i]));

        PeerConnectCallState state = new PeerConnectCallState();
        for (int i = 0; i < 10; i++)
            assertEquals(1, quality(state, 1.0));
        // After ten 1.0 values, five zeros leave a window of five 1.0 and five 0 with mean 0.5,
        // expected as 4. Ten zeros push out every 1.0, giving mean 0 and quality 5.
        for (int i = 0; i < 4; i++)
            quality(state, 0);
        assertEquals(4, quality(state, 0));
        for (int i = 0; i < 4; i++)
            quality(state, 0);
        assertEquals(5, quality(state, 0));
    }

    @Test
    public void nv21FramesBecomeBitmapsTurnedByRotation() {
        // This is a 4x2 NV21 frame: eight luma bytes, one per pixel, then four interleaved chroma
        // bytes shared by the two 2x2 blocks.
        byte[] nv21 = {81, 81, 16, (byte) 235, 81, 81, 16, (byte) 235, (byte) 240, 90, (byte) 128, (byte) 128};
        Bitmap flat = BitmapUtil.getCamera1Bitmap(nv21, 4, 2);
        assertEquals(4, flat.getWidth());
        assertEquals(0xffff0000, flat.getPixel(1, 1));
        assertEquals(0xff000000, flat.getPixel(2, 0));
        assertEquals(0xffffffff, flat.getPixel(3, 1));

        // A 90 turn swaps the sides, so the 4x2 frame comes back 2 wide by 4 high.
        Bitmap turned = BitmapUtil.getCamera2Bitmap(nv21, 4, 2, 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertEquals(0xffffffff, turned.getPixel(1, 3));
        assertEquals(0xff000000, turned.getPixel(0, 2));
        assertEquals(0xffffffff, BitmapUtil.getCamera2Bitmap(nv21, 4, 2, 270).getPixel(0, 0));
        assertEquals(0xffffffff, BitmapUtil.getCamera2Bitmap(nv21, 4, 2, 180).getPixel(0, 1));
    }
}
