// Stand-in for org.webrtc.VideoFrame (WebRTC native library, not served).
package org.webrtc;

public class VideoFrame {
    public final int width;
    public final int height;
    public final int rotation;

    public VideoFrame(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
