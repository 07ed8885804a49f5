/*
 * Configures the profile's password field on the UI thread once `loadDidNumbers` learns whether a
 * password exists. The click listener is always replaced with one built for that state. A set
 * password shows a masked placeholder in password input mode, while an unset one only gets a hint.
 */
package app.profile;

import android.text.InputType;

import com.netlive.pbx.R;

public class PasswordFieldRunnable implements Runnable {

    public final PasswordUiUpdater owner;
    public final boolean passwordSet;

    public PasswordFieldRunnable(PasswordUiUpdater owner, boolean passwordSet) {
        this.owner = owner;
        this.passwordSet = passwordSet;
    }

    @Override
    public void run() {
        owner.activity.passwordField.setOnClickListener(owner.activity.createPasswordClickListener(passwordSet));
        if (passwordSet) {
            owner.activity.passwordField.setText("******");
            owner.activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            owner.activity.passwordField.setHint(R.string.set_password);
        }
    }
}
