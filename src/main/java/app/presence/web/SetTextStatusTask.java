/*
 * Posts setTextStatus to the presence service with the JSON object from
 * WebPresenceManager.configure, whose "ts" field carries the profile's presence text.
 */
package app.presence.web;

import app.http.request.FastPostHttp;

import org.json.JSONObject;

public class SetTextStatusTask implements Runnable
{
	public final WebPresenceManager presenceManager;
	public final JSONObject textStatus;

	public SetTextStatusTask(WebPresenceManager presenceManager, JSONObject textStatus)
	{
		this.presenceManager = presenceManager;
		this.textStatus = textStatus;
	}

	@Override
	public void run()
	{
		// sendRequest puts the object's JSON text in the pm field, next to m=setTextStatus.
		final FastPostHttp.FullResponse response = WebPresenceManager.invoke(presenceManager, "setTextStatus", textStatus);

		final String message = "method:" + "setTextStatus" + " response:" + response.body;
	}
}
