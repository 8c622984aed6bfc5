// Stand-in for the Google Analytics v3 Tracker (not served on Maven Central). Sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    public void set(String key, String value) {
    }

    /** Sends nothing: the hit is dropped. */
    public void send(Map<String, String> params) {
    }
}
