/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step writes its PlaylistStatus to a
 * field and to a private SharedPreferences file, so the static readStatus helpers let other
 * components poll progress from their own context. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in the static
 * loadedPlaylist, which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is acted on in onStartCommand, on the main thread, through the volatile loader,
 * expander and cancelled fields.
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

public class Podcast22036_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance between intents; EXPAND expands it and SAVE
	 * writes it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * in-flight objects cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast report
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by onHandleIntent between steps.
	 */
	private volatile boolean cancelled;
	
	public Podcast22036_PlaylistManager() {
        super("Podcast22036_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for the given file; without the age extra, onHandleIntent
	 * would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.LOAD", null,
				context, Podcast22036_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);

        // A maximum age of 0 disables the staleness check
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled or fails, when the file is stale, or on an I/O error.
	 * On cancel the status is left as the caller set it; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist        loaded = null;
        PlaylistStatus  errorStatus;

		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return loaded;
        }
		
		try {
            // Taken before open, so the file's age is measured from when loading started.
            long loadStartTime = System.currentTimeMillis();

			loader.open(this, filename);

            // Checked right after open because a CANCEL on the main thread can set the loader's
            // state while open runs; the cancelled case returns null without changing status, and
            // onHandleIntent then reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Loading was cancelled or did not complete
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loaded;
            }

			// Example: with maxAge one day (86,400,000 ms), a start time of 100,000,000 and a
			// timestamp of 10,000,000 give an age of 90,000,000, which is STALE; a timestamp after
			// the start gives a negative age, also STALE.
			long file_age = loadStartTime - loader.timestamp;
			if ((maxAge > 0) && ((file_age < 0) || (file_age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			loaded = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
            // The audio service gets the playlist here, before onHandleIntent stores it and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
		} catch (FileNotFoundException e) {
			// Caught before its supertype IOException, so a missing file gets NOT_FOUND rather
			// than ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		// loaded is still null here, so every exception path returns null with the error status
		// stored.
		setStatus(errorStatus);
		return loaded;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader built around it, then sends PLAYLIST_SAVED with
	 * the filename, or, on a null playlist, null or empty filename, or IOException, an ERROR
	 * broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist in, String filename) {
		IOException error = null;
		
		if ((in == null) || (filename == null) || "".equals(filename)) {
			error = new IOException("No playlist or filename specified.");
		} else {			
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onDestroy and a CANCEL can see this loader.
			loader = new Playlist.PlaylistLoader(in);
			if (loader == null) {
				return;
            }

			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = e;
			}
		}
		
		if (error == null) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is this instance's view; the preferences copy is what the static readers see.
	 * commit writes synchronously, so a read right after returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Takes the status from the field, so callers set the error status first; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} 
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Accessors for the playlist that EXPAND and SAVE work on; setting it directly lets a caller
	 * skip LOAD.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
		
	static void setCurrentPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored string is an enum name, so
	 * valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
		return result;
	}
	
	/**
	 * Matches the start of every action and broadcast name in this class, but not the extra keys,
	 * which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here because broadcasts are sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; an expander in flight is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending()) ) {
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
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
        Playlist processing = null;
        String broadcastFilename = null;
        String broadcastPlaylistId = null;

		if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.LOAD".equals(action)) {
			// Stored before the filename is checked, so pollers see LOADING as soon as the request
			// is handled.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");

			// A missing extra defaults to one day. createLoadIntent passes 0 to
			// turn the age check off.
			long maxAge = intent.getLongExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// broadcastPlaylistId is still null here, so the ERROR broadcast carries no playlist
			// id.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, broadcastPlaylistId);
				return;
			}
			
			processing = loadPlaylist(filename, maxAge);
			
			// A cancel wins over any result: the flag from onStartCommand, or the loader or
			// expander marked cancelled. Example: a CANCEL during open leaves processing null and
			// status LOADING, and this branch turns that into CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, broadcastPlaylistId);
			} else if (processing != null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
				// gets the new playlist.
				loadedPlaylist = processing;
				broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", processing.id);

				broadcastManager.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
				// tell why nothing loaded.
				broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Works on the playlist loaded earlier; EXPAND reads no file.
			processing = Podcast22036_PlaylistManager.loadedPlaylist;

			if (processing == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			broadcastPlaylistId = processing.id;
			
			// The track arrays' resource ids are passed in with the intent
			int files_res = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
			int titles_res = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptions_res = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int tracktypes_res = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            boolean saveAfter = false;
            broadcastFilename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
            // Saving afterwards also needs the SAVE_AFTER_EXPANDING extra; a null filename still
            // reads it, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(broadcastFilename)) {
                saveAfter = intent.getBooleanExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expanded = null;
            // A CANCEL that arrived before expansion stops here, before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, processing.id);
                return;
            } else if (processing != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(processing.id, processing.name);
                    if (expander != null) {
                        String files[] = res.getStringArray(files_res);
                        String titles[] = res.getStringArray(titles_res);
                        String descriptions[] = res.getStringArray(descriptions_res);
                        String tracktypes[] = res.getStringArray(tracktypes_res);

                        Playlist.PlaylistExpander current = expander;
                        // The expander is built from id and name only, so the remaining header
                        // fields are copied across for the expanded playlist to keep.
                        current.author = processing.author;
                        current.imageUrl = processing.imageUrl;
                        current.description = processing.description;
                        current.link = processing.link;

                        expanded = current.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
            }

            // Checked after expand returns, so a cancel during expansion discards the result and
            // loadedPlaylist keeps the unexpanded playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, broadcastPlaylistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, even though loadedPlaylist is replaced only
                // afterwards.
                AudioService.onPlaylistExpanded(expanded);

				Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expanded;
                broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                broadcastManager.sendBroadcast(broadcast);

                // The save runs within this same intent after the EXPANDED broadcast is sent, so
                // PLAYLIST_SAVED or ERROR is sent after PLAYLIST_EXPANDED.
                if (saveAfter) {
                    savePlaylist(expanded, broadcastFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, broadcastPlaylistId);
			}
		} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.SAVE".equals(action)) {
			// Writes whatever loadedPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
		} else if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand()
			;
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a request that
		// is already being handled instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Podcast22036.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, and onHandleIntent
				// does nothing for it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
