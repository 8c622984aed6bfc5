/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, may reject it as stale by its timestamp, and on success makes it the
 * static current playlist. An expand builds a new playlist from four string-array resources on top
 * of the current one and may then save it, while a save writes the current playlist to a named
 * file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, which the static query methods read. A CANCEL intent is acted on in onStartCommand
 * on the calling thread, by flagging the loader and expander that the worker checks.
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

public class Podcast22029_PlaylistManager extends IntentService
{
    /**
     * getPrefix() can be called here although PREFIX is declared further down, because PREFIX is a
     * constant string and so already holds its value when these fields are initialised.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The trailing dot is stripped to form the shared-preferences file name used by setStatus and
     * getStatus.
     */
    private static final String PREFIX = "com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.";

    /**
     * Static, so the loaded or expanded playlist is shared by every instance and by the static
     * accessors. It is replaced only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so any later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    public Podcast22029_PlaylistManager()
    {
        super("Podcast22029_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist. Any readable file is then accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast22029_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when open reports cancelled
     * or failed. After a cancel the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new loader is created on each call and published in the volatile field, so a
        // concurrent CANCEL can flag it.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Make sure we have a freshly loaded playlist.
                //
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // now is taken before open, so the age is measured from the start of the load.
                    // A file timestamp later than now gives a negative age.
                    long age = now - playlistLoader.timestamp;

                    // A maximum age of 0 or less disables this check. Example: with the one-day
                    // default of 86,400,000 ms, a file stamped two days earlier has an age of
                    // about 172,800,000 ms, exceeds the limit and is marked STALE without being
                    // read.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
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
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service can query it through
     * any ContextWrapper. With no stored value the answer is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0,
                PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. setStatus stores the constant's name(), which valueOf accepts.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it, and broadcasts PLAYLIST_SAVED with
     * the filename on success. A null playlist, a null or empty filename, or an IOException from
     * save ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !filename.equals(""))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving, which is why onDestroy does not cancel it
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Podcast22029_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Podcast22029_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    // Returning here skips the error path below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status that broadcastError reads and the persisted copy that the
     * static queries read. commit writes synchronously, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus s)
    {
        playlistStatus = s;
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * The broadcast carries the current playlistStatus, so callers set the failure status first.
     * The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Podcast22029_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast22029_PlaylistManager.EXTRA_STATUS, playlistStatus.name());

        if (filename != null)
        {
            intent.putExtra(Podcast22029_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(Podcast22029_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read shared preferences rather than the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager is ready for
        // every broadcast sent from the handlers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled, except while saving,
        // because a save uses the same loader field.
        if ((playlistStatus != PlaylistStatus.SAVING) && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Cancel the active loader.
            //
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // Cancel the active expander.
            //
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its single worker thread, one intent at a time, so the three
        // actions never overlap within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An absent or empty filename fails with ERROR_LOADING before any file is touched.
                if (filename == null || filename.equals(""))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Check if cancelled.
                //
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist == null)
                {
                    // Without a cancellation, a null result carries the status that loadPlaylist
                    // set, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
                    // the load failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Podcast22029_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, playlistStatus.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Pass notice that we have an up-to-date playlist.
                        //
                        Intent broadcast = new Intent();
                        broadcast.setAction(Podcast22029_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the static current playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the static current playlist, so a LOAD or
                // setCurrentPlaylist must come first. Without a current playlist the request fails
                // with ERROR_EXPANDING.
                Playlist previousPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String previousPlaylistId = null;
                // Each of these four extras must name a string-array resource. An absent extra
                // reads as 0, which Resources.getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (previousPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                previousPlaylistId = previousPlaylist.id;

                if (cancelRequested)
                {
                    // Processing stops here and skips the result checks below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }

                else if (previousPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander keeps the previous playlist's id and name plus the four
                        // fields copied below, while the new track data comes from the resource
                        // arrays.
                        playlistExpander = new Playlist.PlaylistExpander(
                                previousPlaylist.id, previousPlaylist.name);

                        if (playlistExpander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.author = previousPlaylist.author;
                            playlistExpander.description = previousPlaylist.description;
                            playlistExpander.link = previousPlaylist.link;
                            playlistExpander.imageUrl = previousPlaylist.imageUrl;

                            expandedPlaylist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check if cancelled.
                //
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }
                else if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the playlist becomes current and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        // Pass notice that we have an up-to-date playlist.
                        //
                        Intent broadcast = new Intent();
                        broadcast.setAction(Podcast22029_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving follows the expanded broadcast, and savePlaylist sends its own saved
                    // or error broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // CANCEL takes effect while an earlier intent is still being handled on the worker.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;

                if (playlistLoader != null)
                {
                    // Cancel the active loader.
                    //
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    // Cancel the active expander.
                    //
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
