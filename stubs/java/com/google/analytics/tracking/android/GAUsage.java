// Stand-in for the Google Analytics v3 GAUsage (not served on Maven Central): records nothing.
package com.google.analytics.tracking.android;

public class GAUsage {
    public enum Field { EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP }

    private static final GAUsage instance = new GAUsage();

    public static GAUsage getInstance() {
        return instance;
    }

    public void setUsage(Field field) {
    }

    public void setDisableUsage(boolean disable) {
    }
}
