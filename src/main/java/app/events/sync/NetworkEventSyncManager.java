/*
 * Processes dirty subtype-0 events, and only while the device has a connection. start creates a
 * background looper thread, a handler, a content observer on the events URI and a NetworkMonitor
 * whose listener reports reconnection. The observer and the listener both debounce into message 1.
 * The handler checks connectivity through the shared monitor, then queries the dirty rows and
 * hands each one to its factory. Afterwards it may start the events sync service.
 */
package app.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import app.core.util.network.NetworkChangeListener;
import app.core.util.network.NetworkMonitor;
import app.core.util.network.NetworkState;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

public class NetworkEventSyncManager{

	    public static boolean started = false;

	    public static NetworkSyncHandler handler;
	    public static NetworkSyncObserver observer;
	    public static NetworkMonitor networkMonitor;

	    public static void start(Context context)
	    {
	        // started is never cleared, so later calls return without creating a second thread,
	        // observer or monitor.
	        if (!started) {
	            started = true;
	            HandlerThread thread = new HandlerThread("EventsService", Process.THREAD_PRIORITY_BACKGROUND);
	            thread.start();

	            final Looper looper = thread.getLooper();

	            handler = new NetworkSyncHandler(looper, context.getApplicationContext());
		        
	            observer = new NetworkSyncObserver(handler);

	            final Uri eventsUri = EventsContract.EventsColumns.eventsUri;
	            
	            ContentResolver resolver = context.getContentResolver();
	            resolver.registerContentObserver(eventsUri, true, observer);

		        // Kept in a static field because the handler reads its cached network info on
		        // every pass.
		        networkMonitor = new NetworkMonitor(context);
		        networkMonitor.start();
		        networkMonitor.listeners.add(networkListener);

	        }
	    }

	    /**
	     * Built at class load but reads handler only when called, so handler must have been set by
	     * start before the monitor reports a change. Only a connect schedules a pass.
	     */
	    public static NetworkChangeListener networkListener = new NetworkChangeListener() {
	        @Override
	        public void onNetworkChanged(NetworkState networkState, boolean isConnected, Context context) {
	            if (isConnected) {
		            handler.removeMessages(1);
		            // Uses the same 500 ms debounce as the observer, so a reconnect and a content
		            // change close together produce a single pass.
		            handler.sendEmptyMessageDelayed(1, 500L);
	            }
	        }
	    };


	    public static class NetworkSyncHandler extends Handler
	    {
	        public Context context;

	        public NetworkSyncHandler(Looper looper, Context context)
	        {
	            super(looper);

	            this.context = context;
	        }

	        @Override
	        public void handleMessage(android.os.Message msg)
	        {
	            super.handleMessage(msg);
	            // processes the dirty events of subtype 0, only while the network is connected
	            if (msg.what == 1) {
			        NetworkMonitor monitor = networkMonitor;
			        // A message that arrives before the monitor exists is dropped, not retried.
			        if (monitor != null) {
				        NetworkInfo networkInfo = monitor.networkInfo;
				        boolean makeSync;
				        // A null cached networkInfo means no sync at all. A cached disconnected
				        // state is checked again before deciding.
				        if (networkInfo != null) {
					        if (networkInfo.isConnected()) {
						        makeSync = true;
					        } else {
						        // the cached network info is stale, read the active network again
						        monitor.networkInfo = ((ConnectivityManager) monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
						        // networkState is refreshed together with networkInfo, so the
						        // monitor's two cached values agree.
						        monitor.networkState = monitor.readNetworkState();
						        // Example: the cached info says disconnected, but the active
						        // network is now connected, so makeSync is true and the cache
						        // holds the new info.
						        makeSync = monitor.networkInfo != null && monitor.networkInfo.isConnected();
					        }
				        } else {
					        makeSync = false;
				        }

				        if (makeSync) {

							Date now = new Date();
							ContentResolver contentResolver = context.getContentResolver();
							// The filter matches the non-network manager except for subtype=0.
							// Rows whose process_timestamp is later than now wait.
							String select = "dirty > 0 AND (process_timestamp is null OR process_timestamp < ?) AND deleted>-1 AND subtype=0";
							String[] selectArgs = {Long.toString(now.getTime())};
							Cursor dirtyEvents = contentResolver.query(EventsContract.EventsColumns.eventsThreadUri, EventsContract.EventsColumns.eventsWithThreadsProjection, select, selectArgs, null);
							if (dirtyEvents != null) {
								if (dirtyEvents.getCount() > 0) {

									while (dirtyEvents.moveToNext()) {
										// Columns 6 and 7 give the type and subtype for the
										// factory lookup. A missing factory only logs and resets
										// the row's error and processTimestamp.
										IEventFactory eventFactory = EventFactoryRegistry.getFactory(dirtyEvents.getInt(6), dirtyEvents.getInt(7));
										if (eventFactory == null) {
											EventData eventData = new EventData(dirtyEvents);
											Log.w("EventsService", "cannot bind a factory to type:" + dirtyEvents.getInt(6) + " and subtype:" + dirtyEvents.getInt(7) + " data:" + eventData);
											eventData.errorMessage = "";
											eventData.processTimestamp = 0;
											eventData.saveToDatabase(context, true);
										} else {
											EventData eventData = eventFactory.fromCursor(dirtyEvents);
											String toString = "process event:" + eventData;
											// Incoming events are passed to notifyEvent, all
											// others to removeEvent, on the matched factory.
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
								// The events sync service starts only when this account's
								// first-sync value is the string true, and never while offline,
								// since the whole pass is skipped then.
								String firstTime = am.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED");
								if("true".equals(firstTime)){
									EventsSyncService.startEventsSync(context);
								}
							}
				        }
			        }

	            }
	        }
	    }

	    public static class NetworkSyncObserver extends ContentObserver
	    {
	        public NetworkSyncObserver(Handler handler)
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
	            // Removing message 1 first means a burst of changes yields one pass, 500 ms after
	            // the last change.
	            handler.removeMessages(1);
	            handler.sendEmptyMessageDelayed(1, 500L);
	        }
	    }


}
