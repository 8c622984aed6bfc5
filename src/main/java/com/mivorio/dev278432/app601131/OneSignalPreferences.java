package com.mivorio.dev278432.app601131;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the push-notification service's settings hook (a push service can't be had here):
 * the settings screen calls it after loading one_signal_preferences, which holds no preference, so
 * there is nothing to join.
 */
public class OneSignalPreferences {
    public static void init(PreferenceFragmentCompat fragment) {
    }
}
