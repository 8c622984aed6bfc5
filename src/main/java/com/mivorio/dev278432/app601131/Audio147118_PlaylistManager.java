/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and under the key STATUS in a private preferences file, so other components can
 * poll it through the static getStatus helpers. The last playlist loaded or expanded is kept in a
 * static field that the expand and save actions read, so a load or expand must succeed before they
 * have a playlist to work on. Cancel requests skip the queue: onStartCommand flags the running
 * loader or expander on the main thread and stops the service.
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

public class Audio147118_PlaylistManager extends IntentService {
 	public Audio147118_PlaylistManager() {
		super("Audio147118_PlaylistManager");
	}
 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance; set only after a successful load or expand, and
	 * read by the expand and save actions and by other classes in the package.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent replaces and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request and never reset, so every later request handled by this service
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each action is the prefix plus a suffix, for example
	 * "com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys are fixed strings, not built from getPrefix, so their namespace lacks the
	 * Audio147118 part that the actions and broadcasts carry.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * This instance's copy of the status; getStatus reads the copy persisted by setStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getPrefix() {
		return "com.mivorio.dev278432.app601131." + "Audio147118." + "PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio147118_PlaylistManager.class);
		intent.putExtra(Audio147118_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio147118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// the preferences file is named after the prefix without its trailing dot
		SharedPreferences sp = context.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader used for saving is left alone so a save in progress finishes; otherwise a
		// pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}

        // The expander is cancelled whatever the current status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }


		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The system may pass a null intent, which is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails before any loader is created, with status
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive while loadPlaylist runs, so any cancel signal turns the
					// outcome into CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}						
					// EXTRA_STATUS carries the status loadPlaylist set, such as STALE or
					// NOT_FOUND, so receivers can tell why loading failed.
					if (playlist == null) {
						// loading failed
						Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction(Audio147118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
						.putExtra(Audio147118_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent
							.putExtra(Audio147118_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager
							.sendBroadcast(broadcastIntent);
					} else {
						// loading succeeded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(Audio147118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent so receivers can fetch the playlist
							// with getCurrentPlaylist when it arrives.
							Audio147118_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent
								.putExtra(Audio147118_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									Audio147118_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
								.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
			    // expand
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// This local copy shadows the static field; expansion reads its id, name,
				// description, author and image from it.
				Playlist currentPlaylist = Audio147118_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id defaults to 0, for which Resources.getStringArray throws
				// Resources.NotFoundException, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(
						Audio147118_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(
								Audio147118_PlaylistManager.EXTRA_TITLES_RES_ID,
								0);
				int descriptionsResId = intent
						.getIntExtra(
								Audio147118_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
								0);
				int trackTypesResId = intent
						.getIntExtra(
								Audio147118_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
								0);
				String filename = intent
						.getStringExtra(Audio147118_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this test; savePlaylist then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							Audio147118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// expand
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							// The expander receives the four resource arrays in the order files,
							// titles, descriptions, track types, and build produces the new
							// playlist.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 				broadcastError(null, playlistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	 				broadcastError(null, playlistId);
				} else {
	 				// EXPANDED is stored before any save, which then moves the status on to SAVING
	 				// and to SAVED or ERROR_SAVING.
	 				setStatus(PlaylistStatus.EXPANDED);
	 				// AudioService gets the expanded playlist. The expanded playlist
	 				// becomes current below.
	 				AudioService.onPlaylistExpanded(playlist);
					// expansion succeeded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction(Audio147118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
						Audio147118_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent
							.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager
							.sendBroadcast(broadcastIntent);
					}
					// Saves the new expanded playlist, which is also the current one by now.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(Audio147118_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio147118_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // CANCEL is handled in onStartCommand()
			}
		}
	}

	/**
	 * Each save wraps the playlist in a new loader stored in the shared loader field; because
	 * status is SAVING, onDestroy does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
				// Reached only when save returned without an IOException.
				setStatus(PlaylistStatus.SAVED);
				// Notify application that playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent
					.setAction(Audio147118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
					.putExtra(Audio147118_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager
					.sendBroadcast(broadcastIntent);
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, a stale playlist, a missing file or an IO error. Cancel
	 * leaves the status at LOADING; the other cases set their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// load playlist
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so time spent opening the file does not add to
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long loadedTimeMillis = loader.timestamp;
				// With maxAgeMillisecs 86400000 (one day), a timestamp 90000000 ms old gives age
				// 90000000, which is over the limit, so STALE; a timestamp 1000 ms in the future
				// gives age -1000, also STALE; maxAgeMillisecs 0 skips the check.
				long ageMillisecs = currentTimeMillis - loadedTimeMillis;
				// a positive maximum age rejects playlists that are too old or dated in the future
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for a cancel
				// and makes it current.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	  /**
	   * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	   * expander that onHandleIntent is still using. The cancel intent is still passed on and
	   * queued, where onHandleIntent ignores it.
	   */
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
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

	        stopSelf();
	      }
	    }
	    return super.onStartCommand(intent, flags, startId);
	  }
	  

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio147118_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Called only from the worker thread; commit writes synchronously, so the stored status is
	 * updated before the broadcast that follows each call.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(
				getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", s.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * All errors share one action; EXTRA_STATUS carries the status set just before the call, and
	 * the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction(Audio147118_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent
			.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio147118_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio147118_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager
			.sendBroadcast(broadcastIntent);
	}
}
