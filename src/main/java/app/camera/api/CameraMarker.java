package app.camera.api;

import android.content.Context;

/**
 * Audio listener of the media engine (MediaDeviceListeners.getAudioListener).
 */
public interface CameraMarker {
    void init(Context ctx);

    void setEnabled(boolean enabled);
}
