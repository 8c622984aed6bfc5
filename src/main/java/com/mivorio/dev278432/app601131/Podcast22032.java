/*
 * Shows one podcast's episode list and drives playback, downloads, sharing and ringtone export for
 * its items. onCreate builds the playlist from resource arrays, or asks
 * Podcast22032_PlaylistManager to load or expand it and waits for that service's local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers four receivers; onStop saves,
 * cancels, unbinds and unregisters them in turn. The service connection callbacks, receivers and
 * CacheStatusTask all share the playlist, audioService and audioCacheService fields, keeping list
 * rows, cache entries and the service's playlist in step. Context-menu and option actions mostly
 * become intents to those services.
 */
package com.mivorio.dev278432.app601131;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast22032 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so it is shared by every instance of this screen. When false, showContextMenu leaves
	 * out the download and download-and-play entries but still offers cancel, stream and the
	 * playback entries.
	 */
	private static boolean allowDownload = true;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and both share
	 * paths pass it to AppUtils.getAppName for their fallback text.
	 */
	int themeIndex = -1;
	/**
	 * Each receiver field is null while unregistered: onStart creates and registers one only when
	 * its field is null, and onStop unregisters it and nulls the field, so a receiver is never
	 * registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the toolbar's light swatch; onToolbarSwatchReady ignores -1, so the previous colour is
	 * kept when no swatch was found.
	 */
	private int swatchColor;


	/**
	 * storageType 1, 2 or 3 picks ringtone, notification or alarm and also serves as the
	 * permission request code, so onRequestPermissionsResult can map the answer back to a type.
	 * The pending fields keep type and track across the asynchronous dialog and permission prompt,
	 * and each path that ends the request sets both back to -1.
	 */
	private void requestSaveToStorage(int storageType, int index)
	{
		pendingStorageType = storageType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission to access the external storage has not yet been granted.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display a dialog with rationale.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					// showPermissionDialog routes both buttons to this listener, so which tells OK
					// apart from Cancel.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The request code is pendingStorageType, which holds the storageType
							// given to this call.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request permission to access the external storage.
								ActivityCompat.requestPermissions(Podcast22032.this, new String[]
										{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingStorageType);
								break;
							}

							// The negative button drops the request, so a later permission or
							// settings result cannot replay it.
							default:
								pendingStorageType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Dismissing the dialog with Back or an outside tap drops the request the same way
				// as Cancel.
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingStorageType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancel);
			}
			else
			{
				// Request permission from the user. The result of the request is handled in
				// onRequestPermissionsResult(...)
				ActivityCompat.requestPermissions(this, new String[]
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, storageType);
			}
			// Nothing is saved yet; once the user answers, onRequestPermissionsResult calls
			// setRingtone with pendingTrackIndex.
			return;
		}

		// Must be okay to save to external storage.

		switch (storageType)
		{
			// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; these are
			// the three types getRingtoneTypeName accepts without throwing.
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			// Any other storage type does nothing here, but the pending state is still cleared
			// below.
			default:
				break;
		}
		// The direct path has finished its request, so the pending state is cleared to stop
		// onActivityResult from starting it again.
		pendingStorageType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Registered in onStart for the two SetRingtoneService result actions, RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Builds the PendingIntent that starts AudioService's PLAY action for one track, with player
	 * type 2, the playlist id when a playlist is given, the manager's action prefix and a
	 * non-empty title. It also carries a second PendingIntent that asks the playlist manager to
	 * load Podcast22032_playlist.json. With flags 0, Android reuses an existing PendingIntent
	 * whose request code and intent match, extras included, so the load intent takes a fresh
	 * RequestCodes.next() code and callers should pass a fresh requestCode as well.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String label, int requestCode)
	{
		Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22032_PlaylistManager.getActionPrefix());
		if (label != null && !label.isEmpty())
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", label);

		Intent loadIntent = Podcast22032_PlaylistManager.createLoadIntent(context, "Podcast22032_playlist.json");
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}


	private int flagsA = -536870913;
	private int flagsB = -536870913;

	/**
	 * Builds the share text for one item: the title, then a parenthesised list of whichever of
	 * album, artist and formatted publication date are non-empty, then a space and the item's uri.
	 * Example: title "Ep 1", album "Show", artist "Ann" and no date give "Ep 1 (Show, Ann) "
	 * followed by the uri. With no title only the uri is used, and a null item gives an empty
	 * description. The result always passes through the listening_to format string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.pubDate;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (year != null && year.length() > 0);
				// The parenthesis is opened only when at least one detail exists, so a bare title
				// gets no empty "()".
				if (hasAlbum || hasArtist || hasDate)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
							name += ", " + artist;
						if (hasDate)
						{
							// pubDate is parsed by DateParser and formatted as an abbreviated date
							// in the device locale; the same formatting is used in all three
							// branches.
							Date date = DateParser.parse(year);
							name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasDate)
						{
							Date date = DateParser.parse(year);
							name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date date = DateParser.parse(year);
						name += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}
				// name started as a non-empty title and has only been appended to, so this always
				// adds the space before the uri.
				if (name.length() > 0)
					name += " ";

				description = name + item.uri;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}


	/**
	 * A single Toast is reused by setRepeatMode, so repeated taps replace its text instead of
	 * queueing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Handles the playlist manager's local broadcasts. LOADED and EXPANDED adopt the manager's
	 * current playlist, force repeat to OFF, apply getShuffleMode, sync the audio service and
	 * refresh the list. NOT_LOADED falls back to expanding from resources, and an expansion error
	 * ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because afterwards the field points at the
				// new list. True when the bound service has no playlist or is on the same playlist
				// as the one being replaced.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Podcast22032_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList so the adopted playlist already carries the
					// service's current index and player state when rows are drawn.
					syncServicePlaylist(playlist);

					refreshList();
					// Only the load path saves here; expandPlaylist asks the manager to save after
					// expanding, so EXPANDED does not save again.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilding the menu lets onPrepareOptionsMenu recompute whether
					// goto_current_track is visible for the new playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager could not supply a saved list, so the list is rebuilt from the
				// resource arrays; expandPlaylist also shows refresh progress until EXPANDED or
				// ERROR arrives.
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Podcast22032_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException on any other non-null name.
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only expansion shows refresh progress, so only its failure has to hide
						// it; save and load errors leave the UI as it is.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	// Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist p)
	{
		// Without a bound service or a playlist nothing is synced. If the service has no playlist,
		// p is handed over directly below.
		if (audioService != null && p != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				if (!audioServicePlaylist.matches(playlist))
				{
					// The service is playing some other playlist, so it is left alone and
					// setPlaylist below is skipped.
					if (!audioServicePlaylist.isSamePlaylist(p))
						return;

					// The service playlist's index is trusted only while it still points at the
					// item the service reports as current. Otherwise p is searched, first by item
					// and then by uri. Example: the service is on episode X at index 3 and the new
					// list has one more episode at the top, so indexOf finds X at 4.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// Find it a different way.
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = p.indexOf(item);
							if (currentIndex == -1)
								currentIndex = p.indexOfUri(item.uri);
						}
						else
							currentIndex = -1;
					}

					// An index of -1 or out of range is not applied, and p keeps the current index
					// it already had.
					if (p.isValidIndex(currentIndex))
					{
						p.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's state so rows and showContextMenu, which reads
				// playlist.playerState, see the live state.
				p.playerState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = 2;
		}
	}


	/**
	 * Reconciles cache entries for this playlist's items with the files on disk and with the audio
	 * service's live state, off the main thread. doInBackground returns whether any entry changed,
	 * and onPostExecute then redraws the rows. startCacheStatusTask runs it after each service
	 * connection and after a cache file is reported loaded.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The cache service is read into a local once, so onStop setting the field to null
			// cannot affect this run.
			boolean changed = false;
			// Read the shared field once so onStop clearing it cannot affect this worker run.
			final AudioCacheService audioCacheService = Podcast22032.this.audioCacheService;

			// onWifi, from NetworkState.isStorageAvailable, gates every file check: while it is
			// false no cached file counts as present. queueAllowed, from NetworkState.canDownload,
			// gates resuming queued downloads.
			if (playlist != null && audioCacheService != null)
			{
				boolean onWifi = NetworkState.isStorageAvailable();
				boolean queueAllowed = NetworkState.canDownload();
				if (audioService != null)
				{
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead of the service's current item, and no live state is written in the
					// loop.
					boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (wasPlaying ? audioService.getCurrentItem() : AudioItem.empty());

					// isCancelled is checked on each pass, so onStop's cancel(true) ends a long
					// scan between items.
					for (int i = 0, c = playlist.size(); !isCancelled() && i < c; i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentIndex = item.isSameTrack(currentItem);

							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A downloaded entry whose file cannot be confirmed loses its pin.
								// An entry in DOWNLOADED state without the flag is pinned when its
								// file exists and reset to NONE when it does not, and both
								// outcomes count as a change.
								if (cacheItem.downloaded)
								{
									boolean fileExists = false;
									if (onWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachedFilePath(cacheItem.fileName))).exists())
									{
										fileExists = true;
									}

									if (!fileExists)
									{
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (onWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachedFilePath(cacheItem.fileName))).exists())
									{
										fileExists = true;
									}

									if (fileExists)
									{
										// File already exists and is downloaded.
										audioCacheService.setPinned(uri, true);
									}
									else
									{
										// File has disappeared.
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries resume downloading only when downloads are
								// allowed, and never for live streams or items that are not
								// downloadable.
								if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Resume download.
										audioCacheService.download(item.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!(wasPlaying && isCurrentIndex))
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's status is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Other service states
							// leave it unchanged. This runs whether or not the uri was in the
							// cache.
							if (wasPlaying && isCurrentIndex)
							{
								// This is the current item and playlist.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file-versus-entry checks run and no
					// playing state is touched.
					for (int i = 0, c = playlist.size(); !isCancelled() && i < c; i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = false;
									if (onWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachedFilePath(cacheItem.fileName))).exists())
									{
										fileExists = true;
									}

									if (!fileExists)
									{
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (onWifi && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getCachedFilePath(cacheItem.fileName))).exists())
									{
										fileExists = true;
									}

									if (fileExists)
									{
										// File already exists and is downloaded.
										audioCacheService.setPinned(uri, true);
									}
									else
									{
										// File has disappeared.
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			// True when at least one cache entry was pinned, unpinned or had its status set.
			return (changed);
		}


		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the main thread; a cancelled run or one that changed nothing leaves the list
			// untouched.
			if (!isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; the track info callbacks rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from EXTRA_AUTO_PLAY_TRACK; -1 means none. Whichever of onServiceConnected or
	 * refreshList runs first with a playlist and a service plays it once and sets it back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shared by the storage-permission and write-settings flows; -1 in either field means no
	 * ringtone request is pending.
	 */
	private int pendingStorageType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Sets up the list, restores saved dialog and refresh state, then gets the playlist one of
	 * three ways: by asking the manager to load it when the track arrays are expandable, by
	 * building it at once from resource arrays, or by waiting for a load the manager already has
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast22032_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; a recreated activity resolves it again since the field
		// starts at -1.
		if (themeIndex == -1)
			themeIndex = AppUtils.getAppNameResId(this);

		// Track info is shown or still being fetched.
		boolean trackInfoPending;
		// pendingItem surviving in the bundle means a track info fetch was running, so it counts
		// as pending even if the dialog was not yet showing.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_TRACK_INFO_ITEM);
			if (pendingItem != null)
				trackInfoPending = true;

			trackTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			// Puts the restored status text back into the title view right away.
			if (statusText != null)
				setStatusText(statusText);

			refreshInProgress = savedInstanceState.getBoolean(SAVED_REFRESH_INPROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh creation, so a configuration change does not
		// auto-play the same track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		playFirstOnConnect = (false);

		// If the manager is not already loading, expandable track arrays are loaded from the saved
		// file. The one-day maximum age is replaced by 0 while the track info dialog is showing or
		// pending.
		if (!Podcast22032_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22032_track_types, R.array.Podcast22032_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? CACHE_EXPIRY_TIME_MILLISECS : 0L);
			}
			else
			{
				// Initialize immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Podcast22032/podcast_playlist_601131_278432_22032";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast22032_track_files, R.array.Podcast22032_track_titles,
						R.array.Podcast22032_track_descriptions, R.array.Podcast22032_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22032_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// A load is already running, for example after recreation, so its broadcast will
			// deliver the playlist; on a fresh start the refresh flags are recomputed, and on
			// recreation they come from the bundle.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22032_track_types, R.array.Podcast22032_track_files);
			}
			if (Podcast22032_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// Keeps the display rotation seen at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Cancels any running track info fetch and forgets its item so no result is applied to this
	 * destroyed instance; the service reference is dropped as well.
	 */
	@Override
	protected void onDestroy()
	{
		if (runningTask != null)
		{
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}


	/**
	 * True only with a bound service whose playlist is the same playlist as the one shown here.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	/**
	 * Handles AudioService broadcasts, ignoring all of them unless the service is playing this
	 * screen's playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and
	 * time text, and ERROR shows the message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is null after onStop, so position updates are dropped until it is set
				// again.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. STATUS_CHANGE redraws rows, DELETED toasts when the
	 * deleted uri belongs to this playlist, LOADED re-runs the cache status task, and ERROR toasts
	 * any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1)
				{
					Toast.makeText(Podcast22032.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				// Only the two cache files this screen uses count: the shared one and this
				// podcast's own, both named in onStart and cacheConnection.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast22032_cache.dat")))
				{
					startCacheStatusTask();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast22032.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Each pause saves the scroll position and the playlist's player state and index, and clears
	 * the config-change flag set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListIndex();

		retainedForConfigChange = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the keys onCreate reads back. The track info scroll offset is read from the live
	 * dialog view only while the dialog is showing; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(SAVED_TRACK_INFO_ITEM, pendingItem);
		outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// track info dialog
			View svMain = trackInfoView.findViewById(R.id.scrollview);
			if (svMain != null)
			{
				trackInfoScrollY = svMain.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(SAVED_REFRESH_INPROGRESS, refreshInProgress);
		outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22032_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Asks the static ParentChecker whether a parent screen can be reached, passing "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainedForConfigChange;

	/**
	 * For expandable playlists, onRestart follows the manager's persisted status: EXPANDED
	 * triggers a new expansion, SAVED reloads with the one-day maximum age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refreshOnRestart();
			PlaylistStatus status = Podcast22032_PlaylistManager.readStatus(Podcast22032.this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(CACHE_EXPIRY_TIME_MILLISECS);
		}
	}


	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds AudioService at most once, guarded by boundAudio and startRequested. It also starts
	 * AudioCacheService, so it keeps running after onStop unbinds, and binds to it. If the cache
	 * service is still bound, its files are reloaded in the same order cacheConnection uses.
	 * Finally it registers the four local receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!boundAudio && !startRequested)
		{
			startRequested = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed; audioConnection.onServiceConnected
			// then syncs the playlist.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// The shared cache file is merged first, then this podcast's file is made current.
			audioCacheService.loadAndMerge("audio_cache.dat");

			audioCacheService.setCurrent("Podcast22032_cache.dat");
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the cache
	 * task and unbinds both services. The adapter drops its cache tracker and the cache save is
	 * requested before audioCacheService is set to null, so both still see the live reference.
	 * Receivers are unregistered last.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast22032_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (boundAudio)
		{
			unbindService(audioConnection);
			boundAudio = false;
			startRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheTracker(null);

		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so setStatusText looks them up again, and position broadcasts are
		// ignored until the seek bar is set again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}


	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
		if (lightColor != -1)
		{
			swatchColor = lightColor;
		}
	}


	/**
	 * Handles the transport buttons. Play hands this playlist to the service and plays from its
	 * current index, or 0 without a playlist. Pause and stop go to the service. Previous and next
	 * go to the service only while it plays this playlist; otherwise they move the list's own
	 * selection.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22032");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// Not playing this list, so only the selected track moves and the rows are
					// redrawn.
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
				// from the playlist's mode or from OFF when none is known.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}


	/**
	 * Supplies the shuffle mode that onCreate, expandPlaylist and the playlist receiver give every
	 * playlist they build or adopt.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (mode);
	}


	/**
	 * Applies the mode to the service and the playlist, and persists its name under REPEAT_MODE
	 * with a synchronous commit. The message shows in the shared toast; the options-menu callers
	 * pass null, which shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; changing one loses that value across
	 * recreation.
	 */
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private String statusText;
	private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String SAVED_REFRESH_INPROGRESS = "StartProgressWhenActionReady";
	private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Text shown in the track info dialog, set by setTrackInfo or the metadata callback and read
	 * in onPrepareDialog; an empty or null field hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	/**
	 * Item whose track info is being fetched; it is set before the progress dialog opens and
	 * cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask runningTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; that stream skips the fetch next
	 * time.
	 */
	volatile String lastBadHtml;

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * One day.
	 */
	private static final long CACHE_EXPIRY_TIME_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * True when the track arrays name entries that need expanding; refresh and save work runs only
	 * then.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnConnect;

	boolean showingTrackInfo;

	/**
	 * Lowercases "Podcast", giving "podcast_event".
	 */
	private static String buildEventName()
	{
		return ("Podcast".toLowerCase() + "_event");
	}


	/**
	 * True for a non-null uri other than the remembered failing one; null is never new. Example:
	 * with lastBadHtml set to uri A, A gives false and B gives true.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}


	/**
	 * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
	 * info dialog, scrolled to the top. Posting through the handler lets task callbacks call it.
	 * The analytics label depends on whether the uri differs from the remembered failing one.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		runningTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_TRACK_INFO_ID);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}


	/**
	 * With real stream metadata, the title becomes the item title, a blank line and the song title
	 * (when there is one), and the server text is five lines: status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
			shoutcast = (getString((metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))) + lineSeparator +
					(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)) + lineSeparator +
					(getString(R.string.metadata_peak_listeners, metadata.peakListeners)) + lineSeparator +
					(getString(R.string.metadata_max_listeners, metadata.maxListeners)) + lineSeparator +
					(getString(R.string.metadata_bitrate, metadata.bitrate));
		}
		else
		{
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}


	/**
	 * On connect, if the service has no tracks it is given this playlist. If it already plays the
	 * same playlist, this screen adopts the service's instance so both share one current index and
	 * state. Then it runs the cache status task and plays autoPlayTrack, or the first track when
	 * playFirstOnConnect is set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder, and the service instance comes from its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			boundAudio = true;

			if (playlist != null && audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist == null || playingPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if (playlist.isSamePlaylist(playingPlaylist))
				{
					playlist = playingPlaylist;

					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playingPlaylist);
				}

				startCacheStatusTask();

				// An explicit auto-play track wins over playFirstOnConnect, and both are reset so
				// the start happens once per connection request.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			boundAudio = false;
		}
	};

	/**
	 * On connect, merges the shared cache file and makes this podcast's file current, keeps
	 * autoplay on when the service plays this playlist, gives the adapter the cache as its tracker
	 * and reconciles entries with CacheStatusTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.loadAndMerge("audio_cache.dat");

			audioCacheService.setCurrent("Podcast22032_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setAutoPlay(true);

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheTracker(audioCacheService);

			startCacheStatusTask();
		}

		// The adapter stops reading the cache on disconnect; the audioCacheService field itself is
		// cleared only in onStop.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheTracker(null);
		}
	};


	/**
	 * Makes index current, looks the item up through the adapter and, when both item and service
	 * exist, starts PLAY at that index. A non-negative saved progress from the cache becomes
	 * SEEK_TO, so the track resumes where it stopped. If the service is not bound yet, it is bound
	 * with the same intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0)
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
			}
			startService(playIntent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			if (!boundAudio)
			{
				startRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	private CacheSource cacheSource;
	private boolean cacheBound;
	/**
	 * True from the moment the cache bind is requested until onStop, so onStart does not bind
	 * twice while a connection is pending.
	 */
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;


	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Refresh menu item, or null when the menu removed it or is not built yet.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean refreshNeeded;
	/**
	 * The playlist travels through the manager's static setCurrentPlaylist, which must be set
	 * before the SAVE intent starts the service; the result arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.action.SAVE", null, this, Podcast22032_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22032_playlist.json");

		Podcast22032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	/**
	 * When the menu item does not exist yet, refreshInProgress records the request and
	 * onCreateOptionsMenu shows the progress once the menu is built.
	 */
	private void showRefreshProgress()
	{
		// Without the menu item yet, the progress is shown once the menu is created.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}


	/**
	 * Also clears any recorded request, so a menu built later does not start the progress again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}


	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissal
	 * goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener
			cancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	private View trackInfoView;

	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int PROGRESS_TRACK_INFO_ID = 3;

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
	 * preferences, along with the player state name and current index; refreshList scrolls back to
	 * listIndex.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist and cache
	 * tracker. It then restores the saved scroll position and runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22032));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheTracker(audioCacheService);
				}
			}
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Example: autoPlayTrack 2 while the service is paused on another playlist plays track
			// 2; while it plays this list nothing restarts. Either way the request is consumed.
			if (autoPlayTrack >= 0)
			{
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or paused on another
				// playlist. Playback already running on this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a play-first request nothing more runs, and playFirstOnConnect is left
				// unchanged.
				if (!playFirstOnConnect)
					return;

				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
					playTrack(0);
			}
			playFirstOnConnect = false;
		}
	}


	/**
	 * Since API 23, changing system sounds needs the write-settings grant checked with
	 * Settings.System.canWrite; earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return (result);
	}


	/**
	 * Managed dialogs are created once per id and cached until removeDialog, which is why the
	 * progress dialog is removed after each fetch. Closing the info dialog by OK or by cancel
	 * clears showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog
						.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}


			case PROGRESS_TRACK_INFO_ID:
			{
				final ProgressDialog mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.getting_track_info));
				mProgressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets its item;
				// with no running task it does nothing.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (runningTask != null)
						{
							runningTask.cancel(true);
							runningTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_TRACK_INFO_ID);
						}
					}
				});

				return mProgressDialog;
			}

			default:
				break;
		}


		return super.onCreateDialog(id);
	}


	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides its heading,
	 * line and text when the value is empty. For the progress dialog it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position the dialog had before.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it happens after the dialog lays out its content;
						// earlier it would have no height to scroll within.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns once the description is shown; the description is the last
						// section, so nothing is skipped.
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == PROGRESS_TRACK_INFO_ID)
		{
			// pendingItem is copied so the callbacks keep their item even after the field is
			// cleared. Live streams use ShoutcastInfoTask, assets use AssetTrackInfoTask and all
			// other items use UrlTrackInfoTask.
			final AudioItem pending = pendingItem;
			if (pending != null)
			{
				// Live streams get server metadata through ShoutcastInfoTask. A stream that
				// failed before skips the fetch and shows plain info.
				if (pending.type.isLiveStream())
				{
					if (isNewBadHtml(pending.uri))
					{
						pendingItem = pending;
						TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamMetadata metadata)
							{
								// Remember a stream whose status page gave nothing, so it is not queried again.
								if (metadata == null || metadata == StreamMetadata.empty())
									lastBadHtml = pending.uri;
								showTrackInfo(pending, metadata);
							}
						};
						ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(metadataListener);
						runningTask = metadataTask;
						metadataTask.execute(new String[] { pending.uri });
						return;
					}
					// This stream failed before, so plain info is shown with empty metadata and no
					// fetch.
					showTrackInfo(pending, StreamMetadata.empty());
					return;
				}

				pendingItem = pending;
				MetadataCallback infoListener = new MetadataCallback()
				{
					@Override
					public void onMetadata(TrackMetadata info)
					{
						runningTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_TRACK_INFO_ID);

						// A missing or empty fetched title falls back to the item's title; a null
						// result empties album, artist and year, hiding those sections.
						trackTitle = (info != null && info.title != null && info.title.length() > 0 ? info.title : pending.title);
						trackAlbum = (info != null ? info.album : "");
						trackArtist = (info != null ? info.artist : "");
						trackYear = (info != null ? info.year : "");
						trackShoutcast = "";
						trackDescription = pending.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO_ID);
					}
				};

				if (pending.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
					runningTask = assetTask;
					try
					{
						String uri = pending.uri;
						String folder = (playlist != null) ? playlist.assetFolder : null;
						// Assets sit under the playlist's asset folder when it is non-empty.
						// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
						String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						runningTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(PROGRESS_TRACK_INFO_ID);
									setTrackInfo(pending, StreamMetadata.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}
							});
						}
						return;
					}
				}

				UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(infoListener);
				runningTask = remoteTask;
				remoteTask.execute(new String[] { pending.uri });
				return;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// and the case is logged to analytics.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_TRACK_INFO_ID);
					}
				});
			}
			Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
		}
	}


	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that the device has a phone. Each failure
	 * toasts and stops. Otherwise the item, its asset folder and the type go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			// There is no sdcard on this device, or sdcard is not available to application.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index))
			item = playlist.getItem(index);
		else
			item = null;

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as having a phone.
		boolean hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	/**
	 * Context-menu group ids pick the action and the menu item id carries the list position; 5 and
	 * 7 to 10 are not assigned here.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_STREAM = 14;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_REWIND = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position that showContextMenu added; -1 means the item is not
		// one of this screen's entries.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int id = item.getGroupId();
		boolean playStarted = false;

		// Setting pendingItem before showDialog matters: onPrepareDialog reads it to start the
		// fetch.
		if (id == AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(PROGRESS_TRACK_INFO_ID);
				}
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE)
		{
			// Acts only when ringtoneEnabled is set. The write-settings grant is requested first,
			// and the storage permission follows from onActivityResult.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					requestSaveToStorage(1, index);
				else
					requestWriteSettings(1, index);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION)
		{
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestSaveToStorage(2, index);
				else
					requestWriteSettings(2, index);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_ALARM)
		{
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestSaveToStorage(3, index);
				else
					requestWriteSettings(3, index);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_SHARE)
		{
			if (contextShareEnabled)
			{
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// A null item has already been handled above, so the description comes
						// from describeItem with this item.
						String description = describeItem(audioItem);
						if (description.length() == 0)
						{
							description = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (sendIntent != null)
					startActivity(sendIntent);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// A fresh request code keeps each play PendingIntent separate, so its extras
					// are not reused from an earlier one.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = createPlayIntent(this, playlist, index, audioItem.title, requestCode);
					if (playIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return (true);
					}

					// A bound cache service downloads directly with autoplay; otherwise a DOWNLOAD
					// intent starts the service with the same uri and play intent.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true, playIntent);
					}
					else
					{
						// Add item to cache.
						Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
						startService(cacheIntent);
					}
					playStarted = true;
				}
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false);
					}
					else
					{
						// Add item to cache.
						Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD)
		{
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_STREAM || id == AUDIO_CONTEXT_MENU_GROUP_ID_PLAY)
		{
			playTrack(index);
			playStarted = true;
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE)
		{
			// Pause and stop act only on the item the service is currently on in this playlist;
			// other rows do nothing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 2;
				audioService.setAutoPlay(true);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_STOP)
		{
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 2;
				audioService.setAutoPlay(true);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_REWIND)
		{
			// The playing item seeks to 0 and resets its stored progress; any other item only has
			// its stored progress reset, which needs the cache service.
			if (audioService != null && playlist != null)
			{
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
					rewound = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getItemUri(index), 0);
					rewound = true;
				}

				if (rewound)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (id == AUDIO_CONTEXT_MENU_GROUP_ID_DELETE)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(audioItem.uri);
					}
					else
					{
						// Delete item from cache.
						Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Only play and download-and-play are reported as Play events.
		if (playStarted)
		{
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22032");
		}

		return (true);
	}


	/**
	 * OK opens the system Manage Write Settings screen for this package with request code 50, and
	 * onActivityResult continues from there; Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(final int storageType, int index)
	{
		// Request permission to change system settings.

		pendingStorageType = storageType;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						pendingStorageType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				pendingStorageType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}


	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return (getString(stringId));
	}


	/**
	 * Shows share as an action when enabled and removes it otherwise. Refresh is kept only when
	 * refreshNeeded, and a refresh requested before the menu existed shows its progress now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}


	/**
	 * goto_current_track is visible only while the service plays this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (wasPlaying && index != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Items left unhandled here, including both shuffle items, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Opens the episode screen at the playing index, passing the playlist through the
			// manager's static holder; otherwise it toasts no_current_track.
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();

					if (wasPlaying && index != -1)
					{
						Intent activityIntent = new Intent(this, Podcast22032_Episode.class);
						activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activityIntent.putExtra(EXTRA_TRACK_INDEX, index);

						Podcast22032_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(activityIntent);
						handled = true;
					}
				}

				if (!handled)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			// The repeat items pass a null message, so no toast appears, and they do nothing
			// without a playlist.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.preferences:
			{
				Intent activityIntent = new Intent(this, PodcastPreferences.class);
				startActivity(activityIntent);
				handled = true;
				break;
			}

			// Prefers the service's now-playing text plus the current uri, skipping the
			// placeholder no_track text. Otherwise it describes the list's current item, and as a
			// last resort names the app.
			case R.id.share:
			{
				String description = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (description.length() > 0)
							description += " ";
						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			// Saves the scroll position first so refreshList can restore it when the expanded list
			// arrives.
			case R.id.refresh:
			{
				saveListIndex();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22032");
				Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
				handled = true;
				break;
			}
			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return (handled);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * The manager loads the saved file and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when
	 * it cannot, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long expiryTimeMillisecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.action.LOAD", null, this, Podcast22032_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22032_playlist.json");

		loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillisecs);

		startService(loadIntent);
	}


	/**
	 * Sets an expander-built playlist with this podcast's cache key, modes and owner class as the
	 * manager's current playlist. It then sends EXPAND with the four resource array ids and asks
	 * for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and refresh
	 * progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22032.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast22032_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Podcast22032/podcast_playlist_601131_278432_22032";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22032_Episode";
		Podcast22032_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22032_track_files);
		expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22032_track_titles);
		expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22032_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22032_track_types);
		expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22032_playlist.json");
		expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}


	/**
	 * Negative positions are ignored. Otherwise the episode screen opens at that position after
	 * any interstitial ad, and the playlist is handed over through the manager's static holder.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		Intent activityIntent = new Intent(this, Podcast22032_Episode.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.putExtra(EXTRA_TRACK_INDEX, position);

		Podcast22032_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, activityIntent));
	}

	private CacheStatusTask cacheTask;

	/**
	 * Each call starts a new task and replaces the field, so onStop cancels only the most recent
	 * one.
	 */
	private void startCacheStatusTask()
	{
		cacheTask = new CacheStatusTask();
		if (cacheTask != null)
			cacheTask.execute();
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
	 * on first use and again after onStop clears it.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private AudioService audioService;


	private boolean boundAudio = false;
	private boolean startRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean contextShareEnabled = true;

	private Playlist playlist;


	/**
	 * True while the blinker has made the current time view invisible.
	 */
	private boolean shareActionEnabled = true;
	// True while the current time view is hidden by the blinker.
	private boolean currentTimeHidden = false;
	/**
	 * Each run flips the time view between visible and invisible; without the view, the flag is
	 * left as it is.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (currentTimeHidden)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});
	/**
	 * Updates the seek bar and time text from the service, and posts itself again every 1000 ms
	 * only while playing. A position of -1 shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};


	/**
	 * Builds the long-press menu for a valid row. Without a cache service only share is offered.
	 * Uncached remote downloadable items get download, cancel and stream entries chosen by cache
	 * state. Other items get play, pause, stop and delete chosen from the playlist's player state.
	 * Both branches offer rewind when there is a position or saved progress to reset.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (allowDownload)
					{
						String uri = item.uri;
						CacheItem.CacheState state = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE);
						// Download is offered unless the entry is queued, downloading, downloaded
						// or playing; download-and-play is also left out while streaming.
						boolean downloadNeeded = (audioCacheService != null && (state != CacheItem.CacheState.QUEUED && state !=
								CacheItem.CacheState.DOWNLOADING && state !=
								CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING));

						if (downloadNeeded)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					String uri = item.uri;
					// Cancel appears only while the entry is actively downloading.
					boolean cancelNeeded = (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
					if (cancelNeeded)
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

					String itemUri = item.uri;
					CacheItem.CacheState cacheState = (audioCacheService != null ? audioCacheService.getStatus(itemUri) : CacheItem.CacheState.NONE);
					// Streaming is offered unless the entry is already streaming, downloading,
					// downloaded or playing.
					boolean streamNeeded = (audioCacheService != null && (cacheState != CacheItem.CacheState.STREAMING &&
							cacheState != CacheItem.CacheState.DOWNLOADING && cacheState !=
							CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING));
					if (streamNeeded)
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_STREAM, position, 0, R.string.audio_context_menu_stream);

					boolean isCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean canPause = (isCurrentPlaylist && playlist.isCurrentIndex(position));

					if (canPause && audioService.isPlaying())
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);

					// Stop, and rewind when the position is past 0, apply only to the service's
					// current item while it is playing or paused; other rows get rewind when saved
					// progress exists.
					if (canPause && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);

						boolean allowRewind = (audioService != null && audioService.getCurrentPosition() > 0);
						if (allowRewind)
						{
							menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean canPause = (isCurrentPlaylist && playlist.isCurrentIndex(position));
					// This branch uses the state copied into the playlist by syncServicePlaylist,
					// not a live query of the service; play is hidden only for the current item
					// while it is Playing.
					AudioService.PlayerState state = playlist.playerState;
					boolean playNeeded = (!canPause || state != AudioService.PlayerState.Playing);
					if (playNeeded)
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);

					if (canPause)
					{
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
							menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);

						if (state != AudioService.PlayerState.Stopped)
							menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);

						boolean allowRewind = (audioService != null && audioService.getCurrentPosition() > 0);
						if (allowRewind)
						{
							menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items with a cached copy.
					boolean deleteNeeded = (item != null && audioCacheService.isCached(item.uri));
					if (deleteNeeded)
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}

			if (contextShareEnabled)
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Request codes 1 to 3 are the storage types sent by requestSaveToStorage. A grant runs
	 * setRingtone for the remembered track, and a denial does nothing. The pending state is
	 * cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingStorageType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the write-settings screen does not say whether access was granted, so it is
	 * checked again. If granted with a request pending, the flow continues to the storage
	 * permission step; if not, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the write settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingStorageType != -1 && pendingTrackIndex != -1)
				{
					requestSaveToStorage(pendingStorageType, pendingTrackIndex);
				}
			}
			else
			{
				pendingStorageType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
