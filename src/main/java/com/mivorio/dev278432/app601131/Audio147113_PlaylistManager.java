/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the intent action. Each outcome goes out as a local broadcast carrying filename, playlist id
 * or status extras. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. The
 * static currentPlaylist is the hand-off between jobs: a successful LOAD or EXPAND replaces it,
 * and EXPAND and SAVE read it, so a LOAD must succeed first. CANCEL is caught in onStartCommand on
 * the main thread, ahead of queued work, and flags the running loader or expander.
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

public class Audio147113_PlaylistManager extends IntentService {

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile. During a save, loader holds the saving loader, not a
     * reading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; null until the first successful LOAD.
     */
    private static Playlist currentPlaylist;

    public Audio147113_PlaylistManager() {
        super("Audio147113_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the freshness check
     * and read the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio147113_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Opens the file, then reads it only if it is no older than maxAgeMillis. Returns null on
     * failure, cancellation, staleness or a missing file, leaving the reason in status. On
     * cancellation the status stays LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Nothing more to do if loading was cancelled or failed.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // Example: a max age of one day (86,400,000) and a timestamp 25 hours old give an
                // age of 90,000,000, so the playlist is STALE and not read. A negative age, from a
                // timestamp ahead of the clock, is also treated as stale.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the result in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when none has been stored.
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            String statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status ==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status ==PlaylistStatus.EXPANDING;
    }

    // Playlist Manager Actions
    public static String getActionPrefix() {
        // Shared prefix for the action and broadcast names; the static fields below call it during
        // class initialisation.
        return "com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.";
    }
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev278432.app601131.Audio147113.PlaylistManager";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    /**
     * One day. It applies only when a LOAD intent has no
     * max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    // Shared Preferences
    private static final String STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because a service's context is not usable until
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If currently saving, don't try to stop the loading
        if (status != PlaylistStatus.SAVING) {
            // Marks a running or pending loader as cancelled by setting its state directly, as
            // onStartCommand does.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order. Each branch sets its
        // status before doing work, so pollers see LOADING, EXPANDING or SAVING while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DEFAULT_MAX_AGE_MILLISECS applies only when the extra is absent;
                // createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the load result: a playlist already read is discarded
                    // and reported as an error with CANCELLED_LOADING. A cancelled expander left
                    // over from an earlier EXPAND in this instance also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                    } else if (playlist == null) {
                        // NOT_LOADED carries the status set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the currently loaded playlist and copies its id, name and
                // metadata into the new one.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = oldPlaylist.id;
                    // Each of the four array resource IDs defaults to 0 when absent.
                    // Resources.getStringArray throws Resources.NotFoundException for an ID that
                    // does not exist, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save. A null filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once before expansion starts; a cancel that arrives during expansion
                    // is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // If the expansion was cancelled, report that to the caller.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the result
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so a receiver calling getCurrentPlaylist
                            // gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // If the expanded playlist should now be saved, do that here and now
                        if (saveAfterExpanding) {
                            // Saves on the same worker thread within this intent, so the SAVED
                            // status and broadcast follow EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, which may come
                // from an earlier LOAD or EXPAND.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, as cancelled is already set
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it. The loader is stored in the
     * loader field so a CANCEL can reach it, and onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and persists the name synchronously with commit, so a getStatus call right
     * after sees this change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so each caller sets the status before calling this.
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
