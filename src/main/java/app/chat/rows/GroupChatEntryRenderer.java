package app.chat.rows;

import android.text.TextUtils;

import com.netlive.pbx.R;

import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.sip.SipMessagesManager;

/**
 * Thread-list row of a group chat. Same row as a one-to-one thread; the name comes from the
 * thread, and while a member types the preview reads "<member> typing…".
 */
public class GroupChatEntryRenderer extends SingleChatEntryRenderer {

    @Override
    public String getDisplayName(EntryViewHolder holder) {
        ThreadData thread = holder.event != null ? holder.event.thread : null;
        return thread != null && !TextUtils.isEmpty(thread.name) ? thread.name : super.getDisplayName(holder);
    }

    @Override
    public String getTypingText(ThreadViewHolder holder) {
        SipMessagesManager manager = getMessagesManager();
        if (manager == null) {
            return null;
        }
        String member = manager.displayNames.get(holder.event.number);
        if (TextUtils.isEmpty(member)) {
            return null;
        }
        return member + " " + holder.previewView.getContext().getString(R.string.message_typing);
    }
}
