/*
 * Removes a group's avatar by posting the group id and the user's display name. The base class
 * handles the reply.
 */
package app.groupchat.request;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class DelAvatarRequest extends BaseRequest {

	public final String entityId;

	public DelAvatarRequest(final String entityId) {
		this.entityId = entityId;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// entityId must be decimal text for Long.parseLong.
			jo.put("id", Long.parseLong(entityId));
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			// mid goes out as true, as in the other group-changing requests.
			jo.put("mid", true);
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "delAvatar";
	}

}
