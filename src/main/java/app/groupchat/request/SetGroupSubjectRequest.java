/*
 * Renames a group by posting its id, the user's display name and the new subject. BaseRequest
 * reads mid from the reply.
 */
package app.groupchat.request;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class SetGroupSubjectRequest extends BaseRequest {

	public final String groupSubject;
	public final String entityId;

	public SetGroupSubjectRequest(final String entityId, final String groupSubject) {
		this.entityId = entityId;
		this.groupSubject = groupSubject;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// entityId must be decimal text for Long.parseLong.
			jo.put("id", Long.parseLong(entityId));
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			jo.put("dn", sm.getDisplayName());
			// The subject is sent unchanged; gs is the same key AddGroupRequest uses for a new
			// group's subject.
			jo.put("gs", groupSubject);
			// mid goes out as true, as in the other group-changing requests.
			jo.put("mid", true);
			return jo;
		} catch (final JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethodName() {
		return "setGroupSubject";
	}

}
