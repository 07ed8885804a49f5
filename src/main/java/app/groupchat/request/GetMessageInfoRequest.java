/*
 * Asks the server for details of one message in a group. It sends the group id and message id, and
 * it expects a JSON array in return.
 */
package app.groupchat.request;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

/**
 * для получения информации о сообщении в группе
 */
public class GetMessageInfoRequest extends BaseRequest {

	public String entityId;
	public String messageId;

	public GetMessageInfoRequest(final String entityId, final String messageId) {
		super();
		this.entityId = entityId;
		this.messageId = messageId;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// Both ids must be decimal text; no display name is sent.
			jo.put("id", Long.parseLong(entityId));
			jo.put("mid", Long.parseLong(messageId));
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "getMessageInfo";
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		try {
			// Success requires an array reply; a JSON object reply cannot be parsed as an array or
			// an int, so it yields FAIL with 999.
			return new HttpActionResponse(HttpActionResponse.Status.OK, new JSONArray(response));
		} catch (final JSONException e) {
			try {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			} catch (final NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}
}
