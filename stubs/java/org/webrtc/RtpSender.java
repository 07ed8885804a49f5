// Stand-in for org.webrtc.RtpSender (WebRTC native library, not served).
package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;
    private final DtmfSender dtmf = new DtmfSender();

    public RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    /**
     * Ignores takeOwnership; the library disposes an owned track it replaces.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmf;
    }
}
