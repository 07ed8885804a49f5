// Stand-in for com.google.android.gms.analytics.HitBuilders (Play services Analytics). Plain
// stand-in: builds the hit's parameter map that Tracker.send drops.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
