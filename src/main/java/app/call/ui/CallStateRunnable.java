/*
 * Deferred work for one call: when run, it passes the stored manager and call id to
 * CallManager.handleCallState.
 */
package app.call.ui;

public class CallStateRunnable implements Runnable {
	public final CallManager owner;
	public final int		 callID;
	public CallStateRunnable(CallManager androidSipCallController, int callId) {
		super();
		this.owner = androidSipCallController;
		this.callID = callId;
	}
	@Override
	public void run() {
	    CallManager.handleCallState(owner, callID);
	}
}
