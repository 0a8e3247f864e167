// Stand-in for org.webrtc.VideoSource: hands captured frames to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    public CapturerObserver getCapturerObserver() {
        return (nv21, width, height, rotation) -> {
            for (VideoTrack track : tracks)
                track.onFrame(width, height);
        };
    }
}
