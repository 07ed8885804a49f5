/*
 * Reply preview for an audio attachment. The body shows the attachment label followed by a
 * formatted duration in parentheses, read from the data4 field, and the image view is hidden.
 */
package app.chat.reply;

import android.view.View;

import unique.packagename.events.data.AudioAttachmentEventData;

import app.util3.AttachmentType;
import app.util3.DateUtils2;

public class AudioReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        StringBuilder builder = new StringBuilder().append(AttachmentType.getAttachmentLabel(holder.bodyView.getContext(), 4));
        int videoDuration = ((AudioAttachmentEventData) holder.eventData).getIntData("data4");
        // A duration of zero or less adds nothing, so the body shows only the label.
        String durString = videoDuration > 0 ? " (" + DateUtils2.formatDuration(videoDuration) + ")" : "";

        builder.append(durString);

        String text = builder.toString();
        holder.bodyView.setText(text);
    }

    @Override
    public void hideImage(ViewHolder holder) {
        holder.imageView.setVisibility(View.GONE);
    }
}
