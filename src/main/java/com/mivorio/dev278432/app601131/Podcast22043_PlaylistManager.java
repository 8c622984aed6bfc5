/*
 * Runs playlist work as an IntentService. Load, expand and save requests are handled one at a time
 * on the worker thread in onHandleIntent, while a cancel request is acted on at once in
 * onStartCommand. Progress is kept in the volatile status field and, through setStatus, in shared
 * preferences, so static checks such as isLoadingOrExpanding can read it from any context. The
 * loaded or expanded playlist is held in the static currentPlaylist, which expand and save read,
 * so a load (or setCurrentPlaylist) must come first. Each outcome is reported as a local broadcast
 * carrying the filename, playlist id or status name.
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

public class Podcast22043_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS, and onDestroy reads it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy may mark it CANCELLED from the
     * main thread while the worker thread is using it, so the field is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and never reset here; onHandleIntent checks it
     * after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances; replaced after a successful load or expand or through
     * setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;


    /**
     * Builds an explicit LOAD intent aimed at this service for the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast22043_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Opens the file with a new loader and returns the playlist only if it is fresh enough;
     * otherwise returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left at
     * LOADING if the loader was cancelled without failing. On success the status is FRESH and
     * AudioService gets the playlist before it is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Read the playlist from the given file
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Default outcome; STALE or NOT_FOUND replace it below, while an IOException other
            // than FileNotFoundException keeps it.
            PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;
            try {
                // Taken before open() so the age is measured against when this load began.
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);

                // Nothing to return if the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(failStatus);
                    return playlist;
                }

                // With maxAgeMillis 86400000 and a saved timestamp 90000000 ms earlier, the age is
                // over the limit and the status is STALE. A negative age is also treated as STALE.
                long ageMillis = loadStart - loader.timestamp;
                // A maxAgeMillis of 0 or less skips the age check, so any saved playlist is read.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    failStatus = PlaylistStatus.STALE;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Reached only for STALE or after an exception, since the success path has already
            // returned.
            setStatus(failStatus);
        }
        return playlist;
    }


    static final String PREF_NAME = "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Reads the status last written by setStatus from any instance; UNKNOWN when nothing has been
     * stored yet. The stored string is a name written by setStatus, which valueOf maps back to the
     * enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Podcast22043_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast22043_PlaylistManager");
    }

    private static final String PACKAGE_NAME = "com.mivorio.dev278432.app601131";
    private static final String SERVICE_NAME = "Podcast22043";

    /**
     * Gives "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.", which prefixes every
     * action and broadcast name.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + "."
                + SERVICE_NAME + "."
                + "PlaylistManager.";
    }

    /**
     * Lets other classes set the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * onHandleIntent and onStartCommand compare actions with equals, so intents must carry these
     * exact strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras use the package prefix without the service name
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so these names reach only receivers registered in this
     * app's process.
     */
    private static final String BROADCAST_LOADING_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Writes the playlist through a loader built around it. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast; otherwise the status goes
     * SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well because the expand path calls this method without passing through the
        // SAVE branch of onHandleIntent.
        setStatus(PlaylistStatus.SAVING);

        // Storing it in the shared field lets a cancel in onStartCommand reach it, while onDestroy
        // leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that it is saved
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so isLoadingOrExpanding and the other static checks see the new
     * status at once.
     */
    private void setStatus(PlaylistStatus status){
        // The field copy feeds this instance's broadcasts; the preference copy is what the static
        // checks read.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the one error broadcast used for load, expand and save failures. It carries the
     * current status name, so each caller here sets the status first. A null filename or id is
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADING_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because onCreate runs before onHandleIntent and
        // every handler sends broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used by a save in progress is left alone; otherwise a running or pending loader
        // is marked CANCELLED, as a cancel intent does.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single IntentService worker thread, one intent at a time, so load, expand and
     * save do not overlap within one instance; each branch sets a starting status first so the
     * static checks see the work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader is made, with ERROR_LOADING
                // and no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived during the load overrides whatever status loadPlaylist
                // set, FRESH included; no LOADED broadcast is sent and currentPlaylist is not
                // replaced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    // Failed to load, don't try to expand it
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    // Broadcast that it is loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load that was not cancelled replaces the shared playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist currentBuild = currentPlaylist;
                if (currentBuild != null) {
                    // Kept for the error broadcasts, which report the id of the playlist being
                    // expanded.
                    String id = currentBuild.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename turns saving off here; a null one does not. For
                    // example, EXTRA_SAVE_AFTER_EXPANDING true with no filename extra gives true,
                    // an EXPANDED broadcast, and then ERROR_SAVING from savePlaylist.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist resultPlaylist = null;

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentBuild.id);
                        return;
                    } else if (currentBuild != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its source, description, author and image URL, so the result
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(currentBuild.id, currentBuild.name);

                            if (expander != null) {
                                // Each array comes from a resource ID in the intent; an ID extra
                                // that is missing reads as 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.source = currentBuild.source;
                                expander.description = currentBuild.description;
                                expander.author = currentBuild.author;
                                expander.imageUrl = currentBuild.imageUrl;

                                resultPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand() returns, so a cancel during expansion discards any
                    // result: currentPlaylist keeps the old playlist and nothing is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (resultPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is swapped to the result
                        // just below.
                        AudioService.onPlaylistExpanded(resultPlaylist);

                        // Broadcast that it is expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is swapped before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets the expanded one.
                        currentPlaylist = resultPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Runs in this same worker call, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before currentPlaylist is read; savePlaylist sets it again, or replaces it
                // with ERROR_SAVING when the playlist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentBuild = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentBuild, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so a cancel reaches the loader and expander while the worker is still busy
     * with an earlier intent.
     */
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

        // The cancel intent also goes on to super and is queued, ending up in the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
