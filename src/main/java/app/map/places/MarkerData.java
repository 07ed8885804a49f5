/*
 * Serializable coordinates and title of one marker; the constructor takes longitude before
 * latitude.
 */
package app.map.places;

import java.io.Serializable;

public class MarkerData implements Serializable {
	public double longitude;
	public double latitude;
	public String title;
	
	public MarkerData(double longitude, double latitude, String title) {
		super();
		this.longitude = longitude;
		this.latitude = latitude;
		this.title = title;
	}
	
	
}
