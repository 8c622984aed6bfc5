/*
 * Routes app lifecycle, screen and event notifications to two tracking paths: the Google Analytics
 * v3 EasyTracker, gated by analyticsEnabled, and the AnalyticsTracker singleton, gated by
 * analyticsTrackerEnabled. onActivityStart and onActivityStop maintain EasyTracker's
 * active-activity count, foreground flag and last stop time, which decide when a new session
 * begins. initAnalytics must run with a non-null context before trackScreen or
 * trackEventWithCategory send anything, because both check the stored appContext. The user's
 * choice is kept in default shared preferences under enable_analytics, and toggleAnalytics and
 * handlePreferenceChange copy it to the library's app opt-out flag.
 */
package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Holds only static members, so all state lives in the static flags below and in the library
 * singletons they reach.
 */
public final
class Analytics {

    // Android Google Analytics
    private static boolean analyticsEnabled = true;

    /**
     * Starts false; while it is false, every call from this class into AnalyticsTracker is
     * skipped.
     */
    private static boolean analyticsTrackerEnabled;

    /**
     * Starts false. It is also counted by isAnyEnabled, and it selects the second branch of
     * handlePreferenceChange when analyticsTrackerEnabled is false.
     */
    private static boolean debugEnabled;

    /**
     * Set by initAnalytics; while it is null, trackScreen and trackEventWithCategory return
     * without sending.
     */
    private static Context appContext;

    // # # # #  LIFECYCLE
    static void onActivityStop(final Activity activity) {
        // Undoes one onActivityStart: decrements EasyTracker's count of started activities and
        // stamps the stop time, and when the count reaches zero it schedules the session-end task;
        // then it pings AnalyticsTracker.
        if (analyticsEnabled) {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
            // Each stop decrements the counter that onActivityStart increments.
            easyTracker.activeActivities--;
            // Clamps activeActivities at 0, so a stop without a matching start cannot push it
            // negative and the activeActivities == 0 checks here and in onActivityStart still hold.
            easyTracker.activeActivities = Math.max(0, easyTracker.activeActivities);
            // lastStopTime is recorded on every stop. onActivityStart compares the next
            // clock.currentTimeMillis() against lastStopTime + sessionTimeout.
            easyTracker.lastStopTime = easyTracker.clock.currentTimeMillis();
            // no active activity left: start the timer that waits for the next activity start
            if (easyTracker.activeActivities == 0) {
                // Runs before timer and timerTask are reassigned, so cancelTimer() still sees the
                // references left by any earlier stop.
                easyTracker.cancelTimer();
                // SessionEndTask is an inner class of EasyTracker, so it is created through the
                // easyTracker instance.
                easyTracker.timerTask = easyTracker.new SessionEndTask((byte) 0);
                easyTracker.timer = new Timer("waitForActivityStart");
                // A one-shot task that runs after 1000 ms. onActivityStart calls cancelTimer()
                // before anything else on every start.
                easyTracker.timer.schedule(easyTracker.timerTask, 1000L);
            }
        }
        if (analyticsTrackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // Sends an event with empty category, action and label and value 0, only while
            // isReady() is false; AnalyticsTracker.onEvent then also needs a tracker and debug
            // mode.
            if (!AnalyticsTracker.isReady()) {
                tracker.onEvent("", "", "", 0L);
            }
        }
        if(debugEnabled) {
            DebugLogTracker debugLogTracker = DebugLogTracker.InstanceHolder.instance;
        }
    }

    /**
     * Cancels the pending session-end timer and marks a new session when the app returns after the
     * timeout. It then counts the activity, sends an automatic appview hit when autoScreenTracking
     * is on, and forwards screenTitle to AnalyticsTracker.
     */
    static void onActivityStart(final Activity activity, final String screenTitle) {
        if (analyticsEnabled) {
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_START);
            // A start less than 1000 ms after the stop that left no active activity reaches this
            // call before the scheduled task fires.
            easyTracker.cancelTimer();
            // first activity after the session timeout: start a new session
            if (!easyTracker.inForeground && easyTracker.activeActivities == 0
                    && !(easyTracker.sessionTimeout != 0L
                    && (easyTracker.sessionTimeout <= 0L || easyTracker.clock.currentTimeMillis()
                    <= easyTracker.lastStopTime + easyTracker.sessionTimeout))) {
                // Reached when inForeground is false, activeActivities is 0, and either
                // sessionTimeout is 0 or sessionTimeout > 0 and clock.currentTimeMillis() exceeds
                // lastStopTime + sessionTimeout; a negative sessionTimeout never sets newSession.
                // With lastStopTime = 1000 and sessionTimeout = 30000, clock.currentTimeMillis() =
                // 31001 qualifies and 31000 does not.
                easyTracker.newSession = true;
            }
            // inForeground and activeActivities are updated only after the check, so the check sees
            // the state from before this start.
            easyTracker.inForeground = true;
            easyTracker.activeActivities++;
            if (easyTracker.autoScreenTracking) {
                // The hit type goes in params, while the screen name is set on the tracker itself,
                // so &cd also stays on the tracker for later hits.
                Map<String, String> params = new HashMap<>();
                params.put("&t", "appview");
                // Usage recording is turned off around the set and send below and turned back on
                // after them.
                GAUsage.getInstance().setDisableUsage(true);
                // Example: an activity class a.b.MainActivity with no entry in
                // configuredScreenNames is reported with &cd = "a.b.MainActivity".
                String canonicalName = activity.getClass().getCanonicalName();
                String screenName;
                // Screen names are cached in screenNames by canonical class name. The
                // configuredScreenNames lookup runs once per class, and when it returns null the
                // canonical name itself is stored.
                if (easyTracker.screenNames.containsKey(canonicalName)) {
                    screenName = easyTracker.screenNames.get(canonicalName);
                } else {
                    screenName = easyTracker.configuredScreenNames.get(canonicalName);
                    if (screenName == null) {
                        screenName = canonicalName;
                    }
                    easyTracker.screenNames.put(canonicalName, screenName);
                }
                easyTracker.set("&cd", screenName);
                easyTracker.send(params);
                GAUsage.getInstance().setDisableUsage(false);
            }
        }
        if (analyticsTrackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // Forwards screenTitle as an appview only while isReady() is false;
            // AnalyticsTracker.onEvent(String) checks the same condition again.
            if (!AnalyticsTracker.isReady()) {
                tracker.onEvent(screenTitle);
            }
        }
        if(debugEnabled) {
            DebugLogTracker debugLogTracker = DebugLogTracker.InstanceHolder.instance;
        }
    }

    static void onAppResumed() {
        if(debugEnabled) {
            DebugLogTracker debugLogTracker = DebugLogTracker.InstanceHolder.instance;
        }
    }

    static void onAppPaused() {
        if(debugEnabled) {
            DebugLogTracker debugLogTracker = DebugLogTracker.InstanceHolder.instance;
        }
    }


    // # # # #  SCREEN
    static void trackScreen(final String screenName) {
        // Sends an appview hit for screenName through EasyTracker; because &cd is set on the
        // tracker, it stays there for later hits.
        if(analyticsEnabled && appContext != null) {
            Tracker tracker = EasyTracker.getInstance(appContext);
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    static void trackEasyEvent(String screenName) {
        // Unlike trackEasyEventWithCategory, this has no isReady() check here;
        // AnalyticsTracker.onEvent(String) applies it itself.
        if (analyticsTrackerEnabled) {
            AnalyticsTracker.getInstance().onEvent(screenName);
        }
    }


    // # # # #  EVENT

    static void trackEventWithCategory(final String category, final String action, final String label) {
        if(analyticsEnabled && appContext != null) {
            Tracker tracker = EasyTracker.getInstance(appContext);
            // The null value sends the event without a numeric value.
            tracker.send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    /**
     * Sends the same category and action through both paths with no label, then calls
     * onAppResumed. Example: trackAdClicked sends AdMob/Clicked to EasyTracker without a label,
     * while AnalyticsTracker replaces the null label with the package name.
     */
    private static void trackEventInternal(final String category, final String action) {
        trackEventWithCategory(category, action, null);
        trackEasyEventWithCategory(category, action, null);
        onAppResumed();
    }

    static void trackEasyEventWithCategory(final String category, final String action, String label) {
        if (analyticsTrackerEnabled) {
            // Sends only while isReady() is false, and passes a null event value.
            if (!AnalyticsTracker.isReady()) {
                AnalyticsTracker.getInstance().onEvent(category, action, label, null);
            }
        }
    }


    // # # #  PUBLIC EVENTS
    static void trackAdFailed() {
        trackEventInternal("AdMob", "Failed (Nothing Received)");
    }

    static void trackAdClicked() {
        trackEventInternal("AdMob", "Clicked");
    }

    static void trackAdReceived() {
        trackEventInternal("AdMob", "Received");
    }


    // # # # #  SETTINGS
    static boolean isAnyEnabled() {
        // Returns true if any of the three flags is set; enableAnalytics and toggleAnalytics do
        // nothing when it is false.
        return analyticsEnabled || analyticsTrackerEnabled || debugEnabled;
    }

    /**
     * Stores context for the EasyTracker calls. When analyticsTrackerEnabled is set, it builds
     * AnalyticsTracker's tracker in debug mode, and runs one-time setup when this call is the
     * first to give that tracker an appContext and a tracker exists.
     */
    static void initAnalytics(final Context context) {
        appContext = context;
        if (analyticsTrackerEnabled) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
            // Captured before the assignment below, so it is true only while no earlier call has
            // set appContext.
            boolean initTracker = analyticsTracker.appContext == null;
            // The tracker is built only in debug mode with a non-null context. Otherwise tracker
            // keeps its earlier value; if that value is null, the setup below is skipped.
            if (context != null && AnalyticsTracker.isDebugMode()) {
                analyticsTracker.appContext = context.getApplicationContext();
                analyticsTracker.analyticsInstance = GoogleAnalytics.getInstance(context);
                analyticsTracker.tracker = analyticsTracker.analyticsInstance.getTracker("", "");
                // Setting &aip to 1 asks Google Analytics to anonymize the sender's IP address;
                // &av sets the app version reported with each hit.
                analyticsTracker.tracker.set("&aip", "1");
                analyticsTracker.tracker.set("&av", "5.1.2");
            }
            // only on the first initialization
            if (initTracker && analyticsTracker.tracker != null) {
                // enable_analytics is written as the negation of getAppOptOut().
                boolean disabled = GoogleAnalytics.getInstance(analyticsTracker.appContext).getAppOptOut();
                Context trackerContext = analyticsTracker.appContext;
                boolean newValue = !disabled;
                if (trackerContext != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(trackerContext);
                    if(prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("enable_analytics", newValue);
                        // commit() writes synchronously, unlike the apply() in disableAnalytics.
                        editor.commit();
                    }
                }
                // Queued hits are dispatched every 300 seconds.
                GAServiceManager.getInstance().setLocalDispatchPeriod(300);
                // report uncaught exceptions through the tracker
                Thread.setDefaultUncaughtExceptionHandler(
                        new ExceptionReporter(analyticsTracker.tracker, GAServiceManager.getInstance(),
                                Thread.getDefaultUncaughtExceptionHandler(), analyticsTracker.appContext)
                );
            }
        }
        if(debugEnabled) {
            DebugLogTracker debugLogTracker = DebugLogTracker.InstanceHolder.instance;
        }
    }

    /**
     * Only clears the library's opt-out flag; the stored enable_analytics value is left unchanged.
     */
    static void enableAnalytics(final Context context) {
        if (isAnyEnabled()) {
            GoogleAnalytics.getInstance(context).setAppOptOut(false);
        }
    }

    /**
     * Writes false to enable_analytics with apply(), which saves asynchronously; the library's
     * opt-out flag is not changed here.
     */
    static void disableAnalytics(final Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enable_analytics", false);
                editor.apply();
            }
        }
    }

    /**
     * newValue is an opt-out flag, so true disables tracking. When disabling, the Disabled event
     * is tracked and queued hits are dispatched before AnalyticsTracker's instance is opted out;
     * when enabling, the Enabled event is tracked after the opt-out is cleared.
     */
    static void handlePreferenceChange(final Context context, final boolean newValue) {

        // Applied to the instance for context first, before either branch below runs.
        GoogleAnalytics.getInstance(context).setAppOptOut(newValue);

        if (analyticsTrackerEnabled) {
            if(newValue) {
                trackEventInternal("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
            if (analyticsTracker.analyticsInstance != null) {
                analyticsTracker.analyticsInstance.setAppOptOut(newValue);
            }
            if(!newValue) {
                trackEventInternal("Analytics", "Enabled in Prefs");
            }
        } else if(debugEnabled) {
            if(newValue) {
                trackEventInternal("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            DebugLogTracker debugLogTracker = DebugLogTracker.InstanceHolder.instance;
            if(!newValue) {
                trackEventInternal("Analytics", "Enabled in Prefs");
            }
        }
    }

    /**
     * Returns the stored choice, defaulting to true when the key was never written; returns false
     * when context or the preferences are null.
     */
    static boolean isAnalyticsEnabled(final Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                return prefs.getBoolean("enable_analytics", true);
            }
        }
        return false;
    }

    /**
     * Copies the stored choice to the library: a stored true clears the opt-out flag, and a stored
     * false sets it. Does nothing unless isAnyEnabled().
     */
    static void toggleAnalytics(Context context) {
        if (isAnyEnabled()) {
            boolean on = isAnalyticsEnabled(context);
            GoogleAnalytics.getInstance(context).setAppOptOut(!on);
        }
    }
}
