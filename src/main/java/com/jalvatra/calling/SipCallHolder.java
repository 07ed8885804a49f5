/*
 * Tracks active calls in a map keyed by call id and reports changes to a signaling listener.
 * Lookups by uri cast each stored call to AbstractSipCall, and media changes and id moves update
 * the stored call before the listener is notified. classifyCall turns a finished call into an
 * event type, which notifyCallEvent uses to build and save a call history record.
 */
package com.jalvatra.calling;

import android.content.Context;
import android.util.Log;

import app.rtc.RtcSignaling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;

public class SipCallHolder {
    public HashMap<Integer, ISipCall> calls = new HashMap<>();
    public RtcSignaling.SignalingEvents listener;

    public SipCallHolder(RtcSignaling.SignalingEvents listener) {
        this.listener = listener;
    }

    public enum MediaType {
        AUDIO,
        VIDEO_LOCAL,
        VIDEO_REMOTE
    }

    public ISipCall getCall(int id) {
        return calls.get(id);
    }

    public ISipCall findCall(SipUri uri) {

        // Linear scan in HashMap order, so when several calls share a uri, which one is returned
        // is not fixed; null when none matches.
        for (ISipCall call : calls.values()) {
            if (((AbstractSipCall) call).uri.equals(uri)) {
                return call;
            }
        }

        return null;
    }

    public void setMediaState(SipUri uri, MediaType mediaType, boolean enabled) {
        ISipCall call = findCall(uri);
        if (call != null) {
            // AUDIO changes no flag but still notifies the listener; an unknown uri notifies
            // nothing.
            switch (mediaType) {
                case AUDIO:
                    break;
                case VIDEO_LOCAL:
                    ((AbstractSipCall) call).localVideo = enabled;
                    break;
                case VIDEO_REMOTE:
                    ((AbstractSipCall) call).remoteVideo = enabled;
                    break;
            }
            listener.onCallMediaStateChanged(call);
        }
    }

    public void relocateCallId(int oldId, int newId) {
        // The entry moves only if oldId is present; a call already stored under newId is replaced
        // by put.
        ISipCall call = calls.remove(oldId);
        if (call != null) {
            String message = "relocateCallId old:" + oldId + " newCallId:" + newId;
            calls.put(newId, call);
            listener.onCallIdChanged(oldId, newId);
        } else {
            Log.w("DirectRTCClient", "relocateCallId failed! from old:" + oldId + " newCallId:" + newId);
        }
    }


    /**
     * Returns 0 for outgoing. An incoming call gives 1 if it ever reached state 5, since confirmed
     * stays set after disconnect, and 2 otherwise.
     */
    public final int classifyCall(ISipCall call) {
        AbstractSipCall abstractSipCall = ((AbstractSipCall) call);
        boolean wasIncoming = abstractSipCall.isIncoming();
        int eventType;
        if (wasIncoming) {
            if (!abstractSipCall.confirmed) {
                eventType = 2;
            } else {
                eventType = 1;
            }
        } else {
            eventType = 0;
        }
        return eventType;
    }

    public final void notifyCallEvent(ISipCall call, int eventType, Context context) {

        // Calls whose uri user part starts with this prefix produce no record.
        if (!((AbstractSipCall) call).uri.getUser().startsWith("88881")) {
            EventData event;
            // Only event type 2 is created with the last argument true.
            if (eventType == 2) {
                event = new CallEventData(((AbstractSipCall) call).uri, eventType, ((AbstractSipCall) call).getDuration(), true);
            } else {
                event = new CallEventData(((AbstractSipCall) call).uri, eventType, ((AbstractSipCall) call).getDuration(), false);
            }

            // This cast requires the call to be a SipCall; without a contact, the thread is named
            // from the event's display name.
            Contact c = ((SipCall) call).contact;
            if (c != null) {
                event.thread = ThreadData.fromContact(event, c);
            } else {
                event.thread = new ThreadData(event, event.getDisplayName());
            }

            if (((AbstractSipCall) call).uri.external) {
                event.paid = true;
            }

            // Records the sum of sent and received bytes, and clears the error message and process
            // timestamp before saving.
            event.transferredBytes = ((AbstractSipCall) call).txBytes + ((AbstractSipCall) call).rxBytes;
            event.errorMessage = "";
            event.processTimestamp = 0;

            event.saveToDatabase(context, true);
        }
    }
}
