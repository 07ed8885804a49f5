/*
 * Robolectric tests of joining a group the user was invited to, through two screens. One is the
 * group call screen started by an incoming group call, the other the group chat screen. Each test
 * makes Ann's group with the user as a member and restarts the event sync managers by clearing
 * their started flags. It then opens the screen and waits until the backend records the user's
 * member status as "j".
 */
package app.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipStack;

/** Joining a group (6.8): an invited member's group call screen loads the group and joins it on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatDataListenerTest {

    @Test
    public void invitedMemberJoinsWhenTheGroupCallOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Audio and camera permissions are granted to the application before the call screen is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
        Store st = TestSupport.backend.store;
        String me = SettingsManagerImpl.getInstance().getUserName();
        Store.Account ann = TestSupport.newUser("Ann");
        Store.Group group = new Store.Group();
        // The new id, the members and the put into groups all happen while holding the store's
        // monitor, as one step for any other code that locks the store.
        synchronized (st) {
            group.id = st.nextGroupId();
            group.subject = "Team";
            group.owner = ann.login;
            group.created = st.now();
            for (String login : new String[] {ann.login, me}) {
                Store.Member m = new Store.Member();
                m.login = login;
                m.dn = login;
                m.admin = login.equals(ann.login);
                m.status = m.admin ? "j" : "w"; // Ann invited me
                group.members.put(login, m);
            }
            st.groups.put(group.id, group);
        }
        // Clearing both started flags lets EventSyncManager.start run its start-up again in this
        // test.
        EventSyncManager.started = false;
        NetworkEventSyncManager.started = false;
        EventSyncManager.start(app);

        // Ann calls the group; the app opens the group call screen for it
        PJSIPWrapper.remoteCall("\"Team\" <sip:88881" + group.id + "@127.0.0.1>", false, null);
        // The incoming call is handled away from the test thread. The test polls until the
        // application records a started activity, then checks that it is the group call screen.
        SipStack.await("group call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallGroupChatActivity.class.getName(), intent.getComponent().getClassName());
        // Building the screen is all the test does here. The join shows up on the backend's member
        // record, which is polled.
        Robolectric.buildActivity(CallGroupChatActivity.class, intent).setup();

        assertTrue(TestSupport.await(() -> "j".equals(group.members.get(me).status)));
    }

    /** Ann creates a group with me; opening it in the chat screen (group and conference status fetched) joins it. */
    @Test
    public void invitedMemberJoinsWhenOpeningTheGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = TestSupport.signIn().login;
        Store.Account ann = TestSupport.newUser("Ann");
        // The group is created as Ann through the backend's own endpoint, with the user as the
        // only listed member. The reply's id field is the group id used both for the chat intent
        // and for the store lookup.
        String gid = new org.json.JSONObject(TestSupport.post(ann, "/gch.ashx",
                "gm=addGroup&pm={\"gs\":\"Team\",\"gm\":[\"" + me + "\"]}")).getString("id");
        EventSyncManager.started = false;
        NetworkEventSyncManager.started = false;
        EventSyncManager.start(app);

        Robolectric.buildActivity(GroupChatActivity.class, GroupChatActivity.createIntent(app, gid)).setup();
        // The store keys groups by long while the reply's id is a string, hence parseLong.
        Store.Group group = TestSupport.backend.store.groups.get(Long.parseLong(gid));
        assertTrue(TestSupport.await(() -> "j".equals(group.members.get(me).status)));
    }
}
