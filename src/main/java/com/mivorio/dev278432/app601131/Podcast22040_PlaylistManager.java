/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome through LocalBroadcastManager intents and recording a PlaylistStatus both
 * in a field and in SharedPreferences. A load opens the file through a Playlist.PlaylistLoader,
 * checks its timestamp against a maximum age, and keeps the result in the static loadedPlaylist.
 * An expand rebuilds that stored playlist from four string-array resources with a
 * Playlist.PlaylistExpander and may then save it, and a save writes the stored playlist through a
 * new loader. Because expand and save read the static playlist, a load must have succeeded first.
 * A CANCEL intent is handled in onStartCommand on the main thread, so it can reach work the worker
 * thread is already doing.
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

/*
 * An IntentService to load, expand and save playlists.
 * 
 * The PlaylistManager extends IntentService, meaning that intents sent to the
 * PlaylistManager are processed asynchronously in a worker thread and individual
 * intents are processed serially. This means that
 * 
 * 1) Tasks requested using the PlaylistManager are performed asynchronously, and
 * an "expand" or "save" request sent immediately after a "load" request will take
 * place after the "load" request completes.
 * 2) The PlaylistManager maintains its own state, and uses the loadedPlaylist
 * variable to retain the most recently loaded or expanded Playlist.
 */
public class Podcast22040_PlaylistManager extends IntentService {

	/**
	 * Request actions: ACTION_CANCEL is acted on in onStartCommand, and the other three in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through localBroadcastManager. ERROR carries EXTRA_STATUS plus
	 * whichever of EXTRA_FILENAME and EXTRA_PLAYLIST_ID is known.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without Podcast22040, so they do not start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of the four string arrays that ACTION_EXPAND passes to the expander.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Name of the SharedPreferences file holding the last recorded status
	private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager";
	
	// The current status of the PlaylistManager as a PlaylistStatus
	private volatile PlaylistStatus status;
	
	// The most recently loaded or expanded playlist
	private static Playlist loadedPlaylist = null; 

	// Flag used to indicate that loading or expanding has been cancelled and no
	// further processing in required
	private volatile boolean cancelled = false;

    // PlaylistLoader and PlaylistExpander are used to perform the actual loading,
	// expanding and saving operations.
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy read and cancel them
     * on the main thread while the worker thread assigns them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // The LocalBroadcastManager used to send status messages
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The name labels the worker thread. UNKNOWN is set only in memory, so SharedPreferences keep
	 * whatever an earlier instance wrote until the next setStatus.
	 */
	public Podcast22040_PlaylistManager() {
		super("Podcast22040_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	// Intent used to send a LOAD action to the PlaylistManager.
	static Intent createLoadIntent(Context context, String fileName) {	
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded this way
		// is read however old its timestamp is, instead of using the one-day default.
		Intent playlistIntent = 
			new Intent(Podcast22040_PlaylistManager.ACTION_LOAD, null, context, Podcast22040_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, fileName);
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;	
	}
    
    /**
     * Every ACTION_ constant starts with this string, so a receiver can match this service's
     * actions with startsWith.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.";
    }

	/**
	 * loadedPlaylist is static, so it outlives a single service instance, and expand and save act
	 * on whatever it holds when they run.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast22040_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
    /**
     * Reads the status last written by setStatus, so other components can check progress without
     * binding to the service. With no stored STATUS key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		String statusStr = "";
		SharedPreferences statusPrefs = 
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
			statusStr = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusStr);
		}
		return readStatus;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Each of these helpers does a fresh SharedPreferences read, so two calls in a row can see
     * different states.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    // Finish the intent processing needed to load a Playlist.
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
	    		// now is taken before open, so the time spent opening is not counted in the age.
	    		long now = System.currentTimeMillis(); 
	    		playlistLoader.open(this, fileName); 
	    		// A loader that was cancelled but did not fail matches neither branch and leaves
	    		// the status at LOADING; onHandleIntent then reports CANCELLED_LOADING.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {	    		
		    		long age = now - playlistLoader.timestamp;
		    		// Example: with maxAge one day (86,400,000 ms), a file stamped two hours
		    		// earlier has age 7,200,000 and is read. One stamped three days earlier, or
		    		// stamped after now (negative age), is STALE, and null is returned. A maxAge
		    		// of 0 or less accepts any age.
		    		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
		    			playlist = playlistLoader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told here, before onHandleIntent's cancellation check
		    			// and before the static field is set.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		} else if (playlistLoader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException fnfe) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING); 
	    	}
    	}
    	return playlist;
    }    

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service's Context, which is attached only after construction; every broadcast
		// goes through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel
    	// reaches a load or expand in progress instead of waiting behind it.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}
    	// The cancel intent is still queued through super, and onHandleIntent ignores it there.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A loader doing a save is left alone, so destroying the service does not mark a save in
    	// progress as cancelled. A load or expand still running is cancelled.
    	if ((status != PlaylistStatus.SAVING) && 
    		(playlistLoader != null) && 
    		(playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((playlistExpander != null) && 
    		(playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Writes the field and the STATUS preference together. commit() is synchronous, so readStatus
	 * in another component sees the new value once this returns; all callers run on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor statusEditor = sharedPrefs.edit();
			if (statusEditor != null) {
		        statusEditor.putString("STATUS", status.name());
		        statusEditor.commit();
			}
		}
	}
    
    // Save the supplied Playlist to the specified file.
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	// A null or empty input goes straight to the ERROR_SAVING path below, as does an
    	// IOException from save.
    	if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader == null) {
	    		return;
	    	}
	    	try {
	    		playlistLoader.save(this, fileName);
	    		setStatus(PlaylistStatus.SAVED);
	    		Intent statusIntent = new Intent();
	    		statusIntent.setAction(ACTION_PLAYLIST_SAVED);		
	    		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		statusIntent.putExtra(EXTRA_FILENAME, fileName);
	    		// Only a successful save sends PLAYLIST_SAVED, and the early return keeps it from
	    		// also reporting an error.
	    		localBroadcastManager.sendBroadcast(statusIntent);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(fileName, null);
    }
	
	/**
	 * EXTRA_STATUS takes the current status field, so the error status must be set first, as every
	 * call site here does.
	 */
	private void broadcastError(String fileName, String playlist_id) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(ACTION_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			statusIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlist_id != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		localBroadcastManager.sendBroadcast(statusIntent);
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent != null) {
			final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	// LOADING is stored before any check, so readers see the service as busy even when
		    	// the request fails at once.
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	// With no max-age extra, the default of one day applies.
		    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 

		    	if ((fileName == null) || ("".equals(fileName))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING); 
		    		broadcastError(fileName, null);
		    		return;
		    	}
		    	
		    	// This local shadows the static field of the same name; the static one changes
		    	// only on success below.
		    	final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
    			// Cancellation takes precedence over the result: even a playlist that loaded is
    			// dropped and reported as CANCELLED_LOADING.
    			if (cancelled || 
    				((playlistLoader != null) && playlistLoader.isCancelled()) || 
    				((playlistExpander != null) && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING); 
    				broadcastError(fileName, null);
    			} else if (loadedPlaylist == null) {
    				// A null result without cancellation carries the status set by loadPlaylist,
    				// so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
    				Intent statusIntent = new Intent();
    				statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);		
    				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				statusIntent.putExtra(EXTRA_STATUS, status.name());
    				statusIntent.putExtra(EXTRA_FILENAME, fileName);
    				localBroadcastManager.sendBroadcast(statusIntent);    				
    			} else {
	    			Intent statusIntent = new Intent();
	    			statusIntent.setAction(ACTION_PLAYLIST_LOADED);		
	    			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The static field is set before the broadcast, so a receiver that calls
	    			// getLoadedPlaylist sees the new playlist.
	    			Podcast22040_PlaylistManager.loadedPlaylist = loadedPlaylist;
	    			statusIntent.putExtra(EXTRA_FILENAME, fileName);
	    			statusIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    			localBroadcastManager.sendBroadcast(statusIntent);
    			}
		    	
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);

		        final String playlistId;
		    	final int filesResId;
		    	final int titlesResId;
		    	final int descriptionsResId;
		    	final int trackTypesResId;
		    	final boolean saveAfterExpand;
		    	final String fileName;
		    	
		    	Playlist playlist = null;
		    	
		    	// Expanding needs a playlist from an earlier load or expand. Without one, it fails
		    	// below with ERROR_EXPANDING and sends neither a file name nor an id.
		    	if (loadedPlaylist != null) {
		    		playlistId = loadedPlaylist.id;
			    	// All four array ids must be supplied, because a missing extra yields 0, which
			    	// is not a resource id.
			    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	fileName = intent.getStringExtra(EXTRA_FILENAME);
			    	// Saving needs the flag and a file name that is not empty. For example,
			    	// fileName "" gives false whatever the flag is. A null name passes this test
			    	// and then fails in savePlaylist with ERROR_SAVING.
			    	saveAfterExpand = 
			    		((!"".equals(fileName)) && 
			    		 (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			    	
			    	
			    	// A cancel that arrived before this point stops the request before any
			    	// resources are read.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
			    		broadcastError(null, loadedPlaylist.id);
			    		return;
			    	} else if (loadedPlaylist != null) {
			    		// Expand the loaded Playlist.
			    		Resources resources = this.getResources();
			    		if (resources != null) {
			    			playlistExpander = 
			    				new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
			    			if (playlistExpander != null) {
			    				String[] files = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			    			
			    				// The expander starts from the loaded playlist's id and name and
			    				// copies these four settings from it.
			    				playlistExpander.description = loadedPlaylist.description;
			    				playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
			    				playlistExpander.author = loadedPlaylist.author;
			    				playlistExpander.repeatMode = loadedPlaylist.repeatMode;
			    				playlist = playlistExpander.
			    					expand(files, titles, descriptions, trackTypes).
			    					build();
			    			}
			    		}
			    	}
			    	
		    	} else {
		    		// Little point attempting an expand when there is no Playlist to 
		    		// expand!
		    		playlistId = null;
		    		filesResId = 0;
		    		titlesResId = 0;
		    		descriptionsResId = 0;
		    		trackTypesResId = 0;
			    	fileName = null;
		    		saveAfterExpand = false;
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);		    		
		    		broadcastError(null, null);    		
		    		return;
		    	}

		    	// A cancel during expand() is checked before the result is used, so nothing is
		    	// stored, announced or saved.
		    	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
		    		broadcastError(null, playlistId);
		    		return;
		    	} else if (playlist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		
		    		// This receives the expanded playlist, which loadedPlaylist is reassigned to
		    		// only a few lines below.
		    		AudioService.onPlaylistExpanded(playlist);
		    				    		
	    			Intent statusIntent = new Intent();
	    			statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);		
	    			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			Podcast22040_PlaylistManager.loadedPlaylist = playlist;
	    			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			localBroadcastManager.sendBroadcast(statusIntent);

		    		
		    		// The save runs after the EXPANDED broadcast and changes the status to SAVING,
		    		// then to SAVED or ERROR_SAVING.
		    		if (saveAfterExpand) {
		    			savePlaylist(playlist, fileName);
		    		}
		    	} else {
		    		// Also reached when Resources or the expander were unavailable, which leaves
		    		// playlist null.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);    		
		    	}

		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	// Saves whatever the static field holds, which is the latest loaded or expanded
		    	// playlist. With none, savePlaylist reports ERROR_SAVING.
		    	final Playlist playlist = loadedPlaylist;
		    	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	
		    	savePlaylist(playlist, fileName);
		    	
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand().
		    }
		}
	}


}
