/*
 * Invites the members of a group chat to a conference. It posts their addresses to a
 * group-specific URL and then applies the returned participant entries to the shared thread
 * object. The URL, body and headers are all derived from thread.number and thread's members.
 * parseResponse mutates that same thread and returns it.
 */
package app.groupchat.request;

import app.util.AppUtils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class GroupConferenceInviteRequest implements IHttpAction {
	/**
	 * Shared with GroupCancelConferenceRequest; parseResponse writes call state into this object.
	 */
	public GroupChatThreadData thread;

	public GroupConferenceInviteRequest(final GroupChatThreadData thread) {
		this.thread = thread;
	}

	@Override
	public String getUrl() {
		// Unlike BaseRequest, the group number is part of the path, e.g.
		// /groupchat/123/conference/invite.
		return VippieApplication.getAppState().buildUrl("/groupchat/" + thread.number + "/conference/invite");
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpEntity getEntity() {
		try {
			final JSONArray arr = new JSONArray();
			final SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			String username = sm.getUserName();
			// invite every member except the current user
			for (final GroupChatMemberData mem : thread.getMembers()) {
				// Addresses are compared to the login user name by exact string equality.
				if (!mem.getAddress().equals(username)) {
					arr.put(new JSONObject().put("l", mem.getAddress()));
				}
			}
			final JSONObject o = new JSONObject();
			o.put("gm", arr);
			// The body has the shape {"gm":[{"l":address},...]}; it is empty when the user is the
			// only member.
			return new StringEntity(o.toString());
		} catch (UnsupportedEncodingException | JSONException e) {
			Log.e("GcJoinToConferenceR", "", e);
		}
		return null;
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		try {
			final JSONObject obj = new JSONObject(response);
			// The reply must hold both gm and gg arrays. If gg is missing, the gm entries are
			// already applied to thread before the failure result is returned.
			final JSONArray confArr = obj.getJSONArray("gm");
			for (int i = 0; i < confArr.length(); i++) {
				final JSONObject confObj = confArr.getJSONObject(i);
				// Entries from both arrays go through the same updateCallMember call, with no
				// member or guest type.
				thread.updateCallMember(confObj);
			}
			final JSONArray confArr2 = obj.getJSONArray("gg");
			for (int i = 0; i < confArr2.length(); i++) {
				final JSONObject confObj = confArr2.getJSONObject(i);
				thread.updateCallMember(confObj);
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, thread);
		} catch (final JSONException e) {
			try {
				// A numeric reply becomes FAIL with that code; any other non-JSON text becomes
				// FAIL with 999.
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			} catch (final NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		final String username = sm.getUserName();
		final String creds = String.format("%s:%s", username, sm.getPassword());
		final Map<String, String> res = new HashMap<String, String>();
		// Besides Basic credentials, the headers send the app's user agent and the group number as
		// groupId.
		res.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
		res.put("User-Agent", AppUtils.getUserAgentInfo());
		res.put("groupId", thread.number);
		return res;
	}

}
