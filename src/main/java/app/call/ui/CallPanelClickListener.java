package app.call.ui;

import android.view.View;

/**
 * A tap on the panel of the call that is not active makes that call the active one.
 */
public class CallPanelClickListener implements View.OnClickListener {
    public final CallBarFragment fragment;

    public CallPanelClickListener(CallBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        for (Integer callId : fragment.calls.keySet()) {
            if (callId != fragment.activeCallId) {
                fragment.selectCall(true, callId, false);
                return;
            }
        }
    }
}
