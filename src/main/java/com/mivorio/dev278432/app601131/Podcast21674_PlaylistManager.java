/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a cached playlist
 * file, rebuilding the current playlist from resource string arrays ("expanding"), and saving it.
 * Each job writes its progress into a private SharedPreferences file through setStatus, so the
 * static helpers can answer from any context, even with no instance running. Each job also ends
 * with a local broadcast. The loaded or expanded playlist is kept in a static field read through
 * getPlaylist. Cancel requests are handled on the main thread in onStartCommand, and the worker
 * checks for them after a load or expand returns.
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

import com.mivorio.dev278432.app601131.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app601131.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21674_PlaylistManager extends IntentService {

    // -----------------------------------------------------------------------------------------

    public Podcast21674_PlaylistManager() {
        // IntentService uses this name for its single worker thread.
        super("Podcast21674_PlaylistManager");
    }

    // -----------------------------------------------------------------------------------------

    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate, so it is null until then; every broadcast below relies on onCreate having
     * run first.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Written on the main thread by a cancel request and read by the worker, hence volatile.
     * Nothing resets it, so once set, every later load or expand on this instance ends as
     * cancelled until the service is destroyed.
     */
    private volatile boolean cancelled = false;
    /**
     * Each load, save or expand replaces this field. It is stored here so that onStartCommand and
     * onDestroy, on the main thread, can reach the one in progress.
     */
    private volatile PlaylistLoader playlistLoader = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * An in-memory copy of the last status set. broadcastError and the NOT_LOADED broadcast read
     * this copy, while the static getters read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // -----------------------------------------------------------------------------------------

    private static final long CACHE_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // -----------------------------------------------------------------------------------------

    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    /**
     * These three actions are handled on the worker thread in onHandleIntent, while ACTION_CANCEL
     * is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers inside this app.
     */
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The action prefix minus its trailing dot,
     * "com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager". Changing getActionPrefix
     * therefore moves the status to a new preferences file, and a status stored earlier is no
     * longer found.
     */
    private static final String STATUS_PREFERENCES =
        getActionPrefix().substring(0, getActionPrefix().length() - 1);

    /**
     * setStatus stores the enum constant's name under this key, and getStatus reads it back.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * The extras use a prefix that differs from the actions' prefix, so senders must use these
     * constants rather than getActionPrefix.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // -----------------------------------------------------------------------------------------

    static Playlist getPlaylist() {
        // Null until a load or expand succeeds or setPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a running service.
     * If the process dies between two setStatus calls, the last value stays stored, for example
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    // -----------------------------------------------------------------------------------------

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null when the loader is cancelled or fails, when the file is missing, or when
        // the cache is too old, and sets the matching status. On a plain cancel the status stays
        // LOADING, and onHandleIntent then sets CANCELLED_LOADING.
        Playlist result = null;

        // Stored in the field before open, so that a cancel arriving during open can mark it.
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader == null) return result;

        try {
            // The time is taken before open, so the time spent opening does not count toward the
            // cache's age.
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                result = null; // cancelled or failed
                if (this.playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long cachedAt = this.playlistLoader.timestamp;
                // With maxAgeMillis of one day (86,400,000 ms), a file cached 2 hours ago has an
                // age of 7,200,000 and is fresh, while one cached 25 hours ago is stale. A
                // timestamp in the future gives a negative age and is stale. A maxAgeMillis of
                // zero or less accepts any age.
                long age = now - cachedAt;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = this.playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    result = null; // expired
                }
            }
        } catch (final FileNotFoundException e) {
            result = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            result = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    // -----------------------------------------------------------------------------------------

    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Gives UNKNOWN when setStatus has never run for this app's preferences.
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks values already stored.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // -----------------------------------------------------------------------------------------

    private void savePlaylist(final Playlist p, final String filename) {
        // A missing playlist or filename is reported at once, without creating a loader.
        // broadcastError leaves out the filename when it is null.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING first makes onDestroy skip marking this loader cancelled, so a save is
        // not cut short by a stop.
        setStatus(PlaylistStatus.SAVING);

        this.playlistLoader = new PlaylistLoader(p);
        if (this.playlistLoader == null) return;

        try {
            this.playlistLoader.save(this, filename);
            // The status is SAVED before the broadcast is sent, so a receiver that calls getStatus
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // -----------------------------------------------------------------------------------------

    static void setPlaylist(final Playlist p){
        // Replaces the shared playlist without any status change or broadcast.
        Podcast21674_PlaylistManager.currentPlaylist = p;
    }

    // Prefix of the actions and broadcasts of this service
    public static String getActionPrefix() {
        // ACTION_*, BROADCAST_* and STATUS_PREFERENCES are all built from this string.
        return "com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.";
    }

    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously, so
     * the new status is on disk before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the instance field, so each caller calls setStatus before this
     * method, as all callers here do.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(i);
    }

    // -----------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly. This is skipped while saving.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // -----------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be blocked in a load or expand. The flags
        // set here are checked once that call returns. stopSelf also leads to onDestroy, which
        // cancels the same objects.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    // -----------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the stored status as it was.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so isLoadingOrExpanding reports true from this point.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, a cache older than one day is not loaded. getLoadIntent
            // passes 0 to turn the age check off.
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Blocks the worker thread until the file is read or rejected.
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

            // A cancel takes priority over the result: a playlist that did load is discarded and
            // CANCELLED_LOADING is reported.
            if (this.cancelled) {
                //A cancel intent was received
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (this.playlistLoader != null && this.playlistLoader.isCancelled()) {
                //The loader was cancelled from another thread
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                //The expander was cancelled from another thread
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // currentPlaylist changes only on success. NOT_LOADED carries the status (STALE,
            // NOT_FOUND or ERROR_LOADING), so receivers can tell why the load gave nothing.
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent i = new Intent(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    this.broadcastManager.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding works on whatever currentPlaylist holds, so a load or setPlaylist must
            // come first; otherwise ERROR_EXPANDING is reported.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so that the later error broadcasts carry the id of the playlist being
            // expanded.
            String id = p.id;
            
            //Any of the following may be zero if the intent was sent without resource ids.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfter = false;
            // "".equals(null) is false, so a null filename still reads the save flag. savePlaylist
            // then reports ERROR_SAVING after the expansion itself succeeds.
            if (!"".equals(filename)) {
                saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist;

            if (this.cancelled) {
                //A cancel intent was received
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else {
                if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander keeps the old playlist's id and name.
                        this.playlistExpander =
                            new PlaylistExpander(p.id, p.name);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descrResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            // The header fields are copied so the expanded playlist keeps
                            // those of the old one.
                            this.playlistExpander.description = p.description;
                            this.playlistExpander.imageUrl = p.imageUrl;
                            this.playlistExpander.author = p.author;
                            this.playlistExpander.link = p.link;
                            // Blocks the worker thread until expand returns; build produces the
                            // new Playlist.
                            expandedPlaylist =
                                this.playlistExpander.expand(files, titles, descriptions, types).build();
                        } else expandedPlaylist = null;
                    } else expandedPlaylist = null;
                } else expandedPlaylist = null;
            }

            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                //The expander was cancelled from another thread
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            // The order is: status EXPANDED, AudioService notified, currentPlaylist replaced and
            // the broadcast sent, then the optional save, which moves the status on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent i = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(i);
                }
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist as it stands; a null playlist or empty filename ends with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 turns off the age
     * check, so a cached file of any age is loaded.
     */
    static Intent getLoadIntent(Context context, String filename){
        final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Podcast21674_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    // -----------------------------------------------------------------------------------------

}
