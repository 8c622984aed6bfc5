/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent dispatches the first three, using a Playlist.PlaylistLoader for reading and
 * writing and a Playlist.PlaylistExpander fed from string-array resources. A static current
 * playlist is set only after a successful load or expand, and EXPAND and SAVE act on it, so a LOAD
 * must succeed first. Every step records a PlaylistStatus in a field and in shared preferences,
 * which the static helpers read back. CANCEL is acted on in onStartCommand, setting flags that the
 * worker checks between steps.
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

public class Podcast22035_PlaylistManager extends IntentService {    
    /**
     * Serves as the shared-preferences file name and as the stem of every action and broadcast
     * name below.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager";
    /**
     * Adds the trailing dot that the broadcast actions built below use, such as the prefix plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }
    
    private static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    /**
     * The max age used when a LOAD intent carries no EXTRA_MAX_AGE.
     */
    private static final long MILLISECS_IN_A_DAY = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Holds PlaylistStatus.name(), written by setStatus and parsed back by readStatus.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // parameters supplied to LOAD action
    private static final String EXTRA_FILENAME   = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    /**
     * The value is in milliseconds. Zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE    = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // parameters supplied to EXPAND action
    private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // these extras are used for broadcasts only
    private static final String EXTRA_STATUS      = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    /**
     * On broadcasts this carries the playlist's id; it is added to error broadcasts only when an
     * id is known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
    // this is set when a playlist has been successfully loaded or expanded
    private static Playlist currentPlaylist = null;
    
    // loader and expander respectively
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // the status is set during loading/expanding/saving, and is also kept in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast goes through it, so it must not be used before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    public Podcast22035_PlaylistManager() {
        super("Podcast22035_PlaylistManager");
    }
            
    /**
     * A max age of 0 means the saved file is never treated as stale, whereas a LOAD intent without
     * this extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast22035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * commit() writes synchronously, so once this returns on the worker thread, readStatus called
     * from another thread sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, status.name());
                prefEditor.commit();
            }
        }
    }
    
    /**
     * Null until the first successful LOAD or EXPAND; failed attempts leave the previous value in
     * place.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a save in progress is left to finish. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Returns null when cancelled, interrupted, stale, not found or failing with an I/O error. For
     * all but cancel, the status records which case it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Each call replaces the loader field, so a CANCEL arriving now targets this load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The age is measured from before open(), so time spent opening the file does not
                // count toward it.
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist; // bail out if we were interrupted

                // Worked example: startTime 100000 and timestamp 40000 give an age of 60000, which
                // is fresh under the one-day default of 86400000. A timestamp later than startTime
                // gives a negative age, which counts as stale whenever maxAgeMilliseconds > 0.
                long playlistAgeMilliseconds = startTime - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds)) {
                    // the playlist has expired
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before the caller checks for cancellation and
                    // before the current playlist is replaced.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL during the save can still mark this loader
            // as cancelled, although onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) return;
            
            try {
                loader.save(this, filename);        
                // The success path returns early, so the error status and broadcast below are
                // reached only after an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
        
    // Broadcast an error message
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers must call setStatus before calling
        // this.
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename check, so for a moment observers see
                // activity even when the request is about to fail.
                setStatus(PlaylistStatus.LOADING);
                playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the intent has no max-age extra, the default is one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_IN_A_DAY);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // bail out if the filename is missing
                }
                    
                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // The cancel check runs after loading. It catches a CANCEL flag, a cancelled
                // loader, or an expander left cancelled by an earlier EXPAND, and it overwrites
                // whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // bail out if we were cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // At this point status holds NOT_FOUND, STALE or ERROR_LOADING as set by
                // loadPlaylist, and that value is forwarded to listeners.
                if (playlist == null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(loadIntent);
                    return;
                } else {
                    // send a message to the UI to let it know that a playlist has been loaded
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load, before
                        // listeners hear of it.
                        setCurrentPlaylist(playlist);
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                playlist = null;
                // This local shadows the static field. Expansion always starts from the last
                // loaded or expanded playlist.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String filename, playlistId = null;
                if (currentPlaylist == null) {
                    filename = null;
                    // shouldn't happen
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = currentPlaylist.id;
                    // Callers must supply all four resource ids. A missing extra yields 0, which
                    // is not a valid resource id for getStringArray.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename            = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save can still be
                    // attempted, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // we were cancelled, so nothing is expanded
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Only the id and name go through the constructor. The other metadata
                            // is copied field by field below so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files, titles, descriptions, trackTypes;
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                // The four arrays are passed together, so the resources they come
                                // from are expected to list items in the same order.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A CANCEL during expand() cancels the expander, so this check reports
                // CANCELLED_EXPANDING instead of a result.
                if (expander != null && expander.isCancelled()) {
                    // bail out if we were cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which replaces the current one
                    // just below.
                    AudioService.onPlaylistExpanded(playlist);

                    // send a message to the UI to let it know that the playlist was expanded
                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);                    
                        setCurrentPlaylist(playlist);
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(expandIntent);
                    }

                    // The save runs after the EXPANDED broadcast and uses the new playlist
                    // directly rather than re-reading the static field.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = getCurrentPlaylist();
                // If nothing has been loaded yet, savePlaylist receives null and reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handling CANCEL here takes effect at once. An IntentService only reaches the next
            // queued intent in onHandleIntent after the current one finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service also leads to onDestroy, which cancels any pending or
                // running expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
