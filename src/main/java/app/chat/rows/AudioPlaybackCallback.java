/*
 * Binds a row renderer, its Activity, view holder and the shared AudioPlayer, so timer ticks and
 * the end of playback update that row. attachCompletionListener replaces any completion listener
 * on the player with one that resets this row.
 */
package app.chat.rows;

import android.app.Activity;
import android.media.MediaPlayer;

public class AudioPlaybackCallback implements AudioPlayer.PlaybackListener {
    public final AudioAttachmentItem item;
    public final Activity activity;
    public final AudioAttachmentItem.AudioViewHolder holder;
    public final AudioPlayer player;

    public AudioPlaybackCallback(AudioAttachmentItem item, Activity activity, AudioPlayer player, AudioAttachmentItem.AudioViewHolder holder) {
        this.item = item;
        this.activity = activity;
        this.player = player;
        this.holder = holder;
    }

    public void attachCompletionListener(MediaPlayer player) {
        player.setOnCompletionListener(new PlaybackCompletionListener(this));
    }
}
