/*
 * Hosts the podcast settings screen: an app-compat activity that puts PodcastPreferencesFragment
 * into its content container, sets up a toolbar-backed action bar whose up button finishes the
 * activity, and reports start and stop to analytics. getDefaultPlayMode is the static reader of
 * the play-mode setting that the fragment edits.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;
    /**
     * Returns STREAM when nothing is stored. The key must match the one the fragment looks up, and
     * valueOf throws on a stored value that is not a PlaybackMode name.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode type = PlaybackMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            type = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initAnalytics(this);

        setContentView(R.layout.podcast_preferences_layout);
        // Uses replace rather than add, so the container ends up holding just this one preferences
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar has to be installed before getSupportActionBar is called, so that the
            // bar set up below is the toolbar.
            setSupportActionBar(toolbar);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
            bar.setDisplayShowHomeEnabled(false);
            bar.invalidateOptionsMenu();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity rather than navigating elsewhere; the call still goes on to
        // super, whose result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStart(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The ad manager and analytics are both told on every stop, after super.onStop.
        AdManager.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

}
