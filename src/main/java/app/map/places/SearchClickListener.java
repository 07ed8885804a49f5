/*
 * Runs the search for the current field text at once by replacing any pending search message 1
 * with one sent without delay.
 */
package app.map.places;

import android.os.Message;
import android.view.View;

import unique.packagename.features.geolocation.MapActivity;

public class SearchClickListener implements View.OnClickListener {
	public final MapActivity activity;

	public SearchClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.handler.removeMessages(1);
		Message msg = activity.handler.obtainMessage(1, activity.searchField.getText());
		activity.handler.sendMessageDelayed(msg, 0);
	}
}
