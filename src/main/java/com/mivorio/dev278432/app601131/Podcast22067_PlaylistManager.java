/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a larger playlist from the current one plus four string-array resources, and SAVE writes
 * a playlist to a file. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static helpers can report progress to any component, and each outcome
 * goes out through LocalBroadcastManager with filename, playlist id or status extras. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE intents
 * start from, so a LOAD normally comes first. CANCEL is acted on in onStartCommand before it is
 * queued, and it flags the running loader or expander.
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

public class Podcast22067_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
    /**
     * Name of the private preferences file that, in this class, holds just the PREF_STATUS entry
     * written by setStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by the EXPAND branch; saving happens only when this is true and the filename extra
     * is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Set here only by createLoadIntent; when it is absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * The stored value is the enum's name(), so getStatus can turn it back with valueOf.
     */
    public static final String PREF_STATUS = "STATUS";
    private static final String MGR_NAME = "Podcast22067_PlaylistManager";
    /**
     * Static, so it is shared by every instance and by callers of the static accessors; LOAD and
     * EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this one, while
     * static callers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so once a CANCEL arrives, later LOAD
     * intents on the same instance end as CANCELLED_LOADING and EXPAND intents end as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Podcast22067_PlaylistManager() {
        // MGR_NAME becomes the name of the IntentService worker thread.
        super(MGR_NAME);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
     * extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast22067_PlaylistManager.ACTION_LOAD, null, context, Podcast22067_PlaylistManager.class);
        intent.putExtra(Podcast22067_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast22067_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, the loader reports an error, the file is stale, the
     * file is missing or reading fails. The first leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result;
        result = null;
        // A fresh loader replaces the field on each call, so a CANCEL or onDestroy acts on the
        // load that is running now.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // stop if loading was cancelled or failed
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return result;
                // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // older than the limit and becomes STALE; a timestamp in the future gives a
                // negative age, which is also treated as stale.
                long ageMillisecs = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after readPlaylist returns, and AudioService gets the playlist
                // before onHandleIntent publishes it as currentPlaylist.
                result = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here, and it counts as saving in isSavingOrExpanding too.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so it reflects the last setStatus call by any instance, even
        // after that service has stopped; it is UNKNOWN when the key is absent, and valueOf throws
        // if the stored string is not a PlaylistStatus name.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that later EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast22067_PlaylistManager.currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING and an ERROR broadcast, and no
                // PLAYLIST_NOT_LOADED broadcast is sent.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // wins and any playlist that was read is dropped.
                if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why loading failed, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so the whole branch uses one playlist and its id even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    final String inputPlaylistId = basePlaylist.id;
                    // All four ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for the default id of 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with the flag set
                    // savePlaylist runs and ends in ERROR_SAVING; an empty filename never saves.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came in before this point stops the branch before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The base playlist's metadata is copied to the expander, so the
                                // built playlist keeps its author, image, description and link.
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.link = basePlaylist.link;
                                expandedPlaylist = playlistExpander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // check if the playlist was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and currentPlaylist is replaced
                        // only after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the broadcast on the same worker thread, so the
                        // status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    // Reached when the resources were unavailable or no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly, while the expander goes
                // through its own cancel method.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop unfinished playlist work when the service goes away, unless a save is under way
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, an expander that is pending or running is cancelled whatever the
        // status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename or
     * an IOException all fall through to ERROR_SAVING and an ERROR broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);

                    // Replaces the loader field, so a CANCEL arriving during the save sets this
                    // loader's state.
                    playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (playlistLoader == null) {
                        return;
                    } else {
                        try {
                            playlistLoader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);

                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_SAVED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then persisted with commit, which writes synchronously, so
        // getStatus in any component sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status before calling; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
