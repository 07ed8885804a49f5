/*
 * Handles OK in the set-password mode of a PasswordDialog. The new password must pass
 * PushUtils.hasMinimumLength and equal its confirmation; it then goes to listener.changeNumber and
 * the dialog closes. Errors appear on the confirmation layout, and no old password is read.
 */
package app.profile.dialogs;

import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;

public class SetPasswordClickListener implements View.OnClickListener {

    public final PasswordDialog dialog;

    // ============================================================================

    public SetPasswordClickListener(final PasswordDialog dialog)
    {
        this.dialog = dialog;

    }

    // ============================================================================

    @Override
    public void onClick(final View v)
    {
        final String passwordText = dialog.passwordField.getText().toString();
        final String confirmText  = dialog.confirmField.getText().toString();


        // Length is checked first, so a short password shows the requirement hint rather than a
        // mismatch message.
        if (!PushUtils.hasMinimumLength(passwordText)){
            dialog.confirmLayout.setError(PasswordDialog.getPasswordHint(dialog));
            return;
        }

        if (dialog.passwordsMatch(passwordText, confirmText)) {
            dialog.listener.changeNumber(passwordText);
            dialog.dismiss();
        }
        else {
            dialog.confirmLayout.setError(dialog.activity.getString(R.string.passwords_mismatch));
        }
    }
}
