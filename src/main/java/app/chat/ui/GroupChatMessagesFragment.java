/*
 * Shows one group chat thread and drives its list through numbered cursor loaders. Loader 0 loads
 * the thread's events sorted by timestamp, and each time it finishes, incoming unread rows are
 * marked read. Search loaders 3 and 4 find the next or previous matching message timestamp and
 * then restart loader 2. Loader 2 counts rows up to that timestamp to pick the list position. The
 * member's own status, reloaded from GroupChatThreadLoader, decides whether the attachment menu
 * opens and whether the blocked bar replaces the input bar.
 */
package app.chat.ui;

import app.util.AppUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.chat.rows.EventEntryRenderer;
import app.policy.db.SqlPolicyStore;
import l.a.g0.groupchat.GroupChatThreadLoader;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import common.util.log.Logger;

import java.util.Collection;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.settings.SettingsManagerImpl;

public class GroupChatMessagesFragment extends BaseMessagesFragment {

    /**
     * Counts events and distinct date values up to a timestamp; loaders 1 and 2 use the sum minus
     * one as the list position, so 10 events over 3 dates select position 12.
     */
    public static final String[] COUNT_PROJECTION = new String[] { "count(events._id)",
            "count(DISTINCT date)" };
    public static final String[] TIMESTAMP_PROJECTION = new String[] { "timestamp" };

    /** Bottom bar with the message input. */
    public LinearLayout messagesBarContainer;
    /** Bottom bar shown instead of the message input when messaging is blocked. */
    public LinearLayout blockedBarContainer;

    /**
     * Casts the settings provider to SettingsManagerImpl, so a provider of another class throws
     * ClassCastException; the secondary getter below returns the same user name.
     */
    public static String getPrimarySettingsValue() {
        return ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
    }

    public static String getSecondarySettingsValue() {
        return ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
    }

    @Override
    public void onAttachButtonClicked() {
        // Calling equals on the constant means a null status (thread not found) also keeps the
        // menu closed, as does any status other than JOINED.
        if (GroupChatMemberData.Status.JOINED.equals(getMemberStatus())) {
            toggleAttachmentMenu();
        }
    }

    public final GroupChatMemberData.Status getMemberStatus() {
        // Reloads the thread by SIP number on every call, with no caching here, so onCreateView
        // and each attach click see the current stored status.
        GroupChatThreadData threadData = GroupChatThreadLoader.getInstance().loadThread(getContext(), this.getSipUri().getNumber());
        if (threadData != null) {
            return threadData.getSelfStatus();
        }
        return null;
    }

    /**
     * Hides the message bar and shows the blocked bar.
     */
    public void showBlockedBar() {
        // Both containers are assigned only in bindViews, so calling this or showMessageBar before
        // binding throws NullPointerException.
        messagesBarContainer.setVisibility(View.GONE);
        blockedBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message bar and hides the blocked bar.
     */
    public void showMessageBar() {
        messagesBarContainer.setVisibility(View.VISIBLE);
        blockedBarContainer.setVisibility(View.GONE);
    }

    @Override
    public void bindViews(View view) {
        // The base class binds its views first; the two bar containers are then looked up in the
        // same root view.
        super.bindViews(view);

        blockedBarContainer = (LinearLayout) view.findViewById(R.id.messages_bottom_bar_blocked_container);
        messagesBarContainer = (LinearLayout) view.findViewById(R.id.messages_bottom_bar_container);
    }

    @Override
    public void sendTextMessage(String message) {
        EventData event = GroupChatEventData.createGroupChat(getSipUri(), message);
        // The reply target is set before saving so it is stored with the new event, then cleared
        // so the next message is not sent as a reply.
        event.replayEvent = replyEvent;
        event.saveAsNew(getActivity());
        clearReplyEvent();
    }

    @Override
    public boolean isSyncAllowed() {
        FragmentActivity activity = getActivity();
        // Sync needs an attached activity and the EnableToSync flag, which defaults to true when
        // unset, plus a stored thread whose sync has not finished; any missing piece returns
        // false.
        if (activity != null && getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE).getBoolean("EnableToSync", true)) {
            ThreadData data = GroupChatThreadLoader.getInstance().loadThread(getContext(), getSipUri().getNumber());
            if (data != null && !data.syncFinished) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Uri getBackgroundUri() {
        // Looks up the stored policy for this group number with type argument 1 and turns its
        // background image field into a Uri.
        Policy policy = new SqlPolicyStore().queryPolicy(getSipUri().getNumber(), 1);
        return policy.resolveUri(policy.backgroundImage);
    }

    @Override
    public int getEventType() {
        return 4;
    }

    @Override
    public IEntryTypeProvider getEntryTypeProvider() {
        return new GroupChatEntryTypeProvider();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids 1 and 2 build the same count query and differ only in how onLoadFinished moves the
        // list; 3 searches forward, 4 backward; unknown ids get null.
        switch (id) {
            case 0:
                // Sorting ascending by timestamp keeps list order consistent with the timestamp
                // counts used to compute positions in loaders 1 and 2.
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatThreadUri,
                        EventsContract.EventsColumns.eventsWithThreadsProjection, "number=?",
                        new String[] { this.getSipUri().getNumber() },
                        "timestamp");
            case 1:
                // count the messages up to the given timestamp
                long syncedTimestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1L);
                // The <= bound includes the target message itself in the count, which is why the
                // result handler subtracts one.
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri, COUNT_PROJECTION,
                        "timestamp<= ? AND number=?",
                        new String[] { String.valueOf(syncedTimestamp), getSipUri().getNumber() },
                        "timestamp");
            case 2:
                long searchedPosition = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1L);
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri,
                        COUNT_PROJECTION,
                        "timestamp<= ? AND number=?",
                        new String[] { String.valueOf(searchedPosition), getSipUri().getNumber() },
                        "timestamp");
            case 4:
                long messageTimestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1L);
                String text = args.getString("EXTRA_SEARCH_TEXT");
                // Wrapping in percent signs makes LIKE a substring match; a missing text extra
                // becomes the literal text null through string concatenation.
                text = "%" + text + "%";
                // A strict < bound searches only older messages; each subtype is matched against
                // the one data column that holds its searchable text.
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri,
                        TIMESTAMP_PROJECTION,
                        "timestamp< ? AND number=?"
                                + " AND ((data1 like ? AND subtype==0 ) OR " +
                                   "(data5 like ? AND subtype==6 ) OR " +
                                   "(data1 like ? AND subtype==7 ) OR " +
                                   "(data5 like ? AND subtype==2 ) OR " +
                                   "(data5 like ? AND subtype==3 ) OR " +
                                   "(data2 like ? AND subtype==5 ))",
                        new String[] { String.valueOf(messageTimestamp), getSipUri().getNumber(),
                            text, text, text, text, text, text },
                        "timestamp");
            case 3:
                messageTimestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1L);
                text = args.getString("EXTRA_SEARCH_TEXT");
                text = "%" + text + "%";
                // A strict > bound searches only newer messages, and the ascending sort puts the
                // nearest match in the first row.
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri,
                        TIMESTAMP_PROJECTION,
                        "timestamp> ? AND number=?"
                                + " AND ((data1 like ? AND subtype==0 ) OR " +
                                   "(data5 like ? AND subtype==6 ) OR " +
                                   "(data1 like ? AND subtype==7 ) OR " +
                                   "(data5 like ? AND subtype==2 ) OR " +
                                   "(data5 like ? AND subtype==3 ) OR " +
                                   "(data2 like ? AND subtype==5 ))",
                        new String[] { String.valueOf(messageTimestamp), getSipUri().getNumber(),
                            text, text, text, text, text, text },
                        "timestamp");
            default:
                return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The group menu is inflated before the base call, so the base class sees these items
        // already in the menu.
        inflater.inflate(R.menu.gc_messages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only DELETED or LEFT members get the blocked bar; any other status or a null status
        // keeps the default input bar.
        GroupChatMemberData.Status status = getMemberStatus();
        if (status != null) {
            switch (status) {
                case DELETED:
                case LEFT:
                    showBlockedBar();
            }
        }
        // Runs on every view creation with the hosting activity's intent, so shared content is
        // handled when the screen is rebuilt.
        handleShareIntent(getActivity().getIntent());
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whatever item is chosen, the base handler still runs after this switch and supplies the
        // return value.
        switch (item.getItemId()) {
            case R.id.action_messages_audio_call:
                startCall(false);
                break;
            case R.id.action_messages_attachment:
                onAttachButtonClicked();
                break;
            case R.id.action_messages_email:
                // Builds an email intent for this conversation, passing the same type value 4 that
                // getConversationType returns.
                Intent intent = AppUtils.createEmailIntent(getContext(), getSipUri(), 4, true);
                startActivity(intent);
                break;
            case R.id.action_messages_search:
                hideAttachmentMenu();
                ((AppCompatActivity)getActivity()).startSupportActionMode(searchCallback);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getConversationKey() {
        return getSipUri().getNumber();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch(loader.getId()) {
            case 0:
                // The base class takes the loaded cursor first; the local variable is then reused
                // for a separate query of incoming unread rows.
                super.onLoadFinished(loader, cursor);
                ContentResolver resolver = getActivity().getContentResolver();
                // get unread messages and mark them as read
                cursor = resolver.query(EventsContract.GroupChat.groupChatUri,
                        EventsContract.EventsColumns.eventsProjection,
                        "number=? AND direction=1 AND new=1",
                        new String[] { getSipUri().getNumber() },
                        null);
                // The update runs only when at least one incoming unread row exists; it sets new
                // to 0, state to 1 and dirty to 1 for all of them. The check below closes the
                // cursor when it was empty.
                if (cursor != null && cursor.moveToFirst()) {
                    Logger.ErrorLogger.debug("markMessageAsRead count:" + cursor.getCount());
                    cursor.close();
                    ContentValues cv = new ContentValues();
                    cv.put("new", 0);
                    cv.put("state", 1);
                    cv.put("dirty", 1);
                    getActivity().getContentResolver().update(EventsContract.GroupChat.groupChatUri, cv,
                            "number=? AND direction=1 AND new=1",
                            new String[] { getSipUri().getNumber() });

                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return;
            case 1:
                // With 10 counted events over 3 dates this scrolls to position 12; an empty cursor
                // leaves the list where it is, and stopLoading keeps later data changes from
                // scrolling again.
                if (cursor.moveToFirst()) {
                    ListView view = getListView();
                    int offset = cursor.getInt(0);
                    int position = cursor.getInt(1);
                    view.smoothScrollToPosition(offset + position - 1);
                }
                loader.stopLoading();
                break;
            case 2:
                if (cursor.moveToFirst()) {
                    ListView view = getListView();
                    int offset = cursor.getInt(0);
                    int position = cursor.getInt(1);
                    // Jumps at once instead of scrolling; this is the loader that search results
                    // restart.
                    view.setSelection(offset + position - 1);
                }
                loader.stopLoading();
                break;
            case 3:
                if (cursor.moveToFirst()) {
                    // Storing the found timestamp lets the next search continue from this match;
                    // restartLoader replaces any earlier jump request for id 2.
                    lastSearchTimestamp = cursor.getLong(0);
                    Bundle bundle = new Bundle();
                    bundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", lastSearchTimestamp);
                    getLoaderManager().restartLoader(2, bundle, this);
                } else {
                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }
                loader.stopLoading();
                break;
            case 4:
                // No earlier match leaves the cursor empty, so the toast is shown and the list
                // does not move.
                if (cursor.moveToLast()) {
                    // rows are sorted by timestamp, so the last one is the closest before the searched timestamp
                    lastSearchTimestamp = cursor.getLong(0);
                    Bundle bundle = new Bundle();
                    bundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", lastSearchTimestamp);
                    getLoaderManager().restartLoader(2, bundle, this);
                } else {
                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }
                loader.stopLoading();
                break;
        }
    }

    @Override
    public void setRecordingMode(boolean isRecording) {
        // External addresses get no typing notification, and one is sent only when the host
        // activity is a GroupChatActivity.
        if (getSipUri().external) {
            return;
        }

        if (getActivity() instanceof GroupChatActivity) {
            ((GroupChatActivity)getActivity()).sendTypingState(isRecording);
        }
    }

    @Override
    public boolean isMessagingDisabled() {
        // Always false here; in this class, member status gates input through the blocked bar
        // chosen in onCreateView.
        return  false;
    }

    @Override
    public Contact getContact() {
        // A group has no single contact, so callers of this method get null.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.groupchat_messages;
    }

    @Override
    public int getConversationType() {
        return 4;
    }

    /**
     * Restricts rendering to the GROUP_CHAT renderers, shown in in-thread mode.
     */
    private static class GroupChatEntryTypeProvider implements IEntryTypeProvider {
        @Override
        public Collection<EventEntryRenderer> getEntries() {
            return EntryProvider.getEntries(EntryProvider.Type.GROUP_CHAT);
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.IN_THREAD;
        }

        @Override
        public int getViewTypeCount() {
            // Reserves two view types per renderer, matching the index times two plus column value
            // scheme in getViewType.
            return EntryProvider.getEntries(EntryProvider.Type.GROUP_CHAT).size() * 2;
        }

        @Override
        public EventEntryRenderer getEntry(Integer eventType, Integer eventSubtype) {
            return EntryProvider.getEntry(eventType.intValue(), eventSubtype.intValue());
        }

        @Override
        public int getViewType(Integer eventType, Integer eventSubtype, Cursor cursor) {
            // A renderer at index 3 with column 12 equal to 1 gives view type 7, which stays below
            // the count only while that column holds 0 or 1.
            int type = EntryProvider.indexOfEntry(eventType, eventSubtype,
                    EntryProvider.Type.GROUP_CHAT) * 2;

            // two view types per entry, picked by the value of column 12
            return cursor.getInt(12) + type;
        }
    }

}
