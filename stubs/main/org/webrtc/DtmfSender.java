// Stand-in for org.webrtc.DtmfSender: sends each tone as a telephone-event packet on the stand-in peer's audio stream.
package org.webrtc;

public class DtmfSender {
    private final PeerConnection peer;

    DtmfSender(PeerConnection peer) { this.peer = peer; }

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!tones.matches("[0-9A-Da-d*#,]+") || duration < 40 || duration > 6000 || interToneGap < 30)
            return false;
        for (int i = 0; i < tones.length(); i++)
            if (tones.charAt(i) != ',')
                peer.send(0, 4, 0, 0);
        return true;
    }
}
