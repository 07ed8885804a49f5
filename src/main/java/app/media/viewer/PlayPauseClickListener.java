package app.media.viewer;

import android.view.View;

import com.netlive.pbx.R;

public class PlayPauseClickListener implements View.OnClickListener {
    public final MediaPlayerFragment fragment;

    public PlayPauseClickListener(MediaPlayerFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(View v) {
        //if its playing pause and set button res to play icon
        if (fragment.player.mediaPlayer.isPlaying()) {
            fragment.player.pause();
            fragment.playButton.setImageResource(R.drawable.play_arrow);
        } else {
            fragment.player.play2();
            //change play arrow icon to pause icon when the media starts playing
            fragment.playButton.setImageResource(R.drawable.ic_calling_toggle_hold);
        }
    }
}
