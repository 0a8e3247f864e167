// Stand-in for org.webrtc.AudioTrack (microphone audio, or audio received from the far end).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
