/*
 * Reply preview whose body reads the attachment label, a colon and a space, then the event's data2
 * field.
 */
package app.chat.reply;

import app.util3.AttachmentType;

public class PrefixedReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        String text = AttachmentType.getAttachmentLabel(holder.bodyView.getContext(), 5) + ": "
                + holder.eventData.getData("data2");
        holder.bodyView.setText(text);
    }
}
