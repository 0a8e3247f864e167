// Stand-in for org.webrtc.AudioSource, the engine's microphone input.
package org.webrtc;

public class AudioSource {
}
