/*
 * Dialog handler for leaving a group chat. On a click it closes the dialog, then sends a
 * leave-group notification event for the thread's number through the activity.
 */
package app.chat.ui;

import android.content.DialogInterface;

import app.ui.dialog.DialogClickHandler;

import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.GroupChatActivity;

public class GroupChatLeaveListener implements DialogClickHandler {

    public final GroupChatActivity activity;
    public final GroupChatThreadData threadData;

    public GroupChatLeaveListener(GroupChatActivity activity, GroupChatThreadData threadData) {
        this.activity = activity;
        this.threadData = threadData;
    }

    @Override
    public void onDialogClick(DialogInterface dialog, int which) {
        // The button index in which is not checked, so any click routed here dismisses the dialog
        // and leaves the group.
        dialog.dismiss();
        GroupChatNotificationEventData eventData = GroupChatNotificationEventData.createLeaveGroup(threadData.number);
        eventData.send(activity);
    }

    /**
     * Does nothing; leaving happens only through onDialogClick.
     */
    @Override
    public void onConfirm() {

    }
}
