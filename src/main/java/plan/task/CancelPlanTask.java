/*
 * Sends the cancellation request for a plan through the same id parameter and all-digits error
 * handling as the buy task.
 */
package plan.task;

import android.content.Context;

public class CancelPlanTask extends BuyPlanTask {

	public CancelPlanTask(PlanCallback listener, int planId, Context context) {
		super(listener, planId, context);
	}

	@Override
	public String getMethodName() {
		return "cancelPlan";
	}
}
