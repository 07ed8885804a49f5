// Stand-in for org.webrtc.DataChannel (WebRTC native library, not served).
package org.webrtc;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public void dispose() {
    }
}
