/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * labels, a status line and download, cancel, delete, rewind, stop and share actions. Two state
 * fields, playlist and trackIndex, drive everything, and getCurrentFile derives the episode URI
 * from them. onStart binds an audio playback service and an audio cache service and registers
 * three local broadcast receivers. Each receiver ignores broadcasts whose file URI is not the
 * shown episode, then refreshes the status text, seek bar and menu items. onStop saves the cache,
 * unbinds both services, unregisters the receivers and drops the cached seek bar and status views,
 * so the next onStart rebuilds everything.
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

public class Podcast22040_Episode extends MivorioActivity
{
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack uses it
     * only to build the analytics category name.
     */
    int podcastId = -1;

    /**
     * Colour for icons and control text. applyToolbarColor overwrites it with either a swatch
     * colour or the toolbar theme's text colour.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1. It then paints the
     * controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Both listeners are created once and reused. updatePlayPauseButtons swaps them on
     * buttonsView, so a tap on the button area always does the opposite of the current play state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Static, so every instance of this screen shares it. When false, the options menu hides
     * download, cancel and delete, and the context menu drops its two download entries.
     */
    private static boolean cacheEnabled = true;

    /**
     * All four options items are captured in onCreateOptionsMenu and stay null until the menu
     * exists. Every updater null-checks them for that reason.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Shared across instances. isParentReachable delegates to it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no episode is shown. showTrack sets it only after it has found a real item, and
     * onCreate restores it from the "Track" entry written in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast22040_PlaylistManager.getLoadedPlaylist. The audio connection may replace
     * it with the service's own instance when both describe the same list, so index and state
     * reads then reflect the service.
     */
    private Playlist playlist;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with an icon. When
     * false, it removes the share item.
     */
    private boolean showShareAction = true;

    /**
     * Bound flags become true only in onServiceConnected. Requested flags are set just before
     * bindService, so a second onStart during a pending bind does not bind again. onStop clears
     * both for each service.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * Null whenever unbound. Nearly every UI helper checks it before reading player state.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * registers only null ones, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Starts as STREAM but is overwritten from PodcastPreferences on every onStart. The play
     * button and context item 15 then use it.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22040_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come straight from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts playback in the stored playMode and logs a "Play" event. Context item 15 does the
     * same thing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Podcast22040");
        }
    }

    /**
     * Pausing only takes effect when the audio service is on this exact track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first because the lookups below need the content view to exist.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22040_activity_title);

        // The controls are inflated lazily from a ViewStub. If inflation yields nothing, the stub
        // is hidden so it takes no space.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlView.setInflatedId(View.NO_ID);
            View inflatedView = controlView.inflate();
            if (inflatedView == null) {
                controlView.setVisibility(View.GONE);
            }
        }

        // The null guards let these fields be set here or later by updatePlayPauseButtons,
        // whichever looks them up first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on the play button, pause button
            // or button area open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The lookup key is this podcast's class name. The result only feeds the analytics label
        // in showTrack.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22040");
        }

        // Bundle.getInt returns 0 when the key is absent. A restored bundle always carries
        // "Track", because onSaveInstanceState writes it. showTrack runs here only if a playlist
        // is already set; otherwise onStart shows the restored index once it loads the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null) {
                if (this.trackIndex != -1) {
                    showTrack(this.trackIndex);
                }
            }
        }

        // Runs only when a playlist exists but no track was restored. It reads the TRACK_INDEX
        // extra, defaulting to -1, and reloads the playlist from the manager before showing that
        // track.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22040_PlaylistManager.getLoadedPlaylist();
                showTrack(position);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front, instead of
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to take the text colour from the toolbar theme, since no
        // swatch colour is known yet.
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The numeric ids match those added in onCreateContextMenu. Every handled id returns true
        // even when its guard fails, so the superclass sees only unknown ids.
        switch (item.getItemId()) {
            case 15: // play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Podcast22040");
                return true;

            case 14: // stream
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Podcast22040");
                return true;

            // When the cache service is bound, it is called directly. Otherwise a DOWNLOAD intent
            // starts it with the same URI and AUTOPLAY false, so the request is not lost while
            // unbound.
            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Needs both a playlist and an item at trackIndex; without them nothing is started,
            // yet the item still counts as handled.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request takes a fresh id from RequestCodes.next,
                        // so its pending intent does not collide with earlier ones.
                        int notifyId = RequestCodes.next();
                        // The pending intent built here plays this playlist at trackIndex once the
                        // download completes. It gets a fresh notification id from RequestCodes.
                        PendingIntent autoplayIntent = Podcast22040.buildPlayIntent(this, playlist, trackIndex, audioItem.title, notifyId);

                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Podcast22040");
                    }
                }
                return true;

            // Cancelling has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Mirrors the download case: a direct call when bound, otherwise a DELETE intent
            // carrying the same FROM_URI extra.
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case 16: // pause
                // Pause applies only when the service is on this exact track. Elsewhere it would
                // pause another episode.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                    return true;
                }
                return true;

            case 17: // stop
                // isPlaylistPlaying only checks that the service holds this playlist. A STOP is
                // therefore sent whenever this list is loaded in the service, whatever track is
                // current.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;

            case 18: // rewind
                // The service seeks to 0, the saved progress of the service's current item is
                // cleared, and the seek bar resets only if that item is the one shown here.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    return true;
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // When the cache service or playlist is missing, the menu gets only its header and no
        // actions.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // This branch covers downloadable items not yet in the cache. The else branch
                // covers cached or non-downloadable items.
                if ((audioItem != null) && audioItem.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
                    if (cacheEnabled) {
                        // Download entries appear only when no download is queued, running or
                        // finished and the file is not playing; see canStartDownload.
                        if (canStartDownload(getCurrentFile())) {

                            addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    if (isDownloadInProgress(getCurrentFile())) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStream;
                    String currentFile = getCurrentFile();
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused. For example, QUEUED or NONE still shows
                    // Stream.
                    CacheItem.CacheState state = (cacheService != null) ? cacheService.getStatus(currentFile) : CacheItem.CacheState.NONE;
                    showStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);

                    if (showStream) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is false when audioService is null, so the && stops
                    // before audioService is dereferenced.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop appears when this track is loaded in the service and is either playing
                    // or paused.
                    if ((isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }

                } else {
                    // With no audio service, isCurrentTrackPlaying is false, so the negated test
                    // holds and Play is always added.
                    if (audioService == null) {
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if ((isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind appears only once the seek bar has moved past 0, from playback or from a
                // restored saved position.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete depends only on the cache state. It can therefore appear for a cached
                // file in either branch above.
                if (cacheService.isCached(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        // Skipping ids that are already present keeps a repeated add from producing duplicate
        // entries.
        MenuItem existing = menu.findItem(itemId);
        if (existing == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept so the prepare and update methods can toggle visibility without
        // searching the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar when the flag is set and removed entirely
        // otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this playlist, has a current index,
        // and that index differs from the shown track. For example, current 3 while showing 1
        // makes it visible.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null) {
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if ((!isCurrentList) || (currentTrack == -1) || (currentTrack == trackIndex)) {
                        gotoCurrentTrackItem.setVisible(false);
                    } else {
                        gotoCurrentTrackItem.setVisible(true);
                    }
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // All three cache items require the cache feature, a bound cache service and a playlist.
        // Delete depends only on the file being cached, while download and cancel also need an
        // uncached downloadable item.
        if (cacheEnabled && (cacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean isDownloadable = false;
            if (audioItem != null) {
                if (audioItem.isDownloadable() && !cacheService.isCached(currentFile)) {
                    isDownloadable = true;
                }
            }

            if (downloadItem != null) {
                // Download shows only when canStartDownload also agrees, so a queued or running
                // download hides it.
                downloadItem.setVisible(isDownloadable && canStartDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                // Cancel shows for QUEUED or DOWNLOADING states, via isDownloadInProgress.
                cancelDownloadItem.setVisible(isDownloadable && isDownloadInProgress(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
            }


        } else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Without a playlist, or when the playlist has no current index, the user gets a
                // toast instead of navigation.
                if (playlist == null) {
                    Toast.makeText(Podcast22040_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                } else {

                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex == -1) {
                        Toast.makeText(Podcast22040_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        // Switches the screen to the playlist's current track without starting
                        // playback.
                        showTrack(currentIndex);
                    }
                }
                return true;

            case R.id.rewind:
                // Same steps as context item 18: seek the service, clear the saved progress, and
                // reset the seek bar only for the playing track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Duplicates context item 12, including the intent fallback when the cache service
                // is unbound.
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.share:
                // Builds text as title, then an optional bracket, then the stream URI. For
                // example, title "Ep 5", artist "A", album "B" and a parseable date give "Ep 5 (A,
                // B, <date>) <uri>", while an empty artist and album with a date give "Ep 5
                // (<date>) <uri>".
                String mediaToShare = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackName = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String streamUri = audioItem.uri;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasPubDate) {
                            trackName += " (";

                            if (hasArtist) {
                                trackName += artist;
                                if (hasAlbum) {
                                    trackName += ", " + album;
                                }
                                if (hasPubDate) {
                                    // A date that DateParser cannot read is left out, but the
                                    // separators already added remain.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackName += album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackName += ")";
                        }
                        mediaToShare = trackName + " ";
                        mediaToShare += streamUri;
                    }
                    // With a playlist, the activity title is replaced by the composed text. The
                    // title is used only when there is no playlist.
                    title = mediaToShare;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is formatted into the listening_to resource and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onStart() {
        // The order matters: load the playlist, show the track, read the play mode, bind both
        // services, register receivers, then refresh the playback views.
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast22040_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int track = -1;
            // A remembered trackIndex wins over the launching intent's TRACK_INDEX, so returning
            // to the screen keeps the episode the user last viewed.
            if (this.trackIndex != -1) {
                track = this.trackIndex;
                showTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // The default mode is re-read on every start, so a preference change takes effect the next
        // time the screen is shown.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is asynchronous. audioService stays null until
        // audioConnection.onServiceConnected runs, and the START action and player type 2 ride
        // along in the binding intent.
        if ((!audioServiceBound) && (!audioBindRequested)) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheServiceBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;

            // The cache service is started before it is bound. A started service keeps running
            // after unbindService until it is stopped, so downloads survive the unbind in onStop.
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast22040_cache.dat");
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app process. Each filter
        // lists the actions its receiver expects.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast22040_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast22040_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // This filter registers DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED
        // and ERROR for the cache receiver.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Podcast22040_Episode.AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }

        // On a first start the service is usually not bound yet, so this only finds the seek bar
        // and returns. The audio connection calls it again once connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // launch intent instead of the original one.
            setIntent(intent);

            // The current playlist is kept when the manager has none loaded. The TRACK_INDEX extra
            // is shown only when present.
            Playlist currentPlaylist = Podcast22040_PlaylistManager.getLoadedPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                showTrack(position);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved first, while cacheService still refers to the bound instance; it is
        // nulled below.
        AudioCacheService.requestSave(this, cacheService);

        // Clearing both the bound and the requested flag lets the next onStart bind again from
        // scratch.
        if (this.audioServiceBound) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        // Receivers are unregistered here, so no broadcast updates views while the screen is
        // stopped.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // Nulling these forces a fresh findViewById on the next use. progressUpdater also stops,
        // because it checks seekBar first.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown track index is stored under "Track", which onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no swatch colour. In that case the controls and header backgrounds keep their
        // current colour, and only the icon colour is applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(toolbarColor);
            }
        }

        // secondaryColor goes through the same rule: -1 means use the toolbar theme's text colour.
        applyToolbarColor(secondaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same content layout that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void applyToolbarColor(int toolbarColor) {
        // A theme attribute of 0 means none was found. toolbarIconColor then keeps its previous
        // value, and the views below are recoloured with it.
        if (toolbarColor == -1) {
            int currentThemeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (currentThemeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, currentThemeResId));
                this.toolbarIconColor = toolbarColor;
            }
        } else {
            this.toolbarIconColor = toolbarColor;
        }

        // These lookups use fresh local views, not the cached fields, so recolouring works before
        // any field has been set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with toolbarIconColor.
            playButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.toolbarIconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.toolbarIconColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.toolbarIconColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.toolbarIconColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.toolbarIconColor);
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds the same playlist, whatever its player state or current
        // track.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrackPlaying() {
        // Adds a match between the service's current track index and the shown trackIndex, so it
        // is true only for this exact episode.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The cache file name that this podcast's cache service connection and the LOADED check use
     * alongside "audio_cache.dat".
     */
    private static final String CACHE_FILE_NAME = "Podcast22040_cache.dat";

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String currentStateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                final int currentPlayerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");

                // Any state change from another player type, another track or an unknown item
                // resets the controls to idle. For example, while showing track 2 with the service
                // on track 4, the seek bar goes to 0 and the play button shows.
                if ((currentPlayerType != 2) ||
                        ((playlist == null) || (currentItem == null)) || (playlist.getCurrentIndex() != trackIndex) || (!currentItem.isSameTrack(playlist.getCurrentItem())))
                {
                    // The state change is not about the episode shown here.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // The STATE extra must name a PlayerState constant; Enum.valueOf throws for
                // unknown or null names.
                updatePlayPauseButtons(AudioService.PlayerState.valueOf(currentStateString) == AudioService.PlayerState.Playing);

                if (AudioService.PlayerState.valueOf(currentStateString) == AudioService.PlayerState.Playing) {
                    refreshPlaybackUi();
                    stopBlinking();
                    // The cache status wins unless it is NONE. Only then is the plain PLAYING
                    // label used.
                    CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    updateStatusText(cacheState);
                } else if (AudioService.PlayerState.valueOf(currentStateString) == AudioService.PlayerState.Paused) {
                    // Paused makes the current time label blink until another state stops it.
                    startBlinking();
                    updateStatusText(CacheItem.CacheState.PAUSED);
                } else if (AudioService.PlayerState.valueOf(currentStateString) == AudioService.PlayerState.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    updateStatusText(cacheState);
                } else if (AudioService.PlayerState.valueOf(currentStateString) == AudioService.PlayerState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ((cacheService == null) || (!cacheService.isCached(audioItem.uri)))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Only the Playing state refreshes the go-to-current item.
                if (AudioService.PlayerState.valueOf(currentStateString) == AudioService.PlayerState.Playing) {
                    updateGotoCurrentItem();
                    return;
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(intentAction)) {
                final String fromFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Positions for other files are ignored. A matching position also becomes this
                // file's saved progress in the cache.
                if (isCurrentFile(fromFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The position shares the millisecond scale of the seek bar, whose max
                        // showTrack sets to 1000 times durationSeconds.
                        seekBar.setProgress(position);
                        String currentTimeString = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTimeString);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fromFile, position);
                    }
                }
                return;
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Nothing to update here.
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // The screen follows the service to its new track only while the service plays
                // this playlist. A broadcast without a TRACK_INDEX extra gives -1, which showTrack
                // ignores because no item exists there.
                final int track = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (track != trackIndex && isPlaylistPlaying()) {
                    showTrack(track);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(intentAction)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);

                    // A total of 0 or less means the size is unknown. Then only the byte count is
                    // shown, and the progress bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are converted with the same helper, so progress and max
                        // stay on one scale. updateDownloadProgress hides the bar once progress
                        // reaches max.
                        updateDownloadProgress(TimeFormatter.toProgressValue(bytesDownloaded), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menu visibility is rechecked on every event, but the menu is invalidated
                    // only when a visibility actually changes.
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // A non-empty message from the downloader replaces the generic error
                        // label.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            // The LOADED branch reacts only to the shared cache file or this podcast's file.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE_NAME)) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    saveProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String statusMessage = context.getString(R.string.status_deleted);
                    setStatusMessage(statusMessage);

                    // The deleted message stays for 4500 ms. Then the runnable recomputes the
                    // status from whichever services are still bound at that moment, preferring
                    // playing or paused over the cache status.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears immediately, independent of the delayed status refresh.
                    Toast.makeText(Podcast22040_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                final String fileUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFile())) {
                        String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                        if (stateString != null) {
                            CacheItem.CacheState currentState = CacheItem.CacheState.valueOf(stateString);
                            updateStatusText(currentState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's view of the file, falling back to serviceState when the cache says NONE
     * or is unbound. For example, a DOWNLOADED file that is playing reports DOWNLOADED, while an
     * uncached stream reports PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String key, CacheItem.CacheState serviceState) {
        CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(key) : CacheItem.CacheState.NONE;

        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = serviceState;
        }
        return cacheState;
    }

    /**
     * The current time label is forced visible on stop, so blinking never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeText != null) {
                blinkController.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Starts false, so the first tick hides the label and the next shows it again.
     */
    private boolean blinkVisible;
    // Toggles the current time text on every tick while blinking.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If the service reference is null, the connection is ignored and audioServiceBound
            // stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            refreshPlaybackUi();

            // An empty service takes this playlist and player type 2. The same list is adopted
            // from the service so indexes and state agree. A different list replaces the service's
            // only when it is not preparing, playing or paused.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    boolean sameList = playlist.isSamePlaylist(serviceList);
                    if (sameList) {
                        playlist = serviceList;
                    } else {
                        if ((serviceList.playerState == AudioService.PlayerState.Preparing) ||
                                (serviceList.playerState == AudioService.PlayerState.Playing) ||
                                (serviceList.playerState == AudioService.PlayerState.Paused)) {
                            //Don't interrupt playback.
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The options menu is rebuilt because go-to-current and stop depend on the
                // playlist the service now holds.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Reattaching to a paused service on this track restarts the blink, since the
                    // paused state broadcast may have arrived while unbound.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isSameTrack(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
                return;
            }
            // Without a local playlist, the screen adopts the service's non-empty type 2 playlist
            // when its id starts with this class name plus "/" or when this class name contains
            // its name, then shows its current track.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String podcastActivityClassName = Podcast22040_Episode.this.getClass().getName();
                        if ((serviceList.id != null && serviceList.id.startsWith(podcastActivityClassName + "/")) || (podcastActivityClassName.contains(serviceList.name))) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and the service are cleared. The requested flag is reset only in
            // onStop.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The bound flag is set even when the reference yields null. The cache work below then
            // runs only for a real service.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // The shared "audio_cache.dat" is merged first, then this podcast's file is made
                // current, matching the order used in onStart.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent(CACHE_FILE_NAME);

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFromCache(audioItem.uri);
                        boolean isCurrentPlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentTrack = (isCurrentPlaylist && (audioService.currentTrackIndex == trackIndex));

                        // The saved position is restored only when the service is not on this
                        // track. Otherwise the live position comes from refreshPlaybackUi and
                        // progressUpdater.
                        if (!isCurrentTrack) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar hides itself once complete. For example, 500 of 1000 stays visible, while
            // 1000 of 1000 is gone.
            downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateDownloadMenuItems() {
        // pendingUpdate collects whether any item changed, so the menu is invalidated once at
        // most, not on every progress broadcast.
        boolean pendingUpdate = false;
        if ((cacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.isDownloadable() && !cacheService.isCached(currentFile)) {
                    isDownloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean currentDownloadItemVisible = downloadItem.isVisible();

                boolean forceDownloadItemVisible = false;

                if (isDownloadable) {
                    forceDownloadItemVisible = canStartDownload(currentFile);
                }

                if (currentDownloadItemVisible != forceDownloadItemVisible) {
                    pendingUpdate = true;
                    downloadItem.setVisible(forceDownloadItemVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentCancelDownloadItemVisible = cancelDownloadItem.isVisible();

                boolean forceCancelDownloadItemVisible = false;
                if (isDownloadable) {
                    boolean isCurrentDownloading = false;
                    if (cacheService != null) {
                        // Here only DOWNLOADING counts for the cancel item, while
                        // onPrepareOptionsMenu also counts QUEUED through isDownloadInProgress.
                        isCurrentDownloading = cacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
                    }
                    forceCancelDownloadItemVisible = isCurrentDownloading;
                }
                if (currentCancelDownloadItemVisible != forceCancelDownloadItemVisible) {
                    pendingUpdate = true;
                    cancelDownloadItem.setVisible(forceCancelDownloadItemVisible);
                }
            }

            if (deleteItem != null) {
                boolean currentDeleteItemVisible = deleteItem.isVisible();
                boolean forceDeleteVisible = false;
                // Delete follows the cache state alone, like onPrepareOptionsMenu.
                forceDeleteVisible = cacheService.isCached(getCurrentFile());

                if (currentDeleteItemVisible != forceDeleteVisible) {
                    pendingUpdate = true;
                    deleteItem.setVisible(forceDeleteVisible);
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    pendingUpdate = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    pendingUpdate = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    pendingUpdate = true;
                    deleteItem.setVisible(false);
                }
            }
        }
        if (pendingUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isDownloadInProgress(String uri) {
        // Returns false while unbound, so download-in-progress entries stay hidden until the cache
        // service connects.
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = cacheService.getStatus(uri);
        return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean canStartDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = cacheService.getStatus(uri);
        // Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for
        // example NONE, CANCELLED or ERROR. The result is false while unbound.
        return (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
    }

    private void showTrack(int track) {
        // Nothing changes when the playlist is missing or has no item at the index. trackIndex is
        // set before anything else, so getCurrentFile and every helper below see the new episode.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);

            if (audioItem != null) {
                this.trackIndex = track;
                String trackName = audioItem.title;
                String description = audioItem.description;
                String pubDate = "";
                if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
                    Date date = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        // A parseable date is shown as a relative span at minute resolution with
                        // abbreviated months. An unparseable date is shown as its raw text.
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        pubDate = audioItem.pubDate;
                    }
                }
                String artist = "";

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackName);
                }

                TextView trackIndexText = (TextView) findViewById(R.id.track_text);
                // Update current position text
                int index = this.trackIndex;

                String indexString = null;

                if (index != -1) {
                    if (playlist != null) {
                        // Indexes are zero-based, so index 0 of a 12-item list is formatted with 1
                        // and 12.
                        indexString = getString(R.string.x_of_y, index + 1, playlist.size());
                    }

                    if (trackIndexText != null) {
                        trackIndexText.setText(indexString);
                        trackIndexText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackIndexText != null) {
                        trackIndexText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((pubDate != null) && (pubDate.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Only a null description is replaced by the no_description text. An empty
                    // string is shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                TextView headingTextView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatusFromCache(audioItem.uri);

                CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(audioItem.uri) : CacheItem.CacheState.NONE;
                // The download bar stays only while this file is actually downloading, so
                // switching episodes hides a bar left by another download.
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The max is 1000 times durationSeconds, so 90 seconds gives 90000. With no
                // duration, the previous max remains.
                if (audioItem.durationSeconds > 0) {
                    String totalTimeString = TimeFormatter.formatDuration(audioItem.durationSeconds);
                    setTotalTime(totalTimeString);
                    if (getSeekBar() != null) {
                        seekBar.setMax(1000 * audioItem.durationSeconds);
                    }
                }

                // Restoring happens after the max is set from the item duration above, so the saved
                // millisecond position is applied against this track's range.
                restoreSavedProgress(audioItem.uri);

                updateGotoCurrentItem();
                updateDownloadMenuItems();

                // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so an episode opened
                // mid-playback shows the right buttons, blink and status without waiting for a
                // broadcast.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlayerState state = audioService.getState();

                    if (state == AudioService.PlayerState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(trackIndex);
                            if (preparingItem != null) {
                                if (preparingItem.isDownloadable() && ((cacheService == null) || (!cacheService.isCached(preparingItem.uri)))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The analytics category embeds the activity name resolved from podcastId, and the
                // event label is the track title.
                Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", trackName);
            }
        }
    }

    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentGoToItemVisible = gotoCurrentTrackItem.isVisible();
            // Visible only when the service plays this playlist and its current index differs from
            // the shown track. The menu is invalidated only on a change.
            boolean forceGoToItemVisible = (audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && ((playlist != null) && (playlist.getCurrentIndex() != trackIndex));
            if (currentGoToItemVisible != forceGoToItemVisible) {
                gotoCurrentTrackItem.setVisible(forceGoToItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // A tap anywhere on the button area pauses while playing and plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns "" when no item exists at trackIndex. Every URI comparison in the receivers first
     * rejects empty strings, so "" never matches.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String fileName) {
        // Null or empty names never count as current, even when getCurrentFile is also "".
        return (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFile()));
    }

    private void startPlayback(PlaybackMode playbackMode) {
        if (playlist == null) {
            return;
        }

        // An invalid trackIndex, including -1, aborts before the service's playlist is touched.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra refers
        // to this list, and autoplay is switched on.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local files and assets play directly from the seek bar position, with no cache
            // lookup or network access.
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                // The seek bar progress becomes both the start position and the saved progress. A
                // position the user dragged to while idle is therefore where playback starts.
                int seekPosition = getSeekPosition();

                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);

                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPosition);
                }
                updateStatusText(CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
                return;
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                if (cacheService != null) {
                    if (cacheService.isCached(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                        // Resume from the last saved position.
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);

                        if (cacheService != null) {
                            cacheService.setProgress(item.uri, seekPosition);
                        }

                        // If the service is already streaming this same file, the label stays
                        // STREAMING. Otherwise playing a cached file shows PLAYING.
                        CacheItem.CacheState state = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        updateStatusText(state);

                        startAndBindAudio(intent);
                        return;
                    }

                    // Stream mode plays without caching first. The label shows PLAYING only when
                    // the service is already playing this file from the cache.
                    if (playbackMode == PlaybackMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                        if (cacheService != null) {
                            cacheService.setProgress(item.uri, seekPosition);
                        }

                        CacheItem.CacheState state = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingCachedFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                        updateStatusText(state);

                        startAndBindAudio(intent);
                        return;
                    } else {
                        //Download
                        if (canStartDownload(item.uri)) {
                            String fileName = item.uri;
                            if ((fileName != null) && (fileName.length() > 0)) {
                                // Storage availability is checked before the progress is saved or
                                // a download requested. Without storage, only a toast appears.
                                boolean externalStorageAvailable = NetworkState.isStorageAvailable();
                                if (externalStorageAvailable) {
                                    int seekPosition = getSeekPosition();
                                    cacheService.setProgress(item.uri, seekPosition);
                                    // Here autoplay true and the play intent are passed, where the plain download actions pass
                                    // false along with AUTOPLAY false. A false result means the
                                    // cache service refused the download.
                                    boolean downloadStarted = cacheService.download(fileName, false, true, Podcast22040.buildPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                    if (!downloadStarted) {
                                        Toast.makeText(Podcast22040_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast22040_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Non-local items need the cache service for every path. While it is unbound
                    // the user sees an error, and nothing plays.
                    Toast.makeText(Podcast22040_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            // Acts only when the service is on this playlist and track, so it cannot pause another
            // episode.
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                if (cacheService != null) {
                    String currentFile = getCurrentFile();
                    // The cache is marked PAUSED before the PAUSE intent, so the status is already
                    // recorded when the service's state broadcast arrives.
                    cacheService.setStatus(currentFile, CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void startAndBindAudio(Intent intent) {
        // The service is started before binding, so it keeps running after onStop unbinds. When
        // already bound, only the playback views are refreshed.
        startService(intent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;
        if (audioService == null) return;

        boolean isSameList = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isSameIndex = isSameList && (audioService.currentTrackIndex == trackIndex);

        // Live values are used only when the service has a track and it is this one. Otherwise the
        // cache's saved position is shown.
        if (audioService.hasTrack() && isSameIndex) {
            seekBar.setMax(audioService.getDuration());

            int position = -1;
            position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int queuedUpTime = audioService.getDuration();
            if (queuedUpTime > 0) {
                setTotalTime(TimeFormatter.formatTime(queuedUpTime));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // The one-second updater starts only while playing. It reposts itself until
                // playback stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Show the saved position for cached items.
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if ((cacheService != null) && (item != null)) {
                int savedPosition = cacheService.getProgress(item.uri);
                // A saved position of 0 or less shows 0:00. Without a cache service or item, the
                // progress is reset but the time label is left unchanged.
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatTime(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags seek the service only when it is on this track. In every case, the new
                // position is shown and saved as this file's progress, and startPlayback later
                // starts from it.
                if (fromUser && (audioService != null)) {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));

                    //Save new progress position.
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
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

        // Pause shows only when the service is playing this exact track. Any other track playing
        // leaves Play visible.
        if ((audioService != null) && (audioService.isPlaying()) && isSameIndex) {
            updatePlayPauseButtons(true);
        } else {
            updatePlayPauseButtons(false);
        }
    }

    private SeekBar getSeekBar() {
        // Cached after the first lookup until onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void updateStatusFromCache(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(uri);
            updateStatusText(cacheState);
        }
    }

    private void updateStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line. Every other state shows its label from
            // CacheState.getLabel.
            if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                String statusText = cacheState.getLabel(this);
                setStatusMessage(statusText);
            }
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        // Nothing is written until the status view exists.
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private void restoreSavedProgress(String uri) {
        if (cacheService != null) {
            int savedPosition = cacheService.getProgress(uri);
            // Only positive saved positions are applied. A saved 0 leaves the seek bar as it was.
            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedPosition);
                    String currentTime = TimeFormatter.formatTime(savedPosition);
                    setCurrentTime(currentTime);
                }
            }
        }
    }

    /**
     * Unless the audio service is on this track, only the state is stored and the saved position is
     * left as it was.
     */
    private void saveProgress(String fromFile, CacheItem.CacheState state) {
        int position;

        if (fromFile == null || cacheService == null || playlist == null) {
            return;
        }

        // The live position is read from the service only when it is on this exact track;
        // otherwise -1 means none.
        if (isCurrentTrackPlaying()) {
            position = audioService.getCurrentPosition();
        } else {
            position = -1;
        }

        if (position != -1) {
            cacheService.setProgress(fromFile, position, state);
        } else {
            cacheService.setStatus(fromFile, state);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Runs every second while the service is playing. It stops rescheduling once playback pauses
     * or stops, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isSameList = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isSameIndex = isSameList && (audioService.currentTrackIndex == trackIndex);

                        // Other tracks in the service do not move this seek bar, but the loop
                        // keeps running while the service plays.
                        if (isSameIndex) {
                            int position = audioService.getCurrentPosition();
                            if (position > 0) {
                                // Update progress on progress bar
                                seekBar.setProgress(position);

                                setCurrentTime(TimeFormatter.formatTime(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                }
            }
        }
    };

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            // The time label resets to 0:00 even when no seek bar is found.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private int getSeekPosition() {
        // Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }
}
