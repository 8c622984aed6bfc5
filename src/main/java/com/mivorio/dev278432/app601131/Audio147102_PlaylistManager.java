package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s.
 */
public class Audio147102_PlaylistManager extends IntentService {
    /**
     * Public, and also returned by getActionPrefix, so other components can build or match action
     * names that share this prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Audio147102.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app601131.Audio147102.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * 1000 * 24 * 60 * 60 = 86,400,000 ms. This value is used only when an ACTION_LOAD intent has
     * no EXTRA_MAX_AGE_MILLISECS; createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 24 * 60 * 60;    // 1 day

    /** Parameters for ACTION_LOAD **/

    /** Input filename **/
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";

    /** Maximum age of any cached playlist file to attempt to load (in ms) **/
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /** Parameters for ACTION_EXPAND **/
    /** Resource arrays containing track data **/
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** If true, intent will write out a new cached playlist file at end of successful expansion **/
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Parameters for ACTION_ERROR **/
    /** Current status of playlist operation **/
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";

    /** Parameters for broadcasts **/
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread in onHandleIntent and read in onDestroy on the main thread.
     * setStatus also persists it so the static getters can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty. ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio147102_PlaylistManager() {
        super("Audio147102_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a cached file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio147102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempt to load a playlist from an external file from local cache. Return the playlist in the event of success.
     * On failure, store result in status and return null. If playlist exists but is too old, return null and set status
     * to STALE.
     *
     * @param filename    Name of file in cache directory to load
     * @param maxItemAge  Maximum age of the cached file in ms; no limit if not positive.
     */
    private Playlist loadPlaylist(String filename, long maxItemAge) {
        // Check for cached file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);
                // A read that was cancelled returns null here and leaves the status as the caller
                // set it, LOADING; one that failed without an exception sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageInMilliseconds = loadStart - loader.timestamp;
                    // A negative age means the file's timestamp is later than the load start; that
                    // also counts as stale. Example: with a max age of 86,400,000 ms, a file
                    // 90,000,000 ms old gives STALE.
                    if (maxItemAge > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxItemAge)) {
                        // Cached file is too old, need to reload
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        Playlist playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the playlist is returned, whatever the
                        // caller does next.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it can be called without a running service. A stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS_KEY)) {
                String statusName = prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Attempt to save playlist to the cache directory.
     * @param playlist    Playlist to save.
     * @param filename    Name of file in cache directory to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify anyone interested we've saved the playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String intentFilename, final String intentExistingPlaylistId) {
        // Report on status
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so set the status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (intentFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, intentFilename);
        }
        if (intentExistingPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, intentExistingPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is never marked cancelled here while the status is SAVING, so a save in
        // progress is left to run.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is recorded first so that isLoadingOrExpanding reports true for the whole
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeFilter = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (intentFilename != null && !"".equals(intentFilename)) {

                    Playlist playlist = loadPlaylist(intentFilename, maxAgeFilter);

                    // Bail out if we've been cancelled or loading or expanding was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(intentFilename, null);
                        return;
                    }
                    // Broadcast the loaded playlist
                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the intent is passed to broadcastManager, so receivers
                            // that call getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;    // Save for others to get it
                            broadcastIntent.putExtra(EXTRA_FILENAME, intentFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, intentFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(intentFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // First get the playlist
                Playlist playlist = null;
                Playlist existingPlaylist = currentPlaylist;
                String existingPlaylistId = existingPlaylist != null ? existingPlaylist.id : null;
                // Expansion works only on a playlist already set by a load or by
                // setCurrentPlaylist; with none, it ends with ERROR_EXPANDING.
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Get round ID of resource arrays to load
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if (existingPlaylist != null) {
                    // Expand this playlist with the new resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand the existing playlist
                        builder = new Playlist.PlaylistExpander(existingPlaylist
                                .id, existingPlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander gets only the id and title, so the remaining metadata
                            // is copied over by hand.
                            builder.description = existingPlaylist.description;
                            builder.imageUrl = existingPlaylist.imageUrl;
                            builder.author = existingPlaylist.author;
                            builder.link = existingPlaylist.link;

                            playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Bail out if we've been cancelled
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }
                // Now broadcast the expanded playlist
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is
                    // replaced with the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;    // Save for others to get it
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // First get the playlist
                Playlist existingPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(existingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent runs on the worker thread.
        // Acting here lets a cancel stop the current work instead of waiting behind it in the
        // queue. The volatile fields make the change visible to the worker, and cancelled stays
        // true for the rest of this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any further processing
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
