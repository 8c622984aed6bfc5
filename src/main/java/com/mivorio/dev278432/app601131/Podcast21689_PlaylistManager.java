/*
 * Runs playlist jobs in the background: it loads a saved playlist file, expands a loaded playlist
 * with track data from string-array resources, and saves a playlist. Each outcome is reported by
 * local broadcast. LOAD, EXPAND and SAVE intents run one at a time on the worker thread in
 * onHandleIntent, while CANCEL is acted on in onStartCommand so it can flag work already in
 * progress. The static currentPlaylist carries a loaded playlist into a later EXPAND or SAVE, so
 * those actions need a prior LOAD or setCurrentPlaylist, or they report an error. Every status
 * change is also stored in shared preferences, where readStatus and the is... helpers read it
 * without needing a service instance.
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

public class Podcast21689_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the last status under the key "STATUS". setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.";
	/**
	 * Extra keys are built from this prefix, not PREFIX, so senders and receivers must use these
	 * constants rather than building keys by hand.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them.
	 * PLAYLIST_LOAD_ERROR is used for load, expand and save failures alike, and EXTRA_STATUS tells
	 * them apart.
	 */
	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOAD_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance, which is destroyed once its queue drains; it
	 * hands the loaded playlist from LOAD to later EXPAND and SAVE jobs and to the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Podcast21689_PlaylistManager() {
		super("Podcast21689_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and a pending or running load is marked cancelled;
		// an active expander is cancelled in either case.
		if (status == PlaylistStatus.SAVING) {
			// Do nothing
		} else {
			if (fileStore != null) {
				if (fileStore.isPending() || fileStore.isRunning()) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
			if (expander != null) {
				if (expander.isRunning() || expander.isPending()) {
					expander.cancel();
				}
			}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		  	String action = intent.getAction();
		  	// Handled here because onHandleIntent takes intents one at a time, so a queued CANCEL
		  	// would only be seen after the current job ended. The flag is never reset, so any LOAD
		  	// or EXPAND this instance still handles reports cancellation.
		  	if (ACTION_CANCEL.equals(action)) {
		  		this.cancelled = true;
		  		if (fileStore != null) {
		  			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		  		}
		  		if (expander != null) {
		  			expander.cancel();
		  		}
		  		stopSelf();
		  	}
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		  	String action = intent.getAction();
		  	if (ACTION_LOAD.equals(action)) {
		  		setStatus(PlaylistStatus.LOADING);
		  		String filename = intent.getStringExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME);
		  		// The default is one day. createLoadIntent passes
		  		// 0, which turns the age check in loadPlaylist off.
		  		long maxAgeMillis = intent.getLongExtra(Podcast21689_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		  		// A null or empty filename skips loading and gives ERROR_LOADING; an empty name is
		  		// still put in the error broadcast, a null one is left out.
		  		if (filename != null && !"".equals(filename)) {
			  		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			  		// The loaded result is thrown away if anything was cancelled while loading:
			  		// the instance flag, the loader's own state, or an expander cancelled from
			  		// onStartCommand.
			  		if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
				  		// Null here means the file was stale, missing or unreadable, and the
				  		// status sent in the broadcast says which.
				  		if (playlist != null) {
				  			if (playlist != null) {
					            Intent broadcastIntent = new Intent();
					            broadcastIntent.setAction(PLAYLIST_LOADED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            
					            // currentPlaylist changes only on a successful load, so a
					            // NOT_LOADED result leaves the earlier playlist in place.
					            currentPlaylist = playlist;
					            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME, filename);
					            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					            broadcastManager.sendBroadcast(broadcastIntent);
				  			}
				  		} else {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
				            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_STATUS, status.name());
				            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME, filename);
				            broadcastManager.sendBroadcast(broadcastIntent);
				  		}
			  		} else {
			  			setStatus(PlaylistStatus.CANCELLED_LOADING);
			  			broadcastError(filename, null);
			  		}
		  		} else {
		  			setStatus(PlaylistStatus.ERROR_LOADING);
		  			broadcastError(filename, null);
		  		}
		  	} else if (ACTION_EXPAND.equals(action)) {
		  		setStatus(PlaylistStatus.EXPANDING);
		  		// Copied to a local so that a setCurrentPlaylist call made during expansion cannot
		  		// swap the playlist being expanded.
		  		Playlist intermediate = currentPlaylist;
		  		if (intermediate != null) {
			  		String playlistId = intermediate.id;
			  		// All four ids must be sent. A missing one reads as 0, which getStringArray
			  		// rejects with Resources.NotFoundException.
			  		int filesResourceId = intent.getIntExtra(Podcast21689_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			  		int titlesResourceId = intent.getIntExtra(Podcast21689_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			  		int descriptionsResourceId = intent.getIntExtra(Podcast21689_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			  		int trackTypesResourceId = intent.getIntExtra(Podcast21689_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			  		String filename = intent.getStringExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME);
			  		boolean saveAfterExpanding = false;
			  		// An empty filename turns off the later save. A null filename still lets the
			  		// flag through, and savePlaylist then reports ERROR_SAVING.
			  		if (!"".equals(filename)) {
			  			saveAfterExpanding = intent.getBooleanExtra(Podcast21689_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			  		}
			  		Playlist expanded = null;
			  		// A cancel received before this job started stops it before any resources are
			  		// read.
			  		if (cancelled) {
			  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  			broadcastError(null, intermediate.id);
			  			return;
			  		} else {
			  			if (intermediate != null) {
			  				Resources resources = getResources();
			  				if (resources != null) {
			  	  				// A new expander is made for each request and kept in the field so
			  	  				// onStartCommand and onDestroy can cancel it.
			  	  				expander = new Playlist.PlaylistExpander(intermediate.id, intermediate.name);
			  	  				if (expander != null) {
					  				String[] files = resources.getStringArray(filesResourceId);
					  				String[] titles = resources.getStringArray(titlesResourceId);
					  				String[] descriptions = resources.getStringArray(descriptionsResourceId);
					  				String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					  				// The loaded playlist's own metadata is copied so the expanded
					  				// playlist keeps it; expand takes the four arrays as parallel
					  				// lists.
					  				expander.author = intermediate.author;
					  				expander.imageUrl = intermediate.imageUrl;
					  				expander.description = intermediate.description;
					  				expander.link = intermediate.link;
					  				expanded = expander.expand(files, titles, descriptions, trackTypes).build();
			  	  				}
		  					}
			  			}
			  		}
			  		// Cancellation is checked before the result, so a playlist finished after a
			  		// cancel is discarded rather than published.
			  		if (expander != null && expander.isCancelled()) {
			  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			  			broadcastError(null, playlistId);
			  		} else if (expanded != null) {
			  			setStatus(PlaylistStatus.EXPANDED);
			  			// AudioService receives the expanded playlist before listeners hear
			  			// PLAYLIST_EXPANDED, and the expanded playlist then replaces
			  			// currentPlaylist.
			  			AudioService.onPlaylistExpanded(expanded);
			  			if (expanded != null) {
				  			// Broadcast message back
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = expanded;
				            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
			  			}
						// The save runs on the same worker thread after the expand broadcast and
						// sends its own PLAYLIST_SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
			  		} else {
			  			setStatus(PlaylistStatus.ERROR_EXPANDING);
			  			broadcastError(null, playlistId);
			  		}
		  		} else {
		  			// No playlist is loaded, so the error carries neither a filename nor an id.
		  			setStatus(PlaylistStatus.ERROR_EXPANDING);
		  			broadcastError(null, null);
		  		}
		  	} else if (ACTION_SAVE.equals(action)) {
		  		// Saves whatever currentPlaylist holds, whether set by LOAD, EXPAND or
		  		// setCurrentPlaylist.
		  		setStatus(PlaylistStatus.SAVING);
		  		Playlist playlist = currentPlaylist;
		  		String filename = intent.getStringExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME);
		  		savePlaylist(playlist, filename);
		  	} else if (ACTION_CANCEL.equals(action)) {
		  		// Cancellation is handled in onStartCommand
		  	}
		}
	}
	
	
	/**
	 * Opens the file, checks its timestamp against maxAgeMillis and reads the playlist only when
	 * it is fresh; otherwise it returns null and leaves the reason in status. For example, with
	 * the one-day default of 86,400,000 ms, a file saved 25 hours ago is 90,000,000 ms old, so it
	 * is STALE. A timestamp in the future gives a negative age and is also stale, and a
	 * maxAgeMillis of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist expanded = null;
	    // Kept in the field so a cancel can mark it while open runs.
	    fileStore = new Playlist.PlaylistLoader();
	    if (fileStore != null) {
			try {
				// The time is taken before opening, so time spent in open does not add to the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				fileStore.open(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long ageMillis = currentTimeMillis - fileStore.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						expanded = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(expanded);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
	  			setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    return expanded;
	}
	
	private void savePlaylist(Playlist intermediate, String filename) {
		if (intermediate == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
  			broadcastError(filename, null);
		} else {
	    	setStatus(PlaylistStatus.SAVING);
			// Replaces the load's fileStore; onDestroy leaves it alone while status is SAVING.
			fileStore = new Playlist.PlaylistLoader(intermediate);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		  			// Broadcast message back
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
		  			setStatus(PlaylistStatus.ERROR_SAVING);
		  			broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, unlike apply, so other components calling readStatus see the
	 * new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
  		this.status = status;
  		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  		if (sharedPreferences != null) {
  			SharedPreferences.Editor editor = sharedPreferences.edit();
  			if (editor != null) {
  				editor.putString("STATUS", status.name());
  				editor.commit();
  			}
  		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status first. A null
	 * filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playListId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOAD_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
	        broadcastIntent.putExtra(Podcast21689_PlaylistManager.EXTRA_PLAYLIST_ID, playListId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a load started from this intent reads the
	 * file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast21689_PlaylistManager.ACTION_LOAD, null, context, Podcast21689_PlaylistManager.class);
        intent.putExtra(Podcast21689_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Podcast21689_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	public static String getActionPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast21689_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
  		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
  			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  		}
  		return status;
	}
	
	/**
	 * These read the stored status, not a live field, so they work from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
