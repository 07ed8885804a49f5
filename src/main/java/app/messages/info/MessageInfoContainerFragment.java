/*
 * Hosts the message info screen. It reads the event from the "msg" argument, shows that single
 * event through a cursor loader in a sectioned list, and embeds a detail fragment below it chosen
 * by entry type. onCreateView must run first, because it sets event and entryType, which
 * onCreateLoader and onViewCreated both read.
 */
package app.messages.info;

import androidx.fragment.app.FragmentTransaction;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.netlive.pbx.R;

import java.util.Collection;

import app.ui.VippieListFragment;
import app.chat.adapter.SectionedReplyAdapter;
import app.chat.rows.EventEntryRenderer;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EntryProvider.Type;
import unique.packagename.events.entry.IEntryTypeProvider;

public class MessageInfoContainerFragment extends VippieListFragment implements LoaderCallbacks<Cursor> {

  public SectionedReplyAdapter adapter;
  public EventData event;
  public Type entryType;

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Type.values()[id] throws for an id outside the enum's range.
    Type type = Type.values()[id];
    long eventId = event.eventId;
    // the loader id is the ordinal of the entry type
    switch (type.ordinal()) {
      // Ordinal 1 queries the messages URI and ordinal 2 the group chat thread URI with thread
      // columns; both select only the row whose events._id matches this event.
      case 1:
        return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
            EventsContract.EventsColumns.eventsProjection, "events._id=? ",
            new String[]{String.valueOf(eventId)}, null);
      case 2:
        return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatThreadUri,
            EventsContract.EventsColumns.eventsWithThreadsProjection, "events._id=? ",
            new String[]{String.valueOf(eventId)}, null);
      // Any other ordinal gets no loader.
      default:
        return null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.message_info_fragment, container, false);
    final Bundle arguments = getArguments();
    event = (EventData) arguments.getParcelable("msg");

    // Event type 3 selects the single-message view; every other type is treated as a group chat.
    if (event.getType() == 3) {
      entryType = Type.MESSAGE;
    } else {
      entryType = Type.GROUP_CHAT;
    }

    adapter = new SectionedReplyAdapter(getContext(), new EntryTypeProvider(entryType), null);
    setListAdapter(adapter);
    // initLoader reuses an existing loader with the same id after a configuration change instead
    // of restarting the query.
    getLoaderManager().initLoader(entryType.ordinal(), null, this);
    return root;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // The previous cursor is closed here because swapCursor returns it without closing it.
    Cursor old = adapter.swapCursor(cursor);
    if (old != null) {
      old.close();
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // changeCursor(null) closes the current cursor and empties the list.
    adapter.changeCursor(null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Both branches pass the same event under "msg", so the child parses the same argument the
    // container received.
    if (entryType.equals(Type.MESSAGE)) {
      final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      final EventData event1 = event;
      final MessageInfoFragment messageInfoFragment = new MessageInfoFragment();
      final Bundle arguments = new Bundle();
      arguments.putParcelable("msg", event1);
      messageInfoFragment.setArguments(arguments);
      fragmentTransaction.replace(R.id.message_info_data_container, messageInfoFragment, null);
      // commit is asynchronous; the child is attached when the transaction runs.
      fragmentTransaction.commit();
    } else {
      final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      final EventData event1 = event;
      final GroupMessageInfoFragment groupMessageInfoFragment = new GroupMessageInfoFragment();
      final Bundle arguments = new Bundle();
      arguments.putParcelable("msg", event1);
      groupMessageInfoFragment.setArguments(arguments);
      fragmentTransaction.replace(R.id.message_info_data_container, groupMessageInfoFragment, null);
      fragmentTransaction.commit();
    }
  }

  /**
   * Tells the adapter which renderers apply to one entry type and maps each row to a view type,
   * always in the in-thread view mode.
   */
  public static class EntryTypeProvider implements IEntryTypeProvider {
    public Type type;

    public EntryTypeProvider(Type type) {
      this.type = type;
    }

    @Override
    public Collection<EventEntryRenderer> getEntries() {
      return EntryProvider.getEntries(type);
    }

    @Override
    public ViewMode getViewMode() {
      return ViewMode.IN_THREAD;
    }

    @Override
    public int getViewTypeCount() {
      // Two view types per entry, matching the slot arithmetic in getViewType.
      return EntryProvider.getEntries(type).size() * 2;
    }

    @Override
    public EventEntryRenderer getEntry(Integer eventType, Integer textType) {
      return EntryProvider.getEntry(eventType, textType);
    }

    @Override
    public int getViewType(Integer viewMode, Integer eventType, Cursor cursor) {
      // Each entry owns two consecutive slots: entry index 3 gives 6, and adding cursor column 12
      // gives 6 for 0 or 7 for 1. The count above holds only while that column is 0 or 1.
      int flatIndex = EntryProvider.indexOfEntry(viewMode, eventType, this.type) * 2;
      int inboundOffset = cursor.getInt(12);
      return flatIndex + inboundOffset;
    }


  }
}
