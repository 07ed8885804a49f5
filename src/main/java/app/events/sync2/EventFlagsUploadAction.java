/*
 * Builds a JSON body from a PendingEventIds and sends it to the server's events flags path as a
 * POST. The constructor fills one shared JSONObject in a fixed order: first addIdLists, then
 * addThreadLists. getEntity later serializes that object. Each list is written only when it has
 * entries, so an empty PendingEventIds produces the body {}. Requests carry Basic authorization
 * built from the stored user name and password, and parseResponse reports OK for any reply it is
 * given.
 */
package app.events.sync2;

import app.util.AppUtils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;
import app.preferences.SettingsProvider;
import app.util.StringBuilders;

/**
 * Updates flags on server for given event
 *
 */
public class EventFlagsUploadAction implements IHttpAction {
    private static final String TAG = "EventsUploadHttpA";
    
    /**
     * Inner keys of the 'a' and 'ua' objects: string keys go under thl and numeric ids under thg.
     */
    private static final String EXTENDED_DESTINATION_THREAD_LIST = "thl";
    private static final String EXTENDED_DESTINATION_THREAD_GROUP = "thg";
    
    /**
     * Each of 'd', 's' and 'us' is an object holding its list under this one key, as in
     * {"d":{"ids":[...]}}.
     */
    private static final String EXTENDED_BASIC_LISTS_KEYS = "ids";

    /**
     * Assigned only after both builders finish without a JSONException, so a failure leaves it
     * null instead of half filled.
     */
    public JSONObject payload;
    
    public EventFlagsUploadAction(PendingEventIds pendingIds) {
        
        JSONObject object = new JSONObject();
        
        try {
            addIdLists(pendingIds, object);
            addThreadLists(pendingIds, object);
            payload = object;
        } catch (JSONException e) {
            // The exception is only logged and the action is still constructed.
            Log.e(TAG, "", e);
        }
    }
    
    
    /**
     * Adds arrays 'd', 's', 'us'
     * 
     * @param pendingIds
     * @param payload
     * @throws JSONException 
     */
    public final void addIdLists(PendingEventIds pendingIds, JSONObject payload) throws JSONException {
        // ids, keys and threadIds each map to their own top-level key. For example, two ids with
        // the other lists empty give {"d":{"ids":[first,second]}}, with no 's' or 'us' key at all.
        if(!pendingIds.ids.isEmpty()) {
            JSONObject list = new JSONObject();
            list.put(EXTENDED_BASIC_LISTS_KEYS, new JSONArray(pendingIds.ids));
            payload.put("d", list);
        }
    
        if(!pendingIds.keys.isEmpty()) {
            JSONObject list = new JSONObject();
            list.put(EXTENDED_BASIC_LISTS_KEYS, new JSONArray(pendingIds.keys));
            payload.put("s", list);
        }

        if(!pendingIds.threadIds.isEmpty()) {
            JSONObject list = new JSONObject();
            list.put(EXTENDED_BASIC_LISTS_KEYS, new JSONArray(pendingIds.threadIds));
            payload.put("us", list);
        }
    }
    
    /**
     * Adds arrays in the'a' 'ua' objects
     * 
     * @param pendingIds
     * @param payload
     * @throws JSONException 
     */
    public final void addThreadLists(PendingEventIds pendingIds, JSONObject payload) throws JSONException {
        // extended
        // split events by type and subtype
        if(!pendingIds.entries.isEmpty()) {
            final List<String> destinationKeysThl = new ArrayList<String>();
            final List<Long> destinationIdsThl = new ArrayList<Long>();

            final List<String> originKeysThl = new ArrayList<String>();
            final List<Long> originIdsThl = new ArrayList<Long>();

            // Entries are split two ways. For type 4 the key is parsed with Long.parseLong; a
            // non-numeric key throws NumberFormatException, which the constructor does not catch.
            // Other types keep the string key. Subtype 1 goes to the destination lists and every
            // other subtype to the origin lists.
            for (PendingEventIds.PendingEntry entry : pendingIds.entries) {
                if (entry.type == 4) {
                    if (entry.subtype == 1) {
                        destinationIdsThl.add(Long.parseLong(entry.key));
                    } else {
                        originIdsThl.add(Long.parseLong(entry.key));
                    }
                } else {
                    if (entry.subtype == 1) {
                        destinationKeysThl.add(entry.key);
                    } else {
                        originKeysThl.add(entry.key);
                    }
                }
            }

            // Destination entries go under 'a'. For example, a type 4 subtype 1 entry with key
            // "12" and a type 2 subtype 1 entry with key "x" give "a":{"thl":["x"],"thg":[12]}.
            if (!destinationKeysThl.isEmpty() || !destinationIdsThl.isEmpty()) {
                JSONObject obj = new JSONObject();
                if (!destinationKeysThl.isEmpty()) {
                    obj.put(EXTENDED_DESTINATION_THREAD_LIST, new JSONArray(destinationKeysThl));
                }
                if (!destinationIdsThl.isEmpty()) {
                    obj.put(EXTENDED_DESTINATION_THREAD_GROUP, new JSONArray(destinationIdsThl));
                }
                payload.put("a", obj);
            }

            // Origin entries use the same two inner keys, but under 'ua'.
            if (!originKeysThl.isEmpty() || !originIdsThl.isEmpty()) {
                JSONObject obj = new JSONObject();
                if (!originKeysThl.isEmpty()) {
                    obj.put(EXTENDED_DESTINATION_THREAD_LIST, new JSONArray(originKeysThl));
                }
                if (!originIdsThl.isEmpty()) {
                    obj.put(EXTENDED_DESTINATION_THREAD_GROUP, new JSONArray(originIdsThl));
                }
                payload.put("ua", obj);
            }
        }
        
    }

    @Override
    public HttpEntity getEntity() {
        StringEntity stringEntity = null;
        try {
            // The one-argument StringEntity encodes with the library's default charset,
            // ISO-8859-1. If that encoding is unsupported, null is returned.
            stringEntity = new StringEntity(payload.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }

        return stringEntity;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getAppState().buildUrl("/v2/history/events/flags");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse parseResponse(String response, Map<String, String> lastHeaders) {
        // Body and headers are ignored, so every reply that reaches this method counts as OK.
        return new HttpActionResponse(HttpActionResponse.Status.OK, null);
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        SettingsProvider settingsManager = VippieApplication.getSettingsProvider();
        // Credentials are joined as user:password and Base64-encoded without line breaks for the
        // Basic header. getBytes uses the platform default charset.
        String fullLogin = String.format("%s:%s",
                ((SettingsManagerImpl) settingsManager).getUserName(),
                ((SettingsManagerImpl) settingsManager).getPassword());
        headers.put("Authorization",
                StringBuilders.create("Basic ").append(Base64.encodeToString(fullLogin.getBytes(), Base64.NO_WRAP)).toString());
        headers.put("User-Agent", AppUtils.getUserAgentInfo());
        // Declares the JSON that getEntity sends.
        headers.put("Content-Type", "application/json");

        return headers;
    }
}
