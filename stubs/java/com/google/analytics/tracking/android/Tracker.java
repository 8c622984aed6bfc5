// Stand-in for the Google Analytics v3 Tracker (not served on Maven Central). Sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Sends nothing: the hit is dropped. */
    public void send(Map<String, String> params) {
    }
}
