/*
 * Settings fragment that inflates the podcast preferences and the OneSignal preferences into one
 * screen and keeps list preference summaries showing their chosen entry. It listens for changes to
 * the default preferences only between onResume and onPause, and refreshes the summary of
 * whichever list preference changed.
 */
package com.mivorio.dev278432.app601131;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_prefs);
        // The second resource is appended to the same screen, and OneSignalPreferences.init runs
        // only after both are added.
        addPreferencesFromResource(R.xml.one_signal_preferences);
		OneSignalPreferences.init(this);
		// The key must match the one PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        // Set on each resume, because changes made while paused reach no listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
