/*
 * Receives each location fix delivered to a registered listener.
 */
package app.map.places;

import android.location.Location;

public interface LocationCallback {
	public void onLocation(Location location);
}
