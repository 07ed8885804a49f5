/*
 * Shows the password-changed message on the profile screen; `changePassword` posts it to the UI
 * thread after a 200 reply.
 */
package app.profile;

import com.netlive.pbx.R;

import unique.packagename.features.profile.MyProfileActivity;

public class PasswordChangedRunnable implements Runnable {

    public final PasswordUiUpdater owner;

    public PasswordChangedRunnable(PasswordUiUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MyProfileActivity.showMessage(owner.activity, owner.activity.getString(R.string.password_changed));
    }
}
