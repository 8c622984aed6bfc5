/*
 * Runs as an IntentService, so load, expand and save requests are handled one at a time on a
 * worker thread, while cancel requests are acted on at once in onStartCommand on the main thread.
 * Each step writes a PlaylistStatus both to a volatile field and to shared preferences, so the
 * static is* helpers can query progress from other components without a service instance. Results
 * and failures go out as local broadcasts carrying the status, file name and playlist id. The
 * static current playlist links the steps: a load sets it, an expand needs it and replaces it, and
 * a save writes it out.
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

//==============================================================================
// PlaylistManager class
//
// Manages loading, saving and expansion of playlists. Owns the current playlist.
//==============================================================================
public class Podcast21687_PlaylistManager extends IntentService {

	/**
	 * Read on the main thread by onDestroy and written on the worker thread, hence volatile;
	 * setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether created for loading or for saving, so cancel requests
	 * and onDestroy can reach a loader in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Stored in a field while expanding so that a cancel request arriving on the main thread can
	 * stop it mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcaster;
	
	// Public constants

	public static final String ACTION_LOAD = 		"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 		"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 		"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 		"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.CANCEL";
	
	public static final String BC_PLAYLIST_LOADED = 		"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = 	"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BC_PLAYLIST_EXPANDED = 		"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BC_PLAYLIST_SAVED = 			"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BC_ERROR = 					"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Unlike the action and broadcast names, the extra keys lack the Podcast21687 segment, so
	 * getActionPrefix does not cover them.
	 */
	public static final String EXTRA_STATUS = 				"com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = 			"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 			"com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 	"com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =			"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =		"com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
 	public static final String EXTRA_DESCRIPTIONS_RES_ID = 	"com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 	public static final String EXTRA_TRACK_TYPES_RES_ID = 	"com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";

 	// Singleton members
 	private static Playlist currentPlaylist;							// Current playlist, managed by this class
	
	/**
	 * The trailing dot is cut off by readStatus and setStatus to give the shared preferences file
	 * name.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.";
	}
	
	//------------------------------------------------------------------------------
	// readStatus
	//------------------------------------------------------------------------------
	// Reads the playlist status stored in shared preferences.
	//
	// Parameters:	w - <ContextWrapper>	The wrapper used to access shared preferences.
	//------------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper w)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the name used in setStatus, otherwise the status always reads as UNKNOWN.
		SharedPreferences prefs = w.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	//------------------------------------------------------------------------------
	// isExpanding
	//------------------------------------------------------------------------------
	// Tests if a playlist is being expanded. Works by reading the playlist status from
	// shared preferences.
	//
	// Parameters:	w - <ContextWrapper>	The wrapper used to access shared preferences.
	//------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper w)
	{
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}
	
	//------------------------------------------------------------------------------
	// isLoadingOrExpanding
	//------------------------------------------------------------------------------
	// Tests if a playlist is being loaded or expanded. Works by reading the playlist status from
	// shared preferences.
	//
	// Parameters:	w - <ContextWrapper>	The wrapper used to access shared preferences.
	//------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper w)
	{
		PlaylistStatus status = readStatus(w);
		// Reads the stored value rather than the field, so the answer reflects the last committed
		// setStatus of whichever instance wrote it.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	//------------------------------------------------------------------------------
	// isSavingOrExpanding
	//------------------------------------------------------------------------------
	// Tests if a playlist is being saved or expanded. Works by reading the playlist status from
	// shared preferences.
	//
	// Parameters:	w - <ContextWrapper>	The wrapper used to access shared preferences.
	//------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper w)
	{
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//------------------------------------------------------------------------------
	// getCurrentPlaylist / setCurrentPlaylist
	//------------------------------------------------------------------------------
	// Gets and sets the current playlist.
	//------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		// The static field is written on the worker thread and may be read from any thread with no
		// locking.
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	//------------------------------------------------------------------------------
	// setStatus
	//------------------------------------------------------------------------------
	// Sets the status and stores it in shared preferences.
	//------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is updated first so a broadcastError sent right after reports the new status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				edit.commit();
			}
		}
	}

	//------------------------------------------------------------------------------
	// broadcastError
	//------------------------------------------------------------------------------
	// Broadcasts an error carrying the current status.
	//------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current at the call, so each caller sets the error status
		// before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}
	
	//------------------------------------------------------------------------------
	// createLoadIntent
	//------------------------------------------------------------------------------
	// Creates an Intent for loading a playlist from the given file.
	//
	// Parameters:	context - <Context>	The context
	//				filename - <String>		The filename.
	//------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21687_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check in loadPlaylist, so a file loaded this way is
		// never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	//==============================================================================
	// The PlaylistManager service
	//==============================================================================
 	
	//------------------------------------------------------------------------------
 	// Android overrides
 	
	public Podcast21687_PlaylistManager() {
 		// The name is given to the worker thread that runs onHandleIntent.
 		super("Podcast21687_PlaylistManager");
 	}

 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId)
 	{
 		// Can handle ACTION_CANCEL here; the other actions are handled in onHandleIntent
 		if (intent != null)
 		{
 			String action = intent.getAction();
 			if (ACTION_CANCEL.equals(action))
 			{
 				// Flags are raised here because onHandleIntent may be busy with an earlier request
 				// on the worker thread and would not see this intent until that finishes.
 				cancelled = true;
 				if (loader != null)
 					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 				if (expander != null)
 					expander.cancel();
 				// stopSelf leads to onDestroy, which cancels any pending or running expander as
 				// well.
 				stopSelf();
 			}
 		}
 		// The cancel intent is still queued to the worker, where onHandleIntent ignores it.
 		return super.onStartCommand(intent, flags, startId);
 	}
 	 	
 	@Override
 	public void onCreate()
 	{
 		super.onCreate();
 		broadcaster = LocalBroadcastManager.getInstance(this);
 	}

 	@Override
	public void onDestroy()
 	{
 		// A loader that is saving is left to finish; only a loading one is cancelled.
 		if (status != PlaylistStatus.SAVING)
 		{
			if (loader != null && (loader.isPending() || loader.isRunning()) )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 		}
 		if (expander != null && (expander.isPending() || expander.isRunning()) )
 			expander.cancel();
 		super.onDestroy();
 	}
 	
 	@Override
 	protected void onHandleIntent(Intent intent)
 	{
 		if (intent != null)
 		{
 			String action = intent.getAction();
 			if (ACTION_LOAD.equals(action))
 			{
 				// Set before the filename check so isLoadingOrExpanding reports true for the whole
 				// load.
 				setStatus(PlaylistStatus.LOADING);
 				final String filename = intent.getStringExtra(EXTRA_FILENAME);
 				// One day applies only when the extra is missing.
 				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
 				if (filename == null || "".equals(filename))
 				{
 					setStatus(PlaylistStatus.ERROR_LOADING);
 					broadcastError(filename, null);
 				}
 				else
				{
 					Playlist p = null;
 					p = loadPlaylist(filename, maxAgeMillisecs);
 					// Cancellation wins even if a playlist was read, so the result is dropped and
 					// CANCELLED_LOADING is sent instead of PLAYLIST_LOADED.
 					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
 					{
 						setStatus(PlaylistStatus.CANCELLED_LOADING);
 						broadcastError(filename, null);
 					}
 					else if (p != null)
 					{
		 				Intent loadedIntent = new Intent();
		 				loadedIntent.setAction(BC_PLAYLIST_LOADED);
		 				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 				if (p != null)
		 				{
		 		 			currentPlaylist = p;					// Owned by the PlaylistManager
		 					loadedIntent.putExtra(EXTRA_FILENAME, filename);
		 					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		 				}
		 				broadcaster.sendBroadcast(loadedIntent);
 					}
 					else
 					{
 		 				Intent notLoadedIntent = new Intent();
		 				notLoadedIntent.setAction(BC_PLAYLIST_NOT_LOADED);
		 				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 				// Holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
		 				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		 				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		 				broadcaster.sendBroadcast(notLoadedIntent);
 					}
 				}
 			}
 			else if (ACTION_EXPAND.equals(action))
 			{
 				// An expand needs a playlist left by an earlier load; without one the
 				// ERROR_EXPANDING branch runs.
 				setStatus(PlaylistStatus.EXPANDING);
 				Playlist p = null;
 				// A local copy keeps the rest of the expansion working on one playlist even if the
 				// static field is replaced.
 				Playlist current = currentPlaylist;
 				if (current != null)
 				{
 					final String playlistID = current.id;
 					// Missing resource ids default to 0, which is not a valid resource id, so
 					// getStringArray below would throw Resources.NotFoundException.
 					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
  					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
  					String filename = intent.getStringExtra(EXTRA_FILENAME);
  					// A missing filename gives null, and "" does not equal null, so save can be
  					// true; savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
  					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  					// A cancel that arrived before expansion starts skips the work entirely.
  					if (cancelled)
	 				{
	 					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 					broadcastError(null, current.id);
	 					return;
	 				}
  					else
  					{
  						if (current != null)
  						{
  					 		Resources r = getResources();
  					 		if (r != null)
  					 		{
  					 			// Expand the playlist from the given string array resources
  					 			expander = new Playlist.PlaylistExpander(current.id, current.name);
  					 			if (expander != null)
  					 			{
	  					 			String [] files = r.getStringArray(filesResID);
	  					 			String [] titles = r.getStringArray(titlesResID);
	  					 			String [] descriptions = r.getStringArray(descriptionsResID);
	  					 			String [] trackTypes = r.getStringArray(trackTypesResID);
	  					 			// The expanded playlist inherits its author, link, description
	  					 			// and image from the current one.
	  					 			expander.author = current.author;
	  					 			expander.link = current.link;
	  					 			expander.description = current.description;
	  					 			expander.imageUrl = current.imageUrl;
									p = expander.expand(files, titles, descriptions, trackTypes).build();
  					 			}
  					 		}
  						}
     				}
  					// Checked even when a playlist was built, so a cancel during expansion
  					// discards the result.
  					if (expander != null && expander.isCancelled())
  					{
  	 					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 					broadcastError(null, playlistID);	
  					}
  					else if (p != null)
  					{
  						setStatus(PlaylistStatus.EXPANDED);
  						// The audio service is told about the new playlist before listeners
  						// receive the broadcast.
  						AudioService.onPlaylistExpanded(p);
		 				Intent expandedIntent = new Intent();
		 				expandedIntent.setAction(BC_PLAYLIST_EXPANDED);
		 				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 				if (p != null)
		 				{
		 		 			// The expanded playlist replaces the loaded one as the current
		 		 			// playlist.
		 		 			currentPlaylist = p;
		 					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		 				}
		 				broadcaster.sendBroadcast(expandedIntent);
	 					// Saving goes through savePlaylist, which moves the status on to SAVING
	 					// and then SAVED or ERROR_SAVING, so EXPANDED does not stay the final
	 					// stored status.
	 					if (save)
	 						savePlaylist(p, filename);				
  					}
  					else
  					{
	 					setStatus(PlaylistStatus.ERROR_EXPANDING);
	 					broadcastError(null, playlistID);	
  					}
      			}
 				else
 				{
 					setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, null);
 				}
 			}
 			else if (ACTION_SAVE.equals(action))
 			{
 				setStatus(PlaylistStatus.SAVING);
 				// A null current playlist or missing filename ends in ERROR_SAVING and an error
 				// broadcast.
 				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
 			}
 			else if (ACTION_CANCEL.equals(action))
 			{
 				// Cancellation is handled in onStartCommand
 			}
 		}
 	}
 	
	// Private methods
 	
	//------------------------------------------------------------------------------
	// loadPlaylist
	//------------------------------------------------------------------------------
	// Loads a playlist from the given file. If a maximum age is given and the
	// loaded file is older than that (or dated in the future), the status is set
	// to STALE and no playlist is returned.
	//
 	// Parameters:	filename - <String>			The name of the playlist file.
 	//				maxAgeMillisecs - <long>	The maximum age for the playlist (ms), 0 for no limit.
	//
	// Returns:	<Playlist>	The loaded playlist, or null.
	//------------------------------------------------------------------------------
 	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
 	{
 		Playlist result = null;
		// A fresh loader per load replaces any earlier one, including one left from saving.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try 
			{
				// The time is taken before opening, so time spent opening the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled without failing, neither branch runs and the status
				// stays LOADING until onHandleIntent sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// With the one-day default of 86400000 ms, a file stamped two days ago has an
					// age of 172800000 and is STALE; a timestamp ahead of the clock gives a
					// negative age and is also STALE; a maximum of 0 skips both checks.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						// FRESH is set only after readPlaylist returns without throwing.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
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
 		// Null for every outcome except a fresh, successfully read playlist; the status tells
 		// callers why.
 		return result;
 	}
 	
	//------------------------------------------------------------------------------
	// savePlaylist
	//
	// playlist - <Playlist>	The playlist to save.
	// filename - <String>		The filename to use.
	//------------------------------------------------------------------------------
 	private void savePlaylist(Playlist playlist, String filename)
 	{
 		// A null playlist, a null filename or an empty filename all fall through to the
 		// ERROR_SAVING path below.
 		if (playlist != null && filename != null && !"".equals(filename))
 		{
 			setStatus(PlaylistStatus.SAVING);
 			// Stored in the shared loader field while the status is SAVING, so onDestroy leaves
 			// this save running.
 			loader = new Playlist.PlaylistLoader(playlist);
 			if (loader == null)
 				return;
 			try 
 			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	 			Intent intent = new Intent();
	 			intent.setAction(BC_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
 			} 
 			catch (IOException e) 
 			{
 				e.printStackTrace();
			}
 		}
		// Reached after invalid arguments or an IOException during the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
 	}
}
