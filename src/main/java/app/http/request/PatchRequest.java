package app.http.request;

import org.apache.http.client.methods.HttpPost;

/**
 * Reports PATCH while keeping HttpPost's entity support.
 */
public class PatchRequest extends HttpPost {

	public PatchRequest(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() { return("PATCH");}


}
