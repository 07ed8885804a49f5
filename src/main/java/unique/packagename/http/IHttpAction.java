package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * One request to the web server, run by HttpRequestTask: where it goes, how, with which body and
 * headers, and how its reply is read.
 */
public interface IHttpAction {

	enum HttpMethod {
		GET, POST, PUT
	}

	String getUrl();

	HttpMethod getHttpMethod();

	/**
	 * The request body; null sends none. Only POST and PUT carry it.
	 */
	HttpEntity getEntity();

	/**
	 * Called only for a 200 reply, with the body text and the kept response headers.
	 */
	HttpActionResponse parseResponse(String response, Map<String, String> headers);

	/**
	 * Extra request headers; may return null.
	 */
	Map<String, String> getHeaders(Context context);
}
