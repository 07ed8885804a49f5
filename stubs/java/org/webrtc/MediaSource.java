// Stand-in for org.webrtc.MediaSource (WebRTC native library, not served).
package org.webrtc;

public class MediaSource {
    public boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
