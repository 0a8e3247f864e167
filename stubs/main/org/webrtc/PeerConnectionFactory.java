// Stand-in for org.webrtc.PeerConnectionFactory of the native WebRTC engine: makes the stand-in peers, sources and tracks.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    /**
     * Empty here; the library loads and initializes its native code.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    /**
     * The ICE servers are ignored; peers here use only loopback host candidates.
     */
    public PeerConnection createPeerConnection(List<?> iceServers, PeerConnection.Observer observer) { return new PeerConnection(observer); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(source); }
}
