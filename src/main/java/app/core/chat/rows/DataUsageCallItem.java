package app.core.chat.rows;

import android.text.TextUtils;

import app.chat.rows.DataUsageItem;

/**
 * Data usage row of a group chat (event type 4). Same count or size as DataUsageItem, but named
 * after the group rather than after the member who wrote the last message.
 */
public class DataUsageCallItem extends DataUsageItem {

    public DataUsageCallItem(int displayMode) {
        super(displayMode);
    }

    /**
     * The group's thread name, else the event's display name, else the usual contact name.
     */
    @Override
    public String getDisplayName(EntryViewHolder holder) {
        if (holder.event != null) {
            if (holder.event.thread != null && !TextUtils.isEmpty(holder.event.thread.name)) {
                return holder.event.thread.name;
            }
            if (!TextUtils.isEmpty(holder.event.getDisplayName())) {
                return holder.event.getDisplayName();
            }
        }
        return super.getDisplayName(holder);
    }
}
