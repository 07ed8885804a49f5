// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK for Android;
// the served library needs Google Play services). Names a marker image: a drawable resource id or
// a bitmap. Nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
