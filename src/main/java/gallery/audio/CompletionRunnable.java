/*
 * Runnable posted by GalleryAudioPlayer's timer. On the UI thread it passes the listener's
 * activity and the player to the activity's static onPlayerPrepared.
 */
package gallery.audio;

import android.media.MediaPlayer;

import unique.packagename.features.player.GalleryAudioPlayerActivity;

public class CompletionRunnable implements Runnable {
    public final ActivityPlayerListener host;
    public final MediaPlayer player;

    public CompletionRunnable(ActivityPlayerListener activityPlayerListener, MediaPlayer player) {

        this.host = activityPlayerListener;
        this.player = player;
    }

    @Override
    public void run() {
        GalleryAudioPlayerActivity.onPlayerPrepared(host.activity, player);
    }
}
