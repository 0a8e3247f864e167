// Stand-in for org.webrtc.SurfaceTextureHelper (the GL texture a capturer draws into); the stand-in capturers write byte frames.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
}
