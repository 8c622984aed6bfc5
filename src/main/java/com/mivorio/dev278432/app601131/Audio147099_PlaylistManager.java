/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports outcomes as local broadcasts. Every status change is written both to a volatile
 * field and to shared preferences, so the static status helpers can read progress from any context
 * without a service instance. A successful load or expand stores its result in the static
 * currentPlaylist, which later EXPAND and SAVE intents read, so one of those or setCurrentPlaylist
 * must come first. Cancellation arrives through onStartCommand on the main thread, marks the
 * loader, expander and cancelled flag, and onHandleIntent checks those flags after the work
 * returns.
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

public class Audio147099_PlaylistManager extends IntentService {
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark a running load
	 * as cancelled; savePlaylist reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it when a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last value passed to setStatus, read by onDestroy and copied into
	 * broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The last playlist loaded or expanded by this service.
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    final Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio147099_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return (intent);
	}
	
    /**
     * Opens the file to get its timestamp before reading the body, so a stale playlist is rejected
     * without being read. Returns null on cancel, failure, staleness or an exception, and only a
     * freshly read playlist goes to AudioService. Example: with a max age of 86,400,000 ms and a
     * file stamped 90,000,000 ms before the request, the age exceeds the limit, so the status
     * becomes STALE and null is returned; a negative age, from a timestamp after the request, is
     * also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist result = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
	            long requestTime = System.currentTimeMillis();
	            long playlistAge = 0L;
	            loader.open(this, filename);
	            long playlistTimestamp = loader.timestamp;
	            // A cancelled loader leaves the status at LOADING; onHandleIntent then sees
	            // loader.isCancelled() and sets CANCELLED_LOADING.
	            if (loader.isCancelled() || loader.hasFailed()) {
	            	if (loader.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	    	    	return(null);
	            }
    			playlistAge = requestTime-playlistTimestamp;
	    		if (maxAgeMilliseconds > 0L && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
	            	setStatus(PlaylistStatus.STALE);
	    			return(result);
	    		} else {
	                result = loader.readPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // Pass playlist to AudioService.
		            AudioService.onPlaylistLoaded(result);
	    		}
	    	}
	    	catch (FileNotFoundException e) {
		    	// FileNotFoundException is a subclass of IOException and is caught first, so a
		    	// missing file reports NOT_FOUND rather than ERROR_LOADING.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
    	return(result);
    }
    
    /**
     * Reads the persisted status, so it works without a running service; it gives UNKNOWN when
     * nothing has been stored, and valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev278432.app601131.Audio147099.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return(result);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return(PlaylistStatus.EXPANDING==getStatus(context));
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return(PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status);
    }
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return(PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status);
    }
    
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast in onHandleIntent and savePlaylist depends on it,
		// and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio147099_PlaylistManager() {
		super("Audio147099_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Audio147099.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio147099_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onDestroy() {
		// A save in progress must be allowed to finish; a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expansion in progress is always cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
        
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Action names are the prefix plus a suffix and must match the strings that
			// createLoadIntent and the callers build.
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
			    // Without this extra a load accepts playlists up to one day old.
			    final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",
			    		DateUtils.DAY_IN_MILLIS);
			    if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    } else {
			    	// Load up a playlist
			    	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			    	// loadPlaylist returns null for both cancellation and failure, so cancellation
			    	// is told apart here from the three flags; the expander check also catches a
			    	// cancel left over from an earlier expansion.
			    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
			    	} else if (loadedPlaylist != null) {
	    				if (loadedPlaylist != null) {
	    		    		Intent loadedIntent = new Intent();
	    		            loadedIntent.setAction(Audio147099_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
	    		            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			            loadedIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
    			            // Stored before the broadcast is sent, so receivers that call
    			            // getCurrentPlaylist see the new playlist.
    			            currentPlaylist = loadedPlaylist;
	    		            loadedIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
	    		            broadcastManager.sendBroadcast(loadedIntent);
	    	            }
			    	} else {
	    	    		Intent notLoadedIntent = new Intent();
	    	    		notLoadedIntent.setAction(Audio147099_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
	    	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
	    	            // apart.
	    	            notLoadedIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
	    	            notLoadedIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
	    	            broadcastManager.sendBroadcast(notLoadedIntent);
			    	}
			    }
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String originalPlaylistId = null;
	    		// Expansion works on the playlist left by the last load or expand, not on a file.
	    		Playlist loadedPlaylist = currentPlaylist;
	    		if (loadedPlaylist != null) {
	    			originalPlaylistId = loadedPlaylist.id;
		            final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    		    final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
	    		    // Saving needs the flag and a non-empty filename; a null filename passes this
	    		    // test, and savePlaylist then reports ERROR_SAVING.
	    		    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    			Resources resources = null;
    				// Checked before building the expander so that a cancel sent during an earlier
    				// step skips the expansion.
    				if (cancelled) {
    		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, loadedPlaylist.id);
				    	return;
					} else if (loadedPlaylist != null) {
	    				resources = getResources();
	    				if (resources != null) {
	    					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(filesResId);
	    						String[] titles = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descriptionsResId);
	    						String[] trackTypes = resources.getStringArray(trackTypesResId);
	    						// The expanded playlist inherits the attributes of the loaded one.
	    						expander.description = loadedPlaylist.description;
	    						expander.author = loadedPlaylist.author;
	    						expander.link = loadedPlaylist.link;
	    						expander.imageUrl = loadedPlaylist.imageUrl;
								// Builds a new playlist with the loaded playlist's id and name
								// from four parallel string-array resources.
								expandedPlaylist = expander
	    								.expand(files, titles, descriptions, trackTypes)
	    								.build();
	    					}
    					}
    				}
		            // Cancellation takes precedence over a result, so a cancelled expansion is
		            // never broadcast as expanded.
		            if (expander!=null && expander.isCancelled()) {
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, originalPlaylistId);
		            } else if (expandedPlaylist != null) {
	    	    		setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
	    				if (expandedPlaylist != null) {
				    		Intent expandedIntent = new Intent();
				    		expandedIntent.setAction(Audio147099_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            expandedIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	    		            // Replacing currentPlaylist means a later SAVE intent writes the
	    		            // expanded version.
	    		            currentPlaylist = expandedPlaylist;
				            broadcastManager.sendBroadcast(expandedIntent);
			            }
	    				// If the expansion was successful and was requested to save the expanded playlist, do so now
	    				if (saveAfterExpanding) {
	    					savePlaylist(expandedPlaylist, filename);
	    				}
		            } else {
	    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, originalPlaylistId);
		            }
	    		} else {
    	    		// No playlist has been loaded or set, so there is nothing to expand.
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
	    		}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	    		Playlist loadedPlaylist = currentPlaylist;
	        	String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME"); // filename in which to save loadedPlaylist
	    		// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
	    		savePlaylist(loadedPlaylist, filename);
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
    
    /**
     * SAVING is set before writing so that onDestroy leaves the loader running until the save
     * completes; a null playlist or a null or empty filename ends with ERROR_SAVING and an error
     * broadcast.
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
		    		setStatus(PlaylistStatus.SAVED);
		    		Intent intent = new Intent();
		            intent.setAction(Audio147099_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
		            broadcastManager.sendBroadcast(intent);
		    	}
		    	catch (IOException e) {
			    	e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
		    	}
	        }
		}
    }

	/**
	 * The field is updated first, then the preference is committed synchronously, so getStatus
	 * called from other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences settings = getSharedPreferences("com.mivorio.dev278432.app601131.Audio147099.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
                String name = newStatus.name();
				editor.putString("STATUS", name);
				editor.commit();
			}
		}
	}

	/**
	 * Takes its STATUS extra from the status field, so callers must call setStatus before this;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(Audio147099_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	resultIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
        }
        if (originalPlaylistId != null) {
        	resultIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
        }
		broadcastManager.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Runs on the main thread when the intent arrives, while onHandleIntent may still be busy with
	 * earlier work, which is why CANCEL takes effect here. The intent is still passed to super, so
	 * it is also queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				cancelled = true; 
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
