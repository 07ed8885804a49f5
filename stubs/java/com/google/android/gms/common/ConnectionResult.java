// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base; the served
// library needs the Play services host app). Only the members the app calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
