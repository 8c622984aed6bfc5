/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart loads the playlist,
 * shows the selected track, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. The connection callbacks and the receivers
 * push service state into the play and pause buttons, seek bar, time texts, status line, download
 * progress bar and menu item visibility. Play, pause, stop, rewind, download, cancel and delete
 * come from button clicks, the context menu or the options menu. When the cache service is not
 * bound, those actions fall back to start-service intents.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * The episode on screen is playlist.getItem(trackIndex), with -1 meaning none is selected yet.
 * Most view fields are looked up lazily and null-checked because the controls come from a ViewStub
 * inflated in onCreate, and because onStop drops statusText and seekBar so they are found again on
 * the next start.
 */
public class Podcast21674_Episode extends MivorioActivity {
    /**
     * Created with the activity, so it posts to the thread that built the activity. Its only use
     * is the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * -1 marks it as not yet resolved. onCreate fills it once, and showTrack later passes it to
     * AppUtils.getActivityName to build the analytics category.
     */
    int themeResId = -1;
    /**
     * audioBound is true only after onServiceConnected got a non-null service. It returns to false
     * on disconnect or in onStop. audioBindRequested is set as soon as bindService is called, so a
     * repeated onStart cannot bind again while the callback is still pending.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pair of flags for the cache service, except that audioCacheBound is set even when the
     * binder yields no service. Both are reset together in onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Taken from the binder in the connection callbacks and nulled on disconnect and in onStop.
     * Every use must check it for null, because receivers, menus and clicks can run before binding
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop. onStart checks for
     * null before creating one, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cached views. onCreate fills them first, and later the helpers that use them re-find any
     * that are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgressBar;
    /**
     * Starts as the playlist from Podcast21674_PlaylistManager. When the audio service already
     * holds an equal playlist, this field is switched to the service's own instance, so current
     * index and player state read here are the service's live values.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen. It is saved under "Track" and restored in
     * onCreate. showTrack changes it only when the index resolves to an item.
     */
    private int trackIndex = -1;
    /**
     * The mode used by the play button and context item 15. STREAM is only the value until onStart
     * reads the preferred mode from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Last non-white swatch colour. onToolbarSwatchReady uses it for the background of the
     * controls and the header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the texts. applyToolbarColor replaces it either with
     * the toolbar theme's text colour or with the colour it is given.
     */
    private int iconColor = -536870913;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. Otherwise
     * the item is removed from the menu.
     */
    private boolean showShareOption = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu exists,
     * which is why every updater checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static, so it is shared by every instance. It gates the download entries in the context menu
     * and all three cache items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the click handler of
     * controlsView between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Static helper that answers isParentReachable for the "material" back-stack policy.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    /**
     * Flipped on every blinker tick to alternate the current-time text between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Each run sets the current-time visibility from blinkVisible and then inverts the flag. Two
     * consecutive ticks therefore show the text and then hide it, which makes the time flash.
     * Nothing happens until timeCurrentText has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Connection to AudioService. On connect, the activity either hands its playlist to the
     * service or adopts the playlist the service is already playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder. If its reference yields null, the
            // method returns without marking the service bound.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            //now, sync with the service
            updateSeekBar();

            //if we were already playing when starting this activity, then get the info
            //  and display it
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is idle from this screen's point of
                // view, so it takes ours and is tagged with player type 2.
                if (serviceList == null || serviceList.size() == 0) {
                    //service doesn't have a playlist yet, so use our new one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For the same playlist, the activity adopts the service's instance so it sees
                    // the service's current index and state.
                    if (playlist.isSamePlaylist(serviceList)) {
                        //same playlist
                        playlist = serviceList;
                    } else {
                        //different playlist
                        if (serviceList.playerState == AudioService.PlayerState.Preparing ||
                            serviceList.playerState == AudioService.PlayerState.Playing ||
                            serviceList.playerState == AudioService.PlayerState.Paused) {
                            //service using another playlist, so ignore the urge to play this one
                        } else {
                            //service not busy, so tell it to play ours
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The goto-current-track item depends on the bound service, so the options menu is
                // invalidated to re-run onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                // When the service is paused on this very episode, stopBlink is called. It starts
                // the blinker, so the paused position flashes as it does in the receiver's Paused
                // branch.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
                        //this episode is paused in the service
                        stopBlink();
                    }
                }
            } else {
                // This screen was opened without a playlist. It can adopt the one the service is
                // playing, but only for player type 2 and only if the list belongs to this screen.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    //music already playing a track (or an episode); make current
                    if (audioService.getPlayerType() == 2) {
                        String podcastMainClassName = Podcast21674_Episode.this.getClass().getName();
                        // A list matches when its id starts with this class's name plus "/", or
                        // when the class name contains the list's name. For example, an id of this
                        // class's full name followed by "/feed" matches. The service's current
                        // index then becomes the episode shown.
                        if ((serviceList.id != null && serviceList.id.startsWith(podcastMainClassName + "/")) ||
                                podcastMainClassName.contains(serviceList.name)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the reference and the bound flag, so every later use falls back to the paths that
        // assume no service.
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to AudioCacheService. Once it connects, the cache index is loaded and the status,
     * stored position and menu items of the episode are refreshed.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            // Marked bound before the null check. With a null service, the flag is still set, so
            // onStop will unbind.
            audioCacheBound = true;

            if (audioCacheService != null) {
                //load local cache
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast21674_cache.dat");

                if (playlist != null) {
                    //show the cache status of the current track
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);

                        //if the audio service isn't playing this track, then show current
                        // cache position
                        if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                audioService.currentTrackIndex != trackIndex)) {
                            restoreSeekProgress(currentItem.uri);
                        }
                    }
                    // The download, cancel and delete items all depend on the cache service that
                    // has just appeared.
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Re-finds the seek bar whenever the field is null. This covers the first call and the first
     * call after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for the file and uses the given state only when the cache reports
     * NONE or is not bound. For example, a file the cache knows as DOWNLOADED shows DOWNLOADED
     * while playing, and an unknown file shows the fallback PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String itemFile, CacheItem.CacheState state) {
        CacheItem.CacheState cacheState =
                (audioCacheService != null) ?
                        audioCacheService.getStatus(itemFile) :
                        CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = state;
        }
        return cacheState;
    }

    /**
     * Sets iconColor and tints the playback icons and the header texts with it. White means no
     * usable swatch, so the toolbar theme's text colour is used instead. If the theme attribute
     * resolves to 0, the previous iconColor is kept. Any other colour is used as it is.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            //attempt to tint the icons appropriately for the window color; ideally, the swatch will set it
            int themeToolbarResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeToolbarResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeToolbarResId));
            }
        } else {
            //save swatch icon color
            iconColor = color;
        }
        // Local lookups that shadow the fields of the same name. The fields are left as they are,
        // and each missing view is skipped.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with iconColor.
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(iconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * Starts the service first so it keeps running after an unbind, then binds if not already
     * bound. When already bound, the connection callback will not run again, so the seek bar is
     * synced here.
     */
    private void startAndBindAudioService(final Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only when its id is not yet in the menu, so an entry never appears twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int itemStringId) {
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, itemStringId);
        }
    }

    /**
     * Play click: plays the episode in the preferred mode, then logs a play event under the
     * "Podcast Episode" category.
     */
    private class PlayClickListener implements View.OnClickListener {
        public void onClick(View buttonView) {
            playItem(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play",
                    "Podcast21674");
        }
    }

    /**
     * Pause click: pausing happens only when the service is on this episode.
     */
    private class PauseClickListener implements View.OnClickListener {
        public void onClick(View buttonView) {
            pausePlayback();
        }
    }

    /**
     * Reacts to the audio service's local broadcasts: player state, playback position, track
     * change and errors. Each action is handled only when it concerns the episode on screen or the
     * playlist shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                //if user selected an option from menu while service was running elsewhere,
                // then we may need to react to the state change
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");

                // Only state changes for player type 2 count. The playlist's current index must
                // equal trackIndex and the broadcast item must be the same track as the playlist's
                // current item. Any other broadcast falls to the else branch, which shows the
                // episode as idle.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        (playlist.getCurrentIndex() == trackIndex &&
                                currentItem.isSameTrack(playlist.getCurrentItem()))) {
                    //visual indicator
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

                    //if we have new seek bar info, then update it now
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String itemFile = getCurrentUrl();
                        CacheItem.CacheState cacheState =
                                resolveCacheState(itemFile, CacheItem.CacheState.PLAYING);
                        setStatusState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String itemFile = getCurrentUrl();
                        CacheItem.CacheState cacheState =
                                resolveCacheState(itemFile, CacheItem.CacheState.STOPPED);
                        setStatusState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null ||
                                    !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }

                    }

                    // The goto-current-track item is re-evaluated only when playback reaches
                    // Playing.
                    if (AudioService.PlayerState.valueOf(stateName) ==
                                    AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    //not currently playing this item
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the FILE extra equals the on-screen episode's
                // URI. The position is also written to the cache store so a later
                // restoreSeekProgress can resume from it.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentTrack(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    //update seek bar if it is available
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        // getSeekBar has just filled the seekBar field, so the field is used
                        // directly.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    //update cache, if available
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //not currently used
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field. The service's new track is shown only
                // when it differs from the one on screen and the service holds our playlist, so
                // another playlist's track changes never move this screen.
                int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast21674_Episode.this.trackIndex && isPlaylistLoaded()) {
                    showTrack(trackIndex);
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
     * Reacts to the cache service's broadcasts. Apart from LOADED, each action is handled only
     * when its URI extra is non-empty and equals the on-screen episode's URI, so downloads of
     * other episodes leave this screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                //local audio cache index loaded or updated
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Only the two index files this screen loads in the cache connection trigger a
                // menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals
                        ("Podcast21674_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                //update UI to reflect new status
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                // A download in progress for this episode may hide the download item and show
                // cancel.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUrl())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUrl())) {
                    // hide progress message and progress bar
                    hideDownloadProgress();

                    //update UI to reflect new status
                    updateCacheMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    //update cache tracker, if it is available
                    if (audioCacheService != null && playlist != null) {
                        // The value -1 means no live position is available, because the service is
                        // unbound or not on this track. In that case only the state is updated, so
                        // the stored position is not overwritten.
                        int seekPosition = isCurrentTrackActive() ?
                                audioService.getCurrentPosition() : -1;
                        if (seekPosition != -1) {
                            audioCacheService.setProgress(fromUri,
                                    seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                //update UI
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUrl())) {
                    // Shows "deleted" for 4500 ms, then shows the real state again. A playing or
                    // paused service wins; otherwise the cache's status for the episode is used.
                    String deletedMessage = context.getString(R.string.status_deleted);
                    setStatusMessage(deletedMessage);
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            // For example, after a delete with the service
                                            // stopped, the cache typically reports the episode as
                                            // not downloaded, and that label replaces the deleted
                                            // message.
                                            setStatusState(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // A long toast confirms the deletion as well as the status line.
                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast21674_Episode.this, message, Toast
                            .LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUrl())) {
                    //update UI to reflect new status
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUrl())) {
                    //update UI to reflect new status
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown inside the error_message format. An absent
                    // or empty one falls back to the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string
                                .error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                //track status has changed in local audio cache
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentUrl())) {
                    //update UI to reflect new status
                    String status = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be a CacheState constant name; valueOf throws
                        // otherwise. A null status is skipped by the check above.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        setStatusState(cacheState);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the downloader's progress, cancel and error broadcasts for the on-screen episode.
     * It updates the status line, progress bar and menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long currentBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0L);
                    // A total above 0 means the size is known, so the message shows current of
                    // total and the progress bar is driven. A total of 0, which is also the
                    // default when the extra is absent, shows only the bytes received so far.
                    if (totalBytes > 0) {
                        //show download progress
                        String fileSizeFormat = context.getString(R.string
                                .downloading_x_of_y_bytesize);
                        String fileSizeMessage = TimeFormatter.formatProgress(context, currentBytes, totalBytes, fileSizeFormat);
                        setStatusMessage(fileSizeMessage);
                        //update progress bar, if available
                        int progress = TimeFormatter.toProgressValue(currentBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        // The progress bar lives in the inflated controls, so it is looked up on
                        // first use and cached.
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String fileSizeMessage = TimeFormatter.formatSize(context, currentBytes, context
                                .getString(R.string.downloading_x_bytesize));
                        setStatusMessage(fileSizeMessage);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    //update UI to reflect new status
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    //update UI to reflect new status
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    // Same error handling as the cache receiver, plus hiding the progress bar.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string
                                .error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Shows a cache or player state in the status line. STOPPED and READY clear the text, and
     * every other state shows its label from CacheItem.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String statusStr = state.getLabel(this);
                statusText.setText(statusStr);
            }
        }
    }

    /**
     * Starts playback of the on-screen episode. Local files and live streams are played at once.
     * Downloadable remote items are played from the cache if present, streamed in STREAM mode, or
     * queued for download otherwise. Each PLAY intent carries the index, player type 2 and the
     * seek bar position as SEEK_TO, so playback resumes where the bar shows.
     */
    private void playItem(PlaybackMode mode) {
        // Nothing happens without a playlist or with an index it rejects, such as -1.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // A bound service gets our playlist and autoplay before the intent arrives. An unbound
            // service still receives the index in the PLAY intent and is bound by
            // startAndBindAudioService.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // Remote, non-live items go through the cache checks. Local files and live streams
                // skip them and play directly in the else branch.
                if (!track.isLocalFile() && !track.isLiveStream()) {
                    if (!track.isAsset() && track.isDownloadable()) {
                        // Without the cache service it cannot tell whether the file is downloaded,
                        // so only a toast is shown.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        } else if (audioCacheService.isCached(track.uri)) {
                            //file is confirmed downloaded
                            Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                            // The seek bar's progress is the resume point. It is sent as SEEK_TO
                            // and also stored in the cache, so both agree before playback starts.
                            int seekPos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(track.uri, seekPos);

                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                            // The status line reads PLAYING for a cached file, unless the service
                            // is already streaming this same track, in which case it reads
                            // STREAMING until the service switches.
                            if (audioService != null &&
                                    isCurrentTrack(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            setStatusState(status);
                            startAndBindAudioService(playIntent);
                        } else if (mode == PlaybackMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(track.uri, seekPos);
                            CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                            if (audioService != null &&
                                    isCurrentTrack(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingCachedFile()) {
                                status = CacheItem.CacheState.PLAYING;
                            }
                            setStatusState(status);
                            startAndBindAudioService(playIntent);
                        } else {
                            //not yet in cache, so download it
                            if (canStartDownload(track.uri)) {
                                String url = track.uri;
                                if (url != null && url.length() > 0) {
                                    if (NetworkState.isStorageAvailable()) {
                                        int seekPos = getSeekPosition();
                                        audioCacheService.setProgress(track.uri, seekPos);
                                        // download returning false means it could not start, which
                                        // is reported with a toast.
                                        if (!audioCacheService.download(url, false, true, Podcast21674.buildPendingIntent(this,
                                                playlist, trackIndex, track.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string
                                                            .error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string
                                                        .error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //play directly
                    Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, seekPos);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAndBindAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Starts the blinker, which makes the current time flash. It is used when playback is paused.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible. If timeCurrentText has not been found yet,
     * nothing happens.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows either play or pause and points the controls container's click at the matching
     * listener. While playing, tapping the controls pauses; otherwise tapping them plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache service is unbound. Otherwise it returns true unless the file
     * is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, a file with status CANCELLED or
     * ERROR can be downloaded again.
     */
    private boolean canStartDownload(String itemFile) {
        boolean canDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(itemFile);
            canDownload = (status != CacheItem.CacheState.QUEUED) &&
                    (status != CacheItem.CacheState.DOWNLOADING) &&
                    (status != CacheItem.CacheState.DOWNLOADED) &&
                    (status != CacheItem.CacheState.PLAYING);
        }
        return canDownload;
    }

    /**
     * Makes the given playlist index the episode on screen and refreshes every piece of the view
     * from it. That covers text, date, cache status, seek bar, menus and the play and pause state.
     * An index with no item leaves the screen and trackIndex unchanged.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                trackIndex = track;
                final String trackTitle = audioItem.title;
                String description = audioItem.description;

                String dateString = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    // The publication date is shown relative to now, abbreviated, with a
                    // one-minute resolution. A date DateParser cannot read is shown as the raw
                    // text.
                    Date date = DateParser.parse(audioItem.pubDate);
                    Date todayDate = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), todayDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        //unparseable date - make sure it gets shown somehow
                        dateString = audioItem.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackOfText = "";
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: trackIndex 2 in a playlist of 7 passes 3 and 7 to
                    // the x_of_y format.
                    trackOfText = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackOfText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only null falls back to the no_description text; an empty description is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist name is the empty string here, so the else branch runs and the artist
                // heading, line and text are hidden.
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                //get and display current load status
                String itemFile = audioItem.uri;
                refreshCacheStatus(itemFile);

                //hide download status

                CacheItem.CacheState cacheState = (audioCacheService != null) ?
                        audioCacheService.getStatus(itemFile) :
                        CacheItem.CacheState.NONE;
                // The download bar stays only while this episode is downloading, so a bar left
                // from another track disappears.
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                //restore progress bar state so it is based on cache position and total duration
                restoreSeekProgress(itemFile);

                //set up seek bar
                int duration = audioItem.durationSeconds;
                if (duration > 0) {
                    String totalTime = TimeFormatter.formatDuration(duration);
                    setTotalTimeText(totalTime);
                    //duration is in seconds; the seek bar uses milliseconds
                    SeekBar bar = getSeekBar();
                    if (bar != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateCacheMenuItems();

                //adjust play/pause button
                if (audioService != null) {
                    // The button follows the service's overall playing state. The Playing branch
                    // below then calls updateSeekBar, which narrows the button to this track.
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlink();
                        CacheItem.CacheState status =
                                resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        setStatusState(status);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        CacheItem.CacheState status =
                                resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        setStatusState(status);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null ||
                                    !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                //track analytics
                getActivityTitleForAnalytics();
                String playButtonStyle = AppUtils.getActivityName(Podcast21674_Episode.this, themeResId);
                String category = "Podcast (" + playButtonStyle + ")";
                Analytics.trackEventWithCategory(category, "Show Track",
                        trackTitle);

            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equal to ours, whatever track it is
     * on.
     */
    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isDownloadingOrQueued(String itemFile) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(itemFile);
            downloading = (status == CacheItem.CacheState.QUEUED) ||
                    (status == CacheItem.CacheState.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * Like isPlaylistLoaded, but the service's current index must also be the episode on screen.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares against the on-screen episode's URI. Null or empty input is never a match.
     */
    private boolean isCurrentTrack(String itemFile) {
        return itemFile != null && itemFile.length() > 0 &&
                itemFile.equals(getCurrentUrl());
    }

    /**
     * Pauses only when the service holds our playlist and is on this episode. PAUSED is written to
     * the cache before the PAUSE intent is sent, so the stored status does not wait for the
     * service's broadcast.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(playIntent);
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * The seek bar's progress in milliseconds, used as the resume point; 0 when the bar is not
     * found.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        SeekBar bar = getSeekBar();
        if (bar != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its current text.
     */
    private void refreshCacheStatus(String itemFile) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(itemFile);
            setStatusState(cacheState);
        }
    }

    /**
     * URI of the on-screen episode, or "" when there is no playlist or no item at trackIndex. The
     * receivers and isCurrentTrack reject empty strings, so "" never matches a broadcast.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Only a stored position above 0 is applied. A 0 or a missing position leaves the bar and the
     * time text as they are.
     */
    private void restoreSeekProgress(String itemFile) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(itemFile);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    /**
     * The goto item is visible only when the service is bound and holds our playlist, an episode
     * is shown, and the playlist's current index differs from it. For example, a current index of
     * 4 with episode 2 shown makes it visible. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackItem() {
        //update menu before invalidate so we can avoid unnecessary calls to invalidate
        if (gotoCurrentTrackItem != null) {
            boolean oldState = gotoCurrentTrackItem.isVisible();
            boolean newState = false;
            if (audioService != null) {
                //can only show goto menu if
                // ... there is a selected track, and
                // ... the service uses our playlist, and
                // ... the playlist's current track differs from the selected one
                if (trackIndex != -1 && isPlaylistLoaded()) {
                    int activeTrackIndex = -1;
                    if (playlist != null) {
                        activeTrackIndex = playlist.getCurrentIndex();
                    }
                    if (activeTrackIndex != trackIndex) {
                        newState = true;
                    }
                } else {
                    newState = false;
                }
            }
            if (oldState != newState) {
                gotoCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String timeNow) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeNow);
        }
    }

    /**
     * Adjusts the three cache items in place and invalidates the menu once, and only if any of
     * them changed. Unlike onPrepareOptionsMenu, the cancel item here follows the DOWNLOADING
     * status only.
     */
    private void updateCacheMenuItems() {
        boolean visibilityChanged = false;
        if (audioCacheService != null && playlist != null) {
            final String itemFile = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            // The download and cancel items apply only to downloadable items not yet cached, and
            // delete only to cached ones. Without the cache service or a playlist, all three are
            // hidden.
            final boolean fileBased = track != null && track.isDownloadable() &&
                                        !audioCacheService.isCached(itemFile);
            if (downloadItem != null) {
                boolean oldState = downloadItem.isVisible();
                boolean newState = fileBased && canStartDownload(itemFile);
                if (oldState != newState) {
                    downloadItem.setVisible(newState);
                    visibilityChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldState = cancelDownloadItem.isVisible();
                boolean newState =
                        fileBased &&
                        (audioCacheService != null &&
                                audioCacheService.getStatus(itemFile) ==
                                CacheItem.CacheState.DOWNLOADING);
                if (oldState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    visibilityChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean oldState = deleteItem.isVisible();
                boolean newState = track != null && track.isDownloadable() &&
                        audioCacheService.isCached(itemFile);
                if (oldState != newState) {
                    deleteItem.setVisible(newState);
                    visibilityChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                visibilityChanged = true;
            }
        }
        if (visibilityChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the bar and the time text back to zero.
     */
    private void resetSeekBar() {
        SeekBar bar = getSeekBar();
        if (bar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar with the service and attaches the drag listener. It runs only while the
     * view exists and the service is bound. When the service is on this episode, live duration and
     * position are used and the one-second updater starts if playing. Otherwise the position
     * stored in the cache is shown.
     */
    private void updateSeekBar() {
        // The view is always looked up again here rather than through getSeekBar, so a bar
        // re-created after onStop is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex;
            if (audioService.hasTrack() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentTime = audioService.getCurrentPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    String timeNow = TimeFormatter.formatTime(currentTime);
                    setCurrentTimeText(timeNow);
                } else {
                    seekBar.setProgress(0);
                    String timeNow = "0:00";
                    setCurrentTimeText(timeNow);
                }
                int duration = audioService.getDuration();
                String timeTotal = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTimeText(timeTotal);
                // Starts the once-a-second refresh loop. It only runs while the service is
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Another track, or no service track: show the stored resume point for this
                // episode instead.
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    //get cache track position
                    int cacheTrackPosition = audioCacheService.getProgress(audioItem.uri);
                    if (cacheTrackPosition > 0) {
                        seekBar.setProgress(cacheTrackPosition);
                        String timeNow = TimeFormatter.formatTime(cacheTrackPosition);
                        setCurrentTimeText(timeNow);
                    } else {
                        seekBar.setProgress(0);
                        String timeNow = "0:00";
                        setCurrentTimeText(timeNow);
                    }
                } else {
                    // With no cache or no item, the bar goes to 0 while the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on each call. Only user drags act: they seek the
            // service when it is on this episode, and they always update the time text and the
            // stored position. Drags on an idle episode therefore only move its resume point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {}
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = playlist != null &&
                                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                    audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        //update cache tracker, if it is available
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // Pause is shown only when the service is playing this very episode.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Polls the service position into the bar and the time text, once posted by updateSeekBar. It
     * re-posts itself every 1000 ms while playing and stops when playback is paused or stopped,
     * when the service is unbound, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
            public void run() {
                if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = playlist != null &&
                                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int seekPos = audioService.getCurrentPosition();
                        // A position of 0 or less is shown as 0:00.
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

    /**
     * The activity title string reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Parent reachability is decided by the shared helper under the "material" policy.
     */
    @Override
    protected boolean isParentReachable() {
        String backstackPolicy = "material";
        return navigationHelper.isReachable(this, backstackPolicy);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu entries that onCreateContextMenu adds with ids 11 to 19. Every
     * handled id returns true; other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent playIntent;
        switch (item.getItemId()) {
            // 11, download and play: the pending intent built for this playlist and track goes to
            // the cache service. If the service is unbound, a DOWNLOAD intent carries the URI,
            // AUTOPLAY true and the pending intent as AUTOPLAY_INTENT.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // RequestCodes.next supplies a fresh code for each request, passed as the
                        // pending intent's code.
                        int notificationId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast21674.buildPendingIntent(this,
                                playlist, trackIndex, track.title, notificationId);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true,
                                    pendingIntent);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    getCurrentUrl());
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play",
                                "Podcast21674");
                    }
                }
                break;

            // 12, download only: the same path as 11 but without autoplay and without a pending
            // intent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    playIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(playIntent);
                }
                break;

            // 13, cancel: only possible while the cache service is bound. Otherwise the tap does
            // nothing.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;

            // 14 always streams, whatever the preferred mode. 15 plays in the preferred mode. Both
            // log a play event.
            case 14:
                playItem(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play",
                        "Podcast21674");
                break;

            case 15:
                playItem(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play",
                        "Podcast21674");
                break;

            // 16, pause: only when the service is on this episode.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;

            // 17, stop: sent only when the service holds our playlist, so another podcast's
            // playback is never stopped from here.
            case 17:
                if (isPlaylistLoaded()) {
                    playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                break;

            // 18, rewind: seeks the service to 0 and stores 0 for the playlist's current item,
            // which is the service's track and may differ from the one shown. The bar is reset
            // only when the episode on screen is the one playing.
            case 18:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    //update seek bar if it is available and showing the active track
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // 19, delete: done by the cache service, or by a DELETE intent when it is unbound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent deleteIntent =
                            new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Builds the screen: inflates the playback controls, wires the buttons and context menus,
     * restores the saved track index and sets tinting. The playlist and the services are set up
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21674_activity_title);

        //include control panel
        ViewStub vs= (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons get click listeners, and they and the controls container are registered for
        // context menus so a long press opens the playback menu.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        //the theme is needed by the analytics when showing a track
        if (themeResId == -1) {
            themeResId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21674");
        }

        if (icicle != null) {
            // The saved index is restored here. onStart shows it once the playlist has been
            // loaded.
            trackIndex = icicle.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no index, the intent's TRACK_INDEX picks the episode, and the
        // manager's current playlist replaces the field first.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21674_PlaylistManager.getPlaylist();
                showTrack(intentIndex);
            }
        }

        // Loads the banner into the content ad layout. onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //set volume to correct control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //ensure correct tinting on load
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Rebuilds the playback menu on each long press from the live cache and service state. Without
     * a bound cache service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            // For a downloadable episode not yet cached, the entries offered are download, cancel,
            // stream, pause and stop. For anything else the entries are play, pause and stop.
            boolean canDownloadAndPlay =
                    currentTrack != null && currentTrack.isDownloadable() &&
                            !audioCacheService.isCached(getCurrentUrl());
            if (canDownloadAndPlay) {
                //download option
                if (downloadEnabled && canStartDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string
                            .audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadingOrQueued(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 13, R.string
                            .audio_context_menu_cancel_download);
                }
                String itemFile = getCurrentUrl();
                CacheItem.CacheState cacheState =
                        (audioCacheService != null) ?
                                audioCacheService.getStatus(itemFile) :
                                CacheItem.CacheState.NONE;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStreamOption =
                        (cacheState != CacheItem.CacheState.STREAMING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                (cacheState != CacheItem.CacheState.PLAYING) &&
                                (cacheState != CacheItem.CacheState.PAUSED);
                if (showStreamOption) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                //stop option - available while the current track is playing or paused
                if (isCurrentTrackActive() && (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                // With no service, isCurrentTrackActive is false, so the condition short-circuits
                // and only play is added.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    //pause option - only available while the current track is playing
                    if (isCurrentTrackActive() &&
                            audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    //stop option - available while the current track is playing or paused
                    if (isCurrentTrackActive() && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            //rewind option - only while there is a current position
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered only for a file that is actually in the cache.
            if (audioCacheService.isCached(getCurrentUrl())) {
                //delete option - only if there is something to delete
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the goto, download, cancel and delete
     * items for the update helpers. The superclass's three-argument call decides whether the menu
     * is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        //Prepare share icon, if available
        if (showShareOption) {
            // With sharing enabled, the share item is pinned to the action bar and given the share
            // icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            //Put icon in the Action Bar
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            //Remove unwanted menu item (share)
            menu.removeItem(R.id.share);
        }

        boolean isMenuVisible = super.onCreateOptionsMenu(inflater, menu, true);

        return isMenuVisible;
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a relaunch of this activity. The manager's playlist replaces the current one only
     * when it is non-null, and TRACK_INDEX -1 keeps the episode already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        //called when the activity is relaunched with a new intent
        if (intent != null) {
            setIntent(intent);
            Playlist freshPlaylist = Podcast21674_PlaylistManager.getPlaylist();
            if (freshPlaylist != null) {
                playlist = freshPlaylist;
            }
            //show the requested track, if any
            int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentIndex != -1) {
                showTrack(intentIndex);
            }
        }
    }

    /**
     * Handles the options menu: download, preferences, cancel, delete, rewind, stop, goto current
     * track and share. Download and delete fall back to service intents when the cache service is
     * unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent playIntent;
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent =
                            new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent deleteIntent =
                            new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            // Same rewind logic as context item 18.
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    //update seek bar if it is available and showing the active track
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistLoaded()) {
                    playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                return true;
            // Shows the playlist's current track when there is one. A current index of -1 gives
            // the no_current_track toast, and a missing playlist gives error_no_playlist.
            case R.id.goto_current_track:
                int messageIndex = R.string.no_current_track;
                if (playlist != null) {
                    int activeTrack = playlist.getCurrentIndex();
                    if (activeTrack != -1) {
                        showTrack(activeTrack);
                        return true;
                    }
                } else {
                    messageIndex = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageIndex, Toast.LENGTH_LONG).show();
                return true;

            // Shares "listening to" text built from the episode. The title is followed by a
            // bracket of artist, album and date when any of them is set, then a space and the URI.
            case R.id.share:
                // Build message body
                String subject = "";
                // Without a playlist, the window title is shared instead.
                String list_of_episodes_playing_title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String artistName = track.artist;
                        String albumTitle = track.album;
                        String date = track.pubDate;
                        boolean isArtistSet = (artistName != null && artistName.length() > 0);
                        boolean isAlbumSet = (albumTitle != null && albumTitle.length() > 0);
                        boolean isDateSet = (date != null && date.length() > 0);
                        // For example, title T, artist A, no album and a parseable date give "T
                        // (A, " plus the formatted date and ")". With only a date that cannot be
                        // parsed, the bracket stays empty: "T ()".
                        if (isArtistSet || isAlbumSet || isDateSet) {
                            subject = trackTitle + " (";
                            if (isArtistSet) {
                                subject += artistName;
                                if (isAlbumSet) {
                                    subject += ", " + albumTitle;
                                }
                                if (isDateSet) {
                                    Date dateFormat = DateParser.parse(date);
                                    if (dateFormat != null) {
                                        subject += ", " +
                                                DateUtils.formatDateTime(Podcast21674_Episode.this,
                                                        dateFormat.getTime(), DateUtils
                                                                .FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isAlbumSet) {
                                subject += albumTitle;
                                if (isDateSet) {
                                    Date dateFormat = DateParser.parse(date);
                                    if (dateFormat != null) {
                                        subject += ", " +
                                                DateUtils.formatDateTime(Podcast21674_Episode.this,
                                                        dateFormat.getTime(), DateUtils
                                                                .FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isDateSet) {
                                Date dateFormat = DateParser.parse(date);
                                if (dateFormat != null) {
                                    subject += DateUtils.formatDateTime(Podcast21674_Episode.this,
                                            dateFormat.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        } else {
                            subject = trackTitle;
                        }
                        subject += " ";

                        String url = track.uri;
                        subject += url;
                    }
                    list_of_episodes_playing_title = subject;
                }
                // A plain-text ACTION_SEND intent. Its text is the listening_to string wrapped
                // around the subject.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string
                        .listening_to, list_of_episodes_playing_title));
                startActivity(shareIntent);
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
     * Recomputes the goto item and the three cache items every time the menu is prepared. Cancel
     * is visible while the file is queued or downloading. All three cache items are hidden when
     * downloading is disabled, the cache service is unbound or there is no playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                //no playlist or service available, so it will always be hidden
                gotoCurrentTrackItem.setVisible(false);
            } else {
                // The goto item requires the service to hold our playlist with a current index
                // that is not -1 and differs from the episode shown.
                boolean isCurrentTrackLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isCurrentTrackLoaded &&
                        currentTrack != -1 &&
                        currentTrack != trackIndex);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String itemFile = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            final boolean fileBased = track != null && track.isDownloadable() && !audioCacheService.isCached(itemFile);
            if (downloadItem != null) {
                downloadItem.setVisible(fileBased && canStartDownload(itemFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fileBased && isDownloadingOrQueued(itemFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isDownloadable() &&
                        audioCacheService.isCached(getCurrentUrl()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves the episode index under "Track" for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the episode, reads the preferred play mode, binds both
     * services, registers the receivers and syncs the seek bar. Binding is asynchronous, so the
     * connection callbacks finish the sync later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playlist survives stop and start and is loaded from the manager only when still
        // null.
        if (playlist == null) {
            playlist = Podcast21674_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            // A restored or earlier index wins over the intent's TRACK_INDEX; an intent index of
            // -1 leaves nothing shown.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentIndex != -1) {
                        showTrack(intentIndex);
                    }
                }
            }
        }

        //determine playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked because bindService returns before onServiceConnected runs.
        // Checking audioBound alone would let a second onStart in that gap bind twice.
        // BIND_AUTO_CREATE makes binding alone create the service.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev278432.app601131.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev278432.app601131.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives the unbind in onStop
            // until AudioCacheService.requestSave or the service itself ends it.
            startService(startServiceIntent);
            // BIND_IMPORTANT together with BIND_AUTO_CREATE, so the cache connection also creates
            // the service.
            bindService(startServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            //load local cache
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21674_cache.dat");
        }

        //set up broadcast receivers after we have bound to (or restarted) the services
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // If the audio service is not yet bound, this returns at once, and onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Saves the cache, then unbinds both services and unregisters all receivers, resetting the
     * flags that onStart checks. statusText and seekBar are cleared so they are found again on the
     * next start; clearing seekBar also ends the progress loop at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Called before the reference is nulled, so requestSave receives the bound instance, or
        // null if none.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * A non-white swatch colours the controls and the header background. The window colour then
     * sets the icon and text tint; white there selects the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int windowColor) {
        if (swatchColor != Color.WHITE) {
            //tint the controls and header with the toolbar colour
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(windowColor);
    }

    /**
     * Supplies the episode layout, which contains the ViewStub that onCreate fills with the
     * controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
