// Stand-in for org.webrtc.PeerConnectionFactory of the app's modified WebRTC fork (native, not
// served). createPeerConnection takes the fork's extra arguments: the SDP observer, the starting
// CallState, the encryption switch and an unused native handle.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
        public boolean enableAes128Sha1_32CryptoCipher;
    }

    public final Options options;
    public boolean aecDumpRunning;
    private int trackCount;

    public PeerConnectionFactory(Options options) {
        this.options = options == null ? new Options() : options;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer, SdpObserver sdpObserver,
            PeerConnection.CallState callState, boolean disableEncrypter, Object nativeHandle) {
        return new PeerConnection(iceServers, constraints, observer, sdpObserver, callState,
                disableEncrypter || options.disableEncryption);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * Ignores the constraints, which the library applies to the audio source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * Ignores source; the library's track carries that source's media.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /**
     * Writes nothing and always succeeds, unlike the library's dump to the file.
     */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        aecDumpRunning = true;
        return true;
    }

    public void stopAecDump() {
        aecDumpRunning = false;
    }

    public void dispose() {
    }
}
