// Stand-in for the native webrtcdemo RTP voice/video engine: see the class comment below.
package org.webrtc.webrtcdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the native webrtcdemo RTP voice/video engine behind MediaCtrl. A plain device and
 * renderer: it keeps what it is told, sends RTP over UDP from the local ports to the remote address
 * (silent audio frames, RFC 4733 DTMF events when in-band DTMF was negotiated, small video frames
 * marking key frames), counts what it sends and receives, attaches render views to the video
 * containers, and reports statistics and video info from its own counters through its Observer.
 * No capture, codec or playout; its log lines go to EngineUits.
 */
public class MediaEngine {
    public interface Observer {
        void OnMessage(String sMsg);
        void OnCallStatics(int fractionLost, int cumulativeLost, int extendedMax, int jitterSamples, int rttMs);
        void OnVideoInfo(int inFps, int outFps, int inKbps, int outKbps, int inWidth, int inHeight, int packetLoss);
    }

    static final int DTMF_PAYLOAD = 101;
    final Context _ct;
    final boolean _bVideo;
    final Observer _observer;
    final Handler _mainHandler = new Handler(Looper.getMainLooper());
    boolean _bAudio, _bAgc, _bNs, _bEc, _bSpeaker, _bDtmfInband, _bNack, _bTrace;
    int _nCamera = 1, _nViewSelection, _nWidth = 640, _nHeight = 480;
    String _strRemoteIp = "";
    volatile InetAddress _remoteAddr;
    ViewGroup _remoteView, _localView;
    final List<View> _renderViews = new ArrayList<>();
    final Stream _voice = new Stream(20, false), _video = new Stream(66, true);

    public MediaEngine(Context ct, boolean bVideo, Observer observer) {
        _ct = ct;
        _bVideo = bVideo;
        _observer = observer;
    }

    public static String GetVersion() { return "webrtcdemo-standin-1.0"; }

    public void OnDebugMessage(String sMsg) { _observer.OnMessage(sMsg); }

    void Log(String strFun, String strResult) { EngineUits.getInstance().WriteLog(strFun, strResult); }

    public void setTrace(boolean b) { _bTrace = b; EngineUits.getInstance().SetLogWriteable(b); }
    public void setAudio(boolean b) { _bAudio = b; }
    public void setAgc(boolean b) { _bAgc = b; }
    public void setNs(boolean b) { _bNs = b; }
    public void setEc(boolean b) { _bEc = b; }
    public void setSpeaker(boolean b) { _bSpeaker = b; }
    public void setDtmfInband(boolean b) { _bDtmfInband = b; }
    public void setNack(boolean b) { _bNack = b; }
    public void setViewSelection(int n) { _nViewSelection = n; }
    public void setResolution(int w, int h) { _nWidth = w; _nHeight = h; }
    public void changeCamera() { _nCamera = 1 - _nCamera; Log("changeCamera", "camera " + _nCamera); }
    public void setViews(ViewGroup remote, ViewGroup local) {
        _remoteView = remote;
        _localView = local;
        if (_video.isRunning())
            render(true);
    }

    public void setRemoteIp(String strIp) {
        _strRemoteIp = strIp;
        try {
            _remoteAddr = InetAddress.getByName(strIp);
        } catch (IOException e) {
            _remoteAddr = null;
            OnDebugMessage("setRemoteIp|" + strIp + "|" + e);
        }
    }

    public void createVoiceChannel() { _voice.create(); }
    public void setAudioCodec(int pt, int rate) { _voice.setCodec(pt, rate); }
    public void setAudioLocalPort(int n) { _voice.localPort = n; }
    public void setAudioRemotePort(int n) { _voice.remotePort = n; }
    public void setSendAudio(boolean b) { _voice.send = b; }
    public void setRecvAudio(boolean b) { _voice.recv = b; }
    public int startVoice() { return _bAudio ? _voice.start() : -1; }
    public int stopVoice() { return _voice.stop(); }

    public int sendDtmf(int nDigit) {
        if (!_voice.isRunning() || nDigit < 0 || nDigit > 15)
            return -1;
        if (!_bDtmfInband) {
            OnDebugMessage("sendDtmf|" + nDigit + "|no telephone-event negotiated");
            return -1;
        }
        synchronized (_voice) { _voice.dtmf.add(nDigit); }
        return 0;
    }

    public void createVideoChannel() { _video.create(); }
    public void setVideoCodec(int pt, int rate) { _video.setCodec(pt, rate); }
    public void setVideoLocalPort(int n) { _video.localPort = n; }
    public void setVideoRemotePort(int n) { _video.remotePort = n; }
    public void setSendVideo(boolean b) { _video.send = b; }
    public void setReceiveVideo(boolean b) { _video.recv = b; }
    public boolean isVideoRunning() { return _video.isRunning(); }

    public int sendIFrame() {
        if (!_video.isRunning())
            return -1;
        _video.keyFrame = true;
        return 0;
    }

    public int startVideo() {
        if (!_bVideo)
            return -1;
        int iRet = _video.start();
        if (iRet == 0)
            render(true);
        return iRet;
    }

    public int stopVideo() {
        render(false);
        return _video.stop();
    }

    public void getRtcpCallStatics() {
        int[] s = _voice.statistics();
        _observer.OnCallStatics(s[0], s[1], s[2], s[3], s[4]);
    }

    public void dispose() {
        stopVideo();
        stopVoice();
    }

    private void render(final boolean bAttach) {
        final ViewGroup[] groups = {_remoteView, _localView};
        _mainHandler.post(new Runnable() {
            public void run() {
                for (View v : _renderViews)
                    if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
                _renderViews.clear();
                for (int i = 0; bAttach && i < groups.length; i++) {
                    if (groups[i] == null) continue;
                    View v = new SurfaceView(_ct);
                    groups[i].addView(v);
                    _renderViews.add(v);
                }
            }
        });
    }

    /** One RTP channel: its socket, sending thread and counters. */
    class Stream implements Runnable {
        final int period;
        final boolean video;
        int pt = -1, rate, localPort, remotePort, seq, ssrc = new Random().nextInt();
        volatile boolean send = true, recv = true, keyFrame;
        volatile DatagramSocket sock;
        long ts, sentBytes, recvBytes, lastReport;
        int sentPackets, recvPackets, frames, recvFrames, baseSeq = -1, maxSeq, cycles, expectedPrior, receivedPrior;
        int inWidth, inHeight, dtmfDigit, dtmfLeft;
        long lastTransit, jitter16;
        long[] reportedBytes = new long[2];
        int[] reportedFrames = new int[2];
        final LinkedList<Integer> dtmf = new LinkedList<>();

        Stream(int period, boolean video) { this.period = period; this.video = video; }

        boolean isRunning() { return sock != null; }

        synchronized void create() {
            stop();
            pt = -1; seq = new Random().nextInt(0x10000); sentPackets = recvPackets = frames = recvFrames = 0;
            sentBytes = recvBytes = 0; baseSeq = -1; cycles = expectedPrior = receivedPrior = 0; jitter16 = 0;
            reportedBytes = new long[2]; reportedFrames = new int[2]; dtmf.clear(); dtmfLeft = 0;
        }

        void setCodec(int p, int r) { pt = p; rate = r > 0 ? r : (video ? 90000 : 8000); }

        synchronized int start() {
            if (sock != null)
                return 0;
            if (pt < 0 || _remoteAddr == null || remotePort <= 0) {
                OnDebugMessage(String.format("start%s|not configured(pt=%d,ip=%s,port=%d)", video ? "Video" : "Voice", pt, _strRemoteIp, remotePort));
                return -1;
            }
            try {
                DatagramSocket s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(localPort));
                sock = s;
            } catch (IOException e) {
                OnDebugMessage("start|bind " + localPort + "|" + e.getMessage());
                return -1;
            }
            keyFrame = true;
            lastReport = System.currentTimeMillis();
            Thread t = new Thread(this, video ? "rtp-video" : "rtp-voice");
            t.setDaemon(true);
            t.start();
            Log(video ? "startVideo" : "startVoice", String.format("pt=%d %s:%d local %d", pt, _strRemoteIp, remotePort, localPort));
            return 0;
        }

        int stop() {
            DatagramSocket s = sock;
            if (s == null)
                return -1;
            sock = null;
            s.close();
            Log(video ? "stopVideo" : "stopVoice", "sent " + sentPackets + " received " + recvPackets);
            return 0;
        }

        public void run() {
            DatagramSocket s = sock;
            byte[] buf = new byte[2048];
            long next = System.currentTimeMillis();
            while (s == sock) {
                try {
                    long now = System.currentTimeMillis();
                    if (now >= next) {
                        next = Math.max(next + period, now - 10 * period);
                        tick(s, now);
                        continue;
                    }
                    s.setSoTimeout((int) (next - now));
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    if (recv)
                        received(buf, p.getLength(), System.currentTimeMillis());
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    if (s == sock)
                        OnDebugMessage("rtp|" + e.getMessage());
                }
            }
        }

        private synchronized void tick(DatagramSocket s, long now) throws IOException {
            if (!video) {
                if (dtmfLeft == 0 && !dtmf.isEmpty()) {
                    dtmfDigit = dtmf.poll();
                    dtmfLeft = 8;
                }
                if (dtmfLeft > 0) {
                    int dur = Math.min(9 - dtmfLeft, 5) * rate / 50;
                    packet(s, DTMF_PAYLOAD, dtmfLeft == 8, new byte[]{(byte) dtmfDigit, (byte) ((dtmfLeft <= 3 ? 0x80 : 0) | 10), (byte) (dur >> 8), (byte) dur}, false);
                    if (--dtmfLeft == 0)
                        ts += 5 * rate / 50;
                } else if (send) {
                    byte[] frame = new byte[rate / 50];
                    java.util.Arrays.fill(frame, (byte) (pt == 0 ? 0xFF : pt == 8 ? 0xD5 : 0));
                    packet(s, pt, false, frame, true);
                } else {
                    ts += rate / 50;
                }
                return;
            }
            if (send) {
                byte[] frame = new byte[keyFrame ? 1000 : 200];
                frame[0] = (byte) (keyFrame ? 1 : 0);
                frame[1] = (byte) (_nWidth >> 8); frame[2] = (byte) _nWidth;
                frame[3] = (byte) (_nHeight >> 8); frame[4] = (byte) _nHeight;
                keyFrame = false;
                frames++;
                packet(s, pt, true, frame, true);
            }
            if (now - lastReport >= 1000) {
                long ms = now - lastReport;
                lastReport = now;
                int[] st = statistics();
                int inFps = (int) ((recvFrames - reportedFrames[0]) * 1000 / ms), outFps = (int) ((frames - reportedFrames[1]) * 1000 / ms);
                int inKbps = (int) ((recvBytes - reportedBytes[0]) * 8 / ms), outKbps = (int) ((sentBytes - reportedBytes[1]) * 8 / ms);
                reportedFrames = new int[]{recvFrames, frames};
                reportedBytes = new long[]{recvBytes, sentBytes};
                _observer.OnVideoInfo(inFps, outFps, inKbps, outKbps, inWidth, inHeight, st[0] * 100 / 256);
            }
        }

        private void packet(DatagramSocket s, int p, boolean marker, byte[] payload, boolean advance) throws IOException {
            byte[] b = new byte[12 + payload.length];
            b[0] = (byte) 0x80;
            b[1] = (byte) ((marker ? 0x80 : 0) | (p & 0x7f));
            b[2] = (byte) (seq >> 8); b[3] = (byte) seq;
            for (int i = 0; i < 4; i++) {
                b[4 + i] = (byte) (ts >> (24 - 8 * i));
                b[8 + i] = (byte) (ssrc >> (24 - 8 * i));
            }
            System.arraycopy(payload, 0, b, 12, payload.length);
            s.send(new DatagramPacket(b, b.length, _remoteAddr, remotePort));
            seq = (seq + 1) & 0xffff;
            ts += advance ? (video ? rate / 15 : rate / 50) : 0;
            sentPackets++;
            sentBytes += b.length;
        }

        private synchronized void received(byte[] b, int len, long now) {
            if (len < 12 || (b[0] & 0xc0) != 0x80)
                return;
            int s = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
            long t = ((b[4] & 0xffL) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
            long transit = now * rate / 1000 - t;
            if (baseSeq < 0) {
                baseSeq = maxSeq = s;
            } else {
                if (((s - maxSeq) & 0xffff) < 0x8000) {
                    if (s < maxSeq) cycles += 0x10000;
                    maxSeq = s;
                }
                long d = Math.abs(transit - lastTransit);
                jitter16 += d - ((jitter16 + 8) >> 4);
            }
            lastTransit = transit;
            recvPackets++;
            recvBytes += len;
            if (video && (b[1] & 0x80) != 0 && len >= 17) {
                recvFrames++;
                inWidth = ((b[13] & 0xff) << 8) | (b[14] & 0xff);
                inHeight = ((b[15] & 0xff) << 8) | (b[16] & 0xff);
            }
        }

        /** RFC 3550 receiver figures: fraction lost (of 256), cumulative lost, extended highest sequence, jitter; no RTCP, so no round trip. */
        synchronized int[] statistics() {
            if (baseSeq < 0)
                return new int[5];
            int extMax = cycles + maxSeq, expected = extMax - baseSeq + 1;
            int expInterval = expected - expectedPrior, recvInterval = recvPackets - receivedPrior;
            expectedPrior = expected;
            receivedPrior = recvPackets;
            int lostInterval = expInterval - recvInterval;
            int fraction = expInterval == 0 || lostInterval <= 0 ? 0 : (lostInterval << 8) / expInterval;
            return new int[]{fraction, expected - recvPackets, extMax, (int) (jitter16 >> 4), 0};
        }
    }
}
