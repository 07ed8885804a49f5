/*
 * A tap accepts the call this listener was built with, as a video call, by passing its id to the
 * fragment's call controller.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

/**
 * Accepts the second (incoming) call with video.
 */
public class CallVideoClickListener implements View.OnClickListener {
    public final CallBarFragment fragment;
    public final ISipCall call;

    public CallVideoClickListener(CallBarFragment fragment, ISipCall call) {
        this.fragment = fragment;
        this.call = call;
    }

    @Override
    public void onClick(View view) {
        // The cast requires the call to be an AbstractSipCall; any other ISipCall implementation
        // throws ClassCastException on tap.
        fragment.callController.onAcceptCall(((AbstractSipCall) call).callId, true);
    }
}
