/*
 * Clears the search state, then turns on the map's my-location layer with the activity listening
 * for location changes.
 */
package app.map.places;

import android.view.View;

import unique.packagename.features.geolocation.MapActivity;

public class MyLocationClickListener implements View.OnClickListener {
	public final MapActivity activity;

	public MyLocationClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MapActivity.resetSearchState(activity);
		activity.map.setOnMyLocationChangeListener(activity);
		activity.map.setMyLocationEnabled(true);
	}
}
