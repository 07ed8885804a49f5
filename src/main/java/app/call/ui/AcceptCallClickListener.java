/*
 * Click handler that accepts the given call through the owning fragment's call controller, passing
 * the call's id and true as the second argument of onAcceptCall.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

public class AcceptCallClickListener implements View.OnClickListener {
	public final CallFragment owner;
	public final ISipCall call;

	public AcceptCallClickListener(CallFragment owner, ISipCall call) {
		this.owner = owner;
		this.call = call;
	}

	@Override
	public void onClick(View v) {
		owner.callController.onAcceptCall(((AbstractSipCall) call).callId, true);
	}
}
