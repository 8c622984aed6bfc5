/*
 * Opens the PodcastPreferences screen and checks its DEFAULT_PLAY_MODE list preference. The
 * summary and getDefaultPlayMode must agree with what is stored, first with nothing chosen and
 * then after picking the second entry in the preference's dialog.
 */
package com.mivorio.dev278432.app601131;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * Finds the preference inside the fragment hosted in podcast_pref_content.
     */
    private static ListPreference playMode(PodcastPreferences screen) {
        return (ListPreference) ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithTheDefaultPlayModeAsSummary() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Settings", screen.getSupportActionBar().getTitle());
        assertEquals("Stream", playMode(screen).getSummary());
        // With no stored choice, the mode is STREAM, which matches the Stream summary.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void choosingDownloadAndPlayIsWhatGetDefaultPlayModeReturns() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        ListPreference pref = playMode(screen);
        pref.performClick();
        // Lets the list dialog show before its item is clicked on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Runs the click's effects before the stored mode and summary are read; position 1 is
        // Download and play.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download and play", pref.getSummary());
    }
}
