/*
 * Runs playlist work on the IntentService's single worker thread: load, expand and save requests
 * arrive as intents, and cancel requests are caught earlier, on the main thread, in
 * onStartCommand. Each step records its progress as a PlaylistStatus, kept in memory and committed
 * to SharedPreferences, and each outcome is reported through a local broadcast whose extras name
 * the file, the playlist id or the status. Load reads a file through PlaylistLoader and can reject
 * it by age. Expand builds a playlist from four string-array resources through PlaylistExpander
 * and can then save it. The playlist from a successful load or expand goes into a static field
 * that later expand and save requests read.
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

public class Podcast22041_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * The latest status, which broadcasts report by name; volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager bm;

    /**
     * Set on the worker thread and flagged as cancelled from the main thread, hence volatile;
     * savePlaylist also stores its loader here, so it holds whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and not cleared anywhere here, so each later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast22041_PlaylistManager()
    {
        super("Podcast22041_PlaylistManager");
    }

    //////////////////////////////////////////////////

    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Podcast22041_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when
        // maxAge > 0; the default in onHandleIntent is one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    //////////////////////////////////////////////////

    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Returns the playlist, or null with the status giving the reason: STALE, NOT_FOUND or
        // ERROR_LOADING.
        Playlist result = null;

        // Stored in the field before open runs, so a cancel arriving on the main thread can flag
        // this loader while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus errStatus = null;
            try
            {
                // Taken before open, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Cancelled loads return null without setting a status, so LOADING stays stored.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // For example, with maxAge 86,400,000 (one day) and a timestamp from 25 hours ago,
                // age is 90,000,000, which exceeds maxAge, so the file is STALE; a timestamp in
                // the future gives a negative age and is stale too.
                final long age = now - loader.timestamp;
                if (0 < maxAge && (0 > age || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent checks for cancellation, so it can
                // receive a playlist that is never broadcast.
                AudioService.onPlaylistLoaded(result);

                return result;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // errStatus is non-null only when one of the catches ran.
            if (null != errStatus)
            {
                setStatus(errStatus);
            }
        }

        return result;
    }

    //////////////////////////////////////////////////

    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
        // Reads the committed status, so other components can query it whether or not the service
        // is running; with no stored key the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp && sp.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException for a string that names no constant;
            // setStatus only ever stores constant names.
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    //////////////////////////////////////////////////

    static final String PREF_STATUS = "STATUS";
    /**
     * Also serves as the prefix for every action and broadcast name below.
     */
    static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String REL_ACTION_EXPAND = "action.EXPAND";
    static final String ACTION_EXPAND = getActionPrefix() + REL_ACTION_EXPAND;
    /**
     * Extras use their own prefix, separate from the one used by actions.
     */
    static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
    static final String REL_EXTRA_FILES_RES_ID = "FILES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + REL_EXTRA_FILES_RES_ID;
    static final String REL_EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + REL_EXTRA_TITLES_RES_ID;
    static final String REL_EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + REL_EXTRA_DESCRIPTIONS_RES_ID;
    static final String REL_EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + REL_EXTRA_TRACK_TYPES_RES_ID;

    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String REL_ACTION_CANCEL = "action.CANCEL";
    static final String ACTION_CANCEL = getActionPrefix() + REL_ACTION_CANCEL;

    static final String LOAD_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED = LOAD_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = LOAD_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED = LOAD_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = LOAD_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = LOAD_BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Not synchronized; the worker thread writes the same field after each successful load or
     * expand.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * These three helpers read the committed status, not the in-memory field, so callers outside
     * the service see the same value.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save runs its loader is left alone so the file can be written completely; an
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (null != loader && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (null == intent) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename is checked, so readers see it at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra, the default is one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails without creating a loader.
            if (null == filename || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                final Playlist result = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
                // when a playlist was read and FRESH was already stored.
                if (!cancelled &&
                    !(null != loader && loader.isCancelled()) &&
                    !(null != expander && expander.isCancelled()))
                {
                    if (null != result)
                    {
                        if (null != result)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only here, after a successful load that
                            // was not cancelled.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            bm.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // EXTRA_STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        bm.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Expansion works on the shared playlist and needs a prior load or setCurrentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so later assignments to the static field do not affect this
            // run.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist result = null;
            if (null != playlist)
            {
                playlistId = playlist.id;
                // All four extras must name string-array resources; the four arrays are passed
                // together to expand.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a cancel sent earlier skips the work.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (null != playlist)
                {
                    final Resources res = getResources();
                    if (null != res)
                    {
                        // Kept in the field so onStartCommand or onDestroy can cancel it
                        // mid-expansion; the constructor takes only id and name, so the other
                        // metadata is copied below.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != expander)
                        {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            result = expander.expand(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence over any result that was built.
                if (null != expander && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null == result)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    // Order: EXPANDED is committed, AudioService is told, the broadcast goes out,
                    // and then an optional save moves the status to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(result);

                    if (null != result) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        bm.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding)
                    {
                        savePlaylist(result, filename);
                    }
                }
            }
            else
            {
                // With no shared playlist the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVING is committed first, so onDestroy leaves the save loader running.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy; the intent is still passed on and later ignored in onHandleIntent.
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails before any loader is created.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a cancel or onDestroy now targets this save loader rather than
        // any earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) return;
        try {
            loader.save(this, filename);

            // SAVED is committed only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            bm.sendBroadcast(broadcast);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first, so broadcastError and onDestroy see the new value even before
        // the commit finishes.
        status = newStatus;

        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sp)
        {
            final SharedPreferences.Editor se = sp.edit();
            if (null != se)
            {
                se.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus returns the new value as soon as this
                // method returns.
                se.commit();
            }
        }
    }

    /**
     * Reports the current status, so each caller sets the error status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        bm.sendBroadcast(broadcast);
    }
}
