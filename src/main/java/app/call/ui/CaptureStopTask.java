/*
 * Runnable that stops the session's video capture at most once and tells the video listener that
 * local video for this connection's call is off.
 */
package app.call.ui;

public class CaptureStopTask implements Runnable {
    public final CallManager session;

    public CaptureStopTask(CallManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.videoCapturer != null && !session.capturerStopped) {
            try {
                session.videoCapturer.stopCapture();
                session.videoListener.setLocalVideo(session.peerConnection.getCallId(), false);
            } catch (InterruptedException e) {
                // ignore
            }
            // The flag is set even when stopCapture is interrupted, so a later run does not try to
            // stop again.
            session.capturerStopped = true;
        }
    }
}
