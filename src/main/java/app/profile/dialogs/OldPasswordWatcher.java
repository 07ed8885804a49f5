/*
 * Shows a live minimum-length error on the old-password field of a PasswordDialog while the user
 * types, writing to oldPasswordLayout. PasswordDialog attaches it in both modes, though it makes
 * that field visible explicitly only when changing a password.
 */
package app.profile.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import com.netlive.pbx.R;

public class OldPasswordWatcher implements TextWatcher {

    public final PasswordDialog dialog;

    // ============================================================================

    public OldPasswordWatcher(final PasswordDialog dialog)
    {
        this.dialog = dialog;
    }

    // ============================================================================

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        // With three characters typed, the error shows the length "3". Six or more characters
        // clear the error and disable it.
        if (s.length() >=0 && s.length() < 6) {
            dialog.oldPasswordLayout.setError(dialog.activity.getString(R.string.dialog_pass_min_length, String.valueOf(s.length())));
            dialog.oldPasswordLayout.setErrorEnabled(true);
        }
        else {
            dialog.oldPasswordLayout.setError(null);
            dialog.oldPasswordLayout.setErrorEnabled(false);

        }
    }

    @Override
    public void afterTextChanged(final Editable s)
    {
    }
}
