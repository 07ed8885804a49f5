/*
 * Fetches one contact's last-active presence from the task queue. It posts a getLastActive request
 * through the manager and parses the JSON body into a ContactPresence. It saves that result in the
 * manager's remoteStore under the given key, then broadcasts its status and last-change time for
 * the same key. A JSON or parse failure ends the run with nothing saved or broadcast.
 */
package app.presence.web;

import app.http.request.FastPostHttp;
import app.presence.ContactPresence;
import app.sip.PresenceInfo;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLastActiveTask implements Runnable
{
	public final WebPresenceManager presenceManager;
	public final JSONObject params;
	public final List buddies;
	public final String key;

	public GetLastActiveTask(WebPresenceManager presenceManager, JSONObject params, List buddies, String key)
	{
		this.presenceManager = presenceManager;
		this.params = params;
		this.buddies = buddies;
		this.key = key;
	}

	@Override
	public void run()
	{
		final FastPostHttp.FullResponse response = presenceManager.sendRequest("getLastActive", params, buddies);

		final String message = "method:" + "getLastActive" + " response:" + response.body;

		try
		{
			final JSONObject jsonObject = new JSONObject(response.body);
			final PresenceInfo info = new ContactPresence(jsonObject);
			final Map<String, PresenceInfo> infoMap = new HashMap<String, PresenceInfo>();
			// The key is the identity the request was built for, so the saved entry and the
			// broadcast action share one string.
			infoMap.put(key, info);
			presenceManager.remoteStore.savePresences(infoMap);

			// Broadcast it via intents
			presenceManager.broadcastPresence(key, info.presenceStatus, info.lastChange);

		}
		catch (final JSONException e)
		{
		}
		catch (final ParseException e)
		{
		}

	}
}
