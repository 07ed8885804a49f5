/*
 * Entries of the message attachment picker, each pairing a label string resource with an icon
 * drawable resource; EMPTY pairs its label with a transparent background drawable.
 */
package unique.packagename.messages.picker;

import com.netlive.pbx.R;

public enum MessageActionPickerTypes{

    CAMERA(R.string.attachment_menu_camera, R.drawable.messages_camera),
    GALLERY(R.string.attachment_menu_gallery, R.drawable.messages_gallery),
    PHOTO(R.string.attachment_menu_camera_photo, R.drawable.messages_camera),
    VIDEO(R.string.attachment_menu_camera_video, R.drawable.messages_video),
    LOCATION(R.string.attachment_menu_location, R.drawable.messages_location),
    CONTACT(R.string.attachment_menu_contact, R.drawable.messages_share_contact),
    DOCUMENT(R.string.attachment_menu_document, R.drawable.messages_documents),
    EMPTY(R.string.attachment_menu_empty, R.drawable.transparent_bg)
    ;

    public int idName;
    public int idIcon;
    /**
     * Both arguments are Android resource ids, so callers resolve them through resources rather
     * than showing the numbers.
     */
    MessageActionPickerTypes(int idName, int idIcon) {
        this.idName = idName;
        this.idIcon = idIcon;
    }
}
