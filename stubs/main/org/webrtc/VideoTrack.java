// Stand-in for org.webrtc.VideoTrack: counts the frames its source delivers while enabled; sinks (renderers) draw nothing on the JVM.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    volatile int frames;
    volatile int width;
    volatile int height;

    VideoTrack(VideoSource source) {
        if (source != null)
            source.tracks.add(this);
    }

    public void addSink(SurfaceViewRenderer sink) {}

    public void removeSink(SurfaceViewRenderer sink) {}

    void onFrame(int frameWidth, int frameHeight) {
        if (!enabled())
            return;
        width = frameWidth;
        height = frameHeight;
        frames++;
    }
}
