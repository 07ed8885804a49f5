/*
 * Spinner listener for DetailsActivity. A selection stores its position in the activity's
 * countryIndex and calls refreshCountry, while clearing the selection resets countryIndex to 0
 * without a refresh.
 */
package app.profile;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.profile.DetailsActivity;

public class GenderSpinnerListener implements AdapterView.OnItemSelectedListener {

	public final DetailsActivity activity;

	public GenderSpinnerListener(DetailsActivity detailsActivity) {
		this.activity = detailsActivity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.countryIndex = position;
		activity.refreshCountry();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		activity.countryIndex = 0;
	}

}
