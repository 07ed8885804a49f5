/*
 * Seek bar handler that acts only when the user lifts their finger. It flags the activity as
 * seeking, jumps to the chosen percentage and starts playback.
 */
package gallery.audio;

import android.widget.SeekBar;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final GalleryAudioPlayerActivity activity;

    public SeekBarListener(GalleryAudioPlayerActivity galleryAudioPlayerActivity) {
        this.activity = galleryAudioPlayerActivity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        GalleryAudioPlayerActivity.setSeeking(activity, true);
        GalleryAudioPlayer alb = activity.audioPlayer;
        int progress = seekBar.getProgress();
        // Same mapping as the play button: progress 40 on a 150000 ms track seeks to 60000 ms.
        int location = alb.player.getDuration() * progress / 100;
        alb.player.seekTo(location);
        // Playback starts even if it was paused before the drag.
        alb.player.start();
        activity.audioPlayer.startUpdates();
    }
}
