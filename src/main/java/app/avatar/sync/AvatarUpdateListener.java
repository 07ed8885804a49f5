package app.avatar.sync;

/**
 * Receives the outcome of an avatar change: the server's reply text.
 */
public interface AvatarUpdateListener {

    void onResult(String result);
}
