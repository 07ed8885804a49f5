/*
 * Deprecated holder for a nested callback with a single no-argument onEvent method.
 */
package app.features;

@Deprecated
public interface Listener {
    interface Callback {

        void onEvent();

    }
}
