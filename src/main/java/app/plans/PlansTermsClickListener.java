/*
 * Forwards clicks on the plans screen's terms row to PlansFragment.openTerms, which launches the
 * terms web page.
 */
package app.plans;

import android.view.View;

public class PlansTermsClickListener implements View.OnClickListener {

	public final PlansFragment fragment;

	public PlansTermsClickListener(PlansFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		PlansFragment.openTerms(fragment);
	}

}
