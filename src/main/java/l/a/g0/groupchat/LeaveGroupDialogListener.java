/*
 * Handles the leave-group confirmation dialog. On a click it dismisses the dialog and sends a
 * leave notification for the activity's thread number.
 */
package l.a.g0.groupchat;

import android.content.DialogInterface;

import app.ui.dialog.DialogClickHandler;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;

/**
 * Listener for Leave group dialog
 */

public class LeaveGroupDialogListener implements DialogClickHandler {

    public final GroupChatInfoActivity activity;

    public LeaveGroupDialogListener(GroupChatInfoActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        GroupChatNotificationEventData notEvent = GroupChatNotificationEventData.createLeaveGroup(activity.threadData.number);
        notEvent.send(activity);
    }

    /**
     * onConfirm does nothing; leaving runs only through onDialogClick.
     */
    @Override
    public void onConfirm() {}


}
