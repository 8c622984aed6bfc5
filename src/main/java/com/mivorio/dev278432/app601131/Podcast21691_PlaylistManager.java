/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the work
 * by the intent action in onHandleIntent. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers such as getStatus, isLoading and
 * isSaving can read it through any ContextWrapper. Results go out as local broadcasts carrying the
 * status name, filename and playlist id. The loaded or expanded playlist is kept in a static
 * field: EXPAND uses it as its template and SAVE writes it out. A CANCEL intent is caught in
 * onStartCommand before it is queued, where it flags cancellation and cancels the current loader
 * and expander.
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

public class Podcast21691_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_PATH = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager";
	/**
	 * Key under which setStatus stores status.name() and from which getStatus parses it back with
	 * PlaylistStatus.valueOf.
	 */
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance within the process and is shared with
	 * callers through getCurrentPlaylist; a successful LOAD or EXPAND sets it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread in onHandleIntent writes it while onDestroy and
	 * onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once a CANCEL arrives, later LOAD and EXPAND
	 * work on this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the latest loader, including the one savePlaylist creates, so onStartCommand and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an IntentService.
	 */
	public Podcast21691_PlaylistManager() {
		super("Podcast21691_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21691_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null and records the reason in status for a missing, failed, cancelled or stale
	 * file; only a fresh read returns a playlist. Example: with maxAge 86,400,000 (one day), a
	 * file modified two hours ago has age 7,200,000 and loads as FRESH, while one modified two
	 * days ago is STALE. A timestamp in the future gives a negative age, which is also STALE
	 * unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the file's age.
				long nowMillis = System.currentTimeMillis();
				loader.open(this, filename);
				// The loader can be cancelled by onStartCommand on the main thread while open
				// runs.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else {
					long fileModifiedMillis = loader.timestamp;
					long playlistAgeMillis = nowMillis - fileModifiedMillis;
					// A maximum age of zero or less accepts a playlist of any age
					if (maxAgeMilliSeconds <= 0 || (0 <= playlistAgeMillis) && (playlistAgeMillis <= maxAgeMilliSeconds)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_PATH, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREFERENCES_STATUS))) {
			// The default is used only if the key vanishes between contains and getString; the
			// stored value is always a name written by setStatus.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX; 
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; on success it sets SAVED,
	 * broadcasts PLAYLIST_SAVED and returns early. Invalid arguments or an IOException fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intentPlaylistSaved = new Intent();
					intentPlaylistSaved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intentPlaylistSaved);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so a getStatus call made afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_PATH, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the specific error status first and
		// receivers can tell the failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless we're saving, if either downloading or expanding, cancel it.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				// createLoadIntent always sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The result is dropped as cancelled if the CANCEL flag is set, or if the
					// loader or any expander left from an earlier EXPAND on this instance reports
					// cancelled, even when a playlist was read.
					if (!cancelled && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
						if (playlist == null) {
							// Not found playlist message (based on status)
							Intent intentPlaylistNotFound = new Intent();
							intentPlaylistNotFound.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							intentPlaylistNotFound.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status is NOT_FOUND, STALE or ERROR_LOADING, as set by
							// loadPlaylist.
							intentPlaylistNotFound.putExtra(EXTRA_STATUS, status.name());
							intentPlaylistNotFound.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intentPlaylistNotFound);
						} else {
							if (playlist != null) {
								  	Intent intentPlaylistLoaded = new Intent();
								  	intentPlaylistLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								  	intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								  	// Stored before the broadcast, so a receiver that calls
								  	// getCurrentPlaylist gets this playlist.
								  	setCurrentPlaylist(playlist);
								  	intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
								  	intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								  	localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
							}
						}
						// IntentService automatically stopped.
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already set by an earlier LOAD or EXPAND; without one it
				// ends in ERROR_EXPANDING with no id.
				Playlist template = getCurrentPlaylist();
				if (template != null) {
					String playlistId = template.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only if the extra is set and the filename is not empty; a null filename
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the template's id and name; the other template
							// fields are copied below before expand builds the new playlist.
							expander = new Playlist.PlaylistExpander(template.id, template.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy values from the template
								expander.description = template.description;
								expander.imageUrl = template.imageUrl;
								expander.author = template.author;
								expander.link = template.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a CANCEL from onStartCommand that arrived while expand was running,
					// after it returns.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Intent service automatically stops
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
						  	Intent intentPlaylistLoaded = new Intent();
						  	intentPlaylistLoaded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						  	intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						  	// The expanded playlist replaces the template, so a later SAVE writes
						  	// the expanded version.
						  	setCurrentPlaylist(playlist);
						  	intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						  	localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
						}
						if (saveAfterExpanding) {
							// savePlaylist sends its own SAVED or error broadcast, so status moves
							// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded even when savePlaylist will reject a null playlist or
				// filename and move to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here -- cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The check runs before super.onStartCommand queues the intent, so cancellation takes
		// effect at once instead of waiting behind queued work; the CANCEL intent itself does
		// nothing in onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// After the stop request, onDestroy repeats the cancellation for a loader or expander
			// that is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
