/*
 * Shows a live minimum-length error on the new-password field of a PasswordDialog as the user
 * types. It is one of three near-identical watchers, this one writing to passwordLayout.
 */
package app.profile.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import com.netlive.pbx.R;

public class PasswordMinLengthWatcher  implements TextWatcher {

    public final PasswordDialog dialog;

    // ============================================================================

    public PasswordMinLengthWatcher(final PasswordDialog dialog)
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
        // Six is the threshold, the same number getPasswordHint formats into its hint. Five
        // characters show the message with "5"; six clear it.
        if (s.length() >=0 && s.length() < 6){
            dialog.passwordLayout.setError(dialog.activity.getString(R.string.dialog_pass_min_length,String.valueOf(s.length())));
            dialog.passwordLayout.setErrorEnabled(true);
        }else{
            dialog.passwordLayout.setError(null);
            dialog.passwordLayout.setErrorEnabled(false);

        }

    }

    @Override
    public void afterTextChanged(final Editable s) {


    }
}
