/*
 * Handles the gallery "next" button: it moves the activity's cursor forward, wrapping to the first
 * row. It reloads the player with that row's audio file, then resets the seek bar, rebinds the
 * activity to the row and marks it as playing.
 */
package gallery.audio;

import android.database.Cursor;
import android.view.View;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class NextClickListener implements View.OnClickListener {
    public final GalleryAudioPlayerActivity activity;

    public NextClickListener(GalleryAudioPlayerActivity galleryAudioPlayerActivity) {
        this.activity = galleryAudioPlayerActivity;
    }

    @Override
    public void onClick(View v) {
        Cursor c = activity.cursor;
        if (c.moveToNext()) {
            GalleryAudioPlayer audioPlayer = activity.audioPlayer;
            String source = new AudioAttachmentEventData(activity.cursor).getFilePath();
            // The player is paused and reset before the new source is set, because setDataSource
            // requires an idle player.
            audioPlayer.player.pause();
            audioPlayer.player.reset();
            audioPlayer.playFile(source);
        } else {
            // Past the last row the cursor wraps to the first, and that file is loaded.
            if (activity.cursor.moveToFirst()) {
                GalleryAudioPlayer audioPlayer = activity.audioPlayer;
                audioPlayer.player.pause();
                audioPlayer.player.reset();
                audioPlayer.playFile(new AudioAttachmentEventData(activity.cursor).getFilePath());
            }
        }
        Cursor cursor = activity.cursor;
        // Whichever branch ran, the cursor now points at the row to show, so the activity is
        // rebound to it.
        activity.seekBar.setProgress(0);
        activity.bindCursor(cursor);
        activity.audioPlayer.startUpdates();
        activity.setPlaying(true);
    }
}
