// Stand-in for the engine's raw camera frame hook (org.webrtc.CaptureRawFrame): while started it opens the front
// stand-in camera and passes each frame to the listener as a Camera2 frame (flag 2): NV21 bytes, size and rotation.
package org.webrtc;

import android.content.Context;

public class CaptureRawFrame {
    public interface OnCaptureRawFrameListener {
        void captureRawFrame(int flag, byte[] bytes, int width, int height, int rotation);
    }

    private static CaptureRawFrame instance;
    private volatile OnCaptureRawFrameListener listener;
    private StandInCamera camera;

    public static synchronized CaptureRawFrame getInstance() {
        if (instance == null)
            instance = new CaptureRawFrame();
        return instance;
    }

    public void setOnCaptureRawFrameListener(OnCaptureRawFrameListener frameListener) { listener = frameListener; }

    public synchronized void startCaptureRawFrame(Context context) {
        if (camera != null)
            return;
        camera = new StandInCamera(1);
        camera.initialize(null, context, (nv21, width, height, rotation) -> {
            OnCaptureRawFrameListener l = listener;
            if (l != null)
                l.captureRawFrame(2, nv21, width, height, rotation);
        });
        camera.startCapture(640, 480, 15);
    }

    public synchronized void stopCaptureRawFrame(Context context) {
        if (camera != null)
            camera.stopCapture();
        camera = null;
    }
}
