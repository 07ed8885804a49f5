// Stand-in for org.webrtc.Camera2Enumerator (WebRTC native library, not served): names a front and
// a back camera.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return android.os.Build.VERSION.SDK_INT >= 21;
    }
}
