/*
 * Callback interface with a single no-argument method and no result.
 */
package l.a.g0.forward;

public interface ForwardCallback {
    void onComplete();
}
