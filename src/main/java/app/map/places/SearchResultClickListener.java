/*
 * When a suggestion is picked, clears the search state, records the chosen entry and moves the
 * camera to that address's coordinates.
 */
package app.map.places;

import android.location.Address;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.LatLng;

import unique.packagename.features.geolocation.MapActivity;

public class SearchResultClickListener implements AdapterView.OnItemClickListener {
	public final MapActivity activity;

	public SearchResultClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MapActivity.resetSearchState(activity);

		// The address and the stored entry are both read at the same position, so the adapter's
		// address list and its items must stay in the same order.
		final Address address = activity.addressAdapter.addresses.get(position);
		// Storing selectedAddress stops SearchTextWatcher from searching again for this same text.
		activity.selectedAddress = activity.addressAdapter.getItem(position);
		final LatLng location = new LatLng(address.getLatitude(), address.getLongitude());
		activity.animateToLocation(location);
	}
}
