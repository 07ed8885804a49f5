package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

/**
 * Ends the call of the second-call panel only; the other call goes on.
 */
public class EndSecondCallClickListener implements View.OnClickListener {
	public final CallFragment fragment;
	public final ISipCall call;

	public EndSecondCallClickListener(CallFragment fragment, ISipCall call) {
		this.fragment = fragment;
		this.call = call;
	}

	@Override
	public void onClick(View v) {
		fragment.callController.onDeclineCall(((AbstractSipCall) call).callId);
	}
}
