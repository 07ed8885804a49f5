/*
 * Shows and hides a cancelable "please wait" dialog for an activity, doing all dialog work on the
 * handler's thread by posting runnables. Message 0 is a delayed auto-hide: resetTimer reschedules
 * it one second ahead, and showing or dismissing removes any pending one.
 */
package app.util3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import common.util.log.Logger;

import com.netlive.pbx.R;

 public class ProgressDialogHelper {

    public Activity activity;
    public ProgressDialog progressDialog;

    /**
     * Bound to the looper of the thread that constructs this helper, which is where the dialog is
     * created and dismissed.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) { // just hide dialog here
                dismissDialog();
            }
        }
    };

    public ProgressDialogHelper(Activity activity2) {
        this.activity = activity2;
    }

    public synchronized void resetTimer() {
        this.handler.post(new Runnable() {
            public void run() {
                // Removing first means repeated resets keep only one pending hide, so the dialog
                // closes 1000 ms after the last reset.
                ProgressDialogHelper.this.handler.removeMessages(0);
                ProgressDialogHelper.this.handler.sendEmptyMessageDelayed(0, 1000);
            }
        });
    }

    public synchronized void dismissDialog() {
        this.handler.post(new Runnable() {
            public void run() {
                if (ProgressDialogHelper.this.progressDialog != null && ProgressDialogHelper.this.progressDialog.isShowing()) {
                    ProgressDialogHelper.this.handler.removeMessages(0);
                    Logger.ErrorLogger.debug("xxx mProgressDialog shuting down");
                    try {
                        // Dismiss failures are logged and ignored.
                        ProgressDialogHelper.this.progressDialog.dismiss();
                    } catch(Exception e) {
                        Logger.ErrorLogger.warn("Dupnelo cos w dissmiss", e);
                    }
                }
            }
        });
    }

    public synchronized void showDialog() {
        this.handler.post(new Runnable() {
            public void run() {
                // Skips showing when the activity is finishing or a dialog is already visible, but
                // still cancels any scheduled hide.
                if (!ProgressDialogHelper.this.activity.isFinishing() && (ProgressDialogHelper.this.progressDialog == null || !ProgressDialogHelper.this.progressDialog.isShowing())) {
                    Logger.ErrorLogger.debug("xxx mProgressDialog show");
                    ProgressDialogHelper.this.progressDialog = ProgressDialog.show(ProgressDialogHelper.this.activity, "", ProgressDialogHelper.this.activity.getString(R.string.please_wait));
                    ProgressDialogHelper.this.progressDialog.setCancelable(true);
                    ProgressDialogHelper.this.progressDialog.setCanceledOnTouchOutside(true);
                }
                ProgressDialogHelper.this.handler.removeMessages(0);
            }
        });
    }
}
