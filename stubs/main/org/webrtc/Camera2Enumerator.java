// Stand-in for org.webrtc.Camera2Enumerator and the device's cameras: camera "0" faces back, "1" faces front; each
// StandInCamera paints a moving NV21 test pattern at the asked size and rate while capturing.
package org.webrtc;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[] {"0", "1"}; }

    /**
     * The events handler is ignored here, so no opening, error or freeze events are reported; the
     * library hands it to the capturer it creates.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new StandInCamera(Integer.parseInt(deviceName));
    }
}

class StandInCamera implements CameraVideoCapturer {
    private int camera;
    private CapturerObserver observer;
    private Timer timer;

    StandInCamera(int camera) { this.camera = camera; }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        if (timer != null)
            return;
        byte[] frame = new byte[width * height * 3 / 2];
        timer = new Timer("StandInCamera", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            int n;

            public void run() {
                n++;
                for (int i = 0; i < width * height; i++)
                    frame[i] = (byte) (i % width + i / width + n);
                java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
                observer.onFrameCaptured(frame, width, height, camera < 0 ? 0 : camera == 1 ? 270 : 90);
            }
        }, 0, 1000 / framerate);
    }

    public synchronized void stopCapture() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    public void dispose() { stopCapture(); }

    /**
     * Switches and calls the handler at once on the calling thread; the library switches on its
     * camera thread and reports later.
     */
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        camera = 1 - camera;
        if (switchEventsHandler != null)
            switchEventsHandler.onCameraSwitchDone(camera == 1);
    }
}
