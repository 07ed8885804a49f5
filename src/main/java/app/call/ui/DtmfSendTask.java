/*
 * Runnable that plays DTMF tones through the first sender of the session's peer connection.
 */
package app.call.ui;

public class DtmfSendTask implements Runnable {
    public final CallManager session;
    public final String tones;

    public DtmfSendTask(CallManager session, String tones) {

        this.session = session;
        this.tones = tones;
    }

    @Override
    public void run() {
        String msg = "SendDtmf tones:" + tones;

        if (session.peerConnection.getSenders().get(0) != null) {
            // The audio track is attached to that sender only on the first send; the flag keeps
            // later sends from setting it again.
            if (!session.dtmfTrackAttached) {
                session.dtmfTrackAttached = true;
                session.peerConnection.getSenders().get(0).setTrack(session.audioTrack, true);
            }
            // Each tone lasts 50 ms, with a 50 ms gap between tones.
            session.peerConnection.getSenders().get(0).dtmf().insertDtmf(tones, 50, 50);
        }
    }
}
