/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load opens a stored file, checks its age
 * and, if it is fresh, reads it into the shared static current playlist. An expand builds a new
 * playlist from four string-array resources plus the current playlist's details, and can chain
 * into a save. Each step writes a PlaylistStatus to a volatile field and to private shared
 * preferences, so other components can poll it through readStatus, while a cancel intent is caught
 * on the main thread to flag the running loader or expander.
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

public class Podcast21692_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so it outlives a single service instance and is reachable through the static
	 * accessors; it is replaced after a successful load or expand and is read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus also mirrors each value to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a cancel request on the main thread and polled by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and expander in use are held in fields so that cancel handling and onDestroy on
	 * the main thread can reach work running on the worker thread; savePlaylist reuses the loader
	 * field too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Podcast21692_PlaylistManager()
	{
		super("Podcast21692_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds an explicit load intent with a max age of zero, which loadPlaylist treats as no age
	 * limit, so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Podcast21692_PlaylistManager.ACTION_LOAD, null, context, Podcast21692_PlaylistManager.class);
		intent.putExtra(Podcast21692_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast21692_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The preferences file is named after the action prefix without its trailing dot, and
		// commit() writes synchronously, so a readStatus call made right afterwards sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") )
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Error broadcasts carry the current status name, which tells receivers which phase failed;
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that is already running; the cancel intent is still passed to super and
		// later reaches onHandleIntent, which ignores it.
		if ( intent != null && Podcast21692_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a load or expansion that is still pending or
		// running is cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The system can redeliver a null intent when it restarts the service; there is nothing to
		// do then.
		if ( intent == null )
		{
			return;
		}
		
		String action = intent.getAction();
		if ( ACTION_LOAD.equals(action) )
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ( filename == null || "".equals(filename) )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loadPlaylist returns and wins over its result, so
				// a cancelled run reports CANCELLED_LOADING even if a playlist was read.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if ( playlist == null )
				{
					// Reached for a stale, missing or unreadable file; the broadcast carries
					// whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}
				else if ( playlist != null )
				{
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, and this broadcast carries
					// no status extra.
					currentPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
		}
		else if ( ACTION_EXPAND.equals(action) )
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion copies the current playlist's id, name, author, description, image and
			// link, so it fails at once when no playlist has been loaded or set.
			final Playlist playlist = currentPlaylist;
			final boolean canExpand = ( playlist != null );
			if ( ! canExpand )
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				final String playlistId = playlist.id;
				// All four resource ids must be supplied; a missing one defaults to 0, which is
				// not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a non-empty filename; a null filename
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = ( ! "".equals(filename) ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if ( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					Resources res = playlist != null ? getResources() : null;
					if ( res != null )
					{
						// The expander is stored in the field before expand runs, so a cancel
						// arriving mid-expansion can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if ( expander != null )
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackType = res.getStringArray(typesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
			                expander.imageUrl = playlist.imageUrl;
			                expander.link = playlist.link;
							expandedPlaylist = expander.expand(files, titles, descs, trackType).build();
						}
					}
				}
				// Cancellation during expand or build wins over any result.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if ( expandedPlaylist != null )
				{
					// On success the expanded playlist goes to AudioService first, then replaces
					// the shared playlist and is announced, and only after that is it saved if
					// asked, so a failed save leaves the expansion in place.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if ( expandedPlaylist != null )
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					if ( savePlaylist )
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if ( ACTION_SAVE.equals(action) )
		{
			// Saves whichever playlist is current; when there is none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if ( ACTION_CANCEL.equals(action) )
		{
		}
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader fails or is
	 * cancelled. The status is set to match, or stays LOADING when the loader is cancelled
	 * without an exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// The new loader is published in the field before open, so a cancel request can mark it
		// CANCELLED while the file is read.
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		if ( loader != null )
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// a positive maxAge marks older (or future-dated) files as stale
					long age = now - loader.timestamp;
					// With maxAge of one day (86,400,000 ms), a file stamped 90,000,000 ms ago is
					// stale, and so is one stamped 1,000 ms in the future (age -1,000); with
					// maxAge 0 both are read.
					if ( maxAge <= 0 || age >= 0 && age <= maxAge )
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before the worker broadcasts
						// it as loaded.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if ( loader.hasFailed() )
				{
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			finally
			{
				// Overrides the status only when an exception was caught or the loader failed.
				if ( errorStatus != PlaylistStatus.UNKNOWN )
				{
					setStatus(errorStatus);
				}
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename fails before any loader is created.
		if ( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces the field, so onDestroy sees it while the status is SAVING and
		// leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bcastIntent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
