// Stand-in for org.webrtc.MediaStreamTrack: a track the stand-in peers send while it is enabled.
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() { return enabled; }
}
