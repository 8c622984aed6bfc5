/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * selected by action strings and configured by intent extras. A load reads a file through
 * Playlist.PlaylistLoader, treats it as stale when older than the allowed age, and keeps the
 * result in the static currentPlaylist. An expand builds a fuller playlist from four string-array
 * resources through Playlist.PlaylistExpander and can chain into a save, while a save writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static is* helpers can check progress, and each outcome is sent
 * as a local broadcast. Cancel intents are acted on in onStartCommand, which flags the running
 * loader or expander.
 */
package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio147078_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast string below; getActionPrefix returns it so callers can
     * build the same strings.
     */
    private static final String INTENT_PREFIX = "com.mivorio.dev278432.app601131.Audio147078.PlaylistManager.";

    // Actions handled by this service
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

    // Broadcast intents sent by this service
    private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Parameters to the requests this services handles
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
    /**
     * Extra keys use EXTRA_PREFIX, not INTENT_PREFIX, so senders must use exactly these constants
     * as keys.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Prefs key
    private static final String KEY_CURRENT_STATUS = "STATUS";

    // Prefs file for this service
    private static final String PREFS = "com.mivorio.dev278432.app601131.Audio147078.PlaylistManager";

    /**
     * Static, so a loaded playlist outlives the service instance and is still there for later
     * expand and save intents.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is parsed with
     * valueOf, which throws IllegalArgumentException for a string that names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_CURRENT_STATUS)) {
                final String currentStatus = prefs.getString(
                    KEY_CURRENT_STATUS, PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(currentStatus);
            }
        }
        return returnValue;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * the limit is above zero; a load intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio147078_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio147078_PlaylistManager() {
        super("Audio147078_PlaylistManager");
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null unless the file was read. Status then ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist inputPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the file's age is measured from when this load started.
                final long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);

                // Returns null; only a failure changes the status. onHandleIntent then reads
                // isCancelled() as a cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return inputPlaylist;
                }

                boolean tooOld = false;
                final long lastModified = loader.timestamp;
                final long ageMillis = nowMillis - lastModified;
                // Example: with a one-day limit of 86,400,000 ms, a file last modified 90,000,000
                // ms ago is STALE, and a timestamp 5,000 ms in the future (age -5,000) is STALE
                // too; a limit of 0 or below accepts any age.
                if (maxAgeMillis > 0) {
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        // Too old! Or clock back in time!
                        tooOld = true;
                    }
                }
                if (tooOld) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set only after readPlaylist returns, so an IOException while
                    // reading ends in ERROR_LOADING through the catch below. AudioService is told
                    // about the playlist before onHandleIntent stores it and broadcasts.
                    inputPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(inputPlaylist);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return inputPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent, so every broadcast path has a
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the playlist being written, so it is left running. Otherwise
        // a running or pending loader is marked cancelled and the expander is cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A cancel that arrives through
                    // onStartCommand after the file was read still discards the playlist and
                    // reports CANCELLED_LOADING.
                    if (cancelRequested
                        || loader != null && loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds; failed or
                            // cancelled loads leave the earlier playlist in place.
                            currentPlaylist = loaded;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loaded.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set in
                        // loadPlaylist, so receivers learn why nothing was loaded.
                        loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadFailedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last successful load or expand stored, so a load has to
                // happen first.
                final Playlist inputPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist outputPlaylist = null;

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = inputPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the extra asks for it. A missing filename (null) passes the
                    // empty-string test; savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // Checked before any resources are read, so a cancel that came in earlier
                    // skips the expansion work entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                inputPlaylist.name);
                            if (expander != null) {
                                // The four arrays come from resource ids passed as extras, and
                                // each missing extra defaults to 0.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Copies the input playlist's description, author, image and link
                                // onto the expander; id and name were passed to its constructor.
                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.author = inputPlaylist.author;
                                playlistExpander.imageUrl = inputPlaylist.imageUrl;
                                playlistExpander.link = inputPlaylist.link;
                                outputPlaylist = playlistExpander
                                    .expand(files, titles, descriptions,
                                        trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled midway is not published
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                outputPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; the status then moves to SAVING,
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(outputPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; if no playlist is held or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job already running instead of waiting behind it. stopSelf then stops the service,
        // and onDestroy cancels again; the cancel intent is still passed to super and reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean playlistSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused with a loader built from the playlist; onDestroy relies
            // on the SAVING status to leave this one alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    playlistSaved = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any IOException from save leaves playlistSaved false, which turns into ERROR_SAVING and
        // an error broadcast carrying the filename.
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            final Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus called from elsewhere right afterwards sees the
     * new value. Blocking here is acceptable because callers run on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_CURRENT_STATUS, status.name());
                edit.commit();
            }
        }
    }
}
