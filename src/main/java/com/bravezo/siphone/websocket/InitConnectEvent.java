/*
 * Single callback that reports a connection status code with text.
 */
package com.bravezo.siphone.websocket;

public interface InitConnectEvent {
    void OnConnectStatusChange(int status, String info);
}
