package app.messages.picker;

import unique.packagename.messages.picker.MessageActionPickerItem;

/**
 * Listener for action picker items
 */
public interface ActionPickerListener {
    void onActionPicked(MessageActionPickerItem item);
}
