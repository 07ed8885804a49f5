package unique.packagename.http;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one IHttpAction, or the container HttpRequestTask returns for a run of actions.
 * A container has no values of its own: its getters reach the responses it holds. Its status is
 * the first status that is not OK (with that response's error code), else OK; its data, values
 * and headers are those of the first response.
 */
public class HttpActionResponse {

	public enum Status {
		OK, FAIL, AUTH_FAIL
	}

	/** One response per action, in the order the actions ran; null unless this is a container. */
	public List<HttpActionResponse> responses;

	private Status status;
	private Object data;
	private String[] values;
	private Map<String, String> headers;
	private int errorCode;
	private String message;
	private Throwable exception;

	public HttpActionResponse() {
	}

	/**
	 * A String[] payload is also the response's values.
	 */
	public HttpActionResponse(Status status, Object data) {
		this.status = status;
		this.data = data;
		if (data instanceof String[]) {
			this.values = (String[]) data;
		}
	}

	public HttpActionResponse(Status status, int errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	public HttpActionResponse(Status status, String message, Throwable exception) {
		this.status = status;
		this.message = message;
		this.exception = exception;
	}

	public HttpActionResponse(Status status, Map<String, String> headers, String[] values, Object data) {
		this.status = status;
		this.headers = headers;
		this.values = values;
		this.data = data;
	}

	private boolean isContainer() {
		return status == null && responses != null && !responses.isEmpty();
	}

	/** The first response that is not OK, else the first one. */
	private HttpActionResponse deciding() {
		for (HttpActionResponse response : responses) {
			if (response.getStatus() != Status.OK) {
				return response;
			}
		}
		return responses.get(0);
	}

	public Status getStatus() {
		if (isContainer()) {
			return deciding().getStatus();
		}
		// A container left empty never ran an action.
		return status != null ? status : Status.FAIL;
	}

	/** The HTTP status or local error code of a failure; 0 when none was given. */
	public int getErrorCode() {
		return isContainer() ? deciding().getErrorCode() : errorCode;
	}

	/** The parsed payload; the caller names its type. */
	@SuppressWarnings("unchecked")
	public <T> T getData() {
		return isContainer() ? responses.get(0).<T>getData() : (T) data;
	}

	public String[] getValues() {
		return isContainer() ? responses.get(0).getValues() : values;
	}

	public Map<String, String> getHeaders() {
		return isContainer() ? responses.get(0).getHeaders() : headers;
	}

	@Override
	public String toString() {
		if (isContainer()) {
			return "HttpActionResponse" + responses;
		}
		return "HttpActionResponse{status=" + getStatus() + ", errorCode=" + errorCode + ", message=" + message
				+ ", exception=" + exception + ", data=" + data + "}";
	}
}
