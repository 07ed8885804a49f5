package unique.packagename.messages.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.content.Intent;

import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import app.chat.ui.MessagesFragment;
import app.messages.info.MessageInfoContainerFragment;
import app.messages.info.MessageInfoFragment;
import app.util3.DateUtils2;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.MessagesFragmentActivity;

/** 5.9: Info on a chat message shows the delivered and read times the history endpoint reports. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

    @Test
    public void infoShowsDeliveredAndReadTimes() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        MessageEventData sent = new MessageEventData(new Phone(ann.login, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), 0, "did you read it?");
        sent.type = 3;
        sent.state = 1;
        sent.confId = "abc123";
        sent.saveFinal(RuntimeEnvironment.getApplication());
        Store.Event onServer = TestSupport.backend.store.addEvent(me.login, "s", "m", "mid", "abc123", "rs", ann.login,
                "sb", "out", "ms", "r");

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(),
                        new Phone(ann.login, "", 2, "", false), null)).setup().get();
        MessagesFragment messages = (MessagesFragment) chat.getSupportFragmentManager().getFragments().get(0);
        await(() -> messages.messagesAdapter.getCount() == 2);
        messages.getListView().setItemChecked(1, true);
        RoboMenu menu = new RoboMenu(chat);
        messages.addMenuItemsFor(menu, messages.getCheckedEvents());
        messages.handleMenuItem(menu.findItem(128), messages.getCheckedEvents()); // info
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), info.getComponent().getClassName());

        EventDetailsActivity details = TestSupport.start(info);
        MessageInfoContainerFragment container = (MessageInfoContainerFragment)
                details.getSupportFragmentManager().getFragments().get(0);
        await(() -> container.getChildFragmentManager().getFragments().size() == 1);
        MessageInfoFragment times = (MessageInfoFragment) container.getChildFragmentManager().getFragments().get(0);
        String at = DateUtils2.formatDateAndTime(details, DateUtils2.parseDate(Store.isoSp(onServer.mod)));
        await(() -> at.equals(times.readView.getText().toString()));
        assertEquals(at, times.deliveredView.getText().toString());
        assertTrue(container.adapter.getCount() > 0);
    }
}
