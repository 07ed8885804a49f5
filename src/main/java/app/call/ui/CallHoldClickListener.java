/*
 * Click handler that asks the owning fragment's call controller to transfer the currently active
 * call, by its id.
 */
package app.call.ui;

import android.view.View;

public class CallHoldClickListener implements View.OnClickListener {
	public final CallFragment owner;

	public CallHoldClickListener(CallFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.callController.onTransferCall(owner.activeCallId);
	}
}
