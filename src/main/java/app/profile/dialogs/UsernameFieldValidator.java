/*
 * Validates a username typed into a SetVippieIdDialog. isValid asks PushUtils.validateUsername for
 * a message id and stores the formatted message in errorMessage. onInvalid displays the message
 * isValid last stored and disables OK, while onValid clears the error and enables OK.
 */
package app.profile.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import app.util3.ValidatingTextWatcher;
import com.netlive.pbx.R;

import app.contacts.StringUtil;

import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;

public class UsernameFieldValidator extends ValidatingTextWatcher {

    public final SetVippieIdDialog dialog;

    public UsernameFieldValidator(SetVippieIdDialog dialog, Context context) {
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
        dialog.valueLayout.setError(errorMessage);

        dialog.okButton.setEnabled(false);
    }

    @Override
    public void onValid() {
        dialog.valueLayout.setError(null);
        dialog.valueLayout.setErrorEnabled(false);

        dialog.okButton.setEnabled(true);
    }

    @Override
    public boolean isValid(String s) {
        // Empty input is invalid and clears errorMessage, so no earlier message is shown.
        if (StringUtil.isEmptyString(s)) {
            errorMessage = null;
            return false;
        }
        else {
            final int msgId = PushUtils.validateUsername(s);
            // Only set_username_msg_username_correct counts as valid; any other id is an error,
            // and its text is still stored.
            final boolean valid = R.string.set_username_msg_username_correct == msgId;
            String app_name = dialog.activity.getString(org.webrtc.R.string.app_name);

            // The app name is passed twice as a format argument, so a message can use it in up to
            // two places. The message is stored even for a valid name, though onValid does not
            // display it.
            errorMessage = dialog.activity.getString(msgId, app_name, app_name);

            return valid;
        }

    }


    @Override
    public int getValidColor() {
        return Color.BLACK;
    }

}
