/*
 * Validates the change-password form of a PasswordDialog when its OK button is pressed. On success
 * it hands the old and new password to the dialog's listener and closes the dialog. The checks run
 * in order and stop at the first failure, whose message is shown on the confirmation field's
 * layout.
 */
package app.profile.dialogs;

import android.view.View;

import com.netlive.pbx.R;

import app.contacts.StringUtil;

import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;

public class ChangePasswordClickListener implements View.OnClickListener {

    public final PasswordDialog dialog;

    // ============================================================================

    public ChangePasswordClickListener(final PasswordDialog dialog)
    {
        this.dialog = dialog;


    }

    // ============================================================================

    @Override
    public void onClick(final View v)
    {
        final String oldPassword      = dialog.oldPasswordField.getText().toString();
        final String passwordText     = dialog.passwordField.getText().toString();
        final String confirmText      = dialog.confirmField.getText().toString();


        // The checks run in this order: old password empty, new password empty, new password
        // rejected by PushUtils.hasMinimumLength, confirmation empty, then mismatch. Only the
        // first failing check's message is shown.
        if (StringUtil.isEmptyString(oldPassword)) {
            dialog.confirmLayout.setError(dialog.activity.getString(R.string.please_enter_your_old_password));
            return;
        }
        else if (StringUtil.isEmptyString(passwordText)){
            dialog.confirmLayout.setError(dialog.activity.getString(R.string.new_password_field_cannot_be_blank_));
            return;
        }else if (!PushUtils.hasMinimumLength(passwordText)){
            dialog.confirmLayout.setError(PasswordDialog.getPasswordHint(dialog));
            return;

        }else if (StringUtil.isEmptyString(confirmText) ){
            dialog.confirmLayout.setError(dialog.activity.getString(R.string.new_password_field_cannot_be_blank_));
            return;
        }else
            if (dialog.passwordsMatch(passwordText, confirmText)) {
            dialog.listener.changePassword( oldPassword, passwordText);
            dialog.dismiss();
        }
        else {
            dialog.confirmLayout.setError(dialog.activity.getString(R.string.new_passwords_mismatch));
        }
    }
}
