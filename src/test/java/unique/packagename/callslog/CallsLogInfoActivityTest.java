/*
 * Tests the details screen reached from a row of the Calls tab. Other tests share the public
 * static helpers: callsTab opens the tab screen on the calls log page and forces layout until the
 * list shows a given number of rows, and row finds a laid-out row by the text of its name view.
 * Each test seeds the backend store with call events and syncs them. It then clicks a row's
 * details area, builds the details screen from the started intent, and checks its list of calls,
 * its name, and the intents its buttons and menu items start.
 */
package unique.packagename.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;

import app.calllog.CallLogFragment;
import app.calllog.ToolbarHost;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.widget.LinearListView;

@RunWith(RobolectricTestRunner.class)
public class CallsLogInfoActivityTest {

    /** The Calls tab as the user opens it, once its list has laid out the given number of rows. */
    public static TabsFragmentActivity callsTab(int rows) {
        // Set before the tab activity is built, so its setup already sees SIP paused.
        VippieApplication.setSipPaused(true);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), TabsFragmentActivity.Tabs.TAB_CALLSLOG)).setup().get();
        // Position 2 of the tabs adapter is taken to be the calls log fragment, and the cast fails
        // if another fragment sits there.
        ListView list = ((CallLogFragment) tabs.tabsAdapter.getItem(2)).getListView();
        // On each poll the list is measured and laid out by hand at 480 by 800 pixels, because a
        // ListView has no child views until a layout pass; rows count only once laid out, so the
        // expected rows must fit that height.
        TestSupport.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == rows;
        });
        return tabs;
    }

    /** The row of the Calls list showing the given text in its name. */
    public static View row(TabsFragmentActivity tabs, String name) {
        ListView list = ((CallLogFragment) tabs.tabsAdapter.getItem(2)).getListView();
        // Only laid-out children are searched, so a row outside the 800-pixel area is not found;
        // the first row whose name contains the text is returned, and an empty string matches the
        // first row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.name);
            if (nameView.getText().toString().contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Job 8.2: a call row's details show the calls of that number and date, with free call / message buttons. */
    @Test
    public void callRowDetailsListTheNumbersCallsOfThatDay() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store store = TestSupport.backend.store;
        Store.Account ann = store.newAccount();
        Store.Account bob = store.newAccount();
        // The first contact gets two calls of 20 and 5 seconds and the second gets one, yet the
        // tab is awaited with two rows, so both calls of the same number share a row.
        store.addEvent(me.login, "s", "c", "rs", ann.login, "sb", "out", "cd", 20, "sn", "on", "dn", "Ann");
        store.addEvent(me.login, "s", "c", "rs", ann.login, "sb", "in", "cd", 5, "sn", "on", "dn", "Ann");
        store.addEvent(me.login, "s", "c", "rs", bob.login, "sb", "out", "cd", 9, "sn", "on", "dn", "Bob");
        TestSupport.syncEvents();
        TabsFragmentActivity tabs = callsTab(2);

        row(tabs, "Ann").findViewById(R.id.callslog_list_details_container).performClick();
        Intent details = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallsLogInfoActivity.class.getName(), details.getComponent().getClassName());
        CallsLogInfoActivity info = TestSupport.start(details);
        LinearListView calls = info.findViewById(R.id.contact_callog_incoming);
        // The details list is filled in the background, so it is polled until both calls are
        // shown.
        TestSupport.await(() -> calls.getChildCount() == 2);
        // Durations are gathered into a set because the test does not fix the order of the two
        // rows; a 20-second call is shown as 00:00:20.
        java.util.Set<String> durations = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            durations.add(((TextView) calls.getChildAt(i).findViewById(R.id.calllog_row_duration)).getText().toString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("00:00:20", "00:00:05")), durations);
        assertTrue(((TextView) info.findViewById(R.id.callslog_info_name)).getText().toString().contains("Ann"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.freesms).getVisibility());

        // The video button's intent carries the callee login and a true video flag, which the
        // lines below read back from the extras.
        info.findViewById(R.id.freevid).performClick();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ann.login, call.getStringExtra("EXTRA_CALL_USER"));
        assertTrue(call.getBooleanExtra("EXTRA_CALL_VIDEO", false));
        // For the add-new button the test only checks that some activity was started, not which
        // one.
        info.findViewById(R.id.panel_found_user_add_new).performClick();
        assertNotNull(shadowOf(info).getNextStartedActivity());
    }

    /** Job 8.3: a call row of a known contact opens the contact's call history; star and edit. */
    @Test
    public void contactsCallRowOpensTheContactsHistory() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Account bob = TestSupport.newUser("Bob");
        TestSupport.syncContacts();
        TestSupport.backend.store.addEvent(me.login, "s", "c", "rs", bob.login, "sb", "in", "cd", 12, "sn", "on");
        TestSupport.syncEvents();
        TabsFragmentActivity tabs = callsTab(1);
        // The row's contact is looked up in the background, again on each rebind of the row.
        TestSupport.await(() -> ((app.chat.rows.EventEntryRenderer.EntryViewHolder) row(tabs, "").getTag()).contact != null);
        // Drains every intent queued before the click, so the next getNextStartedActivity call
        // returns the one started by the row.
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // what the home screen started on its own
        }

        row(tabs, "Bob").findViewById(R.id.callslog_list_details_container).performClick();
        Intent history = shadowOf(tabs).getNextStartedActivity();
        // A positive contact_id shows that the row was resolved to the synced contact and not left
        // as a bare number.
        assertTrue(history.getLongExtra("contact_id", -1) > 0);
        CallsLogInfoActivity info = TestSupport.start(history);
        // The first fragment of the details screen must be the contact info fragment; its contact
        // field is read again after the favorite click.
        app.calllog.ContactInfoFragment contact = (app.calllog.ContactInfoFragment)
                info.getSupportFragmentManager().getFragments().get(0);
        assertEquals(bob.profile.get("fn"), ((TextView) info.findViewById(R.id.callslog_info_name)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.callslog_info_presence_text_section).getVisibility());
        LinearListView calls = info.findViewById(R.id.contact_callog_incoming);
        TestSupport.await(() -> calls.getChildCount() == 1);

        // starred is checked right after the menu click with no polling, so the click must update
        // the in-memory contact synchronously.
        shadowOf(info).clickMenuItem(R.id.action_contact_favorite);
        assertTrue(contact.contact.starred);
        shadowOf(info).clickMenuItem(R.id.action_contact_edit);
        assertEquals(Intent.ACTION_EDIT, shadowOf(info).getNextStartedActivity().getAction());
    }
}
