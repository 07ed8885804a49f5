package app.sipservice;

import app.push.error.PJSipManager;
import app.push.error.RequestException;
import core.util.log.ErrorLogger;

public final class SipRefreshTask implements Runnable {

	@Override
	public void run() {
		try {
			// A failed refresh is only logged; the caller's thread is unaffected.
			PJSipManager.registerAccount();
		} catch (RequestException e) {
			ErrorLogger.LOG.exception(e);
		}
	}
}
