/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and the Intent action picks the branch in onHandleIntent. Each step records a PlaylistStatus in
 * a field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Results go out as local broadcasts that carry the filename, playlist id or
 * status. The last loaded or expanded playlist sits in a static field that later requests share,
 * so an expand or save acts on whatever an earlier request left there. Cancel requests are caught
 * in onStartCommand before queuing, which flags the loader and expander that the worker thread
 * checks.
 */
package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21690_PlaylistManager
extends IntentService
{
    /**
     * ACTION_PREFIX is also the SharedPreferences file name, so changing it moves where the status
     * is stored and read.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREFERENCES_NAME = ACTION_PREFIX;
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * The trailing dot matches how each action constant appends ".action.X", so every action
     * string begins with the returned value.
     */
    static public String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * onStartCommand writes this flag on the main thread and onHandleIntent reads it on the worker
     * thread, so volatile makes the write visible there; no code here sets it back to false.
     */
    private volatile boolean cancelled;

    // Status management
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loading and saving
    private volatile Playlist.PlaylistLoader playlistStore;

    // Loaded Playlist
    private static Playlist loadedPlaylist;

    // Broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Playlist expansion
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast21690_PlaylistManager()
    {
        super("Podcast21690_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so the saved playlist is
     * accepted whatever its timestamp. An intent without this extra would instead get the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21690_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * A cancelled header read leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while open or readPlaylist is running on the worker thread.
        playlistStore = new Playlist.PlaylistLoader();
        if ( playlistStore != null )
        {
            try
            {
                // Get current time
                long currentTime = System.currentTimeMillis();

                playlistStore.open(this, filename);
                // A cancelled open returns null without touching the status; onHandleIntent then
                // sees isCancelled and records CANCELLED_LOADING.
                if ( playlistStore.isCancelled() || playlistStore.hasFailed() )
                {
                    if ( playlistStore.hasFailed() )
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                if (maxAgeInMillis > 0)
                {
                    // Get age of saved playlist
                    long age = currentTime - playlistStore.timestamp;

                    // The age uses the time taken before open. A timestamp in the future gives a
                    // negative age, which also counts as stale. For example, with maxAge
                    // 86,400,000 and a file saved 90,000,000 ms ago, the age exceeds the limit, so
                    // the result is STALE and null.
                    if ((age < 0) || (age > maxAgeInMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // Load the playlist
                playlist = playlistStore.readPlaylist(this);
                // FRESH is set only once readPlaylist has returned, and AudioService is notified
                // before onHandleIntent sends its broadcast.
                setStatus(PlaylistStatus.FRESH);

                // Notify the AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // Keeping NOT_FOUND apart from ERROR_LOADING lets the NOT_LOADED broadcast tell a
                // missing file from a read failure.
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
     * Returns UNKNOWN when no status has been stored. Otherwise it parses the enum name that
     * setStatus wrote with name(). Taking a ContextWrapper lets any Activity or Service poll it.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCES_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Podcast21690_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The answer comes from the stored status, which persists after the service stops because
     * nothing here clears it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared static state across service instances: it holds the last successful load or
     * expansion, or whatever setLoadedPlaylist stored.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        Podcast21690_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, so sends rely on onCreate having run; local
        // broadcasts stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not marked cancelled while saving, so a save in progress is left to
        // finish. The expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING)
        {
            if ( (playlistStore != null)
            &&   (playlistStore.isPending() || playlistStore.isRunning()) )
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( (playlistExpander != null)
        &&   (playlistExpander.isPending()
              || playlistExpander.isRunning()) )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            String filename;
            final Resources resources;

            if (ACTION_LOAD.equals(action))
            {
                Playlist loadedPlaylist = null;
                long maxAgeInMillis;

                // LOADING is stored before the extras are checked, so pollers see a load in
                // progress straight away.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ( (filename == null) || filename.equals("") )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation wins even if loadPlaylist returned a playlist. The flag, the
                    // loader or an expander from an earlier request can each trigger it.
                    if ( cancelled
                    || (playlistStore != null) && (playlistStore.isCancelled())
                    || (playlistExpander != null) && (playlistExpander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ( (loadedPlaylist != null)
                         && (loadedPlaylist != null) )
                    {
                        // Broadcast it
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The class name is needed because the local variable of the same name
                        // hides the static field.
                        Podcast21690_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // Broadcast not loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Check we have a loaded playlist to expand
                Playlist loadedPlaylist = Podcast21690_PlaylistManager.loadedPlaylist;

                // The static field was copied into a local once, so the whole expansion works on
                // one playlist even if setLoadedPlaylist runs meanwhile.
                if (loadedPlaylist != null)
                {
                    Playlist expandedPlaylist = null;

                    String playlistId = loadedPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saving = false;
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    if ( !"".equals(filename) )
                    {
                        saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist == null)
                    {
                    }
                    else if ((resources = getResources()) != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null)
                        {
                            // Each string array is fetched by its resource id and passed to expand
                            // in this order: files, titles, descriptions, types.
                            String filelist[] = resources.getStringArray(filesResId);
                            String titlelist[] = resources.getStringArray(titlesResId);
                            String descriptionlist[] = resources.getStringArray(descriptionsResId);
                            String typeslist[] = resources.getStringArray(trackTypesResId);

                            // Copy the loaded playlist's details
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.link = loadedPlaylist.link;

                            // Expand it
                            expandedPlaylist = playlistExpander.expand(filelist, titlelist, descriptionlist, typeslist).build();
                        }
                    }
                    // A cancel during expand takes precedence over a playlist that was built
                    // anyway.
                    if ( (playlistExpander != null) && (playlistExpander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast it
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later SAVE or
                            // EXPAND works on the expanded version.
                            Podcast21690_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saving)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist, the error broadcast carries only the
                    // ERROR_EXPANDING status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Here loadedPlaylist is the static field, because the local of that name exists
                // only in the LOAD branch; savePlaylist sets SAVING again itself.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename gives ERROR_SAVING without writing anything.
        if ( (playlist == null)
        ||   (filename == null) || (filename.equals("")) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A new loader that wraps the playlist replaces the playlistStore field. The SAVING
            // status keeps onDestroy from cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if ( playlistStore != null )
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast it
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
    }

    /**
     * The field is updated first because broadcasts read status.name(). commit writes
     * synchronously, so the stored status matches before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Store status in preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy rather than waiting behind the current job.
        final String action = intent == null ? null : intent.getAction();
        if (intent != null && ACTION_CANCEL.equals(action))
        {
            // Cancel loading and expanding
            cancelled = true;
            if (playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // Stop whatever we were doing and quit
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers must call setStatus first. Filename
     * and id are added only when non-null; for example, an expand with no playlist sends only
     * ERROR_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
