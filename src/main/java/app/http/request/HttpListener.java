package app.http.request;

/**
 * Receives the outcome of a background request, on the thread that ran it.
 */
public interface HttpListener {
    void onResult(Boolean result);
}
