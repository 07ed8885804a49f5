package app.camera.base;

import android.content.Context;

/**
 * Video listener of the media engine (MediaDeviceListeners.getVideoListener). SipVideoConfigurator
 * passes the front-camera choice to setActive and the wifi state to setVisible.
 */
public interface CameraCallbacks {
    void init(Context context);

    void setEnabled(boolean enabled);

    void setActive(boolean active);

    void setVisible(boolean visible);

    void setFormat(int width, int height, int fps, int bitrate);
}
