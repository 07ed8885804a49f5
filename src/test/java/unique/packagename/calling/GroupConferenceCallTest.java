/*
 * Drives a group call from start to finish under Robolectric. A group holding the signed-in user
 * and one new account is written straight into the backend store, the group chat screen is opened,
 * and its conference menu item is clicked. The intent that click starts is replayed to build the
 * call screen. The test then waits for the SIP stack to record an INVITE for the group and for an
 * active call id, answers that call through the wrapper, and checks two results: the other member
 * appears in the group's conference map, and the call fragment has turned into the call bar.
 */
package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.call.ui.CallBarFragment;
import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipStack;

/** Job 3.8: a group call started from the group chat's menu. */
@RunWith(RobolectricTestRunner.class)
public class GroupConferenceCallTest {

    /**
     * Adds a login to the group's members map, keyed by login, so adding the same login twice
     * replaces the first entry; the display field is set to the login itself.
     */
    private static void join(Store.Group group, String login) {
        Store.Member member = new Store.Member();
        member.login = login;
        member.dn = login;
        member.status = "j";
        group.members.put(login, member);
    }

    @Test
    public void groupCallDialsConferenceAndInvitesMembersOnceConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any screen is built, so the call path runs with
        // audio and camera already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
        Store store = TestSupport.backend.store;
        String me = SettingsManagerImpl.getInstance().getUserName();
        String ann = store.newAccount().login;
        Store.Group group = new Store.Group();
        group.id = store.nextGroupId();
        group.subject = "Team";
        group.owner = me;
        group.created = store.now();
        join(group, me);
        join(group, ann);
        // The group goes into the store directly, and the chat screen only learns of it through
        // its own load, which is why the next step polls instead of reading at once.
        store.groups.put(group.id, group);
        String gid = Long.toString(group.id);

        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                GroupChatActivity.createIntent(app, gid)).setup().get();
        // The menu click waits until the chat reports the signed-in user as joined, since the
        // group thread is filled in the background.
        SipStack.await("group loaded", () -> GroupChatMemberData.Status.JOINED.equals(chat.groupThread.getSelfStatus()));
        shadowOf(chat).clickMenuItem(R.id.gc_action_call_conference);

        // The menu item only starts an activity, so the intent is taken from the shadow and the
        // call screen is built from it by hand.
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(CallGroupChatActivity.class.getName(), intent.getComponent().getClassName());
        CallGroupChatActivity screen = Robolectric.buildActivity(CallGroupChatActivity.class, intent).setup().get();
        // Both conditions are needed: the INVITE must match the prefix followed by the group id,
        // and activeCallId must be non-negative because the answer step below passes it on.
        SipStack.await("conference dialled", () -> SipStack.sent("INVITE", "88881" + gid) != null
                && screen.callFragment.activeCallId >= 0);

        // Simulates the far end answering the conference call; the member invitations are then
        // awaited instead of being checked at once.
        PJSIPWrapper.remoteAnswer(screen.callFragment.activeCallId);

        // The store's own Group object is polled, so any change the app makes to its conference
        // map is seen directly.
        SipStack.await("members invited", () -> group.conference.containsKey(ann));
        SipStack.await("call bar", () -> screen.callFragment instanceof CallBarFragment);
    }
}
