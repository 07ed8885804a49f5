/*
 * With more than one call on the owner's screen a click starts a conference; with one call or none
 * it adds a call.
 */
package app.call.ui;

import android.view.View;

public class CallOptionsClickListener implements View.OnClickListener {

	public final CallFragment owner;

	public CallOptionsClickListener(CallFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.calls.size() > 1) {
			owner.callController.onConference();
		} else {
			owner.callController.onAddCall();
		}
	}
}
