/*
 * Supplies an audio listener and a video listener whose callbacks all do nothing. The audio
 * listener comes from a field initializer, so it already exists when the constructor calls
 * init(ctx) on it; the video listener is created and initialized inside the constructor. Both
 * getters lock on this object and return the current field values.
 */
package app.media;

import android.content.Context;

import app.camera.api.CameraMarker;
import app.camera.base.CameraCallbacks;

public class MediaDeviceListeners implements MediaEngine {

    public CameraMarker audioListener = new CameraMarker() {
        @Override
        public void init(Context ctx) {
        }

        @Override
        public void setEnabled(boolean enabled) {
        }
    };
    public CameraCallbacks videoListener;

    public MediaDeviceListeners(Context ctx) {
        audioListener.init(ctx);

        videoListener = new CameraCallbacks() {
            @Override
            public void init(Context context) {
            }

            @Override
            public void setEnabled(boolean result) {
            }

            @Override
            public void setActive(boolean result) {
            }

            @Override
            public void setVisible(boolean result) {
            }

            @Override
            public void setFormat(int width, int height, int fps, int initialFps) {
            }
        };

        videoListener.init(ctx);
    }

    public synchronized CameraMarker getAudioListener() {
        return this.audioListener;
    }

    public synchronized CameraCallbacks getVideoListener() {
        return this.videoListener;
    }
}
