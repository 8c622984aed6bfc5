/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file through a loader
 * and rejects it if it is older than the requested age. An expand takes the playlist held in the
 * static shared slot and builds a larger one from four string-array resources, optionally saving
 * it afterwards; a save writes the shared playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * the static is* helpers. A cancel intent is intercepted on the main thread so it can mark the
 * loader or expander already running as cancelled.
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
 * Intents are handled one after another on a single worker thread, so the loader and expander
 * fields refer to the most recently started work; only a cancel acts outside that queue, in
 * onStartCommand.
 */
public class Audio147105_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////

	// Extra data constants
	protected static final String EXTRA_FILENAME      = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds for a load; zero or negative disables the age check in
	 * loadPlaylist, and an absent extra falls back to DEFAULT_MAX_AGE_MS.
	 */
	protected static final String EXTRA_MAX_AGE_MS    = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays read by expandPlaylist; a missing extra yields 0, and
	 * all four are passed to getStringArray unchecked.
	 */
	protected static final String EXTRA_FILES_RES_ID  = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRPTNS_RES = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TP_RES  = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the name of the PlaylistStatus current when a not-loaded or error broadcast is sent.
	 */
	protected static final String EXTRA_STATUS        = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
	 * saved to that file.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Action constants
	protected static final String ACTION_LOAD_PLAYLIST   = "com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.LOAD";
	/**
	 * Expand reads its input from the shared playlist, not from the intent, so a load or
	 * setSharedPlaylist must have filled it first.
	 */
	protected static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE_PLAYLIST   = "com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives; onHandleIntent later receives it too and
	 * does nothing.
	 */
	protected static final String ACTION_CANCEL          = "com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.action.CANCEL";

	// Broadcast action constants
	protected static final String BROADCAST_ACTION_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * getActionPrefix returns a constant literal, so it works in these static initialisers
	 * regardless of field order.
	 */
	protected static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ACTION_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ACTION_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ACTION_ERROR               = getActionPrefix() + "broadcast.ERROR";

	// Default to 1 day
	protected static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	////////////////////////////////////////////////////////////////
	// Public Static Methods
	////////////////////////////////////////////////////////////////

	public static String getActionPrefix() {
		// The ACTION_ constants begin with this same literal, so intent actions and broadcast
		// actions share one namespace.
		return "com.mivorio.dev278432.app601131.Audio147105.PlaylistManager.";
	}

	////////////////////////////////////////////////////////////////
	// Static Methods
	////////////////////////////////////////////////////////////////

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences file that setStatus writes; the stored value is an enum name, which
		// valueOf maps back to its constant.
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager", MODE_PRIVATE);
		// No preferences or no STATUS key yet means no operation has recorded a status, which is
		// reported as UNKNOWN.
		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value, so it reflects the last status any service instance wrote,
		// even when none is running.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expand that saves moves from EXPANDING to EXPANDED and then SAVING, and a finished
		// save ends at SAVED or ERROR_SAVING, which turns this false.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Targets this service explicitly with the load action; the max age of 0 makes loadPlaylist
	 * skip the age comparison because maxAgeMs <= 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
				null, context, Audio147105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// To always load from file
		intent.putExtra(EXTRA_MAX_AGE_MS, (long) 0);
		return intent;
	}

	////////////////////////////////////////////////////////////////
	// Fields (shared)
	////////////////////////////////////////////////////////////////

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static slot shared by all service instances and callers; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded fill it just before broadcasting, and the expand and save actions
	 * read it as their input.
	 */
	private static Playlist sharedPlaylist;
	
	////////////////////////////////////////////////////////////////
	// Fields (not shared)
	////////////////////////////////////////////////////////////////

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel in onStartCommand and never reset in this class, so later load and
	 * expand intents on this instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////

	public Audio147105_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio147105_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a load or expand already
			// running on the worker thread can be reached; the loader is stopped by setting its
			// state, the expander through cancel().
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Force the service to stop even if queued up requests
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, which is why onHandleIntent has an
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	////////////////////////////////////////////////////////////////
	// Protected Methods
	////////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Status is written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				// A null or empty filename is reported as ERROR_LOADING without any attempt to
				// open a file.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the load returns: any of the three cancel signals
				// turns the outcome into CANCELLED_LOADING, even if a playlist was read. Otherwise
				// a null playlist goes out as not loaded, carrying whatever status loadPlaylist
				// set, such as STALE or NOT_FOUND.
				if (!cancelled && !(loader != null && loader.isCancelled())
						&& !(expander != null && expander.isCancelled())) {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist original = getSharedPlaylist();
				// Require an initial intact playlist as input
				if (original != null) {
					// The id of the input playlist is what the error broadcasts below report.
					final String playlistId = original.id;
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRPTNS_RES, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TP_RES, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and with the flag set savePlaylist then
					// reports ERROR_SAVING; an empty filename turns saving off.
					final boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						playlist = original;
						playlist = expandPlaylist(playlist, filesResId,
								titlesResId, descriptionsResId, trackTypesResId);
					}

					// Only the expander's own cancel flag is checked here; the result is discarded
					// if it was cancelled mid-expansion.
					if (!(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							// Order matters: the status becomes EXPANDED, AudioService gets the
							// playlist, the broadcast stores it in the shared slot, and only then
							// does the optional save move the status on to SAVING and then SAVED
							// or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Notify AudioService new playlist
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a shared playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in the shared slot; if nothing has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getSharedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// IntentService calls onCreate before any intent reaches onHandleIntent, so every
		// broadcast helper can rely on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader created by savePlaylist, so its state is
		// left untouched; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// A pending or running expansion is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist result = null;

		// Stored in the field before use so a cancel from onStartCommand or onDestroy can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The reference time is taken before open, so the time spent opening the file does
				// not add to the computed age.
				long currentTimeMs = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader is cancelled or failed after open, the result stays null; a cancel
				// leaves the status at LOADING and a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMs = currentTimeMs - loader.timestamp;
					// Example: with the default limit of 86,400,000 ms, a file stamped 2 hours ago
					// has ageMs 7,200,000 and is read as FRESH. One stamped 25 hours ago gives
					// 90,000,000 and is STALE, and a timestamp in the future gives a negative age
					// and is also STALE.
					if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify AudioService that a new playlist is available
						AudioService.onPlaylistLoaded(result);
					} else {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				result = null;
				// A missing file is told apart from other I/O failures so receivers see NOT_FOUND;
				// this catch must precede the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return result;
	}

	private Playlist expandPlaylist(final Playlist original, final int filesResId,
			final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist result = null;

		// There must be a resources object available
		final Resources resources = getResources();
		if (resources != null) {
			// Use the original as the source
			expander = new Playlist.PlaylistExpander(original.id, original.name);
			if (expander != null) {
				// Read the string arrays
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.description = original.description;
				expander.author = original.author;
				expander.link = original.link;
				expander.imageUrl = original.imageUrl;
				// Generate the extended lists
				result = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// below without touching the loader.
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, which is the loader onDestroy
			// leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; the error broadcast names the file but no
		// playlist id.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously on the calling worker thread, so readStatus sees the new
		// value as soon as setStatus returns.
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev278432.app601131.Audio147105.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared slot is filled before sendBroadcast so a receiver can fetch the playlist
			// with getSharedPlaylist on receipt.
			setSharedPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field, not an argument, tells receivers why nothing was loaded.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries only the playlist id; receivers take the playlist itself from the shared slot, which
	 * is set before sending.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All failures share one action, so receivers tell them apart by this status, such as
		// ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Null filename or id extras are left out entirely, so receivers find them absent rather
		// than present as null.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
