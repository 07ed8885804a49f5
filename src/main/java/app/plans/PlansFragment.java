/*
 * Screen listing the user's plans: onResume fetches the list with GetPlansTask, and
 * PlansLoadCallback installs the adapter and item clicks. Tapping a row opens the plan detail
 * activity with the Plan as the key_plan extra. The terms row opens a web page in SimpleWebView.
 */
package app.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.netlive.pbx.R;

import app.ui.VippieListFragment;
import plan.task.GetPlansTask;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.Plan;
import unique.packagename.features.plans.PlanInfoFragmentActivity;

public class PlansFragment extends VippieListFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Set in onCreateView and used by onResume and PlansLoadCallback as the context for the task
	 * and the adapter.
	 */
	public Activity activity;
	public PlansAdapter adapter;
	public RelativeLayout termsRow;
	/**
	 * Points to this fragment; PlansLoadCallback attaches it to the list view after setting the
	 * adapter.
	 */
	public AdapterView.OnItemClickListener itemClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.plansactivity, container, false);
		termsRow = (RelativeLayout) v.findViewById(R.id.plan_terms_row);

		activity = getActivity();
		itemClickListener = this;
		termsRow.setOnClickListener(new PlansTermsClickListener(PlansFragment.this));
		return v;
	}

	public final void launchTermsPage() {
		Intent intent = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.putUri(intent, "https://terms.example/");
		intent.putExtra("extra_zooming", true);
		startActivity(intent);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches on every resume, so returning from the detail screen reloads purchase state.
		// The adapter is replaced each time, not updated.
		new GetPlansTask(new PlansLoadCallback(this), activity).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list adapter must hold Plan objects, which the adapter installed by
		// PlansLoadCallback does.
		Plan plan = (Plan) getListAdapter().getItem(position);
		Intent intent = new Intent(getActivity(), PlanInfoFragmentActivity.class);
		intent.putExtra("key_plan", plan);
		startActivity(intent);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.plan_title);
	}

	public static void openTerms(PlansFragment fragment) {
		fragment.launchTermsPage();
	}

}
