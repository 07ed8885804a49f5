/*
 * Implements the listener that `DidOfferProvider` drives from its worker threads. Each method
 * wraps its UI work in `runOnUiThread`, so it may be called from any thread and returns without
 * waiting. Errors appear as messages on the profile activity, and the progress calls check the
 * activity's dialog before acting.
 */
package app.profile;

import com.netlive.pbx.R;

import unique.packagename.features.profile.MyProfileActivity;

public class PasswordUiUpdater implements ProfileListener {

    public final MyProfileActivity activity;

    public PasswordUiUpdater(MyProfileActivity activity) {
        this.activity = activity;
    }

    public void showCommunicationError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyProfileActivity.showMessage(activity, activity.getString(R.string.password_communication_error));
            }
        });
    }

    public void showUnknownError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyProfileActivity.showMessage(activity, activity.getString(R.string.password_unknown_error));
            }
        });
    }

    public void dismissProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips dismissal when there is no dialog, when it is already hidden, or when the
                // activity is finishing.
                if (activity.progressDialog != null && activity.progressDialog.isShowing() && !activity.isFinishing()) {
                    activity.progressDialog.dismiss();
                }
            }
        });
    }

    public void showProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only when a dialog object already exists but is hidden; with a null dialog
                // nothing is shown.
                if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
                    activity.showProgressDialog();
                }
            }
        });
    }
}
