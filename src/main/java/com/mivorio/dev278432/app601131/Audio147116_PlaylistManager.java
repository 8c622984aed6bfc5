/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. Loading
 * reads a file through Playlist.PlaylistLoader. Expanding builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander. Saving writes the static currentPlaylist
 * through a loader. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so readStatus and its helpers can query progress from elsewhere, while cancel
 * intents are acted on in onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio147116_PlaylistManager extends IntentService {
    /*
     * This service can be used to load the current playlist from disk, to expand it
     * and to save it.
     *
     * It broadcasts its activities using local broadcasts. Listeners subscribe to:
     *
     * PREFIX.broadcast.PLAYLIST_LOADED
     * PREFIX.broadcast.PLAYLIST_NOT_LOADED
     * PREFIX.broadcast.PLAYLIST_EXPANDED
     * PREFIX.broadcast.ERROR
     * PREFIX.broadcast.PLAYLIST_SAVED
     *
     * PREFIX is the value returned by getActionPrefix().
     */

    private static final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";

    /**
     * Shared key: request intents carry the file name under it, and the loaded, not-loaded, saved
     * and error broadcasts echo the name back under it.
     */
    private static final String EXTRA_FILENAME
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum playlist age for load requests: a missing extra means one day, while zero or a
     * negative value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This and the next three extras hold string-array resource ids read by expand requests; an
     * absent extra reads as 0.
     */
    private static final String EXTRA_ITEM_FILES_ARRAY_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_ITEM_TITLES_ARRAY_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_ITEM_DESCRIPTIONS_ARRAY_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_ITEM_TYPES_ARRAY_ID
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the expand request's filename is the empty string; with a null filename the
     * save is still attempted and savePlaylist reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * setStatus keeps the latest status name in this preferences file, so readStatus can see it
     * from any ContextWrapper even after the service has stopped.
     */
    private static final String PREFERENCES_NAME
            = "com.mivorio.dev278432.app601131.Audio147116.PlaylistManager";

    private static final String PREF_STATUS
            = "STATUS";

    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give a
     * name to the IntentService's worker thread.
     */
    public Audio147116_PlaylistManager() {
        super("Audio147116_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.";
    }

    /**
     * Shared by all service instances and callers: successful loads and expansions replace it,
     * expand and save requests read it, and setCurrentPlaylist can set it directly.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with max age 0, so loadPlaylist skips the age check and accepts the
     * file however old its timestamp is; the one-day default applies only to intents without this
     * extra.
     */
    static Intent createLoadIntent(
            Context initialContext,
            String filename) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                initialContext,
                Audio147116_PlaylistManager.class);

        intent.putExtra(
                EXTRA_FILENAME,
                filename);

        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    private LocalBroadcastManager localBroadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader in the field is the one writing the file, so it is not marked
        // cancelled; a pending or running load loader is.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {

            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Written on the worker thread and read or changed by onStartCommand and onDestroy on the main
     * thread, hence volatile. cancelled is never set back to false, so once a cancel arrives every
     * later load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Opens the file with a new loader kept in the field so a cancel can reach it. It returns the
     * parsed playlist only when the file opened cleanly and is fresh; every other path returns
     * null.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A loader that was cancelled without failing sets no status here, leaving LOADING
                // until onHandleIntent checks for cancellation.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {

                    // Example: loadTime 10,000, timestamp 4,000 and max age 5,000 give tooOld
                    // 6,000, which exceeds 5,000, so the status becomes STALE and null is
                    // returned; a timestamp later than loadTime gives a negative age and is also
                    // stale.
                    long tooOld = loadTime - playlistLoader.timestamp;

                    if (maxAgeMillisecs > 0 &&
                            (tooOld < 0 || tooOld > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist body is read only after the age check passes, and
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught ahead of IOException, its superclass, for a
                // missing file to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the file name.
     * It sets ERROR_SAVING and broadcasts an error when the playlist or filename is null or empty,
     * or when saving throws IOException.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {

        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand can mark it cancelled; onDestroy leaves
            // it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap
     * within this service; cancel intents also arrive here after onStartCommand has already acted
     * on them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMillisecs = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // A null or empty name fails before any loader exists; the error broadcast
                    // then has no filename extra when the name was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation takes precedence over a loaded playlist: the cancelled flag, a
                // cancelled loader, or an expander left cancelled by an earlier expand each make
                // the result CANCELLED_LOADING, and the playlist is dropped.
                if (cancelled ||
                        (playlistLoader != null &&
                                playlistLoader.isCancelled()) ||
                        (playlistExpander != null &&
                                playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new playlist whose id the broadcast
                        // carries.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loading returned null without cancellation; the status extra
                    // tells receivers why, such as NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion starts from the static currentPlaylist, so a load or
                // setCurrentPlaylist must have set it first; otherwise ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String unexpandedPlaylistID = unexpandedPlaylist.id;

                    int filesArrayId = intent.getIntExtra(
                            EXTRA_ITEM_FILES_ARRAY_ID, 0);

                    int titlesArrayId = intent.getIntExtra(
                            EXTRA_ITEM_TITLES_ARRAY_ID, 0);

                    int descriptionsArrayId = intent.getIntExtra(
                            EXTRA_ITEM_DESCRIPTIONS_ARRAY_ID, 0);

                    int typesArrayId = intent.getIntExtra(
                            EXTRA_ITEM_TYPES_ARRAY_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: filename "" gives false whatever the flag; filename null with the
                    // flag true gives true.
                    boolean saveAfterExpanding
                            = !"".equals(filename) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and name, and sits in
                            // the field so onStartCommand and onDestroy can cancel it while expand
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(
                                                filesArrayId);

                                String[] titles = resources.getStringArray(
                                        titlesArrayId);

                                String[] descriptions = resources.getStringArray(
                                        descriptionsArrayId);

                                String[] types = resources.getStringArray(
                                        typesArrayId);

                                // Shuffle and repeat are copied so that expanding
                                // keeps the playback state.
                                playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;

                                playlist = playlistExpander.expand(
                                                files,
                                                titles,
                                                descriptions,
                                                types)
                                        .build();
                            }
                        }
                    }

                    // The expander's cancelled state is checked first, so a cancel during
                    // expansion discards any playlist it built.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs in the same worker call, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; when it is null,
                // savePlaylist sets ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag
     * the loader or expander the worker is busy with instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels a pending or running expander
                // and, unless saving, the loader.
                stopSelf();
            }
        }

        // The cancel intent still goes to the superclass and is queued like any other, so
        // onHandleIntent must accept ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    private static final String EXTRA_STATUS
            = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";

    /**
     * The broadcast carries the current status name, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Keeps the status in memory for this instance and in preferences for readStatus; commit()
     * writes synchronously, so the stored value is in place before the following broadcast is
     * sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored name is turned back
     * into its PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These helpers read the persisted status rather than the live field, so they answer with the
     * last status any instance wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

}
