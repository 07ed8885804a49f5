// Stand-in for org.webrtc.StatsObserver (WebRTC native library, not served).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
