/*
 * Shows device contacts in a list fed by two cursor loaders, narrowed by a bottom-bar filter and
 * by search text, and turns a tapped row into a result that depends on the pick mode. onCreate
 * builds the presenter through the subclass hook and reads the filter, pick mode and type-change
 * flag from the arguments. onCreateView inflates the subclass layout, registers a contacts
 * observer and restarts loader 10; onActivityCreated attaches the adapter and applies the filter,
 * which restarts loader 1. A CursorUpdateDispatcher records which loaders have finished, and the
 * list cursor is swapped in only once allLoaded reports true. Subclasses assign adapter in their
 * onCreate, which must happen before onActivityCreated and before any observer callback uses it.
 */
package app.contacts.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.netlive.pbx.R;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import app.ui.VippieListFragment;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.contacts.groups.ContactGroup;
import app.contacts.result.ActivityResultHandler;
import contacts.sync.ContactsSyncAdapter;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.CursorUpdateDispatcher;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class BaseContactsFragment extends VippieListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchQueryListener {

    /**
     * Redraws existing rows whenever the contacts provider reports a change; it calls
     * notifyDataSetChanged on the current cursor and does not restart either loader.
     */
    public class ContactsContentObserver extends ContentObserver {
        public ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Lets a host activity take the chosen number directly instead of receiving it as an activity
     * result; onContactSelected always passes false for the flag.
     */
    public interface ContactSelectionListener {
        void onContactSelected(SipUri sipUri, boolean flag, Contact contact);
    }

    /**
     * Checked only in pick mode ordinal 5; when the host does not implement it, the id and lookup
     * key come back as an activity result instead.
     */
    public interface LookupSelectionListener {
        void onLookupSelected(long contactId, String lookupKey);
    }



    /**
     * Replaced on each onCreateView, which first unregisters the previous observer, and
     * unregistered in onDestroy.
     */
    public ContentObserver contactsObserver;

    public TextView emptyView;
    public CachedCursorAdapter adapter;
    public ImageButton vippieFilterButton;
    public ImageButton allFilterButton;
    public ImageButton favoritesFilterButton;
    public FloatingActionButton addContactFab;
    /**
     * Restored from saved state; a positive value makes onActivityCreated skip applyFilter.
     */
    public int selectedItemPosition = 0;
    /**
     * Stays false when the fragment has no arguments, but becomes true when arguments exist
     * without this key; false hides the bottom filter bar.
     */
    public boolean isTypeChangeAllowed;


    public ContactsListModel presenter;
    public ActivityResultHandler activityResultHandler;
    public ContactPickMode pickMode = ContactPickMode.NORMAL;
    public CursorUpdateDispatcher cursorUpdateDispatcher;

    /**
     * activityResultHandler stays null until this runs, and until then onActivityResult drops
     * results for request 11.
     */
    public final void initActivityResultHandler() {
        ActivityResultHandler.Builder builder = new ActivityResultHandler.DefaultBuilder();
        builder.handler.setParent(this);
        activityResultHandler = builder.handler;
    }

    /**
     * Entry point for the add-contact button's listener.
     */
    public static void refreshActivityResultHandler(BaseContactsFragment fragment) {
        fragment.initActivityResultHandler();
    }

    /**
     * new Handler() binds to the looper of the calling thread, which here is the thread running
     * onCreateView, so onChange is delivered on that thread.
     */
    public ContentObserver createContactsObserver() {
        return new ContactsContentObserver(new Handler());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setEmptyView(emptyView);
        // The two flags pause image loading both while the list scrolls and while it flings.
        getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        if (ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER.equals(pickMode)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // With a restored positive position, applyFilter is not called here, so loader 1 is not
        // restarted and the filter buttons get no selection from this call.
        if (selectedItemPosition <= 0) {
            applyFilter(presenter.filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Request 11 goes to the
        // handler. Any other request passes data to the host and finishes it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != 11) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (activityResultHandler != null) {
                activityResultHandler.handleActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        if (getArguments() != null) {
            // Each stored ordinal indexes the enum's values(); an out-of-range number throws
            // ArrayIndexOutOfBoundsException rather than falling back to the default.
            presenter.filter = ContactsFilter.values()[getArguments().getInt("type", ContactsFilter.ALL.ordinal())];
            pickMode = ContactPickMode.values()[getArguments().getInt("mode", ContactPickMode.NORMAL.ordinal())];
            isTypeChangeAllowed = getArguments().getBoolean("isTypeChangeAllowed", true);
        }
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            presenter.query = savedInstanceState.getString("query");
            selectedItemPosition = savedInstanceState.getInt("com.example.android.contactslist.ui.SELECTED_ITEM", 0);
        }
        // Loader 1 is the dispatcher's list loader, and its cursor is kept for the adapter; loader
        // 10 is entered as INITIAL and becomes LOADED in onLoadFinished.
        this.cursorUpdateDispatcher = new CursorUpdateDispatcher(1);
        this.cursorUpdateDispatcher.statuses.put(10, CursorUpdateDispatcher.Status.INITIAL);
    }


    public abstract ContactsListModel createPresenter();

    /**
     * Id 1 supplies the filtered list cursor and id 10 the entries handed to adapter.loadEntries;
     * any other id is logged and yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return presenter.createCursorLoader(getActivity());
        }
        if (id == 10) {
            return presenter.loadContacts(getActivity());
        }
        Log.e("ContactsCursorFragmentA", "onCreateLoader - incorrect ID provided (" + id + ")");
        return null;
    }

    public abstract int getLayoutId();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_contact, menu);
        final MenuItem menuSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuSearch.getActionView();
        AutoCompleteTextView searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_text_hint));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text));
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.textfield_default_holo_dark);
        searchView.setQueryHint(getString(R.string.contacts_search_hint));
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Every keystroke goes straight to onQueryChanged; submit returns false, so SearchView's
        // own submit handling still runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                BaseContactsFragment.this.onQueryChanged(query);
                return true;
            }
        });
        // The search view is expanded before the expand listener is attached below, so restoring a
        // saved query does not hide the sync item.
        if (!TextUtils.isEmpty(presenter.query)) {
            menuSearch.expandActionView();
        }
        MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing shows the sync item again and invalidates the options menu, so the
                // menu is rebuilt.
                BaseContactsFragment.this.setSyncItemVisible(menu, true);
                BaseContactsFragment.this.getActivity().invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                BaseContactsFragment.this.setSyncItemVisible(menu, false);
                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(menuSearch, onActionExpandListener);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(getLayoutId(), container, false);
        emptyView = (TextView) root.findViewById(R.id.empty_list);
        vippieFilterButton = (ImageButton) root.findViewById(R.id.contacts_filter_vippie);
        allFilterButton = (ImageButton) root.findViewById(R.id.contacts_filter_all);
        favoritesFilterButton = (ImageButton) root.findViewById(R.id.contacts_filter_favorites);
        // The bar is hidden only after the filter buttons have been looked up, so the listeners
        // below still attach to the hidden buttons.
        if (!isTypeChangeAllowed) {
            root.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        }
        vippieFilterButton.setOnClickListener(new BuddyFilterListener(this));
        allFilterButton.setOnClickListener(new AllFilterListener(this));
        favoritesFilterButton.setOnClickListener(new FavoriteFilterListener(this));
        addContactFab = (FloatingActionButton) root.findViewById(R.id.contacts_add_fab);
        // Only NORMAL mode gets a click listener on the add button.
        if (pickMode == ContactPickMode.NORMAL) {
            addContactFab.setVisibility(View.GONE);
            addContactFab.setOnClickListener(new FabClickListener(this));
        } else {
            addContactFab.setVisibility(View.GONE);
        }
        // Unregistering first keeps a recreated view from leaving two observers registered.
        if (contactsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
        }
        contactsObserver = createContactsObserver();
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        // Loader 10 is reset to INITIAL before it restarts, so allLoaded waits for its fresh
        // result instead of counting the earlier load.
        this.cursorUpdateDispatcher.statuses.put(10, CursorUpdateDispatcher.Status.INITIAL);
        getLoaderManager().restartLoader(10, null, this);
        return root;
    }

    @Override
    public void onDestroy() {
        // Clearing both maps drops any stored list cursor and all statuses; the dispatcher is not
        // used again after this.
        CursorUpdateDispatcher dispatcher = this.cursorUpdateDispatcher;
        dispatcher.statuses.clear();
        dispatcher.cursors.clear();
        getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact;
        // Column 0 of the row cursor is read as the contact id and column 6 as the lookup key in
        // every branch below.
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // cases are ContactPickMode ordinals
        switch (pickMode.ordinal()) {
            case 3:
            case 6:
            case 7:
                // The full contact is loaded by id; a contact with no phones is ignored, one phone
                // is selected at once, and several phones open a chooser.
                contact = ((ContactsDao) StringUtil.provider).getContactById(Long.valueOf(cursor.getLong(0)));
                if (contact.phones.size() == 0) {
                    return;
                }
                if (contact.phones.size() <= 1) {
                    onContactSelected((SipUri) contact.phones.iterator().next(), contact);
                    return;
                }
                final FragmentActivity finalActivity = getActivity();
                // Each entry reads "label number"; for example, two phones give a two-item dialog,
                // and PhoneChoiceListener maps the tapped index back to a phone.
                List<String> numbers = new ArrayList<>();
                for (Phone phone : contact.phones) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(phone.getLabel(finalActivity));
                    sb.append(" ");
                    sb.append(phone.getNumber());
                    numbers.add(sb.toString());
                }
                VippieApplication.showChoiceDialog(finalActivity, contact.name, numbers.toArray(new String[numbers.size()]), new PhoneChoiceListener(this, contact));
                return;
            case 5:
                long contactId = cursor.getLong(0);
                String lookupKey = cursor.getString(6);
                // The host activity gets the choice directly when it implements
                // LookupSelectionListener; otherwise the id and lookup key are returned as the
                // activity result.
                if (getActivity() instanceof LookupSelectionListener) {
                    ((LookupSelectionListener) getActivity()).onLookupSelected(contactId, lookupKey);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("contact_id", contactId);
                    intent.putExtra("contact_lookup_key", lookupKey);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                return;
            // Unlike ordinal 5, this mode always returns the id and lookup key as the activity
            // result and finishes the host.
            case 4:
                long contactId2 = cursor.getLong(0);
                String lookupKey2 = cursor.getString(6);
                Intent intent2 = new Intent();
                intent2.putExtra("contact_id", contactId2);
                intent2.putExtra("contact_lookup_key", lookupKey2);
                getActivity().setResult(Activity.RESULT_OK, intent2);
                getActivity().finish();
                return;
            case 2:
                return;
            // Every mode not listed opens the contact's detail screen with its id and lookup key.
            default:
                long contactId3 = cursor.getLong(0);
                String lookupKey3 = cursor.getString(6);
                Intent intent3 = new Intent(getActivity(), ContactInfoActivity.class);
                intent3.putExtra("EXTRA_CONTACT_ID", contactId3);
                intent3.putExtra("EXTRA_LOOKUP_KEY", lookupKey3);
                startActivity(intent3);
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only a reset of the list loader clears the adapter's cursor; a reset of loader 10 leaves
        // the loaded entries in place.
        if (loader.getId() == 1) {
            adapter.changeCursor((Cursor) null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact_sync) {
            // The sync runs on a new thread with a fresh SyncResult, and the item is still passed
            // to super, so it is not consumed here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ContactsSyncAdapter(BaseContactsFragment.this.getContext(), true).onPerformSync(AccountHelper.getAccount(BaseContactsFragment.this.getContext()), null, null, null, new SyncResult());
                }
            }).start();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is cleared only after the sync call returns, and this sync runs on a new
        // thread.
        if (prefs.getBoolean("contactChange", false)) {
            final Context context = getContext();
            // The flag stays true while the sync is running, so a resume before it finishes starts
            // a second sync, and a sync that throws leaves the flag set for the next resume.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ContactsSyncAdapter(context, true).onPerformSync(AccountHelper.getAccount(context), null, null, null, new SyncResult());
                    prefs.edit().putBoolean("contactChange", false).apply();
                }
            }).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked position is saved only alongside a non-empty query; with no checked row it
        // is -1, which on restore is not positive, so applyFilter still runs.
        if (!TextUtils.isEmpty(presenter.query)) {
            outState.putString("query", presenter.query);
            if (isAdded()) {
                outState.putInt("com.example.android.contactslist.ui.SELECTED_ITEM", getListView().getCheckedItemPosition());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Uses the filter buttons, so it needs the view created; whatever the ordinal, the filter is
     * stored and loader 1 is restarted to requery.
     */
    public void applyFilter(ContactsFilter filter) {
        presenter.filter = filter;
        // cases are ContactsFilter ordinals
        switch (filter.ordinal()) {
            // Ordinals 1 and 2 also call getGroupPath with null, which ordinal 0 does not.
            case 1:
                presenter.getGroupPath((ContactGroup) null);
                vippieFilterButton.setSelected(false);
                favoritesFilterButton.setSelected(false);
                allFilterButton.setSelected(true);
                break;
            case 2:
                presenter.getGroupPath((ContactGroup) null);
                vippieFilterButton.setSelected(false);
                favoritesFilterButton.setSelected(true);
                allFilterButton.setSelected(false);
                break;
            case 0:
                vippieFilterButton.setSelected(true);
                favoritesFilterButton.setSelected(false);
                allFilterButton.setSelected(false);
                break;
        }
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * contact may be null when the selection comes from a typed query rather than a list row.
     */
    public void onContactSelected(SipUri sipUri, Contact contact) {
        if (getActivity() instanceof ContactSelectionListener) {
            ((ContactSelectionListener) getActivity()).onContactSelected(sipUri, false, contact);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("uri", sipUri);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        CursorUpdateDispatcher dispatcher = this.cursorUpdateDispatcher;
        int id = cursorLoader.getId();
        // The list loader's cursor is held in the dispatcher, and every other loader is only
        // marked LOADED.
        if (id == dispatcher.loaderId) {
            dispatcher.cursors.put(id, data);
        } else {
            dispatcher.statuses.put(id, CursorUpdateDispatcher.Status.LOADED);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("onLoadFinished loader id: ");
        sb.append(cursorLoader.getId());
        sb.toString();
        // Loader 10's cursor also goes to the adapter's entries as soon as it arrives, without
        // waiting for the other loader.
        if (cursorLoader.getId() == 10) {
            adapter.loadEntries(data);
        }
        // CursorAdapter.changeCursor closes the cursor it replaces.
        if (this.cursorUpdateDispatcher.allLoaded()) {
            CursorAdapter cursorAdapter = adapter;
            CursorUpdateDispatcher loadedDispatcher = this.cursorUpdateDispatcher;
            cursorAdapter.changeCursor(loadedDispatcher.allLoaded() ? loadedDispatcher.cursors.get(loadedDispatcher.loaderId) : null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.contacts_title);
    }

    /**
     * Called from the search expand listener, so the sync item is hidden while searching.
     */
    public final void setSyncItemVisible(Menu menu, boolean visible) {
        menu.findItem(R.id.action_contact_sync).setVisible(visible);
    }
}
