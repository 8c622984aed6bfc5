/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from the current one plus four
 * string-array resources, and a save intent writes the current playlist to a file. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so the static readStatus,
 * isLoading, isExpanding and isSaving can report progress to other components. The loaded or
 * expanded playlist is kept in the static currentPlaylist and announced through local broadcasts.
 * Cancel intents are caught in onStartCommand, which marks the running loader or expander
 * cancelled.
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

public class Podcast22032_PlaylistManager extends IntentService {
	/**
	 * Actions and extras use different prefixes; getActionPrefix returns only the action prefix,
	 * which receivers can match against the broadcast actions below.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev278432.app601131.PlaylistManager.";
	
	private static final String ACTION_LOAD               = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND             = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE               = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL             = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED    = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED= ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED     = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR     = ACTION_BASE + "broadcast.ERROR";
	
	static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	
	private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance (an IntentService stops itself once
	 * its queue is empty) and is shared through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; a cancel reaches the running work only through these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	
	public Podcast22032_PlaylistManager() {
		super(Podcast22032_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so this load accepts a file of any age. An
	 * intent without the extra gets one day in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast22032_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the loader ends
	 * cancelled or with an error; after a cancel the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh loader is stored in the field before opening, so a cancel from onStartCommand
		// targets the file being read now.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// FileNotFoundException is caught before the more general IOException and maps to
			// NOT_FOUND; any other IOException maps to ERROR_LOADING.
			try {
				// The time is taken before open, so the time open takes is not counted against the
				// file's age.
				long timeNow = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long theAge = timeNow - playlistLoader.timestamp;
					// With maxAgeMillis one day (86,400,000) and a timestamp two days old, theAge
					// is 172,800,000, so the file is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((theAge < 0) || (theAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix() {return ACTION_BASE;}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned until setStatus has stored a status; stored values are the enum
		// names that setStatus writes.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;
		// A null playlist, null filename or empty filename skips the save and falls through to the
		// ERROR_SAVING branch below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				savedOk = true;
				// savedOk is set only when save returns without an IOException; on an exception
				// the status stays SAVING until the else branch sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (savedOk) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before the caller sends
				// its broadcast and readStatus elsewhere sees it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus before this method for receivers
		// to get the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save still writing when the
		// service is destroyed is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || (playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so readers see it even for an
				// intent that is then rejected.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; intents from createLoadIntent carry 0, which
				// disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any of three sources wins over a result, so a playlist read
					// just before the cancel is dropped.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						// A null result without a cancel means stale, missing or unreadable;
						// EXTRA_STATUS carries the reason loadPlaylist set.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the rest of the expansion works from this one
				// playlist.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					
					// Four string-array resource IDs whose arrays go to expand as parallel lists
					// in the order files, titles, descriptions, types.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the filename is not the empty string; a
					// null filename passes this test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts ends the intent here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
			    			Resources res = getResources();
			    			if (res != null) {
								// Stored in the volatile field so onStartCommand and onDestroy can
								// cancel it; the metadata fields are copied over before expand
								// runs.
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (playlistExpander != null) {
									String[] origFilenames = res.getStringArray(filesResID);
					    			String[] origTitles = res.getStringArray(titlesResID);
					    			String[] origDescriptions = res.getStringArray(descriptionsResID);
					    			String[] origTypes = res.getStringArray(trackTypesResID);
					    			playlistExpander.author = originalPlaylist.author;
									playlistExpander.imageUrl = originalPlaylist.imageUrl;
					    			playlistExpander.description = originalPlaylist.description;
					    			playlistExpander.link = originalPlaylist.link;
					    			expandedPlaylist = playlistExpander.expand(origFilenames, origTitles, origDescriptions, origTypes).build();
								}
			    			}
						}
					}
					
					// A cancel during expand is checked first and discards any playlist that was
					// built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the current playlist is
						// replaced by the expanded one only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						// The save runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, whether it was loaded, expanded or set
				// through setCurrentPlaylist.
				Playlist playlist = Podcast22032_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread as soon as the intent arrives, so this cancel
			// can act while onHandleIntent is still busy with earlier work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again any loader or
				// expander still pending or running, unless the status is SAVING.
				stopSelf();
			}
		}
		// super still queues the intent, so the cancel also reaches onHandleIntent, where it has
		// no effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
