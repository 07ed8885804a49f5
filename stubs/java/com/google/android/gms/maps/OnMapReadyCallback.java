// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK for Android; the
// served library needs Google Play services and its renderer).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
