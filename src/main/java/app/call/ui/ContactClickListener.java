/*
 * Click handler that hands the active call's URI and contact to the controller's onMessagePicked;
 * the active call must exist and be a SipCall.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.calling.SipCall;

public class ContactClickListener implements View.OnClickListener {

	public final CallFragment owner;

	public ContactClickListener(CallFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		AbstractSipCall call = (AbstractSipCall) owner.getActiveCall();
		owner.callController.onMessagePicked(call.uri, ((SipCall) owner.getActiveCall()).contact);
	}
}
