/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers. onStop saves the cache, then
 * unbinds and unregisters everything, so the service references are normally set only while the
 * activity is started. loadTrack fills the screen for one track index. The play, pause,
 * context-menu and options-menu handlers call the bound services directly, or send them action
 * intents when a service is not bound. Broadcasts from the player, the downloader and the cache
 * update the seek bar, status text, play/pause buttons and menu visibility, and most handlers act
 * only for the episode at trackIndex.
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

import com.mivorio.dev278432.app601131.MivorioActivity.ParentChecker;
import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.util.Date;

public class Podcast22046_Episode extends MivorioActivity {
    /**
     * Static and never reassigned in this class, so it is true for every instance. It gates the
     * download entries of the context menu and all download-related items of the options menu.
     */
    private static boolean downloadsEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks up the podcast's activity index; loadTrack uses it only to
     * build the analytics category.
     */
    int podcastId = -1;
    /**
     * These four references are captured in onCreateOptionsMenu and stay null until the menu is
     * first built, so every visibility update checks them for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Static, so a single checker is shared by all instances; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * True once bindService has been called for the player but before the connection arrives,
     * which stops onStart and startAndBindAudio from binding twice. Only onStop clears it.
     */
    private boolean audioBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Same role as audioBindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested;
    /**
     * Index of the episode shown, or -1 when none is loaded. loadTrack sets it, and
     * onSaveInstanceState stores it under the key Track so a recreated activity reopens the same
     * episode.
     */
    private int trackIndex = -1;
    /**
     * Always true in this class, so onCreateOptionsMenu keeps the share item and shows it as an
     * action.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced from the podcast preferences on every onStart. The play
     * button and the Play context entry pass it to startPlayback.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Created on the activity's thread. It is used only for the delayed status restore after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Toggled by the blinker runnable, so the current-time text alternates between visible and
     * invisible on each run.
     */
    private boolean blinkVisible;
    /**
     * Colour for the play/pause icons and the time and status texts; applyIconColor overwrites it
     * from the theme or from the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Connection to the player service. On connect it reconciles this screen's playlist with the
     * one the service holds, so both work on a single playlist object where possible.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder carries a reference to the service. If that reference is already cleared,
            // the callback returns early and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Called before the playlist is reconciled, so the seek bar shows the service's live
            // position, or the cached one, as soon as the binding exists.
            refreshProgress();
            if (playlist != null) {
                Playlist serviceLst = audioService.getPlaylist();
                // An absent or empty service playlist is simply replaced. Player type 2 is the
                // same value this screen sends in every PLAYER_TYPE extra, and the broadcast
                // receiver uses it to recognise its own playback.
                if (serviceLst == null || serviceLst.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(serviceLst)) {
                        // Taking the service's own instance means the current index and player
                        // state read later are the live ones, not a stale copy.
                        playlist = serviceLst;
                    } else {
                        PlayerState state = serviceLst.playerState;
                        // A different playlist is swapped in only when the service is not
                        // preparing, playing or paused. Opening this screen therefore does not cut
                        // off a playlist that is already in use.
                        if (state != PlayerState.Preparing && state != PlayerState.Playing && state != PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The go-to-current-track item depends on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on this very episode, the current-time text stops
                    // blinking.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        PlayerState state = audioService.getState();
                        if (state == PlayerState.Paused) {
                            AudioItem items = playlist.getCurrentItem();
                            if (items != null && items.isSameTrack(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // this activity class started it. That is either a playlist id that starts with the class name or a
                // class name that contains the playlist name. The service's current track is then
                // shown.
                Playlist serviceLst = audioService.getPlaylist();
                if (serviceLst != null && serviceLst.size() > 0 && audioService.getPlayerType() == 2) {
                    String expectedActivity = Podcast22046_Episode.this.getClass().getName();
                    // Example: if this class's name is X, a playlist id of X/feed matches the
                    // first test. A playlist whose name appears anywhere inside X matches the
                    // second test.
                    if ((serviceLst.id != null && serviceLst.id.startsWith(expectedActivity + "/")) || expectedActivity.contains(serviceLst.name)) {
                        playlist = serviceLst;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service connection is lost unexpectedly. onStop
            // clears these same fields itself after unbindService.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to the cache service. On connect it selects this podcast's cache file and then
     * syncs the status text, seek bar and download menu for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before the reference is checked, so even a cleared reference counts as
            // bound and onStop will still unbind it.
            cacheServiceBound = true;
            if (cacheService != null) {
                // The shared cache file is loaded and merged first, then this podcast's file is
                // made current. onStart repeats the same two calls when the service is already
                // bound.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast22046_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        // The saved cache position is restored only when the player is not on this
                        // exact track. Otherwise refreshProgress has already shown the live
                        // position.
                        if (!isCurrentFile) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Looks the bar up lazily because onStop sets seekBar to null. The next call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false
     * whenever the cache service is unbound. For example, PAUSED or NONE allow a download, while
     * DOWNLOADING does not.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(uri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING. It decides whether a cancel entry is offered.
     */
    private boolean isQueued(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Resolves the URI of the episode at trackIndex, or an empty string when there is no playlist
     * or no item at that index.
     */
    private String getCurrentFile() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * True when the player service holds the same playlist as this screen, whatever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be positioned on the track shown here.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Rejects null and empty names, so the empty result of getCurrentFile never counts as a match.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Falls back to 0 when the bar is absent. The result is sent as the SEEK_TO resume position
     * and stored as cache progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            setStatusIndicator(cacheService.getStatus(uri));
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Acts only when the service is on this episode. The cache status is set to PAUSED before the
     * PAUSE intent goes out, so a status broadcast from the cache shows the right label.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentFile = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isCurrentFile) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent svcIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(svcIntent);
            }
        }
    }

    /**
     * Hands this playlist to the player with autoplay on, then picks a route for the item at
     * trackIndex. A cached remote item, or any remote item in stream mode, is sent as a PLAY
     * intent starting at the seek bar position. A remote item in download mode starts a cache
     * download that reopens this episode. Local, asset, live and non-downloadable items are played
     * directly. If the index is invalid or the item is null, nothing happens.
     */
    private void startPlayback(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item;
            if (audioService != null) {
                // The playlist is set on the service before any intent is sent, so TRACK_INDEX in
                // the intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }
            Intent itemIntent;
            // Remote items that are not live streams but can be downloaded go through the cache
            // rules below. All other items are sent straight to the player.
            if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream() && item.isDownloadable()) {
                if (!item.isLiveStream() && item.isDownloadable()) {
                    CacheState state;
                    boolean isCurrentFile;
                    if (cacheService == null) {
                        // Cache-routed items cannot play without the cache service, so the user
                        // gets an error toast and playback does not start.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A cached copy is always played, whatever the mode, and the start position is
                    // also written to the cache so it survives this screen.
                    if (cacheService.isCached(item.uri)) {
                        itemIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int resumePos = getSeekPosition();
                        itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", resumePos);
                        cacheService.setProgress(item.uri, resumePos);
                        state = CacheState.PLAYING;
                        if (audioService != null) {
                            isCurrentFile = isCurrentFile(audioService.getCurrentItem().uri);
                            // If the service is already streaming this same file, the status says
                            // STREAMING instead of PLAYING.
                            if (isCurrentFile && audioService.isStreaming()) {
                                state = CacheState.STREAMING;
                            }
                        }
                        setStatusIndicator(state);
                        startAndBindAudio(itemIntent);
                        return;
                    }
                    // Stream mode plays the remote URI without waiting for a download.
                    if (mode == PlaybackMode.STREAM) {
                        itemIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int resumePos = getSeekPosition();
                        itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", resumePos);
                        cacheService.setProgress(item.uri, resumePos);
                        state = CacheState.STREAMING;
                        if (audioService != null) {
                            isCurrentFile = isCurrentFile(audioService.getCurrentItem().uri);
                            // The opposite case: if the service is already playing the cached copy
                            // of this file, the status shows PLAYING.
                            if (isCurrentFile && audioService.isPlayingCachedFile()) {
                                state = CacheState.PLAYING;
                            }
                        }
                        setStatusIndicator(state);
                        startAndBindAudio(itemIntent);
                        return;
                    } else if (isDownloadable(item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            // Without available storage there is nowhere to cache the file, so
                            // only a toast is shown.
                            if (NetworkState.isStorageAvailable()) {
                                cacheService.setProgress(item.uri, getSeekPosition());
                                // The pending intent built for this playlist, track index and
                                // title is passed with the request. A false return means the
                                // download did not start, and the user sees an error toast.
                                if (!cacheService.download(uri, false, true, Podcast22046.getEpisodePendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        return;
                    }
                }
            } else {
                // Items that bypass the cache are played at once. Their resume position is
                // recorded only if the cache service happens to be bound.
                itemIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int resumePos = getSeekPosition();
                itemIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", resumePos);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, resumePos);
                }
                setStatusIndicator(CacheState.PLAYING);
                startAndBindAudio(itemIntent);
            }
        }
    }

    /**
     * The service is started before it is bound, so it keeps running as a started service after
     * this activity unbinds. bindService is called only once per start cycle; when already bound,
     * the seek bar is refreshed instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * Adds the entry only when its id is not in the menu yet, so ids already added by the
     * superclass or earlier in the same pass are not duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResourceId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringResourceId);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent is reachable, passing the material key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22046_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handler, so pressing back always closes this
        // screen.
        finish();
        super.onBackPressed();
    }

    /**
     * The item is shown when the service holds this playlist, a track is loaded, and the
     * playlist's current index is a different track. The menu is rebuilt only when the visibility
     * actually changes.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            boolean current = goToCurrentItem.isVisible();
            boolean value = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if (current != value) {
                goToCurrentItem.setVisible(value);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown episode.
     * With no cache service or no playlist, all three are hidden. Like updateGoToCurrentItem, it
     * rebuilds the menu only when at least one visibility changed.
     */
    private void updateDownloadMenu() {
        boolean menuUpdated = false;
        boolean canDownload;
        String currentFile;

        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuUpdated = true;
            }
            if (menuUpdated) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        currentFile = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        // Example: a downloadable item that is not cached and whose state is NONE shows Download.
        // The same item in DOWNLOADING hides Download and shows Cancel, because canDownload stays
        // true while isDownloadable turns false.
        canDownload = item != null && item.isDownloadable() && !cacheService.isCached(currentFile);

        if (downloadItem != null) {
            boolean current = downloadItem.isVisible();
            boolean value = canDownload && isDownloadable(currentFile);

            if (current != value) {
                downloadItem.setVisible(value);
                menuUpdated = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean current = cancelDownloadItem.isVisible();
            // Here only the DOWNLOADING state shows the cancel item.
            boolean value = canDownload && cacheService != null && cacheService.getStatus(currentFile) == CacheState.DOWNLOADING;

            if (current != value) {
                cancelDownloadItem.setVisible(value);
                menuUpdated = true;
            }
        }
        if (deleteItem != null) {
            boolean current = deleteItem.isVisible();
            // Delete depends only on whether the file is cached, not on whether the item is
            // downloadable.
            boolean value = cacheService.isCached(getCurrentFile());

            if (current != value) {
                deleteItem.setVisible(value);
                menuUpdated = true;
            }
        }
        if (menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Makes the item at index the shown episode and fills the title, position label, date,
     * description and artist views from it. It then syncs the cache status, saved position,
     * duration and menus, and mirrors the player service's state onto the buttons and status text.
     * An index with no item leaves trackIndex and the screen unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String name = item.title;
                // the artist section stays hidden while no artist is set
                String artist = "";
                String pubDate = item.pubDate;
                String description = item.description;
                String pd = "";

                // Set before any helper runs, because getCurrentFile, the menu updates and the
                // state checks below all read trackIndex.
                trackIndex = index;
                if (pubDate != null && pubDate.length() > 0) {
                    Date d = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (d != null) {
                        // The date is shown relative to now, in minute steps, with
                        // abbreviated units and month. A date that cannot be parsed is shown as
                        // the raw string.
                        pd = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pd = pubDate;
                    }
                }

                TextView title = findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(name);
                }

                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    int count = playlist.size();
                    // The label is one-based. Index 0 in a playlist of 10 formats x_of_y with 1
                    // and 10.
                    String trackLabel = getString(R.string.x_of_y,
                            trackIndex + 1,
                            count
                    );
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView pubDateText = findViewById(R.id.date_text);
                // pd stays empty when there is no publication date, and then the date view is
                // hidden.
                if (pd != null && pd.length() > 0) {
                    if (pubDateText != null) {
                        pubDateText.setText(pd);
                        pubDateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (pubDateText != null) {
                        pubDateText.setVisibility(View.GONE);
                    }
                }

                TextView desc = findViewById(R.id.description_text);
                if (desc != null) {
                    // Only a null description falls back to the no-description string; an empty
                    // description is shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    desc.setText(description);
                }

                TextView artistHead = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateStatusFor(item.uri);
                // The download progress bar stays visible only while the cache reports
                // DOWNLOADING. Without a cache service the state counts as NONE, so the bar is
                // hidden.
                if ((cacheService != null
                        ? cacheService.getStatus(item.uri)
                        : CacheState.NONE) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the cached resume position for this episode. If the saved position is 0,
                // the bar keeps whatever it showed before.
                restoreProgress(item.uri);

                int duration = item.durationSeconds;
                // A duration of 0 or less leaves the total-time text and the bar maximum as they
                // were.
                if (duration > 0) {
                    String durationText = TimeFormatter.formatDuration(duration);
                    setTotalTime(durationText);
                    if (getSeekBar() != null) {
                        // The bar's maximum is 1000 times item.durationSeconds, so a duration of 125
                        // gives 125000. Positions written to the bar elsewhere must use the same
                        // scale.
                        seekBar.setMax(1000 * duration);
                    }
                }
                updateGoToCurrentItem();
                updateDownloadMenu();

                // The buttons and status follow the service's overall state. This block does not
                // check which track the service currently holds.
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    setPlaybackControls(isPlaying);
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        refreshProgress();
                        startBlinking();
                        String file = getCurrentFile();
                        // resolveCacheStatus prefers the cache's own state. If the cache reports
                        // NONE, PLAYING is shown instead.
                        CacheState s = resolveCacheStatus(file, CacheState.PLAYING);
                        setStatusIndicator(s);
                    } else if (state == PlayerState.Paused) {
                        stopBlinking();
                        CacheState s = CacheState.PAUSED;
                        setStatusIndicator(s);
                    } else if (state == PlayerState.Stopped) {
                        // A stopped player resets the position to 0:00 and lets the time text
                        // blink.
                        resetProgress();
                        startBlinking();
                        String file = getCurrentFile();
                        CacheState s = resolveCacheStatus(file, CacheState.STOPPED);
                        setStatusIndicator(s);
                    } else if (state == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem queuedItem = playlist.getItem(trackIndex);
                            // Buffering is shown only for downloadable items that are not cached
                            // yet, because cached files start without network buffering.
                            if (queuedItem != null && queuedItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isCached(queuedItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // Each time a track is shown, a Show Track event is sent. Its category carries the
                // activity name looked up from podcastId, and its label is the episode title.
                Analytics.trackEventWithCategory(
                        "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                        "Show Track",
                        name
                );
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFile();
                CacheState state;
                // The status is read once into state. Streaming is offered only when the file is
                // not already streaming, downloading, downloaded, playing or paused.
                boolean canStream = cacheService != null
                        && (state = cacheService.getStatus(file)) != CacheState.STREAMING
                        && state != CacheState.DOWNLOADING
                        && state != CacheState.DOWNLOADED
                        && state != CacheState.PLAYING
                        && state != CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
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
            // Reads the field directly, so after onStop nulls it no rewind entry appears until the
            // bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast22046.getEpisodePendingIntent(this, playlist, trackIndex, episode.title, requestCode);
                        // With the cache bound, the download is requested directly together with
                        // the autoplay pending intent. Otherwise the same request goes to the
                        // cache service as a DOWNLOAD intent, with the AUTOPLAY flag and the
                        // pending intent as extras.
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                // With no playlist or no item, the entry counts as handled, but nothing is sent
                // and no analytics event is logged.
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                startPlayback(PlaybackMode.STREAM);
                break;
            case 15:
                startPlayback(playerMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // The service seeks its own current track to 0, and the cache progress of the
                    // playlist's current item is cleared. The on-screen bar is reset only when
                    // that track is the one shown here.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                    return true;
                }
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Podcast Episode",
                "Play",
                "Podcast22046");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Calls the superclass overload that takes the inflater, with true as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast22046_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Example: if the service holds this playlist, the current index is 3 and
                // trackIndex is 5, the item is shown. At index 5, or with no current track (-1),
                // it is hidden.
                goToCurrentItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadsEnabled) {
            if (cacheService != null && playlist != null) {
                String file = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);
                boolean canDownload = item != null && item.isDownloadable() && !cacheService.isCached(file);
                if (downloadItem != null) {
                    downloadItem.setVisible(canDownload && isDownloadable(file));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(canDownload && isQueued(file));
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
        boolean handled = true;
        Intent intent;
        String title;

        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    String fromUri = getCurrentFile();
                    cacheService.download(fromUri, false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentFile();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    String fromUri = getCurrentFile();
                    cacheService.cancelDownload(fromUri);
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        // Switches the screen to the track the playlist marks as current. That
                        // track can differ from the one that opened this screen.
                        loadTrack(pos);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.delete:
                if (cacheService != null) {
                    String fromUri = getCurrentFile();
                    cacheService.deleteCache(fromUri);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentFile();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromUri);
                    startService(intent);
                }
                break;
            case R.id.share:
                // The shared text is the episode title, followed by any artist, album and date in
                // parentheses, then the URI. For example, a title T with artist A and album B
                // gives T (A, B, formatted date) uri. With no playlist, the activity title is
                // shared instead.
                String text = "";
                title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasPubDate) {
                            name += " (";
                            if (hasArtist) {
                                name += artist;
                                if (hasAlbum) {
                                    name = name + ", " + album;
                                }
                                if (hasPubDate) {
                                    // A date that cannot be parsed is left out of the text rather
                                    // than shown raw.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    name += album;
                                    if (hasPubDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            name = name + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }
                            if (hasPubDate && !hasArtist && !hasAlbum) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    name += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            name += ")";
                        }
                        name += " ";
                        name += audioItem.uri;
                        text = name;
                    }
                    title = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Whatever text was built is wrapped in the listening_to string and sent as plain
                // text through ACTION_SEND.
                title = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * The bar is looked up again on every call. If this episode is the service's current track,
     * the bar and times come from the live player. Otherwise the position saved in the cache is
     * shown. The drag listener is reinstalled every time, and the buttons show Pause only while
     * this track is playing.
     */
    private void refreshProgress() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentFile = false;
            if (playlist != null) {
                isCurrentFile = playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
            }
            if (audioService.hasTrack() && isCurrentFile) {
                int duration = audioService.getDuration();
                // In this branch, both the maximum and the position come from the service, so they
                // share one scale. That differs from the 1000-times-duration maximum set in
                // loadTrack.
                seekBar.setMax(duration);
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-per-second poll. progressUpdater keeps posting itself only
                    // while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int savedPosition = cacheService.getProgress(item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, the position is zeroed, but the time
                    // text keeps its previous value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentFile) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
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
            setPlaybackControls(audioService.isPlaying() && isCurrentFile);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up, for example by an earlier
     * setCurrentTime, and it forces the text visible when blinking starts.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible using blinkVisible. How
     * often it runs is decided by Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the live position into the bar only when the service is on this episode. It posts
     * itself again while the service is playing. When paused, it updates once and stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null) {
                return;
            }
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentFile = isCurrentPlaylist
                        && audioService.currentTrackIndex == trackIndex;
                if (isCurrentFile) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Zeroes only the position and the time text. The bar maximum and the total time are kept.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast22046_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // A track restored in onCreate takes priority over the TRACK_INDEX in the
                // launching intent.
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The player service is only bound here, not started; it is started later by
            // startAndBindAudio when playback begins. The cache service is both started and bound.
            Intent svcIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            svcIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent svcIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(svcIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client, in addition to creating it on bind.
            bindService(svcIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast22046_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so registrations are balanced.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // The services may not be connected yet at this point. Both connection callbacks refresh
        // the progress again once they arrive.
        refreshProgress();
    }

    @Override
    protected void onStop() {
        // The save is requested while cacheService is still set. It is cleared only further down,
        // after unbinding.
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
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
        // Cached views are dropped so the lazy getters look them up again after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Shows exactly one of play or pause. Tapping the buttons container then triggers the opposite
     * action, for example pause while playing.
     */
    private void setPlaybackControls(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast22046_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id instead of giving it a new one.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on the play button, the pause button or the buttons container opens the
            // same episode context menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22046");
        }
        if (savedInstanceState != null) {
            // The restored trackIndex is what onStart later passes to loadTrack, once the playlist
            // has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22046_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyIconColor take the text colour from the toolbar theme, until a
        // toolbar swatch supplies a colour.
        applyIconColor(-1);
    }

    /**
     * Starts playback in the preferred mode and logs a Play analytics event each time it is
     * tapped.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode",
                    "Play",
                    "Podcast22046");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Only positive saved positions are applied, so a saved 0 leaves the bar where it was.
     */
    private void restoreProgress(String fileName) {
        if (cacheService != null) {
            int savedPos = cacheService.getProgress(fileName);
            if (savedPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPos);
                setCurrentTime(TimeFormatter.formatTime(savedPos));
            }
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

    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * STOPPED and READY clear the status text. Any other state shows its label. The caller must
     * not pass null, because getLabel is called on it.
     */
    private void setStatusIndicator(CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            CharSequence s = "";
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                s = state.getLabel(this);
            }
            statusText.setText(s);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(foreground);
    }

    /**
     * If the colour is -1 and the theme has no toolbar attribute, iconColor keeps its previous
     * value. The icons and texts below are then recoloured with it.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                android.content.res.Resources.Theme colorId = ThemeUtils.createTheme(this, attr);
                color = ThemeUtils.getTextColor(colorId);
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackOfText = findViewById(R.id.track_text);
        if (trackOfText != null) {
            trackOfText.setTextColor(iconColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Each one applies
     * only when its FROM_URI equals the URI of the episode shown here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long received = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0L);
                    String status;
                    // With a known total size, the text shows received bytes out of the total and
                    // the bar shows progress. The bar hides itself once progress reaches its
                    // maximum. With an unknown total, only the received size is shown.
                    if (total > 0) {
                        String s = context.getString(R.string.downloading_x_of_y_bytesize);
                        status = TimeFormatter.formatProgress(context, received, total, s);
                        setStatusMessage(status);
                        int progress = TimeFormatter.toProgressValue(received);
                        int max = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String s = context.getString(R.string.downloading_x_bytesize);
                        status = TimeFormatter.formatSize(context, received, s);
                        setStatusMessage(status);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusIndicator(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the downloader is shown inside the
                        // error_message string. Otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusIndicator(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to player broadcasts. State changes update the screen only for this screen's
         * player type and for the playlist's current item, when that is the episode shown here.
         * Position and track changes keep the bar and the shown episode in step with the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying;
            String action = intent.getAction();
            String position;
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                position = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // All of these must hold. The broadcast comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item is the same track as
                // the playlist's current one.
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameTrack(playlist.getCurrentItem())) {
                    // STATE must be the exact name of a PlayerState constant, because Enum.valueOf
                    // throws for any other name.
                    isPlaying = PlayerState.valueOf(position) == PlayerState.Playing;
                    setPlaybackControls(isPlaying);

                    PlayerState state = PlayerState.valueOf(position);

                    if (state == PlayerState.Playing) {
                        refreshProgress();
                        startBlinking();
                        String file = getCurrentFile();
                        CacheState s = resolveCacheStatus(file, CacheState.PLAYING);
                        setStatusIndicator(s);
                    } else if (state == PlayerState.Paused) {
                        stopBlinking();
                        setStatusIndicator(CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String file = getCurrentFile();
                        CacheState s = resolveCacheStatus(file, CacheState.STOPPED);
                        setStatusIndicator(s);
                    } else if (state == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem queuedItem = playlist.getItem(trackIndex);
                            if (queuedItem != null && queuedItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isCached(queuedItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (PlayerState.valueOf(position) == PlayerState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    // A broadcast for another player type or another track resets this screen to
                    // its idle look: position 0:00, the play button, and blinking time.
                    resetProgress();
                    setPlaybackControls(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                position = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Applies only when FILE equals the URI shown here. The same value is then used as
                // the cache key for the new position.
                if (isCurrentFile(position)) {
                    int progress = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(position, progress);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for this action
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrack = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when the service holds this
                // playlist and the track actually changed.
                if (currentTrack != trackIndex && isPlaylistActive()) {
                    loadTrack(currentTrack);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Any player error sets the ERROR label while the service is bound, without
                // checking which track failed.
                if (audioService != null) {
                    setStatusIndicator(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Example: if the cache reports DOWNLOADED, that is returned. If it reports NONE, or the cache
     * service is unbound, fileState is returned instead.
     */
    private CacheState resolveCacheStatus(String uri, CacheState fileState) {
        CacheState status = CacheState.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        if (status == CacheState.NONE) {
            status = fileState;
        }
        return status;
    }

    /**
     * Handles cache-service broadcasts for the shown episode: load, download, delete, cancel,
     * error and status changes. Each one updates the status text and download menu. Load
     * broadcasts are matched by cache file name; all the others are matched by URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Only the shared cache file and this podcast's file trigger a menu update.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast22046_cache.dat"))) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();

                    // The new status is recorded together with the service's current position when
                    // the service has this episode loaded. Otherwise pos stays -1 and only the status is stored.
                    CacheState status = CacheState.DOWNLOADED;
                    setStatusIndicator(status);
                    if (cacheService != null && playlist != null) {
                        int pos = -1;
                        // A position is available only when the player is on this episode.
                        // Otherwise pos stays -1.
                        if (isCurrentTrackActive()) {
                            pos = audioService.getCurrentPosition();
                        }
                        if (pos != -1) {
                            cacheService.setProgress(uri, pos, status);
                        } else {
                            cacheService.setStatus(uri, status);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The deleted message stays for 4500 ms. After that, the status is rebuilt
                    // from the player state: playing or paused wins, otherwise the cache's status
                    // is used. The download menu is refreshed at the same time.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusIndicator(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusIndicator(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusIndicator(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusIndicator(cacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast22046_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusIndicator(CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusIndicator(CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (status != null) {
                        // STATUS must be the exact name of a CacheState constant, because
                        // Enum.valueOf throws for any other name.
                        CacheState state = CacheState.valueOf(status);
                        setStatusIndicator(state);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }
}
