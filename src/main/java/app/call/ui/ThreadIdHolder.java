/*
 * Records the id of the thread that constructs the object, boxed as a Long.
 */
package app.call.ui;

public class ThreadIdHolder {
    public final Long threadId;

    public ThreadIdHolder() {
        threadId = Thread.currentThread().getId();
    }
}
