// Stand-in for com.google.android.gms.location.places.Places (Google Places API for Android, part of
// Play services; the served library needs the Play services host app). No place details are served
// here: getPlaceById answers with a successful, empty PlaceBuffer, so callers keep what they have.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return new PendingResult<PlaceBuffer>(
                    new PlaceBuffer(new Status(0), Collections.<Place>emptyList()));
        }
    };

    private Places() {
    }
}
