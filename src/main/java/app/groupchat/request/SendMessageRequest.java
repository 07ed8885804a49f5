/*
 * Posts a text message to a group with the user's display name. The inherited parseResponse
 * returns the server's mid for the new message.
 */
package app.groupchat.request;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class SendMessageRequest extends BaseRequest {

	public String messageBody;
	public final String entityId;

	public SendMessageRequest(final String entityId, final String messageBody) {
		super();
		this.entityId = entityId;
		this.messageBody = messageBody;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// entityId must be decimal text; a non-numeric id throws NumberFormatException.
			jo.put("id", Long.parseLong(entityId));
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			// The body text is put in as is, and the form post encodes it as UTF-8.
			jo.put("mb", messageBody);
			// mid goes out as true; the reply's mid is read back by BaseRequest.
			jo.put("mid", true);
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "sendMessage";
	}

}
