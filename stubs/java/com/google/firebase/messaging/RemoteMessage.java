// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served on Maven Central).
// Holds a push as the real one does: a Bundle with the sender under "from", the priorities under
// "google.priority" / "google.original_priority" ("high" or "normal"), and the data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public int getPriority() {
        return toPriority(bundle.getString("google.priority"));
    }

    public int getOriginalPriority() {
        String original = bundle.getString("google.original_priority");
        return toPriority(original != null ? original : bundle.getString("google.priority"));
    }

    private static int toPriority(String value) {
        if ("high".equals(value)) {
            return PRIORITY_HIGH;
        }
        if ("normal".equals(value)) {
            return PRIORITY_NORMAL;
        }
        return PRIORITY_UNKNOWN;
    }
}
