/*
 * When playback ends, the player rewinds to 0, the row's bar resets, the play icon returns, and
 * the full duration replaces the elapsed time.
 */
package app.chat.rows;

import android.media.MediaPlayer;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlaybackCallback callback;

    public PlaybackCompletionListener(AudioPlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.seekTo(0);
        callback.holder.seekBar.setProgress(0);
        callback.item.setPlayButtonIcon(true, callback.holder);
        callback.item.updateDuration(callback.holder, mp);
    }
}
