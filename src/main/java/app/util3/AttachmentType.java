/*
 * Maps integer attachment type codes to an emoji code point and a string resource, and builds a
 * display label from them (emoji, a space, then the localized text). Codes not in the table give
 * null.
 */
package app.util3;

import android.content.Context;

import com.netlive.pbx.R;

import java.util.LinkedHashMap;

public final class AttachmentType {

    public int emojiCodePoint;
    public int labelResId;

    /**
     * Insertion-ordered, so iteration yields codes 1, 2, 4, 3, 6, 5 in the order they are put
     * below.
     */
    public static final LinkedHashMap<Integer, AttachmentType> TYPES =
            new LinkedHashMap<>();

    static {
        TYPES.put(1, new AttachmentType(0x01F4CC, R.string.location_attachment));
        TYPES.put(2, new AttachmentType(0x01F4F7, R.string.image_attachment));
        TYPES.put(4, new AttachmentType(0x01F3B5, R.string.audio_attachment));
        TYPES.put(3, new AttachmentType(0x01F4F9, R.string.video_attachment));
        TYPES.put(6, new AttachmentType(0x01F4C4, R.string.notification_file_attachment));
        TYPES.put(5, new AttachmentType(0x01F464, R.string.notification_vcard_attachment));
    }

    public AttachmentType(int emojiCodePoint, int labelResId) {
        this.emojiCodePoint = emojiCodePoint;
        this.labelResId = labelResId;
    }

    public static String getAttachmentLabel(Context context, int attachmentType) {
        String attachmentStr = null;
        if (TYPES.containsKey(attachmentType)) {
            AttachmentType type = TYPES.get(attachmentType);
            // Character.toChars gives two chars (a surrogate pair) for code points above 0xFFFF,
            // as all of these are.
            attachmentStr = new String(Character.toChars(type.emojiCodePoint))
                    + " " + context.getString(type.labelResId);
        }
        return attachmentStr;
    }
}
