/*
 * Accepts the stored call as audio only: setCallHold shows the progress layout and asks the
 * controller to accept it with video off.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.sip.ISipCall;

public class SecondCallAudioListener implements View.OnClickListener {
	public final CallFragment fragment;
	public final ISipCall call;
	public SecondCallAudioListener(CallFragment fragment, ISipCall call) {
		super();
		this.fragment = fragment;
		this.call = call;
	}
	@Override
	public void onClick(View arg0) {
	    fragment.setCallHold(call, false);

	}
}
