// Stand-in for org.webrtc.DefaultVideoDecoderFactory (the engine's video decoders); the stand-in peers read plain packets.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
