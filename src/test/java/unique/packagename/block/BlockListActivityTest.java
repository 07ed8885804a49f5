/*
 * Checks blocking a synced contact from its info screen and unblocking it from the blocked list.
 * It watches three places: the backend account's blocked set, the label of the phone row in the
 * contacts provider, and the list's adapter. Server calls and provider writes finish
 * asynchronously, so each check goes through await, which idles the main looper between polls.
 */
package unique.packagename.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalvatra.contacts.Contact;
import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactInfoActivity;

/** Block / unblock (7.13): the chat-options switch and the blocked list, against the backend's list. */
@RunWith(RobolectricTestRunner.class)
public class BlockListActivityTest {

    /**
     * The condition is tested before each idle, so a condition that is already true returns at
     * once. Otherwise the loop idles the main looper, fails after 5 s, and sleeps 20 ms. An
     * interrupt is rethrown as AssertionError because the method declares no checked exceptions.
     */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Casts the shared provider to ContactsDao and looks the contact up by the user's login.
     */
    static Contact contactOf(Store.Account user) {
        return ((ContactsDao) StringUtil.provider).getContactByNameOrNumber(user.login, null, true);
    }

    /** The stored label of the phone row with the number (blocked = a B or C flag at its end). */
    static String label(Context app, String number) {
        // Matches the phone row on data1 equal to the number and returns the first label, or null
        // when no row matches. Try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.LABEL}, "data1 = ?", new String[] {number}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void blockSwitchThenUnblockFromTheList() throws Exception {
        Store.Account me = TestSupport.signIn();
        Context app = RuntimeEnvironment.getApplication();
        Store.Account ann = TestSupport.newUser("Ann");
        TestSupport.syncContacts();
        Contact contact = contactOf(ann);
        // The default phone's number is the key compared against both the server's blocked set and
        // the stored label.
        String number = contact.getDefaultPhone().getNumber();

        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class,
                ContactInfoActivity.createIntent(app, contact)).setup().get();
        // Idling runs the work the activity posted during setup before the switch state is read.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat block = info.findViewById(R.id.contact_info_block_contact_switch);
        assertFalse(block.isChecked());
        block.performClick();
        await(() -> me.blocked.contains(number), "setBlock reaches the server");
        // The pattern needs a colon and then B or C as the label's last characters. For example,
        // "mobile:B" matches and "mobile" does not.
        await(() -> label(app, number).matches(".*:[BC]"), "contact marked blocked");

        BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class,
                new Intent(app, BlockListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // The list loads asynchronously, so the count is awaited before the first item is read.
        await(() -> rows.getAdapter().getCount() == 1, "blocked list loaded");
        assertEquals(number, rows.getAdapter().getItem(0));
        // Clicking the only row unblocks its number, and three separate awaits follow: the server,
        // the adapter and the stored label.
        rows.performItemClick(null, 0, 0);
        await(() -> !me.blocked.contains(number), "delBlock reaches the server");
        await(() -> rows.getAdapter().getCount() == 0, "row removed");
        await(() -> !label(app, number).matches(".*:[BC]"), "contact unmarked");
    }
}
