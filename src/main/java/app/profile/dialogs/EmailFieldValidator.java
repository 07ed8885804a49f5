/*
 * Validates the email typed into a SetEmailDialog through the ValidatingTextWatcher callbacks.
 * isValid decides with PushUtils.isValidEmail. onInvalid and onValid show or clear the error and
 * disable or enable the dialog's OK button, so the dialog cannot be confirmed while the text fails
 * the check.
 */
package app.profile.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import app.util3.ValidatingTextWatcher;
import com.netlive.pbx.R;

import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;

public class EmailFieldValidator extends ValidatingTextWatcher {

    public final SetEmailDialog dialog;

    public EmailFieldValidator(SetEmailDialog dialog, Context context) {
        super(context);
        this.dialog = dialog;
    }

    @Override
    public EditText getEditText() {
        return dialog.valueField;
    }

    @Override
    public void onInvalid() {
        dialog.valueLayout.setErrorEnabled(true);
        dialog.valueLayout.setError(dialog.activity.getString(R.string.my_profile_set_email_error));
        dialog.okButton.setEnabled(false);
    }

    /**
     * The error text is cleared before the error area is disabled, the reverse of the order
     * onInvalid uses to show it.
     */
    @Override
    public void onValid() {
        dialog.valueLayout.setError(null);
        dialog.valueLayout.setErrorEnabled(false);
        dialog.okButton.setEnabled(true);
    }

    /**
     * The field's text is passed as given, so how empty input is judged rests on
     * PushUtils.isValidEmail.
     */
    @Override
    public boolean isValid(String s) {
        return PushUtils.isValidEmail(s);
    }

    @Override
    public int getValidColor() {
        return Color.BLACK;
    }

}
