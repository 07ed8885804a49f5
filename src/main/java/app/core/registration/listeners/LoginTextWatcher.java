package app.core.registration.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import unique.packagename.registration.id.LoginFragment;

/**
 * Shared by the login and password fields: any edit clears the errors shown on both, since they
 * described the text before the edit.
 */
public class LoginTextWatcher implements TextWatcher {
    public final LoginFragment fragment;

    public LoginTextWatcher(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.loginInput != null) {
            fragment.loginInput.setError(null);
        }
        if (fragment.passwordInput != null) {
            fragment.passwordInput.setError(null);
        }
    }
}
