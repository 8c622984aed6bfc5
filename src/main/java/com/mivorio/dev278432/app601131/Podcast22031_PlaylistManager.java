/*
 * Background service that loads a cached playlist file, expands the current playlist from
 * string-array resources and saves playlists to a file, reporting each outcome through local
 * broadcasts. Requests arrive as LOAD, EXPAND, SAVE or CANCEL intents, which IntentService runs
 * one at a time on a worker thread; CANCEL instead takes effect at once in onStartCommand by
 * flagging the running loader or expander. Every step records a PlaylistStatus in a field and in
 * shared preferences, so the static is* helpers can report progress. A loaded or expanded playlist
 * becomes the static current playlist that later EXPAND and SAVE requests work on.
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

public class Podcast22031_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are this prefix plus ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED, and receivers must register for those full names.
	 */
	private static final String broadcastActionPrefix = "com.mivorio.dev278432.app601131.Podcast22031.PlaylistManager.broadcast.";
	/**
	 * Request actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL; unlike the extra keys
	 * below, it includes the Podcast22031 segment.
	 */
	static final String actionPrefix = "com.mivorio.dev278432.app601131.Podcast22031.PlaylistManager.action.";

    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers
     * can tell STALE from NOT_FOUND, for example.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key and file holding the last status; readStatus and setStatus must use the same pair.
     */
    private static final String PREFS_STATUS = "STATUS";
    private static final String PREFS_FILE = "com.mivorio.dev278432.app601131.Podcast22031.PlaylistManager";
    
    /**
     * Builds a LOAD request whose max age of 0 disables the staleness check; leaving the extra out
     * would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(actionLoad, null, context, Podcast22031_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    private static final String actionLoad = actionPrefix + "LOAD";
    private static final String actionExpand = actionPrefix + "EXPAND";
    private static final String actionSave = actionPrefix + "SAVE";
    private static final String actionCancel = actionPrefix + "CANCEL";
    
    /**
     * Shared by all service instances and other code through the static accessors; replaced
     * whenever a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander playlistParser;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND handling check it to report a cancelled
     * outcome.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Podcast22031_PlaylistManager() {
        super("Podcast22031_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Common prefix of both the request and the broadcast action strings, so callers can match
     * either family.
     */
    public static String getNamePrefix() {
        return "com.mivorio.dev278432.app601131.Podcast22031.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet. Any stored value must be a PlaylistStatus constant
     * name, as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences p = w.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        
        if (p != null && p.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(
                    p.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Each helper reads the persisted status afresh, so the answer reflects the latest setStatus
     * call.
     */
    static boolean isExpanding(ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Writes both the field and the preferences file; commit is synchronous, so readStatus sees
     * the new value as soon as this returns. Callers set the status before broadcasting because
     * broadcastError copies the field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
    	SharedPreferences p = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	if (p != null) {
    	    SharedPreferences.Editor e = p.edit();
    	    if (e != null) {
	        	e.putString(PREFS_STATUS, status.name());
	        	e.commit();
    	    }
    	}
    }
    
    /**
     * Sends an ERROR broadcast tagged with the current status; file name and playlist id are added
     * only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastActionPrefix + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Success needs a non-null playlist, a non-empty file name and a save that throws no
     * IOException; that ends in SAVED and a PLAYLIST_SAVED broadcast, and every other case ends in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        
        checkSave:
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    success = true;
                    break checkSave;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }   
        }
        
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Opens the file, compares the loader's timestamp with the max age and reads the playlist only
     * when it is fresh enough. Every other outcome returns null with the reason left in the
     * status: STALE, NOT_FOUND or ERROR_LOADING, the last also covering a cancelled or failed
     * open.
     */
    private Playlist loadPlaylist(String fileName, long oldestAcceptableTimeMillis) {
        Playlist result = null;
        
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long timestamp = playlistLoader.timestamp;
                    // For example, with the one-day default of 86,400,000 ms and a file stamped
                    // two days ago, age is 172,800,000 and the result is STALE; a timestamp later
                    // than now gives a negative age, which is also STALE.
                    long age = now - timestamp;
                    
                    // a max age of zero or less accepts a cached playlist of any age
                    if (oldestAcceptableTimeMillis > 0 && (age < 0 || age > oldestAcceptableTimeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The audio service gets the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only when the extra is absent.
                long oldestAcceptableTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                // A null or empty file name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, oldestAcceptableTimeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // Cancellation can arrive through the flag or through the loader or expander
                // states set by onStartCommand; any of them gives CANCELLED_LOADING, even when a
                // playlist was read.
                boolean cancelledBeforeLoad  = (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistParser != null && playlistParser.isCancelled());
                if (cancelled || cancelledBeforeLoad) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastLoadedAndParsed(fileName, playlist);
                } else {
                    // Reached when loadPlaylist returned null; EXTRA_STATUS tells receivers
                    // whether the file was stale, missing or unreadable.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                
                // Expansion works on the static current playlist, so a LOAD or earlier EXPAND must
                // have set it; without one the request ends in ERROR_EXPANDING with no playlist
                // id.
                playlist = getCurrentPlaylist();
                String playlistId;
                
                if (playlist != null) {
                	playlistId = playlist.id;
                	
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // throws Resources.NotFoundException unless the caller supplies all four.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables saving; a missing one does not, and savePlaylist
                    // then ends in ERROR_SAVING after the expansion has been broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                    // a cancelled expansion stops here, before the result checks below
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (playlist != null && res != null) {
	                        playlistParser = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistParser != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                
                                playlistParser.author = playlist.author;
                                playlistParser.description = playlist.description;
                                playlistParser.link = playlist.link;
                                playlistParser.imageUrl = playlist.imageUrl;
                                
                                expandedPlaylist = playlistParser.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                        
                    // The expander may be cancelled from the main thread during expand, so its
                    // state is checked before the result is used.
                    if (playlistParser != null && playlistParser.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// Order matters: the audio service gets the playlist first, then
                    	// broadcastExpanded makes it current and announces it, and only then is it
                    	// saved.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                    	
                        broadcastExpanded(expandedPlaylist);
                        
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                // Saves whatever playlist is current, so it must follow a successful LOAD or
                // EXPAND; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (actionCancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sets the current playlist before broadcasting, so receivers calling getCurrentPlaylist see
     * the new one; a null playlist sends nothing.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastLoadedAndParsed(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastActionPrefix + "PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null && actionCancel.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistParser != null) {
				playlistParser.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is cancelled unless the status is SAVING, which leaves
		// a save in progress alone; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistParser != null && (playlistParser.isPending() || playlistParser.isRunning())) {
			playlistParser.cancel();
		}
		
		super.onDestroy();
	}
}
