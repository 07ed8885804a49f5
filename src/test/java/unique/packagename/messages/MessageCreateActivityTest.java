/*
 * Tests the new-message picker reached from the Messages tab's FAB menu. Setup signs in, creates
 * Ann on the backend and syncs her into the contacts. It then adds two phone-book entries: Carl
 * with a phone number and Dora with a non-numeric value. fabItem opens the picker for a given menu
 * item, list exposes the picker's first fragment's list view, and chatUri reads the SipUri from
 * the chat the picker starts. Each test therefore only chooses the menu item and the row to tap.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.chat.ui.MessageThreadsFragment;
import app.chat.ui.MessageThreadsFragmentTest;
import app.contacts.list.BaseContactsFragment;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactsFragmentActivityTest;

/** 5.2: the thread list's FAB menu opens the new-message picker; a pick opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageCreateActivityTest {

    Store.Account ann;

    @Before
    public void contacts() throws Exception {
        TestSupport.signIn();
        ann = TestSupport.newUser("Ann");
        TestSupport.syncContacts();
        // Carl's number keeps its spaces and dash; the phone pick later expects the chat URI to
        // carry it unchanged.
        TestSupport.addPhoneBookContact("Carl", "+55 21 5555-0000");
        // Dora's value has no digits, so the phone-only pick must refuse it with a toast.
        TestSupport.addPhoneBookContact("Dora", "dora.office");
    }

    /** Expands the FAB menu of the Messages tab, taps the item and starts the picker it opens. */
    static MessageCreateActivity fabItem(int item) {
        MessageThreadsFragment threads = MessageThreadsFragmentTest.messagesTab();
        threads.fabController.fab.performClick();
        threads.getView().findViewById(item).performClick();
        Intent create = shadowOf(threads.getActivity()).getNextStartedActivity();
        assertEquals(MessageCreateActivity.class.getName(), create.getComponent().getClassName());
        // TestSupport.start turns the recorded intent into a running picker activity.
        return TestSupport.start(create);
    }

    static ListView list(MessageCreateActivity picker) {
        return ((BaseContactsFragment) picker.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    static SipUri chatUri(MessageCreateActivity picker) {
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getParcelableExtra("EXTRA_URI");
    }

    @Test
    public void freeMessagePickOpensTheChatWithTheDefaultPhone() {
        MessageCreateActivity picker = fabItem(R.id.messages_new_free_msg);
        ContactsFragmentActivityTest.tap(list(picker), ann.profile.get("fn"));
        // A free message to an app user addresses the chat by her login, and the picker closes
        // after the pick.
        assertEquals(ann.login, chatUri(picker).getUser());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void phonePickOpensAChatOnlyForAPhoneNumber() {
        MessageCreateActivity picker = fabItem(R.id.messages_new_pay_msg);
        ContactsFragmentActivityTest.tap(list(picker), "Dora");
        // The refused pick starts no activity; the toast is the only response.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(picker.getString(R.string.contact_not_gsm_callable_alert), ShadowToast.getTextOfLatestToast());

        ContactsFragmentActivityTest.tap(list(picker), "Carl");
        SipUri carl = chatUri(picker);
        assertEquals("+55 21 5555-0000", carl.getUser());
        // The chat URI for a phone pick has its external flag set.
        assertTrue(carl.external);
    }
}
