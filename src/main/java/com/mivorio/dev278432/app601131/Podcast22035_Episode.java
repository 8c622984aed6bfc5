/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, delete and share it. onStart picks the playlist and track, binds to
 * AudioService and AudioCacheService, and registers three local broadcast receivers. onStop saves
 * cache state, unbinds and unregisters, so service references and receivers are live only between
 * the two. Most displays wait for those bindings: the ServiceConnection callbacks and the
 * broadcasts call loadTrack, updateProgressDisplay, setStatusState and updateMenuItems to redraw
 * the title, slider, status text and menus. Playback requests go through playWithMode, which plays
 * a local or cached file, streams, or downloads first with a PendingIntent handed to the cache
 * service. trackIndex, playlist and the two service references are the shared state the handlers
 * read.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides MivorioActivity hooks for parent checks, analytics names, toolbar colors and the
 * content view. It also holds the playback and download state of this screen.
 */
public class Podcast22035_Episode extends MivorioActivity {

    /**
     * Index used to look up this show's activity name for analytics; -1 until onCreate resolves it
     * through AppUtils.getActivityIndex.
     */
    int episodeId = -1;
    /**
     * Position of the displayed episode in playlist, or -1 before any track is shown. loadTrack
     * sets it only after finding an item at the index, so a bad index leaves the previous value.
     * It is saved as "Track" when the activity is recreated.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu places the share action in the toolbar with an icon; when
     * false, it removes the share item.
     */
    private boolean showShare = true;

    /**
     * Static switch shared by all instances. When false, the download and download-and-play
     * context entries are not added, and onPrepareOptionsMenu hides the download, cancel and
     * delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Mode used by the play button and the context "play" entry, reread from PodcastPreferences in
     * each onStart. With a mode other than STREAM, an uncached downloadable item is downloaded
     * first instead of streamed.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Background color from the last toolbar swatch, applied to the controls and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * Constructed with the activity on the main thread, so runnables it posts, such as the status
     * restore 4500 ms after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starts the displayed track in the preferred mode and logs a "Play" event. It is attached to
     * the play button, and to buttonsView while nothing is playing.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22035");
        }
    }

    /**
     * Pauses only when the service is playing this playlist's displayed track. It is attached to
     * the pause button, and to buttonsView while playing.
     */
    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looked up lazily. updatePlayPauseButtons shows one of the two buttons and points the
     * container's click at the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * ARGB color for the control icons and texts. applyColors replaces it with the swatch text
     * color or the toolbar theme's text color.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Single listener instances that updatePlayPauseButtons swaps on buttonsView as the play state
     * changes.
     */
    private PlayClickListener playClick = new PlayClickListener();
    private PauseClickListener pauseClick = new PauseClickListener();

    /**
     * audioBound becomes true only after onServiceConnected gets a non-null service, while
     * audioBinding marks a bind request in flight. onStart binds only when both are false, and
     * onStop clears both after unbinding.
     */
    private boolean audioBound;
    private boolean audioBinding;

    /**
     * Obtained in onCreate. The three receivers are registered on it in onStart and removed in
     * onStop, so they hear in-process broadcasts only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Playlist the shown episode belongs to. It comes from Podcast22035_PlaylistManager, or
     * audioConnection replaces it with the service's instance when that playlist matches or
     * belongs to this screen.
     */
    private Playlist playlist;

    /**
     * Same bound/binding pair as for the audio service, here for the cache service that tracks
     * download state and saved positions per URI.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receives byte-level progress, cancel and error broadcasts from the downloader; registered in
     * onStart.
     */
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Captured in onCreateOptionsMenu and null until then, so each visibility update checks them
     * first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Download progress bar, looked up on first use and hidden unless the shown item is
     * downloading.
     */
    private ProgressBar downloadProgress;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this screen come from the activity_000_classes
        // string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22035_activity_title);
    }

    @Override
    protected void setContentView() {
        // Sets only the main frame. onCreate then inflates the playback controls into the
        // music_controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Views cached after the first lookup. onStop clears seekBar and statusText so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;

    /**
     * Prefers the cache service's state for filename and falls back to streamingState only when
     * that state is NONE or the cache service is unbound. For example, a DOWNLOADED file keeps
     * showing DOWNLOADED while it plays, whereas an unknown file with fallback PLAYING shows
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(
            String filename, CacheItem.CacheState streamingState) {
        CacheItem.CacheState state = (audioCacheService != null) ?
                audioCacheService.getStatus(filename) :
                CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE) ? state : streamingState;
    }

    /**
     * Looks the slider up once and caches it. Callers use the seekBar field directly after a
     * non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Visibility that the blinker gives timeCurrent on its next tick; flipped after each tick.
     */
    private boolean blinkVisible;

    /**
     * Starts flashing the current time; used when the displayed track is paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the flashing and forces timeCurrent visible, since a tick may have left it INVISIBLE.
     * Nothing is stopped until timeCurrent has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the play and pause icons with SRC_IN and recolors five text views. A color of -1 uses
     * the toolbar theme's text color, and controlColor keeps its previous value if the theme
     * attribute is missing. Any other color replaces controlColor directly.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // Each view is optional in the layout, so a missing one is skipped.
        ImageView b = findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        b = findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(controlColor);
        }

        t = findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }

        t = findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(controlColor);
        }

        t = findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }

        t = findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(controlColor);
        }
    }

    /**
     * startService hands the PLAY intent to the service. If the activity is not bound yet, it then
     * binds so that audioConnection runs and refreshes the display; if it is already bound, the
     * slider is refreshed at once.
     */
    private void startAudioService(Intent i) {
        startService(i);
        if (!audioBound) {
            audioBinding = true;
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateProgressDisplay();
        }
    }

    /**
     * Adds an entry only if its id is absent, so repeated calls for the same id leave a single
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, textId);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen, then runs the base class's back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means the swatch has no color, so the backgrounds stay unchanged.
        // textColor goes to applyColors, where -1 falls back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22035_activity_title);

        // Inflates the controls layout into the stub. setInflatedId(View.NO_ID) lets the inflated
        // root keep the id declared in episode_controls instead of taking a new one. If inflate
        // returns null, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Registering the buttons for a context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClick);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; -1 means not looked up yet.
        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22035");
        }

        // Bundle.getInt returns 0 when "Track" is absent. The track is loaded here only if a
        // playlist is already held; otherwise onStart loads the restored index after it fetches
        // the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local trackIndex shadows the field. loadTrack stores it in the field only
                // if the playlist has an item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22035_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Loads a banner ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 derives the control color from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches the playlist only if none is held, so one adopted from the audio service during
        // an earlier start is kept.
        if (playlist == null) {
            playlist = Podcast22035_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or previously shown trackIndex takes priority over the intent's
            // TRACK_INDEX extra. With neither, index stays -1 and nothing is loaded.
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (index != -1) {
                loadTrack(index);
            }
        }

        // Read on every start, so a change made in the preferences screen opened from the menu
        // applies when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service without starting it; startAudioService
        // starts it when the user plays. The PLAYER_TYPE extra carries 2, the same value
        // playWithMode sets.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it can keep running after onStop
        // unbinds. BIND_IMPORTANT raises its priority while it is bound.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev278432.app601131.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // already bound, reload the cache lists
            audioCacheService.loadAndMerge("audio_cache.dat");
            // As in cacheConnection, the shared cache file is merged first and this show's file is
            // then made current.
            audioCacheService.setCurrent("Podcast22035_cache.dat");
        }

        // Receivers are created only when null. onStop unregisters them and nulls the fields, so
        // each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            // Listens for completion, progress, cancellation and errors from the downloader.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Listens for cache-level download, status, deletion, cancellation and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Does nothing while audioService is still null; audioConnection calls it again once
        // bound.
        updateProgressDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks the cache service to persist its state while the reference is still held, before
        // the unbind below nulls it.
        AudioCacheService.requestSave(this, audioCacheService);

        // Resetting both flags lets the next onStart bind again. Nulling audioService makes
        // progressUpdater and the handlers stop calling the service.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so that getSeekBar, updateProgressDisplay and setStatusState look the views up
        // again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) { return; }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A missing item, a non-downloadable item or a cached file counts as local, so only
            // player controls are offered.
            if (item == null || !item.isDownloadable() || audioCacheService.isCached(getCurrentFile())) {
                // not a stream, or it's already been downloaded
                if (audioService == null) {
                    // With no audio service, isCurrentTrackActive is false, so play is always
                    // offered here and isPlaying is never reached.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play appears unless this exact track is playing. Pause appears only while it
                    // plays, and stop while it is playing or paused.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // not in the cache yet, this is a stream
                if (downloadEnabled && isIdleInCache(getCurrentFile())) {
                    // Download entries need downloads enabled and a cache state other than queued,
                    // downloading, downloaded or playing.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the file is queued or downloading.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                if (shouldShowStream()) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive checks audioService for null first, so isPlaying is called
                // only on a bound service.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind needs a slider position above zero. The seekBar field is read without a
            // lookup, so rewind is not offered before the first lookup or after onStop.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete applies to any cached file in either branch.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 14: // stream
                playWithMode(PlaybackMode.STREAM);
                break;

            case 15: // play
                playWithMode(playMode);
                break;

            case 16: // pause
                // Pause is sent only when the service holds this exact track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                // Stop is sent as a STOP intent to the service, and only when the service holds
                // this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // Seeks the service to zero and clears the saved position of the playlist's
                // current item, which is the item the service plays when the playlists match. The
                // slider is reset only if that item is the displayed one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 12: // download
                // A bound cache service downloads directly. Otherwise a DOWNLOAD intent starts the
                // service with the URI and autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // cache service not bound, send it an intent
                    intent = new Intent(
                            "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one built from an equal Intent, which the platform would otherwise
                        // reuse.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast22035.createPlayIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // Passes true with the play PendingIntent, the same pair the unbound
                            // path sends as the AUTOPLAY and AUTOPLAY_INTENT extras.
                            audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // cache service not bound, send it an intent
                            intent = new Intent(
                                    "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Uses break rather than return, so a started download-and-play is logged
                        // as a play.
                        break;
                    }
                }
                return true;

            case 13: // cancel download
                // Cancel has no intent fallback; without a bound cache service nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 19: // delete
                // Delete falls back to a DELETE intent when the cache service is unbound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    // cache service not bound, send it an intent
                    intent = new Intent(
                            "com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                // Unknown ids go to the base class.
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22035");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to is shown when the service holds this playlist and the current index is set
                // and differs from the displayed track, for example showing track 2 while track 5
                // plays.
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // isStream means a downloadable item that is not cached yet. Download needs an idle
            // cache state, cancel needs a queued or downloading state, and delete needs a cached
            // file.
            boolean isStream = item != null && item.isDownloadable() && !audioCacheService.isCached(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(isStream && isIdleInCache(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStream && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            // If downloads are disabled, the cache service is unbound or no playlist is held, all
            // three items are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so the visibility updates can reach these items outside the menu callbacks.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Places share in the toolbar with the share icon.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // pass 'true' at end of the below to proceed with standard menu update
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps the display to the playlist's current track. Without a current track it toasts
            // no_current_track, and without a playlist it toasts error_no_playlist.
            case R.id.goto_current_track:
                int whatText = 0;
                if (playlist != null) {
                    // Shadows the field; loadTrack updates the field.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                        return true;
                    }
                    whatText = R.string.no_current_track;
                } else {
                    whatText = R.string.error_no_playlist;
                }
                Toast.makeText(this, whatText, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                // Same stop path as the context menu.
                if (isPlaylistActive()) {
                    Context context = getApplicationContext();
                    intent = new Intent(
                            "com.mivorio.dev278432.app601131.audio.action.STOP", null, context, AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same rewind path as the context menu, clearing the saved position of the playing
                // item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                // Same download path as the context menu, with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    // cache service not bound, send it an intent
                    intent = new Intent(
                            "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // No intent fallback; this needs a bound cache service.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                // Same delete path as the context menu.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                // onStart rereads the play mode when the user returns from this screen.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Builds "title (artist, album, date) uri" and leaves out missing parts and their
                // commas. For title T and album B with no artist or date, the text is "T (B) "
                // followed by the URI. A date that DateParser cannot parse is dropped, so title T
                // with only such a date gives "T () " and the URI.
                String from = "";

                // Fallback text when no playlist is held: the activity title.
                String appTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String artist = "";
                        String album = "";
                        String date = "";

                        String track = audioItem.title;

                        String artistValue = audioItem.artist;
                        // An empty string counts as missing, like null.
                        boolean haveArtist = artistValue != null && artistValue.length() > 0;
                        if (haveArtist) {
                            artist = artistValue;
                        }

                        String albumValue = audioItem.album;
                        boolean haveAlbum = albumValue != null && albumValue.length() > 0;
                        if (haveAlbum) {
                            album = albumValue;
                        }

                        String dateValue = audioItem.pubDate;
                        boolean haveDate = dateValue != null && dateValue.length() > 0;
                        if (haveDate) {
                            date = dateValue;
                        }

                        from = track;
                        if (haveArtist || haveAlbum || haveDate) {
                            from += " (";
                            if (haveArtist) {
                                from += artist;
                                if (haveAlbum) {
                                    from += ", " + album;
                                }
                                if (haveDate) {
                                    // The date is shown with the platform's abbreviated date
                                    // format, without the time.
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        from += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                from += album;
                                if (haveDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        from += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    from += DateUtils.formatDateTime(this, dateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            from += ")";
                        }

                        from += " " + audioItem.uri;
                    }
                    // If no item exists at trackIndex, from is still empty and replaces the title.
                    appTitle = from;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the built text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appTitle));
                startActivity(shareIntent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate; -1 is saved when no track was shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    private boolean isCurrentTrackActive() {
        // True only when the service holds this playlist and its current index is the displayed
        // track; false whenever either reference is null.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlaylistActive() {
        // Looser test than isCurrentTrackActive: the service holds this playlist, whatever track
        // it is on.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean shouldShowStream() {
        // An unbound cache service gives NONE, so streaming is offered in that case.
        CacheItem.CacheState state = (audioCacheService != null) ?
                audioCacheService.getStatus(getCurrentFile()) :
                CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.STREAMING &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING &&
                state != CacheItem.CacheState.PAUSED);
    }

    private boolean isQueuedOrDownloading(String filename) {
        // False when the cache service is unbound, so cancel is not offered then.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isIdleInCache(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        // States other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING count as idle, so NONE,
        // PAUSED or CANCELLED allow a new download. An unbound cache service gives false.
        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    private boolean isCurrentFile(String filename) {
        // Null or empty names never match, so broadcasts without a file are ignored even when
        // getCurrentFile returns the empty string.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    private void pausePlayback() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                // Marks the file PAUSED in the cache before sending PAUSE to the service.
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent(
                    "com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    private void updateCacheStatus(String filename) {
        // Shows the cache's state for filename; does nothing while the cache service is unbound.
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(filename);
            setStatusState(state);
        }
    }

    private int getSeekPosition() {
        // Slider position in milliseconds, or 0 without a slider. playWithMode starts playback or
        // a download from this value.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private String getCurrentFile() {
        // URI of the displayed item, or the empty string when there is no playlist or no item at
        // trackIndex. The receivers and cache calls key on this value.
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.uri;
            }
        }
        return filename;
    }

    /**
     * Chooses how to play the displayed item. Local files and assets play at once, cached
     * downloads play from the cached copy, STREAM mode plays from the network, and otherwise an
     * idle item is downloaded with a play PendingIntent. Before starting, each path records the
     * slider position in the cache when the cache service is bound.
     */
    private void playWithMode(PlaybackMode mode) {
        // Does nothing without a playlist or when trackIndex is outside it.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // nothing to do
            return;
        }

        // Hands this playlist to a bound service with player type 2 and autoplay on. When the
        // service is unbound, the PLAY intent below starts and binds it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local files and assets do not need the cache service.
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent(
                        "com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }

                // Shows PLAYING before the service reports its own state.
                setStatusState(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                // Downloadable items need the cache service to check or start downloads; without
                // it only a toast is shown.
                if (audioCacheService == null) {
                    // cache service not bound
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (audioCacheService.isCached(item.uri)) {
                    // item already obtained - play the downloaded copy
                    Intent intent = new Intent(
                            "com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    // Shows STREAMING when the service is already streaming this same file,
                    // otherwise PLAYING.
                    setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming()) ?
                            CacheItem.CacheState.STREAMING :
                            CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (mode == PlaybackMode.STREAM) {
                    // stream the item
                    Intent intent = new Intent(
                            "com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    // Shows PLAYING if the service is already playing a cached copy of this file,
                    // otherwise STREAMING.
                    setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isPlayingCachedFile()) ?
                            CacheItem.CacheState.PLAYING :
                            CacheItem.CacheState.STREAMING);
                    startAudioService(intent);
                } else if (isIdleInCache(item.uri)) {
                    // item not in cache, download it and play when done
                    String filename = item.uri;
                    if (filename == null || filename.length() <= 0) {
                        // no filename - nothing to do
                        return;
                    }
                    // A download needs available storage; without it only a toast is shown.
                    if (!NetworkState.isStorageAvailable()) {
                        // cannot download
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    } else {
                        // set the start-from point and start the download
                        audioCacheService.setProgress(item.uri, getSeekPosition());
                        // download returns false when it cannot start, and the user then sees
                        // error_unable_to_start_download.
                        if (!audioCacheService.download(filename, false, true, Podcast22035.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
            }
        }
    }

    private void resetProgress() {
        // Puts the slider and current time back to zero.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setStatusState(CacheItem.CacheState state) {
        // STOPPED and READY clear the status text; any other state shows the label from
        // CacheItem.CacheState.getLabel.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the item at trackIndex and makes it the current one; the header texts, cache
     * status, download bar, saved position, duration, menus and play state all follow. Returns
     * without changes when there is no playlist or no item at that index.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String dateFormatted = "";
        // A parseable pubDate is shown relative to now, with minute resolution and abbreviated
        // units. An unparseable one is shown as given, and a missing one hides the date line.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date dateObj = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (dateObj != null) {
                dateFormatted = DateUtils.getRelativeTimeSpanString(
                        dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                dateFormatted = item.pubDate;
            }
        }

        TextView tv = findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        tv = findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shows a 1-based position: index 0 in a 12-item playlist gives the arguments 1 and
            // 12.
            String what = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(what);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = findViewById(R.id.date_text);
        if (dateFormatted != null && dateFormatted.length() > 0) {
            if (tv != null) {
                tv.setText(dateFormatted);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = findViewById(R.id.description_text);
        if (tv != null) {
            // A null description shows no_description; an empty one is set as it is.
            if (description == null) {
                String streamText;
                streamText = getString(R.string.no_description);
                tv.setText(streamText);
            } else {
                tv.setText(description);
            }
        }

        TextView heading = findViewById(R.id.artist_heading);
        View spacer = findViewById(R.id.artist_line);
        tv = findViewById(R.id.artist_text);
        // With detailText empty, the artist heading, the divider line and the artist text are
        // hidden.
        String detailText = "";
        if (detailText.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (spacer != null) {
                spacer.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(detailText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (spacer != null) {
                spacer.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);

        // hide the progress bar unless the item is downloading
        String itemFile = item.uri;
        // The download bar keeps its state only while the file is downloading. Any other state
        // hides it, including NONE from an unbound cache service.
        CacheItem.CacheState state = (audioCacheService != null) ?
                audioCacheService.getStatus(itemFile) :
                CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restores the saved position before the duration is applied; the player-state branch
        // below may overwrite it.
        restoreSavedProgress(item.uri);

        if (item.durationSeconds > 0) {
            // A duration of 0 or less leaves the total time and slider maximum from the previous
            // display; updateProgressDisplay sets them from the service when this track plays.
            setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
            if (getSeekBar() != null) {
                // item.durationSeconds is in seconds, while slider progress is in milliseconds, matching
                // getCurrentPosition and formatMillis. A 90-second item gives a maximum of 90000.
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        // Both methods compare before invalidating, so the options menu is rebuilt only when a
        // visibility changes.
        updateGotoTrackItem();
        updateMenuItems();

        // update play/pause buttons and status for the player state
        if (audioService != null) {
            // The buttons reflect whether the service is playing anything; the branches below then
            // set the blink and the status.
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlayerState playerState = audioService.getState();
            // Playing shows a known cache state such as DOWNLOADED, or PLAYING. Paused blinks the
            // time, Preparing shows buffering for uncached downloadable items, and Stopped resets
            // the slider.
            if (playerState == AudioService.PlayerState.Playing) {
                updateProgressDisplay();
                stopBlinking();
                state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatusState(state);
            } else if (playerState == AudioService.PlayerState.Paused) {
                startBlinking();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlinking();
                state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatusState(state);
            }
        }

        getActivityTitleForAnalytics();
        // The analytics category includes the show's activity name, looked up by episodeId. The
        // action is "Show Track" with the episode title.
        Analytics.trackEventWithCategory(
                ("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")"),
                "Show Track", title);
    }

    private void updateGotoTrackItem() {
        // Visible when the service holds this playlist and the current index is not the displayed
        // track. It invalidates only on a change, so repeated calls from broadcasts leave the menu
        // alone.
        if (gotoTrackItem != null) {
            boolean currentlyVisible = gotoTrackItem.isVisible();
            boolean visible = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex));
            if (currentlyVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points buttonsView's click at the opposite
     * action, so tapping the area toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClick : playClick);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the download, cancel and delete items and invalidates the menu only if one of them
     * changed. Here cancel is visible only while DOWNLOADING; onPrepareOptionsMenu, which the
     * invalidation triggers, also shows it for QUEUED.
     */
    private void updateMenuItems() {
        boolean showInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isStream = item != null && item.isDownloadable() && !audioCacheService.isCached(filename);
            if (downloadItem != null) {
                boolean visible = isStream && isIdleInCache(filename);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    showInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = isStream && audioCacheService != null &&
                        audioCacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    showInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    showInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                showInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                showInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                showInvalidate = true;
            }
        }

        if (showInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void restoreSavedProgress(String itemFile) {
        // Only a positive saved position moves the slider; 0 leaves it where it is.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(itemFile);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent replaces getIntent() for later onStart calls. A playlist from the manager
        // replaces the held one only when present, and a TRACK_INDEX of -1 keeps the displayed
        // track.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast22035_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto this screen. STATE_CHANGED updates the controls
     * only when the broadcast comes from player type 2, the playlist's current index is the
     * displayed track, and the broadcast item is that same track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem playingItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                if (type == 2 && playlist != null && playingItem != null &&
                        playlist.getCurrentIndex() == trackIndex && playingItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra carries the name of a PlayerState constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateProgressDisplay();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    // A newly playing track may change whether go-to is needed.
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another player or track shows this screen as idle: slider
                    // at zero, play button shown, no blink.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the displayed file. The position is also saved to
                // the cache, so a later play or session starts from it.
                String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not used
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only while it plays this playlist; the same
                // index is ignored.
                int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast22035_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts for the displayed file by updating the status, the
     * download bar and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Refreshes the menus when either the shared cache list or this show's list
                // finishes loading.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast22035_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // When a download completes, or the file was already cached, the bar is hidden,
                // the menus refresh and the entry is marked DOWNLOADED.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that the audio service does not hold this track. In that case
                        // only the state is updated and the stored position is kept.
                        int seekPosition = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                        if (seekPosition != -1) {
                            audioCacheService.setProgress(filename, seekPosition,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows status_deleted, then after 4500 ms replaces it with the player's or the
                // cache's current state and refreshes the menus. A toast confirms the deletion at
                // once.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Player state takes priority over cache state: playing or paused
                                // shows that state, otherwise the cache's status for the displayed
                                // file is shown.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast22035_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                // Shows CANCELLED and refreshes the menus so download is offered again.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // A non-empty ERROR_MESSAGE is shown inside error_message; otherwise the
                    // generic ERROR label appears.
                    String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // STATUS carries the name of a CacheState constant; it is shown and the menus
                    // are refreshed.
                    String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (statusText != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows the downloader's byte progress for the displayed file. Its DOWNLOADED broadcast is
     * left to the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // With a known total, the text shows progress of total, and
                    // TimeFormatter.toProgressValue turns both long values into the ints the
                    // ProgressBar takes. With a total of 0, only the bytes received so far are
                    // shown.
                    long progress = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                    String ticker = "";
                    if (total > 0) {
                        ticker = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(ticker);

                        int bytesSoFar = TimeFormatter.toProgressValue(progress);
                        int bytesTotal = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(bytesTotal);
                            downloadProgress.setProgress(bytesSoFar);
                            // Hides the bar once progress reaches the total.
                            downloadProgress.setVisibility((bytesSoFar < bytesTotal) ?
                                    View.VISIBLE :
                                    View.GONE);
                        }
                    } else {
                        ticker = TimeFormatter.formatSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(ticker);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                // Cancel hides the bar and refreshes the menus.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    // An error also hides the bar, since the download has stopped.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Syncs the slider, times and buttons with the service, and needs both a slider and a bound
     * audio service to act. If the service holds this track, the live duration and position are
     * used; otherwise the cache's saved position is shown.
     */
    private void updateProgressDisplay() {
        // Looked up again on each call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistIsPlaying =
                    (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean trackIsPlaying = (playlistIsPlaying && audioService.currentTrackIndex == trackIndex);

            if (audioService.hasTrack() && trackIsPlaying) {
                // Service duration and position are in milliseconds, for example a maximum of
                // 180000 and progress 65000 for a three-minute track a little over a minute in.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                String timeText = "0:00";
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the once-a-second refresh only while playing; progressUpdater reposts
                // itself from there.
                if (audioService.isPlaying()) {
                    // resume processing Runnable
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not this track: show the position saved in the cache.
                String timeText = "0:00";
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act. They seek the service when it holds this track and save the
            // position to the cache, so a later play starts there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean trackIsPlaying = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);
                        if (trackIsPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && trackIsPlaying);
        }
    }

    /**
     * Each tick flips timeCurrent between visible and invisible. Blinker decides when the ticks
     * run, and stopBlinking restores visibility.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the slider and time for the displayed track and reposts itself every 1000 ms while
     * the service plays. The chain ends after playback pauses or stops, when onStop nulls
     * audioService, or when the seekBar field is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean trackIsPlaying = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex);
                if (trackIsPlaying) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // go again in 1 second
                    seekBar.postDelayed(progressUpdater, (long) (1000));
                }
            }
        }
    };

    /**
     * On connect, reconciles playlists. An empty service receives this playlist, and a matching
     * one replaces this playlist. A different one is replaced only if it is not preparing, playing
     * or paused. Without a playlist of its own, the activity adopts the service's playlist when it
     * belongs to this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A null reference leaves audioBound false and returns.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            updateProgressDisplay();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // the service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Taking the service's instance means the current index and player state are
                    // read from the same object the service updates.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // the same playlist - use the service's copy
                        playlist = serviceList;
                    } else {
                        // a different playlist: replace it unless it is active
                        AudioService.PlayerState state = serviceList.playerState;
                        if (state == AudioService.PlayerState.Preparing ||
                                state == AudioService.PlayerState.Playing ||
                                state == AudioService.PlayerState.Paused) {
                            // something is playing, leave it alone
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Rebuilds the options menu so the go-to item reflects the new connection.
                supportInvalidateOptionsMenu();
                // blink the time if this track is the paused one
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blinks the time when the service is paused on this same track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // take over the service's playlist if it belongs to this activity
                Playlist serviceList = audioService.getPlaylist();
                // Adopts the service's playlist only for player type 2, and only when its id
                // starts with this class name plus "/" or the class name contains the playlist's
                // name. For example, an id made of this class name followed by "/feed" matches.
                if (serviceList != null &&
                        serviceList.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String showName = getClass().getName();
                    if ((serviceList.id != null && serviceList.id.startsWith(showName + "/")) || showName.contains(serviceList.name)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the service as gone so the checks on audioService skip it.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the shared cache list and makes this show's list current. Then it shows the displayed
     * item's cache state, restores its saved position unless the service is playing it, and
     * refreshes the menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22035_cache.dat");
                if (playlist != null) {
                    boolean trackIsPlaying = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex);
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // When the service is on this track, updateProgressDisplay sets the slider
                        // instead.
                        if ((audioService == null) || !trackIsPlaying) {
                            // set the slider and display value to where the previous session left off
                            restoreSavedProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so later calls fall back to intents or skip cache work.
            cacheBound = false;
            audioCacheService = null;
        }
    };
}
