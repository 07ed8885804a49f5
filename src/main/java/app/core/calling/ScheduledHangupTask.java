package app.core.calling;

import app.call.ui.CallManager;

/** The delayed end of a transferred leg: asks the call screen to send the BYE. */
public class ScheduledHangupTask implements Runnable {
    public final CallManager session;
    public final int callId;

    public ScheduledHangupTask(CallManager session, int callId) {
        this.session = session;
        this.callId = callId;
    }

    @Override
    public void run() {
        session.events.onDelayedHangUp(callId);
    }
}
