/*
 * Shows a podcast episode list built from resource arrays and connects it to an audio player
 * service and an audio cache service. Each row offers play, stream, download, rewind, delete,
 * share and ringtone actions. onCreate either builds the playlist from resources or asks the
 * playlist manager service to load or expand it. Replies come back as local broadcasts, and
 * PlaylistManagerReceiver swaps in the new list, syncs it with the player and redraws the
 * RecyclerView. The two ServiceConnections fill audioService and audioCacheService, after which
 * SyncCacheTask reconciles cache states off the main thread. onStart binds and registers; onStop
 * saves, cancels, unbinds and unregisters in a fixed order.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

/**
 * Implements the adapter's row-click and context-menu callbacks, so PlaylistAdapter routes each
 * row tap and long press back into onItemClick and showContextMenu here.
 */
public class Podcast21687
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the legacy showDialog API: onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills or starts it on every showDialog call until removeDialog discards it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance shares it; while true, showContextMenu offers Download and
	 * Download-and-play for streamable items that aren't cached yet.
	 */
	private static boolean contextDownloadEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be navigated to.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	/**
	 * Set by playerConnection once the bind completes and cleared in onDestroy; until then it is
	 * null, which is why nearly every use below checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBound is true between onServiceConnected and unbinding; audioCacheStarted is set
	 * as soon as onStart starts and binds the cache service, so a second onStart before the
	 * connection arrives doesn't start and bind it again.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started SyncCacheTask; onStop cancels it.
	 */
	private SyncCacheTask syncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text onPrepareDialog puts into the track info dialog; they are
	 * saved in onSaveInstanceState and read back in onCreate so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog shows; it is saved with the
	 * instance state, and a non-null value makes onCreate treat the restart as a data refresh.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status page gave no metadata; isNewBadHtml compares
	 * against it so the same stream isn't fetched again, and volatile makes a write from any
	 * thread visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager has to load,
	 * expand and save, rather than one built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the player service are
	 * present; onCreate sets it false.
	 */
	private boolean pendingAutoStart;
	/**
	 * Set while the activity hands over a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshing means refresh progress is wanted but the menu item wasn't there to show it;
	 * onCreateOptionsMenu picks it up. needRefreshAction decides whether the Refresh menu item is
	 * kept at all.
	 */
	private boolean refreshing;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it, and
	 * onPrepareDialog leaves the dialog alone when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter; broadcasts from the playlist manager replace the whole
	 * object, and it can be the very instance the player service holds.
	 */
	private Playlist playlist;
	private CacheSource cachedItems;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * -1 means not set yet; onCreate fills it from AppUtils.getAppNameResId, and it is later
	 * passed to AppUtils.getAppName for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * A ringtone request kept across permission dialogs: code 1 ringtone, 2 notification, 3 alarm,
	 * plus the track index; both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	/**
	 * One toast is reused, so quick repeat-mode taps replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	private int unsetIndex = -536870913;
	private int unsetPosition = -536870913;
	/**
	 * playerBindRequested is set when bindService is called and stays set until onStop unbinds, so
	 * onStart and playTrack don't bind a second time while the connection is still pending.
	 */
	private boolean playerConnected = false;
	private boolean playerBindRequested = false;
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped by blinkHandler on each run to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run their dialog and view work on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and the service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the player connects, this either adopts the service's playlist if it has the same
	 * identity, or hands the local playlist to a service that has none. It then starts a cache
	 * sync and any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void
		onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; if that reference yields null, the
			// null check below skips all playlist work.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			playerConnected = true;

			if ((playlist != null)
			 && (audioService != null))
			{
				Playlist audio_played = audioService.getPlaylist();

				if ((audio_played != null)
				 && (audio_played.size() != 0))
				{
					// When the service is playing some other, non-empty playlist, nothing is
					// handed over, so that playlist keeps playing.
					if (playlist.isSamePlaylist(audio_played))
					{
						// Adopting the service's own object means index and player state changes
						// made by the service show up directly in this list.
						playlist = audio_played;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(audio_played);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				startSyncTask();

				// An explicit auto-play track wins over pendingAutoStart; both are cleared so
				// refreshAdapter won't start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoStart = false;
				}
				else if (pendingAutoStart)
				{
					playTrack(0);

					pendingAutoStart = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void
		onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; the audioService reference itself is cleared in
			// onDestroy.
			playerConnected = false;
		}
	};

	/**
	 * When the cache service connects, this loads its data files, hands it to the adapter as the
	 * cache tracker and starts a sync. On disconnect it detaches the tracker.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void
		onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			audioCacheBound = true;

			// Merges the shared cache file and then switches to this screen's own file; onStart
			// repeats this pair when the service is already bound.
			audioCacheService.loadAndMerge("audio_cache.dat");
			// customise the cache filename
			audioCacheService.setCurrent("Podcast21687_cache.dat");

			// If the player is already on this playlist, autoplay is switched on for it.
			if ((audioService != null)
			 && (playlist != null)
			 && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}

			// With the tracker set, rows can show each item's cache state.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCacheTracker(audioCacheService);
			}

			// A sync may already have been started by playerConnection; AsyncTask.execute runs
			// tasks one after another on the default serial executor, so the two runs don't
			// overlap.
			startSyncTask();
		}

		@Override
		public final void
		onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// Clears cachedItems, the cached CacheSource.
			cachedItems = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCacheTracker(null);
			}
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible; nothing happens before the
	 * view has been looked up.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable()
	{
		@Override
		public final void
		run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself after one second only while the
	 * player reports isPlaying. A pause or stop therefore ends the loop until something posts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void
		run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// A position of -1 means the player has none; the bar gets -1 and the text
					// shows 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast21687.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds a PendingIntent that tells AudioService to play track index of the given playlist.
	 * Extras carry the player type, playlist id, manager action prefix and an optional title, plus
	 * a nested PendingIntent that reloads the playlist JSON first. The onContextItemSelected
	 * download-and-play path hands it to the cache service to fire after the download.
	 */
	static PendingIntent
	createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int request_code)
	{
		Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		}

		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast21687_PlaylistManager.getActionPrefix());

		// A null or empty title is left out, so the service receives no TITLE extra at all.
		if ((title != null)
		 && !title.isEmpty())
		{
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
		}

		// the player reloads the playlist through this intent before it starts
		Intent loadPlaylistIntent = Podcast21687_PlaylistManager.createLoadIntent(context, "Podcast21687_playlist.json");

		// The nested intent uses a code from RequestCodes.next() rather than a fixed one, because
		// getService with flags 0 hands back an existing PendingIntent, with its old extras, when
		// the intent and request code match.
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));

		// For the same reason the caller supplies request_code; onContextItemSelected takes it
		// from RequestCodes.next() for each request, so each track keeps its own TRACK_INDEX
		// extra.
		return PendingIntent.getService(context, request_code, playIntent, 0);
	}

	/**
	 * Builds share text as title, an optional part in parentheses with album, artist and date,
	 * then the URI, all passed into the listening_to string. For example, title Ep 1 with only an
	 * artist Ann and a URI u gives Ep 1 (Ann) u. An item without a title falls back to its URI,
	 * and a null item passes an empty string.
	 */
	private String
	buildTrackLabel(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if ((item.title != null)
			 && (item.title.length() > 0))
			{
				text = item.title;

				// Each part counts only when it is non-null and non-empty; the parentheses are
				// added only if at least one part is present.
				boolean has_album = ((item.album != null) && (item.album.length() > 0));
				boolean has_artist = ((item.artist != null) && (item.artist.length() > 0));
				boolean has_date = ((item.pubDate != null) && (item.pubDate.length() > 0));

				if (has_album || has_artist || has_date)
				{
					text += " (";

					if (has_album)
					{
						text += item.album;

						if (has_artist)
						{
							text += ", " + item.artist;
						}

						if (has_date)
						{
							// pubDate is parsed with DateParser and shown as an abbreviated date
							// without a time, according to the device locale.
							Date date = DateParser.parse(item.pubDate);

							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (has_artist)
					{
						text += item.artist;

						if (has_date)
						{
							Date date = DateParser.parse(item.pubDate);

							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (has_date)
					{
						Date date = DateParser.parse(item.pubDate);

						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					text += ")";
				}

				// Title is non-empty on this branch, so a space always separates the label from
				// the URI.
				if (text.length() > 0)
				{
					text += " ";
				}

				text += item.uri;
			}
			else if ((item.uri != null)
			      && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request and, if the storage write permission is missing, either explains it in a
	 * confirm dialog first or asks for it right away. The answer comes back in
	 * onRequestPermissionsResult under the same request code. With the permission already granted
	 * it maps codes 1, 2 and 3 to the three ringtone types and clears the pending request.
	 */
	private void
	requestRingtonePermission(int request_code, int index)
	{
		pendingRequestCode = request_code;
		pendingRequestIndex = index;

		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void
						onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingRequestCode is read when the button is clicked, so it
									// still holds the code stored above unless another request
									// replaced it meanwhile.
									ActivityCompat.requestPermissions(Podcast21687.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}
								default:
								{
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void
						onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
						}
					});
				// Returns with the pending fields still set, so onRequestPermissionsResult knows
				// which track to use.
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				request_code);
			return;
		}

		switch (request_code)
		{
			case 1:
			{
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}

		// Cleared after the direct path; an unknown code does nothing and still clears.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing max_age_millis as
	 * the age limit. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void
	startPlaylistLoad(long max_age_millis)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.LOAD", null,
			this, Podcast21687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21687_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
		startService(intent);
	}

	/**
	 * Called from a track info listener; it clears the task fields at once and posts the dialog
	 * work to the main handler, where the progress dialog is removed, the fields are filled and
	 * the info dialog is shown.
	 */
	private void
	showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void
				run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					String category = (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");

					Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", category);
				}
			});
		}
	}

	/**
	 * Applies the mode to the player and the local playlist and stores it by enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file. A non-empty message is shown in the
	 * shared toast; the menu paths pass null and show nothing.
	 */
	private void
	setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}

		if ((message != null)
		 && (message.length() > 0))
		{
			if ((message != null) && (message.length() > 0))
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Fills the track info fields for a live stream. With metadata, the song title is appended to
	 * the item title after a blank line, and a five-line status block is built: online or offline,
	 * current and unique listeners, peak, maximum, bitrate. Artist, album and year are emptied so
	 * onPrepareDialog hides those sections.
	 */
	private void
	setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;

		// Metadata that is the same reference as StreamMetadata.empty() is treated like null: only
		// the item title and no status block.
		if ((metadata != null)
		 && (metadata != StreamMetadata.empty()))
		{
			String line_feed = System.getProperty("line.separator");

			trackInfoTitle = (metadata.getSongTitle().length() > 0)
				? item.title + line_feed + line_feed + metadata.getSongTitle()
				: item.title;

			shoutcast = getString((metadata.streamStatus != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
				+ line_feed
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ line_feed
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ line_feed
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ line_feed
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same handler serves OK and Cancel, telling them apart by the button argument; back or a
	 * tap outside goes to cancelHandler instead.
	 */
	private void
	showConfirmDialog(String message,
		DialogInterface.OnClickListener handler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * True only with a bound cache service and a non-empty path whose cached file exists on disk;
	 * SyncCacheTask calls this from its background thread.
	 */
	private boolean
	fileExists(String path)
	{
		return (audioCacheService != null)
		    && (path != null)
		    && (path.length() > 0)
		    && new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * True when the URI differs from the last stream that gave no metadata; a null URI gives
	 * false, so no network fetch is tried for it.
	 */
	private boolean
	isNewBadHtml(String uri)
	{
		return ((uri != null)
		     && !uri.equals(lastBadHtml));
	}

	/**
	 * Stores the request and offers to open the system write-settings screen for this package
	 * under request code 50; onActivityResult continues from there with the stored code and index.
	 */
	private void
	requestWriteSettingsPermission(int request_code, int index)
	{
		pendingRequestCode = request_code;
		pendingRequestIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void
				onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void
				onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	// hands the newly loaded playlist to the player, keeping its current track where possible
	private void
	syncPlaylistWithService(Playlist new_playlist)
	{
		// Nothing happens without a connected player or a new playlist.
		if ((audioService != null)
		 && (new_playlist != null))
		{
			Playlist same_playlist = audioService.getPlaylist();

			if (same_playlist != null)
			{
				Playlist.prepare();

				// When the service's list matches the old local one, the index fix-up below is
				// skipped and only the player state is copied. Otherwise the new list must be the
				// same playlist as the service's, or the service is left alone.
				if (!same_playlist.matches(playlist))
				{
					if (!same_playlist.isSamePlaylist(new_playlist))
					{
						return;
					}

					// Starts from the service's own index; if that doesn't point at the track
					// actually playing, the playing item is looked up in the new list by item and
					// then by URI. For example, if the service says index 3 but its item now sits
					// at index 5 in the refreshed list, index becomes 5.
					int index = same_playlist.getCurrentIndex();

					if ((index == -1)
					 || !AudioItem.areSameTrack(same_playlist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current_item = audioService.getCurrentItem();

						if (current_item != null)
						{
							index = new_playlist.indexOf(current_item);

							if (index == -1)
							{
								index = new_playlist.indexOfUri(current_item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (new_playlist.isValidIndex(index))
					{
						new_playlist.setCurrentIndex(index);
					}
				}

				// Copies the player state so rows drawn from the playlist show the right play or
				// pause state.
				new_playlist.playerState = audioService.getState();
			}

			// Handed over even when the service had no playlist before.
			audioService.setPlaylist(new_playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and writes it into track_title, looking the view up
	 * lazily; playTrack and onStop drop the cached view so the next call looks it up again.
	 */
	private void
	setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks index as current, then if the adapter has an item there, hands the playlist to the
	 * player and sends a play intent for that index. A saved position from the cache is added as
	 * SEEK_TO. The service is started before binding, so it keeps running after this screen
	 * unbinds. Without an item or a player, only the current index changes.
	 */
	private void
	playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if ((item != null)
		 && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				int seek_position = audioCacheService.getProgress(item.uri);

				// A negative result means no saved position; 0 is still passed, so the track
				// starts from the beginning.
				if (seek_position >= 0)
				{
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seek_position);
				}
			}

			startService(intent);

			trackTitleView = null;

			// Binds only when not yet connected; the connection callback then adopts or hands over
			// the playlist.
			if (!playerConnected)
			{
				playerBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
	 * item, the item isn't a live stream, and a ringtone isn't being set on a device without a
	 * phone radio. Each failure shows a toast and returns. Otherwise SetRingtoneService gets the
	 * item, asset folder and type, and reports back through SetRingtoneReceiver.
	 */
	private void
	setAsRingtone(int index, int ringtone_type)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audio_item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audio_item != null)
				{
					if (audio_item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone_type)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// without a telephony manager the device is treated as a phone
					boolean cellular = true;

					TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

					if (manager != null)
					{
						cellular = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					}

					// Notification and alarm sounds are still allowed on devices without a phone
					// radio; only TYPE_RINGTONE is refused there.
					if (!cellular && (ringtone_type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audio_item);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtone_type);

					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone_type)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value;
	 * setAsRingtone, its only caller, receives just those three types.
	 */
	private String
	getRingtoneTypeName(int ringtone_type)
	{
		int type_name_id;

		switch (ringtone_type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				type_name_id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				type_name_id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				type_name_id = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtone_type);
			}
		}

		return getString(type_name_id);
	}

	private static String
	getEventName()
	{
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Builds a playlist shell with the same cache key but no tracks, stores it as the manager's
	 * current playlist and sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING.
	 * The refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void
	refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast21687_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.cacheKey = "Podcast21687/podcast_playlist_601131_278432_21687";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		// Repeat mode starts OFF on every rebuild, as in onCreate and PlaylistManagerReceiver.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21687_Episode";

		Podcast21687_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast21687_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast21687_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast21687_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast21687_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21687_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or otherwise pushes the current playlist and cache tracker
	 * into it. It then scrolls to the saved row and handles any pending auto-play. A pending track
	 * plays only if the player is stopped, or paused on another playlist, so playback already
	 * running isn't interrupted.
	 */
	private void
	refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
				R.layout.podcast_list_row_podcast21687));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setCacheTracker(audioCacheService);
				}
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			// listIndex is the first fully visible row written by savePreferences; 0 when nothing
			// is saved.
			int list_index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(list_index);
			}
		}

		if ((playlist != null)
		 && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean is_in_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());

				// For example, with the player paused on this same playlist nothing starts, but
				// autoPlayTrack is still reset to -1.
				if (audioService.isStopped()
				 || (audioService.isPaused() && !is_in_this_playlist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoStart)
				{
					return;
				}

				boolean is_in_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
				 || (audioService.isPaused() && !is_in_this_playlist))
				{
					playTrack(0);
				}
			}

			pendingAutoStart = false;
		}
	}

	/**
	 * shuffle_mode starts as SEQUENTIAL, so that is the result; the playlist and service fallbacks
	 * apply only when it is null.
	 */
	private Playlist.ShuffleMode
	getShuffleMode()
	{
		Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffle_mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle_mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, and when there is a
	 * playlist also its player state name and current index, in this activity's private
	 * preferences. Nothing is written before the layout manager exists.
	 */
	private void
	savePreferences()
	{
		if (layoutManager != null)
		{
			int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (list_index == RecyclerView.NO_POSITION)
			{
				list_index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", list_index);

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
	 * Looks up time_current lazily and caches it for later calls.
	 */
	private void
	setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * True when the player's playlist is the same playlist as this screen's; prev/next and
	 * AudioServiceReceiver use it to decide whether the player is theirs to steer.
	 */
	private boolean
	isPlayingThisPlaylist()
	{
		return ((audioService != null)
		     && (playlist != null)
		     && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * From Android 6.0 the app needs the user's write-settings grant; below that level the
	 * permission is granted at install, so true is returned.
	 */
	private boolean
	canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Expanding the refresh action view shows the progress. If onCreateOptionsMenu hasn't supplied
	 * the item yet, refreshing is set instead, and that method calls back here once the item
	 * exists. refreshing is also saved as StartProgressWhenActionReady.
	 */
	private void
	showRefreshProgress()
	{
		boolean start_when_ready;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start_when_ready = false;
		}
		else
		{
			// the menu item isn't there yet, start the progress once it is
			start_when_ready = true;
		}

		refreshing = start_when_ready;
	}

	/**
	 * Collapses the action view if present and drops any pending start.
	 */
	private void
	hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshing = false;
	}

	/**
	 * Each call makes a new task; AsyncTask.execute queues them on the default serial executor, so
	 * runs happen one after another.
	 */
	private void
	startSyncTask()
	{
		syncTask = new SyncCacheTask();

		if (syncTask != null)
		{
			syncTask.execute();
		}
	}

	/**
	 * Puts the local playlist into the manager's static slot before sending SAVE, because the
	 * intent carries only the file name.
	 */
	private void
	savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.action.SAVE", null,
			this, Podcast21687_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21687_playlist.json");
		Podcast21687_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after any interstitial ad. The playlist travels
	 * through the manager's static slot, not the intent, and FLAG_ACTIVITY_CLEAR_TOP reuses an
	 * episode screen already on the back stack. Negative positions such as NO_POSITION are
	 * ignored.
	 */
	@Override
	public final void
	onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast21687_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);

		Podcast21687_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
	}

	/**
	 * Fills a row's context menu. Each entry's group id is Menu.NONE plus an action code and its
	 * item id is the track index, which onContextItemSelected decodes. Codes are 4 share, 11
	 * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
	 * 18 rewind, 19 delete. Streamable uncached items take the first branch; cached, local or
	 * non-downloadable items take the second.
	 */
	@Override
	public final void
	showContextMenu(ContextMenu menu, int index)
	{
		if ((playlist == null)
		 || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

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
			if ((item != null)
			 && item.isDownloadable()
			 && !item.isLocalFile()
			 && !audioCacheService.isCached(item.uri))
			{
				// streamable item that hasn't been downloaded
				if (contextDownloadEnabled)
				{
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);

					// Download entries appear only when the item isn't queued, downloading,
					// downloaded or playing; download-and-play is also hidden while it streams.
					if ((state != CacheItem.CacheState.QUEUED)
					 && (state != CacheItem.CacheState.DOWNLOADING)
					 && (state != CacheItem.CacheState.DOWNLOADED)
					 && (state != CacheItem.CacheState.PLAYING))
					{
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
						{
							menu.add(Menu.NONE + 11, index, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(Menu.NONE + 12, index, 0, R.string.audio_context_menu_download);
					}
				}

				if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(Menu.NONE + 13, index, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState stream_state = audioCacheService.getStatus(item.uri);

				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				if ((stream_state != CacheItem.CacheState.STREAMING)
				 && (stream_state != CacheItem.CacheState.DOWNLOADING)
				 && (stream_state != CacheItem.CacheState.DOWNLOADED)
				 && (stream_state != CacheItem.CacheState.PLAYING))
				{
					menu.add(Menu.NONE + 14, index, 0, R.string.audio_context_menu_stream);
				}

				// An item is current only when the player holds this same playlist and the index
				// is its current one.
				boolean this_item_is_current = (audioService != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);

				if (this_item_is_current && audioService.isPlaying())
				{
					menu.add(Menu.NONE + 16, index, 0, R.string.audio_context_menu_pause);
				}

				if (this_item_is_current
				 && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(Menu.NONE + 17, index, 0, R.string.audio_context_menu_stop);

					if ((audioService != null)
					 && (audioService.getCurrentPosition() > 0))
					{
						menu.add(Menu.NONE + 18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(Menu.NONE + 18, index, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean this_item_is_current = (audioService != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
				// This branch reads the state copied into the playlist by syncPlaylistWithService,
				// not the live player state.
				AudioService.PlayerState state = playlist.playerState;

				if (!this_item_is_current
				 || (state != AudioService.PlayerState.Playing))
				{
					menu.add(Menu.NONE + 15, index, 0, R.string.audio_context_menu_play);
				}

				if (this_item_is_current)
				{
					if ((state == AudioService.PlayerState.Playing)
					 || (state == AudioService.PlayerState.Preparing))
					{
						menu.add(Menu.NONE + 16, index, 0, R.string.audio_context_menu_pause);
					}

					// Stop appears for any state other than Stopped, Paused included.
					if (state != AudioService.PlayerState.Stopped)
					{
						menu.add(Menu.NONE + 17, index, 0, R.string.audio_context_menu_stop);
					}

					if ((audioService != null)
					 && (audioService.getCurrentPosition() > 0))
					{
						menu.add(Menu.NONE + 18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(Menu.NONE + 18, index, 0, R.string.audio_context_menu_rewind);
				}

				if ((item != null) && audioCacheService.isCached(item.uri))
				{
					menu.add(Menu.NONE + 19, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added even when the cache service isn't bound.
		if (shareMenuEnabled)
		{
			menu.add(Menu.NONE + 4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String
	getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21687_activity_title);
	}

	@Override
	protected String
	getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean
	getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[]
	getParentClassNamesArray()
	{
		// Parent screens are listed in the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean
	isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean
	isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean
	isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission; if the grant is now present, the stored request moves on
		// to the storage permission step, otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1)
				 && (pendingRequestIndex != -1))
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void
	onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play hands the playlist to the player and starts at its
	 * current index, or 0 without a playlist. Prev and next are sent to the player only when it is
	 * on this playlist; otherwise they move the local current index and redraw, so the highlight
	 * moves without playback.
	 */
	@Override
	public void
	onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track_number = (playlist != null) ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", track_number);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

					startService(intent);

					String event = getEventName();
					String category = getActivityTitleForAnalytics();

					Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21687");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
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
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode cycle_mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode cycle_mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode
				// counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode cycle_mode = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;

				switch (cycle_mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean
	onContextItemSelected(MenuItem item)
	{
		// the track index is stored as the item id, the action as the group id
		int index = item.getItemId();

		// -1 marks an item not made by showContextMenu, so it goes to the superclass.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int code = item.getGroupId();

		// Group 6 opens track info; gettingTrackInfoItem has to be set before showDialog, because
		// onPrepareDialog reads it to start the fetch.
		if (code == Menu.NONE + 6)
		{
			if (playlist != null)
			{
				AudioItem audio_item = playlist.getItem(index);

				if (audio_item != null)
				{
					audio_item.type.isLiveStream();
					gettingTrackInfoItem = audio_item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (code)
		{
			// Codes 1 to 3 each need their permitted flag; when it is false, break leads to the
			// final return true, consuming the selection without action.
			case Menu.NONE + 1:
			{
				if (!ringtonePermitted)
				{
					break;
				}

				// With the settings grant present, the request goes straight to the storage
				// permission step; otherwise the write-settings screen is asked for first and
				// onActivityResult resumes.
				if (canWriteSettings())
				{
					requestRingtonePermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}

				return true;
			}
			case Menu.NONE + 2:
			{
				if (!notificationPermitted)
				{
					break;
				}

				if (canWriteSettings())
				{
					requestRingtonePermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}

				return true;
			}
			case Menu.NONE + 3:
			{
				if (!alarmPermitted)
				{
					break;
				}

				if (canWriteSettings())
				{
					requestRingtonePermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}

				return true;
			}
			case Menu.NONE + 4:
			{
				if (!shareMenuEnabled)
				{
					break;
				}

				Intent share_intent = null;

				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(index);

					if (audio_item != null)
					{
						String text = buildTrackLabel(audio_item);

						// An empty label falls back to the listening_to string built from the app
						// name.
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						}

						share_intent = new Intent(Intent.ACTION_SEND);
						share_intent.setType("text/plain");
						share_intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (share_intent != null)
				{
					startActivity(share_intent);

					return true;
				}

				break;
			}
			// Download and play: a PendingIntent for the track is built under a new request code
			// and passed to the cache service, directly when bound or as extras on a DOWNLOAD
			// intent otherwise. A null PendingIntent ends with an error toast.
			case Menu.NONE + 11:
			{
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(index);

					if ((audio_item != null)
					 && audio_item.isDownloadable()
					 && !audio_item.type.isLiveStream())
					{
						int request_code = RequestCodes.next();
						PendingIntent play_intent = createPlayPendingIntent(this, playlist, index,
							audio_item.title, request_code);

						if (play_intent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null)
						{
							audioCacheService.download(audio_item.uri, false, true, play_intent);
						}
						else
						{
							Intent download_intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

							download_intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audio_item.uri);
							download_intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
							download_intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", play_intent);

							startService(download_intent);
						}

						String event = getEventName();
						String category = getActivityTitleForAnalytics();

						Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21687");

						return true;
					}
				}

				break;
			}
			// Download only: the bound service is called directly; otherwise a DOWNLOAD intent
			// with AUTOPLAY false starts the service.
			case Menu.NONE + 12:
			{
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(index);

					if ((audio_item != null)
					 && audio_item.isDownloadable()
					 && !audio_item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audio_item.uri, false);
							return true;
						}

						Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audio_item.uri);
						// download only, don't play
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);

						startService(intent);
						return true;
					}
				}

				break;
			}
			// Cancelling needs a bound cache service; without one the case breaks and still
			// reports the item as handled.
			case Menu.NONE + 13:
			{
				if ((playlist != null)
				 && (audioCacheService != null))
				{
					AudioItem audio_item = playlist.getItem(index);

					if (audio_item != null)
					{
						audioCacheService.cancelDownload(audio_item.uri);
						return true;
					}
				}

				break;
			}
			// Stream and Play share one path: playTrack starts the track, and the cache state
			// shown on the row follows from the next sync.
			case Menu.NONE + 14:
			case Menu.NONE + 15:
			{
				// play
				playTrack(index);

				String event = getEventName();
				String category = getActivityTitleForAnalytics();

				Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21687");

				return true;
			}
			// Pause and stop act only when the row is the player's current track in this playlist;
			// otherwise they fall through to return true.
			case Menu.NONE + 16:
			{
				// pause
				if ((audioService != null)
				 && (playlist != null)
				 && playlist.isSamePlaylist(audioService.getPlaylist())
				 && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

					return true;
				}

				break;
			}
			case Menu.NONE + 17:
			{
				// stop
				if ((audioService != null)
				 && (playlist != null)
				 && playlist.isSamePlaylist(audioService.getPlaylist())
				 && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

					return true;
				}

				break;
			}
			// Rewind seeks the player to 0 and clears the saved cache position for the current
			// track, or only clears the saved position for any other row. The list is then redrawn
			// so the row's position display updates.
			case Menu.NONE + 18:
			{
				// rewind
				if ((audioService != null)
				 && (playlist != null))
				{
					boolean refresh = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
					 && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}

						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();

							return true;
						}
					}
				}

				break;
			}
			// Delete removes the cached file through the bound service, or through a DELETE intent
			// when not bound.
			case Menu.NONE + 19:
			{
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(index);

					if (audio_item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audio_item.uri);
							return true;
						}

						Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audio_item.uri);

						startService(intent);
						return true;
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every case that breaks lands here and reports the selection as consumed.
		return true;
	}

	@Override
	public void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21687_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size doesn't depend on its contents, which lets RecyclerView skip a full
		// relayout on data changes.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// -1 means onCreate hasn't filled themeColor yet.
		if (themeColor == -1)
		{
			themeColor = AppUtils.getAppNameResId(this);
		}

		boolean data_refresh;

		if (savedInstanceState != null)
		{
			// data_refresh becomes true when recreation restores an open info dialog or a fetch
			// still in progress.
			data_refresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = data_refresh;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfoItem != null)
			{
				data_refresh = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			data_refresh = false;
		}

		Intent intent = getIntent();

		// Read only on a fresh start, so a rotation doesn't replay the auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoStart = false;

		// With the playlist manager idle, an expandable playlist is loaded through the manager and
		// a plain one is built from resources on the spot. With the manager busy, the result
		// arrives later as a broadcast to the receivers registered in onStart.
		if (!Podcast21687_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast21687_track_types, R.array.Podcast21687_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A day's age limit for a normal start and 0 when the restart carries track info
				// state; for example, recreating with the info dialog open passes 0.
				long max_age_millis = (!showingTrackInfo && !data_refresh) ? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(max_age_millis);
			}
			else
			{
				// create resource playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Same cache key as in refreshPlaylist.
				expander.cacheKey = "Podcast21687/podcast_playlist_601131_278432_21687";

				expander = expander.addTracks(this,
					R.array.Podcast21687_track_files, R.array.Podcast21687_track_titles,
					R.array.Podcast21687_track_descriptions, R.array.Podcast21687_track_types);

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21687_Episode";

				playlist = expander.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast21687_track_types, R.array.Podcast21687_track_files);

				// Only a fresh start recomputes the flags; on recreation the saved values read
				// above are kept.
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running gets its progress shown again.
			if (Podcast21687_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two dialogs. The info dialog's OK and cancel both clear showingTrackInfo, so a
	 * later save doesn't restore it. Cancelling the progress dialog cancels the running fetch and
	 * discards the dialog, so no result posted afterwards shows info for it.
	 */
	@Override
	protected Dialog
	onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void
						onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void
						onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress_dialog = new ProgressDialog(this);

				progress_dialog.setMessage(getString(R.string.getting_track_info));
				progress_dialog.setIndeterminate(true);

				progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void
					onCancel(DialogInterface dialog)
					{
						// When no task is running, such as a live stream shown at once, cancelling
						// only closes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progress_dialog;

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Share is kept as an always-visible action, or removed when disabled. Refresh is kept only
	 * when needRefreshAction is set, and progress wanted earlier is shown now that the item
	 * exists.
	 */
	@Override
	public boolean
	onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshing)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void
	onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * cancel(true) also interrupts the task's worker thread, and the fields are cleared before the
	 * superclass tears down.
	 */
	@Override
	protected void
	onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Go to current track opens the player's current index, or shows a
	 * toast when the player isn't on this playlist. Refresh saves the list position first, so
	 * refreshAdapter restores it after the expansion. Share uses the now-playing text and URI,
	 * then the current item's label, then the app name.
	 */
	@Override
	public boolean
	onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
			{
				handled = true;

				if ((playlist != null)
				 && (audioService != null))
				{
					boolean is_in_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();

					if (is_in_this_playlist
					 && (index != -1))
					{
						Intent intent = new Intent(this, Podcast21687_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("TRACK_INDEX", index);

						Podcast21687_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				handled = true;
				savePreferences();
				refreshPlaylist();

				String event = getEventName();
				String category = getActivityTitleForAnalytics();

				Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast21687");
				Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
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
			case R.id.share:
			{
				String text = "";

				if ((audioService != null)
				 && audioService.hasTrack())
				{
					String now_playing = audioService.getNowPlayingText();

					// Now-playing text equal to the no_track string is treated as no text.
					if ((now_playing != null)
					 && (now_playing.length() > 0)
					 && !now_playing.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, now_playing);
					}

					// add in the URI of the active item
					AudioItem item = audioService.getCurrentItem();

					if (item != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += item.uri;
					}
				}
				else if ((playlist != null)
				      && (playlist.getCurrentIndex() != -1))
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// These two cases leave handled false, so the items go to the superclass.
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
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected void
	onPause()
	{
		super.onPause();

		// Runs on every pause, so the list position and player state are saved even if the process
		// is later killed.
		savePreferences();

		retainingConfig = false;
	}

	/**
	 * For the info dialog, this fills the title and five optional sections from the trackInfo
	 * fields. For the progress dialog, it starts the fetch that matches the item: a status page
	 * for a live stream, a file descriptor for an asset, or a URL otherwise. Each result is posted
	 * back to the main thread.
	 */
	@Override
	protected void
	onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// When showingTrackInfo is false, the dialog's views are left as they are.
				if (!showingTrackInfo)
				{
					break;
				}

				if (trackInfoView == null)
				{
					break;
				}

				TextView message_text = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (message_text != null)
				{
					// A null or empty title is shown as the track_has_no_title string.
					String message = (trackInfoTitle != null) ? trackInfoTitle : "";

					if (message.length() == 0)
					{
						message = getString(R.string.track_has_no_title);
					}

					message_text.setText(message);
				}

				int visibility;

				View heading_view = trackInfoView.findViewById(R.id.artist_heading);
				View line_view = trackInfoView.findViewById(R.id.artist_line);
				TextView text_view = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, divider and text are shown together when its text is
				// non-empty and hidden together with GONE otherwise; album, year, shoutcast and
				// description repeat this pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					visibility = View.VISIBLE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setText(trackInfoArtist);
						text_view.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setVisibility(visibility);
					}
				}

				heading_view = trackInfoView.findViewById(R.id.album_heading);
				line_view = trackInfoView.findViewById(R.id.album_line);
				text_view = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					visibility = View.VISIBLE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setText(trackInfoAlbum);
						text_view.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setVisibility(visibility);
					}
				}

				heading_view = trackInfoView.findViewById(R.id.year_heading);
				line_view = trackInfoView.findViewById(R.id.year_line);
				text_view = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					visibility = View.VISIBLE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setText(trackInfoYear);
						text_view.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setVisibility(visibility);
					}
				}

				heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line_view = trackInfoView.findViewById(R.id.shoutcast_line);
				text_view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					visibility = View.VISIBLE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setText(trackInfoShoutcast);
						text_view.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setVisibility(visibility);
					}
				}

				heading_view = trackInfoView.findViewById(R.id.description_heading);
				line_view = trackInfoView.findViewById(R.id.description_line);
				text_view = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					visibility = View.VISIBLE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setText(trackInfoDescription);
						text_view.setVisibility(visibility);

						// restore the scroll position once the text is laid out
						final ScrollView scroll_view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scroll_view != null)
						{
							scroll_view.post(new Runnable()
							{
								@Override
								public final void
								run()
								{
									scroll_view.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					visibility = View.GONE;

					if (heading_view != null)
					{
						heading_view.setVisibility(visibility);
					}

					if (line_view != null)
					{
						line_view.setVisibility(visibility);
					}

					if (text_view != null)
					{
						text_view.setVisibility(visibility);
					}
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = gettingTrackInfoItem;

				if (item == null)
				{
					// Posted because showDialog calls this method before showing the dialog, so
					// removing it here has to wait until the show has finished.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void
							run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}

					Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
					break;
				}

				if (item.type.isLiveStream())
				{
					// A stream that failed last time skips the network and is shown with empty
					// metadata below.
					if (isNewBadHtml(item.uri))
					{
						gettingTrackInfoItem = item;

						TrackInfoTask.Listener downloadCallback = new TrackInfoTask.Listener()
						{
							@Override
							public void
							onTrackInfo(StreamMetadata metadata)
							{
								// Null metadata records the URI as bad, so the next request for
								// the same stream takes the empty-metadata path without fetching.
								if (metadata == null)
								{
									// remember the stream that gave no usable status page
									lastBadHtml = item.uri;
									metadata = StreamMetadata.empty();
								}

								showTrackInfo(item, metadata);
							}
						};

						ShoutcastInfoTask downloader = new ShoutcastInfoTask(downloadCallback);

						trackInfoTask = downloader;
						downloader.execute(new String[] { item.uri });
						break;
					}

					showTrackInfo(item, StreamMetadata.empty());
					break;
				}

				gettingTrackInfoItem = item;

				MetadataCallback streamInfoTaskCallback = new MetadataCallback()
				{
					@Override
					public void
					onMetadata(final TrackMetadata audioFile)
					{
						// The task fields are cleared on the callback's thread; all view and
						// dialog changes are posted to the main handler.
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public final void
								run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									if (audioFile != null)
									{
										trackInfoTitle = audioFile.title;
										trackInfoArtist = (audioFile.artist != null) ? audioFile.artist : "";
										trackInfoAlbum = (audioFile.album != null) ? audioFile.album : "";
										trackInfoYear = (audioFile.year != null) ? audioFile.year : "";
									}
									else
									{
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}

									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(streamInfoTaskCallback);
					trackInfoTask = task;

					try
					{
						String uri = item.uri;
						String audio_folder = (playlist != null) ? playlist.assetFolder : null;
						// Asset paths are prefixed with the playlist's folder: folder audio and
						// URI ep1.mp3 give audio/ep1.mp3, while a null or empty folder leaves the
						// URI as is.
						String path = ((audio_folder != null) && !"".equals(audio_folder))
							? audio_folder + "/" + uri
							: uri;

						// openFd throws for a missing asset and for assets stored compressed; the
						// catch below removes the dialog and shows a toast with the URI.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public final void
								run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Podcast21687.this,
										getString(R.string.unable_to_get_track_info, item.uri),
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					break;
				}

				UrlTrackInfoTask task = new UrlTrackInfoTask(streamInfoTaskCallback);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Shows Go to current track only when the player holds this same playlist and it has a current
	 * index; supportInvalidateOptionsMenu after connecting or reloading re-runs this check.
	 */
	@Override
	public boolean
	onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean visible = false;

			if ((playlist != null)
			 && (audioService != null))
			{
				boolean is_in_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				if (is_in_this_playlist
				 && (index != -1))
				{
					visible = true;
				}
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestRingtonePermission; the stored index is used when the first
	 * result is 0, PERMISSION_GRANTED. An empty result array, from an interrupted request, counts
	 * as denied. Other codes go to the superclass, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void
	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0)
				 && (grantResults[0] == 0))
				{
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0)
				 && (grantResults[0] == 0))
				{
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0)
				 && (grantResults[0] == 0))
				{
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void
	onRestart()
	{
		super.onRestart();

		// For an expandable playlist, the manager's stored status decides what happens: EXPANDED
		// starts a new expansion, SAVED loads with a day's age limit, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refreshOnRestart();

			PlaylistStatus current_status = Podcast21687_PlaylistManager.readStatus(this);

			if (current_status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}

			if (current_status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void
	onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void
	onResume()
	{
		super.onResume();
	}

	@Override
	public Object
	onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause clears it again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match the reads in onCreate. The scroll offset is taken from the live dialog
	 * only while it is showing; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void
	onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);

		if (gettingTrackInfoItem != null)
		{
			out.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		out.putString("LastBad7Html", lastBadHtml);

		out.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scroll_view = trackInfoView.findViewById(R.id.scrollview);

			if (scroll_view != null)
			{
				trackInfoScrollY = scroll_view.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", refreshing);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the player if no bind is pending, and starts and binds the cache
	 * service or reloads its files when already bound. It then registers the four local receivers
	 * once each, which onStop unregisters and nulls again.
	 */
	@Override
	protected void
	onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!playerConnected
		 && !playerBindRequested)
		{
			playerBindRequested = true;
			// The player is only bound here, not started; playTrack starts it when playback
			// begins.
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound
		 && !audioCacheStarted)
		{
			audioCacheStarted = true;

			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);

			startService(intent);
			// BIND_IMPORTANT asks the system to give the cache service the same importance as this
			// client while it is in the foreground.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound
		      && (audioCacheService != null))
		{
			audioCacheService.loadAndMerge("audio_cache.dat");
			// customise the cache filename
			audioCacheService.setCurrent("Podcast21687_cache.dat");
		}

		// listen for audio cache service broadcasts
		if (audioCacheReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent inside this process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// listen for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// ringtone events
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// listen for playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Tears down in order: save the playlist, cancel the sync, unbind the player, detach the
	 * adapter's tracker, ask the cache to save while its reference is still set, unbind the cache,
	 * unregister the receivers, and drop cached views.
	 */
	@Override
	protected void
	onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable
		 && !Podcast21687_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (playerConnected)
		{
			unbindService(playerConnection);
			playerConnected = false;
			playerBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCacheTracker(null);
		}

		// do this before we disconnect from the cache
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			// Resetting audioCacheStarted lets the next onStart start and bind the cache service
			// again.
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void
	onToolbarSwatchReady(int titleColor, int swatchColor)
	{
		// -1 means no title color was found, so the previous swatch is kept.
		if (titleColor != -1)
		{
			toolbarSwatch = titleColor;
		}
	}

	@Override
	protected void
	onUserLeaveHint()
	{
	}

	@Override
	protected void
	setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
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
	 * Reacts to the playlist manager. A loaded playlist replaces the local one, is synced with the
	 * player, redrawn and saved back; an expanded one follows the same path without the save and
	 * ends the refresh progress. A playlist that couldn't be loaded triggers an expansion from
	 * resources.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean this_playlist = false;

				// Checked before the local playlist is replaced; afterwards the comparison would
				// be made against the new list.
				if ((audioService != null)
				 && ((audioService.getPlaylist() == null)
				  || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					this_playlist = true;
				}

				Playlist.RepeatMode old_repeat_mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode old_shuffle_mode = getShuffleMode();
				Playlist new_playlist = Podcast21687_PlaylistManager.getCurrentPlaylist();

				if (new_playlist != null)
				{
					playlist = new_playlist;
					playlist.repeatMode = old_repeat_mode;
					playlist.shuffleMode = old_shuffle_mode;

					syncPlaylistWithService(playlist);
					refreshAdapter();
					savePlaylist();

					if (this_playlist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved playlist, it is rebuilt by expanding the resource arrays,
				// and the progress shows until PLAYLIST_EXPANDED.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean this_playlist = false;

				if ((audioService != null)
				 && ((audioService.getPlaylist() == null)
				  || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					this_playlist = true;
				}

				Playlist.RepeatMode old_repeat_mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode old_shuffle_mode = getShuffleMode();
				Playlist new_playlist = Podcast21687_PlaylistManager.getCurrentPlaylist();

				if (new_playlist != null)
				{
					playlist = new_playlist;
					playlist.repeatMode = old_repeat_mode;
					playlist.shuffleMode = old_shuffle_mode;

					syncPlaylistWithService(playlist);
					refreshAdapter();

					if (this_playlist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Hidden even when the manager returned no playlist, so the spinner doesn't stay
				// on.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21687.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status_text = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");

				if (status_text != null)
				{
					// valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
					// constant. Only ERROR_EXPANDING needs action here, because the refresh
					// spinner is waiting for it.
					PlaylistStatus status = PlaylistStatus.valueOf(status_text);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to the cache service: status changes redraw the list, deletions of this playlist's
	 * items show a toast, and a loaded cache file of this screen triggers a resync and redraw.
	 * Errors show their message.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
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
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
			      || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

				if ((path != null)
				 && (path.length() > 0)
				 && (playlist != null))
				{
					playlist.indexOfUri(path);
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

				// The toast appears only when the deleted URI belongs to this playlist.
				if ((path != null)
				 && (path.length() > 0)
				 && (playlist != null)
				 && (playlist.indexOfUri(path) != -1))
				{
					Toast.makeText(Podcast21687.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");

				// Only the shared file and this screen's own file, the two named in onStart,
				// trigger a resync.
				if ((fileName != null)
				 && (fileName.equals("audio_cache.dat")
				  || fileName.equals("Podcast21687_cache.dat")))
				{
					startSyncTask();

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
				String status_text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

				if ((status_text != null)
				 && (status_text.length() > 0))
				{
					Toast.makeText(Podcast21687.this, status_text, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only react to events for this playlist
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			// Any state change redraws the rows, so play and pause markers follow the player.
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int player_type = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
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
				String status_text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

				// Player errors replace the status line under the track title.
				if (status_text != null)
				{
					setStatusText(status_text);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class SyncCacheTask
	extends AsyncTask<Void, Void, Boolean>
	{
		public
		SyncCacheTask()
		{
		}

		/**
		 * Walks the playlist and fixes each cached item's state: downloaded entries whose file is
		 * gone are unpinned, and files found for DOWNLOADED entries are pinned. With a player
		 * connected it also resumes queued downloads and marks stale PLAYING or STREAMING entries
		 * STOPPED, then copies the current item's state from the player. The result tells
		 * onPostExecute whether to redraw.
		 */
		@Override
		protected final Boolean
		doInBackground(Void... dummy)
		{
			boolean data_changed = false;
			// Held locally, because onStop may clear the field while this loop runs.
			final AudioCacheService audioCacheService = Podcast21687.this.audioCacheService;

			if ((playlist != null)
			 && (audioCacheService != null))
			{
				// Storage and network availability are sampled once per run, not per item.
				boolean useCachedFiles = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.canDownload();

				if (audioService != null)
				{
					// same_as_current is only acted on together with this_playlist. When another
					// playlist is playing, AudioItem.empty() stands in for the current item, and no
					// item of this list is treated as the one being played.
					boolean this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current_item = this_playlist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// isCancelled is checked on every item, so a cancel from onStop ends the loop
					// promptly.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean same_as_current = item.isSameTrack(current_item);

						if (audioCacheService.isCached(uri))
						{
							CacheItem cache_item = audioCacheService.getItem(uri);

							if (cache_item.downloaded)
							{
								// For example, with storage unavailable, every downloaded item is
								// unpinned even if its file exists.
								if (!(useCachedFiles && fileExists(cache_item.fileName)))
								{
									// the file has gone, it can only be streamed now
									audioCacheService.setPinned(uri, false);
									data_changed = true;
								}
							}
							else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (useCachedFiles && fileExists(cache_item.fileName))
								{
									audioCacheService.setPinned(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								data_changed = true;
							}

							CacheItem.CacheState state = cache_item.state;

							// A queued download is resumed only when downloads are currently
							// allowed and the item is downloadable and not a live stream.
							if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									audioCacheService.download(item.uri, false);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING)
							       || (state == CacheItem.CacheState.STREAMING))
							      && (!this_playlist || !same_as_current))
							{
								// no longer the item being played
								audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								data_changed = true;
							}
						}

						// The player's item gets STREAMING, PLAYING or PAUSED; any other player
						// state leaves it untouched through continue.
						if (this_playlist && same_as_current)
						{
							CacheItem.CacheState new_state;

							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									new_state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									new_state = CacheItem.CacheState.PLAYING;
								}
							}
							else if (audioService.isPaused())
							{
								new_state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							audioCacheService.setStatus(uri, new_state);
							data_changed = true;
						}
					}
				}
				else
				{
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (audioCacheService.isCached(uri))
						{
							CacheItem cache_item = audioCacheService.getItem(uri);

							if (cache_item.downloaded)
							{
								// Without a player, the same file checks run without any
								// play-state handling.
								if (useCachedFiles && fileExists(cache_item.fileName))
								{
									continue;
								}

								// the file has gone, it can only be streamed now
								audioCacheService.setPinned(uri, false);
							}
							else
							{
								if (cache_item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (useCachedFiles && fileExists(cache_item.fileName))
								{
									audioCacheService.setPinned(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							data_changed = true;
						}
					}
				}
			}

			return new Boolean(data_changed);
		}

		@Override
		protected final void
		onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list is redrawn only when a state changed and the task
		 * wasn't cancelled.
		 */
		@Override
		protected final void
		onPostExecute(Boolean result)
		{
			if (!isCancelled()
			 && result
			 && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
