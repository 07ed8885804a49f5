/*
 * Tracks feature flags in one set and posts a CapabilityEvent on the default EventBus only when a
 * flag's state actually changes.
 */
package app.features;

import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;

public class FeatureFlags {

    public static FeatureFlags instance;
    public HashSet<String> enabledFeatures;

    public FeatureFlags() {
        this.enabledFeatures = new HashSet<String>();
    }

    public void setEnabled(String featureName, boolean enable) {
        if (TextUtils.isEmpty(featureName)) {
            return;
        }
        // A name counts as enabled while it is absent from the set, so enabling removes it and
        // disabling adds it; the event is posted before the set changes.
        boolean wasEnabled = !this.enabledFeatures.contains(featureName);
        if (wasEnabled != enable) {
            EventBus.getDefault().post(new CapabilityEvent(featureName));
            if (enable) {
                this.enabledFeatures.remove(featureName);
            } else {
                this.enabledFeatures.add(featureName);
            }
        }
    }

}
