// Stand-in for org.webrtc.DefaultVideoEncoderFactory (the engine's hardware/software video encoders); the stand-in peers send plain packets.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
