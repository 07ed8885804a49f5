/*
 * Holds one BroadcastReceiver for connectivity-change broadcasts. On each broadcast it reads the
 * active network and sends CONNECTED or DISCONNECTED to every listener. register and unregister
 * check the registered flag, so neither acts twice. unregister also empties the listener list, so
 * listeners must be added again after a later register.
 */
package app.call.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's connectivity for the call screen while registered and tells its listeners
 * each time the network comes or goes.
 */
public class CallController {
    public enum ConnectivityEvent {
        CONNECTED, DISCONNECTED
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(ConnectivityEvent event, boolean connected, Context context);
    }

    public final Context context;
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener can add or remove listeners
     * from inside onConnectivityChanged without a ConcurrentModificationException.
     */
    public final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<ConnectivityListener>();
    public boolean registered;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and no active network both count as disconnected.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            ConnectivityEvent event = connected ? ConnectivityEvent.CONNECTED : ConnectivityEvent.DISCONNECTED;
            for (ConnectivityListener l : listeners) {
                l.onConnectivityChanged(event, connected, c);
            }
        }
    };

    public CallController(Context context) {
        this.context = context;
    }

    public void register() {
        if (!registered) {
            // The flag guards the register; unregister checks it too, because unregisterReceiver
            // throws IllegalArgumentException for a receiver that is not registered.
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        // Runs even when the receiver was not registered.
        listeners.clear();
    }
}
