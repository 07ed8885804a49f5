/*
 * Lets the keyboard's action key submit the registration form by clicking the fragment's next
 * button.
 */
package app.registration.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.registration.id.RegistrationFragment;

public class SubmitEditorActionListener implements TextView.OnEditorActionListener {

    public final RegistrationFragment fragment;

    public SubmitEditorActionListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the send, done and go IME actions submit the form
        if (actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO) {
            // Returning false leaves other actions, such as next, to the framework's default
            // handling.
            return false;
        }
        // performClick runs the next button's own click listener, so keyboard and button submits
        // share one path.
        this.fragment.nextButton.performClick();
        return true;
    }

}
