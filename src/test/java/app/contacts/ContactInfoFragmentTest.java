/*
 * Robolectric tests of the contact details screen. Setup signs in, creates a remote user and syncs
 * contacts. Each test then looks that user up by login through the shared lookup service and opens
 * the details activity for the returned contact. The first test reads the fragment's number rows
 * and taps a row's call and message buttons, checking the intent each tap starts. The second
 * toggles the favourite menu item and reads the starred column straight from the system contacts
 * provider.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;
import android.view.View;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/** Contact details (7.3): number rows, call → call screen, message → chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoFragmentTest {

    /**
     * Application context, used by open to build the launch intent and by starred to query the
     * contacts provider.
     */
    Context app;
    /**
     * The remote account whose synced contact both tests look up by its login.
     */
    Store.Account ann;

    /**
     * syncContacts runs after newUser, so the sync can copy the new user into the device contacts
     * before any test looks it up.
     */
    @Before
    public void syncedUser() throws Exception {
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ann = TestSupport.newUser("Ann");
        TestSupport.syncContacts();
    }

    /**
     * Builds the activity from its own createIntent and drives it to resumed with setup. It then
     * idles the main looper so work posted during creation has run before the test inspects views.
     */
    ContactInfoActivity open(Contact contact) {
        ContactInfoActivity screen = Robolectric.buildActivity(ContactInfoActivity.class,
                ContactInfoActivity.createIntent(app, contact)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Reads one contact's starred flag by id. The row is expected to exist: moveToFirst's result
     * is not checked before getInt.
     */
    static int starred(Context app, long contactId) {
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId), new String[] {"starred"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void numberRowsCallAndMessage() {
        Contact contact = ((ContactsDao) StringUtil.provider).getContactByNameOrNumber(ann.login, null, true);
        ContactInfoActivity screen = open(contact);
        // The details activity holds this fragment first in its fragment manager; its contact and
        // numbersList fields are read directly.
        ContactInfoFragment info = (ContactInfoFragment) screen.getSupportFragmentManager().getFragments().get(0);
        assertEquals(ann.profile.get("fn"), info.contact.name);
        // One row per phone of the looked-up contact. Row 0 must show the login, so the login is
        // the contact's first phone.
        assertEquals(contact.phones.size(), info.numbersList.getChildCount());
        View row = info.numbersList.getChildAt(0);
        assertEquals(ann.login, ((TextView) row.findViewById(R.id.contacts_info_numbers_number)).getText().toString());

        // Each click records one started intent. getNextStartedActivity consumes it, so the later
        // message click is read on its own.
        row.findViewById(R.id.vippie_freecall).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ann.login, call.getStringExtra("EXTRA_CALL_USER"));
        // With a default of true, this passes only when the video extra is present and false.
        assertFalse(call.getBooleanExtra("EXTRA_CALL_VIDEO", true));

        row.findViewById(R.id.vippie_freesms).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann.login, ((SipUri) chat.getParcelableExtra("EXTRA_URI")).user);
    }

    @Test
    public void starMenuWritesStarred() {
        Contact contact = ((ContactsDao) StringUtil.provider).getContactByNameOrNumber(ann.login, null, true);
        ContactInfoActivity screen = open(contact);
        // The same menu item is clicked twice to show it toggles: 0, then 1, then back to 0, each
        // written to the provider.
        assertEquals(0, starred(app, contact.id));
        shadowOf(screen).clickMenuItem(R.id.action_contact_favorite);
        assertEquals(1, starred(app, contact.id));
        shadowOf(screen).clickMenuItem(R.id.action_contact_favorite);
        assertEquals(0, starred(app, contact.id));
    }
}
