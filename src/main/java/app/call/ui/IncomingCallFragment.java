/*
 * Screen for a ringing call: it reads the call from the fragment arguments under the key "call",
 * adds it to the inherited call map and wires the screen lock widget's accept, video-accept and
 * end actions to the host activity's CallControlEvents. Call state changes are written into the
 * stored call, while calls, video and media changes leave the screen as it is. onAttach must run
 * before any screen lock action, since callbacks is set there.
 */
package app.call.ui;

import app.core.calling.CallControlEvents;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netlive.pbx.R;
import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

import java.util.Arrays;

import unique.packagename.dialer.widget.ScreenLock;

public class IncomingCallFragment extends BaseCallFragment {

	public ScreenLock screenLock;
	public CallControlEvents callbacks;

	@Override
	public void onCallsChanged() {
		String msg = "onCallsMapChanged map:" + Arrays.toString(calls.values().toArray());
	}

	@Override
	public void onCallStateChanged(int id, int state) {
		String msg = "onCallStateChanged id:" + id + " state:" + state;
		// State changes for ids not in the map are ignored.
		ISipCall call = calls.get(id);
		if (call != null) {
			AbstractSipCall sipCall = (AbstractSipCall) call;
			sipCall.setState(state);
			sipCall.uri.getUser().startsWith("88881");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement CallControlEvents, or this cast throws at attach time.
		callbacks = (CallControlEvents) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.incoming_conf_call_fragment, container, false);
		screenLock = (ScreenLock) view.findViewById(R.id.screen_lock);
		// The lock widget starts with video off.
		screenLock.setVideoEnabled(false);

		// With no arguments or no parcelled call, the view is returned with no call added and no
		// listener set.
		if (getArguments() != null) {

			final ISipCall call = getArguments().getParcelable("call");
			if (call != null) {
				addCall(call);
				screenLock.setScreenLockListener(new ScreenLock.ScreenLockListener() {

					@Override
					public void onAcceptVideo() {
						// Video accept passes true and plain accept passes false as the second
						// argument of onAcceptCall.
						callbacks.onAcceptCall(((AbstractSipCall) call).callId, true);
					}

					@Override
					public void onEndCall() {
						callbacks.onHangUp(((AbstractSipCall) call).callId);
					}

					@Override
					public void onAcceptCall() {
						callbacks.onAcceptCall(((AbstractSipCall) call).callId, false);
					}
				});
			}
		}

		return view;
	}

	@Override
	public void onVideoStateChanged(boolean on) {

	}

	@Override
	public void onMediaStateChanged(boolean muted, boolean hold) {

	}
}
