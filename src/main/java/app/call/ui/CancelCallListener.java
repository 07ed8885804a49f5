/*
 * Dialog button handler that cancels the dialog and then hangs up the active call.
 */
package app.call.ui;

import android.content.DialogInterface;

import unique.packagename.calling.CallActivity;

public class CancelCallListener implements DialogInterface.OnClickListener {
    public final CallActivity activity;

    public CancelCallListener(CallActivity callActivity) {
        this.activity = callActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        // Without a peer client, -1 is passed to onHangUp as the call id.
        activity.onHangUp(activity.peerClient != null ? activity.peerClient.getActiveCallId() : -1);
    }
}
