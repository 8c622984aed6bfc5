/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static readStatus helpers while work runs. The playlist from the last successful load or expand
 * sits in a static field that callers read and that later expand or save requests use as their
 * source. A cancel request is handled in onStartCommand on the main thread by flagging the running
 * loader and expander; the queued cancel intent itself does nothing.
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

import com.mivorio.dev278432.app601131.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app601131.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio147077_PlaylistManager extends IntentService {
	static final public String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.";
	static final public String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final public String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final public String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final public String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final public String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	static final public String BROADCAST_PLAYLIST_LOADED
	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final public String BROADCAST_PLAYLIST_NOT_LOADED
	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_PLAYLIST_EXPANDED
	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final public String BROADCAST_PLAYLIST_SAVED
	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Extras use a prefix without the "Audio147077." part
	static final public String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.";
	
	static final public String EXTRA_STATUS
	= EXTRA_PREFIX + "extra.STATUS";
	static final public String EXTRA_FILENAME
	= EXTRA_PREFIX + "extra.FILENAME";
	static final public String EXTRA_PLAYLIST_ID
	= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final public String EXTRA_MAX_AGE_MILLISECS
	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final public String EXTRA_FILES_RES_ID
	= EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID
	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID
	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING
	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file that holds a single key, PREFS_STATUS, whose value is a PlaylistStatus enum
	 * name.
	 */
	static final public String PREFS =
		"com.mivorio.dev278432.app601131.Audio147077.PlaylistManager";
	
	static final public String PREFS_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance (an IntentService stops once its queue is
	 * empty) and stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this instance's queued intents.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS from this field,
	 * not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio147077_PlaylistManager() {
		super("Audio147077_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio147077_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the stored file is read
		// however old it is; without this extra the limit would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The stored string must match a PlaylistStatus constant or valueOf throws
		// IllegalArgumentException; setStatus only ever writes enum names.
		if (prefs != null && prefs.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a readStatus from another component sees the new value
		// as soon as setStatus returns.
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still running or pending is flagged cancelled unless a save is under
		// way, so an in-progress save is left to finish; a running or pending expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() ||
				playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() ||
				playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so pollers briefly see it
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation takes precedence: a playlist that did load is discarded and
				// CANCELLED_LOADING is reported instead.
				if (cancelled ||
						(playlistLoader != null &&
							playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
							playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist gets the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS tells
					// receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The source is the playlist from the last successful load or expand; without one,
				// the request ends with ERROR_EXPANDING and an error broadcast carrying neither
				// filename nor id.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					
					// All four array resource ids must be supplied: an absent extra yields 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion is only requested when the filename extra is not the
					// empty string; savePlaylist then turns a null filename into ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copied so the expanded playlist keeps the source playlist's
								// author, image, description and link.
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.link = sourcePlaylist.link;
								
								newPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives while expand runs is caught here, and any playlist it
					// returned is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Playlist Expander was cancelled...
						// Send a broadcast intent to notify any BroadcastReceivers.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// AudioService receives the expanded playlist before the broadcast, so
						// receivers reacting to it see the service already updated.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Update playlist in the service
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// Send a broadcast intent to notify any BroadcastReceivers.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on this same worker thread, so the status goes from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING before the next intent
						// is handled.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; a null playlist or an absent filename ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		// Kept in a field so onStartCommand and onDestroy can flag it as cancelled while open or
		// readPlaylist is running.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				// A cancel leaves the status as the caller set it, a failure sets ERROR_LOADING,
				// and null is returned.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Playlist was cancelled or had loading errors...
					// Return null
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: with the one-day default of 86,400,000 ms and a file timestamp
					// 90,000,000 ms before now, age exceeds the limit, the status becomes STALE
					// and null is returned; a timestamp later than now gives a negative age and is
					// stale as well.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0 &&
							(age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.readPlaylist(this);
						// FRESH is set only after readPlaylist returns, and AudioService is given
						// the playlist before the caller broadcasts it.
						setStatus(PlaylistStatus.FRESH);
						
						// Update playlist in the service
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, which it extends, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Every path except a completed save falls through to ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field so that onDestroy, seeing SAVING, leaves this loader alone.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send a broadcast intent to notify any BroadcastReceivers.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader and expander while the worker thread is still busy; the cancel
			// intent is still queued through super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels anything still running or
				// pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so receivers learn the reason (cancelled,
		// not found, or an error) from this extra.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
