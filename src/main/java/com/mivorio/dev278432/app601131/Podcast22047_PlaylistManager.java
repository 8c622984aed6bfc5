/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: a load intent reads
 * a playlist file, an expand intent builds a larger playlist from four string-array resources, and
 * a save intent writes the held playlist to a file. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so other components can query progress
 * through readStatus and the is… helpers without binding to the service. Outcomes are reported as
 * local broadcasts carrying a file name, playlist id or status name. The latest loaded or expanded
 * playlist is held in a static field, so a later expand or save intent works on it. A cancel
 * intent is acted on in onStartCommand on the calling thread, while onHandleIntent ignores it.
 */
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

public class Podcast22047_PlaylistManager extends IntentService {

    /**
     * Shared by the action strings and the broadcast strings, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22047.PlaylistManager.";
    /**
     * Preferences file where setStatus stores the status name under the "STATUS" key and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22047.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";

    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // intent extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a service instance; replaced after each successful load or expansion
     * and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true here, by a cancel intent; once set, later load and expand intents
     * handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so a cancel handled on another thread sees the loader or expander the worker is
     * currently using.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;


    public Podcast22047_PlaylistManager() {
        super("Podcast22047_PlaylistManager");
    }

    // create intent to start loading playlist - no maximum age
    static Intent createLoadIntent(final Context c, final String playlistFileName) {
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when the limit is greater than 0.
        Intent intent = new Intent(ACTION_LOAD, null, c, Podcast22047_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist from file.
     *
     * @param playlistFileName The name of the file to load playlist from
     * @param maxAgeMilliSecs  Maximum age of file in milliseconds
     * @return Playlist object (may be null if not fresh or error)
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs) {
        Playlist p = null;
        // load playlist from file
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {

                // Taken before open, so the file's age is measured from the moment the load
                // started.
                long t = System.currentTimeMillis();
                fileLoader.open(this, playlistFileName);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long ageOfFileMilliSecs = t - fileLoader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a file stamped two days
                    // earlier, the age is 172,800,000 ms, so the status becomes STALE and p stays
                    // null; a timestamp in the future gives a negative age and is also treated as
                    // stale.
                    if (maxAgeMilliSecs > 0 && (ageOfFileMilliSecs < 0 || ageOfFileMilliSecs > maxAgeMilliSecs)) {
                        // playlist file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, not found, I/O error, cancel or loader failure.
        return p;
    }

    /**
     * Works from any ContextWrapper, even when the service is not running, and gives UNKNOWN when
     * no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Static method to return the actions prefix for the service
     *
     * @return String containing the actions prefix for the service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static method to set the current loaded playlist that will be re-used if service
     * is restarted without being recreated.
     *
     * @param playlist The loaded playlist
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. On success the status becomes SAVED and
     * a saved broadcast carries the file name. A null playlist, a null or empty name, or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through
            }
        }
        // Both the rejected-input path and the IOException path arrive here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * commit writes synchronously, so the stored status is already current when the broadcast that
     * follows it is sent.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The error broadcast always includes the current status name, so setStatus must be called
     * first; receivers read it to learn which step failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to see whether the worker is busy reading or building a playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // do not cancel the loader while it is saving the file
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null &&
                (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled even while saving, since saving goes through the loader.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default of one day applies when the extra is missing.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name is reported as ERROR_LOADING without touching any
                // file.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist p = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // check if cancelled
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }
                    if (p != null) {
                        // send a broadcast
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that reacts by sending an
                            // expand intent finds this playlist.
                            loadedPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, playlistFileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // did not load - send the status so the client can tell why
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the client why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true even when no playlist is held
                // and the step fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = loadedPlaylist;
                if (p != null) {
                    final String playlistId = p.id;
                    // Each resource id defaults to 0 when its extra is missing, so callers need to
                    // supply all four for getStringArray to find the arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this intent started skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander starts from the playlist's header fields,
                                    // shuffle and repeat.
                                    expander.description = p.description;
                                    expander.author = p.author;
                                    expander.shuffleMode = p.shuffleMode;
                                    expander.repeatMode = p.repeatMode;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancellation takes priority over a playlist that was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        // the expander may have been cancelled meanwhile
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // send a broadcast
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the held one, so a later save intent
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast, so receivers get the expanded
                        // broadcast before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
                // they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so this reaches a loader or expander that
            // the worker thread is still using.
            if (ACTION_CANCEL.equals(action)) {
                // cancel current service activity
                cancelled = true;
                // cancel loader if it is working
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // cancel expander if it is working
                if (expander != null) {
                    expander.cancel();
                }
                // self stop
                stopSelf();
            }
        }
        // The super call still queues the intent, and onHandleIntent does nothing for the cancel
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

}
