package app.messages.picker;

import android.view.View;

import unique.packagename.messages.picker.MessageActionPickerItem;

/**
 * Click listener for message action picker item
 */
public class PickerItemClickListener implements View.OnClickListener {

    public final MessageActionAdapter adapter;
    public final MessageActionPickerItem item;

    public PickerItemClickListener(MessageActionAdapter adapter, MessageActionPickerItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // A click with no listener is ignored.
        if (adapter.listener != null)
            adapter.listener.onActionPicked(item);
    }
}
