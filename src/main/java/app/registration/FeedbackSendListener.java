/*
 * Dialog callback that sends feedback for one registration number. On confirm it passes the
 * number, the fragment's device identifier and the entered email to the second presenter, then
 * closes the dialog; cancelling does nothing.
 */
package app.registration;

import android.content.DialogInterface;

import registration.ui.DialogCallback;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

public class FeedbackSendListener implements DialogCallback
{
    public final RegistrationFragment fragment;
    public final RegistrationNumber number;

    public FeedbackSendListener(RegistrationFragment fragment, RegistrationNumber number)
    {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public void onConfirm(DialogInterface dialog, Object... data)
    {
        // The email must be the first data item: a non-String there throws ClassCastException, and
        // an empty array throws ArrayIndexOutOfBoundsException.
        String email = (String) data[0];

        this.fragment.presenter2.sendFeedback(this.number.preparedNumber, this.fragment.deviceIdentifier, email);

        // The dialog is closed right after the send call returns.
        dialog.cancel();
    }

    @Override
    public void onCancel()
    {
        // No operations
    }
}
