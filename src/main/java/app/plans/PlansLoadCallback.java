/*
 * Turns the plan-list response, a JSON array of plan objects, into Plan instances and installs a
 * fresh PlansAdapter and item click listener on the plans fragment.
 */
package app.plans;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plan.task.PlanCallback;

import unique.packagename.features.plans.Plan;

public class PlansLoadCallback implements PlanCallback {

	public final PlansFragment fragment;

	public PlansLoadCallback(PlansFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onError(String response) {

	}

	@Override
	public void onSuccess(String response) {
		try {
			ArrayList<Plan> items = new ArrayList<Plan>();
			JSONArray array = new JSONArray(response);
			// getString, getInt, getDouble and getBoolean throw when a key is missing or mistyped.
			// That aborts the whole list and keeps the previous adapter. Only pr and dl are
			// optional, defaulting to false and 0.
			for (int i = 0; i < array.length(); ++i) {
				Plan plan = new Plan();
				JSONObject obj = array.getJSONObject(i);
				plan.name = obj.getString("n");
				plan.description = obj.getString("ds");
				plan.id = obj.getInt("id");
				plan.purchased = obj.optBoolean("pr");
				plan.periodNumber = obj.getInt("pn");
				plan.periodCost = obj.getDouble("pc");
				plan.price = obj.getDouble("sc");
				plan.active = obj.getBoolean("a");
				plan.extendable = obj.getBoolean("av");
				plan.expiration = obj.getString("ex");
				plan.daysLeft = obj.optInt("dl");
				items.add(plan);
			}
			fragment.adapter = new PlansAdapter(items, fragment.activity);
			fragment.setListAdapter(fragment.adapter);
			ListFragment listFragment = fragment;
			// Set here, after setListAdapter, so item clicks reach PlansFragment.onItemClick.
			listFragment.getListView().setOnItemClickListener(fragment.itemClickListener);
		} catch (JSONException e) {
            common.util.log.Logger.ErrorLogger.error(
					"Error while parsing response Plan JSON", e);
		}

	}
}
