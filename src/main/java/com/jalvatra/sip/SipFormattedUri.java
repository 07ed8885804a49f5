package com.jalvatra.sip;

import android.os.Parcel;

/**
 * A copy of a SipUri with its external flag fixed, as the call and event code hands it around.
 */
public class SipFormattedUri extends SipUri {

    public SipFormattedUri(SipUri uri, boolean external) {
        super(uri.user, uri.host, uri.port, uri.displayName, uri.transport);
        this.normalizedNumber = uri.normalizedNumber;
        this.external = external;
    }

    public SipFormattedUri(Parcel in) {
        super(in);
    }

    public static SipFormattedUri from(SipUri uri, boolean external) {
        return new SipFormattedUri(uri, external);
    }

    public static final Creator<SipFormattedUri> CREATOR = new Creator<SipFormattedUri>() {

        public SipFormattedUri createFromParcel(Parcel in) {
            return new SipFormattedUri(in);
        }

        public SipFormattedUri[] newArray(int size) {
            return new SipFormattedUri[size];
        }
    };
}
