/*
 * Forwards clicks on its view to the profile activity's static secondary-click handler with the
 * activity it was constructed with, in the same way as `ProfileEditClickListener`; the clicked
 * view is not passed on.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.MyProfileActivity;

public class ProfileSecondaryClickListener implements View.OnClickListener {

    public final MyProfileActivity myProfileActivity;

    public ProfileSecondaryClickListener(MyProfileActivity myProfileActivity) {
        this.myProfileActivity = myProfileActivity;
    }

    @Override
    public void onClick(View view) {
        MyProfileActivity.onSecondaryClicked(myProfileActivity);
    }
}
