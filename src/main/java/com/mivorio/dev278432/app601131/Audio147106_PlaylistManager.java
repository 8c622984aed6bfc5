/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the volatile field and in private SharedPreferences, so static helpers such as readStatus can
 * query progress from any ContextWrapper. The static currentPlaylist ties the actions together:
 * LOAD sets it after a successful load, EXPAND reads it and replaces it with the expanded result,
 * and SAVE writes it out, so EXPAND and SAVE need an earlier load or setCurrentPlaylist call.
 * CANCEL intents are caught in onStartCommand on the main thread, where they flag the active
 * loader and expander and stop the service.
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

public class Audio147106_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each short-lived service instance and is shared with the static
     * getter and setter used by other classes.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save and reached from onStartCommand and onDestroy on the main
     * thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The max age of 0 makes loadPlaylist accept a saved file of any age, so the one-day default
     * in onHandleIntent never applies to intents built here.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.action.LOAD",
                null, context, Audio147106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio147106_PlaylistManager() {
        super("Audio147106_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and is young
     * enough; otherwise it returns null and the status (STALE, NOT_FOUND, ERROR_LOADING or the
     * caller's LOADING) tells which case occurred.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {

        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                // On cancel this returns null and leaves the status as the caller set it
                // (LOADING); on failure the status is ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // a max age of zero or less accepts a playlist of any age
                        long timeElapsed = startTime - loader.timestamp;
                        // Example: startTime 100000, timestamp 40000 gives 60000 elapsed, which is
                        // accepted with the one-day default; a timestamp later than startTime
                        // gives a negative value and is reported as STALE.
                        if ((maxAgeMilliseconds <= 0) || ((timeElapsed >= 0) && (timeElapsed <= maxAgeMilliseconds))) {
                            loadedPlaylist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told here, before onHandleIntent checks for
                            // cancellation, so it can receive a playlist that is then reported as
                            // cancelled.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio147106_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING and an error broadcast; an IOException from the save takes the same route.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;

        if ((playlistToSave != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // On success the status is already SAVED and receivers get the filename that was written.
        if (success) {
            // send success to receiver
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Uses commit rather than apply, so the new value is on disk before the method returns and a
     * readStatus right after sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this to report the
     * right failure kind.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the instance field,
     * so it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.action.LOAD".equals(action)) {

                // Set first so isLoadingOrExpanding reports true for the whole load, including
                // while the file is being opened.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
                // One day applies only when the extra is missing.
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is reported as CANCELLED_LOADING and never becomes currentPlaylist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // it got cancelled - send error to receiver
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // it got loaded - send success to receiver
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The only place a LOAD replaces the shared playlist, and only when
                            // the load was not cancelled.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);


                        }

                    } else {
                        // can't load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());

                        broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // invalid parameters - send error to receiver
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.action.EXPAND".equals(action)) {
                String playlistId = null;
                Playlist playlistToExpand = null;
                Playlist expandedPlaylist = null;

                int playlistFilesResId;
                int playlistTitlesResId;
                int playlistDescriptionsResId;
                int playlistTrackTypesResId;
                String playlistSaveAs;
                boolean savePlaylistAfterExpanding;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist was last loaded, expanded or set; with none it
                // ends as ERROR_EXPANDING with no id in the broadcast.
                playlistToExpand = Audio147106_PlaylistManager.getCurrentPlaylist();

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    playlistFilesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
                    playlistTitlesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
                    playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistSaveAs = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off whatever the flag says; a missing
                    // filename keeps the flag, and savePlaylist then reports ERROR_SAVING.
                    savePlaylistAfterExpanding = "".equals(playlistSaveAs) ? false : intent.getBooleanExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        // it got cancelled before loading or expanding - send error to receiver
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {

                        Resources mainPackageResources = getResources();
                        if (mainPackageResources != null) {

                            // The expander gets the id and name here and the remaining metadata
                            // below, then expand takes the four resource string arrays and build
                            // yields the new playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {

                                String[] playlistFiles = mainPackageResources.getStringArray(playlistFilesResId);
                                String[] playlistTitles = mainPackageResources.getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions = mainPackageResources.getStringArray(playlistDescriptionsResId);
                                String[] playlistTrackTypes = mainPackageResources.getStringArray(playlistTrackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                expander.imageUrl = playlistToExpand.imageUrl;

                                expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over any result, so a built playlist is dropped if the
                    // expander was cancelled meanwhile.
                    if ((expander != null) && expander.isCancelled()) {
                        // it got cancelled - send error to receiver
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        // Order here: status EXPANDED, AudioService told, shared playlist replaced
                        // and broadcast, then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // it got expanded - send success to receiver
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistSaveAs);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; setting it here also
                // covers the invalid-input path before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio147106_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a job already running on the worker thread instead of waiting behind it; the
            // intent still goes to super and later reaches onHandleIntent, where it does nothing.
            if ("com.mivorio.dev278432.app601131.Audio147106.PlaylistManager.action.CANCEL".equals(action)) {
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
}
