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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio147076_PlaylistManager extends IntentService {
    // Use prefix for package and class name to associate with this component when broadcasting
    public static final String CLASS_UID = "Audio147076.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131."
            + CLASS_UID + ".action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131."
            + CLASS_UID + ".action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131."
            + CLASS_UID + ".action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131."
            + CLASS_UID + ".action.CANCEL";

    /** Sent via LocalBroadcastManager when playlist has finished loading normally */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev278432.app601131." + CLASS_UID + ".broadcast.PLAYLIST_LOADED";
    /** Sent via LocalBroadcastManager when playlist has failed to load */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev278432.app601131." + CLASS_UID + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Sent via LocalBroadcastManager when playlist has finished expanding normally */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev278432.app601131." + CLASS_UID + ".broadcast.PLAYLIST_EXPANDED";
    /** Sent via LocalBroadcastManager when playlist has finished saving normally */
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev278432.app601131." + CLASS_UID + ".broadcast.PLAYLIST_SAVED";
    /** Sent via LocalBroadcastManager when an error has occurred or playlist load, expansion
     *  or saving has been cancelled */
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev278432.app601131." + CLASS_UID + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Name of extra containing the status (of type PlaylistStatus) when a playlist cannot be loaded */
    public static final String EXTRA_STATUS
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    /**  Name of extra containing boolean to indicate if the expanded playlist should be saved to the given filename */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Name of extra containing the playlist id */
    public static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * One day. This default applies only when a load request carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131."+CLASS_UID;
    private static final String STATUS = "STATUS";  // Tag used to save the PlaylistStatus in PREFS_NAME

    /**
     * Static so the playlist outlives this service instance. Receivers of the loaded or expanded
     * broadcasts read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name given here names the worker thread.
     */
    public Audio147076_PlaylistManager() {
        super("Audio147076_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of any
     * age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio147076_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading was cancelled, failed, found a stale cache, found no file or hit
     * an I/O error. If the header read is cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the header is read, so the time spent reading does not
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long age = now - playlistLoader.timestamp;
                // A timestamp in the future (age < 0) also counts as stale. Example: with a max
                // age of 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so the result
                // is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the playlist status from the shared prefs
     * @param cw The context wrapper used to get the shared prefs
     * @return The playlist status or UNKNOWN if no status is stored in the shared prefs
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix of this manager's actions and broadcasts: the name of the shared preferences
     * that store the status, followed by a dot
     */
    public static String getActionPrefix() {
        // Example: "com.mivorio.dev278432.app601131.Audio147076.PlaylistManager."
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING plus an error broadcast. The saved broadcast is sent only on success.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean error = true;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces playlistLoader, so cancel requests and onDestroy act on it.
            // However, onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and saves it into shared preferences
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the static is* checks see the new status as soon as
        // this returns. Those checks read the prefs, not this field.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     * @param filename The filename, if an error occurred loading or saving
     * @param id The playlist id, if an error occurred when expanding
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whichever status was set last, e.g. ERROR_SAVING or CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if a playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if a playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a write in progress is left to finish when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding() is true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default. Intents from createLoadIntent pass 0,
                // which never goes stale.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins even when a playlist was loaded; that playlist is then
                    // neither broadcast nor stored in currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the loaded playlist in a static field of this class so that it can be
                            // retrieved once the broadcast has been received
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why nothing loaded, e.g. STALE or
                        // NOT_FOUND.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expansion or setCurrentPlaylist
                // stored. With none, the error broadcast carries no id.
                final Playlist pl = currentPlaylist;
                if (pl != null) {
                    final Playlist p;
                    final String id = pl.id;

                    // Each resource id defaults to 0 when its extra is absent, and 0 is never a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and the save then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the expanded
                                // playlist keeps it.
                                playlistExpander.description = pl.description;
                                playlistExpander.author = pl.author;
                                playlistExpander.imageUrl = pl.imageUrl;
                                playlistExpander.link = pl.link;
                                p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }

                    // A cancel that arrives during expansion is seen through the expander's own
                    // flag, because onStartCommand calls cancel() on it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers read
                            // the expanded playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save after expanding, if indicated
                        if (saveAfterExpanding) {
                            // The saved broadcast, or an error, follows the expanded broadcast.
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves currentPlaylist, which is whatever the last load or expansion left
                // there, and may be null.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset on this instance; only a new service instance starts
                // uncancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service no matter how many requests are
                // still queued.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
