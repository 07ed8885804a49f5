/*
 * Handles the plan-detail response for the detail screen: item names from the tp array fill the
 * list, and the first entry's formatted time left is stored on the plan and shown.
 */
package app.plans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plan.task.PlanCallback;

public class PlanTimesCallback implements PlanCallback {
	public final PlanInfoFragment fragment;

	public PlanTimesCallback(PlanInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onError(String response) {

	}

	@Override
	public void onSuccess(String response) {
		common.util.log.Logger.ErrorLogger.debug("xxxA Single =" + response);
		try {
			JSONArray array = new JSONObject(response).getJSONArray("tp");
			// If parsing the items fails, neither the list nor the time left changes; the error is
			// only logged.
			ArrayList<String> items = PlanInfoFragment.parseItems(array);
			fragment.showPlanItems(items);
			fragment.plan.timeLeft = PlanInfoFragment.formatTimeLeft(fragment.context, array);
			fragment.updateTimeLeft();
		} catch (JSONException e) {
			common.util.log.Logger.ErrorLogger.error(e);
		}

	}
}
