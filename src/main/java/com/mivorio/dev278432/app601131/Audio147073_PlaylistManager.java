/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus through setStatus, which keeps it in a field and in private SharedPreferences so
 * the static read helpers can query it from other components. A successful load or expansion
 * stores the playlist in the static loadedPlaylist, and a later EXPAND or SAVE works from it, so
 * EXPAND needs a LOAD or setLoadedPlaylist first. CANCEL is acted on in onStartCommand, on the
 * main thread, through volatile fields that the worker reads.
 */
package com.mivorio.dev278432.app601131;

import static com.mivorio.dev278432.app601131.PlaylistStatus.*;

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

public class Audio147073_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances of the service; set after a successful LOAD or EXPAND or by
	 * setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Latest status set through setStatus; broadcastError and the PLAYLIST_NOT_LOADED extra read
	 * it, so it must be set before broadcasting.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread and read on the worker, hence volatile;
	 * nothing here clears it for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent expander and loader are kept so onStartCommand and onDestroy can cancel them
	 * from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio147073_PlaylistManager() {
		super("Audio147073_PlaylistManager");
		status = UNKNOWN;
	}
	
	/**
	 * Returns the read playlist only when the file opens, the loader neither fails nor is
	 * cancelled, and the data is not stale; otherwise returns null with the status saying why, and
	 * a cancelled open leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long expiryMilliSecs) {
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		            // Age of the stored data from its timestamp, e.g. start 90,000,000 and
		            // timestamp 10,000,000 give 80,000,000 ms, under a one-day expiry of
		            // 86,400,000, so it loads; a negative age (timestamp ahead of now) also counts
		            // as stale, and an expiry of 0 or less skips the check.
		            long elapsedTime = startTime - loader.timestamp;
		            if (expiryMilliSecs > 0 && (elapsedTime < 0 || elapsedTime > expiryMilliSecs)) {
		            	setStatus(STALE);
		            } else {
		    			playlist = loader.readPlaylist(this);
		            	setStatus(FRESH);
		            	// AudioService is told here, before onHandleIntent checks for cancellation
		            	// and sends PLAYLIST_LOADED.
		            	AudioService.onPlaylistLoaded(playlist);
		            }
				} else if (!loader.isCancelled()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus name,
	 * because valueOf throws on anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;      
		// Same preferences file and STATUS key that setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {      
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Prefix of the action and broadcast names used in this class; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.";
	}
    
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.action.LOAD", null, context, Audio147073_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, whose test requires a
		// positive expiry.
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name ends as ERROR_SAVING with an ERROR
		// broadcast and no write.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(ERROR_SAVING);  
			broadcastError(fileName, null); 
			return;
		}
		// SAVING is recorded before the write, which also stops onDestroy from cancelling the
		// loader mid-save.
		setStatus(SAVING);
		
		// Create a PlaylistLoader and save the Playlist to a file
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				
				// Set the appropriate Status flag
				setStatus(SAVED);  
			
				// Build the PLAYLIST_SAVED Intent
		    	Intent intent = new Intent();
		    	intent.setAction("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", fileName);
	
				// Broadcast the PLAYLIST_SAVED Intent
			    broadcaster.sendBroadcast(intent);    	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);  
				broadcastError(fileName, null); 
			}
		}
	}
	
	/**
	 * Stores the status in the field and persists its name with commit, which writes
	 * synchronously, so a readStatus call right after from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status extra comes from the field, so callers set the error status before calling
    	// this.
    	intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null) {
    		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
	    broadcaster.sendBroadcast(intent);   	
	}
	
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast in this class goes through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, a pending or running loader is cancelled only when no save is in progress,
		// so a save is left to finish; a pending or running expander is always cancelled.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent; createLoadIntent always sends
				// 0.
				final long expiryMilliSecs = intent.getLongExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// An empty or missing file name fails at once, before any loader is made.
				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, expiryMilliSecs);
					// If the flag, the loader or an expander left over from an earlier EXPAND
					// reports cancellation, the result becomes CANCELLED_LOADING even when a
					// playlist was read.
					if ( !cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
						    	Intent localIntent = new Intent();
						    	localIntent.setAction("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// Publishes the playlist for later EXPAND and SAVE requests.
						    	loadedPlaylist = playlist;
						    	localIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
						    	localIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							    broadcaster.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
					    	localIntent.setAction("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							localIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
					    	localIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
				    		broadcaster.sendBroadcast(localIntent);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				return;
			}
			if ("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = null;
				// Copied to a local so the whole request works on one playlist even if the static
				// field changes meanwhile.
				Playlist localPlaylist = loadedPlaylist;
				String playlistId = null;
				if (localPlaylist != null) {
					playlistId = localPlaylist.id;
					// Each resource id must name a string array; the four arrays are passed to the
					// expander in this order.
					final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFile = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
					// A missing file name still gives true when the flag is set, since only the
					// empty string is excluded; savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveToFile)) && intent.getBooleanExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point ends the request without building an
					// expander.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else if (localPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata other than id and name is copied over from the loaded
								// playlist.
								expander.description = localPlaylist.description;
								expander.author = localPlaylist.author;
								expander.imageUrl = localPlaylist.imageUrl;
								expander.link = localPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expander is
					// reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
				    	if (playlist != null) {
					    	Intent localIntent = new Intent();
					    	localIntent.setAction("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The expanded playlist replaces the loaded one, so a later SAVE
					    	// writes it.
					    	loadedPlaylist = playlist;
					    	localIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						    broadcaster.sendBroadcast(localIntent);
				    	}
					    // Saving runs after EXPANDED and its broadcast, so SAVED or ERROR_SAVING
					    // then replaces that status.
					    if (saveAfterExpanding) {
					    	savePlaylist(playlist, saveToFile);
					    }
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId); 
					}
				} else {
					// Without a loaded playlist there is no id to report.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null); 
				}
				return;
			}
			if ("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever loadedPlaylist holds at this moment; savePlaylist rejects it if
				// null.
				setStatus(SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME"));
				return;
			}
			// The cancel work already ran in onStartCommand; the queued intent only has to be
			// consumed.
			if ("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work the worker
		// is already doing.
		if (intent != null) {
			if ("com.mivorio.dev278432.app601131.Audio147073.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
    	// Every intent, CANCEL included, is still handed to IntentService so it is queued as
    	// usual.
    	return super.onStartCommand(intent, flags, startId);
    }
}
