/*
 * List adapter for the plans screen: each row shows a plan's name and description, styled by
 * whether the plan is active. Active rows also show time left, taken from the cached plan.timeLeft
 * or fetched per row through GetPlanTask and PlanTimeLeftCallback. Because rows are recycled, each
 * fetch carries its own request holder linked to the row's holder. updateTimeLeft writes only
 * while that link is still current.
 */
package app.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.List;

import androidx.core.content.ContextCompat;
import app.contacts.StringUtil;
import plan.task.GetPlanTask;

import unique.packagename.features.plans.Plan;
import unique.packagename.widget.TextLengthDependantTextView;

public class PlansAdapter extends BaseAdapter {

	public LayoutInflater inflter;
	public List<Plan> plans;
	public Context context;

	public PlansAdapter(List<Plan> myplan, Context context) {
		this.plans = myplan;
		this.context = context;
		this.inflter = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return this.plans.size();
	}

	@Override
	public Object getItem(int position) {
		return this.plans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		PlanRowHolder holder;
		// The plan is read before inflation, so new and recycled rows are bound the same way
		// below.
		Plan plan = this.plans.get(position);
		if (convertView == null) {
			vi = inflter.inflate(R.layout.plans_list_row, null);
			holder = new PlanRowHolder();
			holder.rowLayout = (RelativeLayout) vi.findViewById(R.id.main_plan_row);
			holder.titleView = (TextLengthDependantTextView) vi.findViewById(R.id.plans_row_title);
			holder.descriptionView = (TextLengthDependantTextView) vi.findViewById(R.id.plans_row_description);
			holder.arrowView = (ImageView) vi.findViewById(R.id.plans_row_arrow);
			holder.timeLeftView = (TextView) vi.findViewById(R.id.plans_row_time_left);
			holder.activeView = (TextView) vi.findViewById(R.id.plans_row_text_active);

			holder.descriptionView.setMaxSizeInDP(20);
			holder.titleView.setMaxSizeInDP(20);

			vi.setTag(holder);

		} else {
			holder = (PlanRowHolder) vi.getTag();
		}

		holder.descriptionView.setText(plan.description);
		holder.titleView.setText(plan.name);
		// Clears any pending request from a previous bind, so a late response for the old plan no
		// longer matches this row.
		holder.request = null;

		if (plan.active) {
			holder.rowLayout.setBackgroundResource(R.drawable.button_shadow_green);
			holder.arrowView.setColorFilter(ContextCompat.getColor(context, R.color.white));
			holder.titleView.setTextColor(this.context.getResources().getColor(R.color.plans_text_active));
			holder.descriptionView.setTextColor(this.context.getResources().getColor(R.color.plans_text_active));

			holder.activeView.setVisibility(View.VISIBLE);
			holder.timeLeftView.setVisibility(View.VISIBLE);

			String timeLeft = plan.timeLeft;
			// An empty cached time left triggers a fetch. The text is cleared meanwhile, so a
			// recycled row does not keep the previous plan's value.
			if (StringUtil.isEmptyString(timeLeft)) {

				// The request holder shares the row's time-left view and points back through row;
				// storing it in holder.request marks it as the current request.
				PlanRowHolder request = new PlanRowHolder();
				request.timeLeftView = holder.timeLeftView;
				request.row = holder;
				holder.request = request;
				holder.timeLeftView.setText("");
				new GetPlanTask(new PlanTimeLeftCallback(this, request, plan),
						plan.id).execute();
			} else {
				// Called with the row holder itself, whose row is null, so the guard in
				// updateTimeLeft lets it write.
				updateTimeLeft(holder, timeLeft, plan.expiration);
			}
		} else {
			holder.rowLayout.setBackgroundResource(R.drawable.button_shadow_white);
			holder.arrowView.setColorFilter(ContextCompat
					.getColor(context, R.color.row_primary));
			holder.titleView.setTextColor(this.context.getResources().
					getColor(R.color.plans_text_inactive));
			holder.descriptionView.setTextColor(this.context.getResources().
					getColor(R.color.plans_text_inactive));

			holder.activeView.setVisibility(View.GONE);
			holder.timeLeftView.setVisibility(View.GONE);
		}

		return vi;
	}

	/**
	 * Returns early when holder is a request whose row has moved on. Example: a row binds plan A
	 * with request R1 and is recycled for plan B with request R2. When A's response arrives,
	 * row.request is R2, not R1, so the text is left alone. An inactive rebind sets request to
	 * null, which also rejects R1.
	 */
	public final void updateTimeLeft(PlanRowHolder holder, String timeLeft,
			String expiration) {
		if (holder.row != null && holder.row.request != holder) {
			return;
		}
		String format = context.getString(R.string.plan_time_left);
		holder.timeLeftView.setText(String.format(format, timeLeft, expiration));
	}

	public class PlanRowHolder {
		public RelativeLayout rowLayout;
		public TextLengthDependantTextView titleView;
		public TextLengthDependantTextView descriptionView;
		public ImageView arrowView;
		public TextView timeLeftView;
		public TextView activeView;
		/**
		 * Set only on request holders, pointing to the row holder that issued them.
		 */
		public PlanRowHolder row;
		/**
		 * Set only on row holders: the latest pending request, or null after a bind that started
		 * no fetch.
		 */
		public PlanRowHolder request;
	}
}
