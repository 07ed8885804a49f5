/*
 * Seeds the events store with messages and the phone book with a contact, then opens the messages
 * tab and types "izz" into its SearchView. It waits until each of the first four result sections
 * holds exactly one row. It then taps the first row of sections 0, 2 and 1 and checks which chat
 * screen each tap starts and with which user. message writes a message with its thread through
 * saveFinal; tap expands all groups and clicks a row the way the list delivers it.
 */
package app.search2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ui.MessageThreadsFragment;
import app.chat.ui.MessageThreadsFragmentTest;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/** 5.3: typing in the thread list's SearchView lists matching threads, messages, starred and contacts. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Builds the peer URI from the number, ties the message to a ThreadData with the given name,
     * and saves it. Type, state and star flag are set on the fields directly.
     */
    static void message(String number, int type, String threadName, String text, int star) {
        MessageEventData e = new MessageEventData(new Phone(number, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), 1, text);
        e.type = type;
        e.state = 1;
        e.starFlag = star;
        e.thread = new ThreadData(e, threadName);
        e.saveFinal(RuntimeEnvironment.getApplication());
    }

    /** Taps the first row of a section as the expanded results list delivers the click. */
    static Intent tap(SearchFragment search, int section) {
        // Every group is expanded first, because getFlatListPosition counts child rows only in
        // expanded groups and the click must land on the right flat position.
        ExpandableListView list = search.resultsList;
        for (int g = 0; g < search.resultsAdapter.getGroupCount(); g++) {
            list.expandGroup(g);
        }
        // A fresh row is built from the adapter rather than taken from the list. It is passed to
        // performItemClick with the row's flat position and child id.
        View row = search.resultsAdapter.getChildView(section, 0, true, null, list);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(section, 0));
        list.performItemClick(row, flat, search.resultsAdapter.getChildId(section, 0));
        return shadowOf(search.getActivity()).getNextStartedActivity();
    }

    @Test
    public void sectionsListMatchesAndTapsOpenTheChats() throws Exception {
        TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        // Both messages with ann contain the query; only the second is starred.
        message(ann.login, 3, ann.login, "pizza tonight?", 0);
        message(ann.login, 3, ann.login, "the best pizza place", 1);
        // A group thread whose name, not its text, holds the query; tapping section 0 opens
        // GroupChatActivity.
        message("g100", 4, "Pizza club", "hello group", 0);
        TestSupport.addPhoneBookContact("Pizzeria Roma", "+39 06 5555 0000");

        MessageThreadsFragment threads = MessageThreadsFragmentTest.messagesTab();
        Toolbar toolbar = threads.getActivity().findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) item.getActionView()).setQuery("izz", false);
        SearchFragment search = threads.searchFragment;
        SearchResultsAdapter results = search.resultsAdapter;
        await(() -> results.getChildrenCount(0) == 1 && results.getChildrenCount(1) == 1
                && results.getChildrenCount(2) == 1 && results.getChildrenCount(3) == 1);

        assertEquals(GroupChatActivity.class.getName(), tap(search, 0).getComponent().getClassName());
        Intent starred = tap(search, 2);
        assertEquals(MessagesFragmentActivity.class.getName(), starred.getComponent().getClassName());
        // The starred row opens a one-to-one chat whose URI user is ann's login.
        assertEquals(ann.login, ((SipUri) starred.getParcelableExtra("EXTRA_URI")).getUser());
        Intent contact = tap(search, 1);
        assertEquals(MessagesFragmentActivity.class.getName(), contact.getComponent().getClassName());
        // The contact row opens a chat whose URI user is the phone number as entered, spaces
        // included.
        assertEquals("+39 06 5555 0000", ((SipUri) contact.getParcelableExtra("EXTRA_URI")).getUser());
    }
}
