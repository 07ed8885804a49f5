/*
 * Shows a live minimum-length error on the confirmation field of a PasswordDialog while the user
 * types; PasswordDialog registers it on that field's EditText. Only onTextChanged acts.
 */
package app.profile.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import com.netlive.pbx.R;

public class ConfirmPasswordWatcher  implements TextWatcher {

    public final PasswordDialog dialog;

    // ============================================================================

    public ConfirmPasswordWatcher(final PasswordDialog dialog)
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

        // Below six characters the message is formatted with the current length: typing a fourth
        // character passes "4". At six or more, the error is cleared and its space disabled.
        if (s.length() >=0 && s.length() < 6){
            dialog.confirmLayout.setError(dialog.activity.getString(R.string.dialog_pass_min_length,String.valueOf(s.length())));
            dialog.confirmLayout.setErrorEnabled(true);
        }else{
            dialog.confirmLayout.setError(null);
            dialog.confirmLayout.setErrorEnabled(false);

        }
    }

    @Override
    public void afterTextChanged(final Editable s)
    {

    }
}
