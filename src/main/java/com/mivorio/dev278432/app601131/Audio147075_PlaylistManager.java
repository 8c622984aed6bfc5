/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the intent action, which is getActionPrefix() plus an action suffix. Every step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so other components
 * can follow progress through readStatus and the is... helpers, while results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static loadedPlaylist, which EXPAND and
 * SAVE read, so those actions depend on an earlier LOAD or setLoadedPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, and the worker checks its flags between steps.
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

public class Audio147075_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread in updateStatus and read on the main thread in onDestroy, hence
     * volatile; its name is also sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader of the current load or save job, replaced on each one; volatile so onStartCommand
     * and onDestroy on the main thread see the object the worker created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance; getLoadedPlaylist and setLoadedPlaylist share
	 * it with other code, and EXPAND and SAVE work on whatever it holds.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

    /**
     * Set only in onStartCommand and reset nowhere in this class; once true, a finished LOAD is
     * reported as CANCELLED_LOADING and EXPAND stops before expanding.
     */
    private volatile boolean cancelled;

	/**
	 * Builds a LOAD intent aimed explicitly at this service; the action string has to match the
	 * one onHandleIntent compares against.
	 */
	static Intent createLoadIntent(Context context, String filename)  {
		// Construct an intent to start this intent service
		Intent serviceIntent = new Intent(Audio147075_PlaylistManager.getActionPrefix()
				+ Audio147075_PlaylistManager.ACTION_LOAD, null, context,
				Audio147075_PlaylistManager.class);
		serviceIntent.putExtra(Audio147075_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAge > 0), so
		// the file is used whatever its timestamp; leaving the extra out would instead apply the
		// one-day default.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
    }

    public Audio147075_PlaylistManager() {
        super("Audio147075_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast sent later finds this
		// manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // During SAVING the loader is the save loader, because savePlaylist stores it here, so it
        // is not cancelled; any other running or pending loader is marked cancelled, and the
        // expander is cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new name, and the value survives the service.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if(null != preferences) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (null != preferencesEditor) {
				preferencesEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell a load, expand, save or cancel failure
	 * apart; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) intent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with an
     * error broadcast; an IOException ends the same way after printing the trace.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Starts true so every path that does not reach the success steps falls into the error
        // branch below.
        boolean error = true;
        if(null != playlist && null != filename && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);

            // Save the playlist
            Playlist.PlaylistLoader saveLoader = loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // The save loader is also stored in the loader field, which lets onDestroy tell a save
            // apart from a load and leave it running.
            try {
                saveLoader.save(this, filename);
                // SAVED is written before the PLAYLIST_SAVED broadcast, so a receiver that calls
                // readStatus sees the finished state.
                updateStatus(PlaylistStatus.SAVED);
                error = false;

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(error)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
	 * an unknown action or a null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

        if(null != intent)
        {
            String action = intent.getAction();

            if ((getActionPrefix() + ACTION_LOAD).equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends with ERROR_LOADING at once, without the cancel
                // check.
                if(null != filename && !"".equals(filename))
                {
                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The service flag, a cancelled loader and a cancelled expander each count as a
                // cancel. For example, a cancel during open makes loadPlaylist return null with
                // status still LOADING, and this test turns that into CANCELLED_LOADING rather
                // than a not-loaded broadcast.
                if(!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver of PLAYLIST_LOADED can
                            // call getLoadedPlaylist and find the playlist whose id it was sent.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING) so receivers can tell why.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
            {
                // Expansion works on the static loadedPlaylist; if none is set, it ends with
                // ERROR_EXPANDING and a broadcast without a playlist id.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist playlistToExpand = getLoadedPlaylist();
                String playlistId = null;
                if(null != playlistToExpand)
                {
                    playlistId = playlistToExpand.id;

                    // Each missing resource-id extra reads as 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test and then ends as ERROR_SAVING inside savePlaylist.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(!cancelled)
                    {
                        // Expand the playlist
                        playlist = expandPlaylist(playlistToExpand, filesResourceId, titlesResourceId, descriptionsResourceId, typesResourceId);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    // Only the expander's own cancel is checked at this point; a cancel that
                    // arrives during expansion gives CANCELLED_EXPANDING.
                    if(null == expander || !expander.isCancelled())
                    {
                        if(playlist != null)
                        {
                            // Order: status EXPANDED, AudioService notified, loadedPlaylist
                            // replaced, broadcast sent, then the optional save, which moves status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            updateStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if(playlist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);

                                if(save)
                                {
                                    savePlaylist(playlist, filename);
                                }
                            }
                        }
                        else
                        {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action))
            {
                // Set before reading loadedPlaylist; when it is null, savePlaylist turns this into
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action))
            {
                // Done in onStartCommand()
            }
        }
    }

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed file. The reason is
	 * recorded in status, except for a cancel, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Stays null on every path except a fresh, readable file.
		Playlist playlist = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if(null != loader) {
			try {
				// Taken before open, so the age is measured from when the request was handled.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// With maxAge 0 the test is skipped. With the one-day default of 86,400,000
					// ms, a file stamped 25 hours ago has age 90,000,000 and is STALE; a timestamp
					// in the future gives a negative age and is STALE as well.
					if(maxAge > 0L && (age < 0 || age > maxAge))
					{
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if(loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Builds a new playlist with the current id and name from four string arrays taken from
	 * resources; it returns null when the playlist or the resources are null or when build returns
	 * null. The expander is stored in the field so that a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResourceId,
			int titlesResourceId, int descriptionsResourceId, int typesResourceId) {

		Playlist expandedPlaylist = null;

		Resources resources = null;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] types;

		if(null != playlist) {

			resources = getResources();

			if (null != resources) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (null != expander) {
					files = resources.getStringArray(filesResourceId);
					titles = resources.getStringArray(titlesResourceId);
					descriptions = resources.getStringArray(descriptionsResourceId);
					types = resources.getStringArray(typesResourceId);

					// Set up the expander
					expander.description = playlist.description;
					// The expander copies the current playlist's header fields;
					// the tracks come from the resource arrays through expand().
					expander.author = playlist.author;
					expander.imageUrl = playlist.imageUrl;
					expander.link = playlist.link;

					// Expand the playlist
					Playlist expanderPlaylist = expander.expand(files, titles, descriptions, types)
							.build();
					if(null != expanderPlaylist) {
						expandedPlaylist = expanderPlaylist;
					}
				}
			}
		}

		return expandedPlaylist;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so LOAD is the prefix followed
	 * by action.LOAD; senders and receivers must join them the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app601131.Audio147075.PlaylistManager.";
	}

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "broadcast.ERROR";

	private static final String ACTION_LOAD = "action.LOAD";
	static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	static final String ACTION_CANCEL = "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app601131.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	/**
	 * Applies only when a LOAD intent has no max-age extra; createLoadIntent always puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file shared by updateStatus and readStatus; it holds only the status name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app601131.Audio147075.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been written. valueOf throws IllegalArgumentException if
     * the stored string no longer names a PlaylistStatus constant.
     */
    static final PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

	/**
	 * True while a load or an expansion is in progress, as last persisted.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING is reported by isLoadingOrExpanding, isSavingOrExpanding and isExpanding alike.
		return
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
	}

    static final boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return
                status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Set by successful LOAD and EXPAND jobs; may be null before either has run.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL acts while an earlier intent is
	 * still in onHandleIntent. The intent is still passed to super and queued, and the CANCEL
	 * branch of onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction()))
		{
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
