/*
 * Collects every marker known to markerSelector, whether flagged true or false, into
 * position-and-title records and finishes the activity with them.
 */
package app.map.places;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedList;
import java.util.Set;

import unique.packagename.features.geolocation.MapActivity;

public class SaveMarkersClickListener implements View.OnClickListener {
	public final MapActivity activity;

	public SaveMarkersClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// An empty map still finishes the activity, with an empty list.
		Set<Marker> markersKeySet = activity.markerSelector.keySet();
		LinkedList<MarkerData> markersData = new LinkedList<MarkerData>();
		for (Marker markerEntry : markersKeySet) {
			LatLng position = markerEntry.getPosition();
			String title = markerEntry.getTitle();

			// MarkerData takes longitude first, which matches the argument order here.
			MarkerData markerData = new MarkerData(position.longitude, position.latitude, title);

			markersData.add(markerData);
		}

		activity.finishWithMarkers(markersData, null);
	}
}
