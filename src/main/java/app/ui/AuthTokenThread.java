/*
 * Fetches an auth token for one account on this thread and acts on the outcome. An empty token is
 * only logged. A non-empty token with valid stored settings schedules a contacts check on the
 * activity, and otherwise the account is removed and the activity reset. Failures of the token
 * request are logged and swallowed.
 */
package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import unique.packagename.Main;

public class AuthTokenThread extends Thread
{
	public final Account account;
	public final Main activity;
	
	public AuthTokenThread(Main act, Account acc) {
		super();
		activity = act;
		account = acc;
	}
	
	@Override
	public void run() {
	    AccountManager am = AccountManager.get(activity);
	    // No activity, callback or handler is passed, so the framework opens no prompt, and a
	    // request that needs user input returns an intent instead of a token, which arrives below
	    // as an empty token.
	    AccountManagerFuture<Bundle> future = am.getAuthToken(account, "", null, null, null, null);
	    try {
			// getResult blocks until the request ends, which is why this runs on its own thread
			// and not the main one.
			Bundle result = future.getResult();
		    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
		    if (TextUtils.isEmpty(token)) {
		    	Log.w("Main","getAuthToken empty token!");
		    } else if (Main.checkStoredSettings(activity)) {
            	activity.scheduleContactsCheck();
		    } else {
		    	activity.removeAccountAndReset(account);
		    }
		} catch (OperationCanceledException e) {
			Log.e("Main","OperationCanceledException",e);
		} catch (IOException e) {
			Log.e("Main","IOException",e);
		} catch (AuthenticatorException e) {
			Log.e("Main","AuthenticatorException",e);
		}
	}

}
