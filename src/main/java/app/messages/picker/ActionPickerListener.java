package app.messages.picker;

/**
 * Listener for action picker items
 */
public interface ActionPickerListener {
}
