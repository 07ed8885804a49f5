package app.sipservice;

import app.push.error.PJSipManager;
import app.push.error.RequestException;
import core.util.log.ErrorLogger;

/**
 * SIP Stack registration task
 */
public final class SipStartTask implements Runnable {

	@Override
	public void run() {
		try {
			// Failures are logged, not rethrown, so the running thread ends normally.
			PJSipManager.register();
		} catch (RequestException e) {
			ErrorLogger.LOG.exception(e);
		}
	}	
}
