package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;

import unique.packagename.events.data.AudioAttachmentEventData;

/**
 * Play/stop on an audio row. A downloaded note toggles in the shared player; a missing one is
 * marked pending and its download is requested, and bindView starts it once the file is there.
 */
public class PlayClickListener implements View.OnClickListener {
    public final AudioAttachmentItem item;
    public final AudioAttachmentItem.AudioViewHolder holder;
    public final AudioPlayer cache;
    public final Context context;

    public PlayClickListener(AudioAttachmentItem item, AudioAttachmentItem.AudioViewHolder holder, AudioPlayer cache, Context context) {
        this.item = item;
        this.holder = holder;
        this.cache = cache;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (cache == null) {
            return;
        }
        AudioAttachmentEventData event = (AudioAttachmentEventData) holder.event;
        String path = event.getFilePath();
        if (path != null && new File(path).exists()) {
            cache.play(event.eventId, Uri.parse(path), context, holder);
            if (context instanceof Activity) {
                item.startPlayback((Activity) context, holder, cache);
            }
        } else {
            cache.pendingId = event.eventId;
            holder.progressBar.setVisibility(View.VISIBLE);
            if (!event.isDirty() && !event.isDownloading()) {
                event.setDownloading(true);
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(context, false);
            }
        }
    }
}
