/*
 * Shows a list of podcast episodes and connects it to two bound services: an audio player that
 * plays the list and a download cache that stores episodes on disk. The playlist is either built
 * straight from resource arrays or requested from a separate playlist manager service, which
 * answers with local broadcasts that replace `playlist`, refresh the adapter and hand the new list
 * to the player. `onStart` binds both services and registers four local receivers, and `onStop`
 * saves, unbinds and unregisters them, so the service fields are only meaningful between those two
 * calls. A background `CacheSyncTask` reconciles cache entries with files on disk and with the
 * player's state, and it is restarted whenever a service connects or a cache file finishes
 * loading. Setting an episode as a ringtone, notification or alarm sound chains a write-settings
 * check, a storage permission request and a service call, carrying the pending request in two
 * fields.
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

public class Podcast21688 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this screen shares it; when false, `showContextMenu` never
	 * offers the "download" and "download and play" entries.
	 */
	private static boolean downloadEnabled = true;
	private static ParentChecker navHelper = new MivorioActivity.ParentChecker();

	/**
	 * Toggled on each `progressBlinker` tick, so successive runs alternate the current-time label
	 * between visible and invisible.
	 */
	private boolean blinkOn = false;
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Toast toast = null;
	private int unsetMarker = -536870913;
	private int unsetMarkerAlt = -536870913;
	private int toolbarColor;
	private String statusText;
	/**
	 * Starts at -1 as an unset marker. `onCreate` replaces it with `AppUtils.getAppNameResId` only
	 * while it is still -1, and the share fallbacks pass it to `AppUtils.getAppName`.
	 */
	int themeColor = -1;
	/**
	 * Holds the ringtone request while dialogs, the settings screen or the permission prompt are
	 * open: 1 means ringtone, 2 notification, 3 alarm, and -1 means nothing pending. Every path
	 * that finishes or abandons a request resets it and `pendingTrackIndex` together.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	/**
	 * True only after `onServiceConnected`; `audioBinding` is set as soon as `bindService` is
	 * called, so `onStart` does not issue a second bind while the first is still in flight.
	 * `onStop` clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
    /**
     * Set when `onStart` starts and binds the cache service, and cleared in `onStop` after
     * unbinding, so the service is started and bound once per start.
     */
    private boolean cacheServiceStarted;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync task is kept: each place that starts a new one cancels the previous task
	 * first, so results from a stale pass never overwrite a newer one.
	 */
	private CacheSyncTask loadTask;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheServiceBound;
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * True means a refresh is under way but the refresh menu item did not exist yet to show it;
	 * `onCreateOptionsMenu` replays the progress once the item is inflated. It is saved and
	 * restored across recreation.
	 */
	private boolean progressActive;
	private boolean retainingInstance;
	/**
	 * Decides whether the options menu keeps its refresh item; it is true only when the playlist
	 * can be expanded from its resource arrays.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

    private Playlist playlist;
	private CacheSource cacheData;

	/**
	 * The track-info dialog's content. These fields are filled by `showTrackInfo`, read by
	 * `onPrepareDialog` for dialog 2, and saved and restored with the instance state so an open
	 * dialog survives rotation with its scroll offset.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;

	/**
	 * The track whose information is being fetched while the progress dialog is up. When it is
	 * non-null at save time it is stored as "GettingTrackInfo", and `onCreate` then loads the
	 * playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Declared volatile so a value written on one thread is visible to `isNewHtml` on another; a
	 * uri equal to it is treated as not new. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is read
	 * only on a fresh start and consumed once by the service connection or by `refreshList`,
	 * whichever runs first with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * When the player binds, its playlist is reconciled with this screen's list, the cache sync is
     * restarted, and any pending auto-play is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; the null check just below covers a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty player takes over this screen's list. When the player already holds the
				// same logical playlist, the screen adopts the player's instance instead, so the
				// current index and state it shows are the ones the player is using. A player busy
				// with a different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Restarted here because the previous pass may have run without a player and so
				// skipped the playing, paused and streaming states.
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = new CacheSyncTask();
				if (loadTask != null) {
					loadTask.execute();
				}

				// An explicit track from the intent wins over the generic `pendingAutoPlay`, which
				// starts at track 0; both are cleared so the play happens only once per
				// connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Re-runs `onPrepareOptionsMenu`, whose "go to current track" visibility depends on
			// the player that just connected.
			supportInvalidateOptionsMenu();
        }

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

    /**
     * When the cache service binds, its index files are loaded, the list adapter is given the
     * service so rows can show cache state, and a sync pass is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder)
		{
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
			// Merges the shared "audio_cache.dat" first and then selects this screen's own file; a
			// LOADED broadcast for either name later restarts the sync task.
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrent("Podcast21688_cache.dat");

			// If the player is already playing this screen's list, auto-play is switched back on
			// for it.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheTracker(cacheService);
			}

			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new CacheSyncTask();
			if (loadTask != null) {
				loadTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// On an unexpected disconnect the adapter stops reading cache state, so rows do not
			// query a service that is gone.
			cacheData = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheTracker(null);
			}
		}
	};

	/**
	 * Each tick flips the current-time label's visibility, so the label blinks at whatever
	 * interval the `Blinker` runs.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the player's position into the seek bar and the time label, then reschedules itself
	 * one second later, but only while the player is playing, so the updates stop by themselves on
	 * pause or stop. A position of -1 means the player has none, and the label then shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
						// The label is looked up lazily and cached, because `onStop` and
						// `playTrack` clear cached views and the layout may not have been searched
						// yet.
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(progress));
						}
					}
					else
					{
						seekBar.setProgress(progress);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						// Posting through the seek bar ties the repeat to that view's message
						// queue; with a null seek bar or service the chain ends.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds a pending PLAY request for the audio service with the track index, player type 2, the
	 * playlist id and the manager prefix, plus a nested pending request that loads
	 * "Podcast21688_playlist.json" through the playlist manager. The nested one gets its own code
	 * from `RequestCodes.next()`, and the caller passes a fresh `requestCode`, because Android
	 * reuses a PendingIntent whose request code and intent match an existing one. The context
	 * menu's "download and play" hands the result to the cache service.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast21688_PlaylistManager.getPreferencesPrefix());
		// The title extra is added only when non-empty, so a null or "" title never reaches the
		// service.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
		}
		Intent loadIntent = Podcast21688_PlaylistManager.createLoadIntent(context, "Podcast21688_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

    /**
     * Builds the share text "title (album, artist, date) uri" from whichever parts are present,
     * inside the `listening_to` string. For example, a title "Ep 1" with an empty album, artist
     * "Ann" and a publish date gives "Ep 1 (Ann, <formatted date>) ep1.mp3". A track with no title
     * falls back to the uri alone, and a null track gives an empty name.
     */
    private String describeTrack(AudioItem track)
	{
		String trackName = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.pubDate;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only if at least one of album, artist or date exists; the
				// comma separators depend on which earlier part was written.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear)
						{
							// The publish date string is parsed by `DateParser` and rendered as an
							// abbreviated, locale-formatted date with no time of day.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL
									| DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL
									| DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}

				// At this point `title` is known to be non-empty, so a single space always
				// separates it from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += track.uri;
				trackName = title;
			}
			else
			{
				String file = track.uri;
				if (file != null && file.length() > 0) {
					trackName = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
    }

	/**
	 * Stores the request, then either runs it or asks for storage permission first. The permission
	 * type doubles as the request code, so `onRequestPermissionsResult` can map codes 1, 2 and 3
	 * back to the sound type.
	 */
	private void requestStoragePermission(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android suggests a rationale, the user first sees an explanation dialog; OK
			// requests permission, while Cancel, any other button or dismissal drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast21688.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
		else
		{
			// Permission is already held, so the sound is set at once and the pending request is
			// cleared; a type outside 1 to 3 does nothing but still clears it.
			switch (permissionType)
			{
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing `maxAgeMillis` as
	 * the allowed age. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * `PlaylistManagerReceiver`.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.LOAD", null, this, Podcast21688_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21688_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task fields right away, then posts the UI work to the main-thread handler: it
	 * closes progress dialog 3, fills the info fields from the item and any stream metadata, and
	 * opens dialog 2. The runnable reads the parameter `pendingItem`, not the field that was just
	 * set to null.
	 */
	void showTrackInfo(AudioItem pendingItem, StreamMetadata metadata)
	{
		infoTask = null;
		this.pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcastString = "";
					// Metadata counts as present only when it is non-null and is not the very
					// instance returned by `StreamMetadata.empty()`, which is a reference
					// comparison.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// A non-empty song title is placed under the item title after a blank
							// line.
							trackTitle = pendingItem.title + separator + separator + metadata.getSongTitle();
						} else {
							trackTitle = pendingItem.title;
						}
						// The stream summary holds five lines: online or offline status, current
						// and unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastString = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = pendingItem.title;
					}

					trackShoutcast = shoutcastString;
					// This path never supplies artist, album or year, so `onPrepareDialog` hides
					// those rows.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The analytics label records whether the uri differed from `lastBadHtml` when
					// the dialog was shown.
					Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info",
							isNewHtml(pendingItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies a repeat mode in three places, the player, the local playlist and the "REPEAT_MODE"
	 * preference stored as the enum name, then optionally shows `message`. `commit` writes
	 * synchronously, so the preference is on disk before the toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences appPreferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", Context.MODE_PRIVATE);
		if (appPreferences != null)
		{
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			// A single Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if (toast == null) {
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
	 * The same click listener serves both buttons; callers switch on `which` to tell OK from
	 * Cancel, and the cancel listener handles Back or an outside tap.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns true only for a non-null value that differs from `lastBadHtml`. For example, with
	 * `lastBadHtml` set to "a", the input "b" gives true, "a" gives false and null gives false.
	 */
	private boolean isNewHtml(String html)
	{
		boolean result = false;
		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Opens the system "modify system settings" screen for this package with request code 50.
	 * `onActivityResult` then checks the permission again and, if it is now granted, continues
	 * with the storage permission step using the stored type and index.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before the player is given a newly loaded `candidate`, its current track and player state
	 * are carried over from the player. When the player holds a different logical playlist the
	 * method returns without touching it. When the player has no playlist, `candidate` is handed
	 * over directly.
	 */
	private void setCurrentPlaylistState(Playlist candidate)
	{
		if (audioService != null && candidate != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(candidate)) {
						return;
					}
					// The player's index is trusted only if it still points at the item actually
					// playing; otherwise the playing item is searched in `candidate` first by item
					// and then by uri. For example, an episode moved from index 3 to index 5 is
					// found by the search and the candidate's index becomes 5.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = candidate.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = candidate.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A -1 or out-of-range result leaves the candidate's own index unchanged.
					if (candidate.isValidIndex(currentTrack)) {
						candidate.setCurrentIndex(currentTrack);
					}
				}

				candidate.playerState = audioService.getState();
			}

			audioService.setPlaylist(candidate);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text in `statusText` so `onSaveInstanceState` can restore it, and writes it to the
	 * title view if that view can be found.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks `index` as current, then, if the adapter returns an item and the player is connected,
	 * hands the playlist to the player and sends a PLAY request. Any saved position for the uri is
	 * attached as SEEK_TO so playback resumes where it stopped. It reads `recyclerView` directly,
	 * so it needs `onCreate` to have run.
	 */
	private void playTrack(int index) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				int position = cacheService.getProgress(item.uri);
				// A negative value from `getProgress` means no saved position, so no seek is
				// requested and playback starts from the beginning.
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
				}
			}
			startService(intent);

			// Forces `setStatusText` to look the title view up again.
			trackTitleView = null;
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid and that the item is not a live stream, and shows a toast for the first check that
	 * fails. If all pass, the item, the asset folder and the sound type go to
	 * `SetRingtoneService`, whose outcome comes back as a broadcast to `SetRingtoneReceiver`.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// True when no `TelephonyManager` is available or the phone type is
						// anything but NONE. The ringtone type needs this to be true, while
						// notification and alarm sounds are allowed either way.
						boolean wifiMode = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (wifiMode || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three `RingtoneManager` sound types to display names and throws for any other
	 * value; every caller in this class passes one of those three.
	 */
	private String soundTypeName(int soundType)
	{
		int soundNameRes;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundNameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundNameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundNameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(soundNameRes);
	}

	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty-source
	 * playlist is first published as the manager's current playlist, then the EXPAND request names
	 * the arrays and the target file and asks for a save once expanding ends. The answer arrives
	 * as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21688_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Podcast21688/podcast_playlist_601131_278432_21688";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21688_Episode";
		Podcast21688_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21688_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21688_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21688_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21688_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21688_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist and
	 * cache service, then restores the scroll position saved by `savePosition`. Finally it carries
	 * out a pending auto-play when both a playlist and the player exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast21688);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheTracker(cacheService);
				}
			}
		}

		SharedPreferences appPreferences = getPreferences(0);
		if (appPreferences != null)
		{
			int listIndex = appPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The precedence is `isStopped() || (isPaused() && !samePlaylist)`: a stopped
				// player always starts the track, a paused player only when it was paused on
				// another playlist, and a playing player is never interrupted. `autoPlayTrack` is
				// consumed even when nothing is started.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

        return mode;
    }

	/**
	 * Persists the first fully visible row, where -1 means none fully visible and is stored as 0,
	 * together with the player state name and the current index, in this activity's private
	 * preferences. `refreshList` reads "listIndex" back.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences appPreferences = getPreferences(0);
			if (appPreferences != null)
			{
				SharedPreferences.Editor editor = appPreferences.edit();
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
	 * True only when the player is connected and holds the same logical playlist as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * With the refresh item present the progress is shown now and nothing is left pending; without
	 * it, `progressActive` stays true so `onCreateOptionsMenu` can show the progress later.
	 */
	private void showRefreshProgress()
	{
		boolean starting = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			starting = false;
		}
		progressActive = starting;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	/**
	 * The manager reads the playlist from its static slot rather than from the intent, so
	 * `setCurrentPlaylist` must be called before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.action.SAVE", null, this, Podcast21688_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21688_playlist.json");
		Podcast21688_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after any interstitial ad. CLEAR_TOP reuses an
	 * episode screen already on the stack, and the playlist travels through the manager's static
	 * slot rather than the intent.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast21688_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21688_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
	}

	/**
	 * Builds the long-press menu. Each entry's item id is the row position and its group id is the
	 * action: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop,
	 * 18 rewind, 19 delete, 4 share. Remote, downloadable, uncached items get the
	 * download-oriented set; local or cached items get the playback set. Without the cache service
	 * only Share can appear.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (cacheService != null)
				{
					if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri))
					{
						if (downloadEnabled) {
							String uri = item.uri;
							boolean showDownload = false;

							if (cacheService != null)
							{
								CacheItem.CacheState cacheState = cacheService.getStatus(uri);

								// Downloading is offered unless the item is already queued,
								// downloading, downloaded or playing; "download and play" is also
								// hidden while the item is streaming.
								if (cacheState == CacheItem.CacheState.QUEUED ||
										cacheState == CacheItem.CacheState.DOWNLOADING ||
										cacheState == CacheItem.CacheState.DOWNLOADED ||
										cacheState == CacheItem.CacheState.PLAYING)
								{
									showDownload = false;
								}
								else
								{
									showDownload = true;
								}
							}
							if (showDownload)
							{
								CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
								if (cacheState != CacheItem.CacheState.STREAMING)
									menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
								menu.add(12, position, 0, R.string.audio_context_menu_download);
							}
						}

						String uri = item.uri;
						boolean showCancel = false;

						if (cacheService != null)
						{
							CacheItem.CacheState cacheState = cacheService.getStatus(uri);
							// Cancel appears only while the state is DOWNLOADING.
							showCancel = cacheState == CacheItem.CacheState.DOWNLOADING;
						}
						if (showCancel) {
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}

						uri = item.uri;
						boolean showStream = false;

						if (cacheService != null)
						{
							CacheItem.CacheState cacheState = cacheService.getStatus(uri);
							// Stream is hidden while the item is streaming, downloading,
							// downloaded or playing.
							if (cacheState == CacheItem.CacheState.STREAMING ||
									cacheState == CacheItem.CacheState.DOWNLOADING ||
									cacheState == CacheItem.CacheState.DOWNLOADED ||
									cacheState == CacheItem.CacheState.PLAYING) {
								showStream = false;
							} else {
								showStream = true;
							}
						}
						if (showStream) {
							menu.add(14, position, 0, R.string.audio_context_menu_stream);
						}

						boolean isPlaying = false;
						boolean isCurrent = false;

						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							isPlaying = true;
							if (playlist.isCurrentIndex(position))
								isCurrent = true;
						}

						if (isPlaying && isCurrent && audioService.isPlaying()) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						// Stop needs this row to be the player's current track and the player to
						// be playing or paused. Rewind then depends on the live position; for any
						// other row it depends on the position saved in the cache.
						if (isPlaying && isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
							if (audioService != null) {
								if (audioService.getCurrentPosition() > 0) {
									menu.add(18, position, 0, R.string.audio_context_menu_rewind);
								}
							}
						} else {
							if (cacheService.getProgress(item.uri) > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
					else
					{
						boolean isPlaying = false;
						boolean isCurrent = false;

						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							isPlaying = true;
							if (playlist.isCurrentIndex(position)) {
								isCurrent = true;
							}
						}

						// This branch reads the state copied into the playlist, not the player's
						// live state; `setCurrentPlaylistState` and the player keep that copy up
						// to date.
						AudioService.PlayerState state = playlist.playerState;

						// Play is hidden only for the row the player is currently playing.
						if (!isPlaying || !isCurrent || state != AudioService.PlayerState.Playing) {
							menu.add(15, position, 0, R.string.audio_context_menu_play);
						}

						if (isPlaying && isCurrent)
						{
							if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
								menu.add(16, position, 0, R.string.audio_context_menu_pause);
							}

							if (state != AudioService.PlayerState.Stopped) {
								menu.add(17, position, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getCurrentPosition() > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							if (cacheService.getProgress(item.uri) > 0) {
								menu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}

						if (item != null)
						{
							// Delete appears only when the uri is already in the cache.
							if (cacheService.isCached(item.uri)) {
								menu.add(19, position, 0, R.string.audio_context_menu_delete);
							}
						}
					}
				}

				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21688_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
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
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the permission is now
	 * granted and a request is pending, the flow continues with the storage permission; otherwise
	 * the pending request is dropped. Other codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed()
	{
        super.onBackPressed();
    }

	/**
	 * Handles the transport buttons by view id. Play, pause and stop need a connected player.
	 * Previous and next go through the player only when it plays this playlist; otherwise they
	 * just move the local current index and redraw the list, and a missing playlist produces an
	 * error toast.
	 */
	@Override
	public void onClick(View view)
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
					// Without a playlist, track 0 is requested.
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21688");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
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
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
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
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String modeText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String modeText = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast naming the new mode; a missing playlist or mode counts as OFF.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					mode = playlist.repeatMode;
				}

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
	}

	/**
	 * Reads the row from the item id and the action from the group id set in `showContextMenu`; id
	 * -1 goes to the superclass. Group 6 opens the track-info progress dialog. Groups 1 to 3 run
	 * only when the matching allow flag is set. Every group except unknown ones inside the inner
	 * switch ends up returning true, including those that did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId != 6)
		{
			switch (groupId)
			{
				case 1:
					// The sound flows first need the write-settings permission; when it is
					// missing, the storage step runs later from `onActivityResult`.
					if (ringtoneAllowed)
					{
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(position);
							if (track != null)
							{
								String shareText = describeTrack(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					switch (groupId)
					{
						case 11:
							if (playlist != null)
							{
								AudioItem track = playlist.getItem(position);
								if (track != null && track.isDownloadable() && !track.type.isLiveStream())
								{
									// A fresh request code per download keeps each pending play
									// action distinct from earlier ones.
									int requestCode = RequestCodes.next();
									PendingIntent action = createPlayIntent(this, playlist, position, track.title, requestCode);
									if (action != null)
									{
										// With the cache service bound the download is queued
										// directly; otherwise the same request is sent as a
										// DOWNLOAD intent, which starts the service if needed. In
										// both cases the pending action plays the episode once the
										// download has finished.
										if (cacheService != null) {
											cacheService.download(track.uri, false, true, action);
										} else {
											Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
											intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", action);
											startService(intent);
										}
										Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21688");
										return true;
									}
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
							}
							break;
						case 12:
							if (playlist != null)
							{
								AudioItem track = playlist.getItem(position);
								if (track != null && track.isDownloadable() && !track.type.isLiveStream())
								{
									if (cacheService != null) {
										cacheService.download(track.uri, false);
									} else {
										Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
										intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
										startService(intent);
									}
								} else {
									// An item that cannot be downloaded breaks out and falls
									// through to the final return; a missing playlist returns true
									// without doing anything.
									break;
								}
							}
							return true;
						case 13:
							if (playlist != null && cacheService != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									cacheService.cancelDownload(audioItem.uri);
									return true;
								}
							}
							break;
						case 14:
						case 15:
							playTrack(position);
							Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21688");
							return true;
						case 16:
							if (audioService != null && playlist != null)
							{
								boolean isCurrent = false;

								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									isCurrent = true;
								}

								if (isCurrent)
								{
									audioService.playerType = 2;
									audioService.setAutoPlay(true);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
							}
							break;
						case 17:
							if (audioService != null && playlist != null)
							{
								boolean isCurrent = false;

								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									isCurrent = true;
								}

								if (isCurrent)
								{
									audioService.playerType = 2;
									audioService.setAutoPlay(true);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
							}
							break;
						case 18:
							// For the row the player is on, playback is sought to 0 and the saved
							// position is cleared; for any other row only the saved position is
							// reset. Either way the list is redrawn so progress indicators update.
							if (audioService != null && playlist != null) {
								boolean rewind = false;
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.playerType = 2;
									audioService.setAutoPlay(true);
									audioService.seekTo(0);
									if (cacheService != null) {
										cacheService.setProgress(playlist.getItemUri(position), 0);
									}
									rewind = true;
								} else if (cacheService != null) {
									cacheService.setProgress(playlist.getItemUri(position), 0);
									rewind = true;
								}
								if (rewind) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break;
						case 19:
							if (playlist != null)
							{
								AudioItem track = playlist.getItem(position);
								if (track != null)
								{
									// Deletes through the bound service when there is one;
									// otherwise a DELETE intent starts the cache service to do it.
									if (cacheService != null) {
										cacheService.deleteCache(track.uri);
										return true;
									}

									Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
									startService(intent);
									return true;
								}
							}
							break;
						default:
							return super.onContextItemSelected(item);
					}
					break;
			}
		}
		else if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				pendingItem = track;
				showDialog(3);
			}
		}

		return true;
	}

	/**
	 * Sets up the list, restores the track-info and refresh state saved by `onSaveInstanceState`,
	 * and reads the auto-play extra only on a fresh start. The playlist source is then chosen:
	 * when the manager service is idle, an expandable playlist is requested from the saved file
	 * while a fixed one is built synchronously from the resource arrays. When the manager is still
	 * busy, only the flags are derived and the playlist arrives later by broadcast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21688_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needLoad = false;

		// Guarded so a value already set is not replaced.
		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running before recreation must run again, so the playlist load
			// below uses a max age of 0.
			if (pendingItem != null) {
				needLoad = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Pending auto-play always starts cleared; only `autoPlayTrack` can request playback after
		// creation.
		pendingAutoPlay = false;

        if (!Podcast21688_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21688_track_types, R.array.Podcast21688_track_files);
            if (playlistExpandable)
            {
				needRefreshAction = true;
				// The max age is one day. 0 is passed while a track-info dialog or fetch is being
				// restored.
				loadPlaylist(!showingTrackInfo && !needLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Podcast21688/podcast_playlist_601131_278432_21688";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Podcast21688_track_files, R.array.Podcast21688_track_titles, R.array.Podcast21688_track_descriptions, R.array.Podcast21688_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21688_Episode";

                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // On recreation the flags were already restored from the bundle, so they are derived
            // again only on a fresh start.
            if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21688_track_types, R.array.Podcast21688_track_files);
				needRefreshAction = playlistExpandable;
            }

			if (Podcast21688_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

	/**
	 * Creates dialog 2, the track-info view, and dialog 3, the indeterminate "getting info"
	 * progress. Both ways of closing dialog 2 clear `showingTrackInfo`, so it is not reopened
	 * after rotation. Cancelling dialog 3 cancels the running fetch and forgets the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cleanup runs only when a task exists; a dialog cancelled before any task
						// was assigned is simply dismissed.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Keeps the Share action always visible when sharing is enabled, keeps Refresh only when the
	 * playlist can be expanded, and replays a refresh progress that was requested before the item
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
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
	 * Cancels an in-flight info fetch so its callback does not run against a destroyed activity,
	 * and drops the player reference.
	 */
	@Override
    protected void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
    }

    /**
     * The repeat-mode menu entries are handled first and, unlike the button, set the mode without
     * a toast. The other entries are dispatched only when no repeat entry matched, and unknown ids
     * go to the superclass, whose result decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changeRepeat = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    changeRepeat = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    changeRepeat = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    changeRepeat = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
				break;
        }

        boolean handled = false;
        if (changeRepeat) {
            handled = true;
        }

		if (!handled)
        {
            switch (item.getItemId())
            {
                // Opens the episode screen only when the player holds this playlist and a current
                // index exists; otherwise a "no current track" toast is shown.
                case R.id.goto_current_track:
                    boolean haveTrack = false;
                    if (playlist != null && audioService != null)
                    {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        int index = playlist.getCurrentIndex();
                        if (sameList && index != -1)
                        {
							haveTrack = true;
							Intent intent = new Intent(this, Podcast21688_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", index);
							Podcast21688_PlaylistManager.setCurrentPlaylist(playlist);
							startActivity(intent);
                        }
                    }

                    if (!haveTrack) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}

                    handled = true;
                    break;
                case R.id.refresh:

                    // The scroll position is saved before the list contents are replaced, so
                    // `refreshList` can scroll back afterwards.
                    savePosition();
                    refreshPlaylist();

					analyticsEventName();
					Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast21688");
					Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
					handled = true;
					break;

                case R.id.share:
                    // Share text is chosen in order: the player's now-playing text plus the
                    // playing uri when the player has a track, otherwise the playlist's current
                    // item via `describeTrack`, otherwise a sentence naming the app. A now-playing
                    // text equal to `no_track` is ignored.
                    String trackPath = "";

                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
								&& !title.equals(getString(R.string.no_track))) {
							trackPath = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (trackPath.length() > 0) {
								trackPath += " ";
							}
							trackPath += audioItem.uri;
                        }
                    }
                    else if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1) {
                            trackPath = describeTrack(playlist.getCurrentItem());
						}
                    }

                    if (trackPath.length() == 0) {
                        trackPath = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
					}

                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", trackPath);
                    startActivity(shareIntent);
                    handled = true;
                    break;

                case R.id.preferences:
					Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
					handled = true;
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent is = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(is);
					}
					handled = true;
					break;
            }
        }

		if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

	/**
	 * Position is saved on every pause, so the list reopens where it was left.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, each heading, rule and text group is shown only when its value is non-empty,
	 * and the description's scroll offset is restored after layout by posting. For dialog 3, the
	 * fetch for `pendingItem` is started here: live streams use the stream-info task, local assets
	 * use an asset descriptor, and anything else is fetched by URL.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
		String separator;
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
            	TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (title != null)
    			{
    				String dialogTitle;
    				if (trackTitle != null && trackTitle.length() > 0)
    				{
    					dialogTitle = trackTitle;
    				}
    				else
    				{
    					dialogTitle = getString(R.string.track_has_no_title);
    				}

    				title.setText(dialogTitle);
    			}
    			
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (trackArtist != null && trackArtist.length() > 0)
				{
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
					}

    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
					}

    				if (artistText != null)
    				{
    					artistText.setText(trackArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
					}

    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
					}

    				if (artistText != null) {
    					artistText.setVisibility(View.GONE);
					}
    			}

    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackAlbum != null && trackAlbum.length() > 0)
				{
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
					}

    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
					}

    				if (albumText != null)
    				{
    					albumText.setText(trackAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
					}

    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
					}

    				if (albumText != null) {
    					albumText.setVisibility(View.GONE);
					}
    			}

    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackYear != null && trackYear.length() > 0)
				{
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
					}

    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
					}

    				if (yearText != null)
    				{
    					yearText.setText(trackYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
					}

    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
					}

    				if (yearText != null) {
    					yearText.setVisibility(View.GONE);
					}
    			}

    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
					}

    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
					}

    				if (shoutcastText != null)
    				{
    					shoutcastText.setText(trackShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
					}

    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
					}

    				if (shoutcastText != null) {
    					shoutcastText.setVisibility(View.GONE);
					}
    			}

    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackDescription != null && trackDescription.length() > 0)
				{
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
					}

    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
					}

    				if (descriptionText != null)
    				{
    					descriptionText.setText(trackDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null)
    					{
    						// Posted because scrolling has no effect before the freshly set text
    						// has been laid out.
    						scrollView.post(new Runnable()
							{
    							@Override
    							public void run()
								{
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			}
    			else
    			{
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
					}

    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
					}

    				if (descriptionText != null) {
    					descriptionText.setVisibility(View.GONE);
					}
    			}
    		}
    	}
    	else if (id == 3)
    	{
			AudioItem track = pendingItem;
			if (track != null) {
				// A live stream whose uri equals `lastBadHtml` skips the fetch and shows the
				// dialog at once with empty metadata.
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingItem = track;
						DownloadCallback callback = new DownloadCallback(this, track);
						infoTask = new ShoutcastInfoTask(callback);
						((ShoutcastInfoTask) infoTask).execute(new String[] { track.uri });
					} else {
						showTrackInfo(track, StreamMetadata.empty());
					}
				} else {
					pendingItem = track;
					AssetCallback callback = new AssetCallback(this, track);
					if (track.isAsset()) {
						infoTask = new AssetTrackInfoTask(callback);
						try {
							String path = track.uri;
							separator = (playlist != null) ? playlist.assetFolder : null;

							// Assets are opened under the playlist's asset folder when it is set;
							// for example, a folder "audio" and uri "ep1.mp3" open
							// "audio/ep1.mp3".
							if (separator != null && !"".equals(separator)) {
								path = separator + '/' + track.uri;
							}

							((AssetTrackInfoTask) infoTask).execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and an
							// error is shown from a posted runnable.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new AssetErrorRunnable(this, track));
						}
					} else {
						infoTask = new UrlTrackInfoTask(callback);
						((UrlTrackInfoTask) infoTask).execute(new String[] { track.uri });
					}
				}
			} else {
				// A null item means there is nothing to fetch; an error is posted to the UI and
				// recorded in analytics.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
				Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
    }

    /**
     * "Go to current track" is visible only when the player holds this playlist and it has a
     * current index, which matches the condition used when the entry is tapped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (sameList && index != -1) {
					visible = true;
				}
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Codes 1 to 3 are the permission types sent by `requestStoragePermission`; on grant the sound
	 * is set for `pendingTrackIndex`. The pending request is cleared afterwards for every code,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's last recorded result decides the next
	 * step: after an expand the playlist is expanded again, and after a save it is reloaded with a
	 * one-day max age.
	 */
	@Override
    protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refreshOnRestart();
            PlaylistStatus previousLoadResult = Podcast21688_PlaylistManager.readStatus(this);
            if (previousLoadResult == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (previousLoadResult == PlaylistStatus.SAVED)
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
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the previous value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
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

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Rebinds everything `onStop` released. The player is bound with a START action unless already
	 * bound or binding. The cache service is both started and bound, since a started service keeps
	 * running after the screen unbinds; if it is still bound, its index files are reloaded. Each
	 * receiver is registered only when its field is null, and `onStop` nulls them, so each start
	 * registers once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the user's default play mode from the podcast preferences on every start.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrent("Podcast21688_cache.dat");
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
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Releases in a fixed order: save an expandable playlist unless the manager is already saving
	 * or expanding, cancel the sync task, unbind the player, detach the adapter from the cache,
	 * request a cache save, unbind the cache, unregister all four receivers, and drop cached
	 * views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast21688_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheTracker(null);
		}

		// Requested before unbinding, while `cacheService` still refers to the bound service.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchColorIndex)
	{
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
    protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the result broadcasts from `SetRingtoneService`; both outcomes are recognised
	 * but no action is taken on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionString = intent.getAction();

			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(actionString))
			{
			}
			else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(actionString))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's answers. LOADED and EXPANDED both take the manager's current
	 * playlist, reset its repeat mode to OFF and set its shuffle mode, carry over the player's
	 * state, refresh the list and, if the player was on the old list or had none, hand the new
	 * list to it. Only LOADED saves again, since the expand request already asked for a save.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode existingRepeatMode;
                Playlist.ShuffleMode existingShuffleMode;
                Playlist loadedPlaylist;

                // Evaluated before `playlist` is replaced, so it compares the player against the
                // list that was on screen before this update.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                existingRepeatMode = Playlist.RepeatMode.OFF;
				existingShuffleMode = getShuffleMode();

				loadedPlaylist = Podcast21688_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    if (audioService != null)
                    {
                        setCurrentPlaylistState(playlist);
                    }

                    refreshList();
                    savePlaylist();

                    if (samePlaylist)
					{
                        audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

                    supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.RepeatMode existingRepeatMode;
                Playlist.ShuffleMode existingShuffleMode;
                Playlist loadedPlaylist;

                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                existingRepeatMode = Playlist.RepeatMode.OFF;
				existingShuffleMode = getShuffleMode();

				loadedPlaylist = Podcast21688_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					if (audioService != null)
                    {
                        setCurrentPlaylistState(playlist);
                    }

                    refreshList();

					if (samePlaylist)
					{
                        audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.Podcast21688.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// `valueOf` throws for a name that is not a `PlaylistStatus` constant; only an
					// expand error changes the UI, by stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
                            break;
						case ERROR_SAVING:
                            break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws the rows. A deletion of one of
	 * this playlist's uris shows a toast. Loading either of the two cache files restarts the sync
	 * and redraws. An error shows its message in a toast.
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
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (!"com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
				{
					String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
					if (uri != null && uri.length() > 0)
					{
						if (playlist != null && playlist.indexOfUri(uri) != -1) {
							Toast.makeText(Podcast21688.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}

				}
				else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
				{
					String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
					if (fileName != null) {
						// Only the two index files this screen loads trigger a new sync; loads of
						// other files are ignored.
						if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21688_cache.dat")) {

							if (loadTask != null) {
								loadTask.cancel(true);
							}
							loadTask = new CacheSyncTask();
							if (loadTask != null) {
								loadTask.execute();
							}

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
				{
				}
				else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast21688.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
		}
	}

    /**
     * Ignores every broadcast unless the player is playing this screen's playlist. State changes
     * redraw the list, position changes move the seek bar and time label, and errors appear as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
				return;
			}

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
				return;
			}

			if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs one pass over the playlist off the main thread and brings the cache service's entries
	 * in line with the files on disk and the player's current state. It returns whether anything
	 * changed, and the list is redrawn only in that case. Without a connected player only the file
	 * checks run.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected void onCancelled() {}

		@Override
		protected Object doInBackground(Object[] params)
		{
			AudioItem trackItem;
			boolean changed = false;
			// Copied into a local once so the whole pass uses the same service even if the field
			// changes while it runs.
			AudioCacheService cacheService = Podcast21688.this.cacheService;

			if (playlist != null && cacheService != null)
			{
				boolean appLinked = NetworkState.isStorageAvailable();
				boolean downloading = NetworkState.canDownload();

				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current;
					if (samePlaylist) {
						current = audioService.getCurrentItem();
					} else {
						// For another playlist every row is compared with an empty item instead of
						// null, so no row counts as current.
						current = AudioItem.empty();
					}

					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String key = trackItem.uri;
							boolean isCurrent = trackItem.isSameTrack(current);
							if (cacheService.contains(key))
							{
								CacheItem cacheItem = cacheService.getItem(key);
								// An entry flagged as downloaded is unpinned when its file is
								// missing; when storage is unavailable the file also counts as
								// missing.
								if (cacheItem.downloaded)
								{
									boolean fileExists = false;

									if (appLinked) {
										if (cacheService != null) {
											File file = null;
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
											}
											if (file != null && file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists)
									{
										cacheService.setPinned(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (appLinked) {
										if (cacheService != null) {
											File file = null;
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
											}
											if (file != null && file.exists()) {
												fileExists = true;
											}
										}
									}

									if (fileExists) {
										cacheService.setPinned(key, true);
									} else {
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are requested again only when downloading is
								// currently possible, and live streams and non-downloadable items
								// are skipped.
								if (downloading && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										cacheService.download(trackItem.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on any item that is no
									// longer the player's current track is turned into STOPPED.
									if (!samePlaylist || !isCurrent)
									{
										cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's state is taken from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left unchanged when
							// stopped.
							if (samePlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming()) {
										cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String key = trackItem.uri;

							if (cacheService.contains(key))
							{
								CacheItem cacheItem = cacheService.getItem(key);

								if (cacheItem.downloaded)
								{
									boolean fileExists = false;

									if (appLinked) {
										if (cacheService != null) {
											File file = null;
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
												if (file != null && file.exists()) {
													fileExists = true;
												}
											}
										}
									}

									if (!fileExists)
									{
										cacheService.setPinned(key, false);
										changed = true;
									}

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (appLinked) {
										if (cacheService != null) {
											File file = null;
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
												if (file != null && file.exists()) {
													fileExists = true;
												}
											}
										}
									}

									if (fileExists) {
										cacheService.setPinned(key, true);
									} else {
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		/**
		 * Runs on the main thread; a cancelled or unchanged pass leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			}
		}
	}
}
