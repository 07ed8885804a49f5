/*
 * List screen of starred messages, either across all conversations or for one chat number.
 * onCreateView picks an entry type from the arguments, builds the adapter and starts a loader
 * whose id is that type's ordinal. onCreateLoader maps the id back to the type and queries the
 * matching content URI for rows with star=1, and onLoadFinished swaps the resulting cursor into
 * the adapter. Tapping a row opens its conversation positioned at the starred message's timestamp,
 * and StarredEntryProvider tells the adapter which row renderers and view types apply to the
 * chosen type.
 */
package app.starred;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.netlive.pbx.R;

import java.util.Collection;

import app.chat.adapter.ReplyCursorAdapter;
import app.chat.rows.EventEntryRenderer;
import app.ui.VippieListFragment;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set in onCreateView before initLoader is called, which onLoadFinished relies on.
     */
    public ReplyCursorAdapter adapter;
    /**
     * Stays null when the fragment shows starred messages from all chats.
     */
    public PolicyOptionsChatFragment.ChatType chatType;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // The loader id is the type's ordinal given to initLoader, so this reverses it; an id
        // outside the enum's range throws.
        EntryProvider.Type type = EntryProvider.Type.values()[id];
        switch (type) {
            // MESSAGE and GROUP_CHAT take the conversation number from the bundle, which is the
            // fragment's arguments; ALL ignores the bundle.
            case MESSAGE:
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        EventsContract.EventsColumns.eventsProjection,
                        "number=? AND star=1",
                        new String[]{bundle.getString("number")}, null);
            case GROUP_CHAT:
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatThreadUri,
                        EventsContract.EventsColumns.eventsWithThreadsProjection,
                        "number=? AND star=1",
                        new String[]{bundle.getString("number")}, null);
            case ALL:
                return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsThreadUri,
                        EventsContract.EventsColumns.eventsWithThreadsProjection,
                        "star=1",
                        null, null);
            // Any other type gets no loader.
            default:
                return null;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        adapter.changeCursor(cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.messages_starred_fragment, null);

        EntryProvider.Type type;
        // all=true shows every starred message; otherwise chattype decides, with FREE_CHAT mapping
        // to MESSAGE and any other value to GROUP_CHAT.
        if (getArguments().getBoolean("all")) {
            type = EntryProvider.Type.ALL;
        } else {
            chatType = (PolicyOptionsChatFragment.ChatType) getArguments().getSerializable("chattype");
            if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
                type = EntryProvider.Type.MESSAGE;
            } else {
                type = EntryProvider.Type.GROUP_CHAT;
            }
        }
        // The adapter starts without a cursor; rows appear once the loader delivers one.
        adapter = new ReplyCursorAdapter(getContext(), new StarredEntryProvider(type), null);
        setListAdapter(adapter);
        // The ordinal becomes the loader id, and the arguments become the bundle from which
        // onCreateLoader reads the number.
        getLoaderManager().initLoader(type.ordinal(), getArguments(), this);
        return root;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Reads the event behind the tapped row from the EntryViewHolder stored as the row view's
        // tag.
        EventEntryRenderer.EntryViewHolder holder = (EventEntryRenderer.EntryViewHolder) v.getTag();
        EventData data = holder.event;
        Intent i = null;
        // 3 opens a one-to-one conversation, 4 a group chat
        switch (data.getType()) {
            // The one-to-one screen is addressed by the event's SIP URI and the group screen by
            // its number; both jump to the starred message by its timestamp.
            case 3:
                i = MessagesFragmentActivity.createIntent(getActivity(), data.toSipFormattedUri(), null);
                i.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.timestamp);
                break;
            case 4:
                i = GroupChatActivity.createIntent(getActivity(), data.number);
                i.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.timestamp);
                break;
        }
        // Tapping an event of any other type does nothing.
        if (i == null) return;
        // CLEAR_TOP reuses an already open instance of the target screen and removes the screens
        // above it instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Supplies the adapter with row renderers and view types for one entry type in starred view
     * mode.
     */
    public static class StarredEntryProvider implements IEntryTypeProvider {
        public EntryProvider.Type type;

        public StarredEntryProvider(EntryProvider.Type type) {
            this.type = type;
        }

        @Override
        public Collection<EventEntryRenderer> getEntries() {
            return EntryProvider.getEntries(type);
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.STARRED;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types per entry, matching getViewType's index * 2 plus 0 or 1; for example,
            // 3 entries give 6 view types numbered 0 to 5.
            return EntryProvider.getEntries(type).size() * 2;
        }

        @Override
        public EventEntryRenderer getEntry(Integer type, Integer status) {
            // Looks up the renderer by event type and status alone, independent of the provider's
            // own entry type.
            return EntryProvider.getEntry(type, status);
        }

        /**
         * The type parameter shadows the field, and indexOfEntry receives the field. Example: the
         * entry at index 2 with a column value of 1 gives view type 5; the column must hold 0 or 1
         * to stay below getViewTypeCount.
         */
        @Override
        public int getViewType(Integer type, Integer status, Cursor cursor) {
            // column 12 picks one of the two view types of each entry
            return EntryProvider.indexOfEntry(type, status, this.type) * 2 + cursor.getInt(12);
        }
    }
}
