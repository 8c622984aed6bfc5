/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time. It
 * reports each outcome as a local broadcast and stores a PlaylistStatus name in private
 * SharedPreferences, which getStatus and the is* helpers read back. A load stores its playlist in
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources and may then save it, and a save writes currentPlaylist, so both depend
 * on an earlier load or setCurrentPlaylist. A cancel arrives through onStartCommand on the main
 * thread while a request may be running, which is why the shared fields are volatile.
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

public class Audio147065_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.";
	private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.extra.";
	/**
	 * The stored value is always a PlaylistStatus constant name written by setStatus, so it
	 * outlives the service instance and can be read without one.
	 */
	private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev278432.app601131.Audio147065.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCASTING_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTING_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTING_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTING_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTING_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCASTING_PREFIX + "ERROR";
	/**
	 * In-memory copy of the last status written; broadcastError and onDestroy read it, and
	 * onDestroy runs on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Keeps the expander of the latest expand, so a later load also reports cancelled if that
	 * expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a cancel start and cleared nowhere here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio147065_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio147065_PlaylistManager");
		
	}
	
	static Intent createLoadIntent(Context context, final String filename) {
		/*
		 * Constructs the Intent to pass to Context.startService
		 */
		Intent theIntent = new Intent(ACTION_LOAD, null, context, Audio147065_PlaylistManager.class);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, so this load accepts a file of any age; an
		// intent without this extra would get one day instead.
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the persisted value rather than the field, so any component holding a ContextWrapper
	 * can query it.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF)) {
			// This returns UNKNOWN when nothing has been stored yet. A stored name that is not a
			// PlaylistStatus constant makes valueOf throw.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both saving and loading.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus currentStatus = getStatus(activity);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return (getStatus(activity) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus currentStatus = getStatus(activity);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/*
	 * Private methods
	 */
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// A null result means stale, not found, failed, cancelled or aborted. The reason is in
		// status, except for cancel, which leaves it as LOADING.
		Playlist result = null;
		// Stored in the field before open so that a cancel arriving during open can mark it.
		this.loader = new Playlist.PlaylistLoader();		

		if (loader == null) {
			// NOP: loader failed to initialize
		} else {
			try {
				// Taken before open, so age is measured from the start of the request; a file
				// timestamp after this instant gives a negative age, which counts as stale.
				long milliSecsSinceStart = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()) {
                    // NOP: cancelled
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMillisecs = milliSecsSinceStart - loader.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before the start,
					// the age exceeds the limit and the status becomes STALE; with 0 the check is
					// skipped.
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only after the age check passes; AudioService is
						// told here, and the broadcast is left to onHandleIntent.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * The status moves to SAVING and then to SAVED or ERROR_SAVING, and each outcome is broadcast;
	 * a null playlist or a null or empty filename fails at once.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Error case
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set Status saving
			setStatus(PlaylistStatus.SAVING);
			// onDestroy leaves this loader running while status is SAVING, so destroying the
			// service does not interrupt a save.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				// NOP: probably won't happen.
			} else {
                try {
					loader.save(this, filename);
					// Set status saved
					setStatus(PlaylistStatus.SAVED);
	
					//  Broadcast PLAYLIST_SAVED
					Intent broadcastIntent = new Intent();
					// The broadcast is sent after SAVED is stored, so a receiver calling getStatus
					// sees SAVED.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Set error status
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor theEditor = prefs.edit();
			if(theEditor != null) {
				theEditor.putString(STATUS_PREF, status.name());
				theEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers must set the error or cancel status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * Android implementation
	 */

	@Override
	public void onCreate() {
		/*
		 * Creation by Android
		 */
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Destruction by Android
		 */
		if(status != PlaylistStatus.SAVING) {
			// A running or pending loader is marked cancelled unless a save is under way, while
			// the expander below is cancelled in every case.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(builder != null && (builder.isPending() || builder.isRunning())) {                
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread in arrival order; cancel intents also reach here after
		// onStartCommand has acted on them.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set Loading Status
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				Playlist result = null;
				if(filename == null || "".equals(filename)) {
					// Error case
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					result = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancelled loader returns null with the status still LOADING, and this
					// replaces it with CANCELLED_LOADING; a cancelled expander from an earlier
					// expand counts too.
					if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(result != null) {
							if (result != null) {
								//  Broadcast PLAYLIST_LOADED
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver calling
								// getCurrentPlaylist gets this playlist.
								currentPlaylist = result;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							//  Broadcast Error from status
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Set Expanding Status
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a change to currentPlaylist during expansion
				// does not affect this run.
				final Playlist rootPlaylist = currentPlaylist;
                String playlistId = null;
				Playlist newPlaylist = null;
				if (rootPlaylist != null) {
                    playlistId = rootPlaylist.id;
					// Copy parameter Extras
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel before expansion skips the build and reports CANCELLED_EXPANDING
					// with the root id.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
					} else {
						// Start Expanding
						if (rootPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {								
								// Initialize the builder based on the rootPlaylist
								this.builder = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);

								// Start the expanding, passing in arrays from resources
								if (builder != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									builder.description = rootPlaylist.description;
									builder.imageUrl = rootPlaylist.imageUrl;
									builder.author = rootPlaylist.author;
									builder.link = rootPlaylist.link;
									// If resources is null, newPlaylist stays null, which leads to
									// ERROR_EXPANDING below.
									newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}								
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// NOP: cancel before expanding was already reported above
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Check for result in case Error status
						if (newPlaylist != null) {
							// Set Expanded status
							setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								//  Broadcast PLAYLIST_EXPANDED
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so a later save request writes
								// the expanded playlist.
								currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
							}
							if(saveAfterExpanding) {
								// The status steps from EXPANDED to SAVING and ends at SAVED or
								// ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							// Set Error status
							setStatus(PlaylistStatus.ERROR_EXPANDING);
						    broadcastError(null, playlistId);
						}
					}								
				} else {
					// Set Error status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist rootPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist becomes ERROR_SAVING with an error broadcast.
				savePlaylist(rootPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			// This runs on the main thread, so it can reach a request that onHandleIntent is still
			// processing; stopSelf then asks the system to stop the service, which leads to
			// onDestroy.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// Unlike onDestroy, this also marks a loader that is in the middle of a save.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {					
					builder.cancel();
				}			
				stopSelf();
			}
		}
		// super queues every intent, the cancel intent included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startid);
	}

}
