/*
 * Searches messages and contacts for text and shows the hits in one expandable list with four
 * sections. onViewCreated builds the highlighter, the section adapters and the list, then starts
 * loaders 10, 0, 1, 2 and 3. Each loader id equals the key of the section its cursor feeds, except
 * 10, which loads contacts into the contact section's ContactsAdapter. onCreateLoader builds LIKE
 * queries from highlighter.text, so the highlighter must exist before the loaders start. Row taps
 * come back through SearchChildClickListener to openEventMessages or openContactMessages.
 */
package app.search2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.netlive.pbx.R;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.chat.adapter.ReplyCursorAdapter;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.GroupChatEntryRenderer;
import app.chat.rows.SingleChatEntryRenderer;
import app.chat.ui.SmileyMatch;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.ContactsAdapter;
import app.contacts.list.ContactsListModel;
import app.ui.VippieFragment;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Search results fragment
 */
public class SearchFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public SmileyMatch highlighter;
    public SearchResultsAdapter resultsAdapter;
    public ExpandableListView resultsList;
    public ContactsListModel contactsAdapter;

    @Override
    public String getTitle(Context context) {
        // No title is given for this fragment.
        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Wraps the search text in % for a substring LIKE match, so "abc" becomes "%abc%".
        String query = "%" + highlighter.text + "%";

        switch (id) {
            // Loads contacts for the contact section's adapter; onLoadFinished routes the result.
            case 10:
                return contactsAdapter.loadContacts(getActivity());
            // Section 0 matches thread names of events of type 3 and 4 in non-archived threads,
            // newest first.
            case 0:
                return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsByNameUri, EventsContract.EventsColumns.eventsWithThreadsProjection,
                        "type in (3,4) AND " + "th_archive is not 1" + " AND " + "th_name" + " like ?", new String[]{query}, "timestamp DESC");
            case 1:
                return contactsAdapter.createCursorLoader(getActivity());
            // Section 3 matches message text (data1) of unstarred messages in non-archived
            // threads.
            case 3:
            	return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsThreadUri, EventsContract.EventsColumns.eventsWithThreadsProjection,
                		"type in (3,4) AND " + "th_archive is not 1" + " AND " + "data1" + " like ? AND "
     			+ "star = 0" + " AND " + "th_archive is not 1", new String[]{query}, "timestamp DESC");
            // Section 2 matches message text of starred messages only.
            case 2:
            	return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsThreadUri, EventsContract.EventsColumns.eventsWithThreadsProjection,
                    		"type in (3,4) AND " + "th_archive is not 1" + " AND " + "data1" + " like ? AND "
         			+ "star = 1", new String[]{query}, "timestamp DESC");
        }
        // An unknown id gets no loader.
        return null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_fragment, container, false);

        resultsList = (ExpandableListView) root.findViewById(R.id.search_results_list);
        return root;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Loader 10 has no section of its own, so its cursor goes to the ContactsAdapter under key
        // 1. Every other id goes to the section with that key.
        if (cursorLoader.getId() == 10) {
            ((ContactsAdapter) resultsAdapter.adapters.get(1)).loadEntries(cursor);
        } else
            resultsAdapter.setCursor(cursorLoader.getId(), cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Loader 10 has no adapter under its key, so the instanceof check fails and nothing is
        // cleared.
        BaseAdapter adapter = resultsAdapter.adapters.get(loader.getId());
        if (adapter instanceof androidx.cursoradapter.widget.CursorAdapter) {
            ((androidx.cursoradapter.widget.CursorAdapter) adapter).changeCursor((Cursor) null);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This model, with filter ALL, backs both loader 1 and loader 10.
        contactsAdapter = new ContactsListModel(getActivity(), false);
        contactsAdapter.filter = ContactsFilter.ALL;

        // Created before the loaders start because onCreateLoader reads highlighter.text; each
        // ReplyCursorAdapter receives this same instance.
        highlighter = new SmileyMatch(R.style.searchTextHiglight, null);

        SearchEntryTypeProvider entryTypeProvider = new SearchEntryTypeProvider();

        resultsAdapter = new SearchResultsAdapter();
        // Event sections pass -1, so their child view type comes from the ReplyCursorAdapter
        // itself.
        resultsAdapter.addSection(new SearchSection(0, R.string.search_message_header_thread_messages), new ReplyCursorAdapter(getActivity(), entryTypeProvider, highlighter), -1);
        resultsAdapter.addSection(new SearchSection(3, R.string.search_message_header_messages), new ReplyCursorAdapter(getActivity(), entryTypeProvider, highlighter), -1);
        resultsAdapter.addSection(new SearchSection(2, R.string.search_message_header_starred_messages), new ReplyCursorAdapter(getActivity(), entryTypeProvider, highlighter), -1);
        // contact rows use view types after the event renderers' ones
        int startViewType = Collections.max(SearchEntryTypeProvider.entryTypes.keySet()) + 1;
        // With entry types 3 and 4, this is 4 + 1 = 5, the fixed view type of every contact row.
        resultsAdapter.addSection(new SearchSection(1, R.string.search_message_header_contact), new ContactsAdapter(getActivity(), contactsAdapter, ContactPickMode.PICK_CONTACT_ID, R.layout.contacts_search_list_row), startViewType);

        resultsList.setAdapter(resultsAdapter);
        // Image loading pauses while the list scrolls or flings.
        resultsList.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));

        resultsList.setOnChildClickListener(new SearchChildClickListener(this));

        // Each loader's result updates only the section that matches its id, or the contact
        // adapter for 10.
        getLoaderManager().initLoader(10, null, this);
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
        getLoaderManager().initLoader(3, null, this);

    }

    public void openEventMessages(EventData eventData, Contact contact) {
        // Type 4 opens the group chat by number and type 3 opens the one-to-one chat; other types
        // do nothing.
        switch(eventData.getType()){
            case 4:
                startActivity(GroupChatActivity.createIntent(getActivity(), eventData.number));
                break;
            case 3:
                startActivity(MessagesFragmentActivity.createIntent(getActivity(), eventData.toSipFormattedUri(), contact));
                break;
        }

    }

    public void openContactMessages(long id) {
        // Looks the contact up through StringUtil.provider, which must be a ContactsDao.
        Contact contact = ((ContactsDao) StringUtil.provider).getContactById(Long.valueOf(id));

        // A contact with a visible phone opens one conversation on its default phone.
        if ( contact.hasVisiblePhone() ) {
            Phone phone = contact.getDefaultPhone();
            startActivity(MessagesFragmentActivity.createIntent(getActivity(), phone, contact));
        }
        else {
            // open a conversation for every phone flagged visible
            for (Phone phone : contact.phones) {
                // Without a visible phone, each external phone opens its own conversation, so
                // several activities may start.
                if ( phone.external ) {
                    try {
                        // The intent gets the clone, not the contact's own Phone; if cloning
                        // fails, the error is logged and that phone is skipped.
                        SipUri contactUri = (Phone) phone.clone();
                        contactUri.external = true;
                        startActivity(MessagesFragmentActivity.createIntent(getActivity(), contactUri, contact));
                    } catch (CloneNotSupportedException ce) {
                        Log.e("SearchFragment", "Cannot clone object", ce);
                    }
                }
            }
        }
    }

    /**
     * Maps event types to row renderers for the search results: 3 to the single chat renderer and
     * 4 to the group chat renderer.
     */
    public static class SearchEntryTypeProvider implements IEntryTypeProvider {

    	/**
    	 * renderers by event type
    	 */
        public static final LinkedHashMap<Integer, EventEntryRenderer> entryTypes;
        /**
         * Holds the keys of entryTypes in insertion order, so each key's index is its view type: 3
         * gives 0 and 4 gives 1.
         */
        public static final List<Integer> viewTypeOrder;


        static {
            entryTypes = new LinkedHashMap<Integer, EventEntryRenderer>();
            entryTypes.put(3, new SingleChatEntryRenderer());
            entryTypes.put(4, new GroupChatEntryRenderer());
            viewTypeOrder = new ArrayList<Integer>(entryTypes.keySet());
        }


		@Override
		public Collection<EventEntryRenderer> getEntries() {
			return entryTypes.values();
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, one per renderer.
			return entryTypes.size();
		}

		@Override
		public EventEntryRenderer getEntry(Integer eventType, Integer state) {
			// The state argument is ignored; an unknown event type gives null.
			return entryTypes.get(eventType);
		}

		@Override
		public int getViewType(Integer eventType, Integer state,
				Cursor cursor) {
			// Gives -1 for an event type with no renderer.
			return viewTypeOrder.indexOf(eventType);
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

	}
}
