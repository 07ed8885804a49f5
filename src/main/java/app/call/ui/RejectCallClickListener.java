/*
 * Click handler that passes the given call's id to the owning fragment's call controller
 * onAcceptCall, with false as the second argument.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

public class RejectCallClickListener implements View.OnClickListener {
	public final CallFragment owner;
	public final ISipCall call;

	public RejectCallClickListener(CallFragment owner, ISipCall call) {
		this.owner = owner;
		this.call = call;
	}

	@Override
	public void onClick(View v) {
		owner.callController.onAcceptCall(((AbstractSipCall) call).callId, false);
	}
}
