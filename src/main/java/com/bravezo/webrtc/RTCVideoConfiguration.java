/*
 * Video settings that WebRTCCtrl reads: resolution and frame rate feed startCapture, the video
 * mode sets each renderer's scaling type, and cameraIndex picks a Camera2 device name. All fields
 * are final, and each enum constant carries the concrete fps value or WebRTC ScalingType it stands
 * for.
 */
package com.bravezo.webrtc;

import android.util.Size;

import org.webrtc.RendererCommon.ScalingType;

public class RTCVideoConfiguration {
    public static final Size VD_640x480 = new Size(640, 480);

    public enum FRAME_RATE {
        FRAME_RATE_FPS_15(15);
        public final int fps;
        FRAME_RATE(int fps) { this.fps = fps; }
    }

    public enum VIDEO_MODE {
        VIDEO_MODE_FIT(ScalingType.SCALE_ASPECT_FIT),
        VIDEO_MODE_FILL(ScalingType.SCALE_ASPECT_FILL),
        VIDEO_MODE_BALANCED(ScalingType.SCALE_ASPECT_BALANCED);
        public final ScalingType scaling;
        VIDEO_MODE(ScalingType scaling) { this.scaling = scaling; }
    }

    public final Size resolution;
    public final FRAME_RATE frameRate;
    public final VIDEO_MODE videoMode;
    public final int cameraIndex;

    public RTCVideoConfiguration(Size resolution, FRAME_RATE frameRate, VIDEO_MODE videoMode, int cameraIndex) {
        this.resolution = resolution;
        this.frameRate = frameRate;
        this.videoMode = videoMode;
        this.cameraIndex = cameraIndex;
    }
}
