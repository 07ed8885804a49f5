/*
 * Dismisses the activity's progress dialog and clears the reference, so the next show creates a
 * fresh dialog; when no dialog is held it does nothing.
 */
package app.profile;

import unique.packagename.features.profile.UserDidNumberActivity;

public class DismissProgressRunnable implements Runnable {

    public final UserDidNumberActivity activity;

    public DismissProgressRunnable(UserDidNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
