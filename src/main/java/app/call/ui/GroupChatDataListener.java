/*
 * Receives a loaded group chat thread for a call screen, stores it on the activity and binds it to
 * the action bar. If the current user's status in the group is still waiting, it saves a
 * join-group event to the database and does not update the thread loader. Otherwise it passes the
 * loaded data to the thread loader under the group key given at construction. Update and error
 * callbacks do nothing.
 */
package app.call.ui;

import l.a.g0.groupchat.GroupChatThreadLoader;

import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

public class GroupChatDataListener implements GroupChatThreadData.GroupChatCallback {
    public final CallGroupChatActivity activity;
    public final String groupKey;

    public GroupChatDataListener(CallGroupChatActivity callGroupChatActivity, String groupKey) {
        this.activity = callGroupChatActivity;
        this.groupKey = groupKey;
    }

    @Override
    public void onLoaded(GroupChatThreadData groupChatThreadData) {
        // Must be stored first: the action bar binding and every later step read the thread from
        // the activity field, not from the parameter.
        this.activity.groupChatData = groupChatThreadData;
        CallGroupChatActivity callGroupChatActivity = this.activity;
        callGroupChatActivity.actionBarView.bindThread(callGroupChatActivity.groupChatData.number, callGroupChatActivity.groupChatData);
        GroupChatMemberData.Status selfStatus = this.activity.groupChatData.getSelfStatus();
        if (GroupChatMemberData.Status.WAITING.equals(selfStatus)) {
            CallGroupChatActivity groupChatActivity = this.activity;
            // A member still waiting gets a join event for this group number; errorMessage and
            // processTimestamp are reset before it is saved.
            EventData joinEvent = GroupChatNotificationEventData.createJoinGroup(groupChatActivity.groupChatData.number);
            joinEvent.errorMessage = "";
            joinEvent.processTimestamp = 0L;
            joinEvent.saveToDatabase(groupChatActivity, false);
            // Returning here skips the loader update, so a waiting member's thread is not written
            // to the loader.
            return;
        }
        GroupChatThreadLoader.getInstance().updateThread(this.activity.asContext(), this.groupKey, this.activity.groupChatData);
    }

    @Override
    public void onUpdated(GroupChatThreadData groupChatThreadData) {

    }

    @Override
    public void onError(int errorCode) {

    }
}
