/*
 * Forwards clicks on the detail screen's terms row to PlanInfoFragment.openTerms, which opens the
 * terms page in a web view.
 */
package app.plans;

import android.view.View;

public class TermsClickListener implements View.OnClickListener {

	public final PlanInfoFragment fragment;

	public TermsClickListener(PlanInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		PlanInfoFragment.openTerms(fragment);
	}

}
