// Stand-in for org.webrtc.RtpSender: a local track on a stand-in peer, with its DTMF sender for audio.
package org.webrtc;

public class RtpSender {
    final PeerConnection peer;
    final MediaStreamTrack track;
    int sentFrames;

    RtpSender(PeerConnection peer, MediaStreamTrack track) {
        this.peer = peer;
        this.track = track;
        if (track instanceof VideoTrack)
            sentFrames = ((VideoTrack) track).frames;
    }

    public DtmfSender dtmf() { return track instanceof AudioTrack ? new DtmfSender(peer) : null; }
}
