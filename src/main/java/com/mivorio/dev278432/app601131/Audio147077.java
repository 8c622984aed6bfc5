/*
 * Runs a playlist screen for one fixed set of audio tracks: it builds or loads the playlist, lists
 * it in a RecyclerView through PlaylistAdapter, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it, and the answer comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop saves the playlist and releases those bindings and receivers. Commands
 * go to the player as startService intents, while its state returns as broadcasts to
 * AudioServiceReceiver and through a once-a-second progress runnable. Row context menus add track
 * info, cache actions and setting a track as a system sound, the last gated by write-settings and
 * storage permission steps that carry their request through pendingRequestCode and
 * pendingTrackIndex.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the player buttons, to row taps and to row context menu requests from
 * PlaylistAdapter; refreshPlaylistView passes this activity to the adapter as all of those
 * listeners when it creates it.
 */
public class Audio147077 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the showDialog API: the progress id is shown first, its onPrepareDialog
	 * starts the metadata fetch, and the fetch result then replaces it with the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context menu group ids. showContextMenu puts the row position in each item's id, and
	 * onContextItemSelected switches on the group to pick the action and reads the id back as the
	 * playlist index.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_TRACK_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_TRACK_CACHE = 12;
	private static final int CONTEXT_GROUP_TRACK_CANCEL_CACHE = 13;
	private static final int CONTEXT_GROUP_TRACK_PLAY_STREAM = 14;
	private static final int CONTEXT_GROUP_TRACK_PLAY_CACHED = 15;
	private static final int CONTEXT_GROUP_TRACK_PAUSE = 16;
	private static final int CONTEXT_GROUP_TRACK_STOP = 17;
	private static final int CONTEXT_GROUP_TRACK_STOP_CACHE = 18;
	private static final int CONTEXT_GROUP_TRACK_DELETE_CACHE = 19;

	/**
	 * These codes travel through requestPermissions, onRequestPermissionsResult and
	 * handleSoundPermission; each maps to one RingtoneManager type: 1 ringtone, 2 notification, 3
	 * alarm.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending sound request.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	private int swatchColor;
	private String statusText;
	/**
	 * Set in playerConnection's connect callback from the binder's reference, which may yield
	 * null, and cleared in onDestroy; nearly every caller checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between cacheConnection's connect callback and either its disconnect callback or the
	 * unbind in onStop; onStart binds the cache service only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created and run each time the cache service connects, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState and
	 * applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are written by showTrackInfo, displayed by onPrepareDialog and
	 * carried across recreation through the saved instance state, so a restored dialog shows the
	 * same text without fetching again.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose details are being fetched and the task doing it. showTrackInfo and the cancel
	 * paths clear both; a non-null pendingItem is saved under GettingTrackInfo so that onCreate
	 * treats the fetch as something to restore.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared with an item's URI by isNewHtml: a live stream whose URI equals it skips the
	 * network fetch and shows empty stream data. Declared volatile, so a write is seen by other
	 * threads without locking; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources call for expansion by the playlist manager service; the
	 * playlist is then loaded or expanded in the background, saved in onStop and reloaded in
	 * onRestart, instead of being built in place.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the menu's refresh entry, null when the menu lacks it. progressPending
	 * records a request to show refresh progress that arrived before the menu existed, and
	 * onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh entry stays in the
	 * menu at all.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshNeeded;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel handler runs; onPrepareDialog fills
	 * the views only while it is set, and onCreate lowers the load max age to 0 when it is
	 * restored as true.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the adapter shows. It may be replaced by the service's own instance in
	 * onServiceConnected or by a fresh one from the playlist manager, so code reads it when needed
	 * rather than keeping its own copy.
	 */
	private Playlist playlist;
	private CacheSource cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource is not yet resolved.
	 */
	int fallbackNameId = -1;
	/**
	 * -1 means no sound request is pending. The pair holds the request across the rationale
	 * dialog, the system permission prompt and the write-settings screen, and each of those paths
	 * resets both to -1 once it completes or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint colours for the controls, with 0xDF as the alpha byte. applyToolbarTheme replaces both
	 * from the toolbar theme, and the shuffle and repeat icons switch between them to show on or
	 * off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int statusColor;
	private boolean playerBound = false;
	private boolean binding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and refreshPlaylistView runs with both the service and the playlist
	 * present handles it and resets it to -1, so it is acted on at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reacts to the AudioService binding. On connect it stores the service, refreshes the
	 * controls, resumes blinking for a paused track of this playlist, then reconciles the two
	 * playlists before any auto-play, so that playTrack hands the service the list both sides
	 * agree on.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			playerBound = true;

			updatePlayerControls();
			// A paused track of this playlist is shown by a blinking time label, as in the Paused
			// case of AudioServiceReceiver.
			if ( (audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused) )
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ( (playlist != null) && (audioService != null) )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds the same playlist, the activity adopts the
				// service's instance so both share current index and shuffle order; a service
				// playlist that is null or empty receives the local list. A different non-empty
				// service playlist is left alone, and isPlayingCurrentPlaylist then stays false.
				if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over the generic auto-play flag, which
				// starts from index 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the saved preferences, since getShuffleMode and getRepeatMode read
			// the preferences before the playlist or the service.
			applyShuffleIcon(getShuffleMode());
			applyRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
		}
	};

	/**
	 * Reacts to the cache service binding: merges the saved cache data, makes this screen's cache
	 * file current, gives the adapter the service as its cache tracker and starts CacheSyncTask to
	 * reconcile cache states with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrent("Audio147077_cache.dat");
			cacheSource = cacheService;
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheTracker(cacheSource);
			}
			// owner must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio147077.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSource = null;
		}
	};

	// Toggles the current time view while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service once, then posts itself again after
	 * 1000 ms only while the service reports playing; a pause or stop ends the loop until
	 * updatePlayerControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position, so the label reads 0:00.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one item. With a title, whichever of album, artist and year
	 * are present are appended in that order inside parentheses, and a shareable item adds its
	 * URI; without a title the URI alone is used. Example: title Song, no album, artist Band, year
	 * 1999 gives Song (Band, 1999), and a shareable item adds a space and its URI. The result is
	 * wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String title = item.title;
			if ( (title != null) && (title.length() > 0) )
			{
				boolean hasAlbum = ( (item.album != null) && (item.album.length() > 0) );
				boolean hasArtist = ( (item.artist != null) && (item.artist.length() > 0) );
				boolean hasYear = ( (item.year != null) && (item.year.length() > 0) );

				if ( (hasAlbum) || (hasArtist) || (hasYear) )
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += item.album;
						if (hasArtist)
						{
							details += ", " + item.artist;
						}
						if (hasYear)
						{
							details += ", " + item.year;
						}
					}
					else if (hasArtist)
					{
						details += item.artist;
						if (hasYear)
						{
							details += ", " + item.year;
						}
					}
					else if (hasYear)
					{
						details += item.year;
					}
					title = details + ")";
				}

				if (item.isShareable())
				{
					// title is non-empty on this path, so a space always separates it from the
					// URI.
					shareText = ( (title.length() > 0) ? title + " " : title ) + item.uri;
				}
				else
				{
					shareText = title;
				}
			}
			else
			{
				String url = item.uri;
				if ( (url != null) && (url.length() > 0) )
				{
					shareText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Second step of setting a sound, after writing settings is allowed: the storage permission is
	 * needed. With it setAsSound runs at once; without it a rationale dialog or the system prompt
	 * follows, and onRequestPermissionsResult finishes the job using pendingTrackIndex.
	 */
	private void handleSoundPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads pendingRequestCode, which
								// still holds the code stored above unless a cancel reset it.
								ActivityCompat.requestPermissions(Audio147077.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), permissionListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// A code other than the three sound requests matches no case and only clears the
			// pending pair.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, forwarding maxAge in
	 * milliseconds; callers pass one day, or 0 while track info is shown or restored. The outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.action.LOAD", null, this, Audio147077_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147077_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the fetch tasks' callbacks, so the UI work is posted to the handler created with
	 * this activity. pendingTask and pendingItem are cleared first, so a later cancel of the
	 * progress dialog does nothing and a state save no longer records a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info, final TrackMetadata tags)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String newline = System.getProperty("line.separator");
					// StreamMetadata.empty() is compared by identity. Only that exact instance counts
					// as no stream data.
					if ( (info != null) && (info != StreamMetadata.empty()) )
					{
						trackTitle = item.title;
						if (info.getSongTitle().length() > 0)
						{
							trackTitle += newline + newline + info.getSongTitle();
						}
						// Example: a non-zero streamStatus picks the online string, followed by
						// one line each for current and unique listeners, peak, maximum and
						// bitrate, joined by the system line separator.
						trackShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year come from a file's tags; when blank, onPrepareDialog hides
					// their rows.
					trackArtist = (tags != null) ? tags.artist : "";
					trackAlbum = (tags != null) ? tags.album : "";
					trackYear = (tags != null) ? tags.year : "";
					trackDescription = item.description;

					// A newly shown dialog starts at the top; the scroll offset is only kept
					// across recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void showTrackInfo(AudioItem item, StreamMetadata info)
	{
		showTrackInfo(item, info, null);
	}

	/**
	 * Shows the shuffle state on its indicator. SHUFFLE only retints to the active colour and
	 * keeps whatever drawable is set, while SEQUENTIAL and any other value reset the drawable and
	 * use the inactive colour.
	 */
	private void applyShuffleIcon(Playlist.ShuffleMode playlistMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			int color;
			switch (playlistMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, stores the mode under PLAYLIST_MODE and shows text as a toast when it is non-empty.
	 * Menu callers pass null text, so only the indicator button produces a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = ( (audioService != null) ? audioService.getPlaylist() : null );
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// hasSameOrder keeps the service list from being shuffled a second time when it
				// already matches the order just produced on the local list.
				if ( (playlist == null) || (!servicePlaylist.hasSameOrder(playlist)) )
				{
					servicePlaylist.shuffle();
				}
			}
		}
		applyShuffleIcon(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		if ( (text != null) && (text.length() > 0) )
		{
			showToast(text);
		}
	}

	/**
	 * Shows the repeat state: ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS and OFF
	 * use the plain one; on modes end tinted with activeColor and OFF with inactiveColor.
	 */
	private void applyRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and to the local playlist, since they may be separate
	 * instances, then updates the icon and persists it under REPEAT_MODE in the same way as
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		applyRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ( (text != null) && (text.length() > 0) )
		{
			showToast(text);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument. Passing null
	 * listeners, as the track info error path does, gives a dialog whose buttons only close it.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. The flag counts as playing only when the service plays
	 * this activity's playlist, so another playlist playing in the service leaves play visible.
	 * The buttons are looked up lazily because the controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = ( (isPlaying) && (isPlayingCurrentPlaylist()) );
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service maps it to. CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return ( (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getCachedFilePath(fileName)).exists()) );
	}

	/**
	 * False for a null URI or for the URI stored in lastBadHtml; onPrepareDialog uses it to decide
	 * whether a live stream is fetched over the network.
	 */
	private boolean isNewHtml(String uri)
	{
		return ( (uri != null) && (!uri.equals(lastBadHtml)) );
	}

	/**
	 * First step of setting a sound when writing system settings is not yet allowed: asks the
	 * user, then opens the system write-settings screen for this package. onActivityResult checks
	 * the outcome and continues with handleSoundPermission using the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
						startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), permissionListener, cancelListener);
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Returns without handing anything over when the service holds a different playlist. When
		// the service list does not match the local one but is the same playlist, its current
		// track is carried into the new list; when the service has no list, or once that check
		// passes, the new list takes over as the service's playlist, inheriting the player state
		// if there was a service list.
		if ( (audioService != null) && (newPlaylist != null) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points, in the new list, at the
					// item being played. Otherwise the item is looked up in the new list by equality, then by
					// URI. Both lookups may yield -1, in which case the new playlist keeps its own
					// index.
					if ( (trackIndex == -1) || (!AudioItem.areSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) )
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// Example: the service plays item B at index 3 and the refreshed list has B at
					// index 5; index 3 fails areSameTrack, indexOf finds 5, so the new list's
					// current index becomes 5.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Reuses one Toast so a new message replaces the text of the one on screen instead of queuing
	 * behind it; empty and null messages are dropped.
	 */
	private void showToast(String message)
	{
		if ( (message != null) && (message.length() > 0) )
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

	/**
	 * Tints the player controls. A textColor of -1 means no colour was supplied, so the active
	 * colour comes from the toolbar_theme attribute, and if that attribute is 0 the previous
	 * activeColor stays. inactiveColor starts equal to activeColor and is then derived from it
	 * through the theme. Shuffle and repeat start with the inactive colour until their apply
	 * methods run.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream and, for ringtones, a phone radio exists; each failure
	 * shows its own long toast. On success SetRingtoneService receives the item, the playlist's
	 * asset folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getRingtoneTypeName throws for anything but the three RingtoneManager
						// types, so type must be one of them here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if ( (!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes index current, hands the playlist to the service and starts it with the play action
	 * and index. If the player is not yet bound, the same intent is used to bind and the controls
	 * are refreshed later in onServiceConnected. With no adapter item or no service nothing
	 * starts, though the local current index has already moved.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = ( (adapter != null) ? (AudioItem) adapter.getItem(index) : null);
		if ( (item != null) && (audioService != null) )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updatePlayerControls look the view up again and
			// load the now-playing text into it.
			titleView = null;
			if (!playerBound)
			{
				binding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		return ( "Audio".toLowerCase() + "_event" );
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText mirrors the shown title; updatePlayerControls and the broadcast handlers compare
	 * it with the no_track string, and it is saved in the instance state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. The base playlist,
	 * carrying the saved modes and this class as owner, is set as the manager's current playlist
	 * before the intent is sent; the result returns as PLAYLIST_EXPANDED and is saved to the JSON
	 * file. Refresh progress is shown now, or deferred if the menu is not built.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147077_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio147077/playlist_601131_278432_147077";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio147077_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147077_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147077_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147077_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147077_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147077_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved under listIndex. Auto-play runs only when the service is stopped, or paused
	 * on a different playlist, so a track paused in this playlist is not restarted. Example:
	 * autoPlayTrack 2 with the service paused on this same list plays nothing but still resets
	 * autoPlayTrack to -1.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheSource, R.layout.audio_list_row_audio147077));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int topPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topPos);
			}
		}
		if ( (playlist != null) && (audioService != null) )
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( (audioService.isStopped()) || ( (audioService.isPaused()) && (!playlistMatch) ) )
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Without a pending auto-play there is nothing more to do, and the flag is
					// left as it is.
					return;
				}
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( (audioService.isStopped()) || ( (audioService.isPaused()) && (!playlistMatch) ) )
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
	 * a stored name that is not a constant, and the playlist or service value is used only when
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			repeatMode = ( (playlist != null) ? playlist.repeatMode : ( (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF ) );
		}
		return repeatMode;
	}

	/**
	 * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null)
		{
			playlistMode = ( (playlist != null) ? playlist.shuffleMode : ( (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL ) );
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the player state name and
	 * current index, in this activity's private preferences; onPause and the refresh action call
	 * it, and refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPos == -1)
			{
				topPos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topPos);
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

	private boolean isPlayingCurrentPlaylist()
	{
		return ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) );
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23, so older versions report true.
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Defaults to true when the telephony service is unavailable; otherwise phone type NONE means
	 * no phone radio, which hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasService = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasService;
	}

	/**
	 * Expanding the refresh item's action view shows the progress; if the menu is not built yet
	 * the request is parked in progressPending for onCreateOptionsMenu.
	 */
	private void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up on every call
	 * because onStop drops it. When the service plays this playlist and has a track, max,
	 * position, times and title come from the service and the progress loop starts if playing;
	 * otherwise everything resets to an idle no-track state and the rows are redrawn.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ( (audioService != null) && (isPlayingCurrentPlaylist()) )
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view still needs looking
					// up, nothing is shown yet, or it reads no_track, so a title set by a
					// broadcast is not overwritten.
					if ( (titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))) )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.formatTime(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					position = audioService.getDuration();
					text = (position != -1) ? TimeFormatter.formatTime(position) : "0:00";
					setTotalTimeText(text);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A seek is sent to the service only for user drags and only while this playlist
				// is current; the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if ( (fromUser) && (audioService != null) )
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.action.SAVE", null, this, Audio147077_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147077_playlist.json");
		Audio147077_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking()
	{
		if ( (blinker != null) && (currentTimeView != null) )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147077");
	}

	/**
	 * Fills a row's context menu. Download entries appear only with a bound cache service and a
	 * downloadable, non-live item; the sound and share entries follow the allowed flags, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void showContextMenu(ContextMenu menu, int position)
	{
		if ( (playlist == null) || (!playlist.isValidIndex(position)) )
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			// A remote file's download items follow its cache state: cancel while it is
			// queued or downloading, delete once cached, else download (and play).
			if ( (cacheService != null) && (item.isDownloadable()) && (!item.type.isLiveStream()) )
			{
				CacheItem.CacheState state = cacheService.getStatus(item.uri);
				if ( (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) )
				{
					menu.add(CONTEXT_GROUP_TRACK_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheService.isCached(item.uri))
				{
					menu.add(CONTEXT_GROUP_TRACK_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete);
				}
				else
				{
					menu.add(CONTEXT_GROUP_TRACK_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_GROUP_TRACK_CACHE, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if ( (ringtoneAllowed) && (hasPhoneService()) )
		{
			menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio147077_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Result of the write-settings screen. resultCode is not consulted; canWriteSettings is asked
	 * directly, and if writing is allowed and a request is pending the flow moves on to the
	 * storage permission step, otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) )
				{
					handleSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the player controls. Play, pause and stop go to the service as startService intents;
	 * prev and next go to the service only while it plays this playlist, and otherwise just move
	 * the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Play", "Audio147077");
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
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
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
			}
		}
	}

	/**
	 * Handles the row context menu. The item id is the row position set in showContextMenu; an id
	 * of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				// Only records the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the actual fetch.
				case CONTEXT_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				// Each sound entry first makes sure system settings may be written, then
				// handleSoundPermission checks the storage permission; the three entries differ
				// only in their request code.
				case CONTEXT_GROUP_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							handleSoundPermission(PERMISSION_REQUEST_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
						}
					}
					break;

				case CONTEXT_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							handleSoundPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						}
					}
					break;

				case CONTEXT_GROUP_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							handleSoundPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
						}
					}
					break;

				// Sends the item's listening-to text as a plain-text ACTION_SEND intent; a missing
				// playlist or item shows an error toast and nothing is sent.
				case CONTEXT_GROUP_SHARE:
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String shareText = getListeningToText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case CONTEXT_GROUP_TRACK_CACHE_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ( (audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()) )
						{
							// The play PendingIntent gets a code from RequestCodes.next() rather
							// than a fixed one. PendingIntent matching ignores extras, so with
							// flags 0 two play intents under the same code would resolve to one
							// PendingIntent and keep the first track index.
							int requestCode = RequestCodes.next();
							Playlist localPlaylist = this.playlist;
							String title = audioItem.title;

							// playIntent carries the track index, player type, playlist id, the
							// manager's action prefix, the title and a PendingIntent that loads
							// the saved playlist JSON, and it is handed to the cache service
							// together with the download request.
							Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
							if (localPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", localPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147077_PlaylistManager.getActionPrefix());
							if ( (title != null) && (!title.isEmpty()) )
							{
								playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
							}
							Intent loadIntent = Audio147077_PlaylistManager.createLoadIntent(this, "Audio147077_playlist.json");
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent starts the service with the URI, the
								// auto-play flag and the same PendingIntent.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEventWithCategory("Audio", "Play", "Audio147077");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// A plain download takes the same two routes, with no play intent and auto-play
				// off.
				case CONTEXT_GROUP_TRACK_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ( (audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()) )
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling works only through a bound cache service; while unbound this entry
				// does nothing.
				case CONTEXT_GROUP_TRACK_CANCEL_CACHE:
					if ( (playlist != null) && (cacheService != null) )
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case CONTEXT_GROUP_TRACK_PLAY_STREAM:
				case CONTEXT_GROUP_TRACK_PLAY_CACHED:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Audio", "Play", "Audio147077");
					break;

				case CONTEXT_GROUP_TRACK_PAUSE:
					if ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)) )
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_GROUP_TRACK_STOP:
					if ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)) )
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Resets the row's cache progress to 0; if the row is the service's current track,
				// the player is also sought back to 0 and auto-play is turned off.
				case CONTEXT_GROUP_TRACK_STOP_CACHE:
					if ( (audioService != null) && (playlist != null) )
					{
						boolean updateView = false;
						if ( (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)) )
						{
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(id), 0);
							}
							updateView = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(id), 0);
							updateView = true;
						}
						if (updateView)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete follows the same bound-or-intent pattern as download, using the DELETE
				// action.
				case CONTEXT_GROUP_TRACK_DELETE_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the controls stub is inflated before any control lookup, the RecyclerView and
	 * its layout manager exist before the playlist is built or loaded, and saved state is read
	 * before the load max age is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio147077_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID lets the inflated controls keep the id from their own layout, which
			// onToolbarSwatchReady later looks up as a LinearLayout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once per instance; both share actions pass it to AppUtils.getAppName when they
		// have no text to share.
		if (fallbackNameId == -1)
		{
			fallbackNameId = AppUtils.getAppNameResId(this);
		}

		// Either an open track info dialog or an interrupted fetch counts as restoring track info,
		// which sets the load max age to 0 below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist
		// and only the flags are set. Otherwise an expandable playlist is loaded from the saved
		// JSON, and a plain one is built here from the four resource arrays and shown at once.
		if (!Audio147077_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio147077_track_types, R.array.Audio147077_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// One day, or 0 while the track info dialog is shown or being restored.
				long maxAge = ( ( (!showingTrackInfo) && (!restoringTrackInfo) ) ? DateUtils.DAY_IN_MILLIS : 0L );
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio147077/playlist_601131_278432_147077";
				expander = expander.addTracks(this, R.array.Audio147077_track_files, R.array.Audio147077_track_titles, R.array.Audio147077_track_descriptions, R.array.Audio147077_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio147077_track_types, R.array.Audio147077_track_files);
				// Restored state already carries these flags, so they are computed only on a fresh
				// start.
				refreshNeeded = playlistExpandable;
			}
			if (Audio147077_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme for colours from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the two dialogs. The track info dialog inflates a fresh view each time it is created
	 * and keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState; OK and cancel
	 * both end showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener)
					.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running fetch and forgets the
				// item; if the task already finished and showTrackInfo cleared pendingTask,
				// nothing happens here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar or removed; refresh stays only when refreshNeeded, and a
	 * progress request parked in progressPending is applied once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch so its result is not delivered afterwards, drops the service
	 * reference and stops the blinker.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before expanding, so refreshPlaylistView can return to
			// the same row when the expanded list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147077");
				Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
				handled = true;
				break;

			// The repeat menu entries need a playlist and set the mode without a toast.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Menu share prefers the service's now-playing text plus the current item's URI when
			// it is shareable; with no service track it uses the local current item, and it falls
			// back to the app name when the text is empty.
			case R.id.share:
				{
					String shareText = "";
					if ( (audioService != null) && (audioService.hasTrack()) )
					{
						String textTitle = audioService.getNowPlayingText();
						if ( (textTitle != null) && (textTitle.length() > 0) && (!textTitle.equals(getString(R.string.no_track))) )
						{
							shareText = getString(R.string.listening_to, textTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if ( (currentItem != null) && (currentItem.isShareable()) )
						{
							if (shareText.length() > 0)
							{
								shareText = shareText + " ";
							}
							shareText = shareText + currentItem.uri;
						}
					}
					else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
					{
						shareText = getListeningToText(playlist.getCurrentItem());
					}
					if (shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					handled = true;
				}
				break;

			// The shuffle entries leave handled false, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the row and player state on every pause and clears retainingInstance, which
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the stored strings each time it is shown. Artist, album,
	 * year, stream data and description each have a heading, a divider and a text view, all shown
	 * when the string is non-empty and all hidden otherwise; an empty title shows
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if ( (showingTrackInfo) && (trackInfoView != null) )
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText( (trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title) );
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ( (trackArtist != null) && (trackArtist.length() > 0) )
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( (trackAlbum != null) && (trackAlbum.length() > 0) )
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( (trackYear != null) && (trackYear.length() > 0) )
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( (trackShoutcast != null) && (trackShoutcast.length() > 0) )
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( (trackDescription != null) && (trackDescription.length() > 0) )
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out;
								// ScrollView clamps scrollTo to the current content height, so
								// scrolling earlier could stop short.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Preparing the progress dialog starts the fetch for pendingItem. A live stream goes
			// to ShoutcastInfoTask unless its URI equals lastBadHtml, in which case empty stream
			// data is shown at once; assets go to AssetTrackInfoTask and other items to
			// UrlTrackInfoTask. Each result ends in showTrackInfo, which removes this dialog.
			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem currentItem = pendingItem;
				if (currentItem != null)
				{
					if (currentItem.type.isLiveStream())
					{
						if (isNewHtml(currentItem.uri))
						{
							pendingItem = currentItem;
							TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(StreamMetadata trackInfo)
								{
									showTrackInfo(currentItem, trackInfo);
								}
							};
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[] { currentItem.uri });
							return;
						}
						showTrackInfo(currentItem, StreamMetadata.empty());
						return;
					}

					pendingItem = currentItem;
					MetadataCallback listener = new MetadataCallback()
					{
						@Override
						public void onMetadata(TrackMetadata tags)
						{
							showTrackInfo(currentItem, StreamMetadata.empty(), tags);
						}
					};
					// Assets are read through a file descriptor from the APK. Other non-live items
					// go to UrlTrackInfoTask.
					if (currentItem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						pendingTask = assetTask;
						try
						{
							String fileName = currentItem.uri;
							// Example: asset folder sounds and URI a.mp3 open sounds/a.mp3; a null
							// or empty folder opens a.mp3 from the asset root.
							String folderName = (playlist != null) ? playlist.assetFolder : null;
							if ( (folderName != null) && (!"".equals(folderName)) )
							{
								fileName = folderName + "/" + fileName;
							}
							// openFd throws for a missing asset or one stored compressed in the
							// package; the fetch is then abandoned and an error dialog replaces
							// the progress one.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showConfirmDialog(getString(R.string.could_not_get_track_info, currentItem.title), null, null);
										Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (bad file)");
									}
								});
							}
							return;
						}
					}
					UrlTrackInfoTask streamTask = new UrlTrackInfoTask(listener);
					pendingTask = streamTask;
					streamTask.execute(new String[] { currentItem.uri });
					return;
				}
				// With no item to fetch, the progress dialog is removed on the next main-loop turn
				// and the error is recorded in analytics.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is about to show; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				menuItem = subMenu.findItem( ( (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on) );
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request. Only a grant in the first result slot sets the sound,
	 * using pendingTrackIndex; every answer, denial included, clears the pending pair.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the status
	 * the manager last stored: EXPANDED runs expansion again, SAVED reloads the JSON with a
	 * one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refreshOnRestart();
			PlaylistStatus status = Audio147077_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the fetch in progress, the track info strings and the menu flags so onCreate can
	 * rebuild the dialog and menu. The scroll offset is read from the live dialog only while it is
	 * showing; otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( (showingTrackInfo) && (trackInfoView != null) )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		// binding keeps a second bindService from starting while one is in progress; onStop clears
		// it with playerBound.
		if ( (!playerBound) && (!binding) )
		{
			binding = true;
			// The START action binds the player with player type 0, the same type the play intents
			// use.
			Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so each is registered once per start.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache service is started as well as bound, so that a download goes on after onStop.
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updatePlayerControls();
	}

	/**
	 * Unless the manager is already saving or expanding, the playlist is written to JSON. Then the
	 * sync task is cancelled, both services are unbound and all four receivers unregistered;
	 * seekBar and titleView are dropped so updatePlayerControls looks them up afresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if ( (playlistExpandable) && (!Audio147077_PlaylistManager.isSavingOrExpanding(this)) )
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound)
		{
			unbindService(playerConnection);
			playerBound = false;
			binding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch colour of -1 leaves the controls' background as it is; the tints are reapplied with
	 * textColor either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarTheme(textColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the saved modes and reconcile with the service; LOADED also saves the list
	 * and resumes blinking for a paused track, and EXPANDED ends the refresh progress. NOT_LOADED
	 * falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// replacing is decided before the local playlist changes: true when the service
				// exists and its playlist is null or the same playlist as the old local one.
				boolean replacing = true;
				if ( (audioService == null) || ( (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)) ) )
				{
					replacing = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio147077_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					applyShuffleIcon(getShuffleMode());
					applyRepeatIcon(getRepeatMode());
					savePlaylistToFile();
					if (replacing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerControls();
					if ( (audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused) )
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replacing = true;
				if ( (audioService == null) || ( (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)) ) )
				{
					replacing = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio147077_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					applyShuffleIcon(getShuffleMode());
					applyRepeatIcon(getRepeatMode());
					if (replacing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				hideRefreshProgress();
				return;
			}
			if ("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev278432.app601131.Audio147077.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant. Only ERROR_EXPANDING has an effect, ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A cache error shows its message; a cache state change redraws the rows.
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction()))
			{
				showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
			}
			else if (playlistView.getAdapter() != null)
			{
				playlistView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Player broadcasts are acted on only while the service plays this playlist, so
			// playback of another playlist leaves these controls alone.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown STATE extra.
				switch (AudioService.PlayerState.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows pause at once and resets the time to 0:00 before the
						// track starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title, but an existing no_track text is
						// kept.
						if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Pause keeps the position on screen and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the rows so they can reflect the new player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
				if ( (nowPlayingText != null) && (nowPlayingText.length() != 0) )
				{
					// A stopped player blanks the incoming text unless the title already reads
					// no_track, matching the Stopped case; an empty or missing text becomes
					// no_track.
					if ( (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache service's item states in line with the playlist and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
		 * both services through it on the background thread.
		 */
		Audio147077 owner;

		/**
		 * With the player bound each row is checked: a file marked downloaded but missing, or with
		 * storage unavailable, is unpinned; a DOWNLOADED state without the flag is pinned if its
		 * file exists, else reset to NONE; a QUEUED download is restarted when downloading is
		 * allowed; PLAYING or STREAMING on a row that is not the service's current track becomes
		 * STOPPED; the current track gets STREAMING, PLAYING or PAUSED from the service. Without
		 * the player only the first two checks run. Cancellation stops the loop early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = owner.playlist;
			boolean changed = false;
			if ( (playlist != null) && (owner.cacheService != null) )
			{
				boolean cacheAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.canDownload();
				if (owner.audioService != null)
				{
					boolean playlistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (owner.cacheService.contains(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (!( (cacheAvailable) && (owner.cachedFileExists(cacheItem.fileName)) ))
									{
										owner.cacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if ( (cacheAvailable) && (owner.cachedFileExists(cacheItem.fileName)) )
									{
										owner.cacheService.setPinned(uri, true);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if ( (downloadAllowed) && (state == CacheItem.CacheState.QUEUED) )
								{
									if ( (item.isDownloadable()) && (!item.type.isLiveStream()) )
									{
										owner.cacheService.download(item.uri, false);
									}
								}
								else if ( ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) && ( (!playlistMatch) || (!isCurrentItem) ) )
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if ( (playlistMatch) && (isCurrentItem) )
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int itemCount = owner.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.cacheService.contains(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if ( (cacheAvailable) && (owner.cachedFileExists(cacheItem.fileName)) )
									{
										continue;
									}
									owner.cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if ( (cacheAvailable) && (owner.cachedFileExists(cacheItem.fileName)) )
									{
										owner.cacheService.setPinned(uri, true);
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any status or pin was changed, for onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when the task was not cancelled, something changed and the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if ( (!isCancelled()) && (changed) && (owner.playlistView != null) )
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
