/*
 * Shows the user's chat threads (event types 3 and 4) from the events content provider and lets
 * the user open, search, select, archive, delete, mute, pin or mail them. The loader id is the
 * ordinal of the filter mode. onCreateLoader turns that id, the archive flag and the search text
 * into a SQL selection, and onLoadFinished passes the cursor to the adapter through updateCursor.
 * Arguments written by newInstance are read in onCreateView. The pick mode they carry then decides
 * the options menu, the floating button, the list choice mode and what a row click does. Broadcast
 * receivers and the SIP message listener are added in onResume and removed in onPause, and the
 * EventBus subscription lives from onStart to onStop.
 */
package app.chat.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.BadgeFragment;
import app.contacts.StringUtil;
import app.contacts.ContactsDao;
import app.core.contacts.auth.AccountHelper;
import app.threads.ThreadsContract;
import app.chat.adapter.ReplyCursorAdapter;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.GroupChatEntryRenderer;
import app.chat.rows.SingleChatEntryRenderer;
import app.events.sync2.EventsSyncService;
import app.notification.NotificationService;
import app.policy.db.SqlPolicyStore;
import app.sip.UriListener;
import l.a.g0.forward.ForwardCallback;
import app.search2.SearchFragment;
import app.util3.DateUtils2;
import app.ui.fab.FabPreDrawListener;
import app.ui.fab.FabToggleController;
import app.ui.fab.FabToggleListener;
import app.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.Progress;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
* A message threads list fragment
*/
public class MessageThreadsFragment extends BadgeFragment implements LoaderManager.LoaderCallbacks, UriListener {

    /**
     * Receives the message-notification broadcast registered in onResume and turns its "count"
     * extra into the badge number. The update is posted through runOnUiThread so setBadgeCount
     * runs on the UI thread.
     */
    public class NotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            MessageThreadsFragment.this.getActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        // A broadcast without a "count" extra sets the badge count to 0.
                        int count = intent.getIntExtra("count", 0);
                        MessageThreadsFragment.this.setBadgeCount(count);
                    }
                }
            );
        }
    }


    /**
     * Copy of the events-with-threads projection in which the column "new" is replaced by the
     * expression "sum(new)". Each returned row therefore carries the summed value of new over the
     * rows the provider behind eventsByNameUri folds into it, rather than one row's value.
     */
    public static final String[] PROJECTION = new String[EventsContract.EventsColumns.eventsWithThreadsProjection.length];
    
    /**
     * Argument keys written by newInstance and read back in onCreateView. The enums are stored
     * under them as ordinals.
     */
    private static final String IS_ARCHIVED = "is_archived";
    private static final String PICK_MODE = "pick_mode";
    private static final String FILTER_MODE = "filter_mode";
    
    static {
        // The columns are copied into this class's own array first, so rewriting "new" below
        // leaves the shared eventsWithThreadsProjection array unchanged.
        System.arraycopy(EventsContract.EventsColumns.eventsWithThreadsProjection, 0, PROJECTION, 0, EventsContract.EventsColumns.eventsWithThreadsProjection.length);

        for (int i=0;i<PROJECTION.length;i++)
        {
            if ("new".equals(PROJECTION[i]))
            {
                PROJECTION[i] = "sum(new)";
            }
        }
    }
    
    
    /**
     * Implemented by the host activity to receive the tapped thread when the pick mode has ordinal
     * 1. onListItemClick checks for it with instanceof, so an activity without it gets nothing.
     */
    public interface EventSelectionListener {
        public void onEventSelected(EventData mContactData);
    }

    /**
     * Maps an event type to the renderer that draws its row. The view type is the type's position
     * in insertion order, so 3 gives 0, 4 gives 1 and 1 gives 2, and getViewTypeCount reports 3.
     */
    public static class EntryTypeProvider implements IEntryTypeProvider {
        /*
         * Registered entry renderers by event type.
         */
        public static final LinkedHashMap<Integer, EventEntryRenderer> entryTypes = new LinkedHashMap<Integer, EventEntryRenderer>();
        /**
         * Snapshot of the map's keys in insertion order. getViewType uses the index in this list
         * as the adapter view type.
         */
        public static final List<Integer> entryTypeOrder;
        static {
            // order defines view type
            entryTypes.put(3, new SingleChatEntryRenderer());
            entryTypes.put(4, new GroupChatEntryRenderer());
            // Types 3 and 1 use separate SingleChatEntryRenderer instances.
            entryTypes.put(1, new SingleChatEntryRenderer());
            // Built after every put, so a renderer added to the map later would be missing from
            // this list and would get view type -1.
            entryTypeOrder = new ArrayList<Integer>(entryTypes.keySet());
        }

        @Override
        public Collection<EventEntryRenderer> getEntries() {
            return entryTypes.values();
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.COMMON;
        }

        @Override
        public int getViewTypeCount() {
            return entryTypes.size();
        }

        @Override
        public EventEntryRenderer getEntry(Integer entryType, Integer groupType) {
            // The group type is ignored. An event type with no registered renderer returns null.
            return entryTypes.get(entryType);
        }

        @Override
        public int getViewType(Integer entryType, Integer groupType, Cursor cursor) {
            // Example: type 4 gives index 1. A type that is not in the list gives -1, which is not
            // a valid adapter view type.
            return entryTypeOrder.indexOf(entryType);
        }
    }
    
    /**
     * Registered on the contacts URI in onCreateView and removed in onDestroyView, so each view
     * instance registers its own observer.
     */
    public ContactsObserver contactsObserver;
    public ReplyCursorAdapter adapter;
    /**
     * Created only by setupNewMessageFab, which runs for a non-archived list in NORMAL mode. In
     * every other mode it stays null, which clickNewMessageButton checks for.
     */
    public FabToggleController fabController;
    public RelativeLayout fabContainer;
    /**
     * The defaults of these three mode fields are replaced in onCreateView whenever arguments are
     * present.
     */
    public boolean isArchived = false;
    public MsgThreadsPickMode pickMode = MsgThreadsPickMode.NORMAL;
    public MsgThreadsFilter filterMode = MsgThreadsFilter.ALL;
    public BroadcastReceiver notificationReceiver = new NotificationReceiver();
    /**
     * Created lazily the first time the search action expands in NORMAL mode, then reused for
     * later searches.
     */
    public SearchFragment searchFragment;
    /**
     * Shows while a history sync is running or has not yet finished. It is driven by onResume,
     * syncReceiver and the retry button of showSyncFailedDialog.
     */
    public RelativeLayout infoBar;
    /**
     * Shows attachment transfer progress. onProgressChanged fills it and hides it once the
     * transfer reaches 100 percent.
     */
    public RelativeLayout httpInfoBar;
    public TextView httpInfoText;
    
    public TextView emptyView;
    
    /**
     * Convenience factory: all threads, NORMAL pick mode, archived or not as given.
     */
    public static MessageThreadsFragment newInstance(boolean isArchived)
    {
        return newInstance(MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, isArchived);
    }
    
    /**
     * Threads picked by row id. onListItemClick fills it for the pick mode with ordinal 2.
     * updateCursor uses it to re-check rows after a reload, because the ListView's check state is
     * positional and does not follow the rows.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Long, EventData> selectedEvents = new HashMap<Long, EventData>();
    
    
    /**
     * Counts the ListView's checked positions. This can differ from the size of selectedEvents,
     * which is kept separately.
     */
    public int getCheckedCount() {
    	return getListView().getCheckedItemCount();
    }
    
    public Collection<EventData> getSelectedEvents()
    {
    	return selectedEvents.values();
    }
    
    /**
     * Collapses the expanded floating-button menu by simulating a tap on the main button. It runs
     * before this fragment starts another screen and when the options menu is torn down, so the
     * menu is not left open. It does nothing when no floating button was set up or the menu is
     * already closed.
     */
    public final void clickNewMessageButton()
    {
        if ((fabController!=null)&&(fabController.expanded))
            fabController.fab.performClick();
    }
    
    

    /*
    * Swaps in the loaded cursor and restores checked rows in multiple pick mode.
    */
    public void updateCursor(Cursor cursor)
    {
        adapter.changeCursor(cursor);
        // Rows are matched by id, not by position, because a reload can move a thread. Example: a
        // selected thread with id 42 that is now at position 5 is checked at position 5. Rows
        // whose ids are not in the map are left as they are, not unchecked.
        if ((pickMode==MsgThreadsPickMode.MULTIPLE)&&(!selectedEvents.isEmpty()))
        {
            for (int i=0; i<adapter.getCount(); i++)
            {
                if (selectedEvents.containsKey(adapter.getItemId(i)))
                    getListView().setItemChecked(i, true);
            }
        }
    }

    
    
    
    /**
     * Holds the current search text. The same object is given to the adapter in onCreateView, and
     * onCreateLoader reads it, so it must exist before initLoader runs.
     */
    public SmileyMatch searchFilter;
    
    
    /**
     * The loader id arrives as filter and is the ordinal of a MsgThreadsFilter. "th_archive is not
     * 1" also matches NULL in SQLite, so threads with no archive value count as unarchived.
     * Example: ordinal 4, not archived, gives "type = 3 AND th_archive is not 1 AND pay = 0".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int filter, Bundle arg1)
    {
        String archiveCondition = "th_archive" + (!isArchived ? " is not 1" : " = 1");
        String defaultOrder = "timestamp DESC";

        // The filter mode only applies without search text. A search always spans both chat types
        // and ignores the filter.
        if (TextUtils.isEmpty(searchFilter.text))
        {
            String select;
            // cases are ordinals of MsgThreadsFilter
            switch (MsgThreadsFilter.values()[filter].ordinal())
            {
                // Ordinals 1 and 7 give the same selection. Ordinal 0 and any ordinal not listed
                // fall to the default branch.
                case 1:
                case 7:
                    select = "type in (3,4) AND " + archiveCondition + " AND pay = 0";
                    break;
                case 2:
                    select = "type in (3,4) AND " + archiveCondition + " AND pay = 1";
                    break;
                case 3:
                    select = "type = 3" + " AND " + archiveCondition;
                    break;
                case 4:
                    select = "type = 3 AND " + archiveCondition + " AND pay = 0";
                    break;
                case 5:
                    select = "type = 3 AND " + archiveCondition + " AND pay = 1";
                    break;
                case 6:
                    select = "type = 4" + " AND " + archiveCondition;
                    break;
                default:
                    select = "type in (3,4)" + " AND " + archiveCondition;
                    break;
            }
            return new CursorLoader (
                getActivity(),
                EventsContract.EventsColumns.eventsByNameUri,
                PROJECTION,
                select,
                null,
                defaultOrder
            );
        }

        // The text is wrapped in % for a substring match and passed as a selection argument, so it
        // is bound rather than pasted into the SQL. Any % or _ the user types still acts as a LIKE
        // wildcard. The same value fills both placeholders.
        String like = "%" + searchFilter.text + "%";
        String select = "type in (3,4) AND " + archiveCondition + " AND ("
            + "data1"
            + " like ? OR "
            + "th_name"
            + " like ?)";

        return new CursorLoader (
            getActivity(),
            EventsContract.EventsColumns.eventsByNameUri,
            PROJECTION,
            select,
            new String[]{like, like},
            defaultOrder
        );
    }
    
    
    /**
     * Runs only when setHasOptionsMenu(true) was called, which onCreateView does only for the
     * non-archived list. In NORMAL mode the search box drives the child SearchFragment. In the
     * other modes it filters this list by restarting its own loader.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.search_msg, menu);

        // Bulk archive, delete-all and show-archived are offered only in NORMAL mode.
        if (pickMode != MsgThreadsPickMode.NORMAL)
        {
            menu.findItem(R.id.action_archive_all).setVisible(false);
            menu.findItem(R.id.action_delete_all).setVisible(false);
            menu.findItem(R.id.action_show_archived).setVisible(false);
        }
        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)searchItem.getActionView();

        // Recolors the SearchView's inner text field and background plate, found by their view
        // ids.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_text_hint));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text));

        View searchplate = searchView.findViewById(R.id.search_plate);
        searchplate.setBackgroundResource(R.drawable.textfield_default_holo_dark);
        searchView.setQueryHint(pickMode==MsgThreadsPickMode.NORMAL?getString(R.string.search_message_hint):getString(R.string.contacts_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behavior.
                // Results already follow each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (pickMode==MsgThreadsPickMode.NORMAL)
                {
                    // Clearing the text hides the search results. searchFragment is assigned in
                    // onMenuItemActionExpand, which runs when the search item expands.
                    if (newText.length()==0)
                    {
                        if (searchFragment.isVisible())
                            getChildFragmentManager().beginTransaction().hide(searchFragment).commit();
                    }
                    else
                    {
                        if (!searchFragment.isVisible())
                            getChildFragmentManager().beginTransaction().show(searchFragment).commit();

                        // The query goes to the adapter and the highlighter before the four
                        // loaders restart, so each reloaded loader and each redrawn row sees the
                        // new text.
                        searchFragment.contactsAdapter.query = newText;
                        searchFragment.highlighter.text = newText;
                        // Ids 0 to 3 belong to the SearchFragment's own LoaderManager and do not
                        // clash with this fragment's loader id.
                        searchFragment.getLoaderManager().restartLoader(0, null, searchFragment);
                        searchFragment.getLoaderManager().restartLoader(1, null, searchFragment);
                        searchFragment.getLoaderManager().restartLoader(2, null, searchFragment);
                        searchFragment.getLoaderManager().restartLoader(3, null, searchFragment);
                       
                    }
                }
                else
                {
                    // The text is set before the restart because onCreateLoader reads it. The id
                    // passed is the same filter ordinal used by initLoader, so the existing loader
                    // is replaced.
                    searchFilter.text = newText;
                    MessageThreadsFragment.this.getLoaderManager().restartLoader(filterMode.ordinal(), null, MessageThreadsFragment.this);
                }
                
                return true;
            }
        });
        
        MenuItemCompat.OnActionExpandListener e = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (pickMode==MsgThreadsPickMode.NORMAL)
                {
                    // Added hidden on first expansion only. It becomes visible once the query text
                    // is non-empty.
                    if (searchFragment == null) {
                        searchFragment = new SearchFragment();
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.add(R.id.search_fragment_container, searchFragment, null);
                        transaction.hide(searchFragment);
                        transaction.commit();
                    }
                    setArchiveMenuVisible(menu, false);
                }
                return true;
            }
            
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (pickMode==MsgThreadsPickMode.NORMAL)
                {
                    setArchiveMenuVisible(menu, true);
                    // Invalidating rebuilds the whole menu through onCreateOptionsMenu, which
                    // inflates a fresh search item.
                    getActivity().invalidateOptionsMenu();
                }
                return true;
            }
        };
        
        MenuItemCompat.setOnActionExpandListener(searchItem, e);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    

    /**
     * The order here matters: searchFilter must exist before the adapter and the loader, and the
     * arguments must be read before the menu flag, the floating button and initLoader, because all
     * of them depend on the modes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.messages_threads, container, false);

        searchFilter = new SmileyMatch(R.style.searchTextHiglight, null);
        adapter = new ReplyCursorAdapter(getActivity(), new EntryTypeProvider(), searchFilter);

        setListAdapter(adapter);

        fabContainer = (RelativeLayout) v.findViewById(R.id.fab_container);
        if (getArguments()!=null)
        {
            isArchived = getArguments().getBoolean(IS_ARCHIVED, false);
            // The ordinals written by newInstance are mapped back through values(). Missing keys
            // fall back to NORMAL and ALL, and an ordinal outside the enum throws.
            pickMode = MsgThreadsPickMode.values()[getArguments().getInt(PICK_MODE, MsgThreadsPickMode.NORMAL.ordinal())];
            filterMode = MsgThreadsFilter.values()[getArguments().getInt(FILTER_MODE, MsgThreadsFilter.ALL.ordinal())];
        }
        // The archived list gets no options menu at all, so it has no search or bulk actions.
        if (!isArchived)
        {
            setHasOptionsMenu(true);
        }
        
        
        httpInfoBar = (RelativeLayout) v.findViewById(R.id.http_info_bar);
        httpInfoText = (TextView) v.findViewById(R.id.http_info_text);
        
        // The new-message button exists only for the non-archived NORMAL list. Otherwise its
        // container is hidden and fabController stays null.
        if ((!isArchived)&&(pickMode==MsgThreadsPickMode.NORMAL))
            setupNewMessageFab(v);
        else
            fabContainer.setVisibility(View.GONE);
        
        infoBar = (RelativeLayout) v.findViewById(R.id.info_bar);
        
        // The filter ordinal doubles as the loader id. initLoader reuses an existing loader with
        // that id when the view is recreated, and onLoadFinished delivers its cursor.
        getLoaderManager().initLoader(filterMode.ordinal(), null, this);

        // The Handler binds the observer's callbacks to the looper of this thread. Any change
        // under the contacts URI, including child URIs, redraws the rows from the current cursor
        // without reloading it.
        contactsObserver = new ContactsObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

        return v;
    }
    
    
    /**
     * Forces a rebind of the visible rows whenever the contacts provider reports a change.
     */
    public class ContactsObserver extends ContentObserver {
        
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy()
    {
        // Lets the adapter release its binders when the fragment itself is destroyed, not just its
        // view.
        adapter.releaseBinders();
        super.onDestroy();
    }
    
    @Override
    public void onDestroyOptionsMenu() {
        // Collapses the floating-button menu whenever the options menu goes away.
        clickNewMessageButton();
        super.onDestroyOptionsMenu();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so an observer is never kept for a destroyed
        // view.
        getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every load result, first load or restart, goes through updateCursor so selected rows are
        // re-checked.
        updateCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A null cursor makes the adapter stop using the cursor the loader is about to release.
        adapter.changeCursor(null);
    }

    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_refresh:
            {

                // The custom-sync flag is written to the account's user data before the sync
                // service starts.
                Account account = AccountHelper.getAccount(getActivity());
                AccountManager am = AccountManager.get(getActivity());
                am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_CUSTOM", "true");


                boolean isFirst = "true".equals(am.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                EventsSyncService.startEventsSync(getActivity());
            }
            break;
        case R.id.action_archive_all:
            {
                ContentValues cv = new ContentValues();
                // Marks every single and group chat thread archived and flagged for sync in the
                // threads table. The list reloads only if the provider reports the change.
                cv.put("th_archive", 1);
                cv.put("th_sync", 1);
                getActivity().getContentResolver().update(ThreadsContract.threadsUri, cv, "th_type in (3,4)", null);
            }
            break;
            
        case R.id.action_delete_all:
            {
                ContentValues cv = new ContentValues();
                // A soft delete: rows of both chat types are flagged deleted and marked for sync
                // instead of being removed.
                cv.put("deleted", 1);
                cv.put("sync", 1);
                getActivity().getContentResolver().update(EventsContract.EventsColumns.eventsUri, cv, "type in (3,4)", null);
            }
            break;
            
        case R.id.action_show_archived:
            clickNewMessageButton();
            Intent i = new Intent(getContext(), ArchivedEventsActivity.class);
            startActivity(i);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((SipManager) VippieApplication.getSipManager()).messagesManager.listeners.remove(this);
        
        getActivity().unregisterReceiver(notificationReceiver);
        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop while this fragment is
     * registered. Example: active true, subtype 2, percent 45 shows the downloading text, the
     * photo label and "45%/100%". At 100 the bar is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progress)
    {
        if (progress.percent>99)
            httpInfoBar.setVisibility(View.GONE);
        else
            httpInfoBar.setVisibility(View.VISIBLE);
        
        String typeName = "";
        // A subtype not listed leaves the type name empty, so the text reads with two spaces in a
        // row.
        switch (progress.eventSubType)
        {
            case 3 :
                typeName = getString(R.string.att_type_video);
                break;
            case 4 :
                typeName = getString(R.string.att_type_audio);
                break;
            case 6 :
                typeName = getString(R.string.att_type_file);
                break;
            case 2 :
                typeName = getString(R.string.att_type_photo);
                break;
        }
        
        // The active flag selects the downloading text and a false flag selects the uploading
        // text.
        String isDownloading = progress.active?getString(R.string.downloading):getString(R.string.uploading);
        
        httpInfoText.setText(isDownloading + " " + typeName + " " + progress.percent + "%/100%");
        
        if (progress.percent>99)
            httpInfoBar.setVisibility(View.GONE);
        else
            httpInfoBar.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Registered in onResume for the sync action and removed in onPause. The extra under that same
     * key tells a started event from a finished one.
     */
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // display sync failure to user
            if ("com.netlive.pbx.EVENTS_SYNC_FINISHED".equals(intent.getStringExtra("com.netlive.pbx.EVENTS_SYNC"))) {
                infoBar.setVisibility(View.GONE);
                
                Account account = AccountHelper.getAccount(getActivity());
                final AccountManager manager = AccountManager.get(getActivity());
                
                // The retry dialog appears only when the first-time-finished value is null or
                // empty. Unlike onResume, which compares against "true", any non-empty value here
                // counts as set.
                boolean showDialogWithConfirm = !TextUtils.isEmpty(manager.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                if (!showDialogWithConfirm)
                {
                    showSyncFailedDialog(manager, account);
                }
            }

            // A start event shows the info bar.
            if ("com.netlive.pbx.EVENTS_SYNC_STARTED".equals(intent.getStringExtra("com.netlive.pbx.EVENTS_SYNC"))) {
                infoBar.setVisibility(View.VISIBLE);
            }

        }
    };
    
    
    /**
     * Each flag is true only when the stored string equals "true", so a missing value counts as
     * false. The info bar shows while neither the first-time nor the regular finished flag is set.
     * A recorded failure opens the retry dialog only while the first full sync has not finished.
     */
    @Override
    public void onResume() {
        super.onResume();

        Account account = AccountHelper.getAccount(getActivity());
        final AccountManager am = AccountManager.get(getActivity());
        
        boolean isFirstTimeSyncFinished = "true".equals(am.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
        boolean isSyncFinished = "true".equals(am.getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED"));

        boolean isSyncFailed = "true".equals(am.getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FAILED"));
        
        if (!isFirstTimeSyncFinished && !isSyncFinished) {
            infoBar.setVisibility(View.VISIBLE);
        } else {
            infoBar.setVisibility(View.GONE);
        }

        if (!isFirstTimeSyncFinished && isSyncFailed) {
            showSyncFailedDialog(am, account);
        }
        
        // Receivers are registered on every resume, and onPause removes them, so they are never
        // registered twice.
        getActivity().registerReceiver(notificationReceiver, new IntentFilter("com.netlive.pbx.notification.message"));
        getActivity().registerReceiver(syncReceiver, new IntentFilter("com.netlive.pbx.EVENTS_SYNC"));
        
        ((SipManager) VippieApplication.getSipManager()).messagesManager.listeners.add(this);

        // Starts the notification service each time the list becomes active.
        NotificationService.start(getActivity()); 
    }
    
    

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers this fragment for EventBus events while it is started, which is when
        // onProgressChanged can be called.
        EventBus.getDefault().register(this);
    }
    
    

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters from EventBus in onStop, matching the registration in onStart.
        EventBus.getDefault().unregister(this);
    }
    
    
    /**
     * The list is configured after the view exists. An empty list offers a tap that opens the
     * create screen with type 2, the all-contacts message picker.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        emptyView = (TextView)view.findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateScreen(MessageThreadsFragment.this, 2);
            }
        });
        
        getListView().setEmptyView(emptyView);
        ScrollAnimationListener footerView = new ScrollAnimationListener(this, AppImageLoader.getInstance(), true, true);
        getListView().setOnScrollListener(footerView);
        getListView().setSelector(R.drawable.messages_row_bg_selector);
        // NORMAL mode uses modal multi-choice with an action-mode callback. MULTIPLE mode uses
        // plain multi-choice, whose checks updateCursor restores. Any other mode keeps the
        // ListView's default choice mode.
        if (pickMode==MsgThreadsPickMode.NORMAL)
        {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new ThreadActionModeCallback(this));
        }
        else if (pickMode==MsgThreadsPickMode.MULTIPLE)
        {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        
        // The context menu is registered only in NORMAL mode, matching the modal selection above.
        if (pickMode==MsgThreadsPickMode.NORMAL)
            registerForContextMenu(getListView());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The enums are stored as ordinals and read back with values() in onCreateView, so reordering
     * enum constants changes what stored arguments mean.
     */
    public static MessageThreadsFragment newInstance(MsgThreadsFilter filter, MsgThreadsPickMode pickMode, boolean isArchivedMode) {
        MessageThreadsFragment fragment = new MessageThreadsFragment();
        Bundle args = new Bundle();
        
        args.putBoolean(IS_ARCHIVED, isArchivedMode);
        args.putInt(PICK_MODE, pickMode.ordinal());
        args.putInt(FILTER_MODE, filter.ordinal());
        
        fragment.setArguments(args);
        return fragment;
    }
    
    public static ArrayList<EventData> getCheckedEvents(MessageThreadsFragment fragment)
    {
    	return fragment.collectCheckedEvents();
    }
    
    /**
     * The checked positions are cloned before iterating. A SparseBooleanArray can hold positions
     * that are now unchecked as false entries, so only true values are used. Each cursor from
     * getItem is turned into EventData at once, before the next call moves it. The results come in
     * ascending position order.
     */
    public final ArrayList<EventData> collectCheckedEvents()
    {
        ArrayList<EventData> data = new ArrayList<EventData>();
        SparseBooleanArray arr = getListView().getCheckedItemPositions().clone();
        for (int i=0; i<arr.size(); i++)
        {
            if (arr.valueAt(i))
            {
                Cursor c = (Cursor) getListAdapter().getItem(arr.keyAt(i));
                EventData ed = new EventData(c);
                data.add(ed);
            }
        }
        return data;
    }
    
    
    /**
     * Collapses the floating-button menu first. Type 0 opens group chat creation. Type 1 opens the
     * message picker with the BUDDY filter and a true flag. Any other value, for example 2 from
     * the empty view, uses ALL and false.
     */
    public static void openCreateScreen(MessageThreadsFragment fragment, int type)
    {
        fragment.clickNewMessageButton();

        Intent i = null;
        
        switch (type) {
            case 0:
                i = new Intent(fragment.getContext(), GroupChatCreateActivity.class);
                break;
            case 1:
                i = MessageCreateActivity.createIntent(fragment.getContext(), ContactsFilter.BUDDY, true);
                break;
            default:
                i = MessageCreateActivity.createIntent(fragment.getContext(), ContactsFilter.ALL, false);
                break;
        }
        
        fragment.startActivity(i);
    }
    
    /**
     * Links the three sub-buttons to create types 1, 2 and 0. fab must be assigned before
     * FabToggleListener wraps the controller. Each addItem call takes an id triple, and the
     * pre-draw listener is attached to the controller's container.
     */
    public void setupNewMessageFab(View v)
    {
        fabController = new FabToggleController(v, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.messages_new_free_msg:
                    openCreateScreen(MessageThreadsFragment.this, 1);
                    break;

                case R.id.messages_new_pay_msg:
                    openCreateScreen(MessageThreadsFragment.this, 2);
                    break;

                case R.id.messages_new_gc_msg:
                    openCreateScreen(MessageThreadsFragment.this, 0);
                    break;
                }
            }
        });
        FabToggleController controller = fabController;
        controller.fab = (FloatingActionButton) controller.anchor.findViewById(R.id.messages_new_fab);
        controller.fab.setOnClickListener(new FabToggleListener(controller));
        fabController.addItem(R.id.messages_new_gc_msg, R.id.messages_new_gc_text, R.id.messages_new_gc);
        fabController.addItem(R.id.messages_new_free_msg, R.id.messages_new_free_msg_text, R.id.messages_new_free);
        fabController.addItem(R.id.messages_new_pay_msg, R.id.messages_new_pay_msg_text, R.id.messages_new_pay);
        fabController.fabContainer.getViewTreeObserver().addOnPreDrawListener(new FabPreDrawListener(fabController));
    }
    
    /**
     * The dialog cannot be dismissed without a choice. Retry starts the events sync again and
     * shows the info bar. Cancel writes "false" to the custom-sync flag that the refresh action
     * sets to "true".
     */
    public final void showSyncFailedDialog(final AccountManager am, final Account account)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.history_sync_fail_message);
        builder.setPositiveButton(R.string.history_sync_failed_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean isFirstTimeSyncFinished = "true".equals(AccountManager.get(getActivity()).getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                EventsSyncService.startEventsSync(getActivity());
                dialog.dismiss();
                infoBar.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                am.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_CUSTOM", Boolean.toString(false));
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Given to the messages manager together with each typing entry. A message is expected to
     * carry the SipUri in obj and the group id in arg1. arg1 is turned back into the string form
     * used by onUriUpdated, so -1 becomes "-1". Created without an explicit Looper, it runs on the
     * looper of the thread that constructs the fragment.
     */
    public Handler typingHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            SipUri user = (SipUri) msg.obj;
            String groupId = String.valueOf(msg.arg1);

            ((SipManager) VippieApplication.getSipManager()).messagesManager.removeTypingMessage(user, groupId);

            adapter.notifyDataSetChanged();
            return true;
        }
    });

    /**
     * The text between the typing_state tags is the state, and the group id defaults to "-1" for
     * one-to-one chats. Example: "<typing_state>start</typing_state><group_id>12</group_id>" gives
     * state "start" and group "12". Any state other than "start" removes the typing entry. A
     * missing tag makes substring throw, which the catch logs before the redraw is reached.
     */
    @Override
    public void onUriUpdated(SipUri user, final String publicId) {
        try {

            int index = publicId.indexOf("<typing_state>");
            String state = publicId.substring(index + "<typing_state>".length(),
                    publicId.indexOf("</typing_state>"));

            String groupId = "-1";
            if (publicId.contains("<group_id>")) {
                groupId = publicId.substring(publicId.indexOf("<group_id>") + "<group_id>".length(),
                        publicId.indexOf("</group_id>"));
            }

            if ("start".equals(state)) {
                String userName = user.getUser();
                // For a one-to-one chat the typing entry is keyed by the matching contact's
                // default phone URI, not the raw sender. userName keeps the sender's user part
                // taken before the swap.
                if (groupId.equals("-1")) {
                    user = ((ContactsDao) StringUtil.provider).getContactByNumber(user.getUser(), true).getDefaultPhone().asSipUri();
                }
                ((SipManager) VippieApplication.getSipManager()).messagesManager.addTyping(user, groupId, typingHandler, userName);
            } else {
                String userName = user.getUser();
                if (groupId.equals("-1")) {
                    user = ((ContactsDao) StringUtil.provider).getContactByNumber(user.getUser(), true).getDefaultPhone().asSipUri();
                }
                ((SipManager) VippieApplication.getSipManager()).messagesManager.removeTyping(user, groupId, typingHandler, userName);
            }

            // Redraws the rows so the typing indicator appears or disappears.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("MsgThreadFragment", "", e);
        }
        
        
    }
    
    /**
     * True when any bit of flag is set in allFlags. Example: allFlags 6 with flag 2 gives true,
     * with flag 1 gives false. A flag of 0 always gives false.
     */
    public final boolean hasFlag(int allFlags, int flag)
    {
        return ((allFlags & flag)!=0);
    }
    
    /**
     * Ids 2 and 3 act on the whole list at once. Any other id is applied to each event in turn by
     * the inner switch. The method returns true for every id, including ids that match no case and
     * do nothing.
     */
    public final boolean handleBatchAction(MenuItem item, ArrayList<EventData> events)
    {
        switch (item.getItemId())
        {
            // mute
            case 2:
            {
                showMuteDialog(events);
                return true;
            }
            // mark as read
            case 3:
            {
                // One placeholder per event number. Example: three events give "number in (?,?,?)
                // AND direction=1 AND new=1". Only rows that still have new=1 and direction 1 are
                // updated, and they are also marked dirty.
                String[] selection = new String[events.size()];
                
                for (int i=0;i<events.size();i++)
                {
                    selection[i] = events.get(i).number;
                }

                ContentValues cv = new ContentValues();
                cv.put("new", 0);
                cv.put("state", 1);
                cv.put("dirty", 1);

                Character[] ch = new Character[selection.length];
                Arrays.fill(ch, '?');
                String names = TextUtils.join(",", ch);
                String where = "number in (" + names + ") AND " + "direction" + "=" + 1 + " AND " + "new" + "=1";
                
                getActivity().getContentResolver().update(EventsContract.EventsColumns.eventsUri, cv, where, selection);
                return true;
            }
            default:
            {
                for (EventData event : events)
                {
                    switch (item.getItemId())
                    {
                        // save rule
                        case 1:
                        {
                            // Looks up the thread's policy, resets it and saves it.
                            Policy p = buildPolicy(event);
                            p.reset();
                            p.save();
                            break;
                        }
                        // delete
                        case 4:
                        {
                            ContentValues cv = new ContentValues();
                            cv.put("deleted", 1);
                            cv.put("sync", 1);
                            // Deletes all messages of the thread by number in the table for its
                            // type. A type other than 3 or 4 updates nothing.
                            if (event.getType()==3)
                            {
                            	getActivity().getContentResolver().update(EventsContract.Messages.messagesUri, cv, "number=?", new String[]{event.number});
                            }
                            else if (event.getType()==4)
                            {
                            	getActivity().getContentResolver().update(EventsContract.GroupChat.groupChatUri, cv, "number=?", new String[]{event.number});
                            }
                            break;
                        }
                        // pin
                        case 5:
                        {
                            // Pin and unpin differ only in the flag passed to setThreadFlag.
                            setThreadFlag(event, true);
                            break;
                        }
                        // unpin
                        case 6:
                        {
                            setThreadFlag(event, false);
                            break;
                        }
                        // e-mail transcript
                        case 7:
                        {
                            // One mail intent is started per selected thread, so several selected
                            // threads start several activities.
                            Intent emailIntent = AppUtils.createEmailIntent(getActivity(), event.toSipFormattedUri(), event.getType(), true);
                            startActivity(emailIntent);
                            break;
                        }
                    }
                }
                return true;
            }
        }
    }
    
    /**
     * Looks up the stored policy for one thread, using a new SqlPolicyStore on every call.
     */
    public final Policy buildPolicy(EventData ed)
    {
        Policy.FetchValues values = buildFetchValues(ed);
        
        SqlPolicyStore store = new SqlPolicyStore();
        return store.fetchPolicy(values);
    }

    public Policy.FetchValues buildFetchValues(EventData ed)
    {
        // The policy key is the thread number plus 1 for group chats (type 4) or 0 for any other
        // type.
        if (ed.getType()==4)
            return new Policy.FetchValues(ed.number, 1);
        else
            return new Policy.FetchValues(ed.number, 0);
    }
    
    /**
     * The cases follow the ordinals of MsgThreadsPickMode. Ordinal 0 opens the thread. Ordinal 1
     * hands it to the host activity. Ordinal 2 toggles it in selectedEvents by row id and calls
     * the host's ForwardCallback after every toggle.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // cases are ordinals of MsgThreadsPickMode
        switch (pickMode.ordinal())
        {
            case 0 :
                
                // The row view's tag is the holder set by its renderer, which already holds the
                // event and its contact.
                EventEntryRenderer.EntryViewHolder holder = (EventEntryRenderer.EntryViewHolder) v.getTag();
                openEvent(holder.event, holder.contact);
                
                break;
            case 1 :
                
                if (getActivity() instanceof EventSelectionListener)
                {
                    // getItem returns the adapter's cursor at this row, and it is read into
                    // EventData at once.
                    Cursor c = (Cursor) getListAdapter().getItem(position);
                    ((EventSelectionListener)getActivity()).onEventSelected(new EventData(c));
                }
                break;
            case 2:
                
                if (selectedEvents.containsKey(id))
                {
                    selectedEvents.remove(id);
                }
                else
                {
                    Cursor c = (Cursor) getListAdapter().getItem(position);
                    selectedEvents.put(id, new EventData(c));
                }
                
                if (getActivity() instanceof ForwardCallback)
                {
                    ((ForwardCallback)getActivity()).onComplete();
                }
                
                break;
        }
    }
    
    /**
     * Shows or hides the three bulk items together. All three must exist in the inflated menu.
     */
    public final void setArchiveMenuVisible(Menu menu, boolean visible)
    {
        menu.findItem(R.id.action_archive_all).setVisible(visible);
        menu.findItem(R.id.action_delete_all).setVisible(visible);
        menu.findItem(R.id.action_show_archived).setVisible(visible);
    }
    
    /**
     * Types 1 and 3 open a one-to-one chat. Type 4 opens a group chat, except for a new-group
     * notification without a conference id. Any other type does nothing beyond collapsing the
     * floating-button menu.
     */
    public void openEvent(EventData ed, Contact c)
    {
        clickNewMessageButton();

        switch (ed.getType())
        {
            case 1:
            case 3:
            {
                SipUri uri = ed.toSipFormattedUri();
                // A non-external address with a known contact is replaced by that contact's
                // default phone URI before opening.
                if (!uri.external && c != null)
                {
                    uri = c.getDefaultPhone().asSipUri();
                }
                Intent i = MessagesFragmentActivity.createIntent(getActivity(), uri, c);
                startActivity(i);
                break;
            }
            case 4:
            {
                // For a new-group notification with no conference id, dirty, processTimestamp and
                // errorMessage are reset and the event is saved. No screen is opened in that case.
                if (ed.subType == EventsContract.GroupChatNotification.SubType.NEW_GROUP.subtype && TextUtils.isEmpty(ed.confId)) {
                    ed.dirty = 0;
                    ed.processTimestamp = 0L;
                    ed.errorMessage = "";
                    ed.saveToDatabase(getActivity(), false);
                }
                else
                {
                    Intent i = GroupChatActivity.createIntent(getActivity(), ed.number);
                    startActivity(i);
                }
                break;
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        // The archived instance and the normal list use different title strings.
        if (isArchived)
        {
            return context.getString(R.string.archive_chat_tittle);
        }
        else
        {
            return context.getString(R.string.messages_threads_title);
        }
    }
    

    
    
    /**
     * Stores isPinned into the thread's archived field, marks the thread for sync and saves it.
     */
    public final void setThreadFlag(EventData event, boolean isPinned)
    {
        event.thread.archived = isPinned;
        
        event.thread.sync = true;
        event.thread.save(getContext(), false);
    }
    
    
    
    /**
     * selected is a one-element array so the item listener can change it and the OK listener can
     * read it. Its start value 0 matches the item pre-checked by setSingleChoiceItems. On OK,
     * choice 0 mutes for 8 hours from now, 1 for 7 days and 2 for 1 year, and any other index
     * keeps the current time. When the layout has no checkbox, the sensitive flag passed on is
     * true.
     */
    public void showMuteDialog(final List<EventData> events) {

        final int[] selected = new int[1];
        selected[0] = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mute_chat_label);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                
                Date date = Calendar.getInstance().getTime();
                
                CheckBox cb = (CheckBox) ((AlertDialog)dialog).findViewById(R.id.checkBox);
                
                switch (selected[0]) {
                case 0:
                    date = DateUtils2.addHours(date, 8);
                    break;
                case 1:
                    date = DateUtils2.addDays(date, 7);
                    break;
                case 2:
                    date = DateUtils2.addYears(date, 1);
                    break;
                }
                
                for (EventData event : events)
                {
                    if (cb!=null)
                    {
                        applyMute(MessageThreadsFragment.this, event, selected[0], date, cb.isChecked());
                    }
                    else
                    {
                        applyMute(MessageThreadsFragment.this, event, selected[0], date, true);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                selected[0] = which;
            }
        };
        builder.setSingleChoiceItems(R.array.mute_types, 0, onClick);
        builder.setView(R.layout.mute_dialog);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    /**
     * Reads the thread's policy, sets its mute type, end time and notification flag, and saves it.
     * The fragment argument is used only to build the lookup key.
     */
    public static void applyMute(MessageThreadsFragment fragment, EventData event, int muteType, Date muteTill, boolean muteSensitive) {

        Policy.FetchValues values = fragment.buildFetchValues(event);
        
        SqlPolicyStore store = new SqlPolicyStore();
        Policy p = store.fetchPolicy(values);
        p.setMuteType(muteType);
        p.mute = muteTill;
        p.showNotifications = muteSensitive;
        p.save();
    }

    @Override
    public int getTabIndex() {
        // Returns the fixed index 1 to BadgeFragment's getTabIndex.
        return 1;
    }
    
}
