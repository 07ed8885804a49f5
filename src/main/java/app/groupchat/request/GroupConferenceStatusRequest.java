/*
 * Polls a group's conference state with a GET to a group-specific URL. It then merges the returned
 * members and guests into the thread object it was given. The same thread supplies the URL and the
 * groupId header, and parseResponse updates and returns it.
 */
package app.groupchat.request;

import app.util.AppUtils;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class GroupConferenceStatusRequest implements IHttpAction {

	/**
	 * Read to build the URL and headers; parseResponse changes its members in place.
	 */
	public GroupChatThreadData thread;

	public GroupConferenceStatusRequest(GroupChatThreadData thread) {
		this.thread = thread;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getAppState().buildUrl("/groupchat/" + thread.number + "/conference/status");
	}

	@Override
	public HttpMethod getHttpMethod() {
		// A GET with no body; getEntity returns null to match.
		return HttpMethod.GET;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		final String username = sm.getUserName();
		final String creds = String.format("%s:%s", username, sm.getPassword());
		final Map<String, String> res = new HashMap<String, String>();
		res.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
		res.put("User-Agent", AppUtils.getUserAgentInfo());
		// The group number travels both in the path and in this header.
		res.put("groupId", thread.number);
		return res;
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		try {
			final JSONObject obj = new JSONObject(response);
			// Both gm and gg must be present. If gg is missing, the gm updates are kept on thread
			// before the failure result is returned.
			final JSONArray confArr = obj.getJSONArray("gm");
			for (int i = 0; i < confArr.length(); i++) {
				final JSONObject confObj = confArr.getJSONObject(i);
				// Entries in gm are applied as MEMBER and entries in gg as GUEST, unlike the
				// invite request, which treats both alike.
				thread.updateMember(confObj, GroupChatMemberData.Type.MEMBER);
			}
			final JSONArray confArr2 = obj.getJSONArray("gg");
			for (int i = 0; i < confArr2.length(); i++) {
				final JSONObject confObj = confArr2.getJSONObject(i);
				thread.updateMember(confObj, GroupChatMemberData.Type.GUEST);
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, thread);
		} catch (final JSONException e) {
			try {
				// A numeric reply becomes FAIL with that code; otherwise FAIL with 999.
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			} catch (final NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}
}
