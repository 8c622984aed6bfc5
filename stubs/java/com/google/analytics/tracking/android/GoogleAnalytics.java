// Stand-in for the Google Analytics v3 GoogleAnalytics (not served on Maven Central).
// Holds the opt-out flag and hands out trackers that send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    private boolean appOptOut;

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker getTracker(String trackingId, String name) {
        return new Tracker();
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
