/*
 * Drives the left drawer of the tabs screen: its three menu entries each start their own activity,
 * and the status line opens a presence dialog. The choice made in that dialog is shown on the
 * status line at once and stored on the backend account. openTabs pauses SIP before building the
 * activity and idles the main looper so posted setup work runs before the drawer's views are read.
 * The presence test then polls the backend account, idling the looper between checks, because the
 * save reaches the backend asynchronously.
 */
package l.a.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.netlive.pbx.R;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** Jobs 1.6 (drawer entries) and 13.7 (set my presence from the drawer's status line). */
@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    private TabsFragmentActivity openTabs() {
        VippieApplication.setSipPaused(true);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Runs the queued main-thread work so the drawer fragment has its view and status line
        // before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    @Test
    public void drawerEntriesOpenProfileSettingsAndHelp() throws Exception {
        TestSupport.signIn();
        TabsFragmentActivity tabs = openTabs();
        ViewGroup menu = tabs.leftDrawerFragment.getView().findViewById(R.id.main_menu);
        assertEquals(3, menu.getChildCount());
        Class<?>[] targets = {MyProfileActivity.class, SettingsActivity.class, HelpActivity.class};
        for (int i = 0; i < targets.length; i++) {
            // The order of targets matches the menu's child order: entry 0 opens profile, 1
            // settings, 2 help. Reading the next started intent also consumes it, so each pass
            // sees only its own click's start.
            menu.getChildAt(i).findViewById(R.id.main_menu_entry).performClick();
            Intent started = shadowOf(tabs).getNextStartedActivity();
            assertEquals(targets[i].getName(), started.getComponent().getClassName());
        }
        // Help is built on its own to check that its action bar title comes from the more_help
        // string.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.more_help), help.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void statusDialogSavesAwayAndTextToTheServer() throws Exception {
        Store.Account me = TestSupport.signIn();
        TabsFragmentActivity tabs = openTabs();
        TextView status = tabs.leftDrawerFragment.statusView;
        status.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.presence_group)).check(R.id.presence_away);
        ((EditText) dialog.findViewById(R.id.presence_text)).setText("in a meeting");
        dialog.findViewById(R.id.custom_dialog_ok).performClick();
        // The status line shows the new text right away, before the backend has answered.
        assertEquals("in a meeting", status.getText().toString());

        // Waits at most 10 s and stops early once both fields match; if time runs out, the asserts
        // below report which field differs.
        long end = System.currentTimeMillis() + 10000;
        while (!("away".equals(me.status) && "in a meeting".equals(me.textStatus))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("away", me.status);
        assertEquals("in a meeting", me.textStatus);
        // OK also closes the dialog.
        assertTrue(!dialog.isShowing());
    }
}
