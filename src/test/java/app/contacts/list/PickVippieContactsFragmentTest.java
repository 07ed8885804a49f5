/*
 * Robolectric tests of the Contacts tab list. names renders every adapter row to read its name.
 * await polls names, idling the main looper between tries, because rows arrive asynchronously. The
 * single test signs in, adds a synced user and a phone-book contact, then drives the filter
 * buttons, toolbar search, a row click and the favourite menu item, checking names or intents
 * after each step. All steps share one list and activity, so each filter change is followed by an
 * await before the next action.
 */
package app.contacts.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** The Contacts tab (7.1): app / all / favourites filters, search highlights, row → contact details, starred → favourites. */
@RunWith(RobolectricTestRunner.class)
public class PickVippieContactsFragmentTest {

    /**
     * Builds each row through getView with no recycled view. It therefore reads every row the
     * adapter holds, not only rows laid out on screen.
     */
    public static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.contacts_row_name)).getText().toString());
        }
        return out;
    }

    /** The row names once they satisfy the condition (the list loads in the background). */
    public static List<String> await(ListView list, Predicate<List<String>> condition) {
        // Five-second wall-clock limit. Each pass idles the main looper so results posted from
        // background loading reach the adapter.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Before an adapter is set, the list counts as empty, so a condition such as isEmpty
            // can already hold.
            List<String> names = list.getAdapter() == null ? List.of() : names(list);
            if (condition.test(names)) {
                return names;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message carries the last names seen.
                throw new AssertionError("list has " + names);
            }
            try {
                // A short sleep lets background threads progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void tabListsAppContactsFiltersSearchesAndOpensDetails() throws Exception {
        Store.Account me = TestSupport.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // The new user's display name, which is how the list shows that contact.
        String ann = TestSupport.newUser("Ann").profile.get("fn");
        TestSupport.syncContacts();
        TestSupport.addPhoneBookContact("Carl", "+55 21 5555-0000");

        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.createIntent(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The contacts fragment is the first fragment held by the tabs adapter.
        PickVippieContactsFragment contacts = (PickVippieContactsFragment) tabs.tabsAdapter.fragments.get(0);
        ListView list = contacts.getListView();
        // The default filter shows only app contacts: the signed-in login and the synced user are
        // listed, but not the phone-book contact.
        List<String> buddies = await(list, n -> n.contains(ann));
        assertTrue(buddies.contains(me.login));
        assertFalse(buddies.contains("Carl"));

        contacts.allFilterButton.performClick();
        await(list, n -> n.contains("Carl") && n.contains(ann));

        contacts.favoritesFilterButton.performClick();
        // Nothing is starred yet, so the favourites filter yields an empty list.
        await(list, List::isEmpty);

        // Search runs on the all filter, where the phone-book contact is listed.
        contacts.allFilterButton.performClick();
        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // With submit false, the query text alone filters the list.
        search.setQuery("arl", false);
        await(list, n -> n.equals(List.of("Carl")));
        Spanned name = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.contacts_row_name)).getText();
        assertEquals("Carl", name.toString());
        // The highlight span starts at offset 1, where the match "arl" begins inside "Carl".
        assertEquals(1, name.getSpanStart(name.getSpans(0, 4, TextAppearanceSpan.class)[0]));

        // The click passes the adapter's item id, which the details intent must carry as its
        // contact id extra.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent details = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(list.getAdapter().getItemId(0), details.getLongExtra("EXTRA_CONTACT_ID", 0));

        // starred on its details screen, Carl is listed under Favourites
        shadowOf((ContactInfoActivity) TestSupport.start(details)).clickMenuItem(R.id.action_contact_favorite);
        // After the star is written from the details screen, favourites lists exactly that one
        // contact.
        contacts.favoritesFilterButton.performClick();
        await(list, n -> n.equals(List.of("Carl")));
    }
}
