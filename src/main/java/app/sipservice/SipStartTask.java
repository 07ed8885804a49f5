/*
 * Starts SIP registration through PJSIPManager.register(); a RequestException is only logged, so
 * the Runnable still returns normally.
 */
package app.sipservice;

import app.push.error.PJSIPManager;
import app.push.error.RequestException;
import common.util.log.Logger;

/**
 * SIP Stack registration task
 */
public final class SipStartTask implements Runnable {

	@Override
	public void run() {
		try {
			PJSIPManager.register();
		} catch (RequestException e) {
			Logger.ErrorLogger.error(e);
		}
	}	
}
