/*
 * Click listener that starts DetailsActivity from MyProfileActivity with startActivityForResult
 * and request code 6, so the result returns to MyProfileActivity's onActivityResult under that
 * code.
 */
package app.profile;

import android.content.Intent;
import android.view.View;

import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;

public class OpenDetailsClickListener implements View.OnClickListener {

	public final MyProfileActivity activity;

	public OpenDetailsClickListener(MyProfileActivity myProfileActivity) {
		this.activity = myProfileActivity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, DetailsActivity.class);
		activity.startActivityForResult(intent, 6);
	}

}
