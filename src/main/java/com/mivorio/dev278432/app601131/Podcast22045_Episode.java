/*
 * Shows one podcast episode from a playlist and lets the user play, stream, download, pause, stop,
 * rewind, delete and share it. In onStart the activity binds to an audio playback service and an
 * audio cache service, and onStop unbinds both; every use of audioService or audioCacheService
 * checks for null because either may be unbound, and several actions fall back to sending a start
 * intent instead. The shown episode is trackIndex into playlist, and getCurrentFile maps it to the
 * item's uri, which is the key for cache status and saved progress. Three local broadcast
 * receivers, registered in onStart and removed in onStop, feed player state, position, download
 * progress and cache events into the status text, seek bar, play/pause buttons and menu items.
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

import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.util.Date;

/**
 * Shows the details of a single podcast episode.
 */
public class Podcast22045_Episode extends MivorioActivity {

    /**
     * Analytics id of this podcast screen; -1 means not yet resolved, and onCreate then looks it
     * up by activity class name. showTrack uses it to build the analytics category.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
     * only when the playlist has an item at that index. onSaveInstanceState saves it and onCreate
     * restores it. getCurrentFile and the track-active checks all compare against it.
     */
    private int trackIndex = -1;
    /**
     * Comes from the playlist manager or the audio service. When the service already holds the
     * same playlist, this field is replaced by the service's instance, so its current index and
     * player state follow the service.
     */
    private Playlist playlist;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean showShareAction = true;

    /**
     * Playback mode for the play button and the preference-based play item; onStart reloads it
     * from the podcast preferences, so STREAM applies only until then.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Cached seek bar lookup. onStop sets it to null and refreshSeekBarState looks it up again, so
     * code that reads the field directly must call getSeekBar or refreshSeekBarState first.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; its click listener is switched between play and
     * pause so a tap anywhere on it matches the visible button.
     */
    private View buttonsLayout;

    /**
     * Runs the delayed status refresh after a delete broadcast, on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound becomes true only after onServiceConnected gets a non-null service.
     * serviceBindRequested keeps onStart from binding a second time while a bind is pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioService audioService;

    /**
     * Same pair of flags for the cache service. Here cacheStartRequested also guards the
     * startService call made before binding.
     */
    private boolean cacheServiceBound;
    private boolean cacheStartRequested;
    private AudioCacheService audioCacheService;
    /**
     * Shared switch for the download feature; when false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out the two download entries.
     */
    private static boolean downloadFeatureEnabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Options menu items stay null until onCreateOptionsMenu runs, so every method that toggles
     * their visibility checks them for null first.
     */
    private MenuItem gotoTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Last toolbar swatch color, also applied as the background of the controls and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Tint for the play/pause icons and the time, status, track and date texts; applyColorTheme
     * replaces it with the theme's or toolbar's text color.
     */
    private int iconTintColor = 0xDFFFFFFF;

    /**
     * Single listener instances so updatePlayPauseButtons can swap the same objects on
     * buttonsLayout without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager; onStart
     * creates and registers them and onStop unregisters them and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Download progress bar, looked up lazily by the downloader receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Looks the seek bar up only when the cached field is null. Callers then use the seekBar field
     * directly, relying on this call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's own status for url over the state implied by the player.
     * Example: with default PLAYING and a service status of DOWNLOADED the result is DOWNLOADED;
     * with the service unbound or reporting NONE the result is PLAYING.
     */
    private CacheState resolveCacheState(String url, CacheState defaultState) {

        CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;

        if (cacheState != CacheState.NONE)
            return cacheState;

        return defaultState;
    }

    /**
     * A textColor of -1 means no color was supplied, so the tint is taken from the toolbar theme
     * attribute. If that attribute is absent (0), the current iconTintColor is kept. The tint is
     * then applied to the play/pause icons and the five text views; any view not in the layout is
     * skipped.
     */
    private void applyColorTheme(int textColor) {

        if (textColor == -1) {
            // Resolve the tint color from the toolbar theme
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Builds a Theme from the toolbar theme resource and reads its text color, which
                // becomes the tint for icons and text on the controls.
                int backgroundColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, theme));
                textColor = backgroundColor;
                iconTintColor = textColor;
            }
        }
        else
            iconTintColor = textColor;

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces the icon's colors with the tint while keeping its alpha shape.
        if (playImageView != null)
            playImageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(iconTintColor);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(iconTintColor);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(iconTintColor);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null)
            trackTextView.setTextColor(iconTintColor);

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(iconTintColor);
    }

    /**
     * Runs when the playback service binds and decides whose playlist wins: this screen's or the
     * one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service; if get() yields null the connection
            // is ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;

            // Syncs the seek bar, times and play/pause buttons with the service as soon as it is
            // available.
            refreshSeekBarState();

            if (playlist != null) {

                Playlist oldPlaylist = audioService.getPlaylist();

                // The service has nothing loaded, so it takes this screen's playlist, and player
                // type 2 is set alongside it as in every other hand-off here.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                }
                else if (oldPlaylist.playerState != AudioService.PlayerState.Preparing &&
                         oldPlaylist.playerState != AudioService.PlayerState.Playing &&
                         oldPlaylist.playerState != AudioService.PlayerState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
                // go-to-current-track item with the service now known.
                supportInvalidateOptionsMenu();

                // If the shown track is paused in the service, show the paused state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem()))
                        startBlink();
                }
            }
            else {
                // If no playlist was passed in, get the playlist from the service
                Playlist oldPlaylist = audioService.getPlaylist();

                // Only a non-empty playlist that the service is playing with player type 2 is
                // considered.
                if (oldPlaylist != null && oldPlaylist.size() > 0 && audioService.getPlayerType() == 2) {

                    // Only use the playlist if it belongs to this activity
                    String className = getClass().getName();
                    // The service's playlist belongs to this screen when its id starts with this
                    // class's name followed by "/", or when this class's name contains the
                    // playlist name.
                    if ((oldPlaylist.id != null && oldPlaylist.id.startsWith(className + "/")) || className.contains(oldPlaylist.name)) {
                        playlist = oldPlaylist;
                        // Shows whichever track the service's playlist marks as current, which
                        // also sets trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the reference so every null check treats the player as unavailable.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds; loads the cache files, then shows the shown track's
     * status, saved position and download menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // The bound flag is set even if the reference is null; all uses still check
            // audioCacheService itself.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Tell the audio cache service to load the audio cache file.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22045_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Status text for the shown track now that its cache state can be read.
                        updateCacheStatus(item.uri);

                        boolean isAudioServiceCurrentMedia = false;

                        // When the player is on this exact track, its live position owns the seek
                        // bar; otherwise the position saved in the cache is shown.
                        if (audioService != null)
                            isAudioServiceCurrentMedia = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                         audioService.currentTrackIndex == trackIndex;

                        if (!isAudioServiceCurrentMedia) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depend on the cache service, so they
                    // are recomputed on connect.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Fixed type name reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the activity title string resource.
        return getString(R.string.Podcast22045_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False tells the base activity not to apply its custom window color here.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is decided by the shared checker for the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before letting the base class handle back.
        finish();
        super.onBackPressed();
    }

    /**
     * False for null or empty names, so an empty getCurrentFile (no item shown) never matches an
     * incoming file name.
     */
    private boolean isCurrentFile(String fileName) {

        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
    }

    /**
     * Handles the context menu items added in onCreateContextMenu, ids 11 to 19; any other id goes
     * to the base class. Items that start playback also send a Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        Intent service;
        boolean analyticsPlayEvent = false;
        switch (itemId) {
            // Download and play: builds an autoplay PendingIntent for this track and passes it
            // with the download so the finished download can start playback.
            case 11: {
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // Fresh request code, passed as the notification id when building the
                        // autoplay intent.
                        int notificationId = RequestCodes.next();

                        PendingIntent intent = com.mivorio.dev278432.app601131.Podcast22045.createAutoplayIntent(this, playlist, trackIndex, audioItem.title, notificationId);

                        // With the cache service bound the call is direct; otherwise a DOWNLOAD
                        // intent carries the uri, the autoplay flag and the PendingIntent, and
                        // starting the service delivers it.
                        if (audioCacheService != null)
                            audioCacheService.download(getCurrentFile(), false, true, intent);
                        else {
                            // Send intent to the AudioCacheService for the download
                            service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            service.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", intent);
                            startService(service);
                        }
                        analyticsPlayEvent = true;
                    }
                }
                break;
            }
            // Plain download with autoplay off, either directly or through a DOWNLOAD intent.
            case 12:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    // Send intent to the AudioCacheService for the download
                    service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    service.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(service);
                }
                break;
            // Cancel works only while the cache service is bound; there is no intent fallback.
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                break;
            // Streams even when the preference says download.
            case 14:
                // Stream the podcast
                startPlayback(PlaybackMode.STREAM);
                analyticsPlayEvent = true;
                break;
            // Plays according to the preference loaded in onStart.
            case 15:
                // Play the podcast based on the preference setting
                startPlayback(playMode);
                analyticsPlayEvent = true;
                break;
            // Pauses only when the service is on this exact track, so another track is never
            // paused from here.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            // Stop applies when the service holds this playlist, even if it is on another track of
            // it.
            case 17:
                if (isCurrentPlaylistActive()) {
                    // Send intent to the AudioService to stop the player
                    service = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(service);
                }
                break;
            // Rewind moves the player to 0, saves 0 as the resume position of the playlist's
            // current item, and resets the seek bar only when that item is the shown track.
            case 18:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    // Save the current resume position in the cache service
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Delete of the cached file, directly or through a DELETE intent when unbound.
            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentFile());
                else {
                    // Send intent to the AudioCacheService for the delete
                    service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(service);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only cases 11, 14 and 15 set the flag, so only those send the Play event.
        if (analyticsPlayEvent) {
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22045");
        }

        // Every handled id is reported as consumed, even when its guard skipped the action.
        return true;
    }

    /**
     * Sets up the controls and listeners, resolves the podcast id and restores the shown track
     * index; playlist loading and service binding happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22045_activity_title);

        // Add the music player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated controls keep the ids from their own layout. The
            // play, pause, buttons and seekbar lookups below depend on those ids.
            viewStub.setInflatedId(View.NO_ID);
            View stubViewRef = viewStub.inflate();
            if (stubViewRef == null)
                viewStub.setVisibility(View.GONE);
        }

        // Long-pressing play, pause or the button row opens the context menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null)
            registerForContextMenu(buttonsLayout);

        // Resolves the activity index once, from this podcast's class name.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22045");
        }

        // The restored index is what onStart uses to show the track, since the playlist is loaded
        // there.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent's track index is held in a local that shadows the field; showTrack
                // stores it in the field only when the playlist has that item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast22045_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads a banner ad into the content ad container.
        AdManager.loadBanner(this, adLayout);

        // Make the media volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColorTheme take the tint from the toolbar theme.
        applyColorTheme(-1);
    }


    /**
     * Rebuilt on each long press from current state. Without the cache service or a playlist only
     * the header is set. A downloadable, uncached item gets download, cancel and stream entries;
     * anything else gets play. Pause, stop, rewind and delete follow player and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFile()))  {
                // Download entries need the feature switch and a status that is not queued,
                // downloading, downloaded or playing.
                if (downloadFeatureEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadingOrQueued(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused
                boolean canStream = false;

                // Example: status NONE or QUEUED offers Stream; STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED hide it.
                CacheState state = audioCacheService != null ? audioCacheService.getStatus(getCurrentFile()) : CacheState.NONE;

                if (state != CacheState.STREAMING &&
                        state != CacheState.DOWNLOADING &&
                        state != CacheState.DOWNLOADED &&
                        state != CacheState.PLAYING &&
                        state != CacheState.PAUSED)
                    canStream = true;

                if (canStream)
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

                // isCurrentTrackActive is true only with a non-null audioService, so the calls
                // after it cannot hit a null service.
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else {
                // Play is offered unless the service is actively playing this track; example:
                // paused on this track still offers Play.
                if (audioService == null || !isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }

            // Only show rewind option if the current position of the media is not at the beginning
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            // Delete is offered only for a file already in the cache.
            if (audioCacheService.isCached(getCurrentFile()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an entry in group 0 with order 0 unless an item with that id is already in the menu.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        // Avoid adding the same item twice
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility is toggled
     * later by onPrepareOptionsMenu and updateDownloadMenuItems.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            // The share item is forced into the toolbar with its share icon; when showShareAction
            // is false it is removed.
            MenuItem miShare = menu.findItem(R.id.share);

            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Passes the inflater and menu to the base class's three-argument overload and returns its
        // result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class runs first, then the banner is loaded into the same container used in
        // onCreate.
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called for a new intent while the activity is reused: setIntent makes later getIntent calls,
     * as in onStart, see it; the playlist is replaced only if the manager has one, and a track is
     * shown only if the intent names one.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {

            setIntent(intent);

            Playlist newPlayList = Podcast22045_PlaylistManager.getCurrentPlaylist();
            if (newPlayList != null)
                playlist = newPlayList;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Handles options menu items; download, delete, cancel, rewind and stop mirror the context
     * menu actions with the same direct-call or intent paths.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        Intent service;

        switch (itemId) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentFile());
                else {
                    // Send intent to the AudioCacheService for the delete
                    service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(service);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    // Send intent to the AudioCacheService for the download
                    service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    service.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            case R.id.goto_current_track:
                // -1 means no message; each failure path below sets a string id.
                int msg = -1;

                if (playlist != null) {
                    // Jumps to the playlist's current track; -1 there means none is current and a
                    // toast says so.
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    else
                        msg = R.string.no_current_track;
                }
                else
                    msg = R.string.error_no_playlist;

                if (msg != -1) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences screen; the chosen play mode is picked up by
                // onStart when this screen returns.
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            case R.id.rewind:
                // Same rewind as context item 18: player to 0, saved progress 0, seek bar reset
                // only for the shown track.
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    // Save the current resume position in the cache service
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds the text "title (artist, album, date) uri", leaving out missing parts.
            // Example: artist A, no album, a parseable pubDate gives "T (A, <short date>) uri". A
            // pubDate that DateParser cannot parse is left out.
            case R.id.share:

                String shareMsg = "";
                String pageTitle = getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        shareMsg = title;

                        Date parsedDate;

                        if (hasArtist || hasAlbum || hasPubDate) {
                            shareMsg += " (";

                            if (hasArtist) {
                                shareMsg += artist;
                                if (hasAlbum)
                                    shareMsg += ", " + album;

                                if (hasPubDate) {
                                    if ((parsedDate = DateParser.parse(pubDate)) != null)
                                        shareMsg += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum) {
                                shareMsg += album;

                                if (hasPubDate) {
                                    if ((parsedDate = DateParser.parse(pubDate)) != null)
                                        shareMsg += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasPubDate) {
                                if ((parsedDate = DateParser.parse(pubDate)) != null)
                                    shareMsg += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            shareMsg += ")";
                        }

                        shareMsg += " ";

                        shareMsg += audioItem.uri;
                    }
                    // Without an item the message stays empty and still replaces the page title.
                    pageTitle = shareMsg;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The built text is inserted into the listening-to string resource and sent as
                // plain text to any app that accepts ACTION_SEND.
                String shareBody = getString(R.string.listening_to, pageTitle);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (isCurrentPlaylistActive()) {
                    // Send intent to the AudioService to stop the player
                    service = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(service);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Go-to-current-track is shown only when the service holds this playlist and that playlist's
     * current track is set and differs from the shown one. Download-related items need the feature
     * switch, the cache service and a playlist; otherwise all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {

                boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                boolean showMenu = currentPlaylistActive && current != -1 && current != trackIndex;

                gotoTrackItem.setVisible(showMenu);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadFeatureEnabled && audioCacheService != null && playlist != null) {

            String currentFile = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Example: a downloadable item not in the cache can show Download (if its status
            // allows) or Cancel (if queued or downloading); once cached only Delete shows.
            boolean hasCachableItem = item != null && item.isDownloadable() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean visible = hasCachableItem && isDownloadable(currentFile);
                downloadItem.setVisible(visible);
            }

            if (cancelDownloadItem != null) {
                boolean visible = hasCachableItem && isDownloadingOrQueued(currentFile);
                cancelDownloadItem.setVisible(visible);
            }

            if (deleteItem != null) {
                boolean visible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The track index is saved under "Track", the key onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        // Save the user's current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: the playlist is loaded and the track shown first, then the preference read,
     * then both services bound, receivers registered and the seek bar synced. Status and progress
     * shown here are refined once the connection callbacks arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {

            // Get the playlist from the PlaylistManager
            playlist = Podcast22045_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Local index shadowing the field; it comes from the saved field if set, otherwise
            // from the intent's TRACK_INDEX extra.
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                // If no track was stored from a prior instance state,
                // check the intent for the TRACK_INDEX extra
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds at most once per start; the flags are reset in onStop.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            // Bind to the playback service
            Intent service = new Intent("com.mivorio.dev278432.app601131.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // The START intent carries player type 2, the same type that this screen checks on
            // state broadcasts.
            service.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheServiceBound && !cacheStartRequested) {

            cacheStartRequested = true;

            // Start cache service here
            Intent service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);

            bindService(service, cacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && audioCacheService != null){
            // Tell the audio cache service to load the audio cache file.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22045_cache.dat");
        }

        // Each receiver is created and registered only if absent, so a repeated onStart does not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Syncs the seek bar with the service if already bound; otherwise it returns early and the
        // connection callback does it.
        refreshSeekBarState();
    }

    /**
     * Saves the cache through the service while the reference is still held, then unbinds both
     * services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding only when bound avoids unbindService on a connection that never completed;
        // resetting the request flag lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next refresh looks the views up again after the activity restarts.
        statusText = null;
        seekBar = null;
    }

    /**
     * -1 means no swatch color, so the backgrounds keep their layout colors; the title color still
     * goes to applyColorTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleColor) {

        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(titleColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the episode layout that holds the controls stub, the texts and the ad
        // container.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives playback broadcasts and updates the controls only for events that concern the shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");

                // A state change counts for this screen only with player type 2, the playlist's
                // current index on the shown track, and the broadcast item being that same track;
                // otherwise the controls are reset.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {

                    // The STATE extra must be a PlayerState name; valueOf throws for null or
                    // unknown names.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);

                    updatePlayPauseButtons(newState == AudioService.PlayerState.Playing);

                    CacheState cacheState;

                    if (newState == AudioService.PlayerState.Playing) {
                        refreshSeekBarState();

                        stopBlink();

                        // Example: playing a downloaded file keeps DOWNLOADED as the status; with
                        // no cache status PLAYING is shown.
                        cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                    }
                    else if (newState == AudioService.PlayerState.Paused) {
                        startBlink();

                        // Paused blinks the current time and shows PAUSED without asking the
                        // cache.
                        cacheState = CacheState.PAUSED;
                    }
                    else if (newState == AudioService.PlayerState.Stopped) {
                        // Stopped resets the position display and shows the cache status, or an
                        // empty text for STOPPED.
                        resetSeekBar();

                        stopBlink();

                        cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                    }
                    else if (newState == AudioService.PlayerState.Preparing) {
                        // While preparing, "buffering" is shown only for downloadable items not
                        // yet in the cache; the return skips the status and menu update below.
                        stopBlink();

                        // If it is cached, don't show the "Buffering" message
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && !(audioCacheService != null && audioCacheService.isCached(item.uri)))
                                setStatusText(getString(R.string.buffering));
                        }

                        return;
                    }
                    else
                        return;

                    showCacheStatus(cacheState);

                    // Playing may make the go-to-current-track item visible.
                    if (newState == AudioService.PlayerState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    // Another track or player is active - reset the controls
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentFile(fileName)) {
                    // Same units as the seek bar maximum, which showTrack sets to durationSeconds
                    // * 1000.
                    int seekProgress = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, seekProgress);
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only when it is playing this playlist.
                int newTrack = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (newTrack != trackIndex && isCurrentPlaylistActive()) {
                    showTrack(newTrack);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the player service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives file download broadcasts and updates the status text, progress bar and menu items
     * for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);

                    // With a known total the text shows "x of y" and the bar is updated; with
                    // totalBytes 0 only the downloaded size is shown.
                    if (totalBytes > 0) {
                        String result = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(result);

                        // Both byte counts pass through the same conversion before reaching the
                        // int-based progress bar.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, e.g. on the last
                            // progress event of a complete download.
                            int visibility = progress < max ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else {
                        String result = TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(result);
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {

                    // A cancelled download shows CANCELLED and hides the bar.
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {

                    String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

                    // A specific error message is preferred over the generic ERROR label.
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    else
                        showCacheStatus(CacheState.ERROR);

                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and keeps the status text and menu items in line with the
     * shown file's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");

                // Reacts only to the two cache files this screen loads in the connection callback
                // and onStart.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast22045_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-in-cache are handled alike: bar hidden, menu updated,
                // status DOWNLOADED stored with the current position.
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {

                    hideDownloadProgress();

                    updateDownloadMenuItems();

                    showCacheStatus(CacheState.DOWNLOADED);

                    // Save the current position and state in the cache service
                    saveCacheState(url, CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    // The "deleted" text is shown first; after 4.5 s it is replaced by the real
                    // state.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the delay, playing or paused on the service wins;
                                // otherwise the cache status is shown.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheState.PAUSED);
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast22045_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // A cancelled cache download shows CANCELLED and refreshes the menu items.
                    showCacheStatus(CacheState.CANCELLED);

                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {

                    String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

                    // As with downloader errors, a message from the broadcast is preferred.
                    if (errorMsg != null && errorMsg.length() > 0)
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    else
                        showCacheStatus(CacheState.ERROR);

                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {

                    String status = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be a CacheState name; valueOf throws for unknown
                        // names.
                        CacheState state = CacheState.valueOf(status);

                        showCacheStatus(state);

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Stores state for url in the cache service, with the player's position when the shown track
     * is active. Example: playing at 42000 stores position and state; with no active track only
     * the state is stored.
     */
    private void saveCacheState(String url, CacheState state) {
        if (url != null && audioCacheService != null && playlist != null) {
            // -1 stands for no audio service on this track, in which case only the status is stored.
            int position = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;

            if (position != -1)
                audioCacheService.setProgress(url, position, state);
            else
                audioCacheService.setStatus(url, state);
        }
    }

    /**
     * Looks up the bar lazily and hides it; used on cancel, error, download done and track
     * changes.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only when one of
     * them actually changed, avoiding a rebuild on every progress broadcast. Cancel here shows
     * only for DOWNLOADING.
     */
    private void updateDownloadMenuItems() {

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasCachableItem = item != null && item.isDownloadable() && !audioCacheService.isCached(currentFile);
            boolean refresh = false;

            if (downloadItem != null) {
                boolean visible = hasCachableItem && isDownloadable(currentFile);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = hasCachableItem && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    refresh = true;
                }
            }

            if (refresh)
                supportInvalidateOptionsMenu();
        }
        else {
            // Hide the download menu items while the audio cache is not available
            boolean refresh = false;

            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refresh = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refresh = true;
                }
            }

            if (refresh)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex; callers that compare names rule out empty ones first.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * True only when the service holds this playlist and is on the shown track; a true result
     * implies audioService is non-null.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Like isCurrentTrackActive but any track of this playlist counts.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache service is unbound; otherwise any status other than queued,
     * downloading, downloaded or playing, e.g. NONE, STREAMING or PAUSED, allows a download.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService ==  null)
            return false;

        CacheState status = audioCacheService.getStatus(fileName);

        return status != CacheState.QUEUED &&
                status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED &&
                status != CacheState.PLAYING;
    }

    /**
     * False when the cache service is unbound; true for queued or downloading.
     */
    private boolean isDownloadingOrQueued(String fileName) {

        if (audioCacheService == null)
            return false;

        CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Makes index the shown track and refreshes the texts, cache status, saved position, duration,
     * menu items and player-driven controls. An index without an item in the playlist changes
     * nothing.
     */
    private void showTrack(int index) {

        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {

                // Set first, since every helper below reads trackIndex through getCurrentFile or
                // the active-track checks.
                trackIndex = index;

                String title = item.title;
                String desc = item.description;
                String artist = "";
                String date = "";

                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(item.pubDate);

                    Date today = new Date();

                    // A parseable date is shown relative to now, e.g. "2 days ago"; otherwise the
                    // raw pubDate string is shown.
                    if (pubDate != null)
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.pubDate;
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null)
                    text.setText(title);

                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: index 0 of 5 items shows "1" of "5".
                    String s = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (text != null) {
                        text.setText(s);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null)
                    text.setText(desc != null ? desc : getString(R.string.no_description));

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                // Artist heading, line and text are shown only for a non-empty artist value.
                boolean hasArtist = artist.length() > 0;
                if (hasArtist) {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateCacheStatus(item.uri);

                String url = item.uri;

                // The progress bar stays visible only while this file is downloading.
                CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;
                if (cacheState != CacheState.DOWNLOADING)
                    hideDownloadProgress();

                restoreProgress(item.uri);

                // Example: 1800 seconds gives a total time text and a seek bar max of 1,800,000.
                if (item.durationSeconds > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));

                    if (getSeekBar() != null)
                        seekBar.setMax(item.durationSeconds * 1000);
                }

                updateGotoTrackItem();

                updateDownloadMenuItems();

                // Applies the service's current state the same way the STATE_CHANGED broadcast
                // does, so switching tracks shows the right buttons and status without waiting for
                // a broadcast.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlayerState playbackState = audioService.getState();

                    if (playbackState == AudioService.PlayerState.Playing) {
                        refreshSeekBarState();

                        stopBlink();

                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlayerState.Paused) {
                        startBlink();

                        showCacheStatus(CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();

                        stopBlink();

                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlayerState.Preparing) {
                        stopBlink();

                        // If it is cached, don't show the "Buffering" message
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                if (!(audioCacheService != null && audioCacheService.isCached(currentItem.uri)))
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                // Analytics category includes the activity name for podcastId; the label is the
                // track title.
                Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
	}


    /**
     * Exactly one of play and pause is visible, and the button row's click listener matches it.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the saved position only when it is above 0; a 0 or missing position leaves the seek
     * bar as it is.
     */
    private void restoreProgress(String url) {

        if (audioCacheService != null) {

            // Restore the saved position
            int position = audioCacheService.getProgress(url);

            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Flips on every blinker run, so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    // Toggles the visibility of the current time text
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {

            if (currentTimeText != null) {

                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Used while paused to show that playback is held.
     */
    private void startBlink() {

        if (statusBlinker != null)
            statusBlinker.start();
    }

    /**
     * Stops blinking and forces the time text visible so it is not left hidden mid-blink.
     */
    private void stopBlink() {

        if (statusBlinker != null && currentTimeText != null) {

            statusBlinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar with the player once per second while playing; it stops rescheduling
     * itself when playback is paused or stopped, the service goes away, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                return;

            boolean currentPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isServiceCurrentMedia = currentPlaylistActive && audioService.currentTrackIndex == trackIndex;

            // Only show the position if the service is playing the shown track
            if (isServiceCurrentMedia) {
                int position = audioService.getCurrentPosition();

                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Looks up the seek bar if needed, then sets it and the time text to 0.
     */
    private void resetSeekBar() {

        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. If the service has the shown track loaded, the bar
     * follows the player (max, position, total) and the update loop starts; otherwise it shows the
     * saved position from the cache. It then installs the drag listener and sets the buttons.
     */
    private void refreshSeekBarState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean currentPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isServiceCurrentMedia = currentPlaylistActive && audioService.currentTrackIndex == trackIndex;

        if (audioService.hasTrack() && isServiceCurrentMedia) {

            // Max comes from the player's duration here, replacing the value showTrack derived
            // from the item's durationSeconds.
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getCurrentPosition();

            if (position > 0) {
                seekBar.setProgress(position);

                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);

                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            // Show the saved position of the shown track

            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && currentItem != null) {

                int position = audioCacheService.getProgress(currentItem.uri);

                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // A user drag seeks the player only when it is on the shown track, but always updates the
        // time text and saves the position, so the next play starts from there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (fromUser && audioService != null) {

                    boolean currentTrackActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean audioServiceCurrentMedia = currentTrackActive && audioService.currentTrackIndex == trackIndex;

                    if (audioServiceCurrentMedia)
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.formatTime(progress));

                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only when the service is playing the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isServiceCurrentMedia);
    }

    /**
     * Does nothing while the cache service is unbound, leaving the text as it is.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void showCacheStatus(CacheState state) {

        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY)
                statusText.setText(state.getLabel(this));
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * Lazy lookup so the setter works after onStop or before the controls are cached.
     */
    private void setCurrentTimeText(String currentTimeTextString) {

        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(currentTimeTextString);
    }

    private void setTotalTimeText(String totalTimeTextString) {

        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(totalTimeTextString);
    }

    private void setStatusText(String statusTextString) {

        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(statusTextString);
    }

    /**
     * Shown when the service holds this playlist and its current track differs from the shown one;
     * the menu is invalidated only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isCurrentPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Used as the SEEK_TO resume point for playback; 0 when the seek bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * Hands this playlist to the service and then picks a path: local or asset files play at once;
     * downloadable, non-live items play from the cache if cached, else stream or download with
     * autoplay as mode says. Other items get no PLAY intent, only the hand-off above.
     */
    private void startPlayback(PlaybackMode mode) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // File has already been downloaded
                if (item.isLocalFile() || item.isAsset()) {
                    // Every PLAY intent carries the track index, player type 2 and the seek bar
                    // position, which is also saved as the resume point.
                    Intent service = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                            getApplicationContext(),
                            AudioService.class);
                    service.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    service.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);

                    // Save the current resume position in the cache service
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPosition);

                    showCacheStatus(CacheState.PLAYING);

                    startAndBindAudio(service);
                } else if (!item.isLiveStream() && item.isDownloadable()) {

                    // Without the cache service a remote episode cannot be checked or downloaded,
                    // so the user is told and nothing starts.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Is the file in the cache?
                    if (audioCacheService.isCached(item.uri)) {
                        Intent service = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                getApplicationContext(),
                                AudioService.class);
                        service.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        service.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);

                        // Save the current resume position in the cache service
                        audioCacheService.setProgress(item.uri, seekPosition);

                        // If the service is still streaming this file, show STREAMING
                        CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;

                        showCacheStatus(state);

                        startAndBindAudio(service);
                    } else {
                        if (mode == PlaybackMode.STREAM) {
                            Intent service = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            service.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);

                            // Save the current resume position in the cache service
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // If the file is local, update the status to PLAYING
                            CacheState state = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING;

                            showCacheStatus(state);

                            startAndBindAudio(service);

                        } else {
                            // Download the file
                            if (isDownloadable(item.uri)) {
                                if (item.uri != null && item.uri.length() > 0) {

                                    if (NetworkState.isAllowed()) {

                                        // Save the current resume position in the cache service
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // A false return from download is reported to the user
                                        // with a toast.
                                        if (!audioCacheService.download(item.uri, false, true, Podcast22045.createAutoplayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the service so it outlives the binding, then binds if not yet bound; when already
     * bound the seek bar is refreshed directly, which also restarts the update loop.
     */
    private void startAndBindAudio(Intent service) {
        startService(service);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(service, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBarState();
        }
    }

    /**
     * Marks the shown file PAUSED in the cache before sending PAUSE, and only when the service is
     * on the shown track.
     */
    private void pausePlayback() {

        if (audioService != null) {

            // Current track is in the current playlist
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                Intent service = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);

                startService(service);
            }
        }
    }

    /**
     * Play button and button-row tap: plays in the preferred mode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            startPlayback(playMode);

            getActivityTitleForAnalytics();

            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22045");
        }
    }

    /**
     * Pause button and button-row tap while playing: pauses the shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            pausePlayback();
        }
    }
}
