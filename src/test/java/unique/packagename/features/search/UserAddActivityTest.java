/*
 * Tests the find-users screen against the test backend. Setup signs in, creates Ann with a
 * username and number derived from her login, and opens UserAddActivity directly. The search
 * helper types text, clicks search and waits for the first sign of a reply: a new toast, a started
 * activity, or the state handler leaving 0. foundUserDetails builds on it to walk from a name
 * search through the result row into ContactInfoActivity, and returns that activity's first
 * fragment for the contact assertions.
 */
package unique.packagename.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.netlive.pbx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import app.contacts.ContactInfoFragment;
import unique.packagename.AppStart;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactInfoActivity;

/** Find users (7.14): type ≥3 characters, search /search.ashx, open the found user or number match. */
@RunWith(RobolectricTestRunner.class)
public class UserAddActivityTest {

    Context app;
    Store.Account ann;
    UserAddActivity screen;

    @Before
    public void open() throws Exception {
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ann = TestSupport.newUser("Ann");
        // Both username and number embed the login, so they are unique per account. The number
        // search later types "+48 60 " plus the login, which must match this "4860"-prefixed
        // number.
        ann.username = "ann" + ann.login;
        ann.number = "4860" + ann.login;
        // As the find_friends deep link (LinkActions) starts it.
        screen = Robolectric.buildActivity(UserAddActivity.class, new Intent(app, UserAddActivity.class)).setup().get();
    }

    /** Types the text and taps search; returns the screen it starts, if any, once the reply is handled. */
    Intent search(String text) {
        // Resetting the state to 0 first lets the loop tell a fresh reply from a state left over
        // by an earlier search.
        screen.stateHandler.state = 0;
        // The toast count before the search is the baseline. Any rise ends the wait with null,
        // whether the toast comes from the reply or from the input check.
        int toasts = ShadowToast.shownToastCount();
        screen.searchText.setText(text);
        screen.searchButton.performClick();
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            // Each pass asks AppStart for a started activity. Either a started intent or a state
            // other than 0 ends the wait, returning that intent or null.
            Intent started = AppStart.nextStarted(screen, 20);
            if (started != null || screen.stateHandler.state != 0) {
                return started;
            }
        }
        // Reached when a toast appeared, or when 5 seconds passed with nothing started and the
        // state still 0.
        return null;
    }

    /** Searches Ann by name, taps her row and opens the details screen it asks for. */
    ContactInfoFragment foundUserDetails() {
        // A name search that lists results starts no activity, so the helper returns null; exactly
        // one row is expected, Ann's.
        assertNull(search(ann.profile.get("fn")));
        assertEquals(1, screen.searchResultsList.getAdapter().getCount());
        screen.searchResultsList.performItemClick(null, 0, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        // The details intent carries a FoundUser parcelable with a numeric login, so the string
        // login is parsed before comparing.
        assertEquals(Integer.parseInt(ann.login), ((FoundUser) details.getParcelableExtra("EXTRA_FOUND_USER")).login);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, details).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ContactInfoFragment) info.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void nameSearchListsTheUserWhoOpensInContactDetails() {
        // The toast from the too-short query is what ends the wait here, with nothing started.
        assertNull(search("an"));
        assertEquals(app.getString(R.string.add_min_char), ShadowToast.getTextOfLatestToast());

        // Ann is no contact yet: the details screen shows her from the number, with the save panel.
        ContactInfoFragment fragment = foundUserDetails();
        assertEquals(-1, fragment.contact.id);
        assertEquals("+" + ann.number, fragment.contact.name);
        assertEquals(View.VISIBLE, fragment.panelSave.getVisibility());
    }

    /** 7.5: "add as new contact" opens the system insert screen; its saved contact is then shown. */
    @Test
    public void foundUserIsAddedAsNewContact() throws Exception {
        ContactInfoFragment fragment = foundUserDetails();
        fragment.panelAddNew.performClick();
        Intent insert = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+" + ann.number, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(ann.profile.get("fn"), insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // The contact is written to the phone book directly, and its id is returned through the
        // result URI as the insert screen's answer; the fragment must then switch to that saved
        // contact.
        long saved = TestSupport.addPhoneBookContact("Ann Saved", "+" + ann.number);
        shadowOf(fragment.getActivity()).receiveResult(insert, Activity.RESULT_OK, new Intent()
                .setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, saved)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, fragment.contact.id);
        assertEquals("Ann Saved", fragment.contact.name);
    }

    @Test
    public void numberSearchOpensTheMatchOrOffersTheUnknownNumber() {
        // The number is typed with a plus and spaces, as a user would. A matching user starts
        // ContactInfoActivity straight away instead of listing rows.
        Intent details = search("+48 60 " + ann.login);
        assertEquals(ContactInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(ann.login, String.valueOf(((FoundUser) details.getParcelableExtra("EXTRA_FOUND_USER")).login));

        // A number with no user behind it starts nothing and shows the paid actions section
        // instead.
        assertNull(search("+48 22 555 0000"));
        assertEquals(View.VISIBLE, screen.paidActionsSection.getVisibility());
        screen.contactIntCallButton.performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        // Only the trailing digits of the call target are checked, so any prefix added in front of
        // the dialled number does not matter.
        assertTrue(call.getStringExtra("EXTRA_CALL_USER").endsWith("48225550000"));
        assertTrue(call.getBooleanExtra("EXTRA_CALL_EXTERNAL", false));
    }
}
