/*
 * Shows the message that the old password was wrong; `changePassword` posts it to the UI thread
 * when the server replies 440.
 */
package app.profile;

import com.netlive.pbx.R;

import unique.packagename.features.profile.MyProfileActivity;

public class PasswordWrongOldRunnable implements Runnable {

    public final PasswordUiUpdater owner;

    public PasswordWrongOldRunnable(PasswordUiUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MyProfileActivity.showMessage(owner.activity, owner.activity.getString(R.string.password_wrong_old_pass));
    }
}
