/*
 * Removes the user from a group by posting the group id and display name. BaseRequest reads mid
 * from the reply.
 */
package app.groupchat.request;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class LeaveGroupRequest extends BaseRequest {

	public final String entityId;

	public LeaveGroupRequest(final String entityId) {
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
			// mid goes out as true, matching the other group-changing requests.
			jo.put("mid", true);
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "leaveGroup";
	}

}
