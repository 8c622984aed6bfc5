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

public class Podcast22044_PlaylistManager extends IntentService {
	/**
	 * Used by setStatus to write and by readStatus to read. It is package-visible so other classes
	 * can open the same preferences file.
	 */
	static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.action."; 
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast."; 
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String PARAM_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
	
	private static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
	private static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
	
	private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent replaces it on the worker thread. Each load and each save creates a new one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager mBroadcastManager;
		
	/**
	 * Instance copy of the last status, read by broadcastError and handleLoad for their STATUS
	 * extra. Other components see only the copy stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance. setCurrentPlaylist, a successful load and a
	 * successful expand set it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing here clears it. Every later load or
	 * expand handled by the same instance therefore reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Podcast22044_PlaylistManager() {
		super("Podcast22044_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Podcast22044_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// Zero means any age is accepted, because loadPlaylist treats values of zero or less as no
		// limit. Without this extra, onHandleIntent would default to one day.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the age check passes. Every other outcome returns null, with NOT_FOUND, STALE or
	 * ERROR_LOADING left in status for handleLoad to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current time before loading the playlist, so we can
				// compare with the loaded time
				long currentTimeMilliSecs = System.currentTimeMillis();
				
				loader.open(this, filename);
				// On cancel, no status is set here and null is returned. handleLoad then reports
				// cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp of 1,000 and a current time of 5,000 give an age of
					// 4,000. With a limit of 3,000 that is STALE. A negative age, from a timestamp
					// after the current time, is STALE too unless the limit is zero or less.
					long playlistAge = currentTimeMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMilliSecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before handleLoad sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exception) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.";
	}

	/**
	 * Sets the playlist that a later SAVE or EXPAND intent will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before saving so isSavingOrExpanding reports true, and so onDestroy leaves the
		// loader running.
		setStatus(PlaylistStatus.SAVING);
				
		// Stored in the shared field so that a CANCEL arriving in onStartCommand can mark this
		// save's loader as well.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
			// Sent only after save returns without an exception.
			mBroadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread. A readStatus from another component right
	 * after this call therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the STATUS extra. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//------------------------------
	// Overridden Service callbacks
	//------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();			
		// Obtained here because every broadcast path in onHandleIntent uses it, and onCreate runs
		// before any intent is handled.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
				
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {			
			// Set before the filename is checked, so isLoadingOrExpanding reports true while this
			// intent is being handled.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(PARAM_FILENAME);
			// One day applies only when the extra is absent; createLoadIntent always puts 0.
			long maxAgeMilliSecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);				
				broadcastError(filename, null);
			} else {
				handleLoad(filename, maxAgeMilliSecs);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			handleExpand(intent);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			
			// Intents are handled in order, so a LOAD or EXPAND queued earlier decides which
			// playlist gets saved here.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Ignore (we already cancelled in onStartCommand)
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs at once on the main thread, while onHandleIntent waits in the queue, so a
		// CANCEL can reach the job in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// There will never be anything else to do once we've been cancelled
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//-------------------------
	// Expand intent handling
	//-------------------------
	
	private void handleExpand(Intent intent) {
		// Make sure we have a current playlist to expand
		if (currentPlaylist == null) {
			// With no playlist, the error broadcast carries neither a filename nor an id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		// Each of these four extras names a string-array resource that is passed to the expander.
		int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(PARAM_FILENAME);
		// A null filename passes this test. If the flag is set, savePlaylist then reports
		// ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
		
		Playlist expandedPlaylist = null;
		// Captured before currentPlaylist is replaced, so cancellation and error broadcasts carry
		// the original id.
		String playlistId = currentPlaylist.id;
		
		// Skip expanding if we were cancelled quickly  
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return;
		} else if (currentPlaylist != null) {
			Resources resources = getResources(); 
			if (resources != null) {		
				// Create a new PlaylistExpander from the current playlist
				expander = new Playlist.PlaylistExpander(
						currentPlaylist.id,
						currentPlaylist.name);
				
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// Copy the properties that must be preserved from the current playlist
					expander.link = currentPlaylist.link;
					expander.author = currentPlaylist.author;
					expander.description = currentPlaylist.description;
					expander.imageUrl = currentPlaylist.imageUrl;
					
					// Expand the playlist 
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}		
		}
		
		// If we got cancelled while expanding then broadcast cancelled and return
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		
		// If the playlist is expanded then continue, otherwise return
		if (expandedPlaylist != null) {
			// Set before any save, which then moves the status on to SAVING and then SAVED or
			// ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			
			// Notify the audio service about the expanded playlist
			if (expandedPlaylist != null) {
				AudioService.onPlaylistExpanded(expandedPlaylist);
			}
			
			// Broadcast to activity that playlist has expanded
			if (expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist
				// get the expanded playlist.
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
				mBroadcastManager.sendBroadcast(broadcastIntent);
			}
							
			if (saveAfterExpanding) {
				// Save the expanded playlist
				savePlaylist(expandedPlaylist, filename);
			}			
		} else {
			// Also reached when getResources returned null and no expansion ran.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	//----------------------
	// Load intent handling
	//----------------------
	
	private void handleLoad(String filename, long maxAgeMilliSecs) {
		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
		
		// Cancellation wins even when a playlist was loaded. An expander left cancelled by an
		// earlier expand in this instance counts as well.
		if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if (playlist != null) {
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending so receivers can fetch it with getCurrentPlaylist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
				mBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(PARAM_STATUS, status.name());
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
			mBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

}
