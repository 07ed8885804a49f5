/*
 * Lists the event threads of one EventTypeFilter category, loaded by a cursor loader and shown
 * through a ReplyCursorAdapter. newInstance packs the filter name and a number into the arguments.
 * onCreateView restores the filter, builds the adapter and starts loader 0, whose query comes from
 * the filter plus optional search text held in searchState. For the two file-attachment filters, a
 * search view in the options menu restarts the loader with the submitted text. A tapped row is
 * either bound in place, reported to a host that implements ThreadSelectionListener, or opened as
 * a one-to-one or group chat.
 */
package app.messages.threads;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.VippieListFragment;
import app.chat.adapter.ReplyCursorAdapter;
import app.chat.rows.EventEntryRenderer;
import app.chat.ui.SmileyMatch;

import unique.packagename.events.data.EventData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.threads.EventTypeFilter;

public class EventThreadsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * A host activity that implements this receives the tapped thread's event, and the fragment
     * then starts no chat screen itself.
     */
    public interface ThreadSelectionListener {
        void onThreadSelected(EventData event);
    }

    public ReplyCursorAdapter threadsAdapter;
    public EventTypeFilter filter;
    public SmileyMatch searchState;

    public static EventThreadsFragment newInstance(final EventTypeFilter filter, final String number) {
        EventThreadsFragment messageRepliesFragment = new EventThreadsFragment();
        Bundle args = new Bundle();
        // Stored as the enum name so onCreateView can rebuild it with valueOf.
        args.putString("type", filter.name());
        args.putString("number", number);
        messageRepliesFragment.setArguments(args);
        return messageRepliesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Other filters add no menu items and skip the super call.
        if (filter == EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT ||
            filter == EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT) {
                inflater.inflate(R.menu.search_web, menu);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                SearchView searchView = (SearchView) searchItem.getActionView();
                searchView.setQuery("", false);
                searchView.clearFocus();
                super.onCreateOptionsMenu(menu, inflater);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // onCreateLoader reads this text; restartLoader drops the current loader 0
                        // and builds a new query with the submitted text.
                        searchState.text = query;
                        getLoaderManager().restartLoader(0, null, EventThreadsFragment.this);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String arg0) {
                        // Returning false leaves typing to the default handling, so the list only
                        // changes when a query is submitted.
                        return false;
                    }
                });
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null){
            // A missing "type" argument falls back to the RECENT filter.
            filter = EventTypeFilter.valueOf(getArguments().getString("type", EventTypeFilter.RECENT.name()));
        } else {
            // Without arguments, the fragment shows a toast and finishes its host activity.
            Toast.makeText(getActivity(), "Cannot instantiate event thread", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        // Created before initLoader, because onCreateLoader reads searchState.text; it starts
        // empty, so the first load is unfiltered.
        searchState = new SmileyMatch(R.style.searchTextHiglight, null);
        View root = inflater.inflate(R.layout.specific_type_message_threads, container, false);
        setActionBarTitleRes(filter.titleId);

        // The adapter starts with no cursor; onLoadFinished supplies one.
        threadsAdapter = new ReplyCursorAdapter(
                getActivity(),
                filter.provider,
                null);
        setListAdapter(threadsAdapter);
        // initLoader reuses an existing loader 0 if there is one, and otherwise calls
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        return root;
    }

    @Override
    public void onDestroy(){
        threadsAdapter.releaseBinders();
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // TextUtils.isEmpty treats both null and "" as no search, giving the plain filter query,
        // newest first.
        if (TextUtils.isEmpty(searchState.text)) {
            return new CursorLoader(getActivity(), filter.getUri(),
                filter.getProjection(),
                filter.getWhere(), filter.getArgs(getArguments()),
                "timestamp DESC");
        } else {
            // Wrapping in % makes LIKE match anywhere in data5; "cat" becomes "%cat%" and fills
            // the extra ? added to the where clause.
            String f = "%" + searchState.text + "%";
            List lista = Arrays.asList(filter.getArgs(getArguments()));
            // Arrays.asList returns a fixed-size list, so it is copied before the search argument
            // is appended as the last argument, matching the position of the new placeholder.
            List listb = new ArrayList(lista);
            listb.add(f);
            String[] args2 = (String[]) listb.toArray(new String[listb.size()]);
            return new CursorLoader(getActivity(), filter.getUri(),
                filter.getProjection(),
                filter.getWhere() + " AND (data5 like ? )",
                args2,
                "timestamp DESC");
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor messages = (Cursor) data;
        // swapCursor does not close the old cursor; the loader manages the cursors it delivers.
        threadsAdapter.swapCursor(messages);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // Clearing the cursor drops the adapter's reference to data the loader is about to
        // release.
        threadsAdapter.swapCursor(null);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EventEntryRenderer.EntryViewHolder holder = (EventEntryRenderer.EntryViewHolder) v.getTag();
        // The switch uses the enum ordinal, so cases 3 to 6 depend on the order in which
        // EventTypeFilter declares its constants.
        switch (filter.ordinal()) {
            case 3:
            case 4:
                // For ordinals 3 and 4 the row is bound in place through the adapter, and no chat
                // is opened.
                threadsAdapter.bindActivityView(position, v, getActivity());
                break;
            default:
                if (getActivity() instanceof ThreadSelectionListener) {
                    ((ThreadSelectionListener) getActivity()).onThreadSelected(holder.event);
                } else {
                    EventData event = holder.event;

                    Intent intent = null;

                    // Event type 3 opens a one-to-one chat by SIP address and type 4 a group chat
                    // by number; any other type returns without navigating.
                    switch (event.getType()) {
                        case 3:
                            intent = MessagesFragmentActivity.createIntent(getActivity(),
                                    event.toSipFormattedUri(), null);
                            break;
                        case 4:
                            intent = GroupChatActivity.createIntent(getActivity(), event.number);
                            break;
                        default:
                            return;
                    }

                    switch (filter.ordinal()) {
                        case 5:
                        case 6:
                            // For filter ordinals 5 and 6, the event timestamp is added under the
                            // jump-to-position extra before the chat starts.
                            intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", event.timestamp);
                            break;
                    }

                    startActivity(intent);
                }
                break;
        }
    }

}
