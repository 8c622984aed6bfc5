// Stand-in for the Google Analytics v3 EasyTracker (not served on Maven Central). Sends nothing.
// Holds the activity/session state that Analytics.onActivityStart/onActivityStop update.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EasyTracker extends Tracker {
    public interface Clock {
        long currentTimeMillis();
    }

    private static final EasyTracker instance = new EasyTracker();

    public boolean autoScreenTracking = true;
    public int activeActivities;
    public long sessionTimeout = 30000L;
    public long lastStopTime;
    public final Map<String, String> screenNames = new HashMap<>();
    /** Screen names configured per class name; none are configured. */
    public final Map<String, String> configuredScreenNames = new HashMap<>();
    public Clock clock = System::currentTimeMillis;
    public Timer timer;
    public TimerTask timerTask;
    public boolean inForeground;
    public boolean newSession;

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    public void cancelTimer() {
        Timer pending = timer;
        timer = null;
        if (pending != null) {
            pending.cancel();
        }
    }

    /** Runs when no activity has started within the wait: the app has left the foreground. */
    public class SessionEndTask extends TimerTask {
        public SessionEndTask(byte unused) {
        }

        @Override
        public void run() {
            inForeground = false;
            cancelTimer();
        }
    }
}
