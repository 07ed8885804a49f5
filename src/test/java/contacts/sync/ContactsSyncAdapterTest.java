/*
 * Runs the contacts sync adapter directly against the signed-in account and checks what it leaves
 * in the contacts provider. Each test creates colleagues on the test backend, calls sync, and
 * reads single columns back through column. A second sync, after a colleague is removed or
 * deactivated, shows that the rows made for that colleague are taken away. One test covers the
 * company group and the directory and web raw contacts. The other seeds a phone-book contact and
 * enables upload, so that the adapter matches its number to a user.
 */
package contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import unique.packagename.TestSupport;

/** The contacts sync as Main's first sync runs it: directory, web contacts and phone-book upload. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterTest {

    /**
     * These are set before each test by signIn: the signed-in backend account, the application,
     * the sync account found for it, and the resolver that every query uses.
     */
    Store.Account me;
    Context app;
    Account account;
    ContentResolver resolver;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        account = AccountHelper.getAccount(app);
        resolver = app.getContentResolver();
    }

    /**
     * Adds a backend account with activated set, a first name under "fn" and the given number.
     * Clearing activated later is how a test makes the user leave.
     */
    static Store.Account colleague(String firstName, String number) {
        Store.Account a = TestSupport.backend.store.newAccount();
        a.activated = true;
        a.profile.put("fn", firstName);
        a.number = number;
        return a;
    }

    /**
     * Creates a new adapter for each run. The null arguments fill onPerformSync's extras,
     * authority and provider-client slots, and any errors are read from the returned SyncResult.
     */
    SyncResult sync() {
        SyncResult result = new SyncResult();
        new ContactsSyncAdapter(app, true).onPerformSync(account, null, null, null, result);
        return result;
    }

    /** Values of a column over the rows of a query. */
    List<String> column(android.net.Uri uri, String column, String selection, String... args) {
        // Collects the one requested column from every row as strings. Try-with-resources closes
        // the cursor even if a read throws.
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] {column}, selection, args, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void syncBringsTheDirectoryAndWebContactsAndDropsLeavers() {
        Store.Account ann = colleague("Ann", "48111222333");
        SyncResult result = sync();

        assertFalse(result.hasError());
        assertEquals("true", AccountManager.get(app).getUserData(account, "com.netlive.pbx.CONTACTS_FINISHED_SYNC"));
        // Counting only non-deleted groups, there must be exactly one, titled Company.
        assertEquals(List.of("Company"), column(ContactsContract.Groups.CONTENT_URI, "title", "deleted=0"));
        List<String> sources = column(ContactsContract.RawContacts.CONTENT_URI, "sourceid", "deleted=0");
        assertTrue(sources.toString(), sources.contains(ann.login));
        // Each directory user yields two raw contacts: one keyed by the login and one keyed by
        // "web__" plus the login.
        assertTrue(sources.toString(), sources.contains("web__" + ann.login));
        assertTrue(column(ContactsContract.Contacts.CONTENT_URI, "display_name", null).toString(),
                column(ContactsContract.Contacts.CONTENT_URI, "display_name", null).contains("Ann"));

        // Removing Ann from the backend and syncing again must remove both of her raw contacts.
        // The query below has no deleted filter, so rows that were only flagged as deleted would
        // still fail it.
        TestSupport.backend.store.accounts.remove(ann.login);
        sync();
        sources = column(ContactsContract.RawContacts.CONTENT_URI, "sourceid", null);
        assertFalse(sources.toString(), sources.contains(ann.login));
        assertFalse(sources.toString(), sources.contains("web__" + ann.login));
    }

    @Test
    public void uploadedPhoneBookNumbersOfUsersGetAppRows() throws Exception {
        // A user in Brazil, the app's home country: "+55 ..." numbers are dialled without the "+".
        unique.packagename.settings.SettingsManagerImpl.getInstance().store
                .settings.get("settings_key_country_code").value = "55";
        // The phone-book number "+55 21 98765-4321" reduces to 5521987654321, Bob's backend
        // number, only once its spaces, dash and leading plus are removed.
        Store.Account bob = colleague("Bob", "5521987654321");
        ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<>();
        // The batch inserts a raw contact under another account. Through a back reference to
        // operation 0, it then adds that contact's name row and its phone row with type 2
        // (mobile), as an existing phone-book contact would have.
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_name", "me@example.com").withValue("account_type", "com.google").build());
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0).withValue("mimetype", NAME)
                .withValue("data1", "Bobby Phonebook").build());
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0).withValue("mimetype", PHONE)
                .withValue("data1", "+55 21 98765-4321").withValue("data2", 2).build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        // The upload flag is set on the sync account before syncing, so that the phone book is
        // sent with this run.
        AccountManager.get(app).setUserData(account, "contacts_sync_upload_contact_enable", "true");

        sync();

                // The backend records which login each reported number matched, and Bob's number
                // must map to Bob's login.
                assertEquals(bob.login, me.reported.get("5521987654321"));
        // The app's own phone-mimetype row must sit on the phone-book contact named Bobby
        // Phonebook, with the original number text, and carry Bob's login in data10.
        List<String> logins = column(ContactsContract.Data.CONTENT_URI, "data10",
                "mimetype = ? AND data1 = ? AND display_name = ?", "vnd.android.cursor.item/vnd.com.netlive.pbx.phone",
                "+55 21 98765-4321", "Bobby Phonebook");
        assertEquals(List.of(bob.login), logins);

        // Bob leaves: the next sync takes his app rows off the phone-book contact
        bob.activated = false;
        // Deactivating Bob, without removing him, is enough for the next sync to leave no app
        // phone rows on that contact.
        sync();
        assertEquals(List.of(), column(ContactsContract.Data.CONTENT_URI, "data10", "mimetype = ? AND display_name = ?",
                "vnd.android.cursor.item/vnd.com.netlive.pbx.phone", "Bobby Phonebook"));
    }

    /**
     * Standard mimetypes for structured names and phone numbers, used for the seeded phone-book
     * rows.
     */
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
}
