/*
 * Handles results of the buy, extend and cancel tasks on the detail screen. Errors map to a dialog
 * or a toast; success refreshes the plan state, the balance and the plan details.
 */
package app.plans;

import android.widget.Toast;

import com.netlive.pbx.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.balance.ServiceRegistry;
import plan.task.GetPlanTask;
import plan.task.PlanCallback;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class PurchaseCallback implements PlanCallback {
	public final PlanInfoFragment fragment;

	public PurchaseCallback(PlanInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onError(String response) {
		// The response must be a decimal integer, otherwise parseInt throws; codes not listed here
		// are ignored.
		int errorCode = Integer.parseInt(response);
		switch (errorCode) {
		case 442: // not enough money
			PlanInfoFragment.showMessage(fragment,
					fragment.getString(R.string.plan_info_not_enough_money));
			break;
		case 447:

			break;
		case 999: // cannot connect with server.
			Toast.makeText(
					fragment.context,
					fragment.getString(R.string.plan_info_cannot_connect_with_server),
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onSuccess(String response) {
		try {
			common.util.log.Logger.ErrorLogger.debug("PlanInfoActivity response: " + response);
			JSONObject obj = new JSONObject(response);
			int id = obj.getInt("id");
			// Responses carrying a different plan id are ignored.
			if (fragment.plan.id == id) {
				fragment.showAlert("Transaction has been accomplished");
				fragment.plan.extendable = obj.optBoolean("av");
				fragment.updatePlanState();
				((ServiceRegistry)VippieApplication.getRegistry()).balanceHandler.requestBalance(fragment.getActivity(),
						IBalanceHandler.OnAction.REFRESH, "");
				// Expiration is stored after updatePlanState, so the new value reaches the screen
				// through the refetch below via fetchCallback. A missing ex throws after the alert
				// and state update, which skips the refetch.
				fragment.plan.expiration = obj.getString("ex");
				new GetPlanTask(fragment.fetchCallback, fragment.plan.id)
						.execute();
			}
		} catch (JSONException e) {
            common.util.log.Logger.ErrorLogger.error(e);
		}

	}
}
