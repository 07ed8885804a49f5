package app.chat.rows;

import android.content.Context;
import android.net.Uri;
import android.widget.SeekBar;

import app.messages.entry.lifecycle.Destroyable;
import unique.packagename.events.data.AudioAttachmentEventData;

/**
 * A drag on an audio row's seek bar moves the shared player to that percentage of the note.
 * durationMs (the note's stored length) is used until the player knows the real duration.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final AudioAttachmentItem item;
    public final AudioAttachmentItem.AudioViewHolder holder;
    public final Destroyable cache;
    public final Context context;
    public final int durationMs;

    public SeekBarListener(AudioAttachmentItem item, AudioAttachmentItem.AudioViewHolder holder, Destroyable cache, Context context, int durationMs) {
        this.item = item;
        this.holder = holder;
        this.cache = cache;
        this.context = context;
        this.durationMs = durationMs;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || !(cache instanceof AudioPlayer)) {
            return;
        }
        AudioAttachmentEventData event = (AudioAttachmentEventData) holder.event;
        String path = event.getFilePath();
        if (path != null && new java.io.File(path).exists()) {
            ((AudioPlayer) cache).seek(event.eventId, Uri.parse(path), context, progress, durationMs, holder);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
