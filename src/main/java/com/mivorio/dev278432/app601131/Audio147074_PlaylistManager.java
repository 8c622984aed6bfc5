/*
 * Runs playlist work as an IntentService, handling LOAD, EXPAND and SAVE intents one at a time on
 * its worker thread and reporting each outcome through local broadcasts. Every step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so the static
 * isLoading/isSaving/isExpanding helpers can read progress from any component that has a Context.
 * The loaded or expanded playlist is kept in a static field that getCurrentPlaylist and
 * setCurrentPlaylist share with callers, and EXPAND and SAVE both work from it. A CANCEL intent is
 * caught in onStartCommand, which sets a flag and cancels the active loader or expander, and the
 * worker checks these after the current job returns.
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

public class Audio147074_PlaylistManager extends IntentService
{
	//	----------------------------------------------------------------------
	// Properties

	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand; read by the LOAD and EXPAND branches to turn a
	 * finished job into a cancelled one.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist stays available after the service stops itself when its intent queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;

	
	//	----------------------------------------------------------------------
	// Constructor

	public Audio147074_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio147074_PlaylistManager");
	}
	
	
	//	----------------------------------------------------------------------
	// Public helper methods

	static Intent createLoadIntent(Context context, String filename)
	{
		// The action must equal the LOAD string tested in onHandleIntent, and the explicit class
		// sends it to this service.
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.action.LOAD",null, context, Audio147074_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",filename);
		// A max age of 0 turns the age check off in loadPlaylist. Without this extra the default
		// is one day.
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	
	//	----------------------------------------------------------------------
	// private methods

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null on cancellation, failure, a stale file or an exception, and sets a matching
		// status in each case except cancellation, which onHandleIntent then reports as
		// CANCELLED_LOADING.
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The age is measured from before open. For example, with a one-day limit of
				// 86,400,000 ms, a timestamp 90,000,000 ms old gives fileAge 90,000,000, which
				// exceeds the limit and returns STALE; a timestamp in the future gives a negative
				// age and is also stale.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// Stop if the loading was cancelled or failed
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if (playlistFile.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long fileAge = now - playlistFile.timestamp;
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))  // Age only checked if maxAgeMillisecs is greater than zero
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent stores it in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from preferences rather than the instance field, so it works without a
	 * running service. valueOf accepts only names of PlaylistStatus constants, which are what
	 * setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name reports ERROR_SAVING straight away; broadcastError leaves out the
		// FILENAME extra when it is null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Storing the loader in playlistFile while status is SAVING makes onDestroy leave this
		// save alone instead of cancelling it.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returns early so the error status and broadcast below are reached only when save
				// throws IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy. commit writes synchronously, so getStatus sees
	 * the new value before this method returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the STATUS extra, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS",status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers compare the persisted status, so a status left behind by a job that was
	 * interrupted still counts.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//	----------------------------------------------------------------------
	// IntentService methods

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled, since IntentService calls onHandleIntent only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stops an unfinished load by writing the loader's state directly, but never while a save
		// is in progress.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
			
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
				// Absent extra means one day. createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename,maxAge);
				
				// Cancellation is checked before the result, so a playlist that finished loading
				// is still dropped with CANCELLED_LOADING if a cancel arrived. An expander left
				// over from an earlier EXPAND is checked as well.
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
   					// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
   					// ERROR_LOADING, so receivers can tell why nothing was loaded.
   					final Intent broadcast = new Intent();
   					broadcast.setAction("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
   					broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS", status.name());
   					broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
   					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Expansion rebuilds the shared current playlist; with none loaded it ends in
				// ERROR_EXPANDING with no ids.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;

					// Each extra is a string-array resource id, and the four arrays are passed in
					// order to expand.
					int filesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty name. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals(filename)) &&
																	intent.getBooleanExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
			                // Kept in a field so a CANCEL in onStartCommand or onDestroy can
			                // cancel it while expand runs.
			                this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the old playlist's link, author, description and image so
								// the rebuilt playlist keeps them.
								expander.link = oldPlaylist.link;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								
								newPlaylist = expander.expand(filenames,titles,descriptions,trackTypes).build();
							}
						}
					}

					// A cancel that arrived during expand wins over a built playlist, which is
					// then discarded.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null)
						{
   							final Intent broadcast = new Intent();
   							broadcast.setAction("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
   							currentPlaylist = newPlaylist;
   							broadcast.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID",newPlaylist.id);
   							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist,filename);
						}
						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			}
			else if ("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel requests are handled in onStartCommand
			}
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread even while the worker is busy, so cancellation
		// takes effect here. The intent is still queued by super and is ignored when the worker
		// reaches it.
		if ((intent != null) && ("com.mivorio.dev278432.app601131.Audio147074.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}				
			
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
