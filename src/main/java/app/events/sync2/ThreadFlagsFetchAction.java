/*
 * Fetches thread flag data from the server with a GET that has no body, passing the stored
 * lastModified value as If-Modified-Since. parseResponse turns a JSON array of thread objects into
 * a map of ThreadData keyed by each thread's number, and returns it as the response data together
 * with the response headers. A body of two characters or fewer counts as failure, and so does
 * malformed JSON.
 */
package app.events.sync2;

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
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;
import app.preferences.SettingsProvider;
import app.util.StringBuilders;

public class ThreadFlagsFetchAction implements IHttpAction {

    /**
     * Copied unchanged into the If-Modified-Since header on every request.
     */
    public String lastModified;
    
    public ThreadFlagsFetchAction(String lastModified) {
        super();
        this.lastModified = lastModified;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getAppState().buildUrl("/v2/history/events/flags/threads");
    }

    @Override
    public HttpEntity getEntity() {
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpActionResponse parseResponse(String responseEntity, Map<String, String> lastHeaders) {
        try {
            // This is a length check, not a parse. "[]" (length 2) or an empty body falls through
            // to the failure return, while "[{}]" is parsed.
            if(responseEntity.length() > 2) {
                JSONArray jsonArray = new JSONArray(responseEntity);
                int count = jsonArray.length();
                Map<String, ThreadData> threads = new HashMap<String, ThreadData>();                
                for(int i = 0; i < count; ++i) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    ThreadData data = new ThreadData(object);
                    // Threads that share a number overwrite each other, so the last one in the
                    // array wins.
                    threads.put(data.number, data);
                }
                
                return new HttpActionResponse(HttpActionResponse.Status.OK, lastHeaders, null, threads);
            }
        } catch (JSONException e) {
            // The JSONException is wrapped as the cause of the failure, unlike the plain failure
            // below.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException(e));

        }
        
        // Reached only for bodies of length 0 to 2.
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
        
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        SettingsProvider settingsManager = VippieApplication.getSettingsProvider();
        String fullLogin = String.format("%s:%s",
                ((SettingsManagerImpl) settingsManager).getUserName(),
                ((SettingsManagerImpl) settingsManager).getPassword());
        // Credentials are joined as user:password and Base64-encoded without line breaks.
        headers.put("Authorization",
                StringBuilders.create("Basic ").append(Base64.encodeToString(fullLogin.getBytes(), Base64.NO_WRAP)).toString());
        headers.put("User-Agent", AppUtils.getUserAgentInfo());
        headers.put("If-Modified-Since", lastModified);

        return headers;
    }
}
