// Stand-in for com.google.android.gms.common.api.ResultCallback (Google Play services base; the
// served library needs the Play services host app).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
