/*
 * Fetches the event list with the getList command and turns the JSON array into an EventIndex.
 * Each element goes to the registry's parsers in order. If none accepts it, the extra providers
 * are tried. Otherwise a secondary factory may replace it with a clone whose body it parses.
 * Requests carry a records Range header unless fullSync is set. A full sync also asks for thread
 * data and fetches group details for each group chat event.
 */
package app.events.sync2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.groupchat.request.GetGroupRequest;
import app.events.groupchat.EventFactoryRegistry;
import event.parser.AttachmentBodyParser;
import event.parser.EventParser;
import app.http.request.HttpRequestTask;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.sip.SipManager;

public class EventsDownloadRequest extends EventsRequest
{
	public final Context context;
	public String ifModifiedSince;
	/**
	 * rangeStart and rangeEnd form the Range header, but only on syncs that are not full.
	 */
	public int rangeStart;
	public int rangeEnd;
	public boolean fullSync = false;


	public EventsDownloadRequest(Context context, boolean fullSync)
	{
		// params is null, so getEntity adds pm only for a full sync.
		super("getList", null);
		this.context = context;
		this.fullSync = fullSync;
	}

	@Override
	public HttpActionResponse parseResponse(final String responseString, final Map<String, String> headers)
	{
		try {
			// Short bodies are not parsed. Exactly [] is an empty success with no data. Anything
			// else of two characters or fewer, such as an empty string, fails.
			if (responseString.length() <= 2) {
				if ("[]".equals(responseString)) {
					return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, null);
				}
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
			}
			JSONArray responseObject = new JSONArray(responseString);
			int length = responseObject.length();
			EventIndex eventIndex = new EventIndex();
			SharedPreferences sdt = context.getSharedPreferences("qwe", Context.MODE_PRIVATE);
			for (int i = 0; i < length; i++) {
				JSONObject json = responseObject.getJSONObject(i);

				SharedPreferences.Editor edit = sdt.edit();
				// Each element must have string fields rs and sdt, and a missing one throws
				// JSONException and fails the whole response. The sdt value is stored under the rs
				// key.
				final String rs = json.getString("rs");
				final String sdt1 = json.getString("sdt");
				edit.putString(rs, sdt1).apply();

				EventData eventData = null;
				Iterator<EventParser> iterator = EventFactoryRegistry.parsers.iterator();
				while (iterator.hasNext()) {
					EventParser next = iterator.next();
					// The first parser that accepts the element wins, and the rest are not tried.
					if (next.accepts(json, fullSync)) {
						eventData = next.createEventData(json, fullSync);
						// On a full sync, each group chat event triggers a blocking group request.
						// If it succeeds, the thread data is attached and the group avatar is
						// refreshed.
						if (eventData instanceof GroupChatEventData && fullSync) {
							GetGroupRequest request = new GetGroupRequest(eventData.number);
							HttpRequestTask task = new HttpRequestTask(context);
							IHttpAction[] actions = {request};
							task.onPreExecute();
							HttpActionResponse execute = task.doInBackground(actions);
							if (HttpActionResponse.Status.OK == execute.getStatus()) {
								eventData.thread = (GroupChatThreadData)execute.getData();
								SipManager sipManager = (SipManager) VippieApplication.getSipManager();
								sipManager.getAvatarManager().refreshAvatar(eventData.number, AvatarManager.AvatarType.FULL_SIZE);
							}
						}
						break;
					}
				}

				if (eventData != null) {
					// Parsed events without a subtype are dropped outright. Invalid ones are
					// indexed as they are and skip the secondary factories.
					if (!eventData.hasSubType()) {
						continue;
					}
					if (eventData.isInvalid()) {
						eventIndex.add(eventData);
						continue;
					}
				}

				if (eventData == null) {
					// Only elements that no parser accepted reach the extra providers, and again
					// the first one to accept wins.
					iterator = EventFactoryRegistry.extraProviders.iterator();
					while (iterator.hasNext()) {
						EventParser next = iterator.next();
						if (next.accepts(json, fullSync)) {
							eventData = next.createEventData(json, fullSync);
							break;
						}
					}

				}
				else {
					Iterator<IEventFactory> ite = EventFactoryRegistry.secondaryFactories.iterator();
					while (ite.hasNext()) {
						IEventFactory next = ite.next();
						AttachmentBodyParser handler = next.getHandler();
						if (handler.accepts(json, fullSync)) {
							// The preview text is read before cloning and passed to parseBody
							// together with the clone.
							String ps = eventData.getPreviewText();
							eventData = next.cloneEvent(eventData);
							handler.parseBody(eventData, ps, null, fullSync);
							break;
						}
					}
				}


				// A result from the extra providers that has no subtype is neither logged nor
				// indexed.
				if (eventData == null) {
					Log.e("EventsDownloadHttpA", "cannot parse json:" + json);
				} else if(eventData.hasSubType()) {
					eventIndex.add(eventData);
				}

			}
			String transferCountString = "";
			String contentRange = headers.get("Content-Range");
			if (contentRange != null) {
				// Example: Content-Range records 0-49/120 splits into two parts, giving 120 as the
				// transfer count. A header without exactly one slash leaves it empty.
				String[] tmp = contentRange.split("/");
				if (tmp.length == 2) {
					transferCountString = tmp[1];
				}
			}

			return new HttpActionResponse(HttpActionResponse.Status.OK, headers, new String[]{transferCountString}, eventIndex);
		} catch (JSONException e) {
			// a malformed response ends in the failure response below
		}

		return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());

	}

	@Override
	public StringEntity getEntity()
	{
		StringEntity entity = null;

		try {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
			urlParameters.add(new BasicNameValuePair("cm", command));
			if (params != null) {
				urlParameters.add(new BasicNameValuePair("pm", params.toString()));
			}
			if (fullSync) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("th", true);
				// Example: a full sync posts cm=getList and pm={"th":true}, form-encoded in UTF-8.
				urlParameters.add(new BasicNameValuePair("pm", jsonObject.toString()));
			}
			entity = new UrlEncodedFormEntity(urlParameters, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {

		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return entity;
	}

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		Map<String, String> headers = super.getHeaders(context);
		if (!TextUtils.isEmpty(ifModifiedSince)) {
			headers.put("If-Modified-Since", ifModifiedSince);
		}
		if (!fullSync) {
			// Example: rangeStart 0 and rangeEnd 49 give Range: records=0-49. Full syncs send no
			// Range.
			headers.put("Range", "records=" + rangeStart + "-" + rangeEnd);
		}
		return headers;
	}
}
