/*
 * Websocket connection states, each with a numeric code and a label: connected 200, message 100,
 * disconnected 0, connect error 9000.
 */
package com.bravezo.siphone.websocket;

public enum CINSIPWebSocketStatus {
    WEBSOCKET_Connected(200, "connected"),
    WEBSOCKET_Message(100, "message"),
    WEBSOCKET_Disconnect(0, "disconnected"),
    WEBSOCKET_ConnectError(9000, "connect error");

    private final int code;
    private final String desc;

    CINSIPWebSocketStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
