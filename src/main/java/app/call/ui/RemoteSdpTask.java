/*
 * Applies a remote session description to the peer connection of one call. Unless the session
 * handles it first, the SDP is filtered: crypto lines are dropped, SDPs without candidates get an
 * ICE marker and per-media filters, and SDPs without a fingerprint either rebuild the peer
 * connection with a new local offer or are set as remote with an invalidated flag. Afterwards it
 * may send a new offer, creates an answer when this side answers an offer, reports whether remote
 * video is on, and finishes a pending staged offer. Shared CallManager state drives the branches:
 * pendingRenegotiation, pendingSdpStage, awaitingLocalSdp and the signaling parameters.
 */
package app.call.ui;

import android.util.Log;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.SessionDescriptionParser.FilterBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class RemoteSdpTask implements Runnable {
    public final SessionDescriptionParser sdpParser;
    public final CallManager session;
    public final int callId;
    /**
     * When true and the remote SDP is an offer, run creates an answer near its end.
     */
    public final boolean isAnswerer;

    public RemoteSdpTask(CallManager session, SessionDescriptionParser sdpParser, int callId, boolean isAnswerer) {
        this.session = session;
        this.sdpParser = sdpParser;
        this.callId = callId;
        this.isAnswerer = isAnswerer;
    }

    @Override
    public void run() {
        Log.e("TESTY", "setRemoteDescription peerconnectionclient " + sdpParser.getType() + "\n " + sdpParser.getDescription().description);

        // No connection for this call id means there is nothing to apply.
        PeerConnection pc = session.findConnection(callId);
        if (pc == null) {
            return;
        }

        // When the session handles the SDP itself, none of the filtering, renegotiation or
        // answering below happens.
        if (session.tryHandleRemoteSdp(callId, pc, sdpParser)) {
            return;
        }

        FilterBuilder builder = sdpParser.getFilterBuilder();
        SessionDescription sdp = sdpParser.getDescription();
        // Any a=crypto line makes the builder drop the crypto attributes.
        if (sdp.description.contains("a=crypto")) {
            builder.addFilterOutAttr("crypto");
        }

        // Stays false unless a fingerprint-less SDP takes neither rebuild case;
        // setRemoteDescription receives it.
        boolean invalidated = false;
        // Without candidates an ICE marker is appended: a=ice-relay when forced TURN is on in
        // settings, a=ice-fake otherwise.
        if (!sdp.description.contains("a=candidate")) {
            if (((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isForcedTurn()) {
                builder.append("a=ice-relay");
            } else {
                builder.append("a=ice-fake");
            }

            // Each media section that has a filter gets it applied with that section's port and
            // the SDP's connection line.
            if (builder.getAudioFilter() != null) {
                session.applyMediaFilter("audio", builder.getAudioFilter(), sdpParser.getAudioSdp().getPort(), sdpParser.getConnection());
            }

            if (builder.getVideoFilter() != null) {
                session.applyMediaFilter("video", builder.getVideoFilter(), sdpParser.getVideoSdp().getPort(), sdpParser.getConnection());
            }

            // With local call id 2 and no stage pending, stage 1 is set; the last step of run
            // turns it into one extra offer.
            if (session.signalingParameters.localCallId == 2 && session.pendingSdpStage == 0) {
                session.pendingSdpStage = 1;
            }
        }

        if (!sdp.description.contains("a=fingerprint")) {
            SessionDescription dlsd = pc.getLocalDescription();
            // A renegotiation is flagged when the local description has a fingerprint, the remote
            // one has none and the connection's encrypter is not disabled.
            if (dlsd != null && dlsd.description.contains("fingerprint") && !sdp.description.contains("fingerprint") && !pc.isDisableEncrypter()) {
                session.pendingRenegotiation = true;
            }

            // The noFingerprint parameter is set here and removed in the else branch, so it
            // follows whether the latest remote SDP lacked a fingerprint.
            pc.putParameter("noFingerprint", null);

            // Case 1, local call id 1 on a non-external call: the old connection is disposed and
            // rebuilt, and the old local description, with its fingerprint lines filtered, becomes
            // the new local offer; the remote SDP is only kept in lastRemoteSdp, not applied.
            if (session.pendingRenegotiation && session.signalingParameters.localCallId == 1 && !session.signalingParameters.externalCall) {
                SessionDescriptionParser p = SessionDescriptionParser.parseSdp(pc.getLocalDescription().description);
                p.setType(SessionDescription.Type.OFFER);

                FilterBuilder b = p.getFilterBuilder();
                if (p.getDescription().description.contains("a=fingerprint")) {
                    b.addFilterOutAttr("fingerprint");
                }
                b.build();

                // The old local description is saved before dispose, because the new offer is
                // built from it after the old connection is gone.
                sdp = pc.getLocalDescription();

                // A fresh call id is taken and attached to the new connection.
                int newcallId = session.nextCallId();
                if (pc.hasAnyStreams()) {
                    pc.removeStream(pc.getFirstStream());
                }

                pc.dispose();

                session.peerConnection = session.peerConnectionFactory.createPeerConnection(session.iceServers, session.createMediaConstraints(true, session.signalingParameters.videoEnabled),
                        session.new PeerObserver(), session.new SdpObserver(), PeerConnection.CallState.NOTIHNG, true, null);

                // The new local stream carries audio in every case and video only when the
                // signaling parameters enable it.
                MediaStream stream = session.peerConnectionFactory.createLocalMediaStream("ARDAMS");

                if (session.signalingParameters.videoEnabled) {
                    stream.addTrack(session.createVideoTrack(session.videoCapturer));
                }

                // Cleared so this rebuild runs once for each pending renegotiation.
                session.pendingRenegotiation = false;

                stream.addTrack(session.createAudioTrack());
                session.peerConnection.addStream(stream);
                session.attachCall(newcallId);
                // ICE gathering starts over at NEW for the fresh connection.
                session.iceGatheringState = PeerConnection.IceGatheringState.NEW;
                b.build();
                session.lastRemoteSdp = sdpParser.getModifiedDescription();
                String sdpLog = "Set remote SDP 1" + session.lastRemoteSdp.type + " [callId:" + newcallId + "] sdp:" + session.lastRemoteSdp.description;
                p = SessionDescriptionParser.parseSdp(sdp.description);
                p.setType(SessionDescription.Type.OFFER);

                b = p.getFilterBuilder();
                if (p.getDescription().description.contains("a=fingerprint")) {
                    b.addFilterOutAttr("fingerprint");
                }

                b.build();
                // awaitingLocalSdp goes true before setLocalDescription, whereas the plain path
                // below sets it false before setRemoteDescription.
                session.awaitingLocalSdp = true;
                session.peerConnection.setLocalDescription(p.getModifiedDescription());
                return;
            } else if (session.pendingRenegotiation && session.signalingParameters.localCallId == 2) {
                SessionDescriptionParser p = SessionDescriptionParser.parseSdp(pc.getLocalDescription().description);
                p.setType(SessionDescription.Type.OFFER);

                FilterBuilder b = p.getFilterBuilder();
                if (p.getDescription().description.contains("a=fingerprint")) {
                    b.addFilterOutAttr("fingerprint");
                }

                b.build();

                SessionDescription localDescription = p.getModifiedDescription();

                int newcallId = session.nextCallId();
                if (pc.hasAnyStreams()) {
                    pc.removeStream(pc.getFirstStream());
                }

                pc.dispose();

                session.peerConnection = session.peerConnectionFactory.createPeerConnection(session.iceServers, session.createMediaConstraints(true, session.signalingParameters.videoEnabled),
                        session.new PeerObserver(), session.new SdpObserver(), PeerConnection.CallState.PUSH, true, null);

                MediaStream stream = session.peerConnectionFactory.createLocalMediaStream("ARDAMS");

                if (session.signalingParameters.videoEnabled) {
                    stream.addTrack(session.createVideoTrack(session.videoCapturer));
                }

                session.pendingRenegotiation = false;

                stream.addTrack(session.createAudioTrack());
                session.peerConnection.addStream(stream);
                session.attachCall(newcallId);
                session.iceGatheringState = PeerConnection.IceGatheringState.NEW;
                b.build();
                session.lastRemoteSdp = sdpParser.getModifiedDescription();
                String sdpLog = "Set remote SDP 2" + session.lastRemoteSdp.type + " [callId:" + newcallId + "] sdp:" + session.lastRemoteSdp.description;
                session.awaitingLocalSdp = true;
                session.peerConnection.setLocalDescription(localDescription);
                return;
            } else {
                invalidated = true;
            }
        } else {
            pc.removeParameter("noFingerprint");
        }

        // Plain path: the filters are built and the modified SDP becomes session.remoteSdp.
        builder.build();
        sdp = sdpParser.getModifiedDescription();
        String sdpLog = "Set remote SDP 3" + sdp.type + " [callId:" + callId + "] sdp:" + sdp.description;
        session.remoteSdp = sdp;
        // A remote offer already held is not replaced, although remoteSdp is still updated above.
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            session.awaitingLocalSdp = false;
            pc.setRemoteDescription(sdp, invalidated);
        }

        // A pending renegotiation sends a new offer after the plain apply, either when invalidated
        // on a non-external call with local id 1, or on an external call with local id 2; the flag
        // is cleared first in both cases.
        if (invalidated && session.pendingRenegotiation && session.signalingParameters.localCallId == 1 && !session.signalingParameters.externalCall) {
            session.pendingRenegotiation = false;
            session.sendOffer(true);
        } else if (session.pendingRenegotiation && session.signalingParameters.localCallId == 2 && session.signalingParameters.externalCall) {
            session.pendingRenegotiation = false;
            session.sendOffer(true);
        }

        Log.e("TESTY", "execute answer " + isAnswerer + "  typeSdp  " + sdpParser.getType());

        // Only the answering side answers, and only for an incoming offer.
        if (isAnswerer && SessionDescription.Type.OFFER.equals(sdpParser.getType())) {

            boolean hasVideo = false;
            // Video counts as present when the video section's media state has ordinal 0 or 1; no
            // video section means an audio-only answer.
            if (sdpParser.getVideoSdp() != null) {
                int ordinal = sdpParser.getVideoSdp().getMediaState().ordinal();
                if (ordinal == 0 || ordinal == 1) {
                    hasVideo = true;
                }
            }

            String msg = "Create ANSWER with video:" + hasVideo;
            MediaConstraints mediaConstraints = session.createMediaConstraints(true, hasVideo);
            // The answer constraints always request an ICE restart.
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
            pc.createAnswer(mediaConstraints);

        }

        // Remote video is reported for an answer to our offer or for an offer during an update:
        // port 0 marks it muted and disables the remote track, which must exist then. For example,
        // m=video 0 gives setRemoteVideo(callId, false).
        if (SessionDescription.Type.ANSWER.equals(sdpParser.getType()) && PeerConnection.CallState.SENDING_OFFER.equals(pc.getCallState())) {

            if (sdpParser.getVideoSdp() != null) {
                if (sdpParser.getVideoSdp().getPort() == 0) {
                    session.remoteVideoMuted = true;
                    session.remoteVideoTrack.setEnabled(false);
                    session.videoListener.setRemoteVideo(callId, false);
                } else {
                    session.videoListener.setRemoteVideo(callId, true);
                }
            }
        } else if (SessionDescription.Type.OFFER.equals(sdpParser.getType()) && PeerConnection.CallState.UPDATE.equals(pc.getCallState())) {
            if (sdpParser.getVideoSdp() != null) {
                if (sdpParser.getVideoSdp().getPort() == 0) {
                    session.remoteVideoMuted = true;
                    session.remoteVideoTrack.setEnabled(false);
                    session.videoListener.setRemoteVideo(callId, false);
                } else {
                    session.videoListener.setRemoteVideo(callId, true);
                }
            }
        }

        // Stage 1 becomes 2 and sends one offer; at stage 2 later runs skip this step.
        if (session.pendingSdpStage == 1) {
            session.pendingSdpStage = 2;
            session.sendOffer(true);
        }
    }
}
