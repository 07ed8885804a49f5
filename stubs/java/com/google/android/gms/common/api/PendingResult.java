// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base; the
// served library needs the Play services host app). Holds a result that is already there; the
// callback gets it on the main thread, after the current message, as with the real one.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
