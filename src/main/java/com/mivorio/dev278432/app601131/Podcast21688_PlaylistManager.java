/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Every stage is recorded
 * as a PlaylistStatus, both in a volatile field and in a private preferences file under "STATUS",
 * so other components can poll it through readStatus and its helpers. Results go out as local
 * broadcasts carrying the file name, playlist id or status. A loaded or expanded playlist is held
 * in the static currentPlaylist, which EXPAND and SAVE read. EXPAND therefore needs a prior load
 * or a call to setCurrentPlaylist. CANCEL takes effect in onStartCommand on the main thread,
 * because onHandleIntent would only reach it after the work already queued.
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

public class Podcast21688_PlaylistManager extends IntentService {
	// Actions
	private static final String LOAD_ACTION =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.CANCEL";

	// Broadcasted events
	private static final String PLAYLIST_ERROR_EVENT =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_EVENT =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_EVENT =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_EVENT =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_EVENT =
		"com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Extras
	private static final String FILENAME =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING =
		"com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Host process package name
	private static final String hostPackage =
		"com.mivorio.dev278432.app601131";
		
	// Preferences file name
	private static final String PREFS_NAME =
		hostPackage +	".Podcast21688.PlaylistManager";
		
	/**
	 * Other code can use this prefix to build keys scoped to this manager. For example, it yields
	 * PREFS_NAME followed by a single dot.
	 */
	public static String getPreferencesPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	/**
	 * The field is static, so the playlist outlives a single service instance; IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
    public Podcast21688_PlaylistManager() {
        super("Podcast21688_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }
    
	/**
	 * These checks read the persisted status, not the field, so they work from any component even
	 * when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. The stored string must be an exact
	 * PlaylistStatus name, because valueOf throws for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences settings = wrapper.
        		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		String name = settings.getString("STATUS", status.name());
        		status = PlaylistStatus.valueOf(name);
        	}
        }
        
		return status;
	}
    
    /**
     * A LOAD intent for fileName. It is handled by the LOADING branch of onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(LOAD_ACTION,
    			null, context, Podcast21688_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		// Max age 0 makes loadPlaylist accept the cache however old it is. Without this extra,
		// onHandleIntent uses one day.
		intent.putExtra(MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }
    
	/**
	 * Assigned in onCreate; every broadcast method depends on it being set first.
	 */
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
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
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {				
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(FILENAME);
				// The default of one day applies only to intents built without createLoadIntent,
				// which always puts 0.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation can come from three places: the service flag, the loader state
					// set by CANCEL, or the expander. Any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Loaded from cache.
							broadcastLoaded(fileName, playlist);
						} else {
							// A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING
							// outcomes. It also covers a pending loader, which leaves the status
							// at LOADING; the broadcast carries whichever status remains.
							broadcastNotLoaded(fileName);
						}
					} else {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works only on the playlist left by a load, a previous expand or
				// setCurrentPlaylist. Without one it fails with ERROR_EXPANDING and no id.
				Playlist playlist, originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String id = originalPlaylist.id;
					// Each missing resource-ID extra defaults to 0, which is not a valid resource,
					// so callers must put all four.
					int filesID = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, because "".equals(null) is false. With
					// the flag set, savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					if (!"".equals(fileName) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						playlist = originalPlaylist;
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new expander goes into the field before expanding, so CANCEL
								// or onDestroy can stop it mid-expansion. The source playlist's
								// metadata is copied onto it before build.
								expander = new Playlist.PlaylistExpander(
										originalPlaylist.id,
										originalPlaylist.name);
								if (expander != null) {
									String [] files = resources.getStringArray(
											filesID);
									String [] titles = resources.getStringArray(
											titlesID);
									String [] descriptions = resources.
											getStringArray(descriptionsID);
									String [] trackTypes = resources.
											getStringArray(trackTypesID);
									expander.author = originalPlaylist.author;
									expander.imageUrl = originalPlaylist.imageUrl;
									expander.description =
											originalPlaylist.description;
									expander.link = originalPlaylist.link;
									playlist = expander.expand(files, titles, descriptions,
											trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					
					// Checked after expansion, because the expander can be cancelled from the main
					// thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							writeStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							
							// Saving changes the stored status from EXPANDED to SAVING, and then
							// to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(FILENAME);
				// SAVE always writes currentPlaylist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// currently nothing to do
			}
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns the playlist only when the cached file is read and fresh enough; it returns null
		// otherwise. The loader is kept in the field so it can be cancelled from the main thread.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// cache age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				boolean cancelled = loader.isCancelled();
				boolean pending = loader.isPending();
				// A cancelled or pending loader returns null without writing a status.
				if (!cancelled && !pending) {
					long elapsedTime = now - loader.timestamp;
					// A maximum age of 0 or below accepts any age. A timestamp in the future gives
					// a negative elapsed time and counts as stale. With the one-day default of
					// 86,400,000 ms, a file saved 25 hours ago has an elapsed time of 90,000,000
					// ms, so it is STALE and null is returned.
					if (maxAgeMillis <= 0 || (elapsedTime >= 0 &&
							elapsedTime <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exception) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Storing the playlist here is what lets a later EXPAND or SAVE find it.
	 */
	private void broadcastLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent event = new Intent();
			event.setAction(PLAYLIST_LOADED_EVENT);
			event.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			event.putExtra(FILENAME, fileName);
			event.putExtra(PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(event);
		}
	}
	
	private void broadcastNotLoaded(String fileName) {
		Intent event = new Intent();
		event.setAction(PLAYLIST_NOT_LOADED_EVENT);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held at the time of sending, such as STALE or NOT_FOUND from
		// loadPlaylist.
		event.putExtra(STATUS, status.name());
		event.putExtra(FILENAME, fileName);
		broadcaster.sendBroadcast(event);
	}
	
	/**
	 * Either extra is left out when null, so receivers must handle missing keys.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent event = new Intent();
		event.setAction(PLAYLIST_ERROR_EVENT);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(STATUS, status.name());
		if (fileName != null) {
			event.putExtra(FILENAME, fileName);
		}
		if (playlistID != null) {
			event.putExtra(PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(event);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent event = new Intent();
			event.setAction(PLAYLIST_EXPANDED_EVENT);
			event.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			event.putExtra(PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(event);
		}
	}
	
	/**
	 * Invalid input and an IOException both fall through to the single error path at the end; only
	 * a successful save returns early. The SAVING status also stops onDestroy from cancelling the
	 * new loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				writeStatus(PlaylistStatus.SAVED);
				Intent event = new Intent();
				event.setAction(PLAYLIST_SAVED_EVENT);
				event.addCategory(Intent.CATEGORY_DEFAULT);
				event.putExtra(FILENAME, fileName);
				broadcaster.sendBroadcast(event);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
	}
	
}
