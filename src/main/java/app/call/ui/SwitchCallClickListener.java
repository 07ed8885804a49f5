/*
 * Hangs up the call it was built with by passing that call's id to the controller's onHangUp;
 * CallFragment attaches it to the main end-call button for the active call.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

public class SwitchCallClickListener implements View.OnClickListener {
	public final CallFragment fragment;
	public final ISipCall call;
	public SwitchCallClickListener(CallFragment fragment, ISipCall call) {
		super();
		this.fragment = fragment;
		this.call = call;
	}
	@Override
	public void onClick(View arg0) {
	    int newActiveId = ((AbstractSipCall) call).callId;

	    fragment.callController.onHangUp(newActiveId);
	}
}
