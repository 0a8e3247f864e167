// Stand-in for org.webrtc.CapturerObserver: receives the stand-in capturers' NV21 frames.
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(byte[] nv21, int width, int height, int rotation);
}
