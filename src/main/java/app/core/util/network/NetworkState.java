package app.core.util.network;

/**
 * The kind of the active network as NetworkMonitor last read it; NONE when nothing is connected.
 */
public enum NetworkState {
    NONE,
    WIFI,
    MOBILE,
    OTHER
}
