// Stand-in for com.facebook.android.AsyncFacebookRunner (old Facebook Android SDK). Plain stand-in:
// it holds the session and runs no requests.
package com.facebook.android;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }
}
