/*
 * Adds members to an existing group, sending the group id, the user's display name and the new
 * members through BaseRequest.
 */
package app.groupchat.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class AddMemberRequest extends BaseRequest {

	public final String groupId;
	public String members;

	public AddMemberRequest(final String groupId, final String members) {
		this.groupId = groupId;
		this.members = members;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// groupId must be decimal text; Long.parseLong throws NumberFormatException, which the
			// JSONException catch does not handle.
			jo.put("id", Long.parseLong(groupId));
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			// members is JSON array text, as in AddGroupRequest.
			jo.put("gm", new JSONArray(members));
			// mid goes out as the boolean true; the inherited parseResponse reads mid back from
			// the reply.
			jo.put("mid", true);
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "addMember";
	}

}
