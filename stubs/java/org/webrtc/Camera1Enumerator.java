// Stand-in for org.webrtc.Camera1Enumerator (WebRTC native library, not served): names a front and
// a back camera.
package org.webrtc;

/**
 * Always names the same two cameras, unlike WebRTC, which lists the device's cameras;
 * eventsHandler is ignored.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {"Camera 1, Facing front", "Camera 0, Facing back"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName.contains("back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new FakeCapturer(deviceName, isFrontFacing(deviceName));
    }
}
