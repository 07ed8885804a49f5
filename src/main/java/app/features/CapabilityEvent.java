/*
 * Event posted when a feature flag changes; the constructor discards the feature name.
 */
package app.features;

public class CapabilityEvent {

    public CapabilityEvent(String featureName) {
    }
}
