/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD goes through loadPlaylist. EXPAND builds a new playlist from the in-memory one plus
 * four string-array resources. SAVE writes the current playlist through savePlaylist. Every step
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field and also persists
 * it to private preferences, so the static helpers such as isExpanding can read it without a
 * service instance. Cancel intents are handled in onStartCommand before they are queued, so they
 * can flag the loader, the expander and the cancelled field while earlier work is still running.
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

public class Audio147104_PlaylistManager extends IntentService {
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// The current (last known) status of the cache

    /**
     * Set once a cancel intent arrives; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and each save, so it refers to the most recent of either;
     * onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a service instance and is shared through getCurrentPlaylist; it is
     * written on the worker thread.
     */
    private static Playlist currentPlaylist;	// The current in-memory playlist, null if none has been loaded

    /**
     * Returns UNKNOWN when nothing is stored. The stored name must match a PlaylistStatus constant,
     * or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences =
    		ctx.getSharedPreferences(
    				"com.mivorio.dev278432.app601131.Audio147104.PlaylistManager",
    				Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }

	    return status;
    }
    
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Creates an intent that loads the playlist from the given file, accepting a cached file of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio147104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero is passed explicitly because a missing extra would fall back to the one-day default
        // in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public Audio147104_PlaylistManager() {
        super("Audio147104_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Obtained here so every broadcast from onHandleIntent, savePlaylist and broadcastError
    	// can use it, since all of those run after onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;

    			// The loader is cancelled by setting its state directly; the worker then sees it
    			// through isCancelled once open returns.
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();

    			// Stopping the service leads to onDestroy, which also cancels a loader or expander
    			// that is still running, unless the status is SAVING.
    			stopSelf();
    		}
    	}
    	// The cancel intent is still passed on and queued; onHandleIntent ignores it when it comes
    	// up.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set first, so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
                
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day; zero or negative accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	
                	// Any one of the three cancel signals counts, because a cancel may arrive
                	// before the loader exists or after open has returned.
                	if (!cancelled &&
                		(loader == null || !loader.isCancelled()) &&
                		(expander == null || !expander.isCancelled())) {
                		if (playlist != null) {
                			// Broadcast that the playlist was loaded.
    	                	if (playlist != null) {
    	                		Intent broadcastIntent = new Intent();
    	                		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
    	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                		// The static playlist is replaced only after a load that succeeded
    	                		// and was not cancelled.
    	                		currentPlaylist = playlist;
    	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                        broadcastManager.sendBroadcast(broadcastIntent);
    	                	}
                		} else {
                			// Broadcast that loading the playlist failed.
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The status carries the reason that loadPlaylist set, such as
	                		// NOT_FOUND, STALE or ERROR_LOADING.
	                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	} else {
                		// Loading was cancelled
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expand the current playlist.
            	final Playlist oldPlaylist = currentPlaylist;
            	// Expanding needs a playlist already in memory; without one the request reports
            	// ERROR_EXPANDING with neither a filename nor an id.
            	if (oldPlaylist != null) {
	            	final String playlist_id = oldPlaylist.id; 
	            	// Each id names a string-array resource, and the four arrays are passed
	            	// together to expand.
	            	final int playlistRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving after expanding needs both the flag and a filename other than the
	            	// empty string.
	            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	            	Playlist newPlaylist = null;
	            	// oldPlaylist is already known to be non-null here, so the else branch is
	            	// reached only after a cancel has arrived.
	            	if (!cancelled && oldPlaylist != null) {
	                	Resources resources = getResources();
	            		if (resources != null) {
		                	expander = new Playlist.PlaylistExpander(
		                			oldPlaylist.id,
		                			oldPlaylist.name);
		                	
		                	if (expander != null) {
			                	String[] filenames = resources.getStringArray(playlistRes);
			                	String[] titles = resources.getStringArray(titlesRes);
			                	String[] descriptions = resources.getStringArray(descriptionsRes);
			                	String[] trackTypes = resources.getStringArray(trackTypesRes);
			                	
			                	// These fields are not passed to the expander's constructor, so
			                	// they are copied across to keep them in the expanded playlist.
			                	expander.link = oldPlaylist.link;
			                	expander.description = oldPlaylist.description;
			                	expander.author = oldPlaylist.author;
			                	expander.imageUrl = oldPlaylist.imageUrl;
			                		
			    	            // Expand the playlist
			    	            newPlaylist = expander
			    	            		.expand(filenames, titles, descriptions, trackTypes)
			    	            		.build();
		                	}
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            		return;
	            	}
	            	
	            	// Checked before newPlaylist, so a cancel reported by the expander wins even
	            	// if build returned a playlist.
	            	if (expander != null && expander.isCancelled()) {
	            		// Expander was cancelled. Broadcast that expanding failed.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist_id);
	            	} else if (newPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);

                    	// AudioService is told before the broadcast is sent and before
                    	// currentPlaylist is replaced.
                    	AudioService.onPlaylistExpanded(newPlaylist);
	                	
	                	// Broadcast that the playlist was expanded.
	                	if (newPlaylist != null) {
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = newPlaylist;
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                	
	                	// Save the expanded playlist if requested.
	                	if (save)
	                    	savePlaylist(newPlaylist, filename);
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlist_id);
	                }
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
            	// is none or when the filename is missing or empty.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file opened, was neither cancelled nor failed, and was fresh. The
     * status is left at LOADING when the loader was cancelled, and is ERROR_LOADING when it failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long time;
        Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	
		if (loader != null) {
			try {
                // The time is read before open, so the age below is measured from the moment
                // loading began.
                time = System.currentTimeMillis();
                
                loader.open(this, filename);

                if (loader.isCancelled()) {
                	// Cancelled, nothing to broadcast
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                	// Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
                	// ms before time is STALE, a file stamped 3,600,000 ms before time is read,
                	// and a timestamp later than time gives a negative age, which is also STALE.
                	long age = time - loader.timestamp;
                	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
		                playlist = loader.readPlaylist(this);
		                // Only this branch returns a playlist, and it also hands the playlist to
		                // AudioService before onHandleIntent decides whether to keep it.
		                setStatus(PlaylistStatus.FRESH);
		                
		                // Replace the current playlist.
                    	AudioService.onPlaylistLoaded(playlist);
                	}
                }
            } catch(FileNotFoundException ex) {                
            	// Caught before IOException, of which it is a subclass, so a missing file reports
            	// NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		
		return playlist;			
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a missing or empty filename, falls through to the ERROR_SAVING
    	// report at the end.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);

        	// Save the in-memory playlist.
        	loader = new Playlist.PlaylistLoader(playlist);

        	if (loader == null)
        		return;

            try {
    			// Saving through a loader built from the playlist also makes that loader the
    			// current one, which onDestroy leaves alone while the status is SAVING.
    			loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error report below, which is reached on every other
                // path, including an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
        	}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // Broadcast that there's been an error loading, expanding or saving
    private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is whatever setStatus last recorded, so each caller sets the failure status
		// first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when known: the expand path passes the id,
		// and the load and save paths pass the filename.
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void setStatus(PlaylistStatus status) {
    	// The field is updated before the preferences write, so broadcastError sees the new value
    	// even if preferences are unavailable.
    	this.status = status;
	    SharedPreferences preferences =
	    	getSharedPreferences("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager",
		    		Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	// commit writes synchronously, so readStatus sees the new value once this returns.
		    	editor.commit();
	    	}
	    }
    }
    
	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	// The expander is cancelled whenever it is running or pending, whether or not a save is in
    	// progress.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();

    	super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the in-memory playlist without touching the stored status.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replace the old playlist
		Audio147104_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they work without a running service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Public so receivers can build the broadcast action names; it also supplies the prefix for
	 * the private request actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.";
	}

    /**
     * Extra keys use a prefix that differs from the actions' prefix, so they do not include the
     * Audio147104 segment.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent only through LocalBroadcastManager, so a receiver must register with that same manager
     * to get these actions.
     */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Private, so only code inside this class can build a save intent with this action.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
}
