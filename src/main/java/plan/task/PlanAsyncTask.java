/*
 * AsyncTask base for plan requests. A subclass names the method and may add parameters;
 * doInBackground then posts them to the plan endpoint on a worker thread and returns the response
 * body. onPostExecute runs on the UI thread and routes that body to the PlanCallback. Subclasses
 * override these steps, each in the order AsyncTask calls them.
 */
package plan.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.http.request.AuthFastPostHttp;
import app.http.request.FastPostHttp;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

abstract public class PlanAsyncTask extends AsyncTask<Void, Void, String> {
    public PlanCallback listener;

    public PlanAsyncTask(PlanCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute(String result) {
        if (listener != null) {
            // Only the empty string counts as an error here, so the "001" returned for missing
            // parameters reaches onSuccess in this base routing.
            if (!result.equals("")) {
                listener.onSuccess(result);
            } else {
                listener.onError(result);
            }
        }
    }

    public List<NameValuePair> buildParams() {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // Every request starts with the method name under "m"; subclasses append their own
        // parameters after it.
        params.add(new BasicNameValuePair("m", getMethodName()));
        return params;
    }


    @Override
    public String doInBackground(Void... objects) {

	     Logger.ErrorLogger.info("PlansAsyncTask start doInBackground()");
        FastPostHttp fastPostHttp = new AuthFastPostHttp();
        List<NameValuePair> params = buildParams();

        // A null list means a subclass failed to build its parameters, so no request is sent.
        if (params == null) {
            return "001";
        }

        // The endpoint path is turned into a full URL by the application state, and the post goes
        // through the authenticated HTTP helper.
        final String url = VippieApplication.getAppState().buildUrl("/pl.ashx");
        return fastPostHttp.postForResponse(params, url, null).body;
    }

    abstract public String getMethodName();

}
