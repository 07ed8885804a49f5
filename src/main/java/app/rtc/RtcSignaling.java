/*
 * Declares the callback interface and the value types passed between the signaling client and the
 * call UI. Each value class holds final fields set only by its constructor, and SessionInfo keeps
 * just its sdpMid argument.
 */
package app.rtc;

import com.jalvatra.sip.ISipCall;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescriptionParser;

/**
 * Contract between the signaling layer (SipRTCClient) and the call UI. SignalingEvents carries the
 * call lifecycle, remote SDP, call-id changes, transfers, video upgrade requests and errors.
 */
public interface RtcSignaling {
    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        boolean onRemoteDescription(int callId, SessionDescriptionParser parser);

        void onNewCall(ISipCall call);

        void onCallStateChanged(ISipCall call, int previousState, int state, boolean enabled);

        void onCallUpdated(ISipCall call);

        void onCallMediaStateChanged(ISipCall call);

        /**
         * CallConnectTask calls this with its own call id as oldCallId and the value returned by
         * makeCall as newCallId.
         */
        void onCallIdChanged(int oldCallId, int newCallId);

        void onCallTransferred(int callId);

        void onVideoUpgradeRequest(int callId, boolean accept);

        void onChannelError(String message);

    }

    /** Where the call screen connects: the signalling URL, the room (SIP server) and its options. */
    class RoomConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;
        public final String urlParameters;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback, String urlParameters) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
            this.urlParameters = urlParameters;
        }
    }

    /**
     * Bundle of values passed to SignalingEvents.onConnectedToRoom.
     */
    class SignalingParameters {
        public final boolean videoEnabled;
        public final boolean initiator;
        public final int offerCallId;
        public final int localCallId;
        public final SessionDescriptionParser offerSdp;
        /**
         * The list reference is stored as given, so later changes to the caller's list show
         * through this field.
         */
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean externalCall;

        /**
         * The argument order differs from the field order: the two int ids come as localCallId and
         * then offerCallId, so positional callers must keep that order.
         */
        public SignalingParameters(final List<PeerConnection.IceServer> iceServers, final boolean initiator, final int localCallId, final int offerCallId, final boolean videoEnabled, final SessionDescriptionParser offerSdp, final boolean externalCall) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.localCallId = localCallId;
            this.offerCallId = offerCallId;
            this.videoEnabled = videoEnabled;
            this.offerSdp = offerSdp;
            this.externalCall = externalCall;
        }

    }

    class SessionInfo {
        public final String sdpMid;

        /**
         * Only sdpMid is stored; the description, enabled and label arguments are accepted and
         * discarded.
         */
        public SessionInfo(String sdpMid, String description, boolean enabled, String label) {
            this.sdpMid = sdpMid;
        }
    }
}
