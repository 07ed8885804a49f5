/*
 * Resumes the gallery player at the seek bar's position, restarts the update callback and marks
 * the activity as playing.
 */
package gallery.audio;

import android.view.View;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class PlayClickListener implements View.OnClickListener {
    public final GalleryAudioPlayerActivity activity;

    public PlayClickListener(GalleryAudioPlayerActivity galleryAudioPlayerActivity) {

        this.activity = galleryAudioPlayerActivity;
    }

    @Override
    public void onClick(View view) {
        GalleryAudioPlayer alb = activity.audioPlayer;
        int progress = activity.seekBar.getProgress();
        // The seek bar holds a percentage, so 25 on a 200000 ms track gives 200000 * 25 / 100 =
        // 50000 ms. Multiplying first keeps the whole-millisecond result.
        int location = alb.player.getDuration() * progress / 100;
        alb.player.seekTo(location);
        alb.player.start();
        activity.audioPlayer.startUpdates();
        activity.setPlaying(true);
    }
}
