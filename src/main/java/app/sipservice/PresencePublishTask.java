package app.sipservice;

import app.push.error.PJSipManager;
import core.util.log.ErrorLogger;

public final class PresencePublishTask implements Runnable {

	public final int status;
	public final String text;
	
	public PresencePublishTask(int status, String text) {
		this.status = status;
		this.text =  text;
	}
	
	@Override
	public void run() {
		// The return code is only logged; whoever posted the task never sees it.
		int rc = PJSipManager.publishMyPresence(status, text);
		ErrorLogger.LOG.v(String.format("SipService presence published (%d) status: %d text: %s", 
				rc, status, text));
	}
}
