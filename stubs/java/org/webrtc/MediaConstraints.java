// Stand-in for org.webrtc.MediaConstraints (WebRTC native library, not served).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
    public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();

    /** The value of a mandatory or optional key, or null. */
    String get(String key) {
        // Mandatory entries win over optional ones with the same key; the library class has no
        // such lookup.
        for (KeyValuePair p : mandatory) {
            if (p.key.equals(key)) {
                return p.value;
            }
        }
        for (KeyValuePair p : optional) {
            if (p.key.equals(key)) {
                return p.value;
            }
        }
        return null;
    }
}
