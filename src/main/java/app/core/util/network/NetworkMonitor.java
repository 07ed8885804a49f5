package app.core.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity broadcasts and keeps the active network's info and state. Each change of
 * state (connected, lost, or another kind of network) is passed to every listener.
 */
public class NetworkMonitor extends BroadcastReceiver {

    public final Context context;
    public final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<NetworkChangeListener>();
    public NetworkInfo networkInfo;
    public NetworkState networkState = NetworkState.NONE;
    public boolean started;

    public NetworkMonitor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Reads the current network, then registers for changes. The broadcast delivered at
     * registration repeats the state just read, so it tells the listeners nothing.
     */
    public void start() {
        if (!started) {
            started = true;
            networkInfo = getConnectivityManager().getActiveNetworkInfo();
            networkState = readNetworkState();
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(this);
        }
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The state of the cached networkInfo.
     */
    public NetworkState readNetworkState() {
        NetworkInfo info = networkInfo;
        if (info == null || !info.isConnected()) {
            return NetworkState.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkState.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkState.MOBILE;
            default:
                return NetworkState.OTHER;
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        networkInfo = getConnectivityManager().getActiveNetworkInfo();
        NetworkState state = readNetworkState();
        if (state != networkState) {
            networkState = state;
            boolean connected = state != NetworkState.NONE;
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkChanged(state, connected, context);
            }
        }
    }
}
