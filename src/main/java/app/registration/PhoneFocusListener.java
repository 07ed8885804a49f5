/*
 * Watches focus on a view of the fragment. While the state machine is in state 10, it moves it
 * back to state 1 and reports code 1 to the fragment's listener.
 */
package app.registration;

import android.view.View;

import unique.packagename.registration.number.RegistrationFragment;

public class PhoneFocusListener implements View.OnFocusChangeListener {
    public final RegistrationFragment fragment;

    public PhoneFocusListener(RegistrationFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        RegistrationFragment.RegistrationStateMachine stateMachine = fragment.stateMachine;

        // isFocused is not checked, so this fires on gaining and on losing focus alike.
        if (stateMachine.state == 10) {
            stateMachine.applyState(1);
            fragment.listener.onCode(1);
        }
    }
}
