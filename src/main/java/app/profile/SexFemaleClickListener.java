package app.profile;

import android.view.View;

import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.UserProfileEntry;

public class SexFemaleClickListener implements View.OnClickListener {

	public final DetailsActivity activity;

	public SexFemaleClickListener(DetailsActivity detailsActivity) {
		this.activity = detailsActivity;
	}

	/**
	 * Writes "f" through the activity's editor (so finish() uploads it) and commits at once,
	 * bypassing setSex. Then it refreshes the label and closes the
	 * popup that SexPopupOpener opened.
	 */
	@Override
	public void onClick(View v) {
		PreferencesProfileEditor editor = (PreferencesProfileEditor) activity.getEditor();
		editor.editor.putString(UserProfileEntry.SEX.name(), "f");
		editor.editor.commit();
		activity.updateSexText();
		activity.popup.dismiss();
	}

}
