/*
 * Keeps signalling state in two ordered maps guarded by this object's monitor: transactions keyed
 * by Via branch plus method, and calls keyed by Call-ID. Public methods build requests and either
 * send them at once or queue them. sipCoreIterate, run by an internal 100 ms timer or by the
 * owner, sends queued requests, retransmits over UDP, expires transactions and schedules refreshes
 * and heartbeats. Incoming text is parsed by Msg and routed to onRequest or onResponse, which
 * report to SipCoreListener. WebRTC mode takes SDP from the listener via SetWebRtcResponse; RTP
 * mode writes SDP here.
 */
package com.bravezo.siphone.core;

import android.os.SystemClock;

import com.bravezo.siphone.websocket.CINSIPWebSocketStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SIP user agent (RFC 3261) driven by SipCoreCenter. SIP goes over WebSocket through the listener
 * (RFC 7118) or over UDP on its own socket; every request and response goes to the selected server.
 * REGISTER and INVITE leave on the next iterate, so SipCoreCenter's own state update precedes any answer.
 */
public class SipCoreImpl {
    /**
     * Times are in milliseconds except EXPIRES, which is in seconds. TIMEOUT is 64 × 500 = 32000
     * ms, PROBE_TIMEOUT is 4000 ms, and T2 caps non-INVITE retransmit gaps.
     */
    static final int T1 = 500, T2 = 4000, TIMEOUT = 64 * T1, PROBE_TIMEOUT = 8 * T1, EXPIRES = 3600;
    /**
     * Transaction kinds: PROBE is the UDP reachability OPTIONS, BEAT is a heartbeat, REINVITE is
     * an in-dialog INVITE, and ACKWAIT is a sent 2xx still waiting for its ACK.
     */
    private static final int REG = 0, UNREG = 1, PROBE = 2, BEAT = 3, INVITE = 4, REINVITE = 5, OTHER = 6, ACKWAIT = 7;
    private static final String UA = "bravezo-sipcore";
    private static final String ALLOW = "Allow: INVITE, ACK, CANCEL, BYE, INFO, MESSAGE, OPTIONS\r\n";
    private static final String CONSULT = "application/media-consultation";
    private static final String RECORD = "application/screen-record";
    private static final String SDP = "application/sdp";

    private final SipCoreListener _listener;
    private final SipCoreEvent.TimerType _timerType;
    private final Random _rand = new Random();
    private String _server = "", _domain = "", _number = "", _authName = "", _password = "", _xPath = "", _outIp = "";
    /**
     * Payload type lists separated by "|". List order is the offer order and the preference order
     * when matching a remote offer.
     */
    private String _codecs = "0|8|102|120", _vcodecs = "100|127";
    /**
     * _hbInterval is in seconds, and 0 or less disables heartbeats. _hbType 1 sends REGISTER as
     * the heartbeat, any other value sends OPTIONS. Bit 8 of _debugMask enables log lines and bit
     * 16 enables raw message dumps.
     */
    private int _port, _encrypt, _debugMask, _hbInterval = 30, _hbType;
    private boolean _ws, _video, _checkUdp;
    private SipCoreEvent.MediaType _mediaType = SipCoreEvent.MediaType.RTPVoice;
    private String _wsUrl = "", _wsHost = "", _localIp = "127.0.0.1";
    /**
     * Volatile because initialize reads it after leaving the lock, once the listener has had a
     * chance to report the connection.
     */
    private volatile boolean _wsOpen;
    private DatagramSocket _udp;
    private InetSocketAddress _peer;
    private int _localPort;
    private Timer _ownTimer;
    /**
     * Fixed per instance, so every REGISTER, refresh and unregister belongs to one registration
     * with a rising _regCSeq.
     */
    private final String _regCallId, _regTag;
    private int _regCSeq;
    private boolean _registered, _beatPending;
    /**
     * Uptime milliseconds at which the next refresh and the next heartbeat are due; a refresh time
     * of 0 means none is scheduled.
     */
    private long _regRefreshAt, _hbAt;
    /**
     * The key is branch plus method, so a CANCEL that shares its INVITE's branch coexists with it,
     * and a pending 2xx waits under "ack:" + Call-ID + "ACK".
     */
    private final Map<String, Tx> _txs = new LinkedHashMap<String, Tx>();
    /**
     * Insertion order decides which call current() falls back to.
     */
    private final Map<String, Call> _calls = new LinkedHashMap<String, Call>();
    /**
     * Holds the last response sent per request, keyed by top-Via branch plus method and limited to
     * the 64 newest entries. A retransmitted request therefore gets the same answer without being
     * processed twice.
     */
    private final Map<String, String> _answered = new LinkedHashMap<String, String>() {
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > 64;
        }
    };
    /**
     * Call-ID of the call that user actions apply to; empty when none is chosen.
     */
    private String _curId = "";

    /**
     * One client transaction. text is the built message resent on retransmission, interval is the
     * current retransmit gap, and next and deadline are uptime times. tries counts authentication
     * retries, and retrans turns false once a provisional response stops INVITE retransmission.
     */
    private class Tx {
        String method, ruri, hdrs, ctype = "", body = "", branch, auth = "", text;
        int cseq, kind, interval = T1, tries;
        long next, deadline;
        boolean sent, retrans = true;
        Call call;
    }

    /**
     * One dialog or pending call. ltag is the local tag and aport the local audio RTP port, with
     * video two above it. wait holds the pending WebRTC step ("invite", "reinvite" or "answer"),
     * ack is kept for resending when a 2xx repeats, and rtp and vrtp record started media.
     */
    private class Call {
        final String id, ltag = token();
        final boolean out;
        String num = "", localUri = "", remoteUri = "", target = "", rtag = "", routes = "", option = "";
        String localSdp = "", remoteSdp = "", wait = "", ack;
        Msg invite, last;
        Tx inv;
        /**
         * CSeq starts at a random 1 to 1000 and is raised before each request, so the first INVITE
         * carries 2 to 1001.
         */
        int cseq = 1 + _rand.nextInt(1000), aport, sdpVer;
        boolean up, answered, cancelled, ringing, video, rtp, vrtp;

        Call(String id, boolean out) {
            this.id = id;
            this.out = out;
            // Video support is copied at creation; Answer, Update and re-INVITEs can later change
            // it for this call only.
            video = _video;
        }
    }

    public SipCoreImpl(SipCoreListener listener, SipCoreEvent.TimerType type) {
        _listener = listener;
        _timerType = type;
        _regCallId = token() + "@" + UA;
        _regTag = token();
    }

    public SipCoreEvent.TimerType GetRealTimeType() {
        return _timerType;
    }

    /**
     * Copies the configuration for later messages. Requests already queued keep their built text,
     * and the transport changes only at the next initialize.
     */
    public synchronized void setConfig(SipCoreConfig cfg) {
        _server = cfg.getUsedServer();
        _domain = cfg.getUsedDomain();
        _port = cfg.getUsedServerPort();
        _number = cfg.getNumber();
        _authName = cfg.getAuthName();
        _password = cfg.getPassWord();
        _xPath = cfg.getXPath();
        _ws = cfg.getSocketTransferMode() == SipCoreEvent.TransferMode.TransferMode_WebSocket;
        _encrypt = cfg.getSipEncryptType();
        _mediaType = cfg.getMeidaType();
        _video = cfg.getSurpportVedio();
        _codecs = cfg.getSurpportCodecs();
        _vcodecs = cfg.getSurpportVCodecs();
        _hbInterval = cfg.GetSipHeartBeatInterval();
        _hbType = cfg.GetSipHeartBeatType();
        _debugMask = cfg.getTraceFlag();
        _checkUdp = cfg.getCheckUpdConnect();
        // The configured default IP is used only when getOutDefaultIP is set; otherwise initialize
        // takes the address from the route to the server.
        _outIp = cfg.getOutDefaultIP() ? cfg.getDefaultIP() : "";
    }

    public int initialize() {
        String url;
        synchronized (this) {
            log("initialize(" + (_ws ? "ws" : "udp") + "," + _server + ":" + _port + ")");
            // Only TimerType_tasktime and TimerType_so get an internal daemon timer ticking every
            // 100 ms; with other types the owner must call sipCoreIterate.
            if (_ownTimer == null && (_timerType == SipCoreEvent.TimerType.TimerType_tasktime || _timerType == SipCoreEvent.TimerType.TimerType_so)) {
                _ownTimer = new Timer("sipcore", true);
                _ownTimer.schedule(new TimerTask() {
                    public void run() {
                        sipCoreIterate();
                    }
                }, 100, 100);
            }
            // Any previous UDP socket is closed first, which ends its receive thread and drops its
            // late packets.
            closeUdp();
            _localIp = _outIp.isEmpty() ? routeIp() : _outIp;
            if (!_ws)
                return openUdp() ? 0 : -1;
            // The scheme is wss when encrypted and ws otherwise, followed by server:port and xPath
            // with one leading slash removed, so "/ws" and "ws" give the same path.
            url = (_encrypt != 0 ? "wss" : "ws") + "://" + _server + ":" + _port + "/" + _xPath.replaceFirst("^/", "");
            // An open connection to the same URL is kept as it is.
            if (_wsOpen && url.equals(_wsUrl))
                return 0;
            _wsUrl = url;
            // A fresh random .invalid host is used in Via, Contact and new Call-IDs for this
            // connection.
            _wsHost = token() + ".invalid";
        }
        // An earlier open connection is reported closed before the new one is requested, and both
        // listener calls happen after the lock is released.
        if (_wsOpen)
            _listener.OnWebSocketClose(0);
        _wsOpen = false;
        _listener.OnWebSocketOpen(url, _port, _encrypt);
        // Returns 0 only if SetWebSocketStatus reported the connection before OnWebSocketOpen
        // returned; a connection that completes later still leaves -1 here.
        return _wsOpen ? 0 : -1;
    }

    public void unInitialize() {
        synchronized (this) {
            // Connected calls get a BYE and a registration gets an expires=0 REGISTER. Both are
            // sent at once without waiting for answers, because all transactions are cleared right
            // after.
            for (Call c : new ArrayList<Call>(_calls.values()))
                if (c.up)
                    send(build(tx(c, "BYE", OTHER, "", "")));
            if (_registered)
                send(build(register(0, UNREG)));
            _txs.clear();
            _calls.clear();
            _registered = _beatPending = false;
            if (_ownTimer != null)
                _ownTimer.cancel();
            _ownTimer = null;
            closeUdp();
            _wsOpen = false;
        }
        if (_ws)
            _listener.OnWebSocketClose(0);
        _listener.OnReleaseEventReport(0);
    }

    public synchronized void SetDebugFlag(int mask) {
        _debugMask = mask;
    }

    public synchronized void SetHeartBeatInterval(int interval) {
        _hbInterval = interval;
        // Restarts the countdown from now, so the next heartbeat is due one full interval later.
        _hbAt = now() + interval * 1000L;
    }

    public synchronized void SetHeartBeatType(int type) {
        _hbType = type;
    }

    public synchronized void SetSurpportCodec(String s) {
        _codecs = s;
    }

    public synchronized void SetSurpportVCodec(String s) {
        _vcodecs = s;
    }

    public synchronized void SetSurpportVedio(boolean b) {
        _video = b;
    }

    public synchronized void SetMeidaType(SipCoreEvent.MediaType type) {
        _mediaType = type;
    }

    public synchronized void SetDefaultIP(String ip) {
        _localIp = _outIp.isEmpty() ? routeIp() : _outIp;
        // Re-registering sends the newly computed Contact address to the server.
        if (_registered)
            queue(register(EXPIRES, REG));
    }

    public synchronized void setCurrentId(String id) {
        _curId = id;
    }

    public synchronized void SetWebSocketStatus(int iStatus, String strDesc) {
        // Message notifications carry no connection change and are ignored.
        if (iStatus == CINSIPWebSocketStatus.WEBSOCKET_Message.getCode())
            return;
        boolean open = iStatus == CINSIPWebSocketStatus.WEBSOCKET_Connected.getCode();
        log("SetWebSocketStatus(" + iStatus + "," + strDesc + ")");
        // A drop followed by Connected while _registered is still true queues a fresh REGISTER on
        // the new connection.
        boolean reopened = open && !_wsOpen && _registered;
        _wsOpen = open;
        if (reopened)
            queue(register(EXPIRES, REG));
    }

    public synchronized void SetWebSocketRecv(String sMsg, int len) {
        onText(sMsg);
    }

    public synchronized void sipCoreIterate() {
        long n = now();
        // Expired transactions are collected and handled after the loop, because onTimeout can add
        // to or remove from _txs.
        List<Tx> expired = new ArrayList<Tx>();
        for (Iterator<Tx> it = _txs.values().iterator(); it.hasNext(); ) {
            Tx t = it.next();
            // Queued transactions are sent on the first tick after queue.
            if (!t.sent) {
                fire(t);
            } else if (n >= t.deadline) {
                it.remove();
                expired.add(t);
            } else if (!_ws && t.retrans && n >= t.next) {
                send(t.text);
                // Gaps for INVITE and pending 2xx double without limit (500, 1000, 2000, 4000,
                // 8000 ms); other requests stop at T2 = 4000 ms.
                t.interval = t.kind == INVITE || t.kind == ACKWAIT ? t.interval * 2 : Math.min(t.interval * 2, T2);
                t.next = n + t.interval;
            }
        }
        for (Tx t : expired)
            onTimeout(t);
        if (_registered && _regRefreshAt > 0 && n >= _regRefreshAt) {
            // Clearing the time queues one refresh per schedule; the 2xx to that refresh sets the
            // next time.
            _regRefreshAt = 0;
            queue(register(EXPIRES, REG));
        }
        // Only one heartbeat is outstanding at a time; _beatPending clears on its final response
        // or timeout.
        if (_registered && _hbInterval > 0 && n >= _hbAt && !_beatPending) {
            _hbAt = n + _hbInterval * 1000L;
            _beatPending = true;
            queue(_hbType == 1 ? register(EXPIRES, BEAT) : options(BEAT));
        }
    }

    public synchronized void Register() {
        queue(register(EXPIRES, REG));
    }

    public synchronized void UnRegister() {
        _regRefreshAt = 0;
        // Sent at once through fire, and the pending refresh is cancelled so it cannot register
        // again afterwards.
        fire(queue(register(0, UNREG)));
    }

    public synchronized String DoCall(String sPhone, String sOption) {
        // Returns an empty id when the transport is not ready, the number is empty, or another
        // call is current.
        if (!ready() || sPhone == null || sPhone.isEmpty() || current() != null)
            return "";
        Call c = new Call(token() + "@" + host(), true);
        c.num = sPhone;
        c.localUri = aor();
        // A plain number such as "1001" with domain D becomes "sip:1001@D"; a value starting with
        // "sip:" is used unchanged.
        c.remoteUri = c.target = sPhone.startsWith("sip:") ? sPhone : "sip:" + sPhone + "@" + dom();
        // A non-empty option goes out in an X-Exist-CallId header on the initial INVITE.
        c.option = sOption == null ? "" : sOption;
        _calls.put(c.id, c);
        _curId = c.id;
        log("DoCall(" + sPhone + "," + c.id + ")");
        // Under WebRTC this waits for the listener's offer SDP; otherwise the INVITE is queued
        // with locally built SDP.
        offer(c, "offer", "");
        return c.id;
    }

    public synchronized int Share(String sShare) {
        // Needs a connected main call. The share becomes a second call with a "screen-" Call-ID,
        // which current() skips.
        Call m = current();
        if (m == null || !m.up)
            return -1;
        Call c = new Call("screen-" + token() + "@" + host(), true);
        c.num = m.num;
        c.localUri = m.localUri;
        c.remoteUri = c.target = m.remoteUri;
        c.video = true;
        _calls.put(c.id, c);
        // The INVITE is sent only when SetWebRtcResponse delivers the offer SDP for this call.
        c.wait = "invite";
        _listener.OnWebrtcReportEvent(c.id, "share", sShare);
        return 0;
    }

    public synchronized int Answer() {
        Call c = current();
        // Only an incoming current call that has not been answered yet can be answered.
        if (c == null || c.out || c.answered)
            return -1;
        c.answered = true;
        // Video is accepted only if it is enabled locally and the remote offer has a video
        // section.
        c.video = _video && c.remoteSdp.contains("m=video");
        answer(c, c.invite, "offersdp");
        return 0;
    }

    public synchronized int Reject(String sCurID) {
        Call c = _calls.get(sCurID);
        if (c == null)
            c = current();
        // Fails for outgoing or connected calls and for calls whose 2xx still waits for an ACK; an
        // unknown id falls back to the current call.
        if (c == null || c.out || c.up || acking(c))
            return -1;
        // 603 is sent for the original INVITE, and the call is then reported as a normal end.
        respond(c.invite, 603, "Decline", c.ltag, "", "", "");
        endCall(c, 603, "Decline", true);
        return 0;
    }

    public synchronized int Disconnect() {
        Call c = current();
        if (c == null)
            return -1;
        log("Disconnect(" + c.id + ")");
        // There are four cases. A connected call, or one awaiting ACK, gets a BYE now. A ringing
        // incoming call is rejected with 603. An outgoing INVITE not yet sent is dropped and ended
        // locally as 487. A sent INVITE gets a single CANCEL.
        if (c.up || acking(c)) {
            fire(queue(tx(c, "BYE", OTHER, "", "")));
        } else if (!c.out) {
            return Reject(c.id);
        } else if (c.inv == null || !c.inv.sent) {
            if (c.inv != null)
                _txs.remove(c.inv.branch + "INVITE");
            endCall(c, 487, "Request Terminated", true);
        } else if (!c.cancelled) {
            c.cancelled = true;
            // The INVITE gets a fresh 32 s deadline, so the call still ends if no final response
            // follows the CANCEL.
            c.inv.deadline = now() + TIMEOUT;
            Tx t = new Tx();
            t.method = "CANCEL";
            t.ruri = c.inv.ruri;
            t.hdrs = c.inv.hdrs;
            t.cseq = c.inv.cseq;
            t.kind = OTHER;
            t.call = c;
            // The CANCEL reuses the INVITE's branch, Request-URI, headers and CSeq number so that
            // the server matches it to that INVITE.
            t.branch = c.inv.branch;
            fire(queue(t));
        }
        // A second Disconnect while the CANCEL is pending changes nothing and still returns 0.
        return 0;
    }

    public synchronized int SendDtmf(int dtmf, int inbandflag) {
        Call c = current();
        if (c == null || !c.up)
            return -1;
        // inbandflag 1 hands the tone to the media layer; any other value sends a SIP INFO.
        if (inbandflag == 1) {
            if (webrtc())
                _listener.OnWebrtcReportEvent(c.id, "SendDtmf", "" + dtmf);
            else
                _listener.OnCommonRtpReportEvent(c.id, "SendDtmf", "" + dtmf);
            return 0;
        }
        // Digits 0 to 15 map into "0123456789*#ABCD", so 10 gives "*", 11 gives "#" and 12 gives
        // "A"; other values are sent as their number.
        String sig = dtmf >= 0 && dtmf < 16 ? "" + "0123456789*#ABCD".charAt(dtmf) : "" + dtmf;
        return inDialog(c, "INFO", "application/dtmf-relay", "Signal=" + sig + "\r\nDuration=160\r\n");
    }

    public synchronized int SendMessage(String sMsg) {
        return inDialog(current(), "MESSAGE", "text/plain;charset=UTF-8", sMsg);
    }

    public synchronized int SendInfo(String sType, String sMsg) {
        return inDialog(current(), "INFO", sType, sMsg);
    }

    public synchronized int StartScreenRecord() {
        return inDialog(current(), "INFO", RECORD, "action=start\r\n");
    }

    public synchronized int StopScreenRecord(String sid) {
        // The id line is added only when sid is non-empty.
        return inDialog(current(), "INFO", RECORD, "action=stop\r\n" + (sid == null || sid.isEmpty() ? "" : "id=" + sid + "\r\n"));
    }

    public synchronized int SetAgoraVoiceResponse(String tag, String desc) {
        // The first body line carries tag, the line onRequest reads back from incoming
        // consultation INFO bodies.
        return inDialog(current(), "INFO", CONSULT, tag + "\r\n" + desc);
    }

    public synchronized int Update(String sType) {
        Call c = current();
        if (c == null || !c.up)
            return -1;
        // Any type other than "video" turns video off for this call.
        c.video = "video".equals(sType);
        offer(c, "update", sType);
        return 0;
    }

    public synchronized void SetWebRtcResponse(String type, String sdp) {
        for (Call c : _calls.values()) {
            // Only the first call in insertion order whose wait matches the type receives the SDP;
            // with no match the SDP is dropped.
            if (type.equals("offer") && (c.wait.equals("invite") || c.wait.equals("reinvite"))) {
                c.localSdp = sdp;
                // A wait of "invite" sends an initial INVITE, and "reinvite" sends an in-dialog
                // one.
                sendOffer(c, c.wait.equals("invite"));
                return;
            }
            if (type.equals("answer") && c.wait.equals("answer")) {
                c.wait = "";
                c.localSdp = sdp;
                // The 200 answers the last message when that was a request, such as a re-INVITE,
                // and the original INVITE otherwise.
                send2xx(c, c.last.req ? c.last : c.invite);
                return;
            }
        }
    }

    public synchronized String GetSpKey(String key) {
        Call c = current();
        if (c == null)
            return "";
        // "__SDP__" returns the remote SDP. Other keys read a header of the last message, compact
        // names included, so "i" reads Call-ID.
        if ("__SDP__".equals(key))
            return c.remoteSdp;
        return c.last == null ? "" : c.last.h(Msg.canon(key));
    }

    private Tx register(int expires, int kind) {
        Tx t = new Tx();
        t.method = "REGISTER";
        t.ruri = "sip:" + dom();
        // Expires appears both as a Contact parameter and as a header; 0 turns the request into an
        // unregister.
        t.hdrs = "From: <" + aor() + ">;tag=" + _regTag + "\r\nTo: <" + aor() + ">\r\nCall-ID: " + _regCallId
                + "\r\nContact: " + contact() + ";expires=" + expires + "\r\nExpires: " + expires + "\r\n" + ALLOW;
        t.cseq = ++_regCSeq;
        t.kind = kind;
        return t;
    }

    private Tx options(int kind) {
        Tx t = new Tx();
        t.method = "OPTIONS";
        t.ruri = "sip:" + dom();
        // Each OPTIONS is a new request outside any dialog, with its own tag, its own Call-ID and
        // CSeq 1.
        t.hdrs = "From: <" + aor() + ">;tag=" + token() + "\r\nTo: <sip:" + dom() + ">\r\nCall-ID: " + token() + "@" + host()
                + "\r\nContact: " + contact() + "\r\n";
        t.cseq = 1;
        t.kind = kind;
        return t;
    }

    private Tx tx(Call c, String method, int kind, String ctype, String body) {
        Tx t = new Tx();
        t.method = method;
        t.ruri = c.target;
        // The To tag is added once the peer's tag is known. The route set follows Call-ID; Contact
        // and Allow go only on INVITEs, and X-Exist-CallId only on the initial one.
        t.hdrs = "From: <" + c.localUri + ">;tag=" + c.ltag + "\r\nTo: <" + c.remoteUri + ">" + (c.rtag.isEmpty() ? "" : ";tag=" + c.rtag)
                + "\r\nCall-ID: " + c.id + "\r\n" + c.routes
                + (kind == INVITE || kind == REINVITE ? "Contact: " + contact() + "\r\n" + ALLOW : "")
                + (kind == INVITE && !c.option.isEmpty() ? "X-Exist-CallId: " + c.option + "\r\n" : "");
        t.cseq = ++c.cseq;
        t.kind = kind;
        t.call = c;
        t.ctype = ctype;
        t.body = body;
        return t;
    }

    private Tx queue(Tx t) {
        // A branch set beforehand, as for CANCEL, is kept.
        if (t.branch == null)
            t.branch = "z9hG4bK" + token();
        t.text = build(t);
        t.sent = false;
        // Resets the sending state and replaces any transaction under the same key; sipCoreIterate
        // fires it because sent is false.
        t.retrans = true;
        t.interval = T1;
        _txs.put(t.branch + t.method, t);
        return t;
    }

    private void fire(Tx t) {
        long n = now();
        t.sent = true;
        t.next = n + T1;
        // The first retransmit comes after T1; the deadline is 32 s, or 4 s for a UDP probe.
        t.deadline = n + (t.kind == PROBE ? PROBE_TIMEOUT : TIMEOUT);
        // A failed send sets the deadline to now, so the next tick expires the transaction and
        // onTimeout reports the failure.
        if (!send(t.text))
            t.deadline = n;
    }

    private String build(Tx t) {
        if (t.branch == null)
            t.branch = "z9hG4bK" + token();
        // Header order is Via, Max-Forwards, the dialog headers, CSeq and optional credentials,
        // followed by User-Agent, Content-Type and Content-Length from tail.
        return t.method + " " + t.ruri + " SIP/2.0\r\nVia: " + via(t.branch) + "\r\nMax-Forwards: 70\r\n" + t.hdrs
                + "CSeq: " + t.cseq + " " + t.method + "\r\n" + (t.auth.isEmpty() ? "" : t.auth + "\r\n") + tail(t.ctype, t.body);
    }

    private int inDialog(Call c, String method, String ctype, String body) {
        // In-dialog requests need a connected call: -1 otherwise, 0 once sent.
        if (c == null || !c.up)
            return -1;
        fire(queue(tx(c, method, OTHER, ctype == null ? "" : ctype, body == null ? "" : body)));
        return 0;
    }

    private void offer(Call c, String op, String param) {
        if (webrtc()) {
            // A connected call waits for a re-INVITE offer; any other call waits for an initial
            // one.
            c.wait = c.up ? "reinvite" : "invite";
            _listener.OnWebrtcReportEvent(c.id, op, param);
        } else {
            c.localSdp = sdp(c, null);
            sendOffer(c, !c.up);
        }
    }

    private void sendOffer(Call c, boolean initial) {
        c.wait = "";
        Tx t = queue(tx(c, "INVITE", initial ? INVITE : REINVITE, SDP, c.localSdp));
        // Only the initial INVITE is kept as inv, the transaction that Disconnect cancels or
        // drops.
        if (initial)
            c.inv = t;
    }

    private void answer(Call c, Msg req, String op) {
        c.last = req;
        // Under WebRTC, an offer in the request goes to the listener and the 200 waits for
        // SetWebRtcResponse. A request without SDP is answered at once with the current local SDP.
        if (webrtc() && !req.body.isEmpty()) {
            c.wait = "answer";
            _listener.OnWebrtcReportEvent(c.id, op, req.body);
            return;
        }
        if (!webrtc())
            c.localSdp = sdp(c, req.body.isEmpty() ? null : req.body);
        if (!req.body.isEmpty())
            media(c);
        send2xx(c, req);
    }

    private void send2xx(Call c, Msg req) {
        // The 200 is stored as an ACKWAIT transaction under "ack:" + Call-ID. It is already sent,
        // so sipCoreIterate only retransmits it over UDP until the ACK arrives or 32 s pass.
        Tx t = new Tx();
        t.kind = ACKWAIT;
        t.call = c;
        t.method = "ACK";
        t.branch = "ack:" + c.id;
        // respond sends it once and caches it for retransmitted requests.
        t.text = respond(req, 200, "OK", c.ltag, "Contact: " + contact() + "\r\n" + ALLOW, SDP, c.localSdp);
        t.sent = true;
        t.next = now() + T1;
        t.deadline = now() + TIMEOUT;
        _txs.put(t.branch + t.method, t);
    }

    private boolean retryAuth(Tx t, Msg m) {
        // 401 uses WWW-Authenticate and Authorization; 407 uses Proxy-Authenticate and
        // Proxy-Authorization.
        String ch = m.h(m.code == 401 ? "www-authenticate" : "proxy-authenticate");
        // At most two attempts are made, and the second only when the new challenge says
        // stale=true, so a wrong password fails after one retry.
        if (ch.isEmpty() || t.tries >= 2)
            return false;
        Map<String, String> p = authParams(ch);
        if (t.tries == 1 && !"true".equalsIgnoreCase(p.get("stale")))
            return false;
        t.tries++;
        // The authentication name falls back to the number when it is empty.
        String user = _authName == null || _authName.isEmpty() ? _number : _authName;
        t.auth = (m.code == 401 ? "Authorization: " : "Proxy-Authorization: ") + digest(p, user, _password, t.method, t.ruri, token());
        // The retried request needs a new CSeq: the call's, the registration's, or one above the
        // old value for other requests.
        t.cseq = t.call != null ? ++t.call.cseq : t.method.equals("REGISTER") ? ++_regCSeq : t.cseq + 1;
        // A new branch makes it a new transaction, which queue sends on the next tick.
        t.branch = null;
        queue(t);
        return true;
    }

    private void onTimeout(Tx t) {
        log("timeout(" + t.method + ")");
        // The call is used only if it is still the same object in _calls, so timeouts of ended
        // calls change nothing.
        Call c = t.call != null && _calls.get(t.call.id) == t.call ? t.call : null;
        // A timeout of a registration, unregister or heartbeat marks the client unregistered and
        // reports 408.
        if (t.kind == REG || t.kind == UNREG || t.kind == BEAT) {
            _beatPending = false;
            _registered = false;
            _listener.OnClientStatusChangeEvent(408);
        } else if (t.kind == PROBE) {
            _listener.OnWebSocketStatus(408);
        } else if (c == null) {
            return;
        } else if (t.kind == INVITE) {
            // An unanswered INVITE ends the call. It counts as a normal end only if it was
            // cancelled, otherwise as an error.
            endCall(c, 408, "Request Timeout", c.cancelled);
        } else if (t.kind == ACKWAIT || t.method.equals("BYE")) {
            // A 2xx that never got its ACK is closed with a BYE sent at once; timeouts of other
            // in-dialog requests are ignored.
            if (t.kind == ACKWAIT)
                send(build(tx(c, "BYE", OTHER, "", "")));
            endCall(c, 408, "Request Timeout", true);
        }
    }

    private void onText(String txt) {
        // Blank text is ignored, and unparsable messages are dropped.
        if (txt == null || txt.trim().isEmpty())
            return;
        wire("recv", txt);
        Msg m = Msg.parse(txt);
        if (m == null)
            return;
        if (m.req)
            onRequest(m);
        else
            onResponse(m);
    }

    private void onResponse(Msg m) {
        // The transaction is found by top-Via branch plus CSeq method: branch z9hG4bKab12 with
        // "CSeq: 2 INVITE" gives the key "z9hG4bKab12INVITE".
        String[] cseq = m.h("cseq").split("\\s+");
        String method = cseq.length > 1 ? cseq[1].toUpperCase(Locale.ROOT) : "";
        Tx t = _txs.get(param(m.h("via"), "branch") + method);
        if (t == null) {
            Call c = _calls.get(m.h("call-id"));
            // A 2xx with no open transaction is a repeat for an accepted INVITE, so the stored ACK
            // is sent again.
            if (c != null && c.ack != null && method.equals("INVITE") && m.code >= 200 && m.code < 300)
                send(c.ack);
            return;
        }
        if (m.code < 200) {
            // A provisional response stops INVITE retransmission, while other requests keep
            // retransmitting.
            t.retrans = t.kind != INVITE && t.kind != REINVITE;
            if (t.kind == INVITE) {
                // After a provisional, the initial INVITE waits with no deadline unless cancelled,
                // in which case the 32 s limit set by Disconnect stays.
                t.deadline = t.call.cancelled ? t.deadline : Long.MAX_VALUE;
                proceeding(_calls.get(t.call.id) == t.call ? t.call : null, m);
            }
            return;
        }
        _txs.remove(t.branch + t.method);
        Call c = t.call != null && _calls.get(t.call.id) == t.call ? t.call : null;
        if (t.kind == INVITE || t.kind == REINVITE) {
            if (c == null)
                return;
            // Non-2xx final responses to an INVITE are ACKed first, within the same transaction,
            // even before an authentication retry.
            if (m.code >= 300)
                send(ack(c, t, m, false));
            if ((m.code == 401 || m.code == 407) && retryAuth(t, m))
                return;
            if (m.code < 300)
                confirmed(c, t, m);
            else if (t.kind == INVITE)
                endCall(c, m.code, m.reason, m.code == 487 || c.cancelled);
            return;
        }
        // OPTIONS are never retried with credentials.
        if ((m.code == 401 || m.code == 407) && !t.method.equals("OPTIONS") && retryAuth(t, m))
            return;
        boolean ok = m.code < 300;
        if (t.kind == REG || t.kind == UNREG || (t.kind == BEAT && t.method.equals("REGISTER"))) {
            _beatPending = false;
            // A successful REGISTER or REGISTER heartbeat sets registered; a successful unregister
            // or any failure clears it.
            _registered = ok && t.kind != UNREG;
            if (_registered) {
                // The expiry comes from the Contact expires parameter, then from the Expires
                // header, then defaults to 3600.
                int exp = SipCoreUtils.StringToInt(param(m.h("contact"), "expires"));
                if (exp <= 0)
                    exp = m.h("expires").isEmpty() ? EXPIRES : SipCoreUtils.StringToInt(m.h("expires"));
                // Long expiries refresh 30 s early and short ones halfway: 3600 gives 3570 s, 60
                // gives 30 s and 1 gives 1 s.
                _regRefreshAt = now() + (exp > 60 ? exp - 30 : Math.max(exp / 2, 1)) * 1000L;
                _hbAt = now() + _hbInterval * 1000L;
            }
            // Reports 0 after an unregister, 200 after a register, and the response code on
            // failure.
            _listener.OnClientStatusChangeEvent(ok ? (t.kind == UNREG ? 0 : 200) : m.code);
        } else if (t.kind == BEAT) {
            // Any final response to an OPTIONS heartbeat clears the pending flag and reports 200
            // while registered.
            _beatPending = false;
            if (_registered)
                _listener.OnClientStatusChangeEvent(200);
        } else if (t.kind == PROBE) {
            _listener.OnWebSocketStatus(200);
        } else if (c != null && t.method.equals("BYE")) {
            // Any final response to a BYE that is not retried with credentials ends the call.
            endCall(c, m.code, "BYE", true);
        } else if (!ok) {
            log(t.method + " failed(" + m.code + " " + m.reason + ")");
        }
    }

    private void proceeding(Call c, Msg m) {
        // 100 Trying carries no tag and changes nothing.
        if (c == null || m.code == 100)
            return;
        c.last = m;
        c.rtag = param(m.h("to"), "tag");
        // Origination and ringback are reported once, on the first provisional response after 100.
        if (!c.ringing) {
            c.ringing = true;
            _listener.OnSessionOrigateEvent(c.id, c.num);
            _listener.OnVoicePlayReportEvent(c.id, "RingBack", "");
        }
    }

    private void confirmed(Call c, Tx t, Msg m) {
        c.rtag = param(m.h("to"), "tag");
        if (!m.h("contact").isEmpty())
            c.target = uri(m.h("contact"));
        if (t.kind == INVITE) {
            StringBuilder rr = new StringBuilder();
            List<String> l = m.all("record-route");
            // Record-Route is reversed to form the route set, and only for the initial INVITE, so
            // re-INVITEs keep the dialog's routes.
            for (int i = l.size() - 1; i >= 0; i--)
                rr.append("Route: ").append(l.get(i)).append("\r\n");
            c.routes = rr.toString();
        }
        // The ACK is kept in c.ack so that a repeated 2xx can be ACKed again from onResponse.
        c.ack = ack(c, t, m, true);
        send(c.ack);
        if (t.kind == INVITE)
            c.last = m;
        if (!m.body.isEmpty())
            c.remoteSdp = m.body;
        // A 2xx that arrives after CANCEL is ACKed and then closed with a queued BYE; the call is
        // never reported connected.
        if (c.cancelled) {
            queue(tx(c, "BYE", OTHER, "", ""));
            return;
        }
        if (webrtc())
            _listener.OnWebrtcReportEvent(c.id, "answer", m.body);
        else
            media(c);
        // Connect events fire only the first time; a 2xx to a re-INVITE only updates media.
        if (!c.up) {
            c.up = true;
            _listener.OnVoicePlayReportEvent(c.id, "Connect", "");
            _listener.OnSessionConnectedEvent(c.id, c.num);
        }
    }

    private String ack(Call c, Tx t, Msg m, boolean ok) {
        // An ACK for a 2xx is its own transaction: it gets a new branch and goes to the remote
        // target along the route set. An ACK for a non-2xx reuses the INVITE's branch and
        // Request-URI, without routes. The tagged To header comes from the response, and the CSeq
        // number from the INVITE.
        return "ACK " + (ok ? c.target : t.ruri) + " SIP/2.0\r\nVia: " + via(ok ? "z9hG4bK" + token() : t.branch)
                + "\r\nMax-Forwards: 70\r\nFrom: <" + c.localUri + ">;tag=" + c.ltag + "\r\nTo: " + m.h("to") + "\r\nCall-ID: " + c.id
                + "\r\n" + (ok ? c.routes : "") + "CSeq: " + t.cseq + " ACK\r\n" + tail("", "");
    }

    private void onRequest(Msg m) {
        // A retransmitted request, matched by top-Via branch and method, gets the cached response
        // again and is not processed a second time.
        String prev = _answered.get(param(m.h("via"), "branch") + m.method);
        if (prev != null) {
            send(prev);
            return;
        }
        Call c = _calls.get(m.h("call-id"));
        String ct = m.h("content-type");
        if (m.method.equals("INVITE")) {
            if (c != null)
                reInvite(c, m);
            else
                incoming(m);
        } else if (m.method.equals("ACK")) {
            // An ACK clears the pending 2xx. An incoming call becomes connected at this point,
            // while an ACK to a re-INVITE only stops retransmission.
            Tx t = c == null ? null : _txs.remove("ack:" + c.id + "ACK");
            if (t != null && !c.up) {
                c.up = true;
                _listener.OnVoicePlayReportEvent(c.id, "Connect", "");
                _listener.OnSessionConnectedEvent(c.id, c.num);
            }
        } else if (c == null && !m.method.equals("OPTIONS") && !m.method.equals("MESSAGE")) {
            // Requests other than OPTIONS and MESSAGE need a known Call-ID; those without one get
            // 481.
            respond(m, 481, "Call/Transaction Does Not Exist", token(), "", "", "");
        } else if (m.method.equals("CANCEL")) {
            // The CANCEL always gets a 200. The INVITE gets 487 only if the incoming call is
            // neither connected nor waiting for an ACK to its 2xx.
            respond(m, 200, "OK", c.ltag, "", "", "");
            if (!c.out && !c.up && !acking(c)) {
                respond(c.invite, 487, "Request Terminated", c.ltag, "", "", "");
                endCall(c, 487, "Request Terminated", true);
            }
        } else if (m.method.equals("BYE")) {
            respond(m, 200, "OK", c.ltag, "", "", "");
            endCall(c, 200, "BYE", true);
        } else if (m.method.equals("INFO")) {
            respond(m, 200, "OK", c.ltag, "", "", "");
            if (ct.toLowerCase(Locale.ROOT).startsWith(CONSULT))
                _listener.OnAgoraVoiceReportEvent(c.id, m.body.split("\r?\n", 2)[0].trim(), m.raw);
            else
                _listener.OnInfoEvent(c.id, ct, m.body);
        } else if (m.method.equals("MESSAGE")) {
            // MESSAGE also works outside a dialog, where it is answered with a random tag and
            // reported with an empty call id.
            respond(m, 200, "OK", c == null ? token() : c.ltag, "", "", "");
            _listener.OnMessageEvent(c == null ? "" : c.id, 0, m.body);
        } else if (m.method.equals("OPTIONS")) {
            respond(m, 200, "OK", token(), ALLOW, "", "");
        } else {
            respond(m, 501, "Not Implemented", c.ltag, "", "", "");
        }
    }

    private void incoming(Msg m) {
        // A new INVITE while a call exists gets 486. One carrying a To tag refers to an unknown
        // dialog and gets 481.
        if (current() != null || !param(m.h("to"), "tag").isEmpty()) {
            boolean busy = param(m.h("to"), "tag").isEmpty();
            respond(m, busy ? 486 : 481, busy ? "Busy Here" : "Call/Transaction Does Not Exist", token(), "", "", "");
            return;
        }
        Call c = new Call(m.h("call-id"), false);
        c.localUri = uri(m.h("to"));
        c.remoteUri = uri(m.h("from"));
        c.rtag = param(m.h("from"), "tag");
        c.num = user(c.remoteUri);
        c.target = m.h("contact").isEmpty() ? c.remoteUri : uri(m.h("contact"));
        StringBuilder rr = new StringBuilder();
        // The incoming Record-Route order is kept as the route set, unlike the reversed order
        // confirmed uses for outgoing calls.
        for (String r : m.all("record-route"))
            rr.append("Route: ").append(r).append("\r\n");
        c.routes = rr.toString();
        c.invite = c.last = m;
        c.remoteSdp = m.body;
        _calls.put(c.id, c);
        // 100 Trying goes out without a To tag and 180 Ringing with the local tag; answering waits
        // for Answer.
        respond(m, 100, "Trying", null, "", "", "");
        respond(m, 180, "Ringing", c.ltag, "Contact: " + contact() + "\r\n", "", "");
        log("incoming(" + c.num + "," + c.id + ")");
        _listener.OnSessionRingEvent(c.id, c.num);
        _listener.OnVoicePlayReportEvent(c.id, "Ring", "");
    }

    private void reInvite(Call c, Msg m) {
        if (!m.h("contact").isEmpty())
            c.target = uri(m.h("contact"));
        if (!m.body.isEmpty()) {
            c.remoteSdp = m.body;
            // Video stays on only if it is enabled locally and the offer has a video section with
            // a non-zero port; "m=video 0 " marks a declined stream.
            c.video = _video && m.body.contains("m=video") && !m.body.contains("m=video 0 ");
        }
        answer(c, m, "reanswer");
    }

    private String respond(Msg m, int code, String reason, String tag, String extra, String ctype, String body) {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String v : m.all("via"))
            sb.append("Via: ").append(v).append("\r\n");
        String to = m.h("to");
        // A tag is added only when the request's To has none and a tag is given; 100 Trying passes
        // null.
        if (tag != null && param(to, "tag").isEmpty())
            to += ";tag=" + tag;
        sb.append("From: ").append(m.h("from")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(m.h("call-id"))
                .append("\r\nCSeq: ").append(m.h("cseq")).append("\r\n");
        // Record-Route is echoed only on 1xx and 2xx responses to INVITE.
        if (code < 300 && m.method.equals("INVITE"))
            for (String r : m.all("record-route"))
                sb.append("Record-Route: ").append(r).append("\r\n");
        String s = sb.append(extra).append(tail(ctype, body)).toString();
        // The newest response replaces the cached one, so after 180 and then 200 a retransmitted
        // INVITE receives the 200.
        _answered.put(param(m.h("via"), "branch") + m.method, s);
        send(s);
        return s;
    }

    private void endCall(Call c, int code, String reason, boolean asEnd) {
        // The removal check keeps the same call from being ended twice.
        if (_calls.remove(c.id) == null)
            return;
        _txs.remove("ack:" + c.id + "ACK");
        // Ending a main call queues a BYE for every other connected call, such as a screen share,
        // and tells the WebRTC side; ending a screen call affects nothing else.
        if (!c.id.startsWith("screen")) {
            for (Call s : new ArrayList<Call>(_calls.values()))
                if (s.up)
                    queue(tx(s, "BYE", OTHER, "", ""));
            if (webrtc())
                _listener.OnWebrtcReportEvent(c.id, "endcall", "");
        }
        if (c.vrtp)
            _listener.OnCommonRtpReportEvent(c.id, "EndVRtp", "");
        if (c.rtp)
            _listener.OnCommonRtpReportEvent(c.id, "EndRtp", "");
        if (c.id.equals(_curId))
            _curId = "";
        log("endCall(" + c.id + "," + code + "," + reason + ")");
        if (asEnd) {
            _listener.OnVoicePlayReportEvent(c.id, "End", "");
            _listener.OnSessionEndEvent(c.id, code, reason);
        } else {
            _listener.OnErrorEvent(c.id, code, reason);
        }
    }

    private boolean webrtc() {
        return _mediaType == SipCoreEvent.MediaType.WebrtcVoice;
    }

    private static String codec(String pt) {
        // Static payload table: "8" gives "PCMA/8000", and unknown types give an empty name.
        String[] known = {"0", "PCMU/8000", "8", "PCMA/8000", "9", "G722/8000", "18", "G729/8000", "102", "iLBC/8000",
                "120", "opus/48000/2", "100", "VP8/90000", "127", "H264/90000"};
        for (int i = 0; i < known.length; i += 2)
            if (known[i].equals(pt))
                return known[i + 1];
        return "";
    }

    private static String base(String name) {
        // "opus/48000/2" becomes "opus", so codecs match by name regardless of rate or channels.
        return name.split("/")[0].toLowerCase(Locale.ROOT);
    }

    /** Remote SDP: [0] audio ip|port|pt|rate|telephone-event|name, [1] video ip|port|pt|rate|name, "" when none matches. */
    private String[] pick(String sdp) {
        // A c= line before any m= line sets the session address, and one after an m= line
        // overrides it for that media; rtpmap names are keyed by media kind and payload.
        String[] res = {"", ""}, mline = new String[2], mip = {"", ""};
        String ip = "";
        int kind = -1;
        boolean te = false;
        Map<String, String> map = new HashMap<String, String>();
        for (String l : sdp.split("\r?\n")) {
            l = l.trim();
            if (l.startsWith("m=")) {
                // Media other than audio and video set kind 2, so their c= and rtpmap lines are
                // skipped.
                kind = l.startsWith("m=audio") ? 0 : l.startsWith("m=video") ? 1 : 2;
                if (kind < 2)
                    mline[kind] = l;
            } else if (l.startsWith("c=IN IP") && kind < 2) {
                if (kind < 0)
                    ip = l.substring(9).trim();
                else
                    mip[kind] = l.substring(9).trim();
            } else if (l.startsWith("a=rtpmap:") && kind >= 0 && kind < 2) {
                String[] a = l.substring(9).split("\\s+", 2);
                if (a.length == 2) {
                    map.put(kind + ":" + a[0], a[1]);
                    te |= kind == 0 && base(a[1]).equals("telephone-event");
                }
            }
        }
        for (int k = 0; k < 2; k++) {
            String[] f = mline[k] == null ? new String[0] : mline[k].split("\\s+");
            // Sections with fewer than four fields or with port 0 are treated as declined and stay
            // empty.
            if (f.length < 4 || SipCoreUtils.StringToInt(f[1]) == 0)
                continue;
            // Remote payloads are tried in the remote order; the first that matches any configured
            // type wins.
            for (int i = 3; i < f.length && res[k].isEmpty(); i++) {
                String name = map.containsKey(k + ":" + f[i]) ? map.get(k + ":" + f[i]) : codec(f[i]);
                for (String o : (k == 0 ? _codecs : _vcodecs).split("\\|")) {
                    String on = codec(o.trim());
                    // Names are compared when both sides have one, otherwise payload numbers. So
                    // remote "8" without rtpmap matches configured "8" through the table, and a
                    // remote "96 opus/48000/2" matches configured "120".
                    if (on.isEmpty() || name.isEmpty() ? o.trim().equals(f[i]) : base(on).equals(base(name))) {
                        String[] nr = name.split("/");
                        int rate = nr.length > 1 ? SipCoreUtils.StringToInt(nr[1]) : k == 0 ? 8000 : 90000;
                        // An example audio result is "IP|4000|8|8000|1|PCMA/8000", where 1 means
                        // the offer listed telephone-event.
                        res[k] = (mip[k].isEmpty() ? ip : mip[k]) + "|" + f[1] + "|" + f[i] + "|" + rate + (k == 0 ? "|" + (te ? "1" : "0") : "") + "|" + name;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /** Local SDP: an offer of every configured codec when remote is null, else an answer with the chosen ones. */
    private String sdp(Call c, String remote) {
        // The audio port is 20000 + 4·n with n below 5000, so at most 39996; video uses the port
        // two above.
        if (c.aport == 0)
            c.aport = 20000 + 4 * _rand.nextInt(5000);
        String[] p = remote == null ? null : pick(remote);
        // The session id is the local tag's hash cut to 16 bits; the version rises with each SDP
        // built for this call.
        StringBuilder sb = new StringBuilder("v=0\r\no=" + _number + " " + (c.ltag.hashCode() & 0xffff) + " " + (++c.sdpVer) + " IN IP4 " + _localIp
                + "\r\ns=" + UA + "\r\nc=IN IP4 " + _localIp + "\r\nt=0 0\r\n");
        for (int k = 0; k < 2; k++) {
            // An offer has audio, plus video when the call has video; an answer has exactly the
            // sections of the remote offer.
            if (remote == null ? k == 1 && !c.video : !remote.contains(k == 0 ? "m=audio" : "m=video"))
                continue;
            boolean on = remote == null || !p[k].isEmpty() && (k == 0 || c.video);
            // An offer lists every configured payload. An answer lists the chosen payload, or
            // placeholder 0 or 100 for a declined section whose port is 0.
            String[] pts = remote == null ? (k == 0 ? _codecs : _vcodecs).split("\\|") : new String[]{on ? p[k].split("\\|")[2] : k == 0 ? "0" : "100"};
            sb.append(k == 0 ? "m=audio " : "m=video ").append(on ? c.aport + 2 * k : 0).append(" RTP/AVP");
            for (String pt : pts)
                sb.append(' ').append(pt.trim());
            // Audio always adds payload 101 for telephone-event, with events 0-15.
            sb.append(k == 0 ? " 101\r\n" : "\r\n");
            for (String pt : pts) {
                String name = remote != null && on ? p[k].substring(p[k].lastIndexOf('|') + 1) : codec(pt.trim());
                if (!name.isEmpty())
                    sb.append("a=rtpmap:").append(pt.trim()).append(' ').append(name).append("\r\n");
            }
            if (k == 0)
                sb.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n");
            sb.append("a=sendrecv\r\n");
        }
        return sb.toString();
    }

    private void media(Call c) {
        // Runs only without WebRTC and only when remote SDP exists.
        if (webrtc() || c.remoteSdp.isEmpty())
            return;
        String[] p = pick(c.remoteSdp);
        if (!p[0].isEmpty()) {
            String[] a = p[0].split("\\|");
            // Audio parameters are remote IP|remote port|local port|payload|rate|telephone-event
            // flag, for example "IP|4000|20000|8|8000|1".
            String s = a[0] + "|" + a[1] + "|" + c.aport + "|" + a[2] + "|" + a[3] + "|" + a[4];
            // The first time reports BeginRtp and DoRtp; later SDP changes report ModifyRtp.
            if (!c.rtp) {
                c.rtp = true;
                _listener.OnCommonRtpReportEvent(c.id, "BeginRtp", s);
                _listener.OnCommonRtpReportEvent(c.id, "DoRtp", "");
            } else {
                _listener.OnCommonRtpReportEvent(c.id, "ModifyRtp", s);
            }
        }
        // Video is begun or modified and then resumed with DoVRtp when the call has video and a
        // codec was chosen; it is ended once either condition disappears.
        if (c.video && !p[1].isEmpty()) {
            String[] v = p[1].split("\\|");
            String s = v[0] + "|" + v[1] + "|" + (c.aport + 2) + "|" + v[2] + "|" + v[3];
            _listener.OnCommonRtpReportEvent(c.id, c.vrtp ? "ModifyVRtp" : "BeginVRtp", s);
            _listener.OnCommonRtpReportEvent(c.id, "DoVRtp", "");
            c.vrtp = true;
        } else if (c.vrtp) {
            c.vrtp = false;
            _listener.OnCommonRtpReportEvent(c.id, "EndVRtp", "");
        }
    }

    private boolean ready() {
        return _ws ? _wsOpen : _udp != null;
    }

    private boolean send(String text) {
        wire("send", text);
        // Over WebSocket a closed connection makes the send fail, which fire turns into a timeout.
        if (_ws) {
            if (!_wsOpen)
                return false;
            _listener.OnWebSocketSend(text, text.length());
            return true;
        }
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            _udp.send(new DatagramPacket(b, b.length, _peer));
            return true;
        } catch (Exception e) {
            log("udp send: " + e);
            return false;
        }
    }

    private boolean openUdp() {
        try {
            // The socket binds an ephemeral local port, which Via and Contact advertise.
            final DatagramSocket s = new DatagramSocket();
            _peer = new InetSocketAddress(InetAddress.getByName(_server), _port);
            _localPort = s.getLocalPort();
            _udp = s;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // 65536 bytes covers the largest UDP datagram.
                    byte[] buf = new byte[65536];
                    while (!s.isClosed()) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(p);
                        } catch (IOException e) {
                            // Receive errors are skipped; closing the socket ends the loop through
                            // isClosed.
                            continue;
                        }
                        String txt = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        synchronized (SipCoreImpl.this) {
                            // Packets from a socket that has since been closed or replaced are
                            // dropped.
                            if (s == _udp)
                                onText(txt);
                        }
                    }
                }
            }, "sipcore-udp");
            t.setDaemon(true);
            t.start();
            // With checkUdp an OPTIONS probe is queued; its answer, or its 4 s timeout, is
            // reported through OnWebSocketStatus.
            if (_checkUdp)
                queue(options(PROBE));
            return true;
        } catch (Exception e) {
            log("udp open: " + e);
            return false;
        }
    }

    private void closeUdp() {
        if (_udp != null)
            _udp.close();
        _udp = null;
    }

    private String routeIp() {
        try {
            DatagramSocket d = new DatagramSocket();
            // Connecting a UDP socket sends nothing; it only selects the local address on the
            // route to the server, using port 5060 when none is set.
            d.connect(InetAddress.getByName(_server), _port > 0 ? _port : 5060);
            String ip = d.getLocalAddress().getHostAddress();
            d.close();
            // An unset or IPv6 address falls back to 127.0.0.1.
            return ip.equals("0.0.0.0") || ip.contains(":") ? "127.0.0.1" : ip;
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    private String via(String branch) {
        // The UDP Via includes rport so that responses can return to the source port.
        return _ws ? "SIP/2.0/" + (_encrypt != 0 ? "WSS " : "WS ") + _wsHost + ";branch=" + branch
                : "SIP/2.0/UDP " + _localIp + ":" + _localPort + ";rport;branch=" + branch;
    }

    private String contact() {
        return "<sip:" + _number + "@" + (_ws ? _wsHost + ";transport=" + (_encrypt != 0 ? "wss" : "ws") : _localIp + ":" + _localPort) + ">";
    }

    private String host() {
        return _ws ? _wsHost : _localIp;
    }

    private String aor() {
        return "sip:" + _number + "@" + dom();
    }

    private String dom() {
        // The server host serves as the domain when none is set.
        return _domain == null || _domain.isEmpty() ? _server : _domain;
    }

    private static String tail(String ctype, String body) {
        // Content-Length counts UTF-8 bytes, so a single CJK character adds 3.
        return "User-Agent: " + UA + "\r\n" + (ctype.isEmpty() ? "" : "Content-Type: " + ctype + "\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private boolean acking(Call c) {
        return _txs.containsKey("ack:" + c.id + "ACK");
    }

    private Call current() {
        // Prefers the chosen call, and otherwise takes the oldest call that is not a screen share.
        Call c = _calls.get(_curId);
        if (c != null)
            return c;
        for (Call x : _calls.values())
            if (!x.id.startsWith("screen"))
                return x;
        return null;
    }

    private String token() {
        // Masking keeps the value non-negative, so the hex text has no sign.
        return Long.toHexString(_rand.nextLong() & Long.MAX_VALUE);
    }

    private static long now() {
        // Uptime does not jump when the wall clock changes.
        return SystemClock.uptimeMillis();
    }

    private void log(String s) {
        if ((_debugMask & 8) != 0)
            _listener.OnDebugEvent(8, s + "\n");
    }

    private void wire(String dir, String s) {
        if ((_debugMask & 16) != 0)
            _listener.OnDebugEvent(16, dir + ":\n" + s);
    }

    static String param(String v, String name) {
        // The search starts after the last '>', so parameters inside a bracketed URI are skipped.
        // For "<sip:a@d;transport=ws>;tag=x1" it finds "x1" for tag and nothing for transport.
        int i = v.toLowerCase(Locale.ROOT).indexOf(";" + name + "=", v.lastIndexOf('>') + 1);
        if (i < 0)
            return "";
        int s = i + name.length() + 2, e = s;
        // The value ends at ';', ',', '>', a space or a tab, and quotes are removed.
        while (e < v.length() && ";,> \t".indexOf(v.charAt(e)) < 0)
            e++;
        return v.substring(s, e).replace("\"", "");
    }

    static String uri(String v) {
        // "<sip:1001@d>;tag=x" gives "sip:1001@d"; without brackets the text before the first ';'
        // is used.
        int a = v.indexOf('<'), b = v.indexOf('>');
        if (a >= 0 && b > a)
            return v.substring(a + 1, b);
        int s = v.indexOf(';');
        return (s < 0 ? v : v.substring(0, s)).trim();
    }

    static String user(String uri) {
        int c = uri.indexOf(':'), at = uri.indexOf('@');
        // "sip:1001@d" gives "1001"; without '@' the result is everything after the first ':'.
        return at > c ? uri.substring(c + 1, at) : uri.substring(c + 1);
    }

    static List<String> splitTop(String v) {
        List<String> out = new ArrayList<String>();
        int depth = 0, start = 0;
        boolean quote = false;
        // Commas split values only outside quotes and angle brackets, so realm="a,b", nonce="n"
        // gives two parts.
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '"')
                quote = !quote;
            else if (!quote && ch == '<')
                depth++;
            else if (!quote && ch == '>')
                depth--;
            else if (!quote && depth == 0 && ch == ',') {
                out.add(v.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(v.substring(start).trim());
        return out;
    }

    static Map<String, String> authParams(String v) {
        Map<String, String> p = new HashMap<String, String>();
        String s = v.trim();
        // The scheme prefix is removed case-insensitively; keys are lowercased and quotes dropped.
        if (s.regionMatches(true, 0, "Digest ", 0, 7))
            s = s.substring(7);
        for (String kv : splitTop(s)) {
            int e = kv.indexOf('=');
            if (e > 0)
                p.put(kv.substring(0, e).trim().toLowerCase(Locale.ROOT), kv.substring(e + 1).trim().replace("\"", ""));
        }
        return p;
    }

    /** RFC 2617 digest credentials for a challenge's parameters; qop "auth" when offered. */
    static String digest(Map<String, String> p, String user, String pass, String method, String uri, String cnonce) {
        String realm = p.containsKey("realm") ? p.get("realm") : "", nonce = p.containsKey("nonce") ? p.get("nonce") : "";
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
        String ha1 = md5(user + ":" + realm + ":" + pass), ha2 = md5(method + ":" + uri), resp;
        StringBuilder sb = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", algorithm=MD5");
        boolean qop = false;
        // qop can be a list such as "auth,auth-int"; any "auth" entry selects it.
        for (String q : (p.containsKey("qop") ? p.get("qop") : "").split(","))
            qop |= q.trim().equalsIgnoreCase("auth");
        if (qop) {
            // With qop, the response also covers a nonce count fixed at 00000001 and the cnonce
            // passed in.
            resp = md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2);
            sb.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
        } else {
            resp = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        sb.append(", response=\"").append(resp).append('"');
        if (p.containsKey("opaque"))
            sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A SIP message: compact header names are expanded and folded lines joined. */
    static class Msg {
        /**
         * Compact letters map by position to LONG: i call-id, m contact, e content-encoding, l
         * content-length, c content-type, f from, s subject, k supported, t to, v via, o event.
         */
        private static final String COMPACT = "imelcfsktvo";
        private static final String[] LONG = {"call-id", "contact", "content-encoding", "content-length", "content-type",
                "from", "subject", "supported", "to", "via", "event"};
        String method = "", ruri = "", reason = "", body = "", raw = "";
        int code;
        boolean req;
        final List<String[]> hdrs = new ArrayList<String[]>();

        static Msg parse(String txt) {
            // Head and body are split at the first blank line, with either CRLF or bare LF line
            // ends.
            int split = txt.indexOf("\r\n\r\n"), skip = 4;
            if (split < 0) {
                split = txt.indexOf("\n\n");
                skip = 2;
            }
            Msg m = new Msg();
            m.raw = txt;
            m.body = split < 0 ? "" : txt.substring(split + skip);
            // Whitespace before the first line is removed.
            String[] lines = (split < 0 ? txt : txt.substring(0, split)).replaceFirst("^\\s+", "").split("\r?\n");
            String[] first = lines[0].trim().split(" ", 3);
            // A status line needs a SIP/ version first, and a request line needs three parts with
            // a SIP/ version last; anything else gives null.
            if (first.length < 2)
                return null;
            if (first[0].startsWith("SIP/")) {
                m.code = SipCoreUtils.StringToInt(first[1]);
                m.reason = first.length > 2 ? first[2] : "";
            } else if (first.length == 3 && first[2].startsWith("SIP/")) {
                m.req = true;
                m.method = first[0].toUpperCase(Locale.ROOT);
                m.ruri = first[1];
            } else {
                return null;
            }
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i];
                // Lines that start with a space or tab continue the previous header.
                if ((l.startsWith(" ") || l.startsWith("\t")) && !m.hdrs.isEmpty()) {
                    String[] h = m.hdrs.get(m.hdrs.size() - 1);
                    h[1] = (h[1] + " " + l.trim()).trim();
                } else if (l.indexOf(':') > 0) {
                    m.hdrs.add(new String[]{canon(l.substring(0, l.indexOf(':')).trim()), l.substring(l.indexOf(':') + 1).trim()});
                }
            }
            String cl = m.h("content-length");
            byte[] b = m.body.getBytes(StandardCharsets.UTF_8);
            int n = SipCoreUtils.StringToInt(cl);
            // The body is cut to Content-Length bytes when it is longer, so length 10 with 12 body
            // bytes keeps the first 10; a shorter body or a missing header leaves it unchanged.
            if (!cl.isEmpty() && n < b.length)
                m.body = new String(b, 0, n, StandardCharsets.UTF_8);
            return m;
        }

        static String canon(String n) {
            n = n.toLowerCase(Locale.ROOT);
            int i = n.length() == 1 ? COMPACT.indexOf(n.charAt(0)) : -1;
            return i < 0 ? n : LONG[i];
        }

        /**
         * Returns the first matching header only, which for via is the top one used in branch
         * matching; an empty string if absent.
         */
        String h(String name) {
            for (String[] h : hdrs)
                if (h[0].equals(name))
                    return h[1];
            return "";
        }

        /**
         * Returns every value, across repeated headers and comma-separated lists.
         */
        List<String> all(String name) {
            List<String> out = new ArrayList<String>();
            for (String[] h : hdrs)
                if (h[0].equals(name))
                    out.addAll(splitTop(h[1]));
            return out;
        }
    }
}
