package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import contacts.sync.ContactsSyncAdapter;

/**
 * Service to handle contacts sync. It instantiates the sync adapter and returns its
 * IBinder.
 */
public class ContactsSyncService extends Service
{
	public static final Object	lock		= new Object();
	public static ContactsSyncAdapter	syncAdapter	= null;

	@Override
	public void onCreate()
	{
		// The adapter is static and shared by every instance; the lock makes sure only the first
		// onCreate builds it.
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Uses the shared adapter set in onCreate, which always runs before onBind.
		return syncAdapter.getSyncAdapterBinder();
	}
}
