/*
 * Click handler that calls CallFragment.toggleDialpad for the owning fragment, passing true.
 */
package app.call.ui;

import android.view.View;

public class ExpandClickListener implements View.OnClickListener {
	public final CallFragment owner;

	public ExpandClickListener(CallFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		CallFragment.toggleDialpad(owner, true);
	}
}
