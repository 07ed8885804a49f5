/*
 * Starts playback as soon as the player is prepared and switches the row's button to the stop
 * icon. The AudioPlayer argument is not kept.
 */
package app.chat.rows;

import android.media.MediaPlayer;

import com.netlive.pbx.R;

public class PlayOnPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioAttachmentItem.AudioViewHolder holder;

    public PlayOnPreparedListener(AudioPlayer cache, AudioAttachmentItem.AudioViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        holder.playButton.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
    }
}
