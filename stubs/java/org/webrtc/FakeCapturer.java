// Part of the org.webrtc stand-in (WebRTC native library, not served): the capturer the stand-in
// enumerators and FileVideoCapturer hand out. Capture only reports one frame of the asked size to
// its observer; no camera is opened.
package org.webrtc;

class FakeCapturer implements CameraVideoCapturer {
    final String deviceName;
    boolean front;
    CapturerObserver observer;
    boolean capturing;

    FakeCapturer(String deviceName, boolean front) {
        this.deviceName = deviceName;
        this.front = front;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        CapturerObserver o = observer;
        if (o != null) {
            o.onCapturerStarted(true);
            o.onFrameCaptured(new VideoFrame(width, height, 0));
        }
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            CapturerObserver o = observer;
            if (o != null) {
                o.onCapturerStopped();
            }
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        front = !front;
        if (handler != null) {
            handler.onCameraSwitchDone(front);
        }
    }
}
