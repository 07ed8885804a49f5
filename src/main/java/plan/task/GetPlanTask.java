/*
 * Requests one plan by id. It appends the id as a JSON parameter to the base method parameter.
 */
package plan.task;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanTask extends PlanAsyncTask {
	public int planId;

	public GetPlanTask(PlanCallback listener, int planId) {
		super (listener);
        this.planId = planId;
	}

	@Override
	public List<NameValuePair> buildParams() {
        List<NameValuePair> params = super.buildParams();
        JSONObject  jsonObject = new JSONObject();
        try {
			// For planId 7 the parameters become m=getPlan and pm={"id":7}.
			jsonObject.put("id", planId);
            params.add(new BasicNameValuePair("pm", jsonObject.toString()));
        } catch (JSONException e) {
            Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", e);
            // Returning null makes doInBackground skip the request and return "001".
            return null;
        }
		return params;
	}

	@Override
	public String getMethodName() {
		return "getPlan";
	}
}
