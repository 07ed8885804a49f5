/*
 * Opens the contact picker with the intents its callers build and checks what it returns in each
 * pick mode. The @Before method signs in, creates one user in the backend, syncs contacts, and
 * then adds a phone-book contact whose id is kept in carl. Three helpers serve the tests: open
 * builds the picker and idles the main looper, list returns the list view of the picker's first
 * fragment, and tap waits for a name to appear before scrolling to it, laying out the list and
 * clicking the row. Results are read from the picker's shadow as a result code and a result
 * intent.
 */
package unique.packagename.contacts;

import static app.contacts.list.PickVippieContactsFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.SearchView;

import com.netlive.pbx.R;

import app.contacts.list.BaseContactsFragment;
import app.contacts.list.PickVippieContactsFragment;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

/** Contact pickers (7.2) as callers open them with createIntentForMode / createIntent. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentActivityTest {

    Context app;
    Store.Account ann;
    long carl;

    @Before
    public void contacts() throws Exception {
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ann = TestSupport.newUser("Ann");
        TestSupport.syncContacts();
        carl = TestSupport.addPhoneBookContact("Carl", "+55 21 5555-0000");
    }

    ContactsFragmentActivity open(Intent intent) {
        ContactsFragmentActivity picker = Robolectric.buildActivity(ContactsFragmentActivity.class, intent).setup().get();
        // Idling lets the fragment attach and start loading before the test reads its list.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    static ListView list(ContactsFragmentActivity picker) {
        return ((BaseContactsFragment) picker.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    public static void tap(ListView list, String name) {
        // await returns the list's entries once they include the name, and the index of that entry
        // is then used as the adapter position.
        int i = await(list, n -> n.contains(name)).indexOf(name);
        // Selecting the position and then measuring and laying out turns the row into a child of
        // the list; the child is found by subtracting the first visible position.
        list.setSelection(i);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickContactIdReturnsIdAndLookupKey() {
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.createIntentForMode(app,
                ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL));
        tap(list(picker), "Carl");
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(picker).getResultCode());
        assertEquals(carl, result.getLongExtra("contact_id", 0));
        // The lookup key must equal the contact id as text, which is what the test provider's
        // contacts view returns as its lookup column.
        assertEquals(String.valueOf(carl), result.getStringExtra("contact_lookup_key"));
    }

    @Test
    public void pickPhoneNumberOffersEachNumberOfTheContact() {
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.createIntentForMode(app,
                ContactPickMode.PICK_PHONE_NUMBER, ContactsFilter.BUDDY));
        tap(list(picker), ann.profile.get("fn"));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The buddy has two numbers, so a choice dialog appears instead of an immediate result,
        // and its second item is chosen.
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(1);
        SipUri picked = shadowOf(picker).getResultIntent().getParcelableExtra("uri");
        // ext is held as a one-element JSON array of strings, so a picked user of 1234 must match
        // an ext of ["1234"].
        assertEquals(ann.ext, "[\"" + picked.user + "\"]");
        assertTrue(picker.isFinishing());
    }

    @Test
    public void typedNumberIsOfferedOnlyWhenItLooksLikeAPhoneNumber() {
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.createIntentForMode(app,
                ContactPickMode.PICK_PHONE_NUMBER, ContactsFilter.BUDDY));
        PickVippieContactsFragment fragment = (PickVippieContactsFragment) picker.getSupportFragmentManager()
                .getFragments().get(0);
        SearchView search = (SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.action_search)
                .getActionView();
        search.setQuery("4860", false);
        // Each footer check runs straight after setQuery with no looper idling, so the query has
        // to update the footer synchronously; only the last, full international number gets a
        // footer.
        assertNull(fragment.footerView);
        search.setQuery("+48601x2345", false);
        assertNull(fragment.footerView);
        search.setQuery("+48601002345", false);
        fragment.footerView.performClick();
        SipUri typed = shadowOf(picker).getResultIntent().getParcelableExtra("uri");
        assertEquals("+48601002345", typed.user);
        assertTrue(typed.external);
    }

    @Test
    public void pickSeveralContacts() {
        // createIntent is given no pick mode, and here a tap only marks a contact; the invite
        // container then returns every marked contact as a parcelable list.
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.createIntent(app, ContactsFilter.BUDDY));
        ListView list = list(picker);
        tap(list, ann.profile.get("fn"));
        picker.findViewById(R.id.contacts_invite_container).performClick();
        ArrayList<Contact> picked = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra("key_multiple_contacts_picked");
        assertEquals(1, picked.size());
        assertEquals(ann.profile.get("fn"), picked.get(0).name);
    }
}
