package com.jalvatra.calling;

import android.os.Parcel;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

/**
 * A call to a group conference (user "88881" + group id). It behaves as a SipCall; the call log
 * skips it.
 */
public class ConferenceCall extends SipCall {

    public ConferenceCall(int id, SipUri uri, Contact contact, int direction, boolean videoRequested) {
        super(id, uri, contact, direction, videoRequested);
    }

    public ConferenceCall(Parcel in) {
        super(in);
    }

    public String getGroupId() {
        return uri.getUser().substring("88881".length());
    }

    @Override
    public String toString() {
        return "Conference" + super.toString();
    }

    public static final Creator<ConferenceCall> CREATOR = new Creator<ConferenceCall>() {
        public ConferenceCall createFromParcel(Parcel in) {
            return new ConferenceCall(in);
        }

        public ConferenceCall[] newArray(int size) {
            return new ConferenceCall[size];
        }
    };
}
