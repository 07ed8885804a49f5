package app.map.places;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import core.util.logging.Logger.ErrorLogger;
import unique.packagename.features.geolocation.MapActivity;

public class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
	public final MapActivity activity;

	public InfoWindowClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		if (activity.infoWindowStates == null) {
			ErrorLogger.error("Marker shouldn't be null!");
			// Recreates the state map so the lookup below has something to read.
			activity.infoWindowStates = activity.new InfoWindowStates<Marker, Boolean>();
		}
		boolean wasInfoWindowVisiable = activity.infoWindowStates.get(marker);
		ErrorLogger.info("MapActivity: wasInfoWindowVisiable: " + wasInfoWindowVisiable);

		// Each click flips the stored info window state for this marker.
		activity.infoWindowStates.put(marker, !wasInfoWindowVisiable);
		activity.presenter.refreshMarker(marker);

		LatLng position = marker.getPosition();
		LatLng newPosition = MapActivity.adjustPosition(activity, position);
		CameraPosition cameraPosition = activity.map.getCameraPosition();
		// If the camera already sits on the adjusted target, the view refreshes at once. Otherwise
		// it refreshes after the animation finishes, and not at all if the animation is cancelled.
		boolean savedViewReached = newPosition.equals(cameraPosition.target);
		if (savedViewReached) {
			activity.presenter.refreshView();
		} else {
			activity.map.animateCamera(CameraUpdateFactory.newLatLng(MapActivity.adjustPosition(activity, position)), new GoogleMap.CancelableCallback() {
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
