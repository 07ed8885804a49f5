/*
 * Drives log out and deactivate from the settings screen. Settings is opened through the settings
 * link, the header is clicked and the dialog confirmed. The test then waits for the device account
 * to be gone and Main to be started again. Logout must also clear the account's push token on the
 * test backend, and deactivate must delete the server account. When the server no longer has the
 * account, deactivate must show the error toast and leave the local account in place.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.Main;
import unique.packagename.TestSupport;
import unique.packagename.util.LinkActions;

/** Jobs 2.10 log out and 2.11 deactivate: Settings → header → Yes. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Opens settings the way the app does, through the link action, and then starts the activity
     * that the action queued.
     */
    private static SettingsActivity openSettings() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LinkActions.LinkSettings.execute(from, null);
        // As on a device, unbinding calls no onServiceDisconnected (Robolectric's would, and
        // SipManager answers that with another deinit and unbind, without end).
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        return TestSupport.start(shadowOf(from).getNextStartedActivity());
    }

    private static void clickYes(SettingsActivity settings, long header) {
        ListView list = settings.getListView();
        int position = SettingsActivityTest.position(list.getAdapter(), header);
        // The row is found by header id rather than by a fixed index; a header that is absent
        // gives -1, which matches no row.
        list.performItemClick(null, position, position);
        // The latest dialog is the confirmation the header click just raised, and its positive
        // button is Yes.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The reset both jobs end in: no device account, the app exited and Main started again. */
    private static void assertReset() {
        // The reset ends asynchronously, so the wait needs both the account gone and an activity
        // queued; peek leaves that activity in the queue for the next line to take.
        TestSupport.await(() -> AccountHelper.getAccount(RuntimeEnvironment.getApplication()) == null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void logoutClearsThePushTokenAndRemovesTheAccount() throws Exception {
        Store.Account me = TestSupport.signIn();
        // A token is set first, so finding it null afterwards shows that logout cleared it on the
        // backend.
        me.pushToken = "fcm:token";
        SettingsActivity settings = openSettings();
        clickYes(settings, R.id.settings_logout);
        assertReset();
        assertNull(me.pushToken);
    }

    @Test
    public void deactivateRemovesTheServerAccountOrToastsTheError() throws Exception {
        Store.Account me = TestSupport.signIn();
        SettingsActivity settings = openSettings();
        clickYes(settings, R.id.setttings_deactivate);
        assertReset();
        assertNull(TestSupport.backend.store.accounts.get(me.login));

        // An account the server no longer knows: any answer but "200" keeps the local one.
        Store.Account other = TestSupport.signIn();
        TestSupport.backend.store.accounts.remove(other.login);
        settings = openSettings();
        clickYes(settings, R.id.setttings_deactivate);
        // The failure shows only as a toast, so the test waits for one before comparing its text.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.error_deactivating), ShadowToast.getTextOfLatestToast());
        assertNotNull(AccountHelper.getAccount(RuntimeEnvironment.getApplication()));
    }
}
