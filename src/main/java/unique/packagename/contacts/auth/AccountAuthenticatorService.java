/*
 * Android service that creates an AccountHelper in onCreate and hands that helper's binder to each
 * client that binds.
 */
package unique.packagename.contacts.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.contacts.auth.AccountHelper;

public class AccountAuthenticatorService extends Service
{
	public AccountHelper	authenticator;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Relies on onCreate having run first, which Android does before onBind.
		return authenticator.getIBinder();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		authenticator = new AccountHelper(this);
	}
}
