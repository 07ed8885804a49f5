// Stand-in for org.webrtc.AudioSource (WebRTC native library, not served).
package org.webrtc;

public class AudioSource extends MediaSource {
}
