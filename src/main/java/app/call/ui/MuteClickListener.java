/*
 * Flips the microphone by reading the controller's current mute state and setting the opposite,
 * then refreshes the mic button through updateMuteState, which shows muted for a null call.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.sip.ISipCall;

public class MuteClickListener implements View.OnClickListener 
{
	public final CallFragment fragment;
	public final ISipCall call;
	public MuteClickListener(CallFragment fragment, ISipCall call) {
		super();
		this.fragment = fragment;
		this.call = call;
	}
	@Override
	public void onClick(View arg0) {
        fragment.callController.setMicrophoneMute(!fragment.callController.isMicrophoneMuted());

        fragment.updateMuteState(call);
	}
}
