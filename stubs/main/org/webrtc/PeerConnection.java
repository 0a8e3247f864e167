// Stand-in for org.webrtc.PeerConnection of the native WebRTC engine. Plain work, no ICE/DTLS/codecs: the offer lists
// an m-line per added track (m=audio, m=video), the answer one per m-line of the remote offer; setting the local
// description gathers one host candidate (a UDP socket on the loopback) added as a "candidate" line to each m-line.
// Once both descriptions are set it sends its enabled tracks as plain packets to the remote's first candidate (audio
// every 20 ms, video per captured frame, a ping each second), counts what it sends and receives, and reports those
// counters from getStats.
package org.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Only the gathering-state callback exists here; the library's observer also reports
     * candidates, connection and signaling state, added tracks and data channels.
     */
    public interface Observer {
        void onIceGatheringChange(IceGatheringState newState);
    }

    private static final String[] KINDS = {"audio", "video"};
    private static final int HEADER = 12;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final Stream[] streams = {new Stream(), new Stream()};
    private SessionDescription local;
    private SessionDescription remote;
    private DatagramSocket socket;
    private InetSocketAddress remoteAddress;
    private Timer timer;
    private volatile double rtt = -1;

    private static class Stream {
        long packetsSent, bytesSent, packetsReceived, bytesReceived;
        int seq, firstSeq = -1, maxSeq, lastTransit, width, height, receivedWidth, receivedHeight;
        double jitterUs;
    }

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * The stream ids are ignored here; the library ties the sender's track to those streams in the
     * SDP.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(this, track);
        senders.add(sender);
        return sender;
    }

    public List<RtpReceiver> getReceivers() { return receivers; }

    /**
     * Constraints are ignored and the callback runs at once on the calling thread; the library
     * builds the offer on its signaling thread and calls back later.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : KINDS)
            if (sender(kind) != null)
                mLine(sdp, kind);
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : kinds(remote.description))
            mLine(sdp, kind);
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    /**
     * Success is reported at once and candidates are gathered on the calling thread; no
     * per-candidate callback exists, so candidates show up only through getLocalDescription.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        if (socket == null) {
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (Exception e) {
                sdpObserver.onSetFailure(e.toString());
                return;
            }
            Thread receiver = new Thread(this::receive, "PeerConnection-recv");
            receiver.setDaemon(true);
            receiver.start();
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        start();
    }

    /**
     * Only the first candidate line becomes the destination, with no connectivity checks, whereas
     * the library's ICE tries candidate pairs.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<String> kinds = kinds(sdp.description);
        if (kinds.isEmpty()) {
            sdpObserver.onSetFailure("remote description has no m-line");
            return;
        }
        remote = sdp;
        Matcher candidate = Pattern.compile("a=candidate:\\S+ \\d+ \\S+ \\d+ (\\S+) (\\d+)").matcher(sdp.description);
        remoteAddress = candidate.find() ? new InetSocketAddress(candidate.group(1), Integer.parseInt(candidate.group(2))) : null;
        for (String kind : kinds)
            if (receiver(kind) == null)
                receivers.add(new RtpReceiver(kind.equals("audio") ? new AudioTrack() : new VideoTrack(null)));
        sdpObserver.onSetSuccess();
        start();
    }

    public SessionDescription getLocalDescription() {
        if (local == null || socket == null)
            return local;
        String candidate = "a=candidate:1 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort() + " typ host\r\n";
        return new SessionDescription(local.type, local.description.replaceAll("(m=[^\r\n]*\r\n(?:[^m][^\r\n]*\r\n)*)", "$1" + candidate));
    }

    /**
     * Only outbound, inbound and candidate-pair entries are reported, and header bytes count a
     * fixed 12 per packet; the library's report also carries codec, transport, track and
     * media-source entries.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> report = new LinkedHashMap<>();
        for (int k = 0; k < 2; k++) {
            String kind = KINDS[k];
            Stream s = streams[k];
            if (sender(kind) != null) {
                Map<String, Object> m = members("kind", kind, "packetsSent", s.packetsSent, "bytesSent", s.bytesSent, "headerBytesSent", s.packetsSent * HEADER);
                if (k == 1 && s.width > 0)
                    m.putAll(members("frameWidth", s.width, "frameHeight", s.height));
                report.put("OT" + kind, new RTCStats(now, "outbound-rtp", "OT" + kind, m));
            }
            if (receiver(kind) != null) {
                long lost = s.firstSeq < 0 ? 0 : Math.max(0, s.maxSeq - s.firstSeq + 1 - s.packetsReceived);
                Map<String, Object> m = members("kind", kind, "packetsReceived", s.packetsReceived, "bytesReceived", s.bytesReceived,
                        "headerBytesReceived", s.packetsReceived * HEADER, "packetsLost", lost, "jitter", s.jitterUs / 1e6);
                if (k == 1 && s.receivedWidth > 0)
                    m.putAll(members("frameWidth", s.receivedWidth, "frameHeight", s.receivedHeight));
                report.put("IT" + kind, new RTCStats(now, "inbound-rtp", "IT" + kind, m));
            }
            if (rtt >= 0)
                report.put("CP" + kind, new RTCStats(now, "candidate-pair", "CP" + kind,
                        members("transportId", "RTCTransport_" + kind + "_1", "nominated", true, "currentRoundTripTime", rtt)));
        }
        callback.onStatsDelivered(new RTCStatsReport(now, report));
    }

    public void dispose() {
        if (timer != null)
            timer.cancel();
        if (socket != null)
            socket.close();
    }

    void send(int kind, int payload, int width, int height) {
        Stream s = streams[kind];
        ByteBuffer packet = ByteBuffer.allocate(HEADER + payload);
        packet.put(0, (byte) KINDS[kind].charAt(0)).putInt(4, s.seq++).putInt(8, (int) (System.nanoTime() / 1000));
        if (payload >= 4)
            packet.putShort(HEADER, (short) width).putShort(HEADER + 2, (short) height);
        if (transmit(packet.array())) {
            s.packetsSent++;
            s.bytesSent += payload;
        }
    }

    private boolean transmit(byte[] packet) {
        try {
            socket.send(new DatagramPacket(packet, packet.length, remoteAddress));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void start() {
        if (timer != null || local == null || remote == null || socket == null || remoteAddress == null)
            return;
        timer = new Timer("PeerConnection-send", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            int tick;

            public void run() {
                // A ping every 50 ticks, one second at 20 ms, gives the round-trip time; the
                // library measures it with STUN checks.
                if (tick++ % 50 == 0)
                    transmit(ByteBuffer.allocate(HEADER).put(0, (byte) 'P').putLong(4, System.nanoTime()).array());
                for (RtpSender sender : senders) {
                    if (sender.track instanceof AudioTrack) {
                        if (sender.track.enabled())
                            send(0, 160, 0, 0);
                        continue;
                    }
                    VideoTrack video = (VideoTrack) sender.track;
                    for (; sender.sentFrames < video.frames; sender.sentFrames++) {
                        streams[1].width = video.width;
                        streams[1].height = video.height;
                        // Each captured frame becomes one 1000-byte payload carrying only its
                        // size, not encoded video.
                        send(1, 1000, video.width, video.height);
                    }
                }
            }
        }, 0, 20);
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (Exception e) {
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(buffer, 0, packet.getLength());
            char type = (char) buffer[0];
            if (type == 'P') {
                buffer[0] = 'R';
                try {
                    socket.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            } else if (type == 'R') {
                rtt = (System.nanoTime() - data.getLong(4)) / 1e9;
            } else if (type == 'a' || type == 'v') {
                Stream s = streams[type == 'a' ? 0 : 1];
                int transit = (int) (System.nanoTime() / 1000) - data.getInt(8);
                if (s.packetsReceived++ > 0)
                    s.jitterUs += (Math.abs(transit - s.lastTransit) - s.jitterUs) / 16;
                s.lastTransit = transit;
                s.bytesReceived += packet.getLength() - HEADER;
                int seq = data.getInt(4);
                if (s.firstSeq < 0)
                    s.firstSeq = seq;
                s.maxSeq = Math.max(s.maxSeq, seq);
                if (type == 'v' && packet.getLength() >= HEADER + 4) {
                    s.receivedWidth = data.getShort(HEADER);
                    s.receivedHeight = data.getShort(HEADER + 2);
                }
            }
        }
    }

    private void mLine(StringBuilder sdp, String kind) {
        boolean audio = kind.equals("audio");
        sdp.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=")
                .append(sender(kind) != null ? "sendrecv" : "recvonly")
                .append(audio ? "\r\na=rtpmap:111 opus/48000/2\r\n" : "\r\na=rtpmap:96 VP8/90000\r\n");
    }

    private static List<String> kinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^m=(audio|video) ").matcher(sdp);
        while (m.find())
            kinds.add(m.group(1));
        return kinds;
    }

    private static Map<String, Object> members(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private RtpSender sender(String kind) {
        for (RtpSender s : senders)
            if ((s.track instanceof AudioTrack) == kind.equals("audio"))
                return s;
        return null;
    }

    private RtpReceiver receiver(String kind) {
        for (RtpReceiver r : receivers)
            if ((r.track() instanceof AudioTrack) == kind.equals("audio"))
                return r;
        return null;
    }
}
