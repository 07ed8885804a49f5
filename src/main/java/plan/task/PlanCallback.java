/*
 * Receives the outcome of a plan request on the UI thread: onSuccess gets the response body, and
 * onError gets the error string as each task defines it.
 */
package plan.task;

public interface PlanCallback {
    void onSuccess(String result);
    void onError(String error);
}
