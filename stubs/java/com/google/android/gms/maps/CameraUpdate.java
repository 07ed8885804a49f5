// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK for Android; the served
// library needs Google Play services). A camera move, applied by GoogleMap to its camera and view
// size. Made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
