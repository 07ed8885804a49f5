/*
 * Runs one or more IHttpAction requests on an AsyncTask background thread and hands the combined
 * result to onResult on the main thread. doInBackground builds each request with buildRequest,
 * adds device and user-agent headers plus the stored credentials, and executes it on one shared
 * client. handleResponse then reads the body, keeps selected headers and delegates to the action's
 * parseResponse. Each action's outcome is appended to the responses list of a single
 * HttpActionResponse. When showDialog is set, a non-cancelable progress dialog is shown in
 * onPreExecute and dismissed in onPostExecute before onResult runs.
 */
package app.http.request;

import app.contacts.StringUtil;
import app.util.AppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.netlive.pbx.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class HttpRequestTask extends AsyncTask<IHttpAction, Integer, HttpActionResponse> {


	// Response headers passed on to the action's parser
	public static final List<String> KEPT_HEADERS = new ArrayList<String>();

	static {
		KEPT_HEADERS.add("Last-Modified");
		KEPT_HEADERS.add("X-Thread-Last-Modified");
		KEPT_HEADERS.add("X-Threads-Last-Modified");
		KEPT_HEADERS.add("Content-Range");
	}

	public boolean showDialog = false;

	/**
	 * Holds the dialog between onPreExecute and onPostExecute; if a holder is assigned before
	 * execution, onPreExecute neither creates nor shows a dialog.
	 */
	public ProgressHolder progressHolder = null;

	public final Context context;

	/**
	 * Hook for subclasses, called on the main thread with the final result; the default does
	 * nothing.
	 */
	public void onResult(HttpActionResponse result) {

	}


	@Override
	public void onPostExecute(HttpActionResponse result) {
		// A failed dismissal is only logged, so onResult still runs.
		if (showDialog && progressHolder != null) {
			final ProgressDialog progressDialog = progressHolder.dialog;
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
					Log.w("HttpRequestAsyncTask", "Dismissing log progress dialog failed");
				}
			}
		}
		onResult(result);
	}

	@Override
	public void onPreExecute() {
		if (showDialog && progressHolder == null) {
			progressHolder = new ProgressHolder();
			if (progressHolder.dialog == null) {
				progressHolder.dialog = new ProgressDialog(context);
				progressHolder.dialog.setMessage(context.getString(R.string.http_connecting));
				progressHolder.dialog.setCancelable(false);
			}
			progressHolder.dialog.show();
		}
	}

	/**
	 * Only this constructor can turn the dialog on; the other leaves showDialog false.
	 */
	public HttpRequestTask(boolean showDialog, Context context) {
		this.showDialog = showDialog;
		this.context = context;
	}

	public HttpRequestTask(Context context) {
		this.context = context;
	}

	@Override
	public HttpActionResponse doInBackground(IHttpAction... actions) {
		// An empty call sends nothing and returns a FAIL result carrying an
		// IllegalArgumentException.
		if (actions.length == 0) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Missing actions to do",
					new IllegalArgumentException("Missing actions to do"));
		}
		try {
			final DefaultHttpClient httpClient = FastPostHttp.createClient();
			// Container result: callers read each action's outcome from responses, in the same
			// order as the actions were passed.
			HttpActionResponse result = new HttpActionResponse();
			for (IHttpAction action : actions) {
				HttpActionResponse response;
				// buildRequest runs outside the per-action try, so a bad URL ends the whole batch
				// through the outer catch with an Unknown error result.
				HttpRequestBase requestBase = buildRequest(action);
				try {

					Map<String, String> headers = action.getHeaders(context);
					if (headers == null) {
						headers = new HashMap<String, String>();
					}
					// These puts overwrite any action-supplied header of the same name, e.g. an
					// action's own User-Agent is replaced.
					headers.put("X-VIPPIE-DEVICE-NAME", android.os.Build.MODEL);
					headers.put("X-VIPPIE-DEVICE-ID", AppUtils.getDeviceId());
					headers.put("User-Agent", AppUtils.getUserAgentInfo());

					for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
						requestBase.addHeader(headerEntry.getKey(), headerEntry.getValue());
					}

					CredentialsProvider cp = httpClient.getCredentialsProvider();
					// These credentials apply only to the request's own host and port, and are
					// sent only if that server asks for them.
					cp.setCredentials(new AuthScope(requestBase.getURI().getHost(), requestBase.getURI().getPort()),
							getCredentials());
					final HttpResponse httpResponse = httpClient.execute(requestBase);
					// The normalized URL string is passed as the action label, which
					// handleResponse uses only in its message.
					response = handleResponse(requestBase.getURI().toString(), action, httpResponse);
				} catch (IllegalStateException ex) {
					Log.w("HttpRequestAsyncTask", "Problem with Http connection:" + requestBase.getURI(), ex);
					response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 997);
				} catch (ClientProtocolException ex) {
					Log.w("HttpRequestAsyncTask", "Code: 998" + "Problem with Http connection:"
							+ requestBase.getURI(), ex);
					response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 998);
				} catch (IOException ex) {
					Log.w("HttpRequestAsyncTask", "Code: 998" + " Problem with parsing IOStreams:" + requestBase.getURI(), ex);
					response = new HttpActionResponse(HttpActionResponse.Status.FAIL, 998);
				}
				if (result.responses == null) {
					result.responses = new LinkedList<HttpActionResponse>();
				}
				result.responses.add(response);
			}
			httpClient.getConnectionManager().shutdown();
			return result;
		} catch (Exception ex) {
			Log.e("HttpRequestAsyncTask", "Http: Unknow error", ex);
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Unknown error", ex);
		}
	}

	/**
	 * Reads the user name and password from settings on every call, so a settings change applies
	 * to the next request.
	 */
	public UsernamePasswordCredentials getCredentials() {
		//Get from preferences
		String fullUsername = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
		String password = SettingsManagerImpl.getInstance().getPassword();
		return new UsernamePasswordCredentials(fullUsername, password);

	}

	/**
	 * Reads the whole body line by line and drops the line breaks, e.g. "a\nb" becomes "ab"; the
	 * reader uses the platform default charset.
	 */
	public HttpActionResponse handleResponse(String action, IHttpAction iAction, HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		final HttpEntity entity = response.getEntity();
		String responseStr = "";
		//If there is no data for a json response
		if (entity != null) {
			InputStream entityContent = entity.getContent();
			StringBuffer input = new StringBuffer();
			BufferedReader rd = new BufferedReader(new InputStreamReader(entityContent));
			String curLine;
			while ((curLine = rd.readLine()) != null) {
				input.append(curLine);
			}
			responseStr = input.toString();
		}
		// When a kept header repeats, the last occurrence wins.
		Map<String, String> headers = new HashMap<String, String>();
		for (String header : KEPT_HEADERS) {
			final Header[] headersFound = response.getHeaders(header);
			for (Header headerValue : headersFound) {
				// Header names match in any case; the parsers look them up by the kept spelling.
				headers.put(header, headerValue.getValue());
			}
		}
		final String msg = String.format("Action Url:%s|Status:%s|Headers:%s|Response:%s", action, status, headers, responseStr);
		// Any non-200 status is returned as FAIL with that code, so parseResponse sees only 200
		// bodies; e.g. 404 gives FAIL 404.
		if (status != 200) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, status);
		}

		return iAction.parseResponse(responseStr, headers);
	}

	/**
	 * GET, PUT and POST are handled. URL errors are rethrown as IllegalStateException.
	 */
	public HttpRequestBase buildRequest(IHttpAction action) {
		// Other method values leave requestBase null, and it is returned as is.
		HttpRequestBase requestBase = null;
		try {
			switch (action.getHttpMethod()) {
				// GET never asks the action for an entity; PUT and POST attach it only when it is
				// non-null.
				case GET:
					String safeUrl = StringUtil.normalizeUrl(action.getUrl());
					requestBase = new HttpGet(safeUrl);
					break;
				case PUT:
					HttpPut put = new HttpPut(StringUtil.normalizeUrl(action.getUrl()));
					HttpEntity entity = action.getEntity();
					if (entity != null) {
						put.setEntity(entity);
					}
					requestBase = put;
					break;
				case POST:
					HttpPost httpPost = new HttpPost(StringUtil.normalizeUrl(action.getUrl()));
					HttpEntity entityPost = action.getEntity();
					if (entityPost != null) {
						httpPost.setEntity(entityPost);
					}
					requestBase = httpPost;

			}
			return requestBase;
		} catch (Exception e) {
			Log.w("HttpRequestAsyncTask", "Cannot parse url", e);
			throw new IllegalStateException(e);
		}
	}

	// Inner class
	public static class ProgressHolder {

		/**
		 * Created in onPreExecute when showDialog is true and no holder was supplied.
		 */
		public ProgressDialog dialog;
	}

}
