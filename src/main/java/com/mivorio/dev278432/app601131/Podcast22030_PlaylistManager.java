package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background thread and reports the
 * outcome with local broadcasts. Each broadcast about a failure carries the
 * current processing status of the manager, which is also kept in the shared
 * preferences.
 */
public class Podcast22030_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * stays UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22030.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22030.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app601131.Podcast22030.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * These three fields are volatile because onStartCommand and onDestroy run on the main thread,
     * while onHandleIntent runs on the worker thread. The main thread sets the cancel flags, and
     * the worker must see them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // The most recently loaded, expanded or saved playlist.
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the playlist with the given filename, without an age limit.
     */
    static Intent createLoadIntent(Context context, String filenameOrResName) {
        // An explicit intent for this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast22030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameOrResName);
        // An age of 0 turns off the age check in loadPlaylist. Without this extra, the limit is 24
        // hours.
        intent.putExtra(EXTRA_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast22030_PlaylistManager.currentPlaylist = playlist;
    }

    public Podcast22030_PlaylistManager() {
        super("Podcast22030_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading and/or expanding
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes an intent in a worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled one at a time, in arrival order, on a single worker thread.
            if (ACTION_LOAD.equals(action)) {
                // Load an existing playlist identified by the filename
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // When the filename is null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result. A cancelled load therefore
                    // reports CANCELLED_LOADING through broadcastError, not PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast fail and return
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send the broadcast
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store as the current playlist
                            Podcast22030_PlaylistManager.currentPlaylist = playlist;
                            // Put the filename and playlist id in the extras
                            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadCastIntent);
                        }
                    } else {
                        // Send a broadcast so clients know we're not going
                        // to deliver the playlist they've asked for
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Podcast22030_PlaylistManager.currentPlaylist;
                // EXPAND needs a current playlist. Without one, the error broadcast carries
                // neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // In order to send the event when we're done
                    final String playlistId = playlist.id;
                    // Retrieve the parameters for the expand operation
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE, false);
                    Playlist expandedPlaylist;
                    // When already cancelled, no expander is created for this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id and the url of the current playlist
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                // All four resource ids must be supplied. getStringArray throws
                                // Resources.NotFoundException for the default id 0, and nothing
                                // here catches it.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry over the header fields of the current playlist
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after expanding, so a cancel that arrives during expansion wins over
                    // a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Broadcast cancelled expand fail and return
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send the broadcast
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store as the current playlist
                            Podcast22030_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // Put the playlist id in the extras
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Save now if asked to
                        if (saveAfterExpand) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast. Clients therefore get PLAYLIST_EXPANDED before
                            // PLAYLIST_SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the specified file
                setStatus(PlaylistStatus.SAVING);
                // Get playlist and filename
                Playlist playlist = Podcast22030_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded, expanded or set yet, the playlist is null and this
                // ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Receive a request to cancel
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued. Because of
                // that, a cancel reaches a load or expand that is already running instead of
                // waiting behind it. The flag is never reset, so any later LOAD or EXPAND handled
                // by this instance reports as cancelled.
                cancelled = true;
                // Cancel loading and expanding
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even when other intents are
                // still queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the most recently loaded, expanded or saved playlist.
     */
    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return Podcast22030_PlaylistManager.currentPlaylist;
    }

    /**
     * Loads the specified playlist, probably called from a background thread.
     *
     * @param filename           The name of the playlist to load
     * @param maxAgeMilliseconds If greater than zero, a playlist older than this (or with a modification time in the
     *                           future) is treated as stale and null is returned with the status STALE. Zero or less
     *                           disables the age check.
     * @return the loaded playlist, or null; the status tells why nothing was loaded
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // The loader is stored in the field before load() so that a CANCEL or onDestroy can mark
        // it while it is loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Let's note the moment in time we loaded this
                long loadedTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled()) {
                    // Cancelled: no playlist is returned
                } else {
                    if (loader.hasFailed()) {
                        // Failed: no playlist is returned
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        // Example: loadedTime 1,000,000 and lastModified 900,000 give 100,000 ms.
                        // With the one-day limit, that playlist counts as fresh.
                        long freshnessMilliseconds = loadedTime - loader.timestamp;
                        // If we were given a max age, we use it
                        if (maxAgeMilliseconds > 0 && (freshnessMilliseconds < 0 || freshnessMilliseconds > maxAgeMilliseconds)) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Notify the audio service that a new playlist has been loaded
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or this code will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Keep track of the status
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast save fail and return
            broadcastError(filename, null);
        } else {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field. A CANCEL during the save marks this loader, and
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Keep track of the status
                setStatus(PlaylistStatus.SAVED);
                // Broadcast
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                // Keep track of the status
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Broadcast save fail
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the status of the manager in memory and in the shared preferences
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error with the current status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent. Callers must therefore call setStatus
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This gives the same answer as readStatus(cw) == EXPANDING.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for any string that is not a PlaylistStatus
            // name. Only setStatus writes this key, and it always writes status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // The status persists in preferences. If the process ends during an expansion, this can
        // still report EXPANDING later.
        return status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Provides access to the current action prefix in case clients want to filter intents
     */
    @SuppressWarnings("unused")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
