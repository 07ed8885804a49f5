// Stand-in for com.google.android.gms.common.api.Result (Google Play services base; the served
// library needs the Play services host app).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
