// Stand-in for org.webrtc.CapturerObserver (WebRTC native library, not served).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
