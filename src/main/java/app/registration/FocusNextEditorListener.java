/*
 * Maps the keyboard's Next action on a text field to a click on the fragment's register button, so
 * both routes run the same handler. Returning true consumes that action; any other action returns
 * false, so default handling still runs.
 */
package app.registration;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.registration.number.RegistrationFragment;

public class FocusNextEditorListener implements TextView.OnEditorActionListener
{
    public final RegistrationFragment fragment;

    public FocusNextEditorListener(RegistrationFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        if ((actionId == EditorInfo.IME_ACTION_NEXT))
        {
            fragment.registerButton.performClick();
            return(true);
        }

        return(false);
    }
}
