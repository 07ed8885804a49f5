package app.http.request;

/**
 * Declares no members.
 */
public interface HttpListener {
}
