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
import com.mivorio.dev278432.app601131.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService.  Helper class for managing large playlists which need to be saved to, and loaded from, a file. 
 */
public class Podcast22045_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives each service instance and stays reachable from the static
	 * accessors. broadcastLoaded() and broadcastExpanded() replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	
	public Podcast22045_PlaylistManager() {
		super("Podcast22045_PlaylistManager");
	}
	
	/*
	 * Intent builders
	 */
	 
	/**
	 * Create an Intent for loading a playlist from file (with no limit on how old the file can be)
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		// A max age of 0 turns off the staleness check in loadPlaylist(), which only applies it
		// when maxAge > 0.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast22045_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	
	/*
	 * IntentService implementation. Note that this code only needs to handle "work" intents, with the
	 * IntentService provided by the Android runtime library ensuring that intents are processed one at
	 * a time and do not overlap.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Cancel the current loader (unless a playlist is being saved)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader used for saving is not marked cancelled, so a write in progress is left to
			// finish.
			loader.state = LoaderState.CANCELLED;
		}
		
		// Cancel a current expand operation
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() runs on the main thread before the intent is queued, so a
				// cancel takes effect while a queued work intent is still running. Nothing shown
				// resets the flag, so any later LOAD or EXPAND handled by this instance reports
				// cancellation.
				cancelled = true;
				
				// Cancel a current load
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				// Cancel a current expand operation
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // Default max age is 24 hours
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load and takes precedence, so any playlist
					// read is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the reason
							// travels in EXTRA_STATUS.
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a local copy because setCurrentPlaylist() can replace the static field
				// from another thread.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// Missing extras give 0, and getStringArray() rejects 0 with
					// Resources.NotFoundException.
					final int rawFilenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int rawTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int rawDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int rawInfoUrlsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist() then rejects it with
					// ERROR_SAVING.
					final boolean toSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
							
								// Get arrays from resources
								String rawFilenames[] = resources.getStringArray(rawFilenamesId);
								String rawTitles[] = resources.getStringArray(rawTitlesId);
								String rawDescriptions[] = resources.getStringArray(rawDescriptionsId);
								String rawTrackTypes[] = resources.getStringArray(rawInfoUrlsId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(rawFilenames, rawTitles, rawDescriptions, rawTrackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					
					// A cancel during expansion overrides the result, even when an expanded
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// broadcastExpanded() makes the expanded playlist current, so a later
							// SAVE writes it.
							broadcastExpanded(expandedPlaylist);
							
							if (toSave) {
								savePlaylist(expandedPlaylist, filename);
								// savePlaylist() broadcasts the result
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever is current. A null playlist or filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22045.PlaylistManager.";
	
	/**
	 * Load a playlist
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Expand a playlist
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
	
	/**
	 * The full path and name of the playlist file
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * The length of time that a playlist can be considered to be valid.  If the file is older than this value, the
	 * playlist is treated as stale.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * The resource ID for the list of raw (template) Tracks filenames that must be expanded
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * The resource ID for the list of raw (template) Tracks descriptions that must be expanded
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * The resource ID for the list of Tracks titles
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * The resource ID for the list of raw (template) Tracks types that must be expanded
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * The ID of the playlist
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Flag indicating if a playlist should be saved after it is expanded
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The last status of the playlist manager
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Broadcast action after a playlist has been loaded
	 */
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast action if unable to load a valid playlist
	 */
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action after a playlist has been expanded
	 */
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action after a playlist has been saved
	 */
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast action if an operation failed or was cancelled
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Get the current status of the Playlist manager
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those written in setStatus().
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app601131.Podcast22045.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws if the stored text is not a constant name; setStatus() only stores
			// name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the current playlist maintained by the Playlist Manager
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current Playlist being managed
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Is the playlist manager currently expanding a playlist?
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This is the persisted status, so it still reflects the last value written after the
		// service has stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist manager currently loading or expanding a playlist?
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist manager currently saving or expanding a playlist?
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled; the status records
	 * which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
		
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					long age = now - loader.timestamp;
					// A negative age means the file's timestamp lies in the future, which also
					// counts as stale. With maxAge 86,400,000, a file written 25 hours earlier has
					// age 90,000,000 and is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// File was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Unable to read playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sends exactly one broadcast per call: BROADCAST_SAVED on success, otherwise BROADCAST_ERROR.
	 * Replacing the loader field lets onDestroy() recognise a save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		// Save status to a Shared Preference so it is maintained when the service exits
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.Podcast22045.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the call, so setStatus() has to run before
		// broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before the broadcast goes out, so receivers can read it
		// through getCurrentPlaylist().
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(final Playlist playlist) {
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
}
