/*
 * Copies the edited text onto the fragment's marker as its title on every keystroke, and redraws
 * the info window when it is open, so the shown title follows the typing.
 */
package app.map.places;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.gms.maps.model.Marker;

import unique.packagename.features.geolocation.EditMarkerTitleFragment;

public class MarkerTitleWatcher implements TextWatcher {
	public final EditMarkerTitleFragment fragment;

	public MarkerTitleWatcher(EditMarkerTitleFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// With no marker set, typing changes nothing.
		if (fragment.marker != null) {
			fragment.marker.setTitle(s.toString());

			if (fragment.marker.isInfoWindowShown()) {
				fragment.refreshInfoWindow(fragment.marker);
			}
		}
	}
}
