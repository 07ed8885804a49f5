/*
 * Posts setStatus to the presence service with the JSON status object built by
 * WebPresenceManager.configure, whose "s" field holds the status word.
 */
package app.presence.web;

import app.http.request.FastPostHttp;

import org.json.JSONObject;

public class SetStatusTask implements Runnable
{
	public final WebPresenceManager presenceManager;
	public final JSONObject status;

	public SetStatusTask(WebPresenceManager presenceManager, JSONObject status)
	{
		this.presenceManager = presenceManager;
		this.status = status;
	}

	@Override
	public void run()
	{
		// sendRequest sends the object as its JSON text in the pm form field.
		final FastPostHttp.FullResponse response = WebPresenceManager.invoke(presenceManager, "setStatus", status);

		final String message = "method:" + "setStatus" + " response:" + response.body;
	}

}
