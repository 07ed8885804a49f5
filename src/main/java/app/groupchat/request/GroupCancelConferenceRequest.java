/*
 * Cancels one member's conference invite. It reuses the parent's URL and headers, but it sends a
 * PUT whose body names that member, and it ignores the reply.
 */
package app.groupchat.request;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;

public class GroupCancelConferenceRequest extends GroupConferenceInviteRequest {
	public final GroupChatMemberData member;

	public GroupCancelConferenceRequest(final GroupChatThreadData thread, GroupChatMemberData member) {
		super(thread);
		this.member = member;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.PUT;
	}

	@Override
	public HttpEntity getEntity() {
		try {
			final JSONArray arr = new JSONArray();
			final JSONObject o = new JSONObject();
			// The body is an array holding one object, like [{"pid": member.label}], using the
			// member's label rather than its address.
			o.put("pid", member.label);
			arr.put(o);
			return new StringEntity(arr.toString());
		} catch (UnsupportedEncodingException | JSONException e) {
			// On failure it logs and returns null, so the request goes out without a body.
			Log.e("GcJoinConferenceCance", "", e);
		}
		return null;
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		// Whatever the server replies, the result is OK with the unchanged thread.
		return new HttpActionResponse(HttpActionResponse.Status.OK, thread);
	}
}
