/*
 * Keeps one shared WebSocket signalling channel that carries SIP over the "sip" subprotocol. The
 * socket is either a GMJSSE socket or a default TLS socket, chosen by a static mode flag.
 * initWebSocket stores the URL and calls initClient, which builds a client whose callbacks push
 * status and received text into SipCoreCenter and notify the registered events. initClient then
 * starts the connect on a worker thread and waits on a latch for the first open, close or error
 * callback. A Handler heartbeat every five seconds reconnects a closed client or rebuilds a
 * cleared one.
 */
package com.bravezo.siphone.websocket;

import android.os.Handler;
import android.util.Log;

import cn.gmssl.jce.provider.GMJCE;
import cn.gmssl.jsse.provider.GMJSSE;

import com.bravezo.siphone.core.SipCoreCenter;
import com.bravezo.siphone.core.SipCoreUtils;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * @ClassName WebSocketCtrl
 * @Description 基于WebSocket的信令通道控制
 */
public class WebSocketCtrl {
    private SipCoreCenter oCenter; //全局中心对象
    private WebSocketSipClient client;
    private NetConnectEvent webSocketEvent = null; //webSocket事件处理

    private InitConnectEvent initEvent = null;
    /**
     * Bounds the client's connect and also the wait in syncCloseConnect, in milliseconds.
     */
    private int connectTimeout = 3 * 1000; //超时3秒
    private String webSocketUrl = "";
    /**
     * Static, so it is shared by all users; it is set true only in onOpen and false in onClose and
     * onError.
     */
    private static boolean isConnect;
    /**
     * Replaced before each blocking wait in initClient and syncCloseConnect; callbacks read the
     * field when they fire, so they release whichever wait is current.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Bound to the looper of the thread that first creates the singleton, so the heartbeat runs on
     * that thread.
     */
    private Handler mHandler = new Handler(); // 定时处理事件
    /**
     * Read only when initClient builds the socket, so setGmMode must be called before
     * initWebSocket to affect a connection.
     */
    private static boolean isGmSsl = true; // 国密标识 默认开启
    private static final long HEART_BEAT_RATE = 5 * 1000;//心跳间隔

    //构造函数
    private WebSocketCtrl() {
        oCenter = SipCoreCenter.instance();
    }

    /**
     * Holder class: the instance is created on the first getInstance call, and the JVM's class
     * initialisation guards it against duplicate creation.
     */
    private static class SingInstance {
        private static final WebSocketCtrl instance = new WebSocketCtrl();
    }

    public static WebSocketCtrl getInstance() {
        return SingInstance.instance;
    }

    /**
     * 初始化 webSocket 链接地址
     *
     * @param webSocketUrl
     */
    public void initWebSocket(String webSocketUrl) {
        // Blocks the caller until the first connection callback arrives.
        this.webSocketUrl = webSocketUrl;
        initClient();
    }

    //设置国密通道
    public static void setGmMode(boolean flag) {
        isGmSsl = flag;
    }

    //获取连接状态
    public boolean getConnectStatus() {
        return isConnect;
    }

    //注册事件
    public void setEventEntrance(NetConnectEvent event) {
        webSocketEvent = event;
    }

    public void setInitConnectEvent(InitConnectEvent event) {
        initEvent = event;
    }

    //创建客户端并连接,阻塞直到连接结果返回
    public void initClient() {
        countDownLatch = new CountDownLatch(1);
        URI uri = URI.create(webSocketUrl);
        ArrayList<IProtocol> protocols = new ArrayList<>();
        protocols.add(new Protocol("sip"));
        // Offers only the "sip" subprotocol and no extensions.
        Draft_6455 mDraft = new Draft_6455(Collections.<IExtension>emptyList(), protocols);
        client = new WebSocketSipClient(uri, mDraft, new HashMap<String, String>(), connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                SipCoreUtils.log(1, "WebSocketCtrl", "WebSocket connect success");
                Log.d("WebSocketCtrl", "WebSocket connect success");
                oCenter.SetWebSocketStatus(CINSIPWebSocketStatus.WEBSOCKET_Connected.getCode(),
                        CINSIPWebSocketStatus.WEBSOCKET_Connected.getDesc());
                isConnect = true;
                if (webSocketEvent != null) {
                    webSocketEvent.OnConnectStatusChange(200, "连接成功");
                }
                if (initEvent != null) {
                    initEvent.OnConnectStatusChange(200, "连接成功");
                }
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }

            @Override
            public void onMessage(String message) {
                Log.d("WebSocketCtrl", String.format("WebSocketCtrl get ACD server message:\n%s", message));
                oCenter.SetWebSocketStatus(CINSIPWebSocketStatus.WEBSOCKET_Message.getCode(),
                        CINSIPWebSocketStatus.WEBSOCKET_Message.getDesc());
                // Hands the raw text and its length in chars to the core.
                oCenter.SetWebSocketRecv(message, message.length());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                SipCoreUtils.log(1, "WebSocketCtrl", String.format("onClose()===>\n WebSocket close reason:%s", reason));
                Log.d("WebSocketCtrl", String.format("onClose()===>\n WebSocket close reason:%s", reason));
                oCenter.SetWebSocketStatus(CINSIPWebSocketStatus.WEBSOCKET_Disconnect.getCode(),
                        CINSIPWebSocketStatus.WEBSOCKET_Disconnect.getDesc());

                isConnect = false;
                if (webSocketEvent != null) {
                    // Close is reported with code 0 and the server's reason; errors use 9000 with
                    // the exception text.
                    webSocketEvent.OnConnectStatusChange(0, reason);
                }
                if (initEvent != null) {
                    initEvent.OnConnectStatusChange(0, reason);
                }
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }

            }

            @Override
            public void onError(Exception e) {
                SipCoreUtils.log(1, "WebSocketCtrl", String.format("onError()===>\n WebSocket connect error:%s", e.getMessage()));
                Log.d("WebSocketCtrl", String.format("onError()===>\n WebSocket connect error:%s", e.getMessage()));
                oCenter.SetWebSocketStatus(CINSIPWebSocketStatus.WEBSOCKET_ConnectError.getCode(),
                        CINSIPWebSocketStatus.WEBSOCKET_ConnectError.getDesc());

                isConnect = false;
                if (webSocketEvent != null) {
                    webSocketEvent.OnConnectStatusChange(9000, e.toString());
                }
                if (initEvent != null) {
                    initEvent.OnConnectStatusChange(9000, e.toString());
                }
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                mHandler.removeCallbacks(heartBeatRunnable);
                // Rescheduling here keeps reconnect attempts going even if closeConnect had
                // removed the heartbeat.
                mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
            }
        };

        //设置webSocket通道为SSL
        try {
            if (isGmSsl) {
                // Positions 1 and 2 give these providers first preference in algorithm lookups.
                Security.insertProviderAt(new GMJCE(), 1);
                Security.insertProviderAt(new GMJSSE(), 2);
                // A null key store means no client key managers are set.
                SSLSocket s = (SSLSocket) createSocketFactory(null, null).createSocket();
                // Restricts the handshake to this single cipher suite.
                s.setEnabledCipherSuites(new String[]{"ECC_SM4_SM3"});
                client.setSocket(s);
            } else {
                // An SSLContext initialised with null managers uses the platform's default key and
                // trust managers.
                SSLContext sc = SSLContext.getInstance("TLS");
                // 使用系统默认的证书校验
                sc.init(null, null, new SecureRandom());
                SSLSocketFactory factory = sc.getSocketFactory();
                client.setSocket(factory.createSocket());
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // Socket setup failures are only printed; connect() still runs afterwards.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The connect runs on its own thread, so the await below waits on the callbacks rather
        // than on connectBlocking.
        connect();//连接
        mHandler.removeCallbacks(heartBeatRunnable);
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
        try {
            // Has no timeout, so the caller stays blocked until one of the callbacks counts down.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    //连接服务器
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Waits on this worker thread until the handshake finishes or fails.
                    client.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //发送SIP消息
    public void sendSipMsg(String strMsg) {
        // Uses a local copy, so a concurrent clear of the field cannot strike between the null
        // check and send.
        WebSocketSipClient client = this.client;
        if (client != null && strMsg != null) {
            try {
                // Failures, such as sending while not open, are printed and the message is
                // dropped.
                client.send(strMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //异步关闭socket
    public void closeConnect() {
        // Stops the heartbeat first so it does not reconnect the channel being closed.
        mHandler.removeCallbacks(heartBeatRunnable);
        try {
            WebSocketSipClient client = this.client;
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The try-block local is out of scope here, so this clears the field; sendSipMsg then
            // does nothing until initClient builds a new client.
            client = null;
        }
    }

    //同步关闭socket
    public boolean syncCloseConnect() {
        // The new latch must exist before close so that onClose counts it down.
        countDownLatch = new CountDownLatch(1);
        closeConnect();
        try {
            countDownLatch.await(connectTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // True once onClose has run; if no close callback arrives within 3000 ms, isConnect stays
        // true and this returns false.
        return !isConnect;
    }

    /**
     * 开启重连
     */
    private void reconnectWs() {
        // Drops any pending beat; a heartbeat run that calls this reposts itself right after.
        mHandler.removeCallbacks(heartBeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    SipCoreUtils.log(1, "WebSocketCtrl", "开启重连");
                    // Reconnects the same client object with its existing URI, draft and socket
                    // settings.
                    client.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            //检查连接是否已建立
            if (client != null) {
                // A closed client is reconnected; an open or still-connecting one is left alone.
                if (client.isClosed()) {
                    reconnectWs();
                } else if (client.isOpen()) {
                } else {
                }
            } else {
                //如果client已为空，重新初始化连接
                initClient();
                // Logged only after initClient returns, because initClient blocks this thread
                // until a callback arrives.
                SipCoreUtils.log(1, "WebSocketCtrl", "WebSocketCtrl client is empty,reconnect..");
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.removeCallbacks(this);
            // Reposts itself, so the check repeats every 5000 ms until closeConnect removes it.
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    public static SSLSocketFactory createSocketFactory(KeyStore keyStore, char[] password) throws Exception {
        TrustManager[] managers = null;
        KeyManager[] keyManagers = null;
        if (keyStore != null) {
            // Key managers are built from the key store only when one is given.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
        }
        SSLContext sslContext;
        // Asks, through ReflectionUtil, for the "GMSSLv1.1" protocol from the "GMJSSE" provider.
        Object obj = ReflectionUtil.invokeMethod(SSLContext.class, "javax.net.ssl.SSLContext", "getInstance", new Class[]{String.class, String.class}, "GMSSLv1.1", "GMJSSE");
        if (obj instanceof SSLContext) {
            sslContext = (SSLContext) obj;
        } else {
            sslContext = null;
        }

        // Null trust managers make the context use the provider's default trust managers.
        sslContext.init(keyManagers, managers, new SecureRandom());
        sslContext.getServerSessionContext().setSessionCacheSize(8192);
        // The server session cache holds up to 8192 sessions, each kept for 3600 seconds.
        sslContext.getServerSessionContext().setSessionTimeout(3600);
        return sslContext.getSocketFactory();
    }
}
