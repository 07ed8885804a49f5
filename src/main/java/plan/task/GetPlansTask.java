/*
 * Fetches all plans while showing a progress dialog that the user can cancel. Cancelling the
 * dialog cancels the task, and AsyncTask then calls onCancelled instead of onPostExecute, so no
 * callback fires.
 */
package plan.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.netlive.pbx.R;

public class GetPlansTask extends PlanAsyncTask {
    public ProgressDialog progressDialog;
    public Activity activity;

    public GetPlansTask(PlanCallback listener, Activity activity) {
        super(listener);
        this.activity = activity;
    }

    @Override
    public void onPostExecute(String result) {
        if (progressDialog != null) {
            // The dialog is dismissed only while it is still showing and its activity is not
            // finishing, so a window that is going away is left alone.
            if (progressDialog.isShowing() && !activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }
        // Base routing runs after the dialog is gone: a non-empty body goes to onSuccess and an
        // empty one to onError.
        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        // Back can cancel the request, but a stray touch outside the dialog cannot.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GetPlansTask.this.cancel(true);
            }
        });

        progressDialog.setMessage(activity.getString(R.string.profile_progress_message));
        progressDialog.show();
    }

    @Override
    public String getMethodName() {
        return "getPlans";
    }
}
