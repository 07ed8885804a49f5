/*
 * Removes members from a group by sending the group id, the user's display name and the member
 * list. AddAdminRequest and DelAdminRequest inherit this body and change only the method name.
 */
package app.groupchat.request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class DelMemberRequest extends BaseRequest {

	/**
	 * Unlike the add requests, members here is a List, not JSON text.
	 */
	public final List<String> members;
	public final String entityId;

	public DelMemberRequest(final String entityId, final List<String> members) {
		this.entityId = entityId;
		this.members = members;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			jo.put("id", Long.parseLong(entityId));
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			// new JSONArray(members) puts each list element into the array, so ["a","b"] is sent
			// as that array.
			jo.put("gm", new JSONArray(members));
			jo.put("mid", true);
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "delMember";
	}

}
