package com.mivorio.dev278432.app601131;

/**
 * The debug tracking path of Analytics. Analytics only fetches the instance, and only while its
 * debugEnabled flag is set, which it never is.
 */
final class DebugLogTracker {

    static final class InstanceHolder {
        static final DebugLogTracker instance = new DebugLogTracker();
    }

    private DebugLogTracker() {
    }
}
