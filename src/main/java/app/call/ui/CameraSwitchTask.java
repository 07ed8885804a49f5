/*
 * Runnable that switches cameras on the session's capturer, only when that capturer is a
 * CameraVideoCapturer; with video disabled it logs an error and leaves the camera as it is.
 */
package app.call.ui;

import android.util.Log;

import org.webrtc.CameraVideoCapturer;

public class CameraSwitchTask implements Runnable {
    public final CallManager session;

    public CameraSwitchTask(CallManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.videoCapturer instanceof CameraVideoCapturer) {
            if (session.videoDisabled) {
                Log.e("PCRTCClient", "Failed to switch camera. Video: "
                        + ("") + ". Error : " + (session.videoDisabled));
                return;
            }
            ((CameraVideoCapturer) session.videoCapturer).switchCamera(null);
        }
    }
}
