/*
 * Loads a playlist from a file, expands the current playlist with entries from string-array
 * resources, and saves it, with each request handled in turn on the IntentService worker thread.
 * Each step records its progress as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can query it through the static helpers even after the
 * service has stopped. Results go out as local broadcasts carrying the filename, the playlist id
 * or the status name. A loaded or expanded playlist is kept in a static field and also passed to
 * AudioService. Cancel requests are acted on in onStartCommand on the main thread, which flags the
 * service and the active loader or expander before the queue reaches the cancel intent.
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

public class Audio147112_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used both as the preferences file name and, with a trailing dot, as the prefix returned by
     * getPrefix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app601131.Audio147112.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Written on the worker thread and read by broadcastError and by onDestroy on the main thread,
	 * so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are replaced on each request and are volatile so the main-thread
	 * cancel path sees the object the worker is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this. It stays true for the rest of this service instance, so any
     * load or expand request still queued reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance; each later expand or save
     * request works on whatever was stored last.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
	
	public Audio147112_PlaylistManager() {
		super("Audio147112_PlaylistManager");
	}
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio147112_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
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

    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable, and sets the
     * matching status in each case except cancellation, which the caller detects itself. For
     * example, with a one-day limit of 86,400,000 ms and a timestamp 25 hours old, age is
     * 90,000,000, which is more than the limit, so the status is STALE and null is returned. A
     * timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before open, so the time spent opening does not count
                // towards the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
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
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, status.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Includes the current status name so a receiver can tell which step failed. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // send current status
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast. An IOException from the save falls through to the same path because
     * success stays false.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it, and is stored in the field so onDestroy
            // can see that a save is in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // send filename
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            // send status
            setStatus(PlaylistStatus.ERROR_SAVING);
            // send error
            broadcastError(filename, null);
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio147112_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio147112_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it and onCreate runs before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save's loader is left alone so the file write can finish. Only a load that is still
        // pending or running is cancelled.
        if (status == PlaylistStatus.SAVING) {
            // Don't cancel loader
        } 
        else if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any expansion still in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
	 * Loads, expands or saves the current playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sets it to 0,
                // which turns the check off.
                final long maxMillisAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // Blank or null filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist newPlaylist = loadPlaylist(filename, maxMillisAge);
                    // Cancellation is checked after the load because the main thread can flip
                    // these flags at any time during it. An expander cancelled by an earlier
                    // request also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(newPlaylist);
                            // send filename
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // send playlist id
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status sent here is whatever loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // send error status
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        // send filename
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // Expand playlist
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist stored by an earlier load or expand, not on a
                // file named in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio147112_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent, and each one is
					// passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it and records ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request ran stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so the cancel path and onDestroy can reach it
                            // while expand runs. The playlist's id, name, link, author,
                            // description and image URL are copied across, and the four parallel
                            // arrays supply the added tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] defaultFiles = resources.getStringArray(filesResId);
                                String[] defaultTitles = resources.getStringArray(titlesResId);
                                String[] defaultDescriptions = resources.getStringArray(descriptionsResId);
                                String[] defaultTypes = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.link = playlist.link;
                                currentExpander.author = playlist.author;
                                currentExpander.description = playlist.description;
                                currentExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = currentExpander.expand(defaultFiles, defaultTitles, defaultDescriptions, defaultTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a result, so a playlist built after a
                    // cancel is discarded and not stored.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one before the broadcast,
                            // so receivers and later save requests see it.
                            setCurrentPlaylist(expandedPlaylist);
                            // send playlist id
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid; this call also
                // covers the case where it rejects them.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio147112_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
	}
}
