/*
 * Creates a group chat. The group's subject, the user's display name and the initial members go
 * out through BaseRequest's form post. The reply is read as a message id plus the new group's id.
 */
package app.groupchat.request;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsManagerImpl;

public class AddGroupRequest extends BaseRequest {

	public final String groupSubject;
	public final String members;

	public AddGroupRequest(final String groupSubject, final String members) {
		this.groupSubject = groupSubject;
		this.members = members;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			jo.put("gs", groupSubject);
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			// members must already be JSON array text, such as ["a","b"]; malformed text throws
			// JSONException and the method returns null.
			jo.put("gm", new JSONArray(members));
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "addGroup";
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		try {
			final JSONObject obj = new JSONObject(response);
			// Success needs both mid and id in the reply object, returned in that order; if either
			// key is missing, the failure branch runs.
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { obj.getString("mid"),
					obj.getString("id") });
		} catch (final JSONException e) {
			try {
				// A reply that is not a JSON object is read as a numeric error code, so "403"
				// gives FAIL with 403; any other text gives 999.
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			} catch (final NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}
}
