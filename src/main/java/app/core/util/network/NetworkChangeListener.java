package app.core.util.network;

import android.content.Context;

/**
 * Told by NetworkMonitor, on the main thread, when the active network changes. connected is true
 * when a network is connected now; context is the application context.
 */
public interface NetworkChangeListener {
    void onNetworkChanged(NetworkState networkState, boolean connected, Context context);
}
