// Stand-in for org.webrtc.CameraVideoCapturer (WebRTC native library, not served).
package org.webrtc;

/**
 * CameraEventsHandler has only onCameraError, unlike WebRTC's fuller handler.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String error);
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    void switchCamera(CameraSwitchHandler handler);
}
