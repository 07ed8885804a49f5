/*
 * Turns the keyboard's Go action on a text field into a click on the fragment's send-code button,
 * so both routes run the same handler. Returning true consumes the action; any other action
 * returns false for default handling.
 */
package app.registration;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.registration.number.RegistrationFragment;

public class SubmitEditorListener implements TextView.OnEditorActionListener
{
    public final RegistrationFragment fragment;

    public SubmitEditorListener(RegistrationFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        if ((actionId == EditorInfo.IME_ACTION_GO))
        {
            fragment.sendCodeButton.performClick();
            return(true);
        }
        return(false);
    }
}
