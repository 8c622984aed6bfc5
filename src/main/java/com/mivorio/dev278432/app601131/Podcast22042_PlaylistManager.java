/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, reports each outcome as a local broadcast, and persists a PlaylistStatus in private
 * shared preferences so other components can query progress through the static readStatus and is…
 * helpers. A load reads a named file through Playlist.PlaylistLoader, accepts it only within a
 * maximum age, and stores it in the static loadedPlaylist. Expand and save both work on that
 * static playlist, so a load or setLoadedPlaylist must come first. Expansion builds a new playlist
 * from four string-array resources and can chain a save of the result. Cancel requests are acted
 * on in onStartCommand, which runs on the main thread, so they can flag the loader or expander
 * while onHandleIntent is still busy with them.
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

public class Podcast22042_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions reuse this prefix, but extras use EXTRA_PREFIX, which is a different
	 * string; intent keys match only as exact strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written only through setStatus, which mirrors it to preferences; broadcastError and the
	 * not-loaded broadcast read it for EXTRA_STATUS, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Set by a cancel request and never cleared in this class, so later load and expand requests
	 * handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is what getLoadedPlaylist returns to other
	 * classes.
	 */
	private static Playlist loadedPlaylist;
	
	public Podcast22042_PlaylistManager() {
		
		super("Podcast22042_PlaylistManager");
		
	}
	
	/**
	 * The explicit component means only this service receives the request.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast22042_PlaylistManager.class);
		intent.putExtra(Podcast22042_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check. An intent without this extra gets the one-day
		// default in onHandleIntent.
		intent.putExtra(Podcast22042_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or in error. On cancel
	 * the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		// Kept in the field rather than a local so a cancel from onStartCommand can mark this
		// loader while open or readPlaylist is running.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (null != playlistLoader) {
		
			try {
				
				// The clock is read before open, so the time spent opening the file does not count
				// toward the playlist's age.
				long timeStamp = System.currentTimeMillis();
				playlistLoader.open(this, filename);
							
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				
					long fileTimeStamp = playlistLoader.timestamp;
					// Example: now 100,000,000 and file stamp 90,000,000 give diff 10,000,000,
					// within the one-day default of 86,400,000, so the playlist is read. A stamp
					// later than now gives a negative diff and counts as stale unless the max age
					// is 0 or less.
					long diff = timeStamp - fileTimeStamp;
					
					// A non-positive max age accepts the saved playlist regardless of its age
					if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
						
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works whether or not the service is running. valueOf
	 * throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (null != prefs && prefs.contains(PREF_STATUS)) {
    		
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE will use without going through a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		
		loadedPlaylist  = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
	
		// Null or empty input ends as ERROR_SAVING with an error broadcast, whose filename extra
		// is omitted when filename is null.
		if (null == playlist || null == filename || ("".equals(filename))) {
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader alone, so a save in progress is
		// not cut short by destruction.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(null == playlistLoader) {
			
			return;
		}
		
		try {
			
			playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}				
	}
	
	private void setStatus(PlaylistStatus status) {

		// The field changes first so broadcastError, called right after, sees the new value.
		// commit writes synchronously on the worker thread, so readStatus elsewhere sees the
		// change as soon as this returns.
		this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);    	
    	if (null != prefs) {
    		
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
	    	if (null != editor) {
	    		
	    		editor.putString(PREF_STATUS, status.name());
	    		editor.commit();
	    	}
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status immediately before, so this extra says which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
		
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);	
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Created before any request is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// The expander is cancelled in any status, but the loader is spared while saving.
		if (status != PlaylistStatus.SAVING && null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}

	/**
	 * These queries read the persisted status, not the instance field, so they stay valid after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expansion
	 * may be followed by a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	
		PlaylistStatus status = Podcast22042_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
		
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
			
				// LOADING is written before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the extra gets one day; createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (null != filename && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked only after loadPlaylist returns, so a playlist read before the
					// cancel is discarded and loadedPlaylist keeps its old value. A cancelled
					// expander left from an earlier request also triggers this branch.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()) ){
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (null == playlist) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						
						if (null != playlist) {
						
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast goes out, so receivers can fetch it
							// straight away with getLoadedPlaylist.
							loadedPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static playlist; with none set, the request ends as
				// ERROR_EXPANDING with neither id nor filename.
				Playlist playlist = loadedPlaylist;
				
				if (null != playlist) {
				
					String playlistId = playlist.id;
					
					// All four ids are needed: a missing extra defaults to 0, which is not a valid
					// resource id and makes getStringArray throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Only the empty string blocks the save. A null filename passes this test,
					// since "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) == false) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist) {
							
						Resources r = getResources();
						
						if (null != r) {
						
							// Stored in the field so a cancel can reach it during expand. The
							// source playlist's metadata is copied onto it before the tracks are
							// built.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (null != playlistExpander) {
								
								String[] filePaths = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								
								expandedPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during expand discards the built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (null != expandedPlaylist) {
						
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers read the expanded playlist.
						// Any save comes after, so the status moves from EXPANDED to SAVING.
						loadedPlaylist = expandedPlaylist;
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if none is set, savePlaylist records
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(Podcast22042_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (null != intent) {
		
			String action = intent.getAction();
			
			// Handled here rather than in onHandleIntent because that thread may still be busy
			// with the request being cancelled.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (null != playlistLoader) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != playlistExpander) {
					
					playlistExpander.cancel();
				}
				
				// Stopping leads to onDestroy, which cancels the loader or expander again if it is
				// still running or pending.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
