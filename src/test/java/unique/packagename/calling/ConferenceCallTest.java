/*
 * Walks a conference merge end to end. An app call is confirmed first. Then a call to a phone-book
 * contact with only an ordinary number is dialled from the picker and confirmed, and a second
 * press of the add-call button merges the two. The test expects a backend group containing the
 * callee, a REFER for the external number whose target holds "88881" plus the group id, and a
 * subtype-41 row in the group-chat provider. Once the callee hangs up, the screen must start
 * CallGroupChatActivity with that user.
 */
package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.list.PickVippieContactsFragment;
import app.contacts.list.PickVippieContactsFragmentTest;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.sip.SipStack;

/** Job 3.7: two calls merged into a conference. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest {

    private Application app;

    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
    }

    /** The group the backend created with the callee as a member, or null. */
    private static Store.Group groupWith(String member) {
        // Returns the first group, in the map's iteration order, whose members map has the login
        // as a key.
        for (Store.Group g : TestSupport.backend.store.groups.values()) {
            if (g.members.containsKey(member)) {
                return g;
            }
        }
        return null;
    }

    @Test
    public void mergeCreatesGroupAndMovesExternalLegIntoIt() throws Exception {
        String callee = TestSupport.backend.store.newAccount().login;
        // A phone-book contact with an ordinary number only (no app number).
        TestSupport.addPhoneBookContact("Olga", "+48 22 555 0177");
        // The dialled form of the contact's number with non-digits dropped: "+48 22 555 0177"
        // becomes "48225550177".
        String external = "48225550177";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.startCallActivity(host, SipUri.parse("sip:" + callee + "@127.0.0.1").toFormattedUri(), false);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        SipStack.await("first call", () -> screen.callFragment.activeCallId >= 0 && SipStack.sent("INFO", callee) != null);
        int first = screen.callFragment.activeCallId;
        PJSIPWrapper.remoteAnswer(first);
        SipStack.await("first call confirmed", () -> screen.sipClient.getCallState(first) == 5);

        // Add a call to the contact picked in the picker: the first call is held, the number dialled.
        screen.findViewById(R.id.calling_more_add_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView picker = ((PickVippieContactsFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("calling.extraContentFragment")).getListView();
        // The await returns the picker's row names once one contains "Olga", and that name's index
        // is the row clicked.
        int row = PickVippieContactsFragmentTest.await(picker, n -> n.contains("Olga")).indexOf("Olga");
        picker.performItemClick(picker.getChildAt(row), row, picker.getAdapter().getItemId(row));
        // Waits for two calls and for the active id to move off the first call onto the new leg.
        SipStack.await("second call", () -> screen.callFragment.calls.size() == 2 && screen.callFragment.activeCallId != first
                && screen.callFragment.activeCallId >= 0);
        int second = screen.callFragment.activeCallId;
        PJSIPWrapper.remoteAnswer(second);
        SipStack.await("second call confirmed", () -> screen.sipClient.getCallState(second) == 5);

        // Merge.
        screen.findViewById(R.id.calling_more_add_call).performClick();

        SipStack.await("group created", () -> groupWith(callee) != null);
        String groupId = Long.toString(groupWith(callee).id);
        SipStack.await("external leg transferred", () -> SipStack.sent("REFER", external) != null);
        // For example, group id 12 gives "8888112" as the transfer target.
        assertTrue(SipStack.sent("REFER", external).contains("88881" + groupId));
        try (Cursor c = app.getContentResolver().query(EventsContract.GroupChat.groupChatUri, new String[] {"number"},
                "number=? AND subtype=41", new String[] {groupId}, null)) {
            assertTrue("NEW_GROUP event saved", c.getCount() > 0);
        }
        // The callee moves into the conference too, which ends the last leg of this screen.
        PJSIPWrapper.remoteHangup(first);
        // The group screen is started by the call screen itself, so the intent is read from its
        // own shadow, not the application's.
        SipStack.await("group call screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent group = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallGroupChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("88881" + groupId, group.getStringExtra("EXTRA_CALL_USER"));
    }
}
