// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK for Android; the served
// library needs Google Play services). Holds the flags; nothing is drawn. Only the members the app
// calls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
