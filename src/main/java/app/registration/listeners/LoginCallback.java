/*
 * Lists the results of an id-based register or login, as RegistrationRequester reports them, on
 * top of RegistrationActions. LoginFragmentCallback turns each of them into a change on the login
 * screen.
 */
package app.registration.listeners;

import registration.ui.RegistrationActions;
import unique.packagename.registration.number.RegistrationNumber;

public interface LoginCallback extends RegistrationActions {
	void onUsedVippieId(String username);
	void onWaitingForActivation(String username, String password);
	/**
	 * The third argument is filled with the profile's phone, and code and extra hold the server's
	 * "ext" value and the typed password.
	 */
	void onAccount(String username, String password, String phone, RegistrationNumber number, String code, String extra);
	void onWrongEmail(String email);
	void onUsedEmail(String email);
	void onNotActivated();
	void onEnd();
	void onStart();
	void onTooManyDevices();
	void onWrongUserPass();
}
