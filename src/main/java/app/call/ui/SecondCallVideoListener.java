/*
 * Accepts the stored call with video: setCallHold shows the progress layout and asks the
 * controller to accept it with video on.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.sip.ISipCall;

public class SecondCallVideoListener implements View.OnClickListener 
{
	public final CallFragment fragment;
	public final ISipCall call;
	public SecondCallVideoListener(CallFragment fragment, ISipCall call) {
		super();
		this.fragment = fragment;
		this.call = call;
	}
	@Override
	public void onClick(View arg0) {
		fragment.setCallHold(call, true);

	}
}
