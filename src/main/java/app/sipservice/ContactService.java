package app.sipservice;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Started service that registers a contacts observer on a background HandlerThread when it
 * receives a start command.
 */
public class ContactService extends Service {

    public Looper mServiceLooper;
    public ServiceHandler mServiceHandler;
    private volatile ContentObserver mContactObserver;

    @Override
    public void onCreate() {
        // Start up the thread running the service, with background priority,
        // so the work runs off the main thread.
        Log.e("ContatWaServic", "oncreate");
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        ContentObserver observer = mContactObserver;
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            mContactObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ContatWaServic", "onStartCommand");
        // Every start command queues one message; the observer is registered only once.
        // The handler does not read the startId in arg1.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    // Handler that receives messages from the thread
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                registerContactObserver();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void registerContactObserver() {
        try {
            // The Handler is created on the service thread here, so onChange runs on that thread;
            // true also reports changes under descendant contact URIs.
            if (mContactObserver != null) {
                return;
            }
            ContentObserver observer = new ContactObserver(new Handler(), getApplicationContext());
            getApplication().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    observer);
            mContactObserver = observer;
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
