/*
 * Click handler that casts its call to AbstractSipCall and passes that call's callId to the
 * fragment's callController.onHangUp.
 */
package app.call.ui;

import android.view.View;

import com.jalvatra.calling.AbstractSipCall;
import com.jalvatra.sip.ISipCall;

/**
 * Ends the call of the second panel.
 */
public class CallEndClickListener implements View.OnClickListener {
    public final CallBarFragment fragment;
    public final ISipCall call;

    public CallEndClickListener(CallBarFragment fragment, ISipCall call) {
        this.fragment = fragment;
        this.call = call;
    }

    @Override
    public void onClick(View view) {
        // The cast throws ClassCastException for an ISipCall that is not an AbstractSipCall.
        fragment.callController.onHangUp(((AbstractSipCall) call).callId);
    }
}
