/*
 * Handles the load, expand and save requests for a podcast playlist and keeps the result in the
 * static currentPlaylist, which the rest of the app reads through getCurrentPlaylist. A load reads
 * a cached playlist through Playlist.PlaylistLoader and accepts it only if it is recent enough. An
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can then save it. A save writes currentPlaylist to a file. Expand and save both
 * need currentPlaylist to be set first, by a load or by setCurrentPlaylist. A cancel is acted on
 * in onStartCommand on the main thread, through the volatile fields the worker checks once its
 * work returns.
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

/**
 * Runs load, expand and save requests one at a time on a worker thread. Progress is kept as a
 * PlaylistStatus, both in a field and in shared preferences, so readStatus can report it from other
 * components. Results go out as local broadcasts in the DEFAULT category.
 */
public class Podcast22033_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ and BROADCAST_ string below begins with this prefix, followed by "action." or
	 * "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.";
	}

	/**
	 * Shared-preferences key under which setStatus stores the status name and readStatus reads it.
	 */
	static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager";
	private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Every broadcast adds this category, so a receiver's IntentFilter must also list it or the
	 * intent will not match.
	 */
	static final String CATEGORY = "android.intent.category.DEFAULT";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A max age of 0 makes loadPlaylist accept a cached playlist of any age. An intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast22033_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.CANCEL";

	/**
	 * Static, so it stays set between service instances while the process lives. Load and expand
	 * replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * These two are volatile so onStartCommand and onDestroy can mark the current loader or
	 * expander cancelled from the main thread while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The current status name goes into the intent so receivers can tell which failure happened.
	 * The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read the stored status rather than the field, so any component can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns a playlist only when the cache opens cleanly and is recent enough; otherwise it
	 * returns null, with the reason left in status. For example, with maxAge one day (86,400,000
	 * ms), a cache 2 hours old (7,200,000 ms) is read and set FRESH, while one 25 hours old is set
	 * STALE. A timestamp later than now gives a negative age and is also rejected, unless maxAge
	 * is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before open, so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader is cancelled, status stays LOADING; if it failed, status becomes
				// ERROR_LOADING. Either way null is returned.
				// onHandleIntent then reports a cancel or a not-loaded result.
				if (!loader.isCancelled() && (!(loader.hasFailed()))) {
					long age = now - loader.timestamp;
					// a non-positive max age accepts a cached playlist of any age
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Podcast22033_PlaylistManager() {
		super("Podcast22033_PlaylistManager");
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this save. onDestroy checks for SAVING so that it does
			// not mark this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(CATEGORY);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value. The wait happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus name, since
	 * valueOf rejects anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast sent from onHandleIntent has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the save, so it is left running. Otherwise a
		// pending or running load is marked cancelled, and an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readStatus reports a load
				// from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns: a cancel flag or a cancelled loader gives
				// CANCELLED_LOADING even if a playlist was read.
				if ((cancelled) || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent pLoadedIntent = new Intent();
						pLoadedIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						pLoadedIntent.addCategory(CATEGORY);
						// currentPlaylist is replaced before the broadcast, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						pLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						pLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(pLoadedIntent);
					}
				} else {
					// The status sent here, such as STALE, NOT_FOUND or ERROR_LOADING, tells
					// receivers why no playlist was loaded.
					Intent pNotLoadedIntent = new Intent();
					pNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					pNotLoadedIntent.addCategory(CATEGORY);
					pNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					pNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(pNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				// Expanding needs a current playlist, because its id, name and other metadata are
				// carried into the result.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = oldPlaylist.id;
				// All four resource ids must be passed, because an absent extra reads as 0, which
				// is not a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameToSave = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test. In that case, with the flag
				// set, savePlaylist reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filenameToSave))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist playlist = null;
				// Only the flag is checked here, because the expander for this request does not
				// exist yet.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the old id and name, and gets its description,
						// author, image URL and link from the old playlist.
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.name);
						if (expander != null) {
							final String[] filenames = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.link = oldPlaylist.link;
							playlist = expander.expand(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand wins, even if build produced a playlist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the expanded playlist before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent eIntent = new Intent();
						eIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						eIntent.addCategory(CATEGORY);
						// Set before the broadcast and before the optional save, so both of them
						// see the expanded playlist.
						currentPlaylist = playlist;
						eIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(eIntent);
					}
					// Runs on the same worker thread, so status goes from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING, and a second broadcast follows the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filenameToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
