/*
 * Focus listener for the login field. When focus leaves a numeric login, it moves the country
 * spinner to the country matching the typed number, and it validates non-empty text as an email.
 * When focus is gained, it refreshes the fragment's state.
 */
package app.registration.listeners;

import android.view.View;

import registration.ui.CountryLookup;
import app.contacts.StringUtil;
import unique.packagename.registration.id.LoginFragment;

public class LoginFocusListener implements View.OnFocusChangeListener {
	public final LoginFragment fragment;

	public LoginFocusListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus && LoginFragment.isLoginNumeric(this.fragment)) {
			LoginFragment fragment = this.fragment;
			CountryLookup.Country countryForNumber = fragment.findCountryForNumber(fragment.getLoginText());
			// If no country matches the number, the spinner keeps its current selection.
			if (countryForNumber != null) {
				int posAfterPrefix = fragment.findCountryIndex(countryForNumber.getPrefixDigits());
				// The second argument asks for the change to be animated.
				fragment.countrySpinner.setSelection(posAfterPrefix, true);
			}

		}
		if (!hasFocus && !StringUtil.isEmptyString(this.fragment.loginInput.getText().toString())) {
			// Runs for numeric text too; the result is ignored, so only the call's effect on the
			// fragment matters.
			this.fragment.isEmailValid();
		}
		if (v.hasFocus()) {
			LoginFragment.refreshState(this.fragment);
		}
	}
}
