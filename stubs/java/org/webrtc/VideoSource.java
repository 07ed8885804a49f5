// Stand-in for org.webrtc.VideoSource (WebRTC native library, not served): keeps the output
// format it is asked to adapt to; no frames flow.
package org.webrtc;

public class VideoSource extends MediaSource {
    public int width;
    public int height;
    public int fps;

    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
