// Stand-in for the call centre's SIP server: see the class comment below.
package com.bravezo.sipserver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the call centre's SIP server (not obtainable): a SIP registrar and user agent (RFC 3261) on 127.0.0.1
 * over WebSocket (RFC 7118, subprotocol "sip") and UDP, with MD5 digest auth (RFC 2617), used by tests and local runs.
 * Start: {@code java com.bravezo.sipserver.SipServer <wsPort> <udpPort> [user:password ...]}.
 */
public class SipServer {
    public static final String REALM = "bravezo";
    /**
     * Binds and advertises only the loopback address, in every Via, Contact and SDP line it
     * builds, so only clients on the same host can reach this server.
     */
    private static final String HOST = "127.0.0.1";
    private static final Map<String, String> COMPACT = new HashMap<>();
    static {
        String[] c = {"i", "Call-ID", "m", "Contact", "e", "Content-Encoding", "l", "Content-Length", "c", "Content-Type",
                "f", "From", "s", "Subject", "k", "Supported", "t", "To", "v", "Via"};
        for (int i = 0; i < c.length; i += 2) COMPACT.put(c[i], c[i + 1]);
    }

    /** A SIP message the server received: a request (method set) or a response (code set). */
    public static class Message {
        public final String startLine, method, body, text;
        public final int code;
        public final List<String[]> headers = new ArrayList<>();

        Message(String text) {
            this.text = text;
            int split = text.indexOf("\r\n\r\n"), skip = 4;
            if (split < 0) { split = text.indexOf("\n\n"); skip = 2; }
            String head = split < 0 ? text : text.substring(0, split);
            String b = split < 0 ? "" : text.substring(split + skip);
            List<String> lines = new ArrayList<>();
            for (String l : head.split("\r?\n")) {
                if (!lines.isEmpty() && (l.startsWith(" ") || l.startsWith("\t"))) lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + l.trim());
                else lines.add(l);
            }
            startLine = lines.get(0).trim();
            for (int i = 1; i < lines.size(); i++) {
                int p = lines.get(i).indexOf(':');
                if (p <= 0) continue;
                String name = lines.get(i).substring(0, p).trim();
                headers.add(new String[]{COMPACT.getOrDefault(name.toLowerCase(), name), lines.get(i).substring(p + 1).trim()});
            }
            String len = header("Content-Length");
            if (len != null) {
                byte[] raw = b.getBytes(StandardCharsets.UTF_8);
                int n = Math.min(raw.length, Integer.parseInt(len.trim()));
                b = new String(raw, 0, n, StandardCharsets.UTF_8);
            }
            body = b;
            if (startLine.startsWith("SIP/2.0 ")) { method = null; code = Integer.parseInt(startLine.split(" ")[1]); }
            else { method = startLine.split(" ")[0]; code = 0; }
        }

        /** First value of the header (full or compact name, any case), or null. */
        public String header(String name) {
            List<String> all = headers(name);
            return all.isEmpty() ? null : all.get(0);
        }

        /** All values of the header, in order. */
        public List<String> headers(String name) {
            String n = COMPACT.getOrDefault(name.toLowerCase(), name);
            List<String> out = new ArrayList<>();
            for (String[] h : headers) if (h[0].equalsIgnoreCase(n)) out.add(h[1]);
            return out;
        }

        public String callId() { return header("Call-ID"); }
        public String cseqMethod() { String c = header("CSeq"); return c == null ? "" : c.trim().split("\\s+")[1]; }
        String requestUri() { return startLine.split(" ")[1]; }
        String branch() { return param(header("Via"), "branch"); }

        @Override
        public String toString() { return text; }
    }

    private class Peer {
        final WebSocket ws;
        final SocketAddress udp;
        Peer(WebSocket ws, SocketAddress udp) { this.ws = ws; this.udp = udp; }
        String via() { return ws != null ? "SIP/2.0/WS " + HOST + ":" + getWsPort() : "SIP/2.0/UDP " + HOST + ":" + getUdpPort(); }
        String contact() { return "<sip:server@" + (ws != null ? HOST + ":" + getWsPort() + ";transport=ws>" : HOST + ":" + getUdpPort() + ">"); }
        void send(String text) {
            if (_verbose) System.out.println(">>> " + text);
            try {
                if (ws != null) { if (ws.isOpen()) ws.send(text); }
                else { byte[] b = text.getBytes(StandardCharsets.UTF_8); _udp.send(new DatagramPacket(b, b.length, udp)); }
            } catch (Exception e) { if (_verbose) e.printStackTrace(); }
        }
    }

    private static class Dialog {
        Peer peer;
        String callId, local, remote, target, branch, inviteUri;
        int cseq = 1;
        boolean outgoing, confirmed;
        Message invite;
        ScheduledFuture<?> pending;
    }

    private final int _wsPortWanted, _udpPortWanted;
    private WebSocketServer _ws;
    private DatagramSocket _udp;
    private final ScheduledExecutorService _exec = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SipServer-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> _accounts = new HashMap<>();
    private final Map<String, Peer> _bindings = new HashMap<>();
    private final Map<String, String> _contacts = new HashMap<>();
    private final Map<String, Dialog> _dialogs = new HashMap<>();
    private final Map<String, String> _sent = new HashMap<>();
    private final Set<String> _nonces = new HashSet<>();
    private final List<Message> _received = new ArrayList<>();
    private final Set<Message> _taken = new HashSet<>();
    private final Random _rand = new Random();
    private long _answerDelay = 100;
    private int _rejectCode = 0;
    private boolean _challengeInvite = false;
    private volatile boolean _verbose = false;

    /** Ports 0 pick free ones; read them back with {@link #getWsPort()} / {@link #getUdpPort()}. */
    public SipServer(int wsPort, int udpPort) {
        _wsPortWanted = wsPort;
        _udpPortWanted = udpPort;
    }

    /** Starts both transports on 127.0.0.1 and returns when they listen. */
    public SipServer start() throws Exception {
        _udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), _udpPortWanted));
        Thread t = new Thread(this::udpLoop, "SipServer-udp");
        t.setDaemon(true);
        t.start();
        CountDownLatch started = new CountDownLatch(1);
        List<IProtocol> prots = Collections.singletonList(new Protocol("sip"));
        List<Draft> drafts = Collections.singletonList(new Draft_6455(Collections.<IExtension>emptyList(), prots));
        _ws = new WebSocketServer(new InetSocketAddress(HOST, _wsPortWanted), drafts) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String msg) { receive(msg, new Peer(conn, null)); }
            @Override public void onMessage(WebSocket conn, ByteBuffer msg) {
                receive(StandardCharsets.UTF_8.decode(msg).toString(), new Peer(conn, null));
            }
            @Override public void onError(WebSocket conn, Exception e) { if (_verbose) e.printStackTrace(); }
            @Override public void onStart() { started.countDown(); }
        };
        _ws.setReuseAddr(true);
        _ws.start();
        started.await(5, TimeUnit.SECONDS);
        return this;
    }

    /** Stops both transports. */
    public void stop() {
        _exec.shutdownNow();
        try { _ws.stop(1000); } catch (Exception ignored) { }
        _udp.close();
    }

    public int getWsPort() { return _ws.getPort() != 0 ? _ws.getPort() : _wsPortWanted; }

    public int getUdpPort() { return _udp.getLocalPort(); }

    /** Adds an account the registrar and INVITE challenge accept (digest user name and password). */
    public synchronized void addAccount(String user, String password) { _accounts.put(user, password); }

    /** Delay before the final answer to an INVITE; negative = never answer by itself (see {@link #answer}). */
    public synchronized void setAnswerDelay(long ms) { _answerDelay = ms; }

    /** Final code for INVITEs instead of 200 (e.g. 486, 603); 0 answers with 200. */
    public synchronized void setRejectCode(int code) { _rejectCode = code; }

    /** Challenges INVITEs with 407 before accepting them. */
    public synchronized void setChallengeInvite(boolean on) { _challengeInvite = on; }

    /** Whether the user (the To user of its REGISTER) has a current registration. */
    public synchronized boolean isRegistered(String user) { return _bindings.containsKey(user); }

    /** Every message received so far (requests and responses), in order. */
    public synchronized List<Message> getReceived() { return new ArrayList<>(_received); }

    /** Waits for the next not yet awaited request of that method; null on timeout. */
    public Message awaitRequest(String method, long timeoutMs) throws InterruptedException {
        return await(m -> method.equalsIgnoreCase(m.method), timeoutMs);
    }

    /** Waits for the next not yet awaited response with that code to a request of that method; null on timeout. */
    public Message awaitResponse(String cseqMethod, int code, long timeoutMs) throws InterruptedException {
        return await(m -> m.code == code && cseqMethod.equalsIgnoreCase(m.cseqMethod()), timeoutMs);
    }

    private synchronized Message await(java.util.function.Predicate<Message> p, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Message m : _received) if (!_taken.contains(m) && p.test(m)) { _taken.add(m); return m; }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Sends the held final answer (200, or the reject code) to a pending incoming INVITE. */
    public synchronized void answer(String callId) {
        Dialog d = _dialogs.get(callId);
        if (d != null && !d.outgoing && d.invite != null) finalAnswer(d);
    }

    /** Calls a registered user with an SDP offer (null: {@link #offer}(false, false)); returns the Call-ID or null. */
    public synchronized String callUser(String user, String sdp) {
        Peer peer = _bindings.get(user);
        if (peer == null) return null;
        Dialog d = new Dialog();
        d.peer = peer;
        d.outgoing = true;
        d.callId = token() + "@" + HOST;
        d.local = "<sip:server@" + HOST + ">;tag=" + token();
        d.remote = "<sip:" + user + "@" + HOST + ">";
        d.target = d.inviteUri = uri(_contacts.get(user));
        d.branch = branch();
        _dialogs.put(d.callId, d);
        peer.send(request(d, "INVITE", d.inviteUri, d.branch, d.cseq, "application/sdp", sdp == null ? offer(false, false) : sdp));
        return d.callId;
    }

    /** Sends a request (INFO, MESSAGE, re-INVITE...) inside the dialog; false when there is none. */
    public synchronized boolean sendRequest(String callId, String method, String contentType, String body) {
        Dialog d = _dialogs.get(callId);
        if (d == null || !d.confirmed) return false;
        d.peer.send(request(d, method, d.target, branch(), ++d.cseq, contentType, body));
        return true;
    }

    /** Ends the call: BYE when answered, CANCEL for its own unanswered INVITE, 487 for a held incoming one. */
    public synchronized boolean hangUp(String callId) {
        Dialog d = _dialogs.get(callId);
        if (d == null) return false;
        if (d.confirmed) {
            d.peer.send(request(d, "BYE", d.target, branch(), ++d.cseq, null, null));
            _dialogs.remove(callId);
        } else if (d.outgoing) {
            d.peer.send(request(d, "CANCEL", d.inviteUri, d.branch, 1, null, null));
        } else if (d.invite != null) {
            if (d.pending != null) d.pending.cancel(false);
            respond(d.peer, d.invite, 487, null);
            d.invite = null;
            _dialogs.remove(callId);
        }
        return true;
    }

    /** A plain offer: audio PCMU/PCMA/telephone-event, optional H264 video; WebRTC form with ICE and DTLS lines. */
    public static String offer(boolean video, boolean webrtc) {
        // Fixed text: the ports, ICE credentials and fingerprint are constants, and nothing in
        // this class listens on port 20000 or 20002 or runs ICE or DTLS, so a call set up with
        // this offer or with answerSdp carries no media.
        StringBuilder sb = new StringBuilder("v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n");
        String proto = webrtc ? "UDP/TLS/RTP/SAVPF" : "RTP/AVP";
        String sec = webrtc ? "a=ice-ufrag:srv1\r\na=ice-pwd:srvpassword0123456789ab\r\na=fingerprint:sha-256 "
                + "00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\n"
                + "a=setup:actpass\r\na=rtcp-mux\r\n" : "";
        sb.append("m=audio 20000 ").append(proto).append(" 0 8 101\r\n").append(sec).append(webrtc ? "a=mid:0\r\n" : "")
                .append("a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n");
        if (webrtc) sb.append("a=candidate:1 1 udp 2122260223 " + HOST + " 20000 typ host\r\n");
        if (video) {
            sb.append("m=video 20002 ").append(proto).append(" 96\r\n").append(sec).append(webrtc ? "a=mid:1\r\n" : "")
                    .append("a=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\na=sendrecv\r\n");
            if (webrtc) sb.append("a=candidate:1 1 udp 2122260223 " + HOST + " 20002 typ host\r\n");
        }
        return sb.toString();
    }

    /** The answer to an offer: its m-lines, codecs and ICE/DTLS lines, with this server's address and ports, directions mirrored. */
    public static String answerSdp(String offer) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- 2 2 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n");
        int m = 0;
        String port = "0";
        for (String l : offer.split("\r?\n")) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("v=") || l.startsWith("o=") || l.startsWith("s=") || l.startsWith("t=")
                    || l.startsWith("c=") || l.startsWith("a=ssrc") || l.startsWith("a=msid:")) continue;
            if (l.startsWith("m=")) {
                String[] f = l.split(" ", 3);
                port = "0".equals(f[1]) ? "0" : String.valueOf(20000 + 2 * m++);
                l = f[0] + " " + port + " " + f[2];
            } else if (l.startsWith("a=candidate:")) {
                String[] f = l.split(" ");
                if (f.length > 5) { f[4] = HOST; f[5] = port; }
                l = String.join(" ", f);
            } else if (l.equals("a=sendonly")) l = "a=recvonly";
            else if (l.equals("a=recvonly")) l = "a=sendonly";
            else if (l.equals("a=setup:actpass")) l = "a=setup:active";
            sb.append(l).append("\r\n");
        }
        return sb.toString();
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!_udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                _udp.receive(p);
                receive(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), new Peer(null, p.getSocketAddress()));
            } catch (Exception e) { if (_verbose && !_udp.isClosed()) e.printStackTrace(); }
        }
    }

    private synchronized void receive(String text, Peer peer) {
        if (text.trim().isEmpty()) return;
        if (_verbose) System.out.println("<<< " + text);
        Message m;
        try { m = new Message(text); } catch (RuntimeException e) { return; }
        if (m.method != null) {
            String key = m.branch() + " " + m.method;
            if (m.branch() != null && _sent.containsKey(key)) {
                if (!_sent.get(key).isEmpty()) peer.send(_sent.get(key));
                return;
            }
            _sent.put(key, "");
        }
        _received.add(m);
        notifyAll();
        if (m.method == null) onResponse(m);
        else onRequest(m, peer);
    }

    private void onRequest(Message m, Peer peer) {
        Dialog d = _dialogs.get(m.callId());
        switch (m.method) {
            case "REGISTER": onRegister(m, peer); break;
            case "INVITE":
                if (d != null && d.confirmed) {
                    d.peer = peer;
                    respond(peer, m, 200, null, "Contact: " + peer.contact() + "\r\n", "application/sdp", sdpFor(m.body));
                    break;
                }
                if (_challengeInvite && !authorized(m, "Proxy-Authorization")) { challenge(m, peer, 407, "Proxy-Authenticate", false); break; }
                onInvite(m, peer);
                break;
            case "ACK":
                if (d != null && !d.outgoing && d.invite == null && !d.confirmed) _dialogs.remove(m.callId());
                break;
            case "CANCEL":
                if (d == null || d.outgoing || d.invite == null) { respond(peer, m, 481, null); break; }
                respond(peer, m, 200, tag(d.local));
                hangUp(d.callId);
                break;
            case "BYE":
                if (d == null) { respond(peer, m, 481, null); break; }
                _dialogs.remove(m.callId());
                respond(peer, m, 200, null);
                break;
            case "INFO": case "MESSAGE": case "OPTIONS": case "UPDATE": case "PRACK": case "NOTIFY":
                respond(peer, m, 200, null);
                break;
            default: respond(peer, m, 501, null);
        }
    }

    private void onRegister(Message m, Peer peer) {
        if (m.header("Authorization") == null) { challenge(m, peer, 401, "WWW-Authenticate", false); return; }
        Map<String, String> a = digest(m.header("Authorization"));
        String user = uri(m.header("To")).replaceFirst("^sips?:", "").split("@")[0];
        if (!_nonces.contains(a.get("nonce"))) { challenge(m, peer, 401, "WWW-Authenticate", true); return; }
        if (!authorized(m, "Authorization")) { respond(peer, m, 403, null); return; }
        String contact = m.header("Contact");
        String exp = m.header("Expires");
        String cexp = param(contact, "expires");
        int expires = cexp != null ? Integer.parseInt(cexp) : exp != null ? Integer.parseInt(exp.trim()) : 3600;
        // A REGISTER without a Contact header removes the user's binding here, while an RFC 3261
        // registrar treats it as a query and answers with the current bindings unchanged.
        if (expires == 0 || contact == null || "*".equals(contact.trim())) {
            _bindings.remove(user);
            _contacts.remove(user);
            respond(peer, m, 200, null, "Expires: 0\r\n", null, null);
            return;
        }
        // Keeps one binding per user, replacing any earlier one, and no timer ever removes it,
        // because the expires value only goes into the 200; an RFC 3261 registrar can hold several
        // contacts per user and drops each once its expiry passes.
        _bindings.put(user, peer);
        _contacts.put(user, contact);
        respond(peer, m, 200, null, "Contact: <" + uri(contact) + ">;expires=" + expires + "\r\nExpires: " + expires + "\r\n", null, null);
    }

    private void onInvite(Message m, Peer peer) {
        Dialog d = new Dialog();
        d.peer = peer;
        d.callId = m.callId();
        d.invite = m;
        d.local = m.header("To") + ";tag=" + token();
        d.remote = m.header("From");
        d.target = uri(m.header("Contact"));
        _dialogs.put(d.callId, d);
        respond(peer, m, 100, null);
        respond(peer, m, 180, tag(d.local), "Contact: " + peer.contact() + "\r\n", null, null);
        if (_answerDelay >= 0) d.pending = _exec.schedule(() -> { synchronized (this) { if (d.invite != null) finalAnswer(d); } },
                _answerDelay, TimeUnit.MILLISECONDS);
    }

    private void finalAnswer(Dialog d) {
        Message inv = d.invite;
        d.invite = null;
        if (d.pending != null) d.pending.cancel(false);
        if (_rejectCode > 0) {
            respond(d.peer, inv, _rejectCode, tag(d.local));
            return;
        }
        d.confirmed = true;
        respond(d.peer, inv, 200, tag(d.local), "Contact: " + d.peer.contact() + "\r\n", "application/sdp", sdpFor(inv.body));
    }

    private void onResponse(Message m) {
        Dialog d = _dialogs.get(m.callId());
        if (d == null || !d.outgoing || !"INVITE".equals(m.cseqMethod()) || m.code < 200) return;
        String to = m.header("To");
        int cseq = Integer.parseInt(m.header("CSeq").trim().split("\\s+")[0]);
        if (m.code < 300) {
            if (!d.confirmed) {
                d.remote = to;
                if (m.header("Contact") != null) d.target = uri(m.header("Contact"));
                d.confirmed = true;
            }
            d.peer.send(request(d, "ACK", d.target, branch(), cseq, null, null));
        } else {
            d.remote = to;
            d.peer.send(request(d, "ACK", d.inviteUri, d.branch, cseq, null, null));
            if (!d.confirmed) _dialogs.remove(d.callId);
        }
    }

    private String sdpFor(String offer) {
        return offer == null || offer.trim().isEmpty() ? offer(false, false) : answerSdp(offer);
    }

    private void challenge(Message m, Peer peer, int code, String header, boolean stale) {
        String nonce = token() + token();
        _nonces.add(nonce);
        respond(peer, m, code, null, header + ": Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                + "\", algorithm=MD5, qop=\"auth\"" + (stale ? ", stale=true" : "") + "\r\n", null, null);
    }

    private boolean authorized(Message m, String header) {
        if (m.header(header) == null) return false;
        Map<String, String> a = digest(m.header(header));
        String pass = _accounts.get(a.get("username"));
        if (pass == null || !_nonces.contains(a.get("nonce"))) return false;
        String ha1 = md5(a.get("username") + ":" + a.get("realm") + ":" + pass);
        String ha2 = md5(m.method + ":" + a.get("uri"));
        String qop = a.get("qop");
        String expect = qop == null ? md5(ha1 + ":" + a.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + qop + ":" + ha2);
        return expect.equalsIgnoreCase(a.get("response"));
    }

    private void respond(Peer peer, Message req, int code, String toTag) { respond(peer, req, code, toTag, null, null, null); }

    private void respond(Peer peer, Message req, int code, String toTag, String extra, String contentType, String body) {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason(code)).append("\r\n");
        for (String v : req.headers("Via")) sb.append("Via: ").append(v).append("\r\n");
        String to = req.header("To");
        if (toTag != null && param(to, "tag") == null) to += ";tag=" + toTag;
        sb.append("From: ").append(req.header("From")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(req.callId())
                .append("\r\nCSeq: ").append(req.header("CSeq")).append("\r\n");
        String text = finish(sb, extra, contentType, body);
        _sent.put(req.branch() + " " + req.method, text);
        peer.send(text);
    }

    private String request(Dialog d, String method, String uri, String branch, int cseq, String contentType, String body) {
        StringBuilder sb = new StringBuilder(method).append(' ').append(uri).append(" SIP/2.0\r\n")
                .append("Via: ").append(d.peer.via()).append(";branch=").append(branch).append("\r\nMax-Forwards: 70\r\n")
                .append("From: ").append(d.local).append("\r\nTo: ")
                .append("CANCEL".equals(method) ? d.remote.replaceAll(";\\s*tag=[^;>]*", "") : d.remote)
                .append("\r\nCall-ID: ").append(d.callId).append("\r\nCSeq: ").append(cseq).append(' ').append(method)
                .append("\r\nContact: ").append(d.peer.contact()).append("\r\nUser-Agent: SipServer\r\n");
        return finish(sb, null, contentType, body);
    }

    private static String finish(StringBuilder sb, String extra, String contentType, String body) {
        if (extra != null) sb.append(extra);
        if (contentType != null) sb.append("Content-Type: ").append(contentType).append("\r\n");
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return sb.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body == null ? "" : body).toString();
    }

    private static String reason(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 407: return "Proxy Authentication Required";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 501: return "Not Implemented";
            case 603: return "Decline";
            default: return code < 300 ? "OK" : code < 500 ? "Client Error" : code < 600 ? "Server Error" : "Global Failure";
        }
    }

    static Map<String, String> digest(String h) {
        Map<String, String> out = new HashMap<>();
        Matcher mt = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(h.replaceFirst("(?i)^\\s*Digest\\s+", ""));
        while (mt.find()) out.put(mt.group(1).toLowerCase(), mt.group(3) != null ? mt.group(3) : mt.group(2));
        return out;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String param(String header, String name) {
        if (header == null) return null;
        Matcher mt = Pattern.compile(";\\s*" + name + "=([^;>,\\s]+)", Pattern.CASE_INSENSITIVE).matcher(header);
        return mt.find() ? mt.group(1) : null;
    }

    private static String tag(String header) { return param(header, "tag"); }

    private static String uri(String header) {
        if (header == null) return "sip:" + HOST;
        int lt = header.indexOf('<');
        if (lt >= 0) return header.substring(lt + 1, header.indexOf('>', lt));
        int semi = header.indexOf(';');
        return (semi < 0 ? header : header.substring(0, semi)).trim();
    }

    private String token() { return Long.toHexString(_rand.nextLong() & Long.MAX_VALUE); }

    private String branch() { return "z9hG4bK" + token(); }

    /** {@code SipServer <wsPort> <udpPort> [user:password ...]}: runs on 127.0.0.1 until killed, logging SIP traffic. */
    public static void main(String[] args) throws Exception {
        SipServer s = new SipServer(args.length > 0 ? Integer.parseInt(args[0]) : 5066, args.length > 1 ? Integer.parseInt(args[1]) : 5060);
        for (int i = 2; i < args.length; i++) {
            int c = args[i].indexOf(':');
            s.addAccount(args[i].substring(0, c), args[i].substring(c + 1));
        }
        s._verbose = true;
        s.start();
        System.out.println("SipServer on ws://" + HOST + ":" + s.getWsPort() + "/ (subprotocol sip) and udp " + HOST + ":" + s.getUdpPort());
    }
}
