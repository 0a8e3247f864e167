/*
 * Declares the callbacks through which the SIP core reports its events: per-call ringing,
 * connecting, ending, errors, messages and INFO payloads, client registration status, release and
 * debug reports, media report strings, and websocket open, send, close and status notices. Every
 * method returns void, so a listener cannot hand a result back through these calls.
 */
package com.bravezo.siphone.core;

/**
 * Reports of SipCoreImpl. Ids are SIP Call-IDs; an id containing "screen" is a share leg.
 */
public interface SipCoreListener {
    void OnSessionRingEvent(String sId, String sPhone);
    void OnSessionOrigateEvent(String sId, String sPhone);
    void OnSessionConnectedEvent(String sId, String sPhone);
    void OnSessionEndEvent(String sId, int code, String sDescription);
    void OnClientStatusChangeEvent(int regCode);
    void OnErrorEvent(String sId, int code, String sDescription);
    void OnMessageEvent(String sId, int code, String description);
    void OnInfoEvent(String sId, String conType, String description);
    void OnReleaseEventReport(int code);
    void OnAgoraVoiceReportEvent(String sId, String sKey, String sParam);
    void OnVoicePlayReportEvent(String sId, String sAction, String sParam);
    void OnCommonRtpReportEvent(String sId, String Opr, String sParam);
    void OnDebugEvent(int type, String Opr);
    void OnWebrtcReportEvent(String sId, String Opr, String sParam);
    void OnWebSocketOpen(String host, int port, int tlsId);
    void OnWebSocketSend(String sMsg, int len);
    void OnWebSocketClose(int reason);
    void OnWebSocketStatus(int connId);
}
