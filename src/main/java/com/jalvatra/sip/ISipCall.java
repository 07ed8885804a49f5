/*
 * Declares a Parcelable SIP call type with a checked exception built from a message or a cause.
 */
package com.jalvatra.sip;

import android.os.Parcelable;

public interface ISipCall extends Parcelable {
    class SipCallException extends Exception {
        public SipCallException(String message) { super(message); }
        public SipCallException(Exception cause) { super(cause); }
    }
}
