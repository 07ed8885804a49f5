// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK for Android; the
// served library needs Google Play services). Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, GoogleMap.clampZoom(zoom)));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(cameraPosition.target, GoogleMap.clampZoom(cameraPosition.zoom)));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in width x height pixels less
     * the padding on each side (Web Mercator, 256 px tiles).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate((current, w, h) -> {
            double dx = Math.abs(Projection.worldX(bounds.northeast.longitude)
                    - Projection.worldX(bounds.southwest.longitude));
            double dy = Math.abs(Projection.worldY(bounds.northeast.latitude)
                    - Projection.worldY(bounds.southwest.latitude));
            double zoomX = dx == 0 ? GoogleMap.MAX_ZOOM
                    : Math.log(Math.max(1, width - 2 * padding) / dx) / Math.log(2);
            double zoomY = dy == 0 ? GoogleMap.MAX_ZOOM
                    : Math.log(Math.max(1, height - 2 * padding) / dy) / Math.log(2);
            double centerY = (Projection.worldY(bounds.northeast.latitude)
                    + Projection.worldY(bounds.southwest.latitude)) / 2;
            LatLng center = new LatLng(Projection.latitude(centerY), bounds.getCenter().longitude);
            return new CameraPosition(center, GoogleMap.clampZoom((float) Math.min(zoomX, zoomY)));
        });
    }
}
