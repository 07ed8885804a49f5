package app.rtc;

import com.jalvatra.sip.ISipCall;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescriptionParser;

/**
 * Contract between the signaling layer and the call UI. CallEvents carries call lifecycle, media
 * size, error and mute notifications.
 */
public interface RtcSignaling {
    interface CallEvents {
        void onConfigReady(PeerConfig peerConfig);

        boolean acceptParser(int callId, SessionDescriptionParser parser);

        void onCallStarted(ISipCall call);

        void onCallConnected(ISipCall call, int code, int detail, boolean flag);

        void onCallEnded(ISipCall call);

        void onCallFailed(ISipCall call);

        void onSizeChanged(int width, int height);

        void onErrorCode(int code);

        void onMuteChanged(int callId, boolean muted);

        void displayedName(String name);

    }

    /**
     * Immutable per-call peer settings. The ICE server list is stored as passed in, not copied, so
     * later changes to that list show through.
     */
    class PeerConfig {
        public final boolean enableAudio;
        public final boolean enableDtls;
        public final int maxHeight;
        public final int maxWidth;
        public final SessionDescriptionParser sdpParser;
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean useVideo;

        /**
         * The argument order differs from the field order. Width comes before height, and
         * enableDtls comes before enableAudio.
         */
        public PeerConfig(final List<PeerConnection.IceServer> list, final boolean ed, final int mw, final int mh, final boolean ea, final SessionDescriptionParser sdp, final boolean uv) {
            this.iceServers = list;
            this.enableDtls = ed;
            this.maxWidth = mw;
            this.maxHeight = mh;
            this.enableAudio = ea;
            this.sdpParser = sdp;
            this.useVideo = uv;
        }

    }

    class SessionInfo {
        public final String sdpMid;

        public SessionInfo(String sdpMid, String description, boolean enabled, String label) {
            this.sdpMid = sdpMid;
        }
    }
}
