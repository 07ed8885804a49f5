/*
 * Toggles a marker's selected flag when its info window is clicked and redraws the marker. It then
 * moves the camera to the marker's edit-mode position and refreshes the view once that position is
 * the camera target.
 */
package app.map.places;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import common.util.log.Logger;
import unique.packagename.features.geolocation.MapActivity;

public class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
	public final MapActivity activity;

	public InfoWindowClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		if (activity.markerSelector == null) {
			Logger.ErrorLogger.error("Marker shouldn't be null!");
			activity.markerSelector = activity.new MarkerMap<Marker, Boolean>();
		}
		// A marker with no entry yields null, so it counts as not visible and is stored as true.
		boolean wasInfoWindowVisiable = Boolean.TRUE.equals(activity.markerSelector.get(marker));
		Logger.ErrorLogger.info("MapActivity: wasInfoWindowVisiable: " + wasInfoWindowVisiable);

		activity.markerSelector.put(marker, !wasInfoWindowVisiable);
		activity.presenter.refreshMarker(marker);

		LatLng position = marker.getPosition();
		LatLng newPosition = activity.getEditModePosition(position);
		CameraPosition cameraPosition = activity.map.getCameraPosition();
		// This is an exact LatLng comparison; when the camera already sits on that point, no
		// animation runs.
		boolean savedViewReached = newPosition.equals(cameraPosition.target);
		if (savedViewReached) {
			activity.presenter.refreshView();
		} else {
			// The view refreshes only when the animation finishes; a cancelled animation leaves it
			// unrefreshed.
			activity.map.animateCamera(CameraUpdateFactory.newLatLng(activity.getEditModePosition(position)), new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					activity.presenter.refreshView();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}
}
