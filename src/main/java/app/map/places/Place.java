/*
 * Plain holder for one nearby place as parsed by PlacesFetchTask and listed by PlaceListAdapter.
 */
package app.map.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
	public String vicinity;
	public String name;
	public LatLng location;
	public String placeId;
	public String url;
	public String iconUrl;

	public void setUrl(String url) {
		this.url = url;
	}

}
