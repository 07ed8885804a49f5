/*
 * Bridges the call screen's WebRTC session with the SIP stack. Stack broadcasts reach
 * SipEventsReceiver, which updates the AbstractSipCall objects in callRegistry and reports to
 * events; screen requests go the other way, with SIP operations queued on sipExecutor. SDP travels
 * in INFO messages: outgoing SDP waits in pendingLocalSdp while a call's id is negative, incoming
 * SDP waits in pendingRemoteSdp until state 5, and awaitingAnswer decides whether a body is an
 * offer or an answer. The registry and pending collections are guarded by the callRegistry lock.
 */
package com.jalvatra.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.rtc.CallConnectTask;
import app.rtc.RtcSignaling;
import app.sipservice.SipService;
import app.util3.AppConfig;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.sip.ParkingSipCall;

/**
 * The SIP side of the call screen. It keeps the screen's calls (SipCallHolder), turns the SIP
 * stack's call-state, media-state, video-mode and INFO broadcasts into SignalingEvents, places and
 * answers calls through SipService, and carries SDP in INFO bodies (application/sdp), since no
 * SIP call of the wrapper carries it. A remote SDP is handed to the screen once its call is
 * confirmed, as a 200 OK would carry it; finished calls are written to the call log.
 */
public class SipRTCClient {
    private static final String TAG = "DirectRTCClient";
    public static final String SDP_MIME = "application/sdp";

    /** Remote SDPs that came before a call screen listened, by remote user. */
    public static final Map<String, String> earlyRemoteSdp = new ConcurrentHashMap<String, String>();
    /**
     * watchRemoteOffers registers it at most once per process, and nothing here unregisters it, so
     * it keeps filling earlyRemoteSdp after any instance disconnects.
     */
    private static BroadcastReceiver earlySdpReceiver;

    public final Context context;
    public final RtcSignaling.SignalingEvents events;
    public final RtcSignaling.SignalingEvents callEvents;
    public final SipCallHolder callRegistry;
    /**
     * A single thread, so accepts, ends, transfers and INFO sends run one at a time, in the order
     * queued, and never on the caller's thread.
     */
    public final ExecutorService sipExecutor = Executors.newSingleThreadExecutor();
    /** Our SDP not yet sent because its call has no id yet. */
    public final Map<Integer, SessionDescription> pendingLocalSdp = new HashMap<Integer, SessionDescription>();
    /** Remote SDP held until its call is confirmed. */
    public final Map<Integer, SessionDescriptionParser> pendingRemoteSdp = new HashMap<Integer, SessionDescriptionParser>();
    /** Calls whose last SDP sent was an offer still waiting for its answer. */
    public final Set<Integer> awaitingAnswer = new HashSet<Integer>();
    /**
     * Identity hash codes of calls already written to the call log. A call reached by both a
     * state-6 event and disconnect is therefore logged once.
     */
    public final Set<Integer> logged = new HashSet<Integer>();
    public final BroadcastReceiver receiver = new SipEventsReceiver();
    /**
     * disconnect clears this flag, so a second disconnect does nothing.
     */
    public boolean connected;

    public SipRTCClient(Context context, RtcSignaling.SignalingEvents events) {
        // The application context outlives any activity passed in; the receiver registration and
        // the call log both use it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.events = events;
        this.callRegistry = new SipCallHolder(events);
        // answerCall reports id changes through callEvents rather than events, so that
        // RelocatingEvents moves the call and its held SDP to the new id.
        this.callEvents = new RelocatingEvents();
        // The static watcher also hears SIP_INFO_MSG, so one INFO can reach both receivers.
        // onRemoteSdp drops the early copy for any call it handles.
        watchRemoteOffers(this.context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.netlive.pbx.CALLSTATE_CHANGED");
        filter.addAction("com.netlive.pbx.MEDIASTATE_CHANGED");
        filter.addAction("com.netlive.pbx.VIDEOMODE_CHANGED");
        filter.addAction("com.netlive.pbx.INTENT_REMOTE_VIDEO_OFFER");
        filter.addAction("com.netlive.pbx.SIP_INFO_MSG");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
        connected = true;
    }

    /** Starts keeping remote SDP that arrives before a call screen exists (an incoming call's offer). */
    public static synchronized void watchRemoteOffers(Context context) {
        // Synchronized, with a null check, so at most one early receiver exists per process; a
        // null context registers nothing.
        if (earlySdpReceiver == null && context != null) {
            earlySdpReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
                    String uri = intent.getStringExtra("EXTRA_URI");
                    // Every SDP body begins with the version line "v=0", which tells SDP INFO
                    // bodies apart from other INFO text. The latest body per user replaces any
                    // earlier one.
                    if (body != null && body.startsWith("v=0") && uri != null) {
                        earlyRemoteSdp.put(userKey(SipUri.parse(uri)), body);
                    }
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(earlySdpReceiver,
                    new IntentFilter("com.netlive.pbx.SIP_INFO_MSG"));
        }
    }

    // ---------------------------------------------------------------- calls

    /** The remote user as SIP sends it: an external caller's number gets a "+" on the call screen. */
    static String userKey(SipUri uri) {
        String user = uri.getUser();
        // For example, "+123" and "123" both give "123", so early SDP and calls match whether or
        // not the plus was added.
        return user.startsWith("+") ? user.substring(1) : user;
    }

    public SipCallHolder getCallRegistry() {
        return callRegistry;
    }

    /** A new call is refused when its id is already taken, an incoming call has no id, or two calls are up. */
    public boolean canCreateCall(int callId, int callType) {
        // Reads and writes of calls and of the pending collections are made under this lock.
        synchronized (callRegistry) {
            if (callId >= 0 && callRegistry.calls.containsKey(callId)) {
                return false;
            }
            // callType 0 is incoming. An incoming call must already have a stack id, while an
            // outgoing one may still be negative because it is dialled later.
            if (callType == 0 && callId < 0) {
                return false;
            }
            // At most two calls: with one call up the answer is true, and with two it is false
            // whatever the id.
            return callRegistry.calls.size() < 2;
        }
    }

    /** Adds the call and starts its media session: outgoing and pushed calls offer; an incoming call's offer waits for accept and it rings. */
    public void addCall(SipCall call) {
        synchronized (callRegistry) {
            callRegistry.calls.put(call.callId, call);
        }
        // The screen hears of the call before its session parameters, and outside the lock.
        events.onNewCall(call);
        boolean incoming = call.callType == 0;
        SessionDescriptionParser offer = null;
        if (incoming) {
            // An incoming call's offer may have arrived by INFO before this client existed. It is
            // taken out of the early map and parked as an OFFER until the call is confirmed.
            String sdp = earlyRemoteSdp.remove(userKey(call.uri));
            if (sdp != null) {
                offer = parse(sdp, call.callId, SessionDescription.Type.OFFER);
                synchronized (callRegistry) {
                    pendingRemoteSdp.put(call.callId, offer);
                }
            }
        }
        // !incoming is true for every call that is not incoming, the side that makes the offer.
        // The call id fills two parameters, and the uri's external flag is passed on.
        RtcSignaling.SignalingParameters params = new RtcSignaling.SignalingParameters(AppConfig.iceServers,
                !incoming, call.callId, call.callId, call.videoRequested, null, call.uri.external);
        events.onConnectedToRoom(params);
        if (incoming) {
            // the stack's call starts in EARLY (3): its screen rings from the start
            events.onCallStateChanged(call, 0, call.state, call.videoRequested);
        }
    }

    public AbstractSipCall findCall(int callId) {
        synchronized (callRegistry) {
            return (AbstractSipCall) callRegistry.getCall(callId);
        }
    }

    public int getCallState(int callId) {
        AbstractSipCall call = findCall(callId);
        // A call not in the registry reads as 6, the state a failed or finished call is set to, so
        // callers treat it as gone.
        return call == null ? 6 : call.state;
    }

    public boolean isOnHold(int callId) {
        AbstractSipCall call = findCall(callId);
        return call != null && call.onHold;
    }

    public List<SipUri> getRemoteUris() {
        List<SipUri> uris = new ArrayList<SipUri>();
        synchronized (callRegistry) {
            for (ISipCall c : callRegistry.calls.values()) {
                uris.add(((AbstractSipCall) c).uri);
            }
        }
        return uris;
    }

    public Map<SipUri, Integer> getCallsByUri() {
        Map<SipUri, Integer> map = new LinkedHashMap<SipUri, Integer>();
        synchronized (callRegistry) {
            for (Map.Entry<Integer, ISipCall> e : callRegistry.calls.entrySet()) {
                // LinkedHashMap keeps the registry's iteration order; each value is the call's id.
                map.put(((AbstractSipCall) e.getValue()).uri, e.getKey());
            }
        }
        return map;
    }

    public boolean hasCallWithUri(SipUri uri) {
        synchronized (callRegistry) {
            for (ISipCall c : callRegistry.calls.values()) {
                AbstractSipCall call = (AbstractSipCall) c;
                // Only the user part is compared and disconnected calls are skipped, so a new call
                // to a user whose last call has just ended is not blocked.
                if (!call.isDisconnected() && call.uri.getUser().equals(uri.getUser())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Accepts the call (200); a pushed call is dialled here and gets its id. */
    public void answerCall(final int callId, final boolean video) {
        final AbstractSipCall call = findCall(callId);
        if (call == null) {
            return;
        }
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // For a ParkingSipCall, a non-negative result other than callId is the id the
                // stack assigned on dialling (for example, -1 becomes 4), and callEvents moves the
                // call to it. A result of -11 is only logged.
                int result = call.accept(video);
                if (call instanceof ParkingSipCall && result >= 0 && result != callId) {
                    callEvents.onCallIdChanged(callId, result);
                } else if (result == -11) {
                    Log.w(TAG, "accept failed for call " + callId);
                }
            }
        });
    }

    public void rejectCall(final int callId) {
        final AbstractSipCall call = findCall(callId);
        // The call is looked up now. If none is registered, the stack is still asked to reject the
        // raw id, so an unregistered call can be refused.
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (call != null) {
                    call.end();
                } else {
                    SipService.rejectCall(callId);
                }
            }
        });
    }

    public void transferCall(final int callId, final SipUri to) {
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SipService.transferCall(callId, to);
                AbstractSipCall call = findCall(callId);
                if (call != null) {
                    // After the stack is asked to transfer, the local call is set to state 7 and
                    // the screen is told through onCallTransferred.
                    call.setState(7);
                }
                events.onCallTransferred(callId);
            }
        });
    }

    public void updateCallVideo(int callId, boolean enabled) {
        AbstractSipCall call = findCall(callId);
        if (call != null) {
            // Only the local video flag changes; unlike acceptVideo, videoRequested is left as it
            // was.
            callRegistry.setMediaState(call.uri, SipCallHolder.MediaType.VIDEO_LOCAL, enabled);
        }
    }

    /** Takes the remote video offer: video goes both ways. */
    public void acceptVideo(int callId, boolean accept) {
        AbstractSipCall call = findCall(callId);
        if (call != null) {
            // Stored on the call so that later state events, which pass videoRequested, carry the
            // new value.
            call.videoRequested = accept;
            callRegistry.setMediaState(call.uri, SipCallHolder.MediaType.VIDEO_LOCAL, accept);
            callRegistry.setMediaState(call.uri, SipCallHolder.MediaType.VIDEO_REMOTE, accept);
        }
    }

    public void setRemoteVideo(int callId, boolean enabled) {
        AbstractSipCall call = findCall(callId);
        if (call != null) {
            callRegistry.setMediaState(call.uri, SipCallHolder.MediaType.VIDEO_REMOTE, enabled);
        }
    }

    // ---------------------------------------------------------------- signalling of the media session

    /** Sends our SDP in an INFO; a call not dialled yet keeps it until it has an id. */
    public void sendSessionDescription(final int callId, final SessionDescription description) {
        if (description == null || description.description == null || description.description.isEmpty()) {
            return;
        }
        final AbstractSipCall call = findCall(callId);
        if (call == null) {
            return;
        }
        // A negative id means the call is not dialled yet. The SDP waits in pendingLocalSdp, with
        // a newer one replacing it, until onCallIdChanged sends it.
        if (callId < 0) {
            synchronized (callRegistry) {
                pendingLocalSdp.put(callId, description);
            }
            return;
        }
        if (description.type == SessionDescription.Type.OFFER) {
            // An offer with a=sendonly or a=inactive puts the call on hold, and any other offer
            // takes it off, so a sendrecv resume offer clears the hold. A failure is logged and
            // the SDP is still sent.
            boolean hold = description.description.contains("a=sendonly") || description.description.contains("a=inactive");
            try {
                call.setOnHold(hold);
            } catch (ISipCall.SipCallException e) {
                Log.e(TAG, "hold " + hold + " failed for call " + callId, e);
            }
        }
        sendSdpInfo(call, description);
    }

    private void sendSdpInfo(final AbstractSipCall call, final SessionDescription description) {
        synchronized (callRegistry) {
            if (description.type == SessionDescription.Type.OFFER) {
                // After we send an offer, the peer's next SDP INFO is read as an answer; after we
                // send an answer, the next one is read as a fresh offer.
                awaitingAnswer.add(call.callId);
            } else {
                awaitingAnswer.remove(call.callId);
            }
        }
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The raw SDP goes out as the INFO body with type application/sdp, queued on
                // sipExecutor so it stays ordered with accepts and ends.
                SipService.sendInstantMessage(description.description, call.uri, SDP_MIME, "session");
            }
        });
    }

    /** The first offer is ready: dial the call if it has no id yet. */
    public void sendInvite(int callId) {
        AbstractSipCall call = findCall(callId);
        // Only an outgoing call (callType 1) that has no id yet is dialled. CallConnectTask gets
        // this client, the call and the temporary id.
        if (call != null && callId < 0 && call.callType == 1) {
            sipExecutor.execute(new CallConnectTask(this, call, callId));
        }
    }

    /** Our answer is ready; the call itself is accepted by answerCall. */
    public void sendAccept(int callId) {
        Log.d(TAG, "answer SDP ready for call " + callId);
    }

    /** An in-call update: its SDP went out in the INFO. */
    public void sendUpdate(int callId) {
        Log.d(TAG, "update sent for call " + callId);
    }

    public void sendBye(int callId) {
        final AbstractSipCall call = findCall(callId);
        // Calls already disconnected are not ended again.
        if (call != null && !call.isDisconnected()) {
            sipExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    call.end();
                }
            });
        }
    }

    /** SIP carries no trickled candidates; removals are only logged. */
    public void sendIceCandidatesRemoved(IceCandidate[] candidates) {
        Log.d(TAG, "candidates removed: " + (candidates == null ? 0 : candidates.length));
    }

    /** Ends the calls still up, logs them, and stops listening. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        // Unregistering first stops state broadcasts from changing the registry while it is
        // emptied. The calls are copied and the map cleared under the lock, then ended outside it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        List<AbstractSipCall> live = new ArrayList<AbstractSipCall>();
        synchronized (callRegistry) {
            for (ISipCall c : callRegistry.calls.values()) {
                live.add((AbstractSipCall) c);
            }
            callRegistry.calls.clear();
        }
        for (final AbstractSipCall call : live) {
            // Calls with a negative id were never dialled, so there is nothing to end, but each
            // removed call still goes through logCall.
            if (!call.isDisconnected() && call.callId >= 0) {
                call.end();
            }
            logCall(call);
        }
        // shutdown lets queued SIP tasks finish but accepts no new ones, so this client cannot be
        // reused after disconnect.
        sipExecutor.shutdown();
    }

    /** A call that could not be dialled ends as disconnected and is logged. */
    public static void handleCallFailure(SipRTCClient client, AbstractSipCall call, int callId) {
        int previous = call.state;
        // The old state is kept for the event. The call is then set to 6 and logged before it
        // leaves the registry, as a state-6 broadcast would do.
        call.setState(6);
        client.events.onCallStateChanged(call, previous, 6, true);
        client.logCall(call);
        synchronized (client.callRegistry) {
            client.callRegistry.calls.remove(callId);
        }
    }

    private void logCall(AbstractSipCall call) {
        synchronized (logged) {
            // add returns false for a call already logged, so logging happens once per call.
            // Exceptions from the log write are caught, so a teardown loop goes on.
            if (!logged.add(System.identityHashCode(call))) {
                return;
            }
        }
        try {
            callRegistry.notifyCallEvent(call, callRegistry.classifyCall(call), context);
        } catch (Exception e) {
            Log.e(TAG, "call log entry failed", e);
        }
    }

    private static SessionDescriptionParser parse(String sdp, int callId, SessionDescription.Type type) {
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp);
        // The INFO body does not say whether it is an offer or an answer, so the caller supplies
        // the type along with the call id.
        parser.setCallId(callId);
        parser.setType(type);
        return parser;
    }

    private AbstractSipCall findCallByUri(String uri) {
        // The first call whose user key matches wins, so "+123" in the INFO finds a call to "123",
        // and the reverse.
        String user = userKey(SipUri.parse(uri));
        synchronized (callRegistry) {
            for (ISipCall c : callRegistry.calls.values()) {
                AbstractSipCall call = (AbstractSipCall) c;
                if (userKey(call.uri).equals(user)) {
                    return call;
                }
            }
        }
        return null;
    }

    private void onRemoteSdp(String uri, String body) {
        AbstractSipCall call = findCallByUri(uri);
        if (call == null) {
            return;
        }
        earlyRemoteSdp.remove(userKey(call.uri));
        SessionDescriptionParser parser;
        synchronized (callRegistry) {
            // remove returns true only while our offer is outstanding; that makes this body an
            // ANSWER and clears the wait. Otherwise it is a new OFFER from the peer.
            boolean answer = awaitingAnswer.remove(call.callId);
            parser = parse(body, call.callId, answer ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER);
            // Before confirmation, the parsed SDP is parked, with a later one replacing it, and
            // onCallState hands it over when state 5 arrives.
            if (!call.isConfirmed()) {
                pendingRemoteSdp.put(call.callId, parser);
                return;
            }
        }
        events.onRemoteDescription(call.callId, parser);
    }

    private void onCallState(int callId, int state, int code) {
        AbstractSipCall call = findCall(callId);
        if (call == null) {
            return;
        }
        int previous = call.state;
        // statusCode is set before the event so listeners can read why the state changed.
        call.statusCode = code;
        call.setState(state);
        events.onCallStateChanged(call, previous, state, call.videoRequested);
        // State 5 is confirmed, so any remote SDP parked during setup is released to the screen
        // now.
        if (state == 5) {
            SessionDescriptionParser remote;
            synchronized (callRegistry) {
                remote = pendingRemoteSdp.remove(callId);
            }
            if (remote != null) {
                events.onRemoteDescription(callId, remote);
            }
        } else if (state == 6) {
            // State 6 ends the call: it is logged, then removed along with its parked remote SDP
            // and answer wait, so a reused id starts clean.
            logCall(call);
            synchronized (callRegistry) {
                callRegistry.calls.remove(callId);
                pendingRemoteSdp.remove(callId);
                awaitingAnswer.remove(callId);
            }
        }
    }

    private void onMediaState(int callId, int mediaState) {
        AbstractSipCall call = findCall(callId);
        if (call == null) {
            return;
        }
        // 2 local hold, 3 remote hold, 1 active
        if (mediaState == 2 || mediaState == 1) {
            // For example, 2 sets onHold, 1 clears it, and 3 (remote hold) leaves it as it was;
            // all three are stored in mediaMode.
            call.onHold = mediaState == 2;
        }
        call.mediaMode = mediaState;
        events.onCallUpdated(call);
    }

    /** Passes the screen's events on; a call-id change also moves the call and sends its held SDP. */
    public class RelocatingEvents implements RtcSignaling.SignalingEvents {
        @Override
        public void onConnectedToRoom(RtcSignaling.SignalingParameters params) {
            events.onConnectedToRoom(params);
        }

        @Override
        public boolean onRemoteDescription(int callId, SessionDescriptionParser parser) {
            return events.onRemoteDescription(callId, parser);
        }

        @Override
        public void onNewCall(ISipCall call) {
            events.onNewCall(call);
        }

        @Override
        public void onCallStateChanged(ISipCall call, int previousState, int state, boolean enabled) {
            events.onCallStateChanged(call, previousState, state, enabled);
        }

        @Override
        public void onCallUpdated(ISipCall call) {
            events.onCallUpdated(call);
        }

        @Override
        public void onCallMediaStateChanged(ISipCall call) {
            events.onCallMediaStateChanged(call);
        }

        @Override
        public void onCallIdChanged(int oldCallId, int newCallId) {
            SessionDescription held;
            synchronized (callRegistry) {
                // The call and any held remote SDP (with its parser's call id rewritten) and held
                // local SDP move from the temporary id to the new one. The local SDP is then sent
                // outside the lock.
                callRegistry.relocateCallId(oldCallId, newCallId);
                held = pendingLocalSdp.remove(oldCallId);
                SessionDescriptionParser remote = pendingRemoteSdp.remove(oldCallId);
                if (remote != null) {
                    remote.setCallId(newCallId);
                    pendingRemoteSdp.put(newCallId, remote);
                }
            }
            AbstractSipCall call = findCall(newCallId);
            if (held != null && call != null) {
                sendSdpInfo(call, held);
            }
        }

        @Override
        public void onCallTransferred(int callId) {
            events.onCallTransferred(callId);
        }

        @Override
        public void onVideoUpgradeRequest(int callId, boolean accept) {
            events.onVideoUpgradeRequest(callId, accept);
        }

        @Override
        public void onChannelError(String message) {
            events.onChannelError(message);
        }
    }

    public class SipEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // EXTRA_CALL_ID reads as -1 when absent; the other int extras below default to 0.
            int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if ("com.netlive.pbx.CALLSTATE_CHANGED".equals(action)) {
                onCallState(callId, intent.getIntExtra("EXTRA_CALLSTATE", 0), intent.getIntExtra("EXTRA_STATUS", 0));
            } else if ("com.netlive.pbx.MEDIASTATE_CHANGED".equals(action)) {
                onMediaState(callId, intent.getIntExtra("EXTRA_AUDIO_MEDIA_STATE", 0));
            } else if ("com.netlive.pbx.VIDEOMODE_CHANGED".equals(action)) {
                // Any non-zero extra means the peer asked for video.
                events.onVideoUpgradeRequest(callId, intent.getIntExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", 0) != 0);
            } else if ("com.netlive.pbx.INTENT_REMOTE_VIDEO_OFFER".equals(action)) {
                AbstractSipCall call = findCall(callId);
                if (call != null) {
                    // A remote video offer only flags videoRequested and refreshes the screen;
                    // acceptVideo settles it later.
                    call.videoRequested = true;
                    events.onCallUpdated(call);
                }
            } else if ("com.netlive.pbx.SIP_INFO_MSG".equals(action)) {
                String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
                String uri = intent.getStringExtra("EXTRA_URI");
                // This is the same SDP filter the early receiver uses. The matching call is found
                // by the sender's uri, not by the call id extra.
                if (body != null && body.startsWith("v=0") && uri != null) {
                    onRemoteSdp(uri, body);
                }
            }
        }
    }
}
