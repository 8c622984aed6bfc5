/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. The static currentPlaylist carries a
 * loaded playlist into a later expand or save, so those actions depend on an earlier successful
 * load or expand. Each step records its progress with setStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Outcomes go out as local broadcasts whose actions start with getActionPrefix. Cancel intents are
 * caught on the main thread in onStartCommand, which flags the running loader or expander;
 * onHandleIntent checks those flags after its work returns.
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
 * IntentService to load, expand and save playlists in the background.
 *
 */
public class Audio147110_PlaylistManager extends IntentService
{
    /**
     * Shared by every caller in the process: set after a successful load or expand, and read by
     * expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Get the prefix for actions which belong to Playlist Manager. Useful when listening for broadcast intents.
     *
     * @return a string containing the action prefix
     */
    public static String getActionPrefix()
    {
        // The trailing dot lets action names be appended directly; SHARED_PREF strips it off
        // again.
        return "com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix()
        + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()
        + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix()
        + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()
        + "action.CANCEL";
    /**
     * Extra keys use a different prefix from actions, without the "Audio147110." segment, so they
     * cannot be built from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.";

    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX
        + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
        + "extra.FILENAME";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX
        + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX
        + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX
        + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX
        + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
        + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-private so receivers in this package can build intent filters for these actions.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
        + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
        + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
        + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix()
        + "broadcast.ERROR";

    /**
     * The preferences file name is the action prefix without its final dot, e.g.
     * "...Audio147110.PlaylistManager." becomes "...Audio147110.PlaylistManager".
     */
    private static final String SHARED_PREF = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * Assigned in onCreate; broadcasts sent through it stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared afterwards; load and expand report cancellation
     * instead of a result while it is set.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio147110_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio147110_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // savePlaylist reuses the loader field, so a loader is only marked cancelled when no save
        // is in progress; any pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes the status before returning, so a readStatus from another component right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string is turned back into
     * the enum with valueOf, matching the name() written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files up to a day old count as fresh.
                // buildLoadIntent always sends 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                    DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename fails before any loader is created, with status
                // ERROR_LOADING.
                if (sourceFilename == null || "".equals(sourceFilename)) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFilename, null);
                    return;
                }
                // Non-null only on the FRESH path; loadPlaylist leaves STALE, NOT_FOUND or
                // ERROR_LOADING in status otherwise.
                Playlist playlist = loadPlaylist(sourceFilename, maxAgeMillisecs);
                
                // Cancellation from the flag, the loader, or an expander left over from an earlier
                // expand overrides the result, and a loaded playlist is dropped without becoming
                // current.
                if (!cancelled  && (loader == null || !loader.isCancelled()) 
                    && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, sourceFilename);
                        broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, e.g. STALE when the file was
                        // older than the maximum age.
                        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcast.putExtra(EXTRA_FILENAME, sourceFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sourceFilename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last load or expand stored; with nothing stored it fails
                // with ERROR_EXPANDING and no extras.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured here so the cancel and error broadcasts below can name the playlist.
                final String playlistId = playlist.id;

                // Each id names a string array resource; absent extras give 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs both the flag and a filename that is not empty; a null filename
                // still passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(expandedFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources res = null;
                Playlist expanded = null;

                // Checked before any expander exists, so an earlier cancel skips the expand
                // entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if ((res = getResources()) != null 
                    && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null)
                {
                    String[] locations = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] artistDescriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // Copies the metadata the constructor does not take, so the expanded playlist
                    // keeps the source playlist's link, description, author and image.
                    expander.link = playlist.link;
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;

                    // The four arrays are passed as locations, titles, artist descriptions and
                    // track types.
                    expanded = expander.expand(locations, titles, artistDescriptions, trackTypes).build();
                }
                
                // A cancel during expand takes precedence over a built result, which is then
                // discarded.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Receives the expanded playlist, before it replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, as in the load path.
                    setCurrentPlaylist(expanded);
                    broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);

                    // Runs after the EXPANDED broadcast, so receivers hear of the expand before
                    // any SAVED or error broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, expandedFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the current playlist; savePlaylist reports ERROR_SAVING when there is none
                // or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker thread is still busy with a load or expand.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The running work has been flagged first, so its checks in onHandleIntent see the
                // cancellation.
                stopSelf();
            }
        }
        // The superclass still queues every intent, cancels included; onHandleIntent does nothing
        // with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Creates a new loader in the field so a cancel can reach it, opens the file, and reads it
     * only when its age passes the check.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            Playlist playlist = null;
            try
            {
                // Taken before open so that time spent opening does not count towards the file's
                // age.
                final long dateLoaded = System.currentTimeMillis();
                loader.open(this, sourceFilename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long fileAge = dateLoaded - loader.timestamp;
                    // A max age of 0 or less accepts any file; otherwise the age must lie between
                    // 0 and the maximum. With now 10,000, timestamp 4,000 and max 5,000, the age
                    // 6,000 gives STALE, and a timestamp ahead of now gives a negative age, also
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist on the worker thread before
                        // onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        else
        {
            return null;
        }
    }

    /**
     * Writes the playlist through a loader built around it, then broadcasts SAVED with the
     * filename, or an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist toSave, String filename)
    {
        if (toSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field during the save; onDestroy sees status SAVING and leaves it
        // running.
        loader = new Playlist.PlaylistLoader(toSave);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING); 
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The status extra is the current status field, so callers set the error status before
     * calling; filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Create an Intent used to load a playlist
     *
     * @param context
     * @param sourceFilename the path/filename to load
     * @return an Intent configured to load a playlist
     */
    static Intent buildLoadIntent(Context context, String sourceFilename)
    {
        // An explicit intent aimed at this service with the LOAD action.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, 
            Audio147110_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, sourceFilename);
        // A max age of 0 turns off the freshness check, so a load started from this intent never
        // reports STALE.
        serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return serviceIntent;
    }

    /**
     * These helpers read the persisted status, so they need no reference to the service and still
     * report the last status after it stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }
}
