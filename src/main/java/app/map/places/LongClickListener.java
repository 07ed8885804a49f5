/*
 * Forwards each long press on the map, with its geographic position, to the activity's map-click
 * handling; nothing else happens here.
 */
package app.map.places;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import unique.packagename.features.geolocation.MapActivity;

public class LongClickListener implements GoogleMap.OnMapLongClickListener {
	public final MapActivity activity;

	public LongClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMapLongClick(LatLng position) {
		activity.handleMapClick(position);
	}
}
