/*
 * Drives a player bar that is inflated from a stub into a list screen. The activity calls start()
 * from onStart and stop() from onStop; in between, the AudioService binding and a local broadcast
 * receiver are live. Once the service connects, setPlaylist may swap in the service's own Playlist
 * instance. refresh() then repaints the bar, posts itself again each second while playing, and
 * runs the changed callback. Button taps become intents sent to the service. Shuffle and repeat
 * taps write their modes to shared preferences, and updateIndicators reads those modes back to
 * tint the icons.
 */
package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The music controls of the Audio list screens that have only track info in their context menu
 * (audio_main's music_controls stub): binds AudioService, plays the screen's list with its
 * playlist manager's prefix, and shows the player's state (title, times, seek bar, play or pause,
 * shuffle and repeat). The shuffle and repeat modes are kept where the other Audio screens keep
 * them.
 */
final class MusicControls implements View.OnClickListener {
    private final Activity activity;
    private final String managerPrefix;
    private final Runnable changed;
    /**
     * Main-thread handler that carries the one-second progress poll; refresh and stop remove any
     * pending post first.
     */
    private final Handler handler = new Handler();
    private final LocalBroadcastManager broadcastManager;
    /**
     * Set only in onServiceConnected; until then play and the transport buttons do nothing, and
     * refresh shows the placeholder.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private Playlist playlist;
    /**
     * White at two alphas; the constructor replaces both when the activity's theme names a toolbar
     * theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0x80ffffff;

    /**
     * Inflates the controls into the activity's layout. changed runs whenever the list or the
     * player's state changes, so the screen can take getPlaylist() and redraw its rows.
     */
    MusicControls(Activity activity, String managerPrefix, Runnable changed) {
        this.activity = activity;
        this.managerPrefix = managerPrefix;
        this.changed = changed;
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        // The layout must contain this stub, because inflate is called on it directly.
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout, since the stub leaves the
        // hierarchy once it is inflated; setColors later looks the bar up by R.id.music_controls.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All six buttons share onClick, which branches on the view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            activity.findViewById(id).setOnClickListener(this);
        }
        int toolbarThemeId = ThemeUtils.getAttrResId(activity, R.attr.toolbar_theme);
        // When the attribute yields 0, the default colors stay.
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(activity, toolbarThemeId));
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(activity, toolbarThemeId), activeColor);
        }
    }

    // Polls the position once a second while the service plays.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // refresh removes this runnable before posting it again, so at most one poll is
            // pending at a time.
            refresh();
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs again now that the service is known, so a list given before binding can be
            // swapped for the service's instance and redrawn.
            setPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list are ignored, so the bar keeps its placeholder state.
            if (isPlayingCurrentPlaylist()) {
                refresh();
                // The error text is set after refresh, so it replaces the title that refresh has
                // just written.
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null) {
                    ((TextView) activity.findViewById(R.id.track_title)).setText(error);
                }
            }
        }
    };

    /**
     * From the activity's onStart: binds the service and follows its broadcasts.
     */
    void start() {
        Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, activity, AudioService.class);
        activity.bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A LocalBroadcastManager receiver gets only broadcasts sent inside this process.
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    /**
     * From the activity's onStop.
     */
    void stop() {
        // Drops the pending poll so refresh stops posting itself after the screen stops.
        handler.removeCallbacks(progressUpdater);
        if (serviceBound) {
            activity.unbindService(playerConnection);
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's list, with the stored shuffle and repeat modes; while the service plays
     * the same list, its own instance is taken instead, so both share one current index.
     */
    void setPlaylist(Playlist list) {
        playlist = list;
        if (playlist != null) {
            // The stored modes go onto the list passed in; if the service's instance replaces that
            // list below, the instance keeps its own modes.
            playlist.shuffleMode = getShuffleMode();
            playlist.repeatMode = getRepeatMode();
            if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
            }
        }
        // Runs even for a null list, which shows the placeholder title, 0:00 and a disabled seek
        // bar.
        refresh();
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Title, times, seek bar and play/pause from the service; the placeholder title and 0:00 while
     * it plays another list or none.
     */
    private void refresh() {
        handler.removeCallbacks(progressUpdater);
        // The bar shows the service's state only when the service plays this same list and has a
        // track loaded.
        boolean current = isPlayingCurrentPlaylist() && audioService.hasTrack();
        boolean playing = current && audioService.isPlaying();
        // A negative position or duration from the service is shown as 0:00 rather than as a
        // negative time.
        int position = current ? Math.max(audioService.getCurrentPosition(), 0) : 0;
        int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
        ((TextView) activity.findViewById(R.id.track_title)).setText(current ? audioService.getNowPlayingText() : activity.getString(R.string.no_track));
        ((TextView) activity.findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(position));
        ((TextView) activity.findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(duration));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setEnabled(current);
        // The max is set before the progress so the bar does not clamp the new position. For
        // example, with an old max of 0 a progress of 30000 would become 0.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        // Each refresh replaces the listener; fromUser filters out the setProgress calls made
        // here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        activity.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            // Polls only while playing; when paused, the next update comes from a broadcast or a
            // click.
            handler.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
        updateIndicators();
        // Runs on every refresh, which means once a second during playback.
        changed.run();
    }

    /**
     * Plays the list from the track at trackIndex.
     */
    void play(int trackIndex) {
        if ((playlist != null) && (audioService != null)) {
            // The index goes onto the list before the service receives the list, so both start
            // from the same track.
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // Both the action and the target class come from the bound service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, activity, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
            activity.startService(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // A list with no current track (index below 0) starts at its first track.
            play((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if ((id == R.id.pause) && (audioService != null)) {
            activity.startService(new Intent(audioService.getPauseAction(), null, activity, audioService.getClass()));
        } else if ((id == R.id.prev) && isPlayingCurrentPlaylist()) {
            activity.startService(new Intent(audioService.getPreviousAction(), null, activity, audioService.getClass()));
        } else if ((id == R.id.next) && isPlayingCurrentPlaylist()) {
            activity.startService(new Intent(audioService.getNextAction(), null, activity, audioService.getClass()));
        } else if (id == R.id.indicator_shuffle) {
            // on is true when the stored mode is SEQUENTIAL, which means this tap turns shuffle
            // on.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            Playlist.ShuffleMode mode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (on) {
                    // The list is reordered only when shuffle is turned on; turning it off only
                    // changes the mode.
                    playlist.shuffle();
                }
            }
            // commit writes synchronously, so the updateIndicators call below already reads the
            // new mode.
            getAppPreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
            Toast.makeText(activity, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % 3];
            // The service receives the new repeat mode even while it plays another list.
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                playlist.repeatMode = mode;
            }
            // Stored synchronously for the same reason as the shuffle mode above.
            getAppPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
            Toast.makeText(activity, (mode == Playlist.RepeatMode.ONE_TRACK) ? R.string.repeating_current_song :
                    (mode == Playlist.RepeatMode.ALL_TRACKS) ? R.string.repeating_all_songs : R.string.repeat_is_off,
                    Toast.LENGTH_SHORT).show();
        }
        updateIndicators();
    }

    /**
     * From the activity's onToolbarSwatchReady: the controls' background and active color; -1
     * keeps the one there is.
     */
    void setColors(int backgroundColor, int textColor) {
        // -1 means "keep", so opaque white (0xffffffff, which equals -1) cannot be passed as
        // either color.
        if (backgroundColor != -1) {
            // This id names the inflated root, not the stub that the constructor replaced.
            activity.findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
        }
        if (textColor != -1) {
            activeColor = textColor;
        }
        updateIndicators();
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file named after the Audio activity; both modes are read from it on
        // every call.
        return activity.getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
        // name; a missing key yields SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A missing key yields OFF; a stored string that names no RepeatMode makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The shuffle and repeat indicators in the active color while their mode is on.
     */
    private void updateIndicators() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter((getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
        // differ only in tint.
        repeat.setImageResource((repeatMode == Playlist.RepeatMode.ONE_TRACK) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter((repeatMode != Playlist.RepeatMode.OFF) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        // The transport buttons are always tinted with the active color, whatever the player
        // state.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) activity.findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
