/*
 * Shows the message that the new password equals the old one; `DidOfferProvider.changePassword`
 * posts it to the UI thread when the server answers 439.
 */
package app.profile;

import com.netlive.pbx.R;

import unique.packagename.features.profile.MyProfileActivity;

public class NewPasswordSameRunnable implements Runnable {

    public final PasswordUiUpdater owner;

    public NewPasswordSameRunnable(PasswordUiUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MyProfileActivity.showMessage(owner.activity, owner.activity.getString(R.string.new_password_equals_old_error));
    }
}
