/*
 * Checks that buddy statuses fetched after the SIP account controller starts land in the contacts
 * provider, and that the user's last-active time reaches the backend. A second account with a text
 * status is created and a contacts sync runs first. The account controller is then started, and
 * the main looper is pumped for up to 15 seconds until a status row for that login exists and
 * me.lastActive is set.
 */
package app.presence.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import contacts.sync.ContactsSyncAdapter;
import unique.packagename.TestSupport;
import unique.packagename.sip.SipManager;

/**
 * Jobs 13.5 (buddy status from /presence getCompanyBuddyStatus, last active sent) and 13.6 (the
 * statuses in the contacts provider's StatusUpdates).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPresenceManagerTest {

    /**
     * Looks up the StatusUpdates row whose IM handle is the login. It returns that row's status
     * and custom protocol joined by "/", or null when no row matches; try-with-resources closes
     * the cursor on every path.
     */
    private static String statusOf(ContentResolver resolver, String login) {
        try (Cursor c = resolver.query(ContactsContract.StatusUpdates.CONTENT_URI,
                new String[] {ContactsContract.StatusUpdates.STATUS, ContactsContract.StatusUpdates.CUSTOM_PROTOCOL},
                ContactsContract.StatusUpdates.IM_HANDLE + " = ?", new String[] {login}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
        }
    }

    @Test
    public void buddyStatusesReachTheContactsAndMyProfile() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Account bob = TestSupport.backend.store.newAccount();
        bob.activated = true;
        bob.textStatus = "at lunch";
        android.content.Context app = RuntimeEnvironment.getApplication();
        Account account = AccountHelper.getAccount(app);
        // Called directly, so the contacts sync has completed on the test thread before the
        // controller is started.
        new ContactsSyncAdapter(app, true).onPerformSync(account, null, null, null, new SyncResult());

        new SipManager(app).accountController.start();   // as SipManager.open does
        long end = System.currentTimeMillis() + 15000;
        while ((statusOf(app.getContentResolver(), bob.login) == null || me.lastActive == 0)
                && System.currentTimeMillis() < end) {
            // The services' worker threads wait on the app clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("at lunch/NetLive", statusOf(app.getContentResolver(), bob.login));
        assertTrue(me.lastActive > 0);
    }
}
