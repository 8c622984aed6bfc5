/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onStartCommand runs on the main thread
 * and handles CANCEL at once by setting a flag and cancelling whatever loader or expander is
 * active, while onHandleIntent dispatches LOAD, EXPAND and SAVE. A successful load or expand
 * replaces the static currentPlaylist, which EXPAND starts from and SAVE writes out. Each
 * setStatus call stores the status both in a volatile field and in private SharedPreferences, so
 * other components can query progress through the static getStatus helpers without binding to the
 * service.
 */
package com.mivorio.dev278432.app601131;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast22037_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; it holds the last loaded or expanded playlist
     * and can also be replaced from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Accessed from both the worker thread and the main thread
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by CANCEL on the main thread and read by the worker; nothing in this class clears
     * it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value; broadcastError and the NOT_LOADED broadcast read it to
     * tell receivers what happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast22037_PlaylistManager() {
        super("Podcast22037_PlaylistManager");
    }

    /**
     * Used only when a LOAD intent has no max-age extra: one day, 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Podcast22037.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Podcast22037.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Podcast22037.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Podcast22037.PlaylistManager.action.SAVE";

    /**
     * Every ACTION_* string and, through BROADCAST_PREFIX, every broadcast action starts with this
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app601131.Podcast22037.PlaylistManager.";
    }

    private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";

    /**
     * Broadcast actions are built from the prefix, so BROADCAST_ERROR is getActionPrefix() +
     * "broadcast.ERROR".
     */
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The status is persisted in this private preferences file under PREF_STATUS, so getStatus can
     * read it from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22037.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // A max age of 0 disables the staleness check
    static Intent buildLoadIntent(Context context, String filePath) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast22037_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filePath);
        // Putting 0L explicitly, instead of leaving the extra out, keeps onHandleIntent from
        // falling back to the one-day default.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null without touching status if the loader reports cancelled without throwing.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is stored in the field before open so that a CANCEL handled on the main
        // thread can mark it cancelled while it is still reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from before the file was read.
                long now = System.currentTimeMillis();
                loader.open(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any timestamp; otherwise the age must lie in
                    // [0, max]. Example: with max 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age is over the limit, so the status is STALE and null is returned;
                    // a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a load or
        // expand that the worker is already running; the CANCEL intent is still passed on and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, while the expander uses
                // its own cancel().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the path is checked, so getStatus reports it even for
                // an intent that goes on to fail.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist p = null;
                if (filePath != null && !"".equals(filePath)) {
                    p = loadPlaylist(filePath, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // any result, so a playlist read just before a CANCEL is dropped,
                    // currentPlaylist is left unchanged, and receivers get an ERROR broadcast with
                    // status CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a load finishes without
                                // cancellation and returns a playlist.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null result with no cancellation means a status such as STALE,
                            // NOT_FOUND or ERROR_LOADING, and the status extra tells the receiver
                            // which one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without opening any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Expansion starts from currentPlaylist; if nothing has been loaded, it ends with
                // ERROR_EXPANDING and an error broadcast that carries neither a filename nor an
                // id.
                Playlist base = currentPlaylist;
                String playlistId = null;
                if (base != null) {
                    String[] filenames, titles, descriptions, trackTypes;
                    // Each resource id falls back to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePathToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // This needs the boolean extra to be true; a null filename also passes the
                    // empty-string test, and savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filePathToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlistId = base.id;

                    // A cancel that has already arrived stops the work before any resources are
                    // read, and the early return skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is stored in the field before the arrays are read, so
                            // CANCEL can reach it during expand.
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                // The four arrays are read from resources by the ids in the intent
                                // and passed to expand together, while the base playlist's
                                // description, image URL, author and link are copied onto the
                                // expander.
                                filenames = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(trackTypesResId);

                                expander.description = base.description;
                                expander.imageUrl = base.imageUrl;
                                expander.author = base.author;
                                expander.link = base.link;

                                p = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during expand discards the result, even when a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // EXPANDED broadcast is sent.
                            AudioService.onPlaylistExpanded(p);
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so receivers get EXPANDED first and then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(p, filePathToSaveTo);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The save counts as successful only when loader.save returns without an IOException, which
     * leads to a SAVED broadcast carrying the filename; every other path sends an ERROR broadcast.
     */
    private void savePlaylist(Playlist p, String filePath) {
        boolean saved = false;

        if (p != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one that wraps p; onDestroy does not cancel the
            // loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) return;
            try {
                loader.save(this, filePath);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running so that a save in progress is not
        // cancelled; otherwise a pending or running loader is marked cancelled.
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
     * Any component can read or replace the shared playlist through these static accessors,
     * without a service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * The field is set first, then the preferences; commit() writes synchronously, so other
     * components see the new status once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted value rather than the field, so they work without a running
     * service and return the last recorded status even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // If the key is missing, the result is UNKNOWN; valueOf throws
            // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
            value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) i.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
