/*
 * Runs the podcast episode list screen. It shows a Playlist in a RecyclerView and turns play,
 * pause, stop, skip, repeat, download, delete, share and ringtone requests into started or bound
 * service calls to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast22033_PlaylistManager, then redraws the list from their local broadcasts. The playlist is
 * built straight from resource arrays, or, when expandable, is loaded, saved and expanded by the
 * playlist manager, which passes lists back and forth through its static current playlist. onStart
 * binds both services and registers four receivers, and onStop saves, unbinds and unregisters
 * them, so receivers and the cache binding are live only between those calls. Track info dialogs,
 * permission prompts and the write-settings screen keep their pending work in fields, several of
 * which survive recreation through the saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's callbacks, so a tapped row reaches onItemClick and a long press reaches
 * showContextMenu.
 */
public class Podcast22033 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Builds the PendingIntent that asks AudioService to play track playlistIndex; in this class
	 * the download-and-play menu action hands it to the cache service. The nested load
	 * PendingIntent points at the manager's saved playlist file. With flags 0,
	 * PendingIntent.getService returns an existing PendingIntent when the request code and intent
	 * match (action, component, data and categories count, extras do not), so callers pass a fresh
	 * requestCode and the nested one takes RequestCodes.next() to keep earlier extras from being
	 * reused.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int playlistIndex, String notificationTitle, int requestCode)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playlistIndex);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
		// Without a playlist the id extra is left out, but the track index is still sent.
		if (null != playlist)
		{
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22033_PlaylistManager.getActionPrefix());
		if (null != notificationTitle && !notificationTitle.isEmpty())
		{
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", notificationTitle);
		}
		Intent loadIntent = Podcast22033_PlaylistManager.createLoadIntent(context, "Podcast22033_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	// Human-readable version of the current track
	private String buildTrackDescription(AudioItem currentItem)
	{
		// Starts empty, so a null item or one with neither title nor uri still yields the
		// listening_to string with an empty name. With a title, the non-empty artist, album and
		// date are joined in that order inside parentheses, and the uri follows after a space;
		// e.g. title T, artist A, album B and no date give T (A, B), a space, then the uri.
		// Without a title the bare uri is used.
		String result = "";
		if (null != currentItem)
		{
			String title = currentItem.title;
			if (null != title && title.length() > 0)
			{
				// We have a title
				String artist = currentItem.artist;
				String album = currentItem.album;
				String date = currentItem.pubDate;
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasDate = (null != date && date.length() > 0);
				if (hasArtist || hasAlbum || hasDate)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasDate)
						{
							// pubDate goes through DateParser and is formatted as an abbreviated
							// date with DateUtils; the formatting is repeated in each branch so a
							// separating comma appears only after an earlier field.
							Date parsed = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasDate)
						{
							Date parsed = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasDate)
						{
							Date parsed = DateParser.parse(date);
							title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				// title is non-empty here because the branch required it, so a space always
				// separates it from the uri.
				if (0 < title.length())
				{
					title += " ";
				}

				result = title + currentItem.uri;
			}
			else if (null != currentItem.uri && currentItem.uri.length() > 0)
			{
				// Use file name
				result = currentItem.uri;
			}
		}

		// The composed text fills the argument of the listening_to string resource; callers share
		// the whole result.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Dialog ids for the managed-dialog calls: showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog switch on them. GET_TRACK_INFO is the progress dialog shown while metadata
	 * is fetched and SHOW_TRACK_INFO shows the result.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GET_TRACK_INFO = 3;

	// Maximum age of a saved playlist before it is reloaded
	private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

	/**
	 * -1 until onCreate fills it from AppUtils.getAppNameResId; it is later passed to
	 * AppUtils.getAppName to build the share fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and list position of a sound save waiting on a
	 * permission or the write-settings screen; -1 in both means nothing is pending. The type also
	 * serves as the runtime permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy; binding is
	 * asynchronous, so most methods test it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * The list shown in the RecyclerView. It is replaced wholesale when the manager broadcasts a
	 * loaded or expanded list, and when the service already holds the same playlist it is swapped
	 * for the service's instance so both share index and player state.
	 */
	private Playlist playlist;

	// Fields used to update track info dialog
	int trackInfoScrollY;
	/**
	 * Track info dialog contents: showTrackInfo fills them, onPrepareDialog renders them, and
	 * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
	 * with the same text and scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Used to fill in track info when received
	AudioItem pendingAudioItem;
	/**
	 * The metadata fetch running for pendingAudioItem; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * isNewHtml compares live stream uris against this value, which is saved and restored with the
	 * instance state; volatile makes a write visible to other threads.
	 */
	volatile String lastBadHtml;

	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	private Toast toast = null;

	private int sentinelA = 0xDFFFFFFF;
	private int sentinelB = 0xDFFFFFFF;

	/**
	 * serviceBound is true once audioServiceConnection has connected; serviceBinding marks a
	 * bindService call whose connection has not arrived yet, so onStart does not bind twice.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private boolean blinkVisible = false;
	private static boolean downloadOptionsEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the track arrays describe a playlist the manager must expand; saved with the
	 * instance state, it decides whether onStop saves through the manager and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshAdapter or the service connection to start track 0 once both playlist and
	 * service exist; onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;
	private boolean ringtonePending = false;
	private boolean notificationPending = false;
	private boolean alarmPending = false;
	private boolean retainingConfig;

	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists, so
	 * onCreateOptionsMenu can start the progress view later; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True while the SHOW_TRACK_INFO dialog should be visible; its OK and cancel listeners clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text put in the track title view, kept so onCreate can show it again after recreation.
	 */
	private String statusText;
	private TextView trackTitleView;

	// Track to start playing as soon as the playlist is ready
	private int autoPlayTrack = -1;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper
			= new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this,
				"material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, forwarding maxAgeMillis as the
	 * age limit. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers refreshPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.LOAD", null, this, Podcast22033_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22033_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the list itself is handed over through the manager's
	 * static setCurrentPlaylist, set here before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.SAVE", null, this, Podcast22033_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22033_playlist.json");
		Podcast22033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call, or pushes the current playlist and cache tracker into
	 * the existing one, then restores the scroll position stored by savePlaylistState. It also
	 * settles a pending auto-play once playlist and service both exist, which is why it runs each
	 * time the playlist is built or replaced.
	 */
	private void refreshAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}

		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22033));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
				if (null != audioCacheService)
				{
					adapter.setCacheTracker(audioCacheService);
				}
			}
		}

		// listIndex was written by savePlaylistState; 0 is used when nothing was stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != playlist && null != audioService)
		{
			// An explicit track from the start intent wins over autoPlayPending. Playback starts
			// only when the service is stopped, or paused on another playlist, so a running
			// session is left alone; e.g. autoPlayTrack 3 with the service stopped plays index 3,
			// while with the service playing nothing starts. Either way the request is consumed by
			// resetting it to -1.
			if (0 <= autoPlayTrack)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			// Cleared whenever playlist and service both exist, even if nothing was started.
			autoPlayPending = false;
		}
	}

	/**
	 * Playback order used when a playlist is built or reloaded in onCreate, refreshPlaylist and
	 * PlaylistManagerReceiver, and read by the shuffle indicator.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (null == result)
		{
			if (null != playlist)
			{
				result = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Applies the repeat mode to the running service and the shown playlist, stores its enum name
	 * under REPEAT_MODE, and shows messageText as a toast when it is non-empty; the menu items
	 * pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
	{
		if (null != audioService)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.commit();
			}
		}

		if (null != messageText && 0 < messageText.length())
		{
			if (null != messageText && 0 < messageText.length())
			{
				// One Toast is reused, so repeated taps replace its text instead of queueing
				// several toasts.
				if (null == toast)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (null != toast)
				{
					toast.setText(messageText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Handles the player control buttons by view id; a null view or an unknown id does nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (null == view)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.play:
			{
				// Play hands the current playlist to the service and sends its play action with
				// the playlist's current index (0 without a playlist) and player type 2.
				if (null != audioService)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22033");
				}
				break;
			}

			case R.id.pause:
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop:
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev:
			{
				// When the service is running this playlist, the service skips so playback
				// follows; otherwise only the playlist's selection moves and the list is redrawn
				// to show it.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case R.id.next:
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				String messageText = "";
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					messageText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					messageText = getString(R.string.audio_shuffle_is_off);
				}
				break;
			}
			
			case R.id.indicator_repeat:
			{
				// A missing playlist or repeat mode counts as OFF. Each tap steps OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, announcing the new mode.
				Playlist.RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF);

				switch (repeatMode)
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
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onStart registers the receivers on this local manager, so it is obtained here first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast22033_activity_title);

		// Set up recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter content changes do not change its own
		// size, so they need no relayout of the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set up accent color
		if (-1 == accentColor)
		{
			accentColor = AppUtils.getAppNameResId(this);
		}

		// Retain Track Info dialog if session is being restored
		boolean showPendingTrackInfo = false;
		// On recreation the dialog contents, status text and refresh flags come back from the
		// bundle written by onSaveInstanceState; a restored pendingAudioItem means a metadata
		// fetch was running when the activity went away.
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingAudioItem)
			{
				showPendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
			{
				showStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		Intent startIntent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
		// pick it up again.
		if (null != startIntent && null == savedInstanceState)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load cached Playlist if still valid
		if (!Podcast22033_PlaylistManager.isLoadingOrExpanding(this))
		{
			// onCreate builds or requests a playlist only when the manager is idle. Expandable
			// track arrays go through requestPlaylistLoad; otherwise the list is built at once
			// from the four resource arrays with a fixed cache key, repeat OFF and the episode
			// activity as owner.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22033_track_types, R.array.Podcast22033_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 0 while a track info dialog is shown or pending. Otherwise the default is one day.
				long maxAgeMillis = (showingTrackInfo || showPendingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS);
				// The loaded list arrives later as PLAYLIST_LOADED; no adapter is set until then.
				requestPlaylistLoad(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Podcast22033/podcast_playlist_601131_278432_22033";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast22033_track_files, R.array.Podcast22033_track_titles, R.array.Podcast22033_track_descriptions, R.array.Podcast22033_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22033_Episode";
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is still busy, its broadcast will deliver the playlist. Only a
			// fresh start recomputes the expandable flags, since recreation restored them, and an
			// expansion in progress shows the refresh progress.
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22033_track_types, R.array.Podcast22033_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast22033_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Scroll position and player state are written on every pause so refreshAdapter can restore
	 * them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
	 * fully visible, and that is stored as 0. With a playlist, its player state name and current
	 * index are stored as well.
	 */
	private void savePlaylistState()
	{
		if (null != layoutManager)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == listIndex)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (null != preferences)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", listIndex);
					if (null != playlist)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys here must match those read in onCreate. The track info scroll offset is read from the
	 * live dialog view only while the dialog shows; otherwise the key is not written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (null != pendingAudioItem)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds AudioService and starts and binds AudioCacheService
	 * unless already connected or connecting, and registers each receiver whose field is still
	 * null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && null != audioCacheService)
		{
			// Already connected: reload and merge the shared cache file and select this screen's
			// own cache file, the same two steps audioCacheConnection takes on connect.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Podcast22033_cache.dat");
		}

		// Register broadcast receivers
		if (null == audioCacheReceiver)
		{
			// Receivers go to the in-process local broadcast manager; onStop unregisters each one
			// and nulls its field, which is how onStart knows to register it again.
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (null != audioCacheReceiver)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		if (null == audioServiceReceiver)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (null == ringtoneReceiver)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (null == playlistManagerReceiver)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	/**
	 * Releases in a fixed order: save an expandable playlist, cancel the cache refresh, unbind the
	 * player, detach the cache tracker from the adapter, request a cache save while the service
	 * reference still exists, unbind the cache service, then unregister the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless it is already being saved or expanded
		if (playlistExpandable)
		{
			// Skipped while the manager is already saving or expanding, so no second save is
			// queued.
			if (!Podcast22033_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// cancel(true) makes isCancelled true, which ends the background loop early and keeps
		// onPostExecute from touching the list.
		if (null != refreshTask)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (null != adapter)
		{
			adapter.setCacheTracker(null);
		}

		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		// Unregister broadcast receivers
		if (null != audioCacheReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// trackTitleView is dropped so showStatusText looks it up again, and the refresh progress
		// is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Builds the per-track menu. Each entry's group id picks the action in onContextItemSelected
	 * (4 share, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
	 * pause, 17 stop, 18 rewind, 19 delete), and its item id carries the list position back.
	 * Nothing is added for an invalid position.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, int position)
	{
		if (null != playlist && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only Share can appear. Downloadable remote tracks that
			// are not cached get download and stream entries; every other track gets play controls
			// and, when cached, Delete.
			if (null != audioCacheService)
			{
				// Show download options if track file can be cached
				if (null != item && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (downloadOptionsEnabled)
					{
						// Has the item been queued or downloaded already?
						CacheItem.CacheState downloadState;
						// downloadState is assigned inside the condition and the chain stops at
						// the first failing test. Example: QUEUED hides both download entries,
						// while STREAMING shows Download but not Download and Play.
						boolean showDownloadable = (null != audioCacheService
								&& (downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING);
						if (showDownloadable)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								// Offer Download and Play option
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							// Offer Download option
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					// Is the item being downloaded?
					boolean showDownloading = (null != audioCacheService && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if (showDownloading)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState;
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean showStreamable = (null != audioCacheService
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING);
					if (showStreamable)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// isPlaying here means this row is the current track of the playlist the
					// service holds, not that audio is sounding; audioService.isPlaying() is
					// checked separately for Pause.
					boolean isPlaying = (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
					if (isPlaying && audioService.isPlaying())
					{
						// Offer Pause option
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					// Audio is playing streaming or downloaded
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						// Offer Stop
						menu.add(17, position, 0, R.string.audio_context_menu_stop);

						// Offer Rewind if not yet at start of file
						if (null != audioService && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						// A row that is not current but has saved progress can still be rewound,
						// which resets that progress.
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// This branch reads the player state stored on the playlist instead of asking
					// the service.
					boolean isPlaying = (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
					AudioService.PlayerState playerState = playlist.playerState;

					// Offer Play if not already playing
					if (!isPlaying || playerState != AudioService.PlayerState.Playing)
					{
						// Play is offered unless this row is current and Playing; e.g. a current
						// row that is Paused gets Play and Stop but not Pause.
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					// Track is playing streaming or downloaded
					if (isPlaying)
					{
						// Offer Pause option
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						// Offer Stop option
						if (playerState != AudioService.PlayerState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						// Offer Rewind if not yet at start of file
						if (null != audioService && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						// Has this track been played back before? Offer rewind
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Can the track be deleted?
					if (null != item && audioCacheService.isCached(item.uri))
					{
						// Offer delete option
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for every valid row while shareEnabled is set.
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Shows share as an always-visible action or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a refresh started before the menu existed is shown now. The
	 * superclass three-argument variant finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (null != item)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (null != item)
		{
			// Go to current track is visible only when the service holds this playlist and it has
			// a current index; supportInvalidateOptionsMenu after connecting or loading reruns
			// this check.
			item.setVisible(playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& -1 != playlist.getCurrentIndex());
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here, including the two shuffle items, set handled to false and are
	 * offered to the superclass; the result is true if either side handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) 
		{
			case R.id.goto_current_track:
			{
				// Same test as onPrepareOptionsMenu; failing it shows a toast instead of opening
				// the episode screen.
				if (null == playlist
					|| null == audioService
					|| !playlist.isSamePlaylist(audioService.getPlaylist())
					|| -1 == playlist.getCurrentIndex())
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, Podcast22033_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
					Podcast22033_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (null != playlist)
				{
					// The repeat menu items apply silently by passing a null message; without a
					// playlist they go to the superclass.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.share:
			{
				String msg = "";
				// Share text prefers the service's now-playing text, skipped when it equals the
				// no_track string, followed by the current item's uri; e.g. now-playing X and uri
				// U give the listening_to text for X, a space, then U. Without a service track the
				// playlist's current item is described, and an empty result falls back to the app
				// name.
				if (null != audioService && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (null != trackName && 0 < trackName.length() && !trackName.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem)
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg += audioItem.uri;
					}
				}
				else if (null != playlist && -1 != playlist.getCurrentIndex())
				{
					msg = buildTrackDescription(playlist.getCurrentItem());
				}

				if (0 == msg.length())
				{
					msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				break;
			}
			
			case R.id.refresh:
			{
				// The scroll position is saved first so refreshAdapter can restore it when the
				// expanded list arrives.
				savePlaylistState();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22033");
				Analytics.trackEasyEventWithCategory(getActivityTypeForAnalytics(), "Refresh", null);
				break;
			}
			
			case R.id.stop:
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			default:
				handled = false; 
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		
		return handled;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration-change recreation; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, the manager's stored status picks the next step: EXPANDED
		// requests a fresh expansion and SAVED reloads the file with the one-day age limit; any
		// other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refreshOnRestart();
			PlaylistStatus status = Podcast22033_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch and clearing pendingAudioItem keeps late callbacks from opening
		// dialogs, since the listeners check pendingAudioItem for null.
		if (null != metadataTask)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case SHOW_TRACK_INFO:
			{
				// The view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case GET_TRACK_INFO:
			{
				// Indeterminate progress dialog; cancelling it while a fetch runs stops the fetch
				// and removes the dialog, so the next showDialog builds a fresh one.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlgInterface)
					{
						if (null != metadataTask)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingAudioItem = null;
							removeDialog(GET_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Reconciles the cache service's per-uri state with the playlist and the player on a
	 * background thread and returns whether anything changed, after which onPostExecute redraws
	 * the list. A new instance runs after each service connection and each cache LOADED broadcast.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean mediaChanged = false;
			// Copied into a final local so the loop keeps one reference even if onStop nulls the
			// field meanwhile.
			final AudioCacheService audioCacheService = Podcast22033.this.audioCacheService;

			if (null != playlist && null != audioCacheService)
			{
				// keepFile below needs both NetworkState.isStorageAvailable() and the cached file
				// on disk; downloadAllowed gates resuming queued downloads.
				final boolean onWiFi = NetworkState.isStorageAvailable();
				final boolean downloadAllowed = NetworkState.canDownload();

				if (null != audioService)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, currentItem is AudioItem.empty(),
					// which each row is compared with in isSameTrack.
					AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					boolean isSameItemIsPlaying;

					int count = playlist.size();
					// isCancelled is checked on every pass, so onStop's cancel ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (null != item)
						{
							String uri = item.uri;
							isSameItemIsPlaying = item.isSameTrack(currentItem);

							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Example: an item flagged downloaded whose file no longer exists
								// is unpinned and marks the list changed; an item in state
								// DOWNLOADED without the flag is pinned when its file is present,
								// or reset to NONE.
								if (cacheItem.downloaded)
								{
									// Stop keeping the file if it is missing or not on Wi-Fi
									boolean keepFile = onWiFi && cacheFileExists(cacheItem.fileName);
									if (!keepFile)
									{
										audioCacheService.setPinned(uri, false);
										mediaChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepFile = onWiFi && cacheFileExists(cacheItem.fileName);
									if (keepFile)
									{
										// Request Keep file
										audioCacheService.setPinned(uri, true);
									}
									else
									{
										// Clear from cache
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									mediaChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads resume only when NetworkState.canDownload()
								// allows it and the item is downloadable and not a live stream. A
								// row left in PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Resume queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameItemIsPlaying))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									mediaChanged = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while sounding
							// and PAUSED while paused, so its row follows the player.
							if (samePlaylist && isSameItemIsPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									mediaChanged = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									mediaChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the pin-and-clear step runs; no player states
					// change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (null != item)
						{
							String uri = item.uri;
							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// Stop keeping the file if it is missing or not on Wi-Fi
									boolean keepFile = onWiFi && cacheFileExists(cacheItem.fileName);
									if (!keepFile)
									{
										audioCacheService.setPinned(uri, false);
										mediaChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean keepFile = onWiFi && cacheFileExists(cacheItem.fileName);
									if (keepFile)
									{
										// Request Keep file
										audioCacheService.setPinned(uri, true);
									}
									else
									{
										// Clear from cache
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									mediaChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(mediaChanged);
		}

		/**
		 * Runs on the main thread and redraws only if the task was not cancelled and something
		 * changed.
		 */
		@Override
		protected void onPostExecute(Boolean modified)
		{
			if (!isCancelled() && modified && null != recyclerView)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * The most recent cache refresh task; onStop cancels it.
	 */
	private CacheRefreshTask refreshTask;

	/**
	 * Runs before each showing of a managed dialog. SHOW_TRACK_INFO copies the saved fields into
	 * the view; GET_TRACK_INFO starts the metadata fetch for pendingAudioItem, so showing that
	 * dialog is what launches the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case SHOW_TRACK_INFO:
			{
				if (showingTrackInfo && null != trackInfoView)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (null != titleText)
					{
						titleText.setText((null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView fieldText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional row (artist, album, year, stream status, description) shows
					// its heading, divider and text only when its field is non-empty, otherwise
					// all three are GONE. showTrackInfo sets artist, album and year to empty
					// strings, so those rows stay hidden for freshly fetched info.
					if (null != trackInfoArtist && trackInfoArtist.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != fieldText)
						{
							fieldText.setText(trackInfoArtist);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != fieldText)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != fieldText)
						{
							fieldText.setText(trackInfoAlbum);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != fieldText)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && trackInfoYear.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != fieldText)
						{
							fieldText.setText(trackInfoYear);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != fieldText)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != fieldText)
						{
							fieldText.setText(trackInfoShoutcast);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != fieldText)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription && trackInfoDescription.length() > 0)
					{
						if (null != heading)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (null != fieldText)
						{
							fieldText.setText(trackInfoDescription);
							fieldText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (null != scroll)
							{
								// The scroll is posted so it runs after the description has been
								// laid out; trackInfoScrollY is the restored offset, or 0 for a
								// fresh dialog.
								scroll.post(new Runnable()
								{
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (null != heading)
						{
							heading.setVisibility(View.GONE);
						}
						if (null != line)
						{
							line.setVisibility(View.GONE);
						}
						if (null != fieldText)
						{
							fieldText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GET_TRACK_INFO:
			{
				final AudioItem item = pendingAudioItem;
				if (null != item)
				{
					// Live streams are queried with ShoutcastInfoTask only when isNewHtml accepts
					// the uri; otherwise the dialog opens at once with empty stream metadata.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingAudioItem = item;
							TrackInfoTask.Listener htmlListener = new TrackInfoTask.Listener()
							{
								public void onTrackInfo(StreamMetadata metadata)
								{
									AudioItem current = pendingAudioItem;
									if (null != current)
									{
										showTrackInfo(current, metadata);
									}
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(htmlListener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}

					// Get the track info for the currently selected file in the list
					pendingAudioItem = item;
					// Dialogs for these tracks open with StreamMetadata.empty(), so they show the
					// item's title and description.
					MetadataCallback listener = new MetadataCallback()
					{
						public void onMetadata(TrackMetadata metadata)
						{
							AudioItem current = pendingAudioItem;
							if (null != current)
							{
								showTrackInfo(current, StreamMetadata.empty());
							}
						}
					};

					if (item.isAsset())
					{
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
						metadataTask = assetInfoTask;
						try
						{
							String streamUri = item.uri;
							// Asset tracks are opened under the playlist's asset folder when it is
							// set; e.g. folder audio and uri a.mp3 open audio/a.mp3, while an
							// empty folder opens a.mp3.
							String assetPath = (null != playlist) ? playlist.assetFolder : null;
							if (null != assetPath && !"".equals(assetPath))
							{
								streamUri = assetPath + "/" + streamUri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(streamUri)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							pendingAudioItem = null;
							// On failure the fetch state is cleared and removing the progress
							// dialog is posted to the handler rather than done inside
							// onPrepareDialog, which is still preparing that dialog.
							if (null != handler)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										pendingAudioItem = item;
										metadataTask = null;
										pendingAudioItem = null;
										removeDialog(GET_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					// Any other track is read from its uri by UrlTrackInfoTask.
					UrlTrackInfoTask streamInfoTask = new UrlTrackInfoTask(listener);
					metadataTask = streamInfoTask;
					streamInfoTask.execute(new String[]{item.uri});
					return;
				}

				// No pending item: both dialogs are removed on a later main-loop pass, an error
				// toast is shown and the failure goes to analytics.
				if (null != handler)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(SHOW_TRACK_INFO);
							removeDialog(GET_TRACK_INFO);
							Toast.makeText(
									Podcast22033.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
				break;
			}
		}
	}

	/**
	 * True for a non-null src that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String src)
	{
		return null != src && !src.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise checks the path the
	 * cache service maps fileName to.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return null != audioCacheService && null != fileName && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Called from the metadata task listeners. It clears the fetch state at once, then posts the
	 * dialog work to the main-thread handler, which removes the progress dialog, fills the info
	 * fields and shows SHOW_TRACK_INFO.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		metadataTask = null;
		pendingAudioItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(GET_TRACK_INFO);

					// Metadata is compared by reference with StreamMetadata.empty(), so only a
					// real result fills the stream fields.
					if (null != metadata && metadata != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// Example: item title Show and song title Song give Show, two line
						// separators, then Song; an empty song title leaves just Show.
						trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);

						// The stream status is five lines: online or offline (a nonzero
						// streamStatus means online), current and unique listeners, peak, maximum
						// and bitrate.
						trackInfoShoutcast =
								getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * The item id is the list position set by showContextMenu and the group id names the action;
	 * position -1 and unknown groups go to the superclass. Handled groups return true after their
	 * break, whether or not they could act.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (-1 != position)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Groups 1 to 3 save the track as ringtone, notification or alarm sound once
					// write-settings access exists; without it the user is first sent to the
					// system settings page, and onActivityResult resumes the save.
					if (ringtonePending)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsAction(1, position);
						}
					}
					break;
				}

				case 2:
				{
					if (notificationPending)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsAction(2, position);
						}
					}
					break;
				}

				case 3:
				{
					if (alarmPending)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsAction(3, position);
						}
					}
					break;
				}
					
				case 4:
				{
					if (shareEnabled)
					{
						Intent sendIntent = null;
						if (null != playlist)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (null != selectedItem)
							{
								String msg = buildTrackDescription(selectedItem);
								if (0 == msg.length())
								{
									msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				}
					
				// Showing GET_TRACK_INFO makes onPrepareDialog start the fetch for
				// pendingAudioItem.
				case 6:
				{
					if (null != playlist)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem)
						{
							selectedItem.type.isLiveStream();
							pendingAudioItem = selectedItem;
							showDialog(GET_TRACK_INFO);
						}
					}
					break;
				}
				
				case 11:
				{
					if (null != playlist)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// A fresh request code keeps this PendingIntent apart from earlier
							// ones for other tracks. A bound cache service downloads directly;
							// otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
							// play intent to the service.
							int requestCode = RequestCodes.next();
							PendingIntent fileIntent = createPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
							if (null != fileIntent)
							{
								if (null != audioCacheService)
								{
									audioCacheService.download(selectedItem.uri, false, true, fileIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", fileIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22033");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
					
				// Download only: same routing as group 11 but without autoplay.
				case 12:
				{
					if (null != playlist)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							if (null != audioCacheService)
							{
								audioCacheService.download(selectedItem.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				
				case 13:
				{
					if (null != playlist && null != audioCacheService)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				
				// Stream and Play both go through playTrackAt, which resumes from saved progress.
				case 14:
				case 15:
				{
					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22033");
					break;
				}
				
				// Pause and Stop act only when this row is the current track of the service's
				// playlist; otherwise they break and the method still returns true.
				case 16:
				{
					if (null != audioService && null != playlist)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
					
				case 17:
				{
					if (null != audioService && null != playlist)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
					
				case 18:
				{
					if (null != audioService && null != playlist)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isPlaying = samePlaylist && playlist.isCurrentIndex(position);
						boolean doNotify = false;
						String uri;
						// Rewind on the current track seeks the player to 0 and clears saved
						// progress; on any other row it only clears saved progress, so a later
						// playTrackAt reads 0 and starts from the beginning. It returns true early
						// only when an adapter was redrawn.
						if (isPlaying)
						{
							// Perform Rewind on current player
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (null != audioCacheService)
							{
								uri = playlist.getItemUri(position);
								audioCacheService.setProgress(uri, 0);
							}
							doNotify = true;
						}
						else if (null != audioCacheService)
						{
							uri = playlist.getItemUri(position);
							audioCacheService.setProgress(uri, 0);
							doNotify = true;
						}
						
						if (doNotify)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
					
				// Delete goes straight to the bound cache service, or through a DELETE intent when
				// it is not bound; the DELETED broadcast later shows a toast.
				case 19:
				{
					if (null != playlist)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (null != selectedItem)
						{
							if (null != audioCacheService)
							{
								audioCacheService.deleteCache(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Request codes 1 to 3 are the save types passed by startSaveWithPermission, and the position
	 * is the pendingPermissionArg recorded there. A grant runs the matching save; every result
	 * clears the pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by which.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records type and position first so the asynchronous rationale or permission result can
	 * resume. With storage permission granted it saves at once; otherwise it shows the rationale
	 * when the platform asks for one, or requests the permission directly with type as the request
	 * code.
	 */
	private void startSaveWithPermission(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPermissionArg = position;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// pendingPermissionType is read when OK is pressed, so it
										// must still hold the type recorded above.
										ActivityCompat.requestPermissions(Podcast22033.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingPermissionType = -1;
										pendingPermissionArg = -1;
										break;
									}

									default:
									{
										pendingPermissionType = -1;
										pendingPermissionArg = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() 
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
				{
					setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Starts SetRingtoneService for the selected track after checking, in order, mounted external
	 * storage, a playlist, a valid index, not a live stream, and a phone radio for the ringtone
	 * type; each failure shows its own toast. Notification and alarm sounds skip the phone check.
	 */
	private void setAudioAsRingtone(int position, int type)
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted)
		{
			if (null != playlist)
			{
				AudioItem selectedItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (null != selectedItem)
				{
					if (!selectedItem.type.isLiveStream())
					{
						// A ringtone can only be set on a device with a phone
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// PHONE_TYPE_NONE means the device has no telephony radio.
						boolean hasPhone = (null != telephonyManager && TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
						if (hasPhone || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Give user a notification that this cannot be done
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
			// Give user a notification that this cannot be done
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display string; callers pass only the three types
	 * handled, and any other value throws.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resourceId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Records the pending save, explains why, and on OK opens the system write-settings page for
	 * this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsAction(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPermissionArg = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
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

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
							}

							default:
							{
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() 
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) write-settings access is granted at install, so this returns true there;
	 * later versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings page, granted access resumes the recorded save only if both pending
		// fields are set; a refusal clears them.
		if (50 == requestCode)
		{
			if (canWriteSettings())
			{
				if (-1 != pendingPermissionType && -1 != pendingPermissionArg)
				{
					startSaveWithPermission(pendingPermissionType, pendingPermissionArg);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Selects the index, then starts playback only when the adapter returns an item and the
	 * service is bound. The cache service's saved progress for the uri is sent as SEEK_TO when it
	 * is 0 or more, so a track resumes where it stopped.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter currentAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (currentAdapter != null)
		{
			item = (AudioItem)currentAdapter.getItem(trackIndex);
		}
		
		if (null != item && null != audioService)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
			if (null != audioCacheService)
			{
				int trackPosition = audioCacheService.getProgress(item.uri);
				if (trackPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", trackPosition);
				}
			}
			startService(intent);

			trackTitleView = null;

			// Binding with the play intent reconnects when the binding was lost; serviceBinding
			// keeps onStart from binding again meanwhile.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or, if the menu is not built
	 * yet, defers it through progressWhenReady.
	 */
	private void showRefreshProgress()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the indicator if the item exists and drops any deferred request.
	 */
	private void hideRefreshProgress()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * True when the service holds this playlist, whatever its playback state; receivers and the
	 * skip buttons use it to decide whether the service or the local list handles an event.
	 */
	private boolean isPlaylistPlaying()
	{
		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the given playlist to the service, keeping the service's current track if it is in it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers pass the field playlist, so newPlaylist and playlist are the same object here.
		// When the service's list does not match it, the new list is handed over only if it is the
		// same playlist, with its current index taken from the service; the service's player state
		// is then copied onto it.
		if (null != audioService && null != newPlaylist)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service playlist's index is kept when its item there is the service's
					// current item. Otherwise the current item is searched in the new list, first
					// as an item and then by uri; e.g. indexOf gives -1 but the uri is found at 2,
					// so 2 is used. A result of -1 leaves the new list's index unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (-1 == currentIndex || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (-1 == currentIndex)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceReference, read with get().
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			if (null != playlist && null != audioService)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; a service already holding the same
				// playlist keeps its own instance, which replaces the field and the adapter's list
				// so index and state are shared.
				if (null == servicePlaylist || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A cache refresh runs on each connect, then a pending auto-play starts now that
				// the service exists; refreshAdapter does the same when the playlist arrives after
				// the service.
				refreshTask = new CacheRefreshTask();
				if (null != refreshTask)
				{
					refreshTask.execute();
				}

				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;

			// Merges the shared cache file and selects this screen's own file, then gives the
			// service to the adapter and refreshes cache states.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Podcast22033_cache.dat");

			if (null != audioService && null != playlist)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setAutoPlay(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setCacheTracker(audioCacheService);
			}

			refreshTask = new CacheRefreshTask();
			if (null != refreshTask)
			{
				refreshTask.execute();
			}
		}

		// Removes the cache tracker from the adapter so rows stop querying the lost service.
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			cacheStatusListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setCacheTracker(null);
			}
		}
	};

	/**
	 * Each call flips the current-time view between visible and invisible.
	 */
	private Blinker blinkTimer = 
	new Blinker(new Runnable() {
		public void run()
		{
			if (null != timeCurrentView)
			{
				timeCurrentView.setVisibility(blinkVisible 
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Pushes the player position into the seek bar and time text, and reposts itself every 1000 ms
	 * while the service is playing, so the loop ends by itself once playback stops. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (null != audioService)
			{
				if (null != seekBar)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						updateTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						updateTimeText("0:00");
					}
     
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores text for the instance state and writes it to the track title view, looked up lazily
	 * because onStop and playTrackAt drop the cached view.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (null == trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Status changes redraw the list, deletion of a uri in this playlist shows a toast, a LOADED
	 * broadcast for either of this screen's two cache files reruns the cache refresh, and an error
	 * with text shows that text.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (null != uri && uri.length() > 0
						&& null != playlist)
				{
					int index = playlist.indexOfUri(uri);
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (null != uri && uri.length() > 0
						&& null != playlist && -1 != playlist.indexOfUri(uri))
				{
					Toast.makeText(Podcast22033.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				if (null != filename)
				{
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast22033_cache.dat"))
					{
						refreshTask = new CacheRefreshTask();
						if (null != refreshTask)
						{
							refreshTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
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
				String errorText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (null != errorText && 0 < errorText.length())
				{
					Toast.makeText(Podcast22033.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores player broadcasts while the service holds another playlist. State changes redraw the
	 * list, position changes move the seek bar and time text, and error text replaces the track
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Only get broadcasts for current playlist's runtime
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					updateTimeText(TimeFormatter.formatTime(position));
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
				String errorText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (null != errorText)
				{
					showStatusText(errorText);
				}
			}
		}
	}
	
	/**
	 * Looks up the current-time view once and reuses it afterwards.
	 */
	private void updateTimeText(String displayText)
	{
		if (null == timeCurrentView)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (null != timeCurrentView)
		{
			timeCurrentView.setText(displayText);
		}
	}

	/**
	 * A loaded or expanded list replaces the shown one with repeat OFF and the current playback
	 * order, is synchronised with the service and redrawn; a loaded list is saved back, while an
	 * expanded one ends the refresh progress. A failed load falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Measured before the field is replaced: true when the service is bound and holds
				// no playlist or the same one as the old list, in which case the new list is
				// handed to it again below.
				boolean isPlaylistPlaying = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast22033_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Saved so the manager's file holds the list with the mode settings applied
					// above.
					savePlaylist();
					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					Podcast22033.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaylistPlaying = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast22033_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					Podcast22033.this.supportInvalidateOptionsMenu();
				}
				// Progress ends whether or not a list was delivered.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs UI work, ending the refresh progress; loading and
				// saving errors only break.
				String statusName = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (null != statusName)
				{
					// The status extra must name a PlaylistStatus constant. Enum valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row after any interstitial ad. The playlist goes
	 * through the manager's static setCurrentPlaylist rather than the intent, and
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen in the task back to the top
	 * instead of stacking another.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		Intent intent = new Intent(this, Podcast22033_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast22033_PlaylistManager.setCurrentPlaylist(playlist);
		
		AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Stores the swatch accent as toolbarColor unless it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int bodyTextColor)
	{
		if (-1 != accentColor)
		{
			toolbarColor = accentColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{

	}
	
	/**
	 * Lowercases the category, giving podcast_event.
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22033_activity_title);
	}

    /**
     * Asks the manager to rebuild the list from the four track resource arrays and save it
     * afterwards; the result returns as PLAYLIST_EXPANDED. A seed playlist with the same cache
     * key, source, order, repeat OFF and owner as onCreate's is handed over first through
     * setCurrentPlaylist.
     */
    private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22033_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Podcast22033/podcast_playlist_601131_278432_22033";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22033_Episode";
		Podcast22033_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22033_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22033_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22033_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22033_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22033_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays until the EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides
		// it.
		showRefreshProgress();
	}
	
    private CacheSource cacheStatusListener;

}
