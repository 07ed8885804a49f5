/*
 * Releases all the media and connection resources a call session holds, and nulls each field so
 * later checks see nothing left. Objects made through the peer connection factory (data channel,
 * connections, sources) are disposed before the factory, and the texture helper after it. The wake
 * lock, timer and media loop are used without null checks, and the loop is nulled at the end, so
 * each session is torn down by a single run.
 */
package app.call.ui;

import org.webrtc.DataChannel;
import org.webrtc.MediaSource;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

public class SessionTeardown implements Runnable{
        public final CallManager session;

        public SessionTeardown(CallManager cw) {
            session = cw;
        }

        @Override
        public void run() {
            final CallManager cw = session;

            PeerConnectionFactory factory = cw.peerConnectionFactory;
            // The AEC dump is stopped while the factory still exists; the factory is disposed
            // further down.
            if (factory != null && cw.settings.aecDumpEnabled) {
                factory.stopAecDump();
            }

            cw.timer.cancel();

            DataChannel dataChannel = cw.dataChannel;
            if (dataChannel != null) {
                dataChannel.dispose();
                cw.dataChannel = null;
            }
            PeerConnection peerConnection = cw.peerConnection;
            if (peerConnection != null) {
                peerConnection.dispose();
                cw.peerConnection = null;
            }
            PeerConnection remoteConnection = cw.remoteConnection;
            if (remoteConnection != null) {
                remoteConnection.dispose();
                cw.remoteConnection = null;
            }
            MediaSource mediaSource = cw.mediaSource;
            if (mediaSource != null) {
                mediaSource.dispose();
                cw.mediaSource = null;
            }
            VideoCapturer videoCapturer = cw.videoCapturer;
            if (videoCapturer != null) {
                // An interrupt while stopping capture is rethrown unchecked, so every later
                // release step is skipped.
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                cw.capturerStopped = true;
                cw.videoCapturer.dispose();
                cw.videoCapturer = null;
            }
            VideoSource videoSource = cw.videoSource;
            if (videoSource != null) {
                videoSource.dispose();
                cw.videoSource = null;
            }
            cw.localStream = null;
            cw.remoteStream = null;
            // Disposed only after the channel, connections and sources it produced are gone.
            PeerConnectionFactory factoryToDispose = cw.peerConnectionFactory;
            if (factoryToDispose != null) {
                factoryToDispose.dispose();
                cw.peerConnectionFactory = null;
            }
            SurfaceTextureHelper surfaceTextureHelper = cw.surfaceTextureHelper;
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                cw.surfaceTextureHelper = null;
            }
            cw.remoteSdp = null;

            // Released once all media objects are disposed; then the loop is stopped and dropped.
            cw.wakeLock.release();

            cw.mediaLoop.stop();
            cw.mediaLoop = null;
        }
    }
