// Stand-in for the Google Analytics v3 GAServiceManager (not served on Maven Central).
// There is no queue of hits, so dispatching does nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void dispatchLocalHits() {
    }
}
