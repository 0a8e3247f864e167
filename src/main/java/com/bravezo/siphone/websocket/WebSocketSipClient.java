/*
 * Thin subclass of the Java-WebSocket client that forwards both constructors and gives empty
 * bodies to the four abstract callbacks. Callers such as WebSocketCtrl can then override only the
 * callbacks they need.
 */
package com.bravezo.siphone.websocket;

import android.os.Build;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * @ClassName WebSocketSipClient
 */
public class WebSocketSipClient extends WebSocketClient {
    public WebSocketSipClient(URI serverUri, Draft_6455 protocolDraft, Map<String, String> httpHeaders) {
        super(serverUri, protocolDraft, httpHeaders);
    }

    public WebSocketSipClient(URI serverUri, Draft_6455 protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
        super(serverUri, protocolDraft, httpHeaders, connectTimeout);
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {

    }

    @Override
    public void onMessage(String s) {

    }

    @Override
    public void onClose(int i, String s, boolean b) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        // Applies the library's default SSL parameter setup only on API 24 (Android N) and later;
        // on older releases the parameters are left as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.onSetSSLParameters(sslParameters);
        }
    }
}
