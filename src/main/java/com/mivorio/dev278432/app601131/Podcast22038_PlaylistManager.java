/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can read it from any context
 * without a service instance. A successful load or expand replaces the static current playlist,
 * which a later expand or save works from, so expand needs a prior load or setCurrentPlaylist.
 * Cancel requests are acted on in onStartCommand, which flags cancellation and cancels the active
 * loader or expander while a queued request may still be running.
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

public class Podcast22038_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.";

	/**
	 * Request actions queued for onHandleIntent; CANCEL is also queued but only onStartCommand
	 * acts on it.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Outcome actions go out through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file holding the single "STATUS" key written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives each service instance and lets the next EXPAND or SAVE
	 * request work from the last loaded or expanded one.
	 */
	private static Playlist sCurrentPlaylist;

	private LocalBroadcastManager mBroadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Never reset to false, so once set it holds for the rest of this service instance.
	 */
	private volatile boolean mCancelled;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	public Podcast22038_PlaylistManager() {
		super("Podcast22038_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast22038_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, a stale or missing file, or an IOException, setting a
	 * matching status for each except plain cancellation, which the caller detects through the
	 * loader and reports as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		mLoader = new Playlist.PlaylistLoader();

		if (mLoader != null) {
			try {
				long now = System.currentTimeMillis();
				mLoader.open(this, filename);
				if (mLoader.isCancelled() || mLoader.hasFailed()) {
					if (mLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAgeMillis 86,400,000 (one day) and a file stamped 90,000,000 ms
				// before now gives STALE and no playlist; a timestamp in the future gives a
				// negative age and is also STALE.
				long ageOfLoadedFile = now - mLoader.timestamp;
				if (maxAgeMillis > 0 &&
						(ageOfLoadedFile < 0 || ageOfLoadedFile > maxAgeMillis)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = mLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		sCurrentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast; an IOException is printed and treated the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader running so the write is not
			// cut off.
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader != null) {
				try {
					mLoader.save(this, filename);
					savedOk = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (savedOk) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			mBroadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus called from elsewhere sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	/**
	 * These helpers read the persisted status, which keeps its last value until setStatus runs
	 * again, even across service instances.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any request is handled, since every outcome in onHandleIntent is sent through
		// it.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a running or pending loader by setting its state directly, except during a save;
		// a running or pending expander is always cancelled.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isRunning() || mLoader.isPending())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so an empty filename moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over a playlist that was read, which is then dropped and not
				// made current; a cancelled expander left over from an earlier EXPAND in this
				// instance also counts.
				if (mCancelled ||
						(mLoader != null && mLoader.isCancelled()) ||
						(mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent eventIntent = new Intent();
						eventIntent.setAction(ACTION_PLAYLIST_LOADED);
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sCurrentPlaylist = playlist;
						eventIntent.putExtra(EXTRA_FILENAME, filename);
						eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcaster.sendBroadcast(eventIntent);
					}
				} else {
					// The status extra is STALE, NOT_FOUND or ERROR_LOADING as set in
					// loadPlaylist, so receivers can tell why no playlist arrived.
					Intent eventIntent = new Intent();
					eventIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
					eventIntent.putExtra(EXTRA_STATUS, mStatus.name());
					eventIntent.putExtra(EXTRA_FILENAME, filename);
					mBroadcaster.sendBroadcast(eventIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist playlist = sCurrentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							mExpander =
									new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (mExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the current one's id, name and
								// metadata; its tracks come from the four resource arrays.
								mExpander.description = playlist.description;
								mExpander.imageUrl = playlist.imageUrl;
								mExpander.author = playlist.author;
								mExpander.link = playlist.link;
								newPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during expand discards the built playlist.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent eventIntent = new Intent();
							eventIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = newPlaylist;
							eventIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							mBroadcaster.sendBroadcast(eventIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers get that
						// before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error broadcast carries neither filename
					// nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;

				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (mExpander != null) {
					mExpander.cancel();
				}

				// Stopping the service also triggers onDestroy, which cancels the loader and
				// expander again if they are still running or pending.
				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
