/*
 * Robolectric tests for sharing into the app from another app. An ACTION_SEND intent is retargeted
 * at Main and followed through the start-up screens with AppStart.walk, and the last screen
 * reached must be ShareMessagesActivity. One test taps a contact: the share then opens that
 * contact's chat with the shared text typed in but not sent. The other test taps a recent thread
 * for a shared file: the share saves an outgoing audio event for that peer. @Before signs in and
 * creates Cleo as a synced contact, so she appears in the contact picker.
 */
package unique.packagename.messages.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ui.MessageThreadsFragment;
import app.chat.ui.MessagesFragmentTest;
import app.contacts.list.PickVippieContactsFragment;
import backend.Store;
import unique.packagename.AppStart;
import unique.packagename.Main;
import unique.packagename.TestSupport;
import unique.packagename.events.data.EventData;
import unique.packagename.contacts.ContactsFragmentActivityTest;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.forward.ForwardMessagesActivityTest;

/** 5.7: a SEND intent from another app reaches the share picker through Main and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class ShareMessagesActivityTest {

    /**
     * Created fresh before each test; the text test finds her row by her full name.
     */
    Store.Account cleo;

    @Before
    public void signIn() throws Exception {
        TestSupport.signIn();
        cleo = TestSupport.newUser("Cleo");
        TestSupport.syncContacts();
    }

    /** Main → Tabs → the share picker, as the launcher-less start runs them. */
    static ShareMessagesActivity share(Intent send) {
        // Setting the class to Main makes the intent enter through the normal start path while
        // keeping its action, type and extras.
        send.setClass(RuntimeEnvironment.getApplication(), Main.class);
        List<Activity> screens = AppStart.walk(send, 3);
        // The last screen of the walk must be the picker; the cast fails if the walk stopped
        // anywhere else.
        return (ShareMessagesActivity) screens.get(screens.size() - 1);
    }

    @Test
    public void sharedTextToABuddyOpensTheChatWithTheTextTyped() {
        ShareMessagesActivity picker = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        // Fragment index 2 is cast to the contact picker, so the test depends on the order in
        // which the picker adds its fragments.
        ListView buddies = ((PickVippieContactsFragment) picker.getFragments().get(2)).getListView();
        ContactsFragmentActivityTest.tap(buddies, cleo.profile.get("fn"));

        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the peer as a SipUri under "EXTRA_URI", and its user part must
        // be Cleo's login.
        assertEquals(cleo.login, ((SipUri) chat.getParcelableExtra("EXTRA_URI")).getUser());
        MessagesFragmentActivity opened = TestSupport.start(chat);
        // The shared text arrives in the input field, not as a sent message.
        assertEquals("look at this", ((EditText) opened.findViewById(R.id.edt_message_content)).getText().toString());
    }

    @Test
    public void sharedFileToARecentThreadIsQueued() throws Exception {
        Store.Account bob = TestSupport.backend.store.newAccount();
        // An incoming message from Bob creates the one thread that the recent list waits for.
        ForwardMessagesActivityTest.incoming(bob.login, "hi");
        File wav = File.createTempFile("memo", ".wav");
        // A temporary file with a .wav name is shared as audio/wav through a file Uri in
        // EXTRA_STREAM.
        Files.write(wav.toPath(), new byte[] {1, 2, 3, 4});
        ShareMessagesActivity picker = share(new Intent(Intent.ACTION_SEND).setType("audio/wav")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(wav)));
        MessageThreadsFragment recent = (MessageThreadsFragment) picker.getFragments().get(0);
        await(() -> recent.adapter.getCount() == 1);
        ListView threads = recent.getListView();
        // The click passes the adapter's own row view and item id, as a real tap on the first row
        // would.
        threads.performItemClick(recent.adapter.getView(0, null, threads), 0, recent.adapter.getItemId(0));
        assertEquals(MessagesFragmentActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());

        // Two events are expected: Bob's incoming message and the queued share.
        await(() -> MessagesFragmentTest.events().size() == 2);
        // The list order is not relied on; whichever of the two has direction 0 is taken as the
        // queued one.
        EventData queued = MessagesFragmentTest.events().get(1).direction == 0
                ? MessagesFragmentTest.events().get(1) : MessagesFragmentTest.events().get(0);
        assertEquals(bob.login, queued.number);
        assertEquals(0, queued.direction);
        // The event must still be flagged dirty after the share.
        assertTrue(queued.isDirty());
        assertEquals(4, queued.subType); // audio
    }
}
