/*
 * After `changeNumber` gets a 200 reply, shows the success message and moves the password field
 * into the state `PasswordFieldRunnable` gives for a set password: masked placeholder text,
 * password input type and a set-state click listener.
 */
package app.profile;

import android.text.InputType;

import com.netlive.pbx.R;

import unique.packagename.features.profile.MyProfileActivity;

public class PasswordSetSuccessRunnable implements Runnable {

    public final PasswordUiUpdater owner;

    public PasswordSetSuccessRunnable(PasswordUiUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MyProfileActivity.showMessage(owner.activity, owner.activity.getString(R.string.password_set_success));
        owner.activity.passwordField.setText("******");
        owner.activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        owner.activity.passwordField.setOnClickListener(owner.activity.createPasswordClickListener(/*passwordSet=*/true));
    }
}
