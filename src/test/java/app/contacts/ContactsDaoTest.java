/*
 * Robolectric tests of the contact lookup service. The first test creates an activated backend
 * account and runs the sync adapter to copy it into device contacts. It then inserts a separate
 * phone-book contact with a raw provider batch and checks lookups by login, by lookup key and by
 * number, including a miss. The second test calls buildPhone directly with colon-separated custom
 * labels and checks how the trailing flag sets primary and verified.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.provider.ContactsContract;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.core.contacts.auth.AccountHelper;
import backend.Store;
import contacts.sync.ContactsSyncAdapter;
import unique.packagename.TestSupport;

/** The contact lookup service (7.7) over synced app contacts and the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactsDaoTest {

    @Test
    public void findsContactsByLoginLookupKeyAndPhoneBookNumber() throws Exception {
        TestSupport.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // The account is made by hand and marked activated with a display name before the sync, so
        // the synced contact carries the name Ann.
        Store.Account ann = TestSupport.backend.store.newAccount();
        ann.activated = true;
        ann.profile.put("fn", "Ann");
        // Runs the sync adapter directly on the app's account, with null extras, authority and
        // provider client.
        new ContactsSyncAdapter(app, true).onPerformSync(AccountHelper.getAccount(app), null, null, null,
                new SyncResult());
        // One batch: the raw contact insert comes first, and the name and phone rows
        // back-reference result 0 for their raw_contact_id, which is the new raw contact's id.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("account_type", "com.google").withValue("account_name", "me@example.com").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", "Carl").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", "+55 21 5555-0000")
                .withValue("data2", 2).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // The process-wide service held in StringUtil.provider, cast to its concrete type.
        ContactsDao dao = (ContactsDao) StringUtil.provider;

        Contact byLogin = dao.getContactByNameOrNumber(ann.login, null, true);
        assertEquals("Ann", byLogin.name);
        // A synced app contact's default phone is not flagged external, whereas the phone-book
        // contact's first phone is.
        assertFalse(byLogin.getDefaultPhone().external);
        // The test expects the contact's sortKey to work as its lookup key, resolving back to the
        // same id.
        assertEquals(byLogin.id, dao.getContactByLookupKey(byLogin.sortKey).id);

        Contact carl = dao.getContactByNumber("+55 21 5555-0000", false);
        assertEquals("Carl", carl.name);
        assertTrue(carl.getFirstPhone().external);
        // A number in no contact yields null, not an empty contact.
        assertNull(dao.getContactByNumber("+55 21 5555-9999", false));
    }

    @Test
    public void labelFlagsGivePrimaryAndBlocked() {
        // A fresh service on the application context; buildPhone needs no stored data.
        ContactsDao dao = new ContactsDao(RuntimeEnvironment.getApplication());
        int custom = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        // With a custom type, the middle part of the label becomes the label. Flag C gives primary
        // and verified, flag B gives verified only, and no flag gives neither.
        Phone both = dao.buildPhone("100", "NetLive:Work:C", custom, 5);
        assertEquals("Work", both.label);
        assertTrue(both.primary && both.verified);
        Phone blocked = dao.buildPhone("100", "NetLive:Work:B", custom, 5);
        assertTrue(!blocked.primary && blocked.verified);
        Phone plain = dao.buildPhone("100", "NetLive:Home", custom, 5);
        assertTrue(!plain.primary && !plain.verified);
        assertEquals("Home", plain.label);
        // With a non-custom type (2), the label text is kept as given.
        Phone other = dao.buildPhone("100", "Mobile", 2, 5);
        assertEquals("Mobile", other.label);
    }
}
