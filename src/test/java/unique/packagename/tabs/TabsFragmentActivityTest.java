/*
 * Robolectric tests of the home tabs activity. Each test signs in first, then builds the activity
 * from the intent that `createIntent` makes for a given tab and call-log filter. Afterwards the
 * version overrides are cleared so they cannot reach the next test. The tests check the three-tab
 * layout with its starting page and missed-calls filter. They also check that the hello reply
 * leads to an obligatory dialog, an optional dialog or SIP registration, and how `isOlderVersion`
 * compares dotted versions.
 */
package unique.packagename.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.netlive.pbx.R;

import app.calllog.CallLogFragment;
import app.chat.ui.MessageThreadsFragment;
import app.contacts.list.PickVippieContactsFragment;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;

/** Jobs 1.4 (home tabs) and 1.5 (version check against /hello.ashx). */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest {

    @Before
    public void signIn() throws Exception {
        TestSupport.signIn();
    }

    /**
     * With both properties gone, `Api.hello` answers with a minimum of "0" and a current version
     * equal to the "dv" the app sent, so one test's forced versions never carry over.
     */
    @After
    public void clearVersions() {
        System.clearProperty("backend.minVersion");
        System.clearProperty("backend.currentVersion");
    }

    /**
     * `setup()` takes the activity through create, start, resume and visible before returning it.
     * The filter rides in the intent, so it must be chosen here rather than set afterwards.
     */
    private TabsFragmentActivity open(TabsFragmentActivity.Tabs tab, int filter) {
        return Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), tab, filter)).setup().get();
    }

    /**
     * Polls for up to 10000 ms, idling the main looper and sleeping 50 ms each turn, so a dialog
     * posted to the main thread by work still running gets shown. It returns at once if a dialog
     * already exists, and gives null if none appears before the deadline.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void threeTabsOpenOnTheRequestedTabWithTheMissedFilter() {
        // Filter 3 is the value the assertions below expect to select the missed-calls button.
        TabsFragmentActivity tabs = open(TabsFragmentActivity.Tabs.TAB_CALLSLOG, 3);
        // Work the activity posted while opening, such as moving the pager, runs here before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tabs.tabsAdapter.getCount());
        assertTrue(tabs.tabsAdapter.getItem(0) instanceof PickVippieContactsFragment);
        assertTrue(tabs.tabsAdapter.getItem(1) instanceof MessageThreadsFragment);
        // Page 2 is the call-log tab, the same index read back through `getItem(2)` below.
        assertEquals(2, tabs.viewPager.getCurrentItem());
        CallLogFragment calls = (CallLogFragment) tabs.tabsAdapter.getItem(2);
        assertTrue(calls.getView().findViewById(R.id.call_log_filter_missed).isSelected());
        assertFalse(calls.getView().findViewById(R.id.call_log_filter_in_out).isSelected());
    }

    @Test
    public void mandatoryUpdateFromHelloShowsTheObligatoryDialog() throws Exception {
        // A minimum of 99.0 comes back as "mv" in the hello reply. The test expects it to put the
        // app under the minimum, which shows the obligatory dialog.
        System.setProperty("backend.minVersion", "99.0");
        // SIP is not paused, so the check runs while the activity opens; compare the paused case
        // in the next test.
        VippieApplication.setSipPaused(false);
        open(TabsFragmentActivity.Tabs.TAB_CONTACTS, 0);
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hello_title_obligatory),
                shadowOf(dialog).getTitle().toString());
        // Only the start of the message is compared, so text after the obligatory message does not
        // fail the test.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
                RuntimeEnvironment.getApplication().getString(R.string.hello_message_obligatory)));
    }

    @Test
    public void helloRepliesChooseOptionalUpdateOrRegistration() throws Exception {
        VippieApplication.setSipPaused(true);   // no check at open: the task is run below
        TabsFragmentActivity tabs = open(TabsFragmentActivity.Tabs.TAB_CONTACTS, 0);

        // With no minimum set, a current version of 1.1 is expected to give the optional-update
        // dialog. Version 1.0 further down gives no update and goes on to SIP registration.
        System.setProperty("backend.currentVersion", "1.1");
        // The receiver is cleared first, so its being null after the optional dialog shows nothing
        // registered. Its being set after the second run shows registration happened.
        VippieApplication.unregisterConnectionReceiver();
        // `run()` is called directly instead of leaving the check to the activity.
        new l.a.more.HelloCheckTask(tabs).run();
        AlertDialog dialog = awaitDialog();
        assertEquals(tabs.getString(R.string.hello_title_optional), shadowOf(dialog).getTitle().toString());
        assertEquals(null, VippieApplication.connectionReceiver);

        System.setProperty("backend.currentVersion", "1.0");
        new l.a.more.HelloCheckTask(tabs).run();
        assertNotNull("no update due: registerSip", VippieApplication.connectionReceiver);
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        TabsFragmentActivity tabs = open(TabsFragmentActivity.Tabs.TAB_CONTACTS, 0);
        // Parts compare as numbers, left to right. 3 < 4 makes 2.3.1 older than 2.4. 9 < 10 makes
        // 2.9 older than 2.10, though as text "9" sorts after "1". 2.4.1 against 2.4 ties on the
        // shared parts and has an extra part, so it is not older. 3 > 2 settles 3.0 against 2.10,
        // and equal versions are not older.
        assertTrue(tabs.isOlderVersion("2.3.1".split("\\."), "2.4".split("\\.")));
        assertTrue(tabs.isOlderVersion("2.9".split("\\."), "2.10".split("\\.")));
        assertFalse(tabs.isOlderVersion("2.4.1".split("\\."), "2.4".split("\\.")));
        assertFalse(tabs.isOlderVersion("3.0".split("\\."), "2.10".split("\\.")));
        assertFalse(tabs.isOlderVersion("1.0".split("\\."), "1.0".split("\\.")));
    }
}
