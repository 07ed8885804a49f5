package app.core.data.entries;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.chat.rows.EventEntryRenderer;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.util.AppUtils;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * One-line notice of a group conversation (GroupChatNotification subtypes 41-53), e.g. "Anna added
 * Bob" or "You left the group". It is not wrapped in a message bubble in any view mode. The
 * sender is "You" for own notices; for others the text is redrawn once their contact is loaded.
 */
public class GroupChatNotificationRow extends EventEntryRenderer {

    @Override
    public EntryViewHolder createHolder(Destroyable owner) {
        return new NotificationViewHolder(owner);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
                        IEntryTypeProvider.ViewMode viewMode, Destroyable owner) {
        View view = inflater.inflate(R.layout.gc_notification_row, parent, false);
        NotificationViewHolder holder = (NotificationViewHolder) createHolder(owner);
        holder.textView = (TextView) view.findViewById(R.id.gc_notification_text);
        holder.dateView = (TextView) view.findViewById(R.id.date);
        holder.imageLoader = AppImageLoader.getInstance();
        holder.viewMode = viewMode;
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch query, Destroyable owner) {
        super.bindView(view, context, cursor, query, owner);
        bindText((NotificationViewHolder) view.getTag());
    }

    /**
     * Called again when the sender's contact arrives.
     */
    @Override
    public void bindEntry(EntryViewHolder holder) {
        super.bindEntry(holder);
        bindText((NotificationViewHolder) holder);
    }

    public void bindText(NotificationViewHolder holder) {
        Context context = holder.textView.getContext();
        String sender = holder.event.isIncoming() ? getDisplayName(holder) : context.getString(R.string.gc_me_text);
        highlightText(holder.textView, AppUtils.getGroupChatEventText(context, holder.event, sender), holder.highlight);
    }

    public static class NotificationViewHolder extends EntryViewHolder {
        public TextView textView;

        public NotificationViewHolder(Destroyable owner) {
            super(owner);
        }
    }
}
