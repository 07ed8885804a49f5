/*
 * Runnable that registers the SIP account again through PJSIPManager, logging a RequestException
 * instead of throwing it.
 */
package app.sipservice;

import app.push.error.PJSIPManager;
import app.push.error.RequestException;
import common.util.log.Logger;

public final class SipRefreshTask implements Runnable {

	@Override
	public void run() {
		try {
			PJSIPManager.registerAccount();
		} catch (RequestException e) {
			Logger.ErrorLogger.error(e);
		}
	}
}
