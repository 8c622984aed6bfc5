/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action is BROADCAST_PREFIX plus one of
 * the suffix constants. Load reads a file through Playlist.PlaylistLoader and rejects it when too
 * old; expand builds a new playlist from four string-array resources plus the metadata of the
 * currently loaded playlist; save writes a playlist through a loader built from it. The static
 * loadedPlaylist links the operations: successful loads and expands store their result there, and
 * expand and save read it. Every phase change goes through setStatus, which also persists it so
 * the static query helpers can read it from other components. Cancel requests are acted on in
 * onStartCommand on the main thread by flagging the current loader or expander.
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

public class Audio147079_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app601131.Audio147079.PlaylistManager";
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Audio147079.PlaylistManager";
    public static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Audio147079.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Audio147079.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Audio147079.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Audio147079.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_LOADED_BROADCAST = ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = ".broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = ".broadcast.ERROR";
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true (in onStartCommand, on the main thread) and read on the worker thread,
     * hence volatile; once set it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist, and read as the source for expand and save.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the phase; broadcasts read it for their status extra, while setStatus also
     * persists it for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save and read from onStartCommand and onDestroy on the main thread
     * while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio147079_PlaylistManager() {
        super("Audio147079_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running load or expand when the service goes away; the loader is left
     * alone while saving, so a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect even while onHandleIntent is busy with an earlier intent. The cancel intent is still
     * passed to super and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading returns and wins even when a playlist
                    // was read, so no loaded broadcast is sent for a cancelled run.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else {
                        // Reached when loading ended without a playlist and without cancellation;
                        // the status extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PREFIX +
                                PLAYLIST_NOT_LOADED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a reassignment during expansion does not change
                // the source used here.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist playlist = null;
                // Taken up front so every error broadcast below can carry the source id, even when
                // expansion yields nothing.
                final String playlistId = sourcePlaylist != null ? sourcePlaylist.id : null;
                if (sourcePlaylist != null) {
                    // Resource ids default to 0 when absent; all four must name string-array
                    // resources for getStringArray to succeed.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        // The expander is stored in the field before expansion so onStartCommand
                        // and onDestroy can cancel it while expand runs.
                        if (res != null &&
                                (playlistExpander =
                                        new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                sourcePlaylist.name))
                                        != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            // Copies the source metadata so the expanded playlist keeps its
                            // author, image, description and link.
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.link = sourcePlaylist.link;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Expander cancellation is checked first and wins over any built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told first, then the broadcast replaces loadedPlaylist,
                        // then the optional save sends its own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current shared playlist; with none loaded or no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opens and is fresh; otherwise returns null with
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
     * cancelled, which the caller then detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Read before opening, so age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMilliSecs = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old give
                    // age > maxAge, so STALE and null. A timestamp in the future (negative age) is
                    // stale too. A maxAge of 0 or less skips the check and always reads.
                    if (maxAgeMilliSecs > 0 && ( (ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs) )) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a loader around the playlist and writes it; success sets SAVED, broadcasts and
     * returns early, while a null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel during saving targets this loader, but onDestroy
            // skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, since broadcasts read it, then persists the name under "STATUS";
     * commit writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PREFIX + PLAYLIST_LOADED_BROADCAST);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver calling getLoadedPlaylist gets this playlist.
            loadedPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PREFIX + PLAYLIST_EXPANDED_BROADCAST);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PREFIX + PLAYLIST_SAVED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status extra comes from the current field, so setStatus must run before this; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PREFIX + ERROR_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Reads the persisted phase, so callers need no service instance; returns UNKNOWN if nothing
     * was ever stored, and valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This helper and the two below check only the last persisted phase, not whether a worker is
     * actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Ends with a dot, and the suffix constants start with one, so a full action equals this
     * prefix plus the suffix without its leading dot.
     */
    public static String getActionPrefix() {
        return BROADCAST_PREFIX + ".";
    }

    /**
     * Lets other components replace the playlist that expand and save work from.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio147079_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so the file is read whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
