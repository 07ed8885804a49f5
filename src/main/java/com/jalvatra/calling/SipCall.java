/*
 * Concrete SIP call that carries the matched contact and hands call actions to SipService by call
 * id. The constructor picks the uri form and starting video flag from the direction. makeCall
 * stores the id the service assigns, and accept, setOnHold and end act on that id. The contact is
 * parceled after the base fields.
 */
package com.jalvatra.calling;

import android.os.Parcel;

import common.util.log.Logger;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import app.sipservice.SipService;

public class SipCall extends AbstractSipCall {

    public Contact contact;

    public SipCall(int id, SipUri uri, Contact contact, int direction, boolean videoRequested) {
        super(direction);
        this.contact = contact;
        callId = id;

        // Direction 0 wraps the uri together with its external flag; any other direction converts
        // it with toFormattedUri. Only direction 1 starts with localVideo equal to the video
        // request.
        if (direction != 0) {
            this.uri = uri.toFormattedUri();
        } else {
            this.uri = new SipFormattedUri(uri, uri.external);
        }

        this.videoRequested = videoRequested;
        if (direction == 1) {
            localVideo = videoRequested;
        }
    }

    @Override
    public void setOnHold(boolean onHold) throws ISipCall.SipCallException {
        // The service is told first; the onHold flag changes only if that call returns normally,
        // and any exception is wrapped in SipCallException.
        if (this.onHold != onHold) {
            try {
                SipService.setCallMuted(callId, onHold);

                super.setOnHold(onHold);
            } catch (Exception e) {
                throw new ISipCall.SipCallException(e);
            }
        }
    }

    @Override
    public int makeCall() throws ISipCall.SipCallException {
        int id;
        try {
            Logger.ErrorLogger.debug("SipCall making " + toString());

            // callId is overwritten with the returned id before the sign check, so a negative id
            // stays stored when the exception below is thrown.
            id = SipService.makeCall(uri, videoRequested, false);
            callId = id;
            Logger.ErrorLogger.info("SipCall - makeCall - assigned call id: " + id);

        } catch (Exception e) {
            throw new ISipCall.SipCallException(e);
        }

        if (id < 0) {
            throw new ISipCall.SipCallException("PJSipCall: id < 0");
        }

        return id;
    }

    @Override
    public int accept(boolean videoEnabled) {
        Logger.ErrorLogger.debug("SipCall accepting with video:" + videoEnabled + " call:" + this);
        // Both video flags are set only when the call requested video and the caller enables it.
        // Only an incoming call is passed to the service; a disconnected or outgoing call leaves
        // ret at 0. A service result of -11 is returned as is; any other result returns callId.
        int ret = 0;
        if (!isDisconnected()) {
            if (videoRequested && videoEnabled) {
                localVideo = true;
                remoteVideo = true;
            }

            if (isIncoming()) {
                ret = SipService.acceptCall(callId, videoEnabled);
            }
        }
        if (ret == -11) {
            return -11;
        }

        return callId;
    }

    @Override
    public void end() {
        Logger.ErrorLogger.debug("SipCall ending " + toString());

        // An incoming call that is neither disconnected nor confirmed is rejected. Otherwise the
        // state moves to 6 first, which stamps disconnectTime, and then the service hangs up.
        if (isIncoming() && !isDisconnected() && !isConfirmed()) {
            SipService.rejectCall(callId);
        } else {
            setState(6);
            SipService.hangUp(callId);
        }
    }

    @Override
    public String toString() {
        return String.format("SipCall uri: %s id: %d state: %s type: %d, isVideoRequested: %b", uri, callId, stateName(state), callType, videoRequested);
    }


    public static final Creator<SipCall> CREATOR = new Creator() {

        public SipCall createFromParcel(Parcel in) {
            return new SipCall(in);
        }

        public SipCall[] newArray(int size) {
            return new SipCall[size];
        }
    };


    /**
     * Reads the base fields and then the contact, matching the order writeToParcel uses below.
     */
    public SipCall(Parcel in) {
        super(in);
        contact = in.readParcelable(Contact.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(state);
        dest.writeParcelable(uri, flags);
        dest.writeInt(callType);
        dest.writeByte((byte) ((videoRequested) ? 1 : 0));
        dest.writeParcelable(contact, flags);
    }
}
