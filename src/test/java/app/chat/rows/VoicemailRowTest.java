/*
 * Adds a voicemail event for the signed-in user to the test backend, syncs it, starts the network
 * sync manager and opens the calls tab. It then checks that the server copy's ms field becomes
 * "r", and that tapping the first call log row starts a call to the mailbox number built from the
 * event's id.
 */
package app.chat.rows;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;

import app.calllog.CallLogFragment;
import app.events.sync.NetworkEventSyncManager;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.calling.CallActivity;
import unique.packagename.callslog.CallsLogInfoActivityTest;
import unique.packagename.tabs.TabsFragmentActivity;

/** Job 8.4: a new voicemail is marked read on the server once seen; tapping it calls 950msg<id>. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailRowTest {

    @Test
    public void seenVoicemailIsSetReadAndTappingItCallsTheMailbox() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Account bob = TestSupport.backend.store.newAccount();
        // The arguments are passed to the test backend as given; the id it assigns is what the
        // tapped row must dial.
        Store.Event voicemail = TestSupport.backend.store.addEvent(me.login, "s", "v", "rs", bob.login, "sb", "in",
                "cd", 7, "new", 1);
        TestSupport.syncEvents();
        NetworkEventSyncManager.started = false;   // the app starts it once per process; afresh for this application
        NetworkEventSyncManager.start(RuntimeEnvironment.getApplication());

        // The mark on the server is expected only after the tab has shown the voicemail, so it is
        // polled for rather than read once.
        TabsFragmentActivity tabs = CallsLogInfoActivityTest.callsTab(1);
        TestSupport.await(() -> "r".equals(voicemail.f.get("ms")));

        ListView list = ((CallLogFragment) tabs.tabsAdapter.getItem(2)).getListView();
        // The first child is taken to be the voicemail, the only event this test adds.
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // For an event with id 12, the user extra would read "950msg12".
        assertEquals("950msg" + voicemail.id, call.getStringExtra("EXTRA_CALL_USER"));
        assertEquals(tabs.getString(R.string.call_voicemail_displayname), call.getStringExtra("EXTRA_CALL_DISPLAYNAME"));
    }
}
