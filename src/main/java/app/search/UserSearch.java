/*
 * Runs user searches against the server and routes the results to a SearchResultCallback. search
 * picks a query type from the text, a SearchRequest thread posts it, and handleResponse parses the
 * JSON array into FoundUser objects, calls the callback method for that type, then queues avatar
 * downloads on a handler. The handler runs on the looper from LooperHolder and follows each
 * download with a list refresh. Callbacks from handleResponse therefore arrive on the request
 * thread, while those after downloads arrive on the handler's looper.
 */
package app.search;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contacts.StringUtil;
import app.sip.PhoneNumberHelper;
import app.util3.LooperHolder;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.features.search.FoundUser;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;

public class UserSearch {
	
	public SearchResultCallback callback;
	
	/**
	 * Message codes: 1 downloads a temporary avatar and 3 a regular avatar, both for the user
	 * login carried as a string in msg.obj and both followed by a list refresh; 2 only refreshes
	 * the list.
	 */
	public Handler handler = new Handler(new LooperHolder().getLooper()){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // start downloading temp avatar
				Logger.ErrorLogger.debug("xxx Handler started, downloading temp Avatar");
				((SipManager) VippieApplication.getSipManager()).getAvatarManager().downloadTempAvatar(((String) msg.obj));
				scheduleViewUpdate();
				break;
			case 2:
				Logger.ErrorLogger.debug("xxx Update View");
				callback.onListUpdated();
				break;
			case 3: // start downloading avatar
				Logger.ErrorLogger.debug("xxx Handler started, downloading Avatar");
				((SipManager) VippieApplication.getSipManager()).getAvatarManager().downloadAvatar(((String) msg.obj));
				scheduleViewUpdate();
				break;
			}
		}
	};

	public UserSearch(SearchResultCallback callback) {
		super();
		this.callback = callback;
	}
	
	/**
	 * Calls onListUpdated directly on the calling thread; nothing is posted to the handler.
	 */
	public final void scheduleViewUpdate() {
		Logger.ErrorLogger.debug("Shedule View Update!");
		callback.onListUpdated();
		
	}	
	
	/**
	 * Sends the query as given under the type key, skipping the type detection and phone-number
	 * normalization that search does.
	 */
	public void sendRequest(String query, String type) {
		new SearchRequest(this, type, query).start();
	}
	
	/**
	 * An empty response leads to onError and nothing else. Otherwise a response that is not a JSON
	 * array, or elements that fail to parse, are logged and skipped, so the callback may receive
	 * an empty or partial list.
	 */
	public final void handleResponse(String type, String responseString) {
		if(StringUtil.isEmptyString(responseString)) {
			callback.onError();
		}
		else {
			ArrayList<FoundUser> responseFoundUsers = new ArrayList<FoundUser>();
			try {
				JSONArray responseArr = new JSONArray(responseString);
				for (int i = 0; i < responseArr.length(); i++) {
					try {
						JSONObject perUser = responseArr.getJSONObject(i);
						responseFoundUsers.add(new FoundUser(perUser));
					}
					catch (Exception e) {
						Logger.ErrorLogger.error("UserSearch: error parsing found user as JsonObject", e);
					}
				}
			} catch (JSONException e) {
				Logger.ErrorLogger.error("UserSearch: error parsing response as JsonArray", e);
			}
			// Only the four known type strings reach a list callback; any other type still queues
			// avatar downloads but reports no list.
			if ("q".equals(type)) {
				callback.onResultsFiltered(responseFoundUsers);
			}
			else if ("em".equals(type)) {
				callback.onExactMatch(responseFoundUsers);
			}
			else if ("pn".equals(type)) {
				callback.onDirectMatch(responseFoundUsers);
			}
			else if ("un".equals(type)) {
				callback.onPartialMatch(responseFoundUsers);
			}

			FoundUser tempFoundUser;

			// Each result with an avatar file and a login other than -1 gets a temporary download
			// queued; earlier queued temporary downloads are dropped first, so only the newest
			// results load.
			if (responseFoundUsers.size() > 0) {
				// remove all previous messages
				handler.removeMessages(1);

				for (int i = 0; i < responseFoundUsers.size(); i++) {
					tempFoundUser = responseFoundUsers.get(i);
					if(tempFoundUser.fileExist && tempFoundUser.login != -1) {
						String reqAvatarStr = String.valueOf(tempFoundUser.login);
						Message msg = handler.obtainMessage(1, reqAvatarStr);
						handler.sendMessage(msg);
					}
				}
			}

			// a single search result
			if (responseFoundUsers.size() == 1) {
				// With exactly one result, the temporary download just queued for it, unless the
				// handler has already taken it, is replaced by a full-avatar request (code 3) for
				// the same login.
				tempFoundUser = responseFoundUsers.get(0);

				// remove all previous messages
				handler.removeMessages(3);
				// remove lower priority message
				handler.removeMessages(1);

				if (tempFoundUser.fileExist && tempFoundUser.login != -1) {
					String reqAvatarStr = String.valueOf(tempFoundUser.login);
					Message msg = handler.obtainMessage(3, reqAvatarStr);
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Examples: text passing the email check is sent as em; "+1 (555) 010-0123" strips to
	 * "15550100123", all digits, so it goes as pn in dialable form; "bob" stays q. The un type is
	 * never chosen here and only arrives through sendRequest.
	 */
	public void search(String query) {
		String type = "q";
		if (MyFirebaseMessagingService.PushUtils.isValidEmail(query)) {
			type = "em";
			
		}
		else {
			// Letters, digits, dots, stars and underscores survive the strip, so "555.123" keeps
			// its dot and is not treated as a number.
			String digits = query.replaceAll("[^a-zA-Z0-9.*_]", "");
			if (digits.matches("\\d+")) {
				type = "pn";
			}
		}
		
		String searchQuery = query;
		if ("pn".equals(type)) {
			searchQuery = PhoneNumberHelper.toDialableNumber(query);
		}
		new SearchRequest(this, type, searchQuery).start();


	}
}
