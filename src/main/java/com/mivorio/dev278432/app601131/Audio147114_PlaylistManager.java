/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from four string-array resources, and saving a playlist to a file. The one
 * static current playlist is replaced only after a successful load or expansion. Each step's
 * status goes into SharedPreferences, so other components can query it through the static helpers.
 * Results are sent as local broadcasts whose actions start with getActionPrefix(). CANCEL is
 * handled in onStartCommand on the main thread; it sets flags on the running loader or expander,
 * which the worker checks after each long step.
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

public class Audio147114_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and by the static accessors; a later service
     * instance still sees the last playlist loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread. Nothing here clears cancelled, so once set it
     * stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio147114_PlaylistManager() {
        super("Audio147114_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app601131.Audio147114.PlaylistManager.";
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot, so it ends in
        // "PlaylistManager"; setStatus must use the same name or this reads a different file.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored string is not the
                // name of a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(sStatus);
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel requests are handled here so they reach the work already running in onHandleIntent
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Once stopped, onDestroy runs and cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The super call queues the intent, so CANCEL also reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
        // not cut short when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
                // With no extra the default is one day. createLoadIntent
                // always passes 0.
                long maxAgeMs = intent.getLongExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and gives ERROR_LOADING. The error
                // broadcast has no FILENAME extra for null, and an empty string for "".
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins even when a playlist was read. That playlist is dropped
                    // and currentPlaylist stays as it was, though loadPlaylist may already have
                    // passed it to AudioService.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist. The status stays FRESH, as
                            // loadPlaylist left it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // ERROR_LOADING also covers a loader that reported failure without throwing.
                        broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and all four are
                    // passed to getStringArray, so the caller must supply every one.
                    int filesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
                    boolean willBeSaving = false;
                    // A null filename also passes this test, so the save flag can be read for it.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        willBeSaving = intent.getBooleanExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;

                    // This check runs before any work, so a CANCEL that arrived earlier stops the
                    // expansion without building an expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the original id and name; author, image URL,
                                // description and link are copied across, so the expanded playlist
                                // keeps the original's metadata.
                                this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descrs = resources.getStringArray(descrsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    this.expander.author = originalPlaylist.author;
                                    this.expander.imageUrl = originalPlaylist.imageUrl;
                                    this.expander.description = originalPlaylist.description;
                                    this.expander.link = originalPlaylist.link;
                                    expandedPlaylist = this.expander.expand(files, titles, descrs, types).build();
                                }
                            }
                        }
                    }

                    // Catches a cancel that onStartCommand or onDestroy sent to the expander while
                    // expand was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on the same worker thread right after the broadcast.
                            // The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING,
                            // and because it is SAVING, onDestroy leaves the save alone.
                            if (willBeSaving) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist originalPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(originalPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success returns early after the
     * PLAYLIST_SAVED broadcast. Bad input and an IOException both fall through to the ERROR_SAVING
     * tail.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets onStartCommand cancel this save. onDestroy
            // leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that broadcastError, called right after, reports the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from this.status, so callers run setStatus before this. A null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null when the file is stale, missing or failed, or when the loader was cancelled. In
     * each case except cancellation the status says which; after a cancel it stays LOADING until
     * onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the file's age.
                final long startAge = System.currentTimeMillis();

                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: startAge 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // which is within one day (86,400,000 ms), so the file is FRESH. A timestamp
                    // later than startAge gives a negative age, which is STALE unless maxAgeMs is
                    // 0 or less.
                    final long ageMs = startAge - this.loader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAgeMs <= 0L || (ageMs >= 0L && ageMs <= maxAgeMs)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation or updates currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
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

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio147114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the saved file however old it is.
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

}
