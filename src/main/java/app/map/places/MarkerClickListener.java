/*
 * Redraws and selects a clicked marker. A place marker scrolls the nearby list to its row; any
 * other marker fetches an address if its snippet is empty.
 */
package app.map.places;

import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import unique.packagename.features.geolocation.MapActivity;

public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
	public final MapActivity activity;

	public MarkerClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		activity.presenter.refreshMarker(marker);
		activity.markerSelector.put(marker, true);

		if (marker.getTag() != null) {
			Place place = (Place) marker.getTag();

			activity.nearbyList.setVisibility(View.VISIBLE);
			PlaceListAdapter adapter = activity.nearbyAdapter;
			int columnPos = -1;
			// The last matching row wins; with no match the scroll target stays -1.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.places.get(i).equals(place))
					columnPos = i;
			}
			activity.nearbyList.smoothScrollToPosition(columnPos);
		} else {
			if (TextUtils.isEmpty(marker.getSnippet())) {
				activity.fetchAddressForMarker(marker);
			}
		}

		// Returning false keeps the map's default behaviour of centring on the marker and opening
		// its info window.
		return false;
	}
}
