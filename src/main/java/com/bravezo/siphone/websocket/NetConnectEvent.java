/*
 * Single callback that receives a connection status code and info string.
 */
package com.bravezo.siphone.websocket;

public interface NetConnectEvent {
    void OnConnectStatusChange(int status, String info);
}
