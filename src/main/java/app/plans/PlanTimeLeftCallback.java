/*
 * Receives the detail response for one row of the plans list and writes its formatted time left
 * into that row. It also caches the time left and item names on the Plan object, so later binds
 * and the detail screen can reuse them instead of fetching again.
 */
package app.plans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plan.task.PlanCallback;

import unique.packagename.features.plans.Plan;

public class PlanTimeLeftCallback implements PlanCallback {
	public final PlansAdapter plansAdapter;
	public final PlansAdapter.PlanRowHolder holder;
	public final Plan plan;

	public PlanTimeLeftCallback(PlansAdapter plansAdapter, PlansAdapter.PlanRowHolder holder,
			Plan plan) {
		this.plansAdapter = plansAdapter;
		this.holder = holder;
		this.plan = plan;
	}

	@Override
	public void onError(String response) {

	}

	@Override
	public void onSuccess(String response) {
		String timeLeft = "";
		ArrayList<String> items = null;
		try {
			common.util.log.Logger.ErrorLogger.debug("GetSinglePlanAsyncTask response: " + response);
			JSONArray array = new JSONObject(response).getJSONArray("tp");
			timeLeft = PlanInfoFragment.formatTimeLeft(plansAdapter.context,
					array);
			// updateTimeLeft drops the text if this request's row has since been rebound.
			plansAdapter.updateTimeLeft(holder, timeLeft, plan.expiration);
			items = PlanInfoFragment.parseItems(array);
		} catch (JSONException e) {
            common.util.log.Logger.ErrorLogger.error(e);
		}

		// Runs even after a parse failure. It then stores an empty time left, which makes the next
		// bind request again, and null or unset items.
		plan.timeLeft = timeLeft;
		plan.items = items;
		common.util.log.Logger.ErrorLogger.debug("PlansAdapter Time left : " + timeLeft);
	}
}
