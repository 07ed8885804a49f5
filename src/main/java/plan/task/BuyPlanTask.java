/*
 * Buys the plan with the given id through the plan endpoint, showing a blocking "please wait"
 * dialog while the request runs. Its result handling replaces the base class's: a response made
 * only of digits is treated as an error code, and anything else as success.
 */
package plan.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.netlive.pbx.R;

import app.contacts.StringUtil;
import common.util.log.Logger;

public class BuyPlanTask extends GetPlanTask {

	public ProgressDialog progressDialog;
	public Context context;

	public BuyPlanTask(PlanCallback listener, int planId, Context context) {
		super(listener, planId);
		this.context = context;
	}

	@Override
	public void onPostExecute(String result) {
		// onPreExecute always creates the dialog before this runs, so it can be dismissed here
		// without a check.
		progressDialog.dismiss();
		if( StringUtil.isEmptyString(result)) {
			// An empty response becomes "999", which is all digits and so reaches onError.
			result = "999";
		}
		Logger.ErrorLogger.debug("xxxA " + "Buy result is =" + result);
		if (listener != null) {
			// For example, "12" goes to onError, while a non-numeric body such as JSON goes to
			// onSuccess.
			if (!result.matches("\\d+")) {
				listener.onSuccess(result);
			} else {
				listener.onError(result);
			}
		}
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
	}

	@Override
	public String getMethodName() {
		return "buyPlan";
	}
}
