/*
 * Deletes the marker being edited. It removes the marker from the map, and when the host is the
 * map activity it also sets the fragment's state to 0 and drops the marker's stored state.
 */
package app.map.places;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import unique.packagename.features.geolocation.EditMarkerTitleFragment;
import unique.packagename.features.geolocation.MapActivity;

public class DeleteMarkerClickListener implements View.OnClickListener {
	public Activity activity;
	public final EditMarkerTitleFragment fragment;

	public DeleteMarkerClickListener(EditMarkerTitleFragment fragment) {
		this.fragment = fragment;
		activity = fragment.getActivity();
	}

	@Override
	public void onClick(View v) {
		Marker marker = fragment.marker;
		if (marker != null) {
			marker.remove();
			final Activity act = activity;
			if (act instanceof MapActivity) {
				MapActivity activity = (MapActivity) act;
				activity.changeFragmentState(fragment.fragment, 0);
				activity.removeMarkerState(fragment.marker);
			}
			// Clearing the field makes later clicks do nothing until a marker is set again.
			fragment.marker = null;
		}

	}
}
