// Stand-in for org.webrtc.AudioTrack (WebRTC native library, not served).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
