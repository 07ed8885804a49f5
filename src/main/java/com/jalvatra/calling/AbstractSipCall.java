/*
 * Holds the shared state of one SIP call: id, remote uri, direction type, state code, video flags,
 * traffic counters, and connect and disconnect times. Subclasses supply makeCall, accept and end,
 * and move the call through setState, which stamps times and then calls the onStateChanged hook.
 * The state codes are the ones stateName maps, from 0 for IDLE to 7 for TRANSFERING. A call can
 * also be rebuilt from a Parcel, which reads fields in the order writeToParcel writes them.
 */
package com.jalvatra.calling;

import android.os.Parcel;

import common.util.log.Logger;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Calendar;

public abstract class AbstractSipCall implements ISipCall {
    public int callId;
    public SipFormattedUri uri;
    public int callType;

    public int state;
    /**
     * Set when the state reaches 5 and never cleared, so it still marks a once-confirmed call
     * after it moves to 6; isConfirmed checks the current state instead.
     */
    public boolean confirmed;

    public boolean localVideo;
    public boolean remoteVideo;

    public long txBytes = 0;
    public long rxBytes = 0;
    public long txPackets = 0;
    public long rxPackets = 0;
    public boolean videoRequested;
    public boolean onHold;
    public long connectTime;
    public long disconnectTime;

    public int mediaMode;
    /** The SIP status code of the last state change (e.g. 486, 200). */
    public int statusCode;

    public AbstractSipCall(int mode) {
        // call type 0 starts in EARLY (3), every other type in IDLE (0)
        if (mode == 0) {
            state = 3;
        } else {
            state = 0;
        }

        callType = mode;
        onHold = false;

        Calendar.getInstance().getTimeInMillis();
        connectTime = 0;
        disconnectTime = 0;
    }

    public void setOnHold(boolean onHold) throws ISipCall.SipCallException {
        if (this.onHold != onHold) {
            this.onHold = onHold;
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeating a state neither restamps the times
     * nor fires onStateChanged. Entering 5 stamps connectTime and sets confirmed; entering 6
     * stamps disconnectTime.
     */
    public void setState(int state) {
        if (this.state != state) {
            int oldState = this.state;
            this.state = state;
            if (this.state == 5) {
                this.connectTime = Calendar.getInstance().getTimeInMillis();
                this.confirmed = true;
            } else if (this.state == 6) {
                this.disconnectTime = Calendar.getInstance().getTimeInMillis();
            }
            onStateChanged(oldState, this.state);
        }
    }

    /**
     * Hook run after each actual state change with the old and new codes; the base version only
     * logs them.
     */
    public void onStateChanged(int oldState, int newState) {
        Logger.ErrorLogger.debug(String.format("AbstractSipCall onStateChanged %s->%s", stateName(oldState), stateName(newState)));
    }

    /**
     * Whole seconds, truncated. Example: connect at 10000 ms and disconnect at 75500 ms gives
     * 65500 / 1000 = 65. A call still connected is measured up to the current time, and one never
     * connected gives 0.
     */
    public int getDuration() {
        if (connectTime != 0) {
            if (disconnectTime != 0) {
                return (int) ((disconnectTime - connectTime) / 1000);
            } else {
                return (int) ((Calendar.getInstance().getTimeInMillis() - connectTime) / 1000);
            }
        }

        return 0;
    }

    public boolean isConfirmed() {
        return state == 5;
    }

    public boolean isDisconnected() {
        return state == 6;
    }

    /**
     * Call types 0 and 2 (a push call) are incoming; an outgoing call is type 1.
     */
    public boolean isIncoming() {
        return callType == 0 || callType == 2;
    }

    public boolean isEarly() {
        return state == 3;
    }

    public abstract int makeCall() throws ISipCall.SipCallException;

    public abstract int accept(boolean videoEnabled);

    public abstract void end();

    public boolean isRemoteVideo() {
        return remoteVideo;
    }

    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "CALLING";
            case 2:
                return "INCOMING";
            case 3:
                return "EARLY";
            case 4:
                return "CONNECTING";
            case 5:
                return "CONFIRMED";
            case 6:
                return "DISCONNECTED";
            case 7:
                return "TRANSFERING";
            case 0:
                return "IDLE";
        }

        // Any code outside 0 to 7 falls through to this marker.
        return "INVALID!!!";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SipCall(");
        sb.append("number=").append(uri);
        sb.append(" state=").append(stateName(state));
        sb.append(")");
        return sb.toString();
    }


    /**
     * Reads callId, state, uri, callType and videoRequested in writeToParcel order; every other
     * field keeps its default, so times and counters start at 0.
     */
    public AbstractSipCall(Parcel in) {

        callId = in.readInt();
        state = in.readInt();
        uri = in.readParcelable(SipFormattedUri.class.getClassLoader());

        callType = in.readInt();

        videoRequested = (in.readByte() != 0);


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(state);
        dest.writeParcelable(uri, flags);
        dest.writeInt(callType);
        dest.writeByte((byte) ((videoRequested) ? 1 : 0));
    }

}
