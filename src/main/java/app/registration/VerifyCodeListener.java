/*
 * Handles the send-code button. It accepts the typed verification code only if it parses to a
 * number from 1000 to 9999. A valid code moves the state machine to state 9, shows a progress
 * dialog and starts step two on the second presenter with the selected number. An invalid one puts
 * an error on the code field.
 */
package app.registration;

import android.app.ProgressDialog;
import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

public class VerifyCodeListener implements View.OnClickListener
{
    public final RegistrationFragment fragment;

    public VerifyCodeListener(RegistrationFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        String code = fragment.verificationCodeField.getText().toString();

        int codeInt = 0;
        try
        {
            // Any parse failure leaves codeInt at 0, which fails the range check. Leading zeros
            // drop out, so "0123" parses to 123 and is rejected.
            codeInt = Integer.parseInt(code);
        }
        catch (Exception e)
        {
        }
        boolean valid = (codeInt >= 1000 && codeInt <= 9999);

        if (valid)
        {
            fragment.stateMachine.applyState(9);

            RegistrationNumber number = new RegistrationNumber(fragment.getSelectedIso(), fragment.getSelectedPrefix(), fragment.getPreparedNumber());

            ProgressDialog show = ProgressDialog.show(fragment.activity, fragment.getText(R.string.profile_progress_title), fragment.getText(R.string.please_wait));
            // Stored on the fragment so that other code can reach the open dialog.
            fragment.progressDialog = show;
            // The original text is sent, not the parsed number.
            fragment.presenter2.startStepTwo(number, code, fragment.isUpdatePhoneNumber, "");
        }
        else
        {
            fragment.verificationCodeField.setError(fragment.getText(R.string.registration_invalid_verification_code));
        }
    }
}
