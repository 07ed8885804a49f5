/*
 * Ties a gallery player to its activity. When the media ends, the player rewinds, the activity's
 * seek bar returns to 0, and the activity is marked as not playing.
 */
package gallery.audio;

import android.media.MediaPlayer;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class ActivityPlayerListener implements GalleryAudioPlayer.PlayerListener {
    public final GalleryAudioPlayerActivity activity;

    public ActivityPlayerListener(GalleryAudioPlayerActivity galleryAudioPlayerActivity) {
        this.activity = galleryAudioPlayerActivity;
    }

    public void attachCompletionListener(final MediaPlayer player) {
        player.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Rewinding here means the next play, which seeks to the seek bar's
                        // percentage, starts from 0.
                        mp.seekTo(0);
                        activity.seekBar.setProgress(0);
                        activity.setPlaying(false);
                    }
                });
    }
}
