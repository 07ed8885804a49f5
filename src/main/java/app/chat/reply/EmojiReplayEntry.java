/*
 * Shows the data5 field prefixed by the emoji code point of attachment type 6 and a space; if that
 * type isn't registered, the body text is set to null.
 */
package app.chat.reply;

import app.util3.AttachmentType;

public class EmojiReplayEntry extends ReplayEntry {
    @Override
    public void bindText(ViewHolder holder) {
        String text = holder.eventData.getData("data5");
        if (AttachmentType.TYPES.containsKey(6)) {
            AttachmentType typeData = AttachmentType.TYPES.get(6);
            text = new String(Character.toChars(typeData.emojiCodePoint)) + " " + text;
        } else {
            text = null;
        }
        holder.bodyView.setText(text);

    }
}
