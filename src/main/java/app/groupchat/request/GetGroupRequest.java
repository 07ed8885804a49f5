/*
 * Fetches a group's details. Given only an id, it builds a new GroupChatThreadData from the reply.
 * Given an existing thread, it updates that same object in place and returns it.
 */
package app.groupchat.request;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;

public class GetGroupRequest extends BaseRequest {

	public String groupId;
	public GroupChatThreadData thread;

	public GetGroupRequest(final String groupId) {
		super();
		this.groupId = groupId;
	}

	/**
	 * thread.number serves as the group id, and the same thread object is updated when the reply
	 * arrives.
	 */
	public GetGroupRequest(final GroupChatThreadData thread) {
		this.groupId = thread.number;
		this.thread = thread;
	}

	@Override
	public JSONObject buildJson() {
		try {
			final JSONObject jo = new JSONObject();
			// The body holds only the id, without the display name the changing requests send.
			jo.put("id", Long.parseLong(groupId));
			return jo;
		} catch (final JSONException e) {
		}
		// Reached only when put throws, since the try block otherwise returns.
		return null;
	}

	@Override
	public String getMethodName() {
		return "getGroup";
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		try {
			if (thread != null) {
				// newData is the same object as thread, so the caller's thread changes even before
				// the response is handled.
				final GroupChatThreadData newData = thread;
				newData.updateFromJson(new JSONObject(response));
				return new HttpActionResponse(HttpActionResponse.Status.OK, newData);
			} else {
				return new HttpActionResponse(HttpActionResponse.Status.OK, new GroupChatThreadData(groupId, new JSONObject(
						response)));
			}
		} catch (final JSONException e) {
			// A non-JSON reply is logged before it is mapped to a failure code.
			Log.e("GroupChatAction", "", e);
			try {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			} catch (final NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}
}
