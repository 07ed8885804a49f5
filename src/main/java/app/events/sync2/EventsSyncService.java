/*
 * Debounces requests for an event sync and runs them one at a time on a single background thread.
 * The first call creates the worker thread, the shared adapter and a change notifier whose
 * listener calls back here when the app comes to the foreground. Every call cancels any queued
 * sync and queues a new one 3 seconds later, so a burst of calls yields one sync.
 */
package app.events.sync2;

import android.content.Context;
import android.content.SyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.core.contacts.auth.AccountHelper;
import app.util3.change.ChangeEvent;
import app.util3.change.ChangeListener;
import app.util3.change.ChangeNotifier;

public class EventsSyncService {

    /**
     * Guards creation of the shared syncAdapter.
     */
    public static final Object lock = new Object();
    public static EventsSyncAdapter syncAdapter;
    public static boolean initialized;
    public static SyncHandler handler;

    /**
     * Only changes reported with foreground true schedule a sync.
     */
    public static final ChangeListener syncListener = new ChangeListener() {
        @Override
        public void onChanged(ChangeEvent event, boolean foreground, Context context) {
            if (foreground) {
                EventsSyncService.startEventsSync(context);
            }
        }
    };

    public static void startEventsSync(Context context) {
        if (!initialized) {
            initialized = true;
            HandlerThread workerThread = new HandlerThread("EventsSyncService", Process.THREAD_PRIORITY_DEFAULT);
            workerThread.start();
            handler = new SyncHandler(workerThread.getLooper(), context.getApplicationContext());
            ChangeNotifier notifier = new ChangeNotifier(context.getApplicationContext());
            notifier.start();
            notifier.listeners.add(syncListener);
            synchronized (lock) {
                if (syncAdapter == null) {
                    syncAdapter = new EventsSyncAdapter(context.getApplicationContext(), true);
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        } else {
            if (handler == null) {
                HandlerThread workerThread = new HandlerThread("EventsSyncService", Process.THREAD_PRIORITY_DEFAULT);
                workerThread.start();
                handler = new SyncHandler(workerThread.getLooper(), context.getApplicationContext());
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            } else {
                // Removing message 0 before posting keeps at most one sync queued; e.g. calls 1
                // second apart give a single sync 3 seconds after the last call.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * Every message is handled on the one worker looper, so two syncs never run at once.
     */
    public static final class SyncHandler extends Handler {

        public final Context context;

        public SyncHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // No sync runs while there is no sync account. A fresh SyncResult per run keeps errors
            // from earlier runs out of the flags onPerformSync writes.
            if (AccountHelper.getSyncAccount(context) != null) {
                syncAdapter.onPerformSync(AccountHelper.getSyncAccount(context), null, null, null, new SyncResult());
            }
        }
    }
}
