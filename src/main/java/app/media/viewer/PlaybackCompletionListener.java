/*
 * Completion callback that SurfaceCallback installs on the player controller; when playback ends
 * it turns the fragment's play button back to the play icon.
 */
package app.media.viewer;

import android.media.MediaPlayer;

import com.netlive.pbx.R;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayerFragment fragment;

    public PlaybackCompletionListener(MediaPlayerFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Show the play icon again when playback finishes
        fragment.playButton.setImageResource(R.drawable.play_arrow);
    }
}
