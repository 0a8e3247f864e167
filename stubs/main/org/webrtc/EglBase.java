// Stand-in for org.webrtc.EglBase, the engine's shared EGL context (no GL on the JVM).
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();
}
