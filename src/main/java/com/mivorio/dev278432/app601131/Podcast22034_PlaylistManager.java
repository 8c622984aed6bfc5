/*
 * Runs playlist work as an IntentService: loads a playlist from a file, builds an expanded
 * playlist from string-array resources, and saves the current playlist, each on the worker thread,
 * while a cancel request is acted on at once in onStartCommand. Every step writes a PlaylistStatus
 * both to a volatile field and to private SharedPreferences, so other components can read progress
 * through the static getStatus helpers. Results go out as local broadcasts whose actions are
 * PREFIX, a dot and a suffix, and failures go through broadcastError with the status name
 * attached. A loaded or expanded playlist becomes the static current playlist, which expand and
 * save then read, so an expand needs a playlist set first.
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

public class Podcast22034_PlaylistManager extends IntentService {

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Podcast22034_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }
    /**
     * The loader and expander are volatile because onHandleIntent replaces them on the worker
     * thread while onStartCommand and onDestroy cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only the cancel action sets this, and nothing in this class clears it, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the current playlist is shared by all callers and outlives any one service
     * instance.
     */
    private static Playlist playlist;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends cancelled or
     * failed; the status records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus updatedStatus = null;
            try {
                // The start time is taken before open, so age is measured from when loading began.
                long loadStarted = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadStarted - loader.timestamp;
                    // With the default one-day maxAge (86,400,000 ms), a file stamped two hours
                    // before the start has age 7,200,000 and is read. A timestamp later than the
                    // start gives a negative age, which counts as stale unless maxAge is 0 or
                    // less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updatedStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    updatedStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException nofile) {
                updatedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioerror) {
                ioerror.printStackTrace();
                updatedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Success already wrote FRESH. If the loader ended cancelled, no status is written
            // here and LOADING stays.
            if (updatedStatus != null) {
                setStatus(updatedStatus);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException while
     * saving, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy acts on this saving
            // loader, and onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    String action = PREFIX + "." + PLAYLIST_SAVED_ACTION;
                    broadcast.setAction(action);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    // The early return keeps a successful save from reaching the error tail below.
                    return;
                } catch (IOException ioerror) {
                    ioerror.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus s){
        this.status = s;
        // commit writes synchronously, so a getStatus call from another component sees the new
        // value as soon as this returns.
        SharedPreferences sp = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(sp != null){
            SharedPreferences.Editor e = sp.edit();
            if(e != null){
                e.putString(STATUS_KEY, s.name());
                e.commit();
            }
        }
    
    }

    /**
     * Reads the stored status instead of the field, so callers need only a context and not the
     * running service. It returns UNKNOWN when no status has been written, and the stored string
     * is an enum name written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(sp != null && sp.contains(STATUS_KEY)){
            String statusString = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Receivers add a broadcast suffix to this, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Podcast22034_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Podcast22034_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Podcast22034_PlaylistManager.playlist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Podcast22034_PlaylistManager.playlist = p;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the filename is checked, so even a bad request passes
                // through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // If the extra is absent the limit is one day, and createLoadIntent passes 0 to
                // skip the check.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can arrive three ways: the flag, a loader whose state
                    // onStartCommand set, or a cancelled expander.
                    if (!cancelled && (loader == null || !loader.isCancelled())&&(expander==null|| !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                String broadcastAction = PREFIX + "." + PLAYLIST_LOADED_ACTION;
                                broadcast.setAction(broadcastAction);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before sending, so receivers that
                                // call getCurrentPlaylist see the new one.
                                Podcast22034_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(FILENAME_EXTRA, filename);
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            String broadcastAction = PREFIX + "." + PLAYLIST_NOT_LOADED_ACTION;
                            broadcast.setAction(broadcastAction);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // This overwrites whatever loadPlaylist wrote, even FRESH, although
                        // AudioService may already have been given the playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename gets here, and broadcastError then leaves out the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist target = getCurrentPlaylist();
                if (target != null) {
                    String playlistId = target.id;
                    // Each resource id defaults to 0, so callers must supply all four string-array
                    // ids for getStringArray to find them.
                    int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String outputFilename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test. With the flag true, save becomes true and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(outputFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist playlist = null;
                    // This cancellation check comes before any resources are read, so a cancelled
                    // service skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, target.id);
                        return;
                    } else if (target != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(target.id, target.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                //Copy the playlist's parameters to the expander
                                expander.description = target.description;
                                expander.imageUrl = target.imageUrl;
                                expander.author = target.author;
                                expander.link = target.link;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist. playlistId was taken from the
                    // target before expanding, so error broadcasts carry the original id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            String broadcastAction = PREFIX + "." + PLAYLIST_EXPANDED_ACTION;
                            broadcast.setAction(broadcastAction);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast22034_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, and savePlaylist writes
                        // SAVING and then SAVED or ERROR_SAVING, so that save status replaces
                        // EXPANDED as the final one.
                        if (save) {
                            savePlaylist(playlist, outputFilename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist was set, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // The target is the static current playlist. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist target = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(target, filename);
            } else if (CANCEL_ACTION.equals(action)) {
				/*Cancellation is handled in onStartCommand()*/
            }
        }
    }

    /**
     * The status extra is the current field value, so every caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        String action = PREFIX + "." + ERROR_ACTION;
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and the platform runs onCreate before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, and isCancelled then
                    // reports it.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The superclass call is what queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        /*If a file is being saved, don't cancel the loader. Let it finish.*/
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * One day.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Used for the action strings and for the status preferences file name.
     */
    static final String PREFIX = "com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager";
    /**
     * The extra keys use this prefix, which differs from PREFIX, so receivers must use these
     * constants rather than getActionPrefix.
     */
    static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager";
    static final String FILENAME_EXTRA = EXTRA_PREFIX + "." + "extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "." + "extra.MAX_AGE_MILLISECS";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "." + "extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "." + "extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "." + "extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "." + "extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "." + "extra.PLAYLIST_ID";
    static final String STATUS_EXTRA = EXTRA_PREFIX + "." + "extra.STATUS";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "." + "extra.SAVE_AFTER_EXPANDING";
    static final String LOAD_ACTION = PREFIX + "." + "action.LOAD";
    static final String SAVE_ACTION = PREFIX + "." + "action.SAVE";
    static final String EXPAND_ACTION = PREFIX + "." + "action.EXPAND";
    static final String CANCEL_ACTION = PREFIX + "." + "action.CANCEL";
    /**
     * Broadcast suffixes carry no prefix, and senders prepend PREFIX and a dot.
     */
    static final String PLAYLIST_LOADED_ACTION = "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED_ACTION = "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_ACTION = "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED_ACTION = "broadcast.PLAYLIST_NOT_LOADED";
    static final String ERROR_ACTION = "broadcast.ERROR";
    static final String STATUS_PREFERENCES_NAME = PREFIX;
    static final String STATUS_KEY = "STATUS";
}
