/*
 * Closes the map activity when the dialog it is attached to is cancelled, for example by the back
 * key.
 */
package app.map.places;

import android.content.DialogInterface;

import unique.packagename.features.geolocation.MapActivity;

public class CancelListener implements DialogInterface.OnCancelListener {
	public final MapActivity activity;

	public CancelListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
