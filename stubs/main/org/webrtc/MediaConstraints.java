// Stand-in for org.webrtc.MediaConstraints; the stand-in engine takes no constraints.
package org.webrtc;

public class MediaConstraints {
}
