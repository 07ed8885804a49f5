// Stand-in for com.google.android.gms.location.places.Place (Google Places API for Android, part of
// Play services; the served library needs the Play services host app). Only the members the app
// calls.
package com.google.android.gms.location.places;

import android.net.Uri;

public interface Place {
    CharSequence getName();

    Uri getWebsiteUri();
}
