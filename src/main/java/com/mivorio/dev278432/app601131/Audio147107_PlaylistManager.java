/*
 * Runs playlist work in the background as an IntentService: LOAD reads a saved playlist file,
 * EXPAND builds a fuller playlist from four string-array resources, SAVE writes the current
 * playlist, and CANCEL stops whatever is in progress. Each step is written to SharedPreferences
 * through setStatus, so the static helpers can report progress to other components without a
 * service instance. Results go out as local broadcasts whose actions start with
 * broadcastIntentPrefix. The playlist in use is held in the static currentPlaylist field, which
 * LOAD and EXPAND replace and SAVE writes out. CANCEL is acted on in onStartCommand rather than in
 * the queued handler, so it can interrupt a request that is already running.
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

public class Audio147107_PlaylistManager extends IntentService {
    /**
     * Actions use ACTION_PREFIX and extras use the different INTENT_PREFIX, so a sender or
     * receiver must build each name from the matching prefix or the lookup silently misses.
     */
    private static String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.";
    private static String INTENT_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.";
    private static String broadcastIntentPrefix = ACTION_PREFIX + "broadcast.";
    /**
     * Static, so the playlist outlives any one service instance and can be read or replaced
     * through getCurrentPlaylist and setCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by a CANCEL intent in onStartCommand, and checked after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus, which also persists it; broadcastError sends this
     * value, so it must be set before that call.
     */
    private volatile PlaylistStatus status;

    public Audio147107_PlaylistManager() {
        super("Audio147107_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only for a load that was not cancelled, had no error and is fresh enough.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A loader that
     * reports an error without throwing also gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        PlaylistStatus errorStatus;
        Playlist newPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before open(), so the time spent opening the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, fileName);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // With maxAge of one day (86,400,000 ms) and a timestamp 1,000 ms before now,
                    // age is 1,000 and the playlist is read. A timestamp later than now gives a
                    // negative age, which counts as stale whenever maxAge is positive.
                    long age = now - this.playlistLoader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        newPlaylist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // checks for cancellation or sends any broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return newPlaylist;
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 disables the staleness check, so
     * any saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio147107_PlaylistManager.class);
        intent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(INTENT_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so any context sees the
     * service's last status; it gives UNKNOWN before any status was stored. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
     * Success ends as SAVED with a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces any earlier load loader in the shared field. onDestroy
            // checks for the SAVING status so that it does not cancel this loader.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastIntentPrefix + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, which is fine here on the worker thread, and means readStatus
     * in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name as the cause, plus the filename and
     * playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastIntentPrefix + "ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(INTENT_PREFIX + "extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because every handler sends broadcasts through it, and onHandleIntent only
        // runs after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running. A load loader or an expander
        // that is pending or running is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // This condition holds only when a loader exists and is pending or running.
            if (!(this.playlistLoader == null || !(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are handled one at a time on the IntentService worker thread, in the order
            // their intents arrived.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load, including the empty-filename check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_PREFIX + "extra.FILENAME");
                // One day applies only when the extra is absent, and
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(INTENT_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority even when a playlist was read. In that case
                    // AudioService has already been notified, but currentPlaylist stays unchanged
                    // and a CANCELLED_LOADING error is sent instead of PLAYLIST_LOADED.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastIntentPrefix + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only by a load that succeeded and was
                            // not cancelled.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
                            broadcastIntent.putExtra(INTENT_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else if (newPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastIntentPrefix + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(INTENT_PREFIX + "extra.STATUS", this.status.name());
                        broadcastIntent.putExtra(INTENT_PREFIX + "extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // EXPAND works from currentPlaylist, so a LOAD or setCurrentPlaylist must come
                // first. Otherwise the else branch reports ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = currentPlaylist;
                if (newPlaylist != null) {
                    String playlistId = newPlaylist.id;
                    // Each id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so a sender must
                    // supply all four extras.
                    int filesResId = intent.getIntExtra(INTENT_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(INTENT_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(INTENT_PREFIX + "extra.FILENAME");
                    boolean save = false;
                    // Only an empty filename turns saving off. A null filename lets
                    // SAVE_AFTER_EXPANDING through, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        save = intent.getBooleanExtra(INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expanding began ends the request early, with
                    // the playlist id in the error broadcast.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylist.id);
                        return;
                    } else if (newPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name. Author,
                            // image URL, description and link are copied onto it before
                            // expand(...).build().
                            this.playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = newPlaylist.author;
                                this.playlistExpander.imageUrl = newPlaylist.imageUrl;
                                this.playlistExpander.description = newPlaylist.description;
                                this.playlistExpander.link = newPlaylist.link;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand runs is only noticed after expand
                    // returns, so any playlist it built is then discarded.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: notify AudioService, replace currentPlaylist, broadcast
                        // PLAYLIST_EXPANDED, then save the expanded playlist if asked.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastIntentPrefix + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(INTENT_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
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
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist turns SAVING
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_PREFIX + "extra.FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while an earlier intent is still in onHandleIntent.
        if (!(intent == null || !(ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, and the empty CANCEL
            // branch in onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
