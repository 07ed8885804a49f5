package app.chat.rows;

import android.media.MediaPlayer;

/**
 * One progress tick on the UI thread for the row the callback points at.
 */
public class PositionUpdater implements Runnable {
    public final AudioPlaybackCallback callback;
    public final MediaPlayer player;

    public PositionUpdater(AudioPlaybackCallback callback, MediaPlayer player) {
        this.callback = callback;
        this.player = player;
    }

    @Override
    public void run() {
        callback.item.updateProgress(callback.holder, player, callback.player);
    }
}
