/*
 * Click handler that pauses the gallery player and marks the activity as not playing.
 */
package gallery.audio;

import android.view.View;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class PauseClickListener implements View.OnClickListener {
    public final GalleryAudioPlayerActivity activity;

    public PauseClickListener(GalleryAudioPlayerActivity galleryAudioPlayerActivity) {

        this.activity = galleryAudioPlayerActivity;
    }

    @Override
    public void onClick(View view) {
        activity.audioPlayer.player.pause();
        activity.setPlaying(false);
    }
}
