/*
 * Once prepared, the player seeks to the stored position without starting playback.
 */
package app.chat.rows;

import android.media.MediaPlayer;

public class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int seekPosition;

    public SeekOnPreparedListener(AudioPlayer cache, int position) {
        this.seekPosition = position;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.seekTo(seekPosition);
    }
}
