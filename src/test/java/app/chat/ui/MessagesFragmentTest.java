package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.jalvatra.contacts.Phone;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    Store.Account me;
    Store.Account peer;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signIn();
        peer = TestSupport.backend.store.newAccount();
        peer.activated = true;
    }

    MessagesFragmentActivity open(String number) {
        Phone phone = new Phone(number, "", 2, "", false);
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), phone, null))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<EventData> events() {
        List<EventData> out = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(EventsContract.EventsColumns.eventsUri, null, null, null, null);
        while (c.moveToNext()) {
            out.add(new EventData(c));
        }
        c.close();
        return out;
    }

    static MessagesFragment fragment(MessagesFragmentActivity activity) {
        return (MessagesFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Polls (idling the main looper) until the condition holds or 10 s pass. */
    static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void opensChatShowsIncomingAndMarksItRead() {
        MessageEventData in = new MessageEventData(new Phone(peer.login, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), 1, "hi from peer");
        in.type = 3;
        in.newFlag = 1;
        in.saveFinal(RuntimeEnvironment.getApplication());

        MessagesFragmentActivity activity = open(peer.login);
        assertEquals(peer.login, activity.getActionBarTitle());
        MessagesFragment fragment = fragment(activity);
        assertTrue(await(() -> fragment.messagesAdapter.getCount() == 2)); // date header + bubble
        assertTrue(texts(fragment.messagesAdapter.getView(1, null, fragment.getListView())).contains("hi from peer"));
        assertTrue(await(() -> events().get(0).newFlag == 0));
    }

    @Test
    public void sendTextQueuesMessageAndClearsInput() {
        MessagesFragmentActivity activity = open(peer.login);

        EditText input = activity.findViewById(R.id.edt_message_content);
        input.setText("hello there");
        activity.findViewById(R.id.btn_message_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", input.getText().toString());
        List<EventData> stored = events();
        assertEquals(1, stored.size());
        EventData sent = stored.get(0);
        assertEquals(0, sent.subType);
        assertEquals(peer.login, sent.number);
        assertEquals("hello there", sent.getData("data1"));
        assertTrue(sent.isDirty());
    }
}
