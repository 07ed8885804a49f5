/*
 * Watches the events content URI and, once a burst of changes settles, processes dirty events
 * whose subtype is not 0 on a background looper thread. start wires the thread, handler and
 * observer together. The observer only schedules message 1, and the handler does the work. It
 * sends each row to the factory chosen by its type and subtype. Then, if the account records that
 * its first full sync finished, it starts the events sync service.
 */
package app.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Date;

import app.core.contacts.auth.AccountHelper;
import app.events.groupchat.EventFactoryRegistry;
import app.events.sync2.EventsSyncService;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

public class EventSyncManager
{
	public static boolean started = false;

	public static SyncHandler handler;
	public static SyncObserver observer;
	
	public static void start(Context context)
	{
		// Calls after the first return without doing anything, since started is never cleared.
		if (!started) {
			started = true;
			HandlerThread thread = new HandlerThread("EventsService", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();

			final Looper looper = thread.getLooper();

			handler = new SyncHandler(looper, context.getApplicationContext());
			
			observer = new SyncObserver(handler);

			final Uri eventsUri = EventsContract.EventsColumns.eventsUri;
			
			ContentResolver resolver = context.getContentResolver();
			resolver.registerContentObserver(eventsUri, true, observer);
		}
	}

	public static class SyncHandler extends Handler
	{
		public Context context;

		public SyncHandler(Looper looper, Context context)
		{
			super(looper);

			this.context = context;
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			
			// processes the dirty events whose subtype is not 0
			if (msg.what == 1) {
				Date now = new Date();
				ContentResolver contentResolver = context.getContentResolver();
				// process_timestamp is compared with the current time in milliseconds, so a row
				// with a later process_timestamp is skipped until that time passes. Deleted rows
				// must also have deleted above -1.
				String select = "dirty > 0 AND (process_timestamp is null OR process_timestamp < ?) AND deleted>-1 AND subtype!=0";
				String[] selectArgs = {Long.toString(now.getTime())};
				Cursor dirtyEvents = contentResolver.query(EventsContract.EventsColumns.eventsThreadUri, EventsContract.EventsColumns.eventsWithThreadsProjection, select, selectArgs, null);
				if (dirtyEvents != null) {
					if (dirtyEvents.getCount() > 0) {

						while (dirtyEvents.moveToNext()) {
							// Columns 6 and 7 of eventsWithThreadsProjection supply the type and
							// subtype used to pick the factory.
							IEventFactory eventFactory = EventFactoryRegistry.getFactory(dirtyEvents.getInt(6), dirtyEvents.getInt(7));
							if (eventFactory == null) {
								// With no factory, the row is only logged and then saved with
								// errorMessage cleared and processTimestamp 0.
								EventData eventData = new EventData(dirtyEvents);
								Log.w("EventsService", "cannot bind a factory to type:" + dirtyEvents.getInt(6) + " and subtype:" + dirtyEvents.getInt(7) + " data:" + eventData);
								eventData.errorMessage = "";
								eventData.processTimestamp = 0;
								eventData.saveToDatabase(context, true);
							} else {
								EventData eventData = eventFactory.fromCursor(dirtyEvents);
								String toString = "process event:" + eventData;
								// Incoming events go to notifyEvent, all others to removeEvent.
								if (eventData.isIncoming()) {
									eventFactory.notifyEvent(context, eventData);
								} else {
									eventFactory.removeEvent(context, eventData);
								}
							}
						}

					}
					dirtyEvents.close();
				}
				Account account = AccountHelper.getAccount(context);
				if (account != null) {
					AccountManager am = AccountManager.get(context);
					// The follow-up sync starts only when this account's user data value is
					// exactly the string true. It runs even when the query returned no rows or no
					// cursor.
					String firstTime = am.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED");
					if("true".equals(firstTime)){
						EventsSyncService.startEventsSync(context);
					}
				}

			}
		}
	}

	public static class SyncObserver extends ContentObserver
	{
		public SyncObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			String toString = "onChange:" + selfChange;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			// The pending message is dropped before a new one is posted, which debounces: changes
			// closer than 500 ms apart give a single pass, 500 ms after the last one.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 500L);
		}
	}


}
