/*
 * Drives the badge popups under Robolectric. The first test signs in, syncs one contact and clicks
 * that contact's avatar in the buddy list. It then follows the started intent into a contact
 * badge, checking the badge's name and that its chat and info buttons open the messages and
 * contact info screens. The second test saves a group thread and checks the group badge's subject,
 * its hidden call button and its info and chat buttons. Each button is tried on a freshly built
 * badge, and each started intent is read back from the shadow of the activity that started it.
 */
package unique.packagename.contacts.dialog;

import static app.contacts.list.PickVippieContactsFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.contacts.list.BaseContactsFragment;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;

/** Badge popups (7.6): a contact's avatar in the list opens its badge; a group badge as a component. */
@RunWith(RobolectricTestRunner.class)
public class ContactBadgeFragmentActivityTest {

    @Test
    public void avatarInTheListOpensTheBadgeWithItsActions() throws Exception {
        TestSupport.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // The account must be created before the contact sync so that Ann is among the synced
        // buddies that the list shows.
        Store.Account ann = TestSupport.newUser("Ann");
        TestSupport.syncContacts();
        // The list is opened in normal pick mode with the buddy filter, and setup() takes the
        // activity through create, start and resume so its fragment exists.
        ContactsFragmentActivity contacts = Robolectric.buildActivity(ContactsFragmentActivity.class,
                ContactsFragmentActivity.createIntentForMode(app, ContactPickMode.NORMAL, ContactsFilter.BUDDY)).setup().get();
        ListView list = ((BaseContactsFragment) contacts.getSupportFragmentManager().getFragments().get(0)).getListView();
        // The list fills asynchronously, so await waits until Ann's display name ("fn" in her
        // profile) appears; the value it returns is then searched for that name to get her row.
        int row = await(list, n -> n.contains(ann.profile.get("fn"))).indexOf(ann.profile.get("fn"));
        // A null convertView makes the adapter build a fresh row, so the click reaches the avatar
        // listener the adapter attaches, not a recycled view.
        list.getAdapter().getView(row, null, list).findViewById(R.id.avatar_image).performClick();
        // getNextStartedActivity consumes the intent the list started, and that same intent is
        // reused below to build the badge twice.
        Intent badgeIntent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactBadgeFragmentActivity.class.getName(), badgeIntent.getComponent().getClassName());

        ContactBadgeFragmentActivity badge = Robolectric.buildActivity(ContactBadgeFragmentActivity.class, badgeIntent)
                .setup().get();
        assertEquals(ann.profile.get("fn"), ((TextView) badge.findViewById(R.id.badge_name)).getText().toString());
        badge.findViewById(R.id.badge_chat).performClick();
        Intent chat = shadowOf(badge).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        // The chat action both starts the conversation and finishes the badge.
        assertTrue(badge.isFinishing());

        // The first badge is finishing after the chat click, so the info action is tried on a new
        // badge built from the same intent.
        badge = Robolectric.buildActivity(ContactBadgeFragmentActivity.class, badgeIntent).setup().get();
        badge.findViewById(R.id.badge_info).performClick();
        assertEquals(ContactInfoActivity.class.getName(),
                shadowOf(badge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupBadgeShowsTheSubjectAndOpensTheGroup() {
        Context app = RuntimeEnvironment.getApplication();
        GroupChatThreadData group = new GroupChatThreadData("1001");
        group.name = "Team";
        group.type = 4;
        // The thread must be saved under the same id that createIntent is given, or the badge has
        // nothing to load.
        group.saveThread(app, "1001", 4, false);

        GroupChatBadgeFragmentActivity badge = Robolectric.buildActivity(GroupChatBadgeFragmentActivity.class,
                GroupChatBadgeFragmentActivity.createIntent(app, "1001")).setup().get();
        assertEquals("Team", ((TextView) badge.findViewById(R.id.badge_name)).getText().toString());
        // A group badge hides the call button and still keeps info and chat.
        assertEquals(View.GONE, badge.findViewById(R.id.badge_call).getVisibility());
        badge.findViewById(R.id.badge_info).performClick();
        assertEquals(GroupChatInfoActivity.class.getName(),
                shadowOf(badge).getNextStartedActivity().getComponent().getClassName());

        // As in the first test, a second badge is built so the chat click starts from an untouched
        // activity.
        badge = Robolectric.buildActivity(GroupChatBadgeFragmentActivity.class,
                GroupChatBadgeFragmentActivity.createIntent(app, "1001")).setup().get();
        badge.findViewById(R.id.badge_chat).performClick();
        assertEquals(GroupChatActivity.class.getName(),
                shadowOf(badge).getNextStartedActivity().getComponent().getClassName());
    }
}
