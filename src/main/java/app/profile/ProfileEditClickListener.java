/*
 * Forwards any click on its view to the profile activity's static edit handler, passing the
 * activity it was built with; the clicked view itself is not passed on.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.MyProfileActivity;

public class ProfileEditClickListener implements View.OnClickListener {

    public final MyProfileActivity myProfileActivity;

    public ProfileEditClickListener(MyProfileActivity myProfileActivity) {
        this.myProfileActivity = myProfileActivity;
    }

    @Override
    public void onClick(View view) {
        MyProfileActivity.onEditClicked(myProfileActivity);
    }
}
