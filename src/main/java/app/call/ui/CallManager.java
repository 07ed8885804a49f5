/*
 * Runs the WebRTC side of calls: a factory and one PeerConnection per call id in connections, with
 * peerConnection as the active one and remoteConnection as the one it replaced. Most work is
 * posted to the executor queue so steps run one after another. SdpObserver sets each created
 * description locally, reports it through events with the connection's call state, moves that
 * state on and runs tasks parked by runAfterCallState. The expected order is initFactory,
 * createConnection, then offers or answers. hangUp reports onCallClosed once no connection is
 * left, and close always does.
 */
package app.call.ui;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import app.rtc.RtcSignaling;
import app.util3.TaskQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The WebRTC media side of the call screen: one peer connection per SIP call, all work done in
 * order on one queue (executor). Local descriptions go to the screen with the connection's call
 * state (PeerConnectionEvents.onLocalDescription), which decides the SIP step that carries them.
 */
public class CallManager {
    public static final String TAG = "PCRTCClient";
    /**
     * Fixed ids for the local video and audio tracks of every stream this class builds.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /** What the media side reports to the call screen. */
    public interface PeerConnectionEvents {
        /**
         * state is the call state in which the description was made, read before onSetSuccess
         * moves it on; hangUp also calls this with HANGUP.
         */
        void onLocalDescription(int callId, PeerConnection.CallState state, SessionDescription description);

        /**
         * videoCall is true when a local or a remote video track exists at the moment ICE first
         * connects.
         */
        void onIceConnected(boolean videoCall);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onPeerConnectionStatsReady(StatsReport[] reports);

        /**
         * sessionActive is true once a remote description exists; remoteHold is true when that SDP
         * contains a=sendonly or a=inactive.
         */
        void onSessionStateChanged(boolean sessionActive, int callId, boolean localHold, boolean remoteHold);

        /**
         * Called by setCallMediaState with false when video is first turned on; a null result
         * means no video track is added.
         */
        VideoCapturer createVideoCapturer(boolean uiLandscape);

        void onDelayedHangUp(int callId);

        /**
         * Reached through videoListener.setRemoteVideo.
         */
        void onDelayedRemoteVideo(int callId, boolean mute);

        /**
         * Called from tryHandleRemoteSdp when the connection belongs to another call id.
         */
        void onRemoteOffer(int callId, SessionDescriptionParser sdp);

        /**
         * Sent by hangUp only when the last connection is removed, and by close every time.
         */
        void onCallClosed();
    }

    public interface StatsListener {
        void onStatsReady(StatsReport[] reports);
    }

    public interface VideoListener {
        void setLocalVideo(int callId, boolean enabled);

        void setRemoteVideo(int callId, boolean enabled);
    }

    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Immutable settings; this class reads videoCallEnabled for the initial videoDisabled, and
     * videoWidth, videoHeight and videoFps whenever capture starts.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final boolean noAudioProcessing;
        public final boolean aecDumpEnabled;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                boolean noAudioProcessing, boolean aecDumpEnabled, boolean useOpenSLES,
                boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                boolean enableLevelControl, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDumpEnabled = aecDumpEnabled;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /** Stops the queue thread once the session is torn down. */
    public class MediaLoop {
        public void stop() {
            executor.quit();
        }
    }

    /** Asks the active connection for stats and posts them on the queue, tagged by this class's name. */
    public class StatsTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread, so it only posts; the stats request itself is made on
            // the queue.
            executor.executeNamed(StatsTimerTask.class.getSimpleName(), "stats", new Runnable() {
                @Override
                public void run() {
                    // The local copy makes the null check and getStats use the same connection,
                    // even if peerConnection is reassigned meanwhile.
                    PeerConnection pc = peerConnection;
                    if (pc != null && statsListener != null) {
                        // Results go to StatsCallback, which is given this CallManager.
                        pc.getStats(new StatsCallback(CallManager.this), null);
                    }
                }
            });
        }
    }

    public final Context context;
    public final EglBase rootEglBase;
    public final PeerConnectionParameters settings;
    public final PeerConnectionEvents events;
    public final TaskQueue executor = new TaskQueue("CallManager");
    public MediaLoop mediaLoop = new MediaLoop();
    /**
     * A daemon timer, so a stats task still scheduled on it does not keep the process alive.
     */
    public Timer timer = new Timer("CallManagerStats", true);
    public PowerManager.WakeLock wakeLock;

    public PeerConnectionFactory peerConnectionFactory;
    public RtcSignaling.SignalingParameters signalingParameters;
    public List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
    /**
     * Call id to connection, locked on the map itself because both queue tasks and callers'
     * threads touch it. Negative keys come from nextCallId or are -1; findConnection moves a -1
     * entry to the first non-negative id it is asked for.
     */
    public final Map<Integer, PeerConnection> connections = new HashMap<Integer, PeerConnection>();
    /**
     * The active call's connection, used by the steps that take no call id: offers, hold, stats
     * and the observers' fallback.
     */
    public PeerConnection peerConnection;
    /**
     * The connection that was active when createConnection made one for another call; hangUp
     * promotes it when the active call ends.
     */
    public PeerConnection remoteConnection;
    /**
     * -1 means no call is active.
     */
    public int activeCallId = -1;
    /**
     * Counts down from -2, so local ids never meet -1 or a real call id: -2, -3, -4 and so on.
     */
    public int nextLocalCallId = -2;

    public VideoSink localRender;
    public List<VideoSink> remoteSinks = new ArrayList<VideoSink>();
    public VideoCapturer videoCapturer;
    public VideoSource videoSource;
    public MediaSource mediaSource;
    public SurfaceTextureHelper surfaceTextureHelper;
    public DataChannel dataChannel;
    public MediaStream localStream;
    public MediaStream remoteStream;
    public AudioTrack audioTrack;
    public VideoTrack localVideoTrack;
    public VideoTrack remoteVideoTrack;

    public SessionDescription remoteSdp;
    public SessionDescription lastRemoteSdp;
    public SessionDescription remoteDescription;
    public PeerConnection.IceGatheringState iceGatheringState = PeerConnection.IceGatheringState.NEW;

    /**
     * Cleared by createVideoTrack; setCallMediaState restarts capture while it is set.
     */
    public boolean capturerStopped;
    public boolean dtmfTrackAttached;
    public boolean videoDisabled;
    public boolean remoteVideoMuted;
    public boolean pendingRenegotiation;
    /**
     * Set before a locally made description is applied. onSetSuccess uses it to tell a local set,
     * which it reports, from a remote set. runAfterCallState parks its task while it is true.
     */
    public boolean awaitingLocalSdp;
    /**
     * Set when setRemoteDescription holds back a remote description for a call other than the
     * active one.
     */
    public boolean pendingUpdate;
    public int pendingSdpStage;
    public boolean iceConnected;

    public StatsListener statsListener;
    public VideoListener videoListener;
    /**
     * Tasks keyed by CallState name; fireStateWaiters runs and removes the list for one name.
     */
    public final Map<String, List<Runnable>> stateWaiters = new HashMap<String, List<Runnable>>();
    /**
     * The observers made by the latest createConnection. Their constructors put them here, and
     * attachCall gives them their connection.
     */
    public PeerObserver unboundPeerObserver;
    public SdpObserver unboundSdpObserver;

    public CallManager(Context context, EglBase eglBase, PeerConnectionParameters parameters,
            PeerConnectionEvents events) {
        this.context = context;
        this.rootEglBase = eglBase;
        this.settings = parameters;
        this.events = events;
        this.videoDisabled = !parameters.videoCallEnabled;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pbx:CallManager");
            // Not reference counted, so one release frees it however often acquire ran.
            wakeLock.setReferenceCounted(false);
            // 4*60*60*1000 ms caps the hold at four hours if nothing releases it first.
            wakeLock.acquire(4 * 60 * 60 * 1000L);
        }
        // Stats reach the screen through this listener; StatsTimerTask asks for stats only while
        // it is non-null.
        statsListener = new StatsListener() {
            @Override
            public void onStatsReady(StatsReport[] reports) {
                CallManager.this.events.onPeerConnectionStatsReady(reports);
            }
        };
        // Local video changes are only logged; remote ones go to the screen as
        // onDelayedRemoteVideo.
        videoListener = new VideoListener() {
            @Override
            public void setLocalVideo(int callId, boolean enabled) {
                Log.d(TAG, "local video of " + callId + ": " + enabled);
            }

            @Override
            public void setRemoteVideo(int callId, boolean enabled) {
                CallManager.this.events.onDelayedRemoteVideo(callId, enabled);
            }
        };
    }

    public void createPeerConnectionFactory() {
        // Made once; later calls keep the existing factory and its options.
        if (peerConnectionFactory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = 32;
            peerConnectionFactory = new PeerConnectionFactory(options);
        }
    }

    /** Makes sure the factory and the local audio exist before a connection is made. */
    public static void initFactory(CallManager cm) {
        // Must run before createConnection, which uses the factory, and before createVideoTrack,
        // which hands surfaceTextureHelper to the capturer.
        cm.createPeerConnectionFactory();
        if (cm.surfaceTextureHelper == null) {
            cm.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", cm.rootEglBase.getEglBaseContext());
        }
    }

    /** Creates the connection for one call with a local stream (audio, and video when asked). */
    public static void createConnection(CallManager cm, int callId, List iceServers, boolean video, boolean external) {
        // A null list keeps the servers from an earlier call.
        if (iceServers != null) {
            cm.iceServers = iceServers;
        }
        // Only one earlier connection is kept. A connection for another call moves the current one
        // to remoteConnection, while a second creation for the active call id just replaces
        // peerConnection.
        if (cm.peerConnection != null && cm.activeCallId != callId) {
            cm.remoteConnection = cm.peerConnection;
        }
        // The new observers register themselves as unbound in their constructors, and attachCall
        // below binds them. The connection starts in NOTIHNG, so onSetSuccess turns its first
        // local offer into SENDING_OFFER.
        cm.peerConnection = cm.peerConnectionFactory.createPeerConnection(cm.iceServers,
                cm.createMediaConstraints(true, video), cm.new PeerObserver(), cm.new SdpObserver(),
                PeerConnection.CallState.NOTIHNG, external, null);
        MediaStream stream = cm.peerConnectionFactory.createLocalMediaStream("ARDAMS");
        // Video goes in only when asked and a capturer already exists; otherwise the stream
        // carries audio alone.
        if (video && cm.videoCapturer != null) {
            stream.addTrack(cm.createVideoTrack(cm.videoCapturer));
        }
        stream.addTrack(cm.createAudioTrack());
        cm.localStream = stream;
        cm.peerConnection.addStream(stream);
        // attachCall reads peerConnection, so it must follow the assignment above.
        cm.attachCall(callId);
        // Reset for the new connection; onIceGatheringChange updates it later from the callback
        // thread.
        cm.iceGatheringState = PeerConnection.IceGatheringState.NEW;
    }

    /** Binds the current connection (and the observers made with it) to a call id. */
    public void attachCall(int callId) {
        // Needs a non-null peerConnection, and replaces any connection already stored under
        // callId.
        PeerConnection pc = peerConnection;
        pc.setCallId(callId);
        synchronized (connections) {
            connections.put(callId, pc);
        }
        // Until bound, SdpObserver falls back to whatever peerConnection is; binding keeps the
        // observers tied to their own connection after another becomes active.
        if (unboundPeerObserver != null) {
            unboundPeerObserver.pc = pc;
            unboundPeerObserver = null;
        }
        if (unboundSdpObserver != null) {
            unboundSdpObserver.pc = pc;
            unboundSdpObserver = null;
        }
        activeCallId = callId;
    }

    /** Follows the SIP call to its new id (an outgoing call gets its id once dialled). */
    public void changeCallId(int oldCallId, int newCallId) {
        synchronized (connections) {
            PeerConnection pc = connections.remove(oldCallId);
            if (pc != null) {
                pc.setCallId(newCallId);
                connections.put(newCallId, pc);
            }
        }
        // activeCallId follows even when no connection was stored under oldCallId. Example:
        // changeCallId(-1, 17) with -1 active moves the entry to 17 and makes 17 active.
        if (activeCallId == oldCallId) {
            activeCallId = newCallId;
        }
    }

    /** Tells the screen where the call's media session stands (active, local or remote hold). */
    public static void handleCallState(CallManager cm, int callId) {
        // findConnection may move a -1 entry to callId as a side effect.
        PeerConnection pc = cm.findConnection(callId);
        if (pc == null) {
            cm.events.onSessionStateChanged(false, callId, false, false);
            return;
        }
        SessionDescription remote = pc.getRemoteDescription();
        // The test is a plain substring search over the whole remote SDP text, not per media
        // section.
        boolean remoteHold = remote != null && (remote.description.contains("a=sendonly")
                || remote.description.contains("a=inactive"));
        cm.events.onSessionStateChanged(remote != null, callId,
                pc.getCallState() == PeerConnection.CallState.LOCAL_HOLD, remoteHold);
    }

    public int nextCallId() {
        // Post-decrement: the first call returns -2, the next -3.
        return nextLocalCallId--;
    }

    /**
     * A call dialled after its connection was made still has its connection under -1; the first
     * look-up by the dialled id moves it there.
     */
    public PeerConnection findConnection(int callId) {
        synchronized (connections) {
            PeerConnection pc = connections.get(callId);
            // Only non-negative ids move the -1 entry. Example: with connections {-1: pc},
            // findConnection(5) moves pc to key 5 and returns it; a later findConnection(6) finds
            // no -1 entry and returns null.
            if (pc == null && callId >= 0 && connections.containsKey(-1)) {
                // changeCallId locks the same map again, which Java's reentrant monitors allow on
                // this thread.
                changeCallId(-1, callId);
                pc = connections.get(callId);
            }
            return pc;
        }
    }

    public PeerConnection getPeerConnection(int callId) {
        return findConnection(callId);
    }

    public int getActiveCallId() {
        return activeCallId;
    }

    public MediaConstraints createMediaConstraints(boolean audio, boolean video) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(audio)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(video)));
        return constraints;
    }

    public AudioTrack createAudioTrack() {
        // Each call makes a new audio source and track and overwrites mediaSource and audioTrack,
        // so they refer to the latest connection's audio.
        AudioSource source = peerConnectionFactory.createAudioSource(new MediaConstraints());
        mediaSource = source;
        audioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, source);
        audioTrack.setEnabled(true);
        return audioTrack;
    }

    public VideoTrack createVideoTrack(VideoCapturer capturer) {
        // The video source is made once and shared; each call initialises the capturer again and
        // starts it with the size and rate from settings.
        if (videoSource == null) {
            videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast());
        }
        capturer.initialize(surfaceTextureHelper, context, null);
        capturer.startCapture(settings.videoWidth, settings.videoHeight, settings.videoFps);
        capturerStopped = false;
        localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        // localRender must be set before this call for the local preview to get frames from this
        // track.
        if (localRender != null) {
            localVideoTrack.addSink(localRender);
        }
        return localVideoTrack;
    }

    /** The remote SDP is taken over here only when it comes for a call without a connection yet. */
    public boolean tryHandleRemoteSdp(int callId, PeerConnection pc, SessionDescriptionParser parser) {
        // True means the offer went to the screen because pc is bound to another call id; false
        // leaves handling to the caller.
        if (pc.getCallId() != callId) {
            events.onRemoteOffer(callId, parser);
            return true;
        }
        return false;
    }

    /**
     * An SDP without ICE candidates comes from a plain SIP endpoint: its c= address and media port
     * become the one candidate of the section.
     */
    public void applyMediaFilter(String kind, org.webrtc.MediaSdp.FilterBuilder filter, int port, String connection) {
        // Adds nothing when the filter or the address is missing or the port is not positive; the
        // log line is written either way.
        if (filter != null && connection != null && port > 0) {
            filter.addLine("a=candidate:1 1 udp 2130706431 " + connection + " " + port + " typ host");
        }
        Log.d(TAG, "media filter for " + kind + " " + connection + ":" + port);
    }

    /** The first offer of a new outgoing call. */
    public void createOffer(final boolean audio, final boolean iceRestart) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the queue, so the offer goes to whichever connection is active when the
                // task runs, not when createOffer was called.
                PeerConnection pc = peerConnection;
                if (pc == null) {
                    logError("createOffer without a peer connection");
                    return;
                }
                // Video is offered only when signalingParameters exist and enable it; audio
                // follows the argument.
                boolean video = signalingParameters != null && signalingParameters.videoEnabled;
                MediaConstraints constraints = createMediaConstraints(audio, video);
                if (iceRestart) {
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                }
                pc.createOffer(constraints);
            }
        });
    }

    /** A new offer on the active call (an in-call update); on the queue's thread. */
    public void sendOffer(boolean iceRestart) {
        PeerConnection pc = peerConnection;
        if (pc == null) {
            return;
        }
        // LOCAL_HOLD and NOTIHNG are kept, so a held call stays held and a first offer stays a
        // first offer. Any other state becomes UPDATE, which onSetSuccess turns into
        // SENDING_OFFER.
        if (pc.getCallState() != PeerConnection.CallState.LOCAL_HOLD
                && pc.getCallState() != PeerConnection.CallState.NOTIHNG) {
            pc.setCallState(PeerConnection.CallState.UPDATE);
        }
        // Video is offered only while a local video track exists and is enabled.
        MediaConstraints constraints = createMediaConstraints(true, localVideoTrack != null && localVideoTrack.enabled());
        if (iceRestart) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
        pc.createOffer(constraints);
    }

    /** Answers the waiting remote offer (the active call's, else any); returns that call's id. */
    public int prepareAnswer(final boolean video) {
        PeerConnection target = null;
        synchronized (connections) {
            // The active connection wins if it already has a remote description. Otherwise the
            // loop takes a connection in HAVE_REMOTE_OFFER, the last one met in HashMap order when
            // several match.
            PeerConnection active = connections.get(activeCallId);
            if (active != null && active.getRemoteDescription() != null) {
                target = active;
            } else {
                for (PeerConnection pc : connections.values()) {
                    if (pc.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                        target = pc;
                    }
                }
            }
        }
        // Nothing is queued; the caller still gets the active id.
        if (target == null) {
            return activeCallId;
        }
        final PeerConnection pc = target;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Set on the queue right before createAnswer, so onSetSuccess reports the answer
                // with ANSWERING and then moves the call to UPDATE.
                pc.setCallState(PeerConnection.CallState.ANSWERING);
                pc.createAnswer(createMediaConstraints(true, video));
            }
        });
        // Returned at once, before the answer exists.
        return pc.getCallId();
    }

    /**
     * A remote description for a call; when it is not the active one it waits (pendingUpdate) and
     * is applied after the active call's renegotiation (RENEGOTIATE).
     */
    public void setRemoteDescription(final int callId, final SessionDescriptionParser sdp, final boolean otherCall) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection pc = findConnection(callId);
                if (pc == null) {
                    logError("remote description for unknown call " + callId);
                    return;
                }
                // Overwritten in both branches; in the otherCall branch it is stored but not
                // applied to pc here.
                remoteDescription = sdp.getDescription();
                if (otherCall) {
                    pendingUpdate = true;
                    // That call's connection makes a new offer in RENEGOTIATE, and
                    // awaitingLocalSdp makes onSetSuccess report it; offer video follows only
                    // whether a local track exists, not whether it is enabled.
                    pc.setCallState(PeerConnection.CallState.RENEGOTIATE);
                    awaitingLocalSdp = true;
                    pc.createOffer(createMediaConstraints(true, localVideoTrack != null));
                } else {
                    // Cleared so the coming onSetSuccess counts as a remote set and reports no
                    // local description.
                    awaitingLocalSdp = false;
                    pc.setRemoteDescription(remoteDescription, false);
                }
            }
        });
    }

    public void finishRenegotiation(boolean success) {
        // Only a successful renegotiation returns the active call to UPDATE; pendingRenegotiation
        // is cleared either way.
        PeerConnection pc = findConnection(activeCallId);
        if (pc != null && success) {
            pc.setCallState(PeerConnection.CallState.UPDATE);
        }
        pendingRenegotiation = false;
    }

    /** Moves a call's connection to a new state; false when the call has no connection. */
    public boolean changeCallState(int callId, PeerConnection.CallState state) {
        PeerConnection pc = findConnection(callId);
        if (pc == null) {
            return false;
        }
        // The state is only stored; no offer or answer follows from this call.
        pc.setCallState(state);
        return true;
    }

    /** Runs the task on the queue once the active call's connection reaches the named state. */
    public void runAfterCallState(final String stateName, final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The task runs at once when the active connection is already in that state and no
                // local description is pending; otherwise it waits for fireStateWaiters. Example:
                // runAfterCallState("UPDATE", t) posted after setCallMediaState's offer waits, and
                // t runs when onSetSuccess reports that offer.
                PeerConnection pc = peerConnection;
                // The enum name is compared with the string, so stateName must be spelled exactly
                // as a CallState constant.
                if (pc != null && pc.getCallState().name().equals(stateName) && !awaitingLocalSdp) {
                    task.run();
                    return;
                }
                synchronized (stateWaiters) {
                    List<Runnable> list = stateWaiters.get(stateName);
                    if (list == null) {
                        list = new ArrayList<Runnable>();
                        stateWaiters.put(stateName, list);
                    }
                    list.add(task);
                }
            }
        });
    }

    public void fireStateWaiters(PeerConnection.CallState state) {
        List<Runnable> list;
        synchronized (stateWaiters) {
            // The list is taken out under the lock and run outside it, so each task runs at most
            // once and without the lock held; waiters for other states stay.
            list = stateWaiters.remove(state.name());
        }
        if (list != null) {
            for (Runnable r : list) {
                r.run();
            }
        }
    }

    /** Holds (sendonly offer) or resumes the active call. */
    public void setLocalHold(final boolean hold) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection pc = peerConnection;
                if (pc == null) {
                    return;
                }
                // onSetSuccess keeps LOCAL_HOLD after the offer, so the hold shows as localHold.
                // The UPDATE of a resume becomes SENDING_OFFER.
                pc.setCallState(hold ? PeerConnection.CallState.LOCAL_HOLD : PeerConnection.CallState.UPDATE);
                awaitingLocalSdp = true;
                pc.createOffer(createMediaConstraints(true, localVideoTrack != null && localVideoTrack.enabled()));
            }
        });
    }

    /** Turns the call's own video on or off, then offers the change. */
    public void setCallMediaState(final int callId, final boolean videoEnabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection pc = findConnection(callId);
                if (pc == null) {
                    return;
                }
                // The first time video is turned on, a capturer is made if needed and a new track
                // added to the local stream. With no capturer or no local stream no track is
                // added, but the flags below still change.
                if (videoEnabled && localVideoTrack == null) {
                    if (videoCapturer == null) {
                        videoCapturer = events.createVideoCapturer(false);
                    }
                    if (videoCapturer != null && localStream != null) {
                        localStream.addTrack(createVideoTrack(videoCapturer));
                    }
                } else if (localVideoTrack != null) {
                    localVideoTrack.setEnabled(videoEnabled);
                    if (videoEnabled && capturerStopped && videoCapturer != null) {
                        videoCapturer.startCapture(settings.videoWidth, settings.videoHeight, settings.videoFps);
                        capturerStopped = false;
                    }
                }
                videoDisabled = !videoEnabled;
                videoListener.setLocalVideo(callId, videoEnabled);
                // An offer follows only once a remote description exists; before that only the
                // local track changes.
                if (pc.getRemoteDescription() != null) {
                    pc.setCallState(PeerConnection.CallState.UPDATE);
                    awaitingLocalSdp = true;
                    pc.createOffer(createMediaConstraints(true, videoEnabled));
                }
            }
        });
    }

    /** Ends one call: its BYE goes out through onLocalDescription(HANGUP), then the connection closes. */
    public void hangUp(int callId) {
        PeerConnection pc;
        synchronized (connections) {
            // Removed first, so a second hangUp for the same id returns at once. Runs on the
            // caller's thread, not the queue.
            pc = connections.remove(callId);
        }
        if (pc == null) {
            return;
        }
        pc.setCallState(PeerConnection.CallState.HANGUP);
        SessionDescription local = pc.getLocalDescription();
        // A connection with no local description still reports HANGUP, with an empty OFFER built
        // for the call id.
        events.onLocalDescription(callId, PeerConnection.CallState.HANGUP,
                local != null ? local : new SessionDescription(callId, SessionDescription.Type.OFFER, ""));
        // Cleared before the check below, so ending the earlier call leaves the active one with
        // nothing to promote later.
        if (pc == remoteConnection) {
            remoteConnection = null;
        }
        pc.dispose();
        // When the ended call was active, the earlier connection becomes active, or activeCallId
        // drops to -1 if there is none.
        if (pc == peerConnection) {
            PeerConnection next = remoteConnection;
            remoteConnection = null;
            peerConnection = next;
            activeCallId = next != null ? next.getCallId() : -1;
        }
        boolean none;
        synchronized (connections) {
            none = connections.isEmpty();
        }
        // onCallClosed fires only when no connection is left, so ending one of two calls keeps the
        // session.
        if (none) {
            events.onCallClosed();
        }
    }

    /** Closes every call's connection; the screen tears the session down (SessionTeardown). */
    public void close(boolean notify) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<PeerConnection> all;
                synchronized (connections) {
                    // Copied and cleared under the lock, then disposed outside it.
                    all = new ArrayList<PeerConnection>(connections.values());
                    connections.clear();
                }
                for (PeerConnection pc : all) {
                    pc.dispose();
                }
                peerConnection = null;
                remoteConnection = null;
                activeCallId = -1;
                // Sent even when there were no connections, unlike hangUp.
                events.onCallClosed();
            }
        });
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                // Starts at once and repeats every periodMs. A non-positive period or a cancelled
                // timer makes schedule throw, and that is caught and logged here.
                timer.schedule(new StatsTimerTask(), 0, periodMs);
            } catch (Exception e) {
                Log.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            // A cancelled Timer takes no new tasks, so a fresh one is made for the next enable.
            timer.cancel();
            timer = new Timer("CallManagerStats", true);
        }
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    /** Reports ICE, candidates and remote streams of one connection. */
    public class PeerObserver implements PeerConnection.Observer {
        public PeerConnection pc;

        public PeerObserver() {
            // Registers itself so attachCall can bind it to the connection made with it; pc stays
            // null until then.
            unboundPeerObserver = this;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only the first CONNECTED is reported; iceConnected stays true afterwards, so
                    // a later reconnect sends no second onIceConnected.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED && !iceConnected) {
                        iceConnected = true;
                        events.onIceConnected(localVideoTrack != null || remoteVideoTrack != null);
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        logError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // Written on the WebRTC callback thread, not through the queue.
            iceGatheringState = newState;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Log.d(TAG, "local candidate " + candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The remote video track takes the remoteVideoMuted state and every sink
                    // already in remoteSinks; sinks added to the list later are not attached here.
                    remoteStream = stream;
                    if (!stream.videoTracks.isEmpty()) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(!remoteVideoMuted);
                        for (VideoSink sink : remoteSinks) {
                            remoteVideoTrack.addSink(sink);
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // Cleared straight on the callback thread, unlike onAddStream, which goes through the
            // queue.
            remoteVideoTrack = null;
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            dataChannel = channel;
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /** Sets created descriptions locally and reports them with the connection's call state. */
    public class SdpObserver implements org.webrtc.SdpObserver {
        public PeerConnection pc;

        public SdpObserver() {
            // Registers itself so attachCall can bind it to the connection made with it.
            unboundSdpObserver = this;
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Before attachCall binds it, the observer falls back to the active
                    // connection.
                    PeerConnection target = pc != null ? pc : peerConnection;
                    if (target == null) {
                        return;
                    }
                    // Makes the coming onSetSuccess count as a local set, so it reports this
                    // description.
                    awaitingLocalSdp = true;
                    target.setLocalDescription(sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnection target = pc != null ? pc : peerConnection;
                    if (target == null) {
                        return;
                    }
                    int callId = target.getCallId();
                    // Local set: report the description with the state it was made in, then move
                    // on. An OFFER made in NOTIHNG, UPDATE or PUSH becomes SENDING_OFFER, any
                    // ANSWER becomes UPDATE, and an offer in another state such as LOCAL_HOLD or
                    // RENEGOTIATE keeps it.
                    if (awaitingLocalSdp) {
                        awaitingLocalSdp = false;
                        PeerConnection.CallState state = target.getCallState();
                        SessionDescription local = target.getLocalDescription();
                        events.onLocalDescription(callId, state, local);
                        if (local.type == SessionDescription.Type.OFFER
                                && (state == PeerConnection.CallState.NOTIHNG || state == PeerConnection.CallState.UPDATE
                                || state == PeerConnection.CallState.PUSH)) {
                            target.setCallState(PeerConnection.CallState.SENDING_OFFER);
                        } else if (local.type == SessionDescription.Type.ANSWER) {
                            target.setCallState(PeerConnection.CallState.UPDATE);
                        }
                        // Waiters fire for the state read before the change; an answer made in
                        // ANSWERING runs the ANSWERING waiters though the call is now in UPDATE.
                        fireStateWaiters(state);
                    } else if (target.getRemoteDescription() != null
                            && target.getRemoteDescription().type == SessionDescription.Type.ANSWER
                            && target.getCallState() == PeerConnection.CallState.SENDING_OFFER) {
                        // Remote set: an ANSWER arriving while SENDING_OFFER ends the exchange and
                        // returns the call to UPDATE.
                        target.setCallState(PeerConnection.CallState.UPDATE);
                    }
                    SessionDescription remote = target.getRemoteDescription();
                    boolean localHold = target.getCallState() == PeerConnection.CallState.LOCAL_HOLD;
                    boolean remoteHold = remote != null && (remote.description.contains("a=sendonly")
                            || remote.description.contains("a=inactive"));
                    // Sent after every successful set, local or remote, with the same hold test as
                    // handleCallState.
                    events.onSessionStateChanged(remote != null, callId, localHold, remoteHold);
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures are only logged; the call state is left as it was.
            logError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            logError("setSDP error: " + error);
        }
    }
}
