/*
 * Handles the gallery "previous" button, the mirror of the next handler. It steps the cursor back
 * and wraps to the last row, reloads that row's audio, and then rebinds the activity and marks it
 * as playing.
 */
package gallery.audio;

import android.database.Cursor;
import android.view.View;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class PreviousClickListener implements View.OnClickListener {
    public final GalleryAudioPlayerActivity activity;

    public PreviousClickListener(GalleryAudioPlayerActivity galleryAudioPlayerActivity) {
        this.activity = galleryAudioPlayerActivity;
    }

    @Override
    public void onClick(View v) {
        Cursor c = activity.cursor;
        // At the first row moveToPrevious fails and moveToLast wraps around; only an empty cursor
        // fails both.
        if (c.moveToPrevious() || c.moveToLast()) {
            GalleryAudioPlayer audioPlayer = activity.audioPlayer;
            String source = new AudioAttachmentEventData(activity.cursor).getFilePath();
            // The player is paused and reset so that it is idle before the new data source is set.
            audioPlayer.player.pause();
            audioPlayer.player.reset();
            audioPlayer.playFile(source);
        } else {
            // The cursor has no rows, so no new file is loaded.
            activity.cursor.moveToLast();
        }
        Cursor cursor = activity.cursor;
        activity.seekBar.setProgress(0);
        activity.bindCursor(cursor);
        activity.audioPlayer.startUpdates();
        activity.setPlaying(true);
    }
}
