// Stand-in for org.webrtc.ScreenCapturerAndroid: the screen, taken with the MediaProjection permission data, as a frame source.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends StandInCamera {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(-1);
        if (mediaProjectionPermissionResultData == null)
            throw new IllegalArgumentException("no MediaProjection permission data");
    }
}
