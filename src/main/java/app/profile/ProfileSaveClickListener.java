/*
 * Click listener that calls DetailsActivity.notifyRefresh for its activity, then opens that
 * activity's date picker.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.DetailsActivity;

public class ProfileSaveClickListener implements View.OnClickListener {

	public final DetailsActivity activity;

	public ProfileSaveClickListener(DetailsActivity detailsActivity) {
		this.activity = detailsActivity;
	}

	@Override
	public void onClick(View v) {
		DetailsActivity.notifyRefresh(activity);
		activity.showDatePicker();
	}

}
