/*
 * Click handler for the plan screen's buy button: it builds a purchase task for the fragment's
 * current plan and hands it to the confirmation dialog.
 */
package app.plans;

import android.view.View;

import plan.task.BuyPlanTask;

public class BuyClickListener implements View.OnClickListener {

    public final PlanInfoFragment fragment;

    public BuyClickListener(PlanInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final BuyPlanTask task = new BuyPlanTask(fragment.actionCallback, fragment.plan.id, fragment.context);
        fragment.confirmPurchase(task);
    }

}
