/*
 * Lazily created singleton around a Google Analytics tracker whose fields Analytics.initAnalytics
 * fills in directly; both onEvent methods send a hit only when that tracker exists and debug mode
 * is on.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * To disable Google Analytics reporting use
 * GoogleAnalytics.getInstance(appContext).setAppOptOut(true);
 */
public final class AnalyticsTracker {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guards concurrent first access.
     */
    private static final class InstanceHolder {
        public static final AnalyticsTracker instance =
                new AnalyticsTracker();
    }
    public static AnalyticsTracker getInstance() {
        return InstanceHolder.instance;
    }

    private static boolean debugMode;

    public static boolean isDebugMode() {
        return debugMode;
    }


    /**
     * Starts true; onEvent(String) and several Analytics calls act only while it is false.
     */
    private static boolean ready = true;

    public static boolean isReady() {
        return ready;
    }

    Context appContext;

    GoogleAnalytics analyticsInstance;

    Tracker tracker;

    private AnalyticsTracker() {
    }

    // # # # #  EVENT        # # # # #

    // # # # # # # # #   NO PARAMS   # # # #

    public final void onEvent(String screenName) {
        if (tracker != null && isDebugMode() && !isReady()) {
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }

    }

    // # # # # # # # #   KITCHEN SINK   # # # # # # # #
    public final void onEvent(String category, String action, String opt_label, Long opt_value) {
        if (tracker != null && isDebugMode()) {
            // A null label is replaced by the package name, so every event sent here carries a
            // label.
            final String label = (opt_label == null) ? "com.mivorio.dev278432.app601131" : opt_label;
            tracker.send(MapBuilder.createEvent(category, action, label, opt_value).build());
        }
    }
}
