// Stand-in for com.google.android.gms.common.api.Status (Google Play services base; the served
// library needs the Play services host app). Code 0 is success. Only the members the app calls.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
