/*
 * Runnable that publishes the given presence status and text through PJSIPManager, then logs the
 * returned code along with the values it published.
 */
package app.sipservice;

import app.push.error.PJSIPManager;
import common.util.log.Logger;

public final class PresencePublishTask implements Runnable {

	public final int status;
	public final String text;
	
	public PresencePublishTask(int status, String text) {
		this.status = status;
		this.text =  text;
	}
	
	@Override
	public void run() {
		int rc = PJSIPManager.publishMyPresence(status, text);
		Logger.ErrorLogger.verbose(String.format("SipService presence published (%d) status: %d text: %s", 
				rc, status, text));
	}
}
