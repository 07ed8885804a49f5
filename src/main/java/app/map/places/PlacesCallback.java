/*
 * Receives the places parsed by a finished fetch, which may be an empty list.
 */
package app.map.places;

import java.util.List;

public interface PlacesCallback {
	void onPlacesLoaded(List<Place> places);
}
