// Stand-in for com.facebook.android.Facebook (the old Facebook Android SDK session class; the served
// SDK no longer has it and needs the Facebook service). Plain stand-in: it answers as a user who is
// not logged in, whatever token is stored.
package com.facebook.android;

public class Facebook {
    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long timestampInMsec) {
        accessExpires = timestampInMsec;
    }

    /** No Facebook service is reachable, so no session is ever valid. */
    public boolean isSessionValid() {
        return false;
    }
}
