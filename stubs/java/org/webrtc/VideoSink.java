// Stand-in for org.webrtc.VideoSink (WebRTC native library, not served).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
