// Stand-in for org.webrtc.DtmfSender (WebRTC native library, not served): records the tones sent.
package org.webrtc;

public class DtmfSender {
    public final StringBuilder sent = new StringBuilder();

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        sent.append(tones);
        return true;
    }

    public boolean canInsertDtmf() {
        return true;
    }
}
