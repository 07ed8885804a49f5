// Stand-in for com.google.android.gms.location.places.GeoDataApi (Google Places API for Android,
// part of Play services; the served library needs the Play services host app). Only the members the
// app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface GeoDataApi {
    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);
}
