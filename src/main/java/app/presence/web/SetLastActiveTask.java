/*
 * Posts a setLastActive request with no parameters to the presence service through
 * WebPresenceManager.invoke.
 */
package app.presence.web;

import app.http.request.FastPostHttp;

public class SetLastActiveTask implements Runnable
{
	public final WebPresenceManager presenceManager;

	public SetLastActiveTask(WebPresenceManager presenceManager)
	{
		this.presenceManager = presenceManager;
	}

	@Override
	public void run()
	{
		// With null params, sendRequest sends only the method pair, with no pm field.
		final FastPostHttp.FullResponse response = WebPresenceManager.invoke(presenceManager, "setLastActive", null);

		final String message = "method:" + "setLastActive" + " response:" + response.body;
	}
}
