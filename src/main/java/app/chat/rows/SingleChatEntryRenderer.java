/*
 * Renders a conversation row in the thread list. newView inflates the thread layout and adds the
 * preview and unread-count views to a ThreadViewHolder. bindView fills them after the base
 * renderer has bound the shared fields. The preview shows getTypingText when it returns non-null,
 * otherwise the event's preview text highlighted for the search. Subclasses such as
 * GroupChatEntryRenderer override getTypingText, and typing state comes from the SIP messages
 * manager through getMessagesManager.
 */
package app.chat.rows;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import unique.packagename.VippieApplication;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipMessagesManager;

/**
 * Thread-list row of a one-to-one chat (also used for call threads): avatar, name, last event's
 * preview (or "typing…" while the peer types), date, send state and the unread count, which the
 * thread queries return in the "new" column as sum(new).
 */
public class SingleChatEntryRenderer extends EventEntryRenderer {

    @Override
    public EntryViewHolder createHolder(Destroyable owner) {
        // newView and bindView cast the view tag to ThreadViewHolder, so this must return that
        // type, or a subclass of it.
        return new ThreadViewHolder(owner);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, Destroyable owner) {
        View view = inflateRow(inflater, cursor, R.layout.messages_thread_row, viewMode, owner);
        ThreadViewHolder holder = (ThreadViewHolder) view.getTag();
        holder.previewView = (TextView) view.findViewById(R.id.message_body);
        holder.unreadView = (TextView) view.findViewById(R.id.unread_count);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch query, Destroyable owner) {
        super.bindView(view, context, cursor, query, owner);
        ThreadViewHolder holder = (ThreadViewHolder) view.getTag();
        String typing = getTypingText(holder);
        if (typing != null) {
            holder.previewView.setText(typing);
        } else {
            highlightText(holder.previewView, holder.event.getPreviewText(), query);
        }
        // newFlag holds the unread count: 3 shows "3" on the badge, while zero or a negative value
        // hides it.
        int unread = holder.event.newFlag;
        if (unread > 0) {
            holder.unreadView.setText(String.valueOf(unread));
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
    }

    /**
     * "typing…" while the peer of this thread types, else null.
     */
    public String getTypingText(ThreadViewHolder holder) {
        SipMessagesManager manager = getMessagesManager();
        // The thread's event number is the lookup key. Any non-empty status stored under it counts
        // as typing, and a missing manager or entry yields null.
        if (manager != null && !TextUtils.isEmpty(manager.statusByLogin.get(holder.event.number))) {
            return holder.previewView.getContext().getString(R.string.message_typing);
        }
        return null;
    }

    public static SipMessagesManager getMessagesManager() {
        // Returns null while the application has no SIP manager, so callers must handle null, as
        // both getTypingText versions do.
        SipManager sipManager = (SipManager) VippieApplication.getSipManager();
        return sipManager != null ? sipManager.messagesManager : null;
    }

    public static class ThreadViewHolder extends EntryViewHolder {
        public TextView previewView;
        public TextView unreadView;

        public ThreadViewHolder(Destroyable owner) {
            super(owner);
        }
    }
}
