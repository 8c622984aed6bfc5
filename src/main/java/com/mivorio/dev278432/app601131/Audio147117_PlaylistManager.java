/*
 * Background service that loads, expands and saves one playlist at a time, handling intents on a
 * single worker thread and reporting results through local broadcasts. LOAD reads a saved playlist
 * if it is new enough and keeps it in a static slot. EXPAND rebuilds that playlist from four
 * string-array resources and can then save it, and SAVE writes the slot to a file. Each step
 * records a status in private preferences, so the static helpers can tell other components whether
 * the manager is busy. A STOP intent is caught before it is queued and cancels the running job.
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

public class Audio147117_PlaylistManager extends IntentService
{
    /**
     * Prefix for action and broadcast names; getActionPrefix exposes it so receivers can match the
     * broadcasts. Extra names use the shorter EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Audio147117.PlaylistManager." ;
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager." ;
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app601131.Audio147117.PlaylistManager" ;
    /**
     * Key of the status entry in the preferences file named by PREFERENCES_NAME.
     */
    private static final String STATUS_KEY = "STATUS" ;
    /**
     * Used when a load intent has no max-age extra: one day.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS ;
    private static final String FILENAME_ATTR = EXTRA_PREFIX + "extra.FILENAME" ;
    private static final String MAX_AGE_ATTR = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
    private static final String FILES_RES_ID_ATTR = EXTRA_PREFIX + "extra.FILES_RES_ID" ;
    private static final String TITLES_RES_ID_ATTR = EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
    private static final String DESCRIPTIONS_RES_ID_ATTR = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
    private static final String TRACK_TYPES_RES_ID_ATTR = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
    private static final String SAVE_AFTER_EXPANDING_ATTR = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
    private static final String STATUS_ATTR = EXTRA_PREFIX + "extra.STATUS" ;
    private static final String PLAYLIST_ID_ATTR = EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD" ;
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE" ;
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND" ;
    private static final String STOP_ACTION = ACTION_PREFIX + "action.CANCEL" ;
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" ;
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR" ;
    /**
     * Static so the playlist outlives a single intent: LOAD and EXPAND store into it, and EXPAND
     * and SAVE read from it.
     */
    private static Playlist sharedPlaylist = null ;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Set only by a STOP intent and never cleared here. Later LOAD intents in this instance, and
     * EXPAND intents that find a shared playlist, then report cancellation.
     */
    private volatile boolean cancelled = false ;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the job the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader ;
    private volatile Playlist.PlaylistExpander expander ;
    private LocalBroadcastManager broadcaster ;
    
    public Audio147117_PlaylistManager() 
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio147117_PlaylistManager");
    }

    /**
     * Sends ERROR_BROADCAST with the current status name, which tells receivers which step failed.
     * The file name and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent() ;
    	intent.setAction(ERROR_BROADCAST) ;
    	intent.addCategory(Intent.CATEGORY_DEFAULT) ;
    	intent.putExtra(STATUS_ATTR, status.name()) ;
    	if (null != filename)
    	{
        	intent.putExtra(FILENAME_ATTR, filename) ;
    	}
    	if (null != playlistId)
    	{
        	intent.putExtra(PLAYLIST_ID_ATTR, playlistId) ;
    	}
    	broadcaster.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null ;
        // Each call makes a new loader and replaces the field, so a cancel only reaches the
        // current load.
        loader = new Playlist.PlaylistLoader() ;
        if (loader != null)
        {
        	try
            {
        		// Taken before open, so the time spent opening does not count toward the age.
        		long now = System.currentTimeMillis() ;
        		loader.open(this, filename) ;
        		if (! loader.isCancelled() && ! loader.hasFailed())
        		{
                    // A non-positive max age accepts any saved copy; otherwise the copy must not be older than it
                    long age = now - loader.timestamp ;
                    // Example: with the one-day default and a saved timestamp two days back, age
                    // is 172800000 ms, above 86400000, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                		playlist = loader.readPlaylist(this) ;
                        setStatus(PlaylistStatus.FRESH) ;
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in the shared slot and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist) ;
                	}
                    else
                    {
                        setStatus(PlaylistStatus.STALE) ;
                    }
        		}
        		else if (loader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING) ;
        		}
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND) ;
            }
            catch (IOException e)
            {
            	e.printStackTrace() ;
                setStatus(PlaylistStatus.ERROR_LOADING) ;
            }
        }
        return playlist ;
    }

    static public String getActionPrefix()
    {
    	return ACTION_PREFIX ;
    }
    
    /**
     * Reads the persisted status, so any component can ask without binding to the service. Returns
     * UNKNOWN when nothing was ever written. valueOf throws IllegalArgumentException if the stored
     * name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) ;
        if ((null != preferences) && preferences.contains(STATUS_KEY))
        {
        	String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) ;
            status = PlaylistStatus.valueOf(statusName) ;
        }
        return status ;
    }
    
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper) ;
        return (status != null) && (status == PlaylistStatus.EXPANDING) ;
    }
    
    /**
     * EXPANDING counts as busy for both loading and saving, because an expansion can end with a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper) ;
        return (status != null)
        		&& ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ;
    }

    static boolean isBusySaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper) ;
        return (status != null)
        		&& ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
    	sharedPlaylist = playlist ;
    }
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist ;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate() ;
    	
    	// Ready before any intent is handled, because onCreate runs before onStartCommand queues
    	// the first one.
    	broadcaster = LocalBroadcastManager.getInstance(this) ;
    }

    /**
     * Updates the field and commits to preferences synchronously, so a readStatus right
     * afterwards, from any thread, sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status ;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) ;
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (null != editor)
            {
            	editor.putString(STATUS_KEY, status.name()) ;
            	editor.commit() ;
            }
        }
    }

    /**
     * Max age 0 makes loadPlaylist accept a saved copy of any age; without this extra, the one-day
     * default would apply.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(LOAD_ACTION, null, context, Audio147117_PlaylistManager.class) ;
    	intent.putExtra(FILENAME_ATTR, filename) ;
    	intent.putExtra(MAX_AGE_ATTR, 0L) ;
    	return intent ;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING, without
        // the status passing through SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING) ;
        	broadcastError(filename, null) ;
        	return ;
        }
    	setStatus(PlaylistStatus.SAVING) ;
    	// Wraps the playlist for writing and takes over the loader field. onDestroy leaves this
    	// loader running while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist) ;
        if (loader == null)
        {
    		return ;
        }
        try
        {
        	loader.save(this, filename) ;
        	// SAVED is set only after save returns without an IOException.
        	setStatus(PlaylistStatus.SAVED) ;
        	Intent intent = new Intent() ;
        	intent.setAction(PLAYLIST_SAVED_BROADCAST) ;
        	intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        	intent.putExtra(FILENAME_ATTR, filename) ;
        	broadcaster.sendBroadcast(intent);
        }
        catch (IOException e)
        {
        	e.printStackTrace() ;
            setStatus(PlaylistStatus.ERROR_SAVING) ;
        	broadcastError(filename, null) ;
        }
    }

    /**
     * Cancels the loader by setting its state directly; the expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING)
        {
        	if (null != loader)
        	{
            	if (loader.isPending() || loader.isRunning())
            	{
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            	}
        	}
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel() ;
        }
        super.onDestroy() ;
    }
    
    //---------------------------------------------------------------
    //
    // Worker thread entry point
    //
    //---------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    	{
    		return ;
    	}
        final String action = intent.getAction() ;
        if (LOAD_ACTION.equals(action))
        {
            // Set before the file name is checked, so isBusyLoading is true from the start of the
            // job.
            setStatus(PlaylistStatus.LOADING) ;
        	String filename = intent.getStringExtra(FILENAME_ATTR) ;
        	// An intent without the max-age extra falls back to one day, while buildLoadIntent
        	// always sends 0.
        	long maxAge = intent.getLongExtra(MAX_AGE_ATTR, DEFAULT_MAX_AGE) ;
        	if ((filename == null) || "".equals(filename))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING) ;
            	broadcastError(filename, null) ;
        		return ;
        	}
        	Playlist playlist = loadPlaylist(filename, maxAge) ;
        	// Cancellation wins over a result: a playlist that was already read is dropped and not
        	// shared.
        	if (cancelled 
        	    || ((loader != null) && loader.isCancelled())
        	    || ((expander != null) && expander.isCancelled()))
        	{
            	setStatus(PlaylistStatus.CANCELLED_LOADING) ;
            	broadcastError(filename, null) ;
        	}
        	else if (playlist != null)
        	{
        		if (playlist != null)
        		{
            		Intent broadcast = new Intent() ;
            		broadcast.setAction(PLAYLIST_LOADED_BROADCAST) ;
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
            		// Stored before the broadcast, so receivers can fetch it with
            		// getSharedPlaylist.
            		Audio147117_PlaylistManager.setSharedPlaylist(playlist) ;
                	broadcast.putExtra(FILENAME_ATTR, filename) ;
                	broadcast.putExtra(PLAYLIST_ID_ATTR, playlist.id) ;
            		broadcaster.sendBroadcast(broadcast) ;
        		}
        	}
        	else
        	{
	    		// Reached when loadPlaylist returns null and nothing was cancelled.
	    		Intent broadcast = new Intent() ;
	    		broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST) ;
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
	    		// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	    		broadcast.putExtra(STATUS_ATTR, status.name()) ;
	    		broadcast.putExtra(FILENAME_ATTR, filename) ;
	    		broadcaster.sendBroadcast(broadcast) ;
	    	}
        }
        else if (EXPAND_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING) ;
        	Playlist playlist = Audio147117_PlaylistManager.getSharedPlaylist() ;
        	if (playlist != null)
        	{
        		String playlistId = playlist.id ;
        		Playlist expandedPlaylist = null ;
        		// A missing id extra gives 0, and getStringArray throws
        		// Resources.NotFoundException for an id that does not exist.
        		int filesResId = intent.getIntExtra(FILES_RES_ID_ATTR, 0) ;
        		int titlesResId = intent.getIntExtra(TITLES_RES_ID_ATTR, 0) ;
        		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_ATTR, 0) ;
        		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_ATTR, 0) ;
        		boolean save = false ;
        		String filename = intent.getStringExtra(FILENAME_ATTR) ;
        		// A null file name passes this check; if the save flag is set, savePlaylist then
        		// ends in ERROR_SAVING.
        		if (! "".equals(filename))
        		{
        			save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_ATTR, save) ;
        		}
        		// Checked before any work, so a STOP that arrived earlier skips the expansion
        		// entirely.
        		if (cancelled)
        		{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
            		broadcastError(null, playlist.id) ;
            		return ;
        		}
        		else if (playlist != null)
        		{
        			Resources resources = getResources() ;
        			if (resources != null)
        			{
                		// Stored in the field before expand runs, so a stop request can cancel
                		// it while it is still building.
                		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name) ;
            			if (expander != null)
            			{
                    		String[] files = resources.getStringArray(filesResId) ;
                    		String[] titles = resources.getStringArray(titlesResId) ;
                    		String[] descriptions = resources.getStringArray(descriptionsResId) ;
                    		String[] trackTypes = resources.getStringArray(trackTypesResId) ;
                    		expander.author = playlist.author ;
                    		expander.description = playlist.description ;
                    		expander.imageUrl = playlist.imageUrl ;
                    		
                    		// Expands the four parallel arrays into tracks and builds a new
                    		// playlist. The shared playlist stays unchanged unless this succeeds.
                    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build() ;
            			}
        			}
        		}
        		// A cancel during expand discards the result and keeps the old shared playlist.
        		if ((expander != null) && expander.isCancelled())
        		{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
            		broadcastError(null, playlistId) ;
        		}
        		else if (expandedPlaylist != null)
        		{
            		// On success the audio service and receivers get the new playlist. An optional
            		// save then moves the status on to SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED) ;
                    AudioService.onPlaylistExpanded(expandedPlaylist) ;
                    if (expandedPlaylist != null)
                    {
                		Intent broadcast = new Intent() ;
                		broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST) ;
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
                		Audio147117_PlaylistManager.setSharedPlaylist(expandedPlaylist) ;
                    	broadcast.putExtra(PLAYLIST_ID_ATTR, expandedPlaylist.id) ;
                		broadcaster.sendBroadcast(broadcast) ;
                    }
     
                    if (save)
            		{
            			savePlaylist(expandedPlaylist, filename) ;
            		}
            	}
        		else
        		{
             		setStatus(PlaylistStatus.ERROR_EXPANDING) ;
             		broadcastError(null, playlistId) ;
        		}
        	}
        	else
        	{
        		// Expansion needs a shared playlist from an earlier LOAD or a call to
        		// setSharedPlaylist.
        		setStatus(PlaylistStatus.ERROR_EXPANDING) ;
        		broadcastError(null, null) ;
        	}
        }
        else if (SAVE_ACTION.equals(action))
        {
            // Saves whatever playlist is shared; if there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING) ;
        	String filename = intent.getStringExtra(FILENAME_ATTR) ;
        	Playlist playlist = Audio147117_PlaylistManager.getSharedPlaylist() ;
        	savePlaylist(playlist, filename) ;
        }
        else if (STOP_ACTION.equals(action))
        {
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued. A STOP intent still goes on to super,
     * which queues it, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled here so it takes effect while the worker thread is busy
        if (intent != null)
        {
            String action = intent.getAction() ;
            if (STOP_ACTION.equals(action))
            {
            	cancelled = true ;
            	if (null != loader)
            	{
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            	}
            	if (null != expander)
            	{
                	expander.cancel() ;
            	}
                // Once the service stops, onDestroy cancels the loader and expander again, unless
                // a save is running.
                stopSelf() ;
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }
}
