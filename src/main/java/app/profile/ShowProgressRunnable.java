/*
 * Creates and shows a cancelable "please wait" progress dialog for the DID number activity and
 * stores it in the activity's `progressDialog` field, which other code checks before showing or
 * dismissing. `UserDidNumberCallback` runs it through the activity's handler.
 */
package app.profile;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.netlive.pbx.R;

import unique.packagename.features.profile.UserDidNumberActivity;

public class ShowProgressRunnable implements Runnable {

    public final UserDidNumberActivity activity;

    public ShowProgressRunnable(UserDidNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog = ProgressDialog.show(
                activity.context, "",
                activity.getString(R.string.please_wait));
        activity.progressDialog.setCancelable(true);
        activity.progressDialog.setCanceledOnTouchOutside(true);
        // Clearing the field on dismiss, including after a cancel by back press or an outside
        // touch, keeps later null checks accurate, so the next show builds a new dialog.
        activity.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface
                                          dialog) {
                activity.progressDialog = null;
            }
        });
    }
}
