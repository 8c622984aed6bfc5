/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent action, and reports each outcome as a local broadcast. Every
 * status change is stored both in memory and in a SharedPreferences file, so other components can
 * poll it through readStatus and the is… helpers without binding to the service. The static
 * sharedPlaylist holds the last loaded or expanded playlist, and EXPAND and SAVE work on it, so a
 * LOAD or setSharedPlaylist has to come first. CANCEL is caught in onStartCommand on the main
 * thread. There it flags the cancelled field, the current loader and the current expander, and
 * onHandleIntent checks those flags after each long step. The status is set before the matching
 * broadcast is sent, so the status extra and the stored preference agree.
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

public class Podcast22039_PlaylistManager extends IntentService
{
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile. No method here clears it, so later LOAD and EXPAND jobs in the same instance also
	 * end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The current expansion job, kept so that onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance for as long as the process lives. It is
	 * replaced after each successful load or expansion.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * In-memory copy of the last value given to setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or saver for the current job. loadPlaylist and savePlaylist replace it, so a
	 * cancel marks whichever job ran last.
	 */
	private volatile Playlist.PlaylistLoader storage;

	public Podcast22039_PlaylistManager()
	{
		super("Podcast22039_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
	 * check, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
				"com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.LOAD",
				null, context, Podcast22039_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null for cancelled, failed, stale or missing files and leaves the reason in status.
	 * Only a FRESH result returns a playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMs)
	{
		this.storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (this.storage != null)
		{
			try
			{
				// The time is taken before open(), so the time spent opening the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				this.storage.open(this, fileName);

				// A cancelled or failed load returns null with ERROR_LOADING; the caller replaces
				// it with CANCELLED_LOADING on a cancel.
				if ((this.storage.isCancelled()) || (this.storage.hasFailed()))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with maxAgeInMs = 86,400,000 (one day) and a save made two days ago,
				// age is 172,800,000, which is more than the maximum, so the result is STALE. A
				// timestamp in the future gives a negative age, which is also STALE.
				long age = now - this.storage.timestamp;

				// A positive maximum age marks older (or future-dated) saves as stale
				if ((maxAgeInMs > 0L) && ((age < 0L) || (age > maxAgeInMs)))
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					playlist = this.storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent checks for a
					// cancel, so it can get a playlist that is never broadcast as loaded.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file maps to NOT_FOUND rather than ERROR_LOADING, and null is
				// returned.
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
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when
	 * nothing is stored. Enum valueOf throws IllegalArgumentException if the stored string is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context
				.getSharedPreferences(
						"com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager",
						0);
		if (sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared prefix for every broadcast action this service sends, for example the prefix followed
	 * by "broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE jobs operate on.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. Success sets SAVED and sends
	 * PLAYLIST_SAVED with the file name. Bad arguments or an IOException from save() fall through
	 * to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);

			if (this.storage != null)
			{
				try
				{
					this.storage.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra(
							"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
							fileName);
					this.broadcastManager.sendBroadcast(intent);
					// This return keeps a successful save from reaching the error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager",
				0);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always included. FILENAME and PLAYLIST_ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS",
				this.status.name());

		if (fileName != null)
		{
			intent.putExtra(
					"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
					fileName);
		}

		if (playlistID != null)
		{
			intent.putExtra(
					"com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every send path uses this manager, so broadcasting relies on onCreate having run first.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is still running is cancelled unless a save is in progress, so a save in
		// progress is allowed to run on.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null)
				&& ((this.storage.isRunning()) || (this.storage.isPending())))
		{
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((this.expander != null)
				&& ((this.expander.isRunning()) || (this.expander.isPending())))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.LOAD"
					.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent
						.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0, which disables the staleness check.
				long maxAgeInMillis = intent.getLongExtra(
						"com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty file name ends the job with ERROR_LOADING and an ERROR broadcast
				// without touching storage.
				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);

				// A cancel wins even after a successful load: the playlist is dropped and
				// CANCELLED_LOADING is reported.
				if ((this.cancelled)
						|| ((this.storage != null) && (this.storage.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The shared reference is set before the broadcast goes out, so receivers
						// can call getSharedPlaylist right away.
						sharedPlaylist = playlist;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
										fileName);
						broadcastIntent
								.putExtra(
										"com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}

				// Receivers learn why from the status extra: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(this.getActionPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra(
						"com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS",
						status.name());
				broadcastIntent
						.putExtra(
								"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
								fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				// EXPANDING is stored before any check, so a missing shared playlist still passes
				// through this state before ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;

				if (playlist != null)
				{
					String playlistID = playlist.id;
					Playlist expanded = null;
					// Each of the four array resource ids defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent
							.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME");
					// !"".equals(null) is true, so a null file name with the flag set still
					// selects a save, which savePlaylist then reports as ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName))
							&& (intent
									.getBooleanExtra(
											"com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					// A cancel that arrived before this job started stops it before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// The expander starts from the shared playlist's id and name,
								// copies its description, author, image URL and link, and builds
								// tracks from four string arrays read from resources.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null)
								{
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									expander.description = playlist.description;

									expander.author = playlist.author;

									expander.imageUrl = playlist.imageUrl;

									expander.link = playlist.link;

									expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand() returns, because a CANCEL can mark the expander while
					// it runs.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The listener is given the expanded playlist; the shared
							// reference switches to the expanded one just below.
							AudioService.onPlaylistExpanded(expanded);

							if (expanded != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(this.getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory("android.intent.category.DEFAULT");
								sharedPlaylist = expanded;
								broadcastIntent
										.putExtra(
												"com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID",
												expanded.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs only after EXPANDED is stored and broadcast, so its
							// SAVING and SAVED statuses replace EXPANDED.
							if (saveAfterExpanding)
							{
								this.savePlaylist(expanded, fileName);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					// No shared playlist has been loaded or set, so the error carries neither a
					// file name nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever sharedPlaylist holds. A null playlist or a missing or empty name
				// ends as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(sharedPlaylist, intent.getStringExtra(
						"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, whereas onHandleIntent handles intents one by one on the worker
	 * thread. This lets a CANCEL take effect during a running job instead of waiting in the queue
	 * behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null)
				&& ("com.mivorio.dev278432.app601131.Podcast22039.PlaylistManager.action.CANCEL".equals(intent
						.getAction())))
		{
			this.cancelled = true;

			// assume whatever is running to be cancelled
			if (this.storage != null)
			{
				// The loader's state is set directly, which makes storage.isCancelled() true when
				// onHandleIntent checks it after loading.
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed to super and queued, and onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
