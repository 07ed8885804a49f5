package app.core.calling;

import app.call.ui.CallManager;

/** Ends one call's media session on the client's queue (BYE goes out through the signalling). */
public class HangupTask implements Runnable {
    public final CallManager session;
    public final int callId;

    public HangupTask(CallManager session, int callId) {
        this.session = session;
        this.callId = callId;
    }

    @Override
    public void run() {
        session.hangUp(callId);
    }
}
