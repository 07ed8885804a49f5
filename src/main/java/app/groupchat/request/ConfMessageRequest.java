/*
 * Confirms a message in a group by sending the group id, the user's display name and the message
 * id. Unlike the other calls, it expects a plain status body rather than JSON. ReadMessageRequest
 * reuses this body and reply handling under another method name.
 */
package app.groupchat.request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsManagerImpl;

public class ConfMessageRequest extends BaseRequest {

	public String messageId;
	public final String groupId;

	public ConfMessageRequest(final String groupId, final String messageId) {
		this.groupId = groupId;
		this.messageId = messageId;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// Both ids must be decimal text; here mid is a real message number, not the boolean
			// flag the other requests send.
			jo.put("id", Long.parseLong(groupId));
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			jo.put("mid", Long.parseLong(messageId));
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "confMessage";
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		// Only the exact body 200 counts as success. Any other body, even a JSON object, comes
		// back as FAIL carrying the raw text rather than an int code.
		if ("200".equals(response)) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, null);
		}
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, response);
	}

}
