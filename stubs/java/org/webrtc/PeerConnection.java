// Stand-in for org.webrtc.PeerConnection of the app's modified WebRTC fork (native, not served).
// The fork keeps one connection per SIP call: it carries the call id, a CallState, free-form
// parameters and an encryption switch, and reports to the SdpObserver given at creation. No media
// flows: offers and answers are written from the connection's own streams and state, and the
// observers get SDP, ICE candidates and ICE state on a background thread, as the native side does.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /**
     * The signalling step a connection is in; a local description set in a state goes out to SIP
     * by the state's position: NOTIHNG (0) with an INVITE, ANSWERING (1) with the 200 answer,
     * UPDATE (2) as an in-call update, HANGUP (4) with a BYE, RENEGOTIATE (8) before a stored
     * remote description is applied. The rest carry the SDP alone.
     */
    public enum CallState {
        NOTIHNG, ANSWERING, UPDATE, SENDING_OFFER, HANGUP, LOCAL_HOLD, REMOTE_HOLD, PUSH, RENEGOTIATE
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** One thread plays the native signalling thread for every connection. */
    static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    private static int nextPort = 50000;

    private final List<IceServer> iceServers;
    private final MediaConstraints constraints;
    private final Observer observer;
    private final SdpObserver sdpObserver;
    private final boolean disableEncrypter;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final long sessionId = System.nanoTime() & 0x7fffffffL;
    private int sessionVersion = 1;
    private int callId;
    private volatile CallState callState;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private MediaStream remoteStream;
    private boolean disposed;

    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer,
            SdpObserver sdpObserver, CallState callState, boolean disableEncrypter) {
        this.iceServers = iceServers == null ? new ArrayList<IceServer>() : iceServers;
        this.constraints = constraints == null ? new MediaConstraints() : constraints;
        this.observer = observer;
        this.sdpObserver = sdpObserver;
        this.callState = callState == null ? CallState.NOTIHNG : callState;
        this.disableEncrypter = disableEncrypter;
    }

    /** Waits until every callback queued so far has run. */
    public static void drain() {
        try {
            Future<?> f = signalingThread.submit(() -> { });
            f.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void post(Runnable r) {
        signalingThread.execute(() -> {
            if (!disposed) {
                r.run();
            }
        });
    }

    // ---------------------------------------------------------------- fork members

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public void putParameter(String key, String value) {
        synchronized (parameters) {
            parameters.put(key, value);
        }
    }

    public void removeParameter(String key) {
        synchronized (parameters) {
            parameters.remove(key);
        }
    }

    public boolean hasParameter(String key) {
        synchronized (parameters) {
            return parameters.containsKey(key);
        }
    }

    public boolean isDisableEncrypter() {
        return disableEncrypter;
    }

    public boolean hasAnyStreams() {
        return !localStreams.isEmpty();
    }

    public MediaStream getFirstStream() {
        return localStreams.isEmpty() ? null : localStreams.get(0);
    }

    // ---------------------------------------------------------------- streams

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        for (AudioTrack t : stream.audioTracks) {
            senders.add(new RtpSender(t));
        }
        for (VideoTrack t : stream.videoTracks) {
            senders.add(new RtpSender(t));
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * With no senders this adds one whose track is null and returns it; the library returns an
     * empty list then.
     */
    public List<RtpSender> getSenders() {
        if (senders.isEmpty()) {
            senders.add(new RtpSender(null));
        }
        return senders;
    }

    /**
     * Ignores label and init and never fails here; the library builds the channel from them and
     * returns null when it cannot.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    // ---------------------------------------------------------------- descriptions

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void createOffer(final MediaConstraints offerConstraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(callId, SessionDescription.Type.OFFER,
                writeSdp(offerConstraints, null))));
    }

    public void createAnswer(final MediaConstraints answerConstraints) {
        post(() -> {
            SessionDescription remote = remoteDescription;
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(callId, SessionDescription.Type.ANSWER,
                    writeSdp(answerConstraints, remote.description)));
        });
    }

    public void setLocalDescription(final SessionDescription sdp) {
        post(() -> {
            localDescription = new SessionDescription(callId, sdp.type, sdp.description);
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            maybeConnect();
        });
    }

    /** The fork's form: invalidated marks a description whose fingerprint was dropped. */
    public void setRemoteDescription(final SessionDescription sdp, final boolean invalidated) {
        post(() -> {
            // Only the v=0 prefix is checked here; the library parses the whole description and
            // rejects any it cannot parse.
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("SessionDescription is NULL or invalid.");
                return;
            }
            remoteDescription = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (remoteStream == null && sdp.description.contains("m=audio")) {
                remoteStream = new MediaStream("ARDAMS");
                remoteStream.addTrack(new AudioTrack("ARDAMSa0"));
                if (sdp.description.contains("m=video") && !sdp.description.contains("m=video 0 ")) {
                    remoteStream.addTrack(new VideoTrack("ARDAMSv0"));
                }
                observer.onAddStream(remoteStream);
            }
            maybeConnect();
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        setRemoteDescription(sdp, false);
    }

    /**
     * Ignores track and always returns true here; the library passes the track to the native call
     * and returns that call's result.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> statsObserver.onComplete(buildStats()));
        return true;
    }

    public void close() {
        post(() -> {
            changeSignaling(SignalingState.CLOSED);
            changeIce(IceConnectionState.CLOSED);
        });
    }

    /**
     * Only flags the connection and forgets local streams. No observer hears of the closed states,
     * and post skips any callback still queued. Nothing is closed or disposed here, whereas the
     * library closes the connection and disposes its streams and senders.
     */
    public void dispose() {
        disposed = true;
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        localStreams.clear();
    }

    // ---------------------------------------------------------------- the simulated native side

    private void changeSignaling(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void changeIce(IceConnectionState state) {
        if (iceState != state) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int index = 0;
        for (String kind : new String[] {"audio", "video"}) {
            if (localDescription.description.contains("m=" + kind + " ")
                    && !localDescription.description.contains("m=" + kind + " 0 ")) {
                // Candidates are invented here. Each section whose port is not 0 gets one host
                // candidate, plus one relay candidate when a listed server's first url starts with
                // turn. Each candidate takes a new port from port(). The library gathers real
                // candidates from the network and the servers.
                observer.onIceCandidate(new IceCandidate(kind, index,
                        "candidate:1 1 udp 2122260223 192.0.2.10 " + port() + " typ host"));
                for (IceServer server : iceServers) {
                    if (!server.urls.isEmpty() && server.urls.get(0).startsWith("turn")) {
                        observer.onIceCandidate(new IceCandidate(kind, index,
                                "candidate:2 1 udp 41885439 198.51.100.20 " + port() + " typ relay"));
                        break;
                    }
                }
                index++;
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private static synchronized int port() {
        nextPort += 2;
        return nextPort;
    }

    /**
     * ICE goes straight to CONNECTED once both descriptions are set, or to FAILED when the remote
     * audio port is 0; the library reports CONNECTED only after connectivity checks succeed.
     */
    private void maybeConnect() {
        if (localDescription == null || remoteDescription == null || iceState == IceConnectionState.CONNECTED) {
            return;
        }
        if (remoteDescription.description.contains("m=audio 0 ")) {
            changeIce(IceConnectionState.FAILED);
            return;
        }
        changeIce(IceConnectionState.CHECKING);
        observer.onIceConnectionReceivingChange(true);
        changeIce(IceConnectionState.CONNECTED);
    }

    private boolean hasLocalVideo() {
        for (MediaStream s : localStreams) {
            for (VideoTrack t : s.videoTracks) {
                if (t.enabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes an offer (remoteOffer null) or an answer to remoteOffer. Audio is always offered;
     * video when a local video track is on or the constraints ask to receive video. A held call
     * (LOCAL_HOLD) sends only.
     */
    private String writeSdp(MediaConstraints c, String remoteOffer) {
        MediaConstraints cs = c == null ? constraints : c;
        boolean receiveVideo = "true".equals(cs.get("OfferToReceiveVideo"));
        boolean sendVideo = hasLocalVideo();
        boolean hold = callState == CallState.LOCAL_HOLD;
        boolean secure = !disableEncrypter;
        boolean offer = remoteOffer == null;
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        if (secure) {
            // The fingerprint is fixed text here; the library derives it from the certificate it
            // generates.
            sb.append("a=fingerprint:sha-256 3A:96:6D:57:B2:C2:C7:61:A0:46:3E:1C:97:39:D3:F7:0A:88:A0:B1:EC:03:FB:10:A5:5D:3A:37:AB:DD:02:AA\r\n");
            sb.append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
        }
        // The ICE credentials follow from the session id and call id here; the library generates
        // random ones.
        sb.append("a=ice-ufrag:").append(Long.toHexString(sessionId)).append("\r\n");
        sb.append("a=ice-pwd:stand-in-pwd-").append(callId).append("\r\n");
        String proto = secure ? "UDP/TLS/RTP/SAVPF" : "RTP/AVP";
        boolean remoteAudio = offer || remoteOffer.contains("m=audio");
        boolean remoteVideo = !offer && remoteOffer.contains("m=video");
        if (remoteAudio) {
            String dir = hold ? "sendonly" : offer ? "sendrecv" : answerDirection(remoteOffer, "audio", true);
            sb.append("m=audio 9 ").append(proto).append(" 111 0 8 101\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            sb.append("a=rtpmap:111 opus/48000/2\r\n");
            sb.append("a=rtpmap:0 PCMU/8000\r\n");
            sb.append("a=rtpmap:8 PCMA/8000\r\n");
            sb.append("a=rtpmap:101 telephone-event/8000\r\n");
            sb.append("a=").append(dir).append("\r\n");
        }
        boolean video = offer ? (sendVideo || receiveVideo) : remoteVideo;
        if (video) {
            boolean accept = offer || sendVideo || receiveVideo;
            sb.append("m=video ").append(accept ? "9" : "0").append(' ').append(proto).append(" 96 97\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            sb.append("a=rtpmap:96 VP8/90000\r\n");
            sb.append("a=rtpmap:97 H264/90000\r\n");
            String dir;
            if (hold) {
                dir = "sendonly";
            } else if (offer) {
                dir = sendVideo ? (receiveVideo ? "sendrecv" : "sendonly") : "recvonly";
            } else {
                dir = answerDirection(remoteOffer, "video", sendVideo);
            }
            sb.append("a=").append(dir).append("\r\n");
        }
        return sb.toString();
    }

    private static String answerDirection(String remoteOffer, String kind, boolean canSend) {
        int m = remoteOffer.indexOf("m=" + kind);
        int next = remoteOffer.indexOf("m=", m + 2);
        String section = next < 0 ? remoteOffer.substring(m) : remoteOffer.substring(m, next);
        if (section.contains("a=sendonly")) {
            return "recvonly";
        }
        if (section.contains("a=recvonly")) {
            return canSend ? "sendonly" : "inactive";
        }
        if (section.contains("a=inactive")) {
            return "inactive";
        }
        return canSend ? "sendrecv" : "recvonly";
    }

    /**
     * Most values are fixed here. Only the sent frame rate, the presence of the received-video
     * report and the active flag follow the connection's state, while the library measures real
     * traffic.
     */
    private StatsReport[] buildStats() {
        long now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<StatsReport>();
        reports.add(new StatsReport("ssrc_1001_send", "ssrc", now, new StatsReport.Value[] {
                new StatsReport.Value("googTrackId", "ARDAMSv0"),
                new StatsReport.Value("googFrameRateSent", hasLocalVideo() ? "30" : "0"),
                new StatsReport.Value("bytesSent", "0")}));
        if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
            reports.add(new StatsReport("ssrc_2002_recv", "ssrc", now, new StatsReport.Value[] {
                    new StatsReport.Value("googFrameWidthReceived", "640"),
                    new StatsReport.Value("googFrameHeightReceived", "480"),
                    new StatsReport.Value("bytesReceived", "0")}));
        }
        reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
                new StatsReport.Value("googAvailableSendBandwidth", "300000"),
                new StatsReport.Value("googTargetEncBitrate", "0"),
                new StatsReport.Value("googActualEncBitrate", "0")}));
        reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", now, new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection",
                        String.valueOf(iceState == IceConnectionState.CONNECTED)),
                new StatsReport.Value("googLocalAddress", "192.0.2.10"),
                new StatsReport.Value("googRemoteAddress", "127.0.0.1")}));
        return reports.toArray(new StatsReport[0]);
    }
}
