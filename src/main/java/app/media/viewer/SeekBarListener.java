/*
 * Seek bar listener for the media fragment. Starting a drag pauses a playing player, and each
 * change the user makes seeks to that percentage of the duration and refreshes the time labels.
 * Releasing the thumb resumes playback only when the drag was what paused it.
 */
package app.media.viewer;

import android.widget.SeekBar;

import audio.player.AudioPlayerController;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MediaPlayerFragment fragment;
    /**
     * Set only when onStartTrackingTouch paused a playing player, so a drag that began while
     * paused does not start playback.
     */
    public boolean tracking;

    public SeekBarListener(MediaPlayerFragment fragment1) {
        fragment = fragment1;
        tracking = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        //only seek for changes made by the user
        if (fromUser) {
            AudioPlayerController player = fragment.player;
            // calculate position ratio to set based on percentage of progress given
            float ratio = (float) player.mediaPlayer.getDuration() * i / 100f;
            player.mediaPlayer.seekTo((int) ratio);
            if (player.elapsedLabel != null) {
                player.elapsedLabel.setText(player.formatDuration(player.mediaPlayer.getCurrentPosition()));
            }
            if (player.remainingLabel != null) {
                // The remaining time is shown negated, for example "-" followed by the formatted
                // 150000 ms left.
                player.remainingLabel.setText(new StringBuilder().append("-").append(player.formatDuration(player.mediaPlayer.getDuration() - player.mediaPlayer.getCurrentPosition())).toString());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //pause playback while the user drags
        if (fragment.player.mediaPlayer.isPlaying()) {
            fragment.player.pause();
            tracking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (tracking) {
            fragment.player.play2();
            tracking = false;
        }
    }
}
