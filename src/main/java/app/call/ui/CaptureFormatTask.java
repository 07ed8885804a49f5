/*
 * Runnable that asks the session's video source to adapt its output to the given width, height and
 * frame rate. With no capturer it logs an error and returns; with a capturer but no video source
 * it does nothing.
 */
package app.call.ui;

import android.util.Log;

public class CaptureFormatTask implements Runnable {
    public final CallManager session;
    public final int width;
    public final int height;
    public final int fps;

    public CaptureFormatTask(CallManager session, int width, int height, int fps) {
        this.session = session;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public void run() {
        CallManager session = this.session;
        int width = this.width;
        int height = this.height;
        int fps = this.fps;

        if (session.videoCapturer == null) {
            Log.e("PCRTCClient", "Failed to change capture format. Video: "
                    + ("") + ". Error : " + (session.videoDisabled));
            return;
        }
        String msg = "changeCaptureFormat: " + width + "x" + height + "@" + fps;
        if (session.videoSource != null) {
            session.videoSource.adaptOutputFormat(width, height, fps);
        }
    }
}
