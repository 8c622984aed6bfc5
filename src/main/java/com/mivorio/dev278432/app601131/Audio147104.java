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
 * Audio player screen. It shows a playlist, drives the bound AudioService through intents and
 * follows it through local broadcasts. Playlist loading, expansion and saving run in
 * Audio147104_PlaylistManager.
 */
public class Audio147104 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;

	// Checks whether the parent activity can be reached
	private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheSource infoLoader;
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean refreshing;
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingConfig;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;

    /**
     * -1 until onCreate resolves the default artwork.
     */
    int artworkResId = -1;

    private PlaybackMode streamMode = PlaybackMode.STREAM;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * Codes 1 to 3 are both storage permission request codes and the values kept in
     * pendingPermissionRequest. 50 is used only for the write-settings activity result.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 in both fields means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

	// Constants for the shared preferences framework
	private static final String APP_PREFS_ID = "com.mivorio.dev278432.app601131.AudioActivity";

	/**
	 * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the activity-private getPreferences()
	 * store. PLAYLIST_MODE holds the shuffle mode and REPEAT_MODE the repeat mode, both in the
	 * getPrefs() file.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	// Constants for saving and restoring instance state
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo"; // AudioItem
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	// Indicate whether the activity is showing the properties dialog
	boolean showingTrackInfo;

	// Current description for track info dialog
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingItem; // item for which track info is being obtained
	TrackInfoTask currentInfoTask; // task running in background
	/**
	 * Read by isNewTrackInfoHtml and saved across configuration changes.
	 */
	volatile String lastBadHtml;

	// the view containing the track properties
	private View trackInfoView;

	private final Handler handler = new Handler();

	private int lastRotation = -1;

    // The track index passed in the starting intent
    // -1 means don't autoplay anything
    private int autoPlayTrack = -1;

	/*
	 * Methods called by Mivorio framework
	 * ===================================================================
	 */

	/** Return this activity's replacement table */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return compatHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio147104_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/*
	 * Implementation of activity methods
	 * ===========================================================
	 */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio147104_activity_title);

		// Use play and pause buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflate and show layout with specific buttons
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// Hide the stub if nothing was inflated
				stub.setVisibility(View.GONE);
			}
		}

		// Set listeners for playback buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

		// Set up the recyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (artworkResId == -1) {
			artworkResId = AppUtils.getAppNameResId(this);
		}

		// More defaults
		boolean retained = false;

		// Restore state saved before a configuration change
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// A shown dialog or a pending track-info request counts as retained state, which
			// changes the maximum age of the playlist load below.
			retained = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
				retained = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText); // make sure it's shown
			}
			// will be started when the appbar items are ready
			refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent i = getIntent();
		if (i != null) {
			// Read the autoplay index, which will be -1 if no autoplay is
			// requested
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

			i.getBooleanExtra("fromNotification", false);
		}

        // There is no autoplay
        pendingAutoPlay = false;

		// Load the playlist unless the playlist manager is busy
		if (!Audio147104_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether the playlist has to be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio147104_track_types,
					R.array.Audio147104_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Send a request to load the saved playlist
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// A retained or about-to-be-restored track info dialog passes 0 instead of
				// one day as the maximum cache age.
				if (showingTrackInfo || retained) {
					// Track properties dialog is retained by system or about to
					// be restored
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Create the playlist from resources
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(
						this);
				// The cache key, source, modes and playlistId must match those set in
				// expandPlaylist, so both paths describe the same playlist.
				playlistBuilder.cacheKey = "Audio147104/playlist_601131_278432_147104";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder
						.addTracks(this,
								R.array.Audio147104_track_files,
								R.array.Audio147104_track_titles,
								R.array.Audio147104_track_descriptions,
								R.array.Audio147104_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
            // The playlist manager is busy so don't load a new playlist.
			if (savedInstanceState == null) {
				// Only on a fresh start. After a configuration change both flags come from the
				// saved state above.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio147104_track_types,
						R.array.Audio147104_track_files);
			}

            // The spinner ends when the manager replies with PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            if (Audio147104_PlaylistManager.isExpanding(this)) {
                // Manager is expanding the playlist. Show animation in the
                // Refresh icon.
                showRefreshAction();
            }
        }

		// Make music stream the default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no toolbar text color is known yet, so the toolbar theme's color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the ad layout again
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show share
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. When it is removed, refreshItem
		// stays null and show/hideRefreshAction only track the refreshing flag.
		if (refreshNeeded) {
			// Get refresh from the menu layout and start the animation
			// if it was in progress in the previous instance
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/** Return a summary for a given track */
	private String describeItem(AudioItem item) {
		// Worked example: title "Blue", artist "Ann", no album and year "1999" give "Blue (Ann,
		// 1999)", followed by a space and the URL when the item is playable. Without a title only
		// the URL is used. The result is always passed through the listening_to string.
		String result = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				}

				if (item.isShareable()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
				result = s;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		Intent intent;

		switch (item.getItemId()) {

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147104");
			Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
			break;

		case R.id.share:

			// Description string will be added to shared Intent
			String description = "";

			// Build description based on service state
			if (audioService != null && audioService.hasTrack()) {
				// Audio is playing, add its description
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, s);
				}

				// Get URL of playing track
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// No song playing, use current track in playlist
				description = describeItem(playlist.getCurrentItem());
			}

            // Add generic description if nothing else works
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        AppUtils.getAppName(this, artworkResId));
            }

			// Send the share intent
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			break;

		// The shuffle choice is applied here and then still passed to the superclass through
		// processed = false.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;

		case R.id.repeat_mode_off:
			// Without a playlist, repeat choices change nothing and go on to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;

		default:
			processed = false;
			break;
		}
		// Unhandled items go to the superclass, and its result becomes the return value.
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set checked state for modes
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu sub = parent.getSubMenu();
			if (sub != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem mode = sub.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu sub = parent.getSubMenu();
			if (sub != null) {
				int id;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem mode = sub.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;

			if (id == R.id.play) {

				// Tell the player to start playing the current playlist
				if (audioService != null) {

					// Assign current playlist to player
					audioService.setPlaylist(playlist);
					// playerType is set to 0 before every play, pause or stop request sent from
					// this class. The chosen track travels in the TRACK_INDEX extra.
					audioService.playerType = 0;

					// Build intent to start playback
					intent = new Intent(audioService.getPlayAction(), null,
							Audio147104.this,
							audioService.getClass());
					// With no local playlist the service is asked for track 0.
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Audio", "Play",
							"Audio147104");
				}

			} else if (id == R.id.pause) {

				// Tell the player to pause
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {

				// Tell the player to stop
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// When the service plays another playlist or nothing, prev and next only move the
				// local selection and redraw the list; nothing starts playing.
				if (isPlayingCurrentPlaylist()) {

					// Tell the player to go to previous track
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);

				} else {

					// Use local playlist and tell the adapter to notify the
					// recyclerView that the selected track has changed
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}

			} else if (id == R.id.next) {

				if (isPlayingCurrentPlaylist()) {

					// Tell the player to go to next track
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);

				} else {

					// Use local playlist and tell the adapter to notify the
					// recyclerView that the selected track has changed
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}

			} else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
				// On return from the system write-settings screen, the stored storage request
				// resumes only if the permission is now granted and a request is still pending.
				// Otherwise the pending request is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
						requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		// Dialog ids: 2 shows the track properties and 3 is the progress dialog shown while they
		// load.
		case 2: // Show properties

			// Inflate the dialog contents
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			// Build the dialog
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both ways of leaving the dialog clear showingTrackInfo, so it is not
							// shown again after a configuration change.
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

		case 3: // track info
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the AsyncTask
					if (currentInfoTask != null) {
						currentInfoTask.cancel(true);
						currentInfoTask = null;
						pendingItem = null;
						// Removing the managed dialog makes the next showDialog(3) create a fresh
						// progress dialog.
						removeDialog(3);
					}
				}
			});
			return progress;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		String s;
		super.onPrepareDialog(id, dialog);

        switch (id) {
		case 2: // Show properties

			// Bail out if no properties are available
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					s = getString(R.string.track_has_no_title);
				} else {
					s = trackInfoTitle;
				}
				textView.setText(s);
			}

			// Artist
			View hv = trackInfoView
					.findViewById(R.id.artist_heading);
			View lv = trackInfoView
					.findViewById(R.id.artist_line);
			// The heading, separator line and text of each optional field are shown or hidden
			// together. A null or empty value hides all three.
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (hv != null) {
					hv.setVisibility(View.VISIBLE);
				}
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (hv != null) {
					hv.setVisibility(View.GONE);
				}
				if (lv != null) {
					lv.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Album
			hv = trackInfoView.findViewById(R.id.album_heading);
			lv = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (hv != null) {
					hv.setVisibility(View.VISIBLE);
				}
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (hv != null) {
					hv.setVisibility(View.GONE);
				}
				if (lv != null) {
					lv.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Year
			hv = trackInfoView.findViewById(R.id.year_heading);
			lv = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (hv != null) {
					hv.setVisibility(View.VISIBLE);
				}
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (hv != null) {
					hv.setVisibility(View.GONE);
				}
				if (lv != null) {
					lv.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Shoutcast data, if any
			hv = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			lv = trackInfoView
					.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (hv != null) {
					hv.setVisibility(View.VISIBLE);
				}
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (hv != null) {
					hv.setVisibility(View.GONE);
				}
				if (lv != null) {
					lv.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Description, if any
			hv = trackInfoView
					.findViewById(R.id.description_heading);
			lv = trackInfoView
					.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (hv != null) {
					hv.setVisibility(View.VISIBLE);
				}
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Get scrollview in case this is just a rotation and we
					// need to scroll to previous position
					final ScrollView scroller = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scroller != null) {
						scroller.post(new Runnable() {
							@Override
							public void run() {
								// Posted so it runs after the new text is laid out.
								// trackInfoScrollY is 0 for a fresh dialog and the saved offset
								// after a rotation.
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (hv != null) {
					hv.setVisibility(View.GONE);
				}
				if (lv != null) {
					lv.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// There are three paths. Live streams fetch metadata unless the URL is the last page
			// found without info. Assets are read through a file descriptor. Anything else goes to
			// UrlTrackInfoTask. Each path stores its task in currentInfoTask so cancelling the
			// progress dialog can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {
						// Start a background task to get the stream's metadata
						pendingItem = item;
						TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata info) {
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask downloader = new ShoutcastInfoTask(streamCallback);
						currentInfoTask = downloader;
						downloader.execute(item.uri);
						return;
					}

					// Page already known to have no info
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingItem = item;
				MetadataCallback callback = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata tags) {
						showTrackInfo(item, StreamMetadata.empty(), tags);
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
					currentInfoTask = assetTask;
					try {
						// url may be an asset file name, relative to the
						// playlist's folder if there is one
						String url = item.uri;
						String folder = playlist != null ? playlist.assetFolder : null;
						// Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3". Without a loaded playlist the folder is
						// treated as null.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							// Posted so the dialog switch happens after onPrepareDialog has
							// returned for dialog 3.
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}

				// Start a background task to get the current track info
				UrlTrackInfoTask streamTask = new UrlTrackInfoTask(callback);
				currentInfoTask = streamTask;
				streamTask.execute(item.uri);
				return;
			}
			// With no pending item, the progress dialog is removed after this call returns and the
			// failure is recorded.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
		}

    }

    /**
	 * Fill in the track info fields and show the properties dialog
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info, final TrackMetadata tags) {

		// No longer need task or item
		currentInfoTask = null;
		// Cleared first, so onSaveInstanceState no longer saves a request that has finished.
		pendingItem = null;

		if (handler != null) {
			// The handler was created on the main thread with the activity, so the dialog work
			// below runs there whatever thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Compared by reference with the result of empty(); any other object is
					// treated as real metadata.
					if (info != null && info != StreamMetadata.empty()) {

						// Combine the title and description
						final String line = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle();
						if (trackInfoTitle.length() > 0) {
							// Example: title "Show" and description "Live now" become "Show", two
							// line separators, then "Live now".
							trackInfoTitle = item.title + line + line + trackInfoTitle;
						} else {
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline; any other value reads as online.
						trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ line
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ line
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ line
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ line
								+ getString(R.string.metadata_bitrate,
								info.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from the file's tags, if any; otherwise their rows
					// stay hidden.
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					// A freshly filled dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

	                boolean isNewHtml = isNewTrackInfoHtml(item.uri);
	                Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewHtml ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}

	}

	private void showTrackInfo(AudioItem item, StreamMetadata info) {
		showTrackInfo(item, info, null);
	}

	/**
	 * Returns false for a null URL or for the URL last recorded as a page without track info.
	 */
	private boolean isNewTrackInfoHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

    /*
    Show a dialog with a rationale for requesting a Settings permission
     */
	private void requestWriteSettingsPermission(int request, int index) {
		// Request and index are kept in fields because the answer comes back in onActivityResult
		// under REQUEST_CODE_WRITE_SETTINGS_PERMISSION. A negative button or a cancel clears them.
		pendingPermissionRequest = request;
		pendingPermissionIndex = index;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the write-settings page for this app's
								// package only.
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});

	}

	/*
		Show a dialog with a rationale for requesting a permission
	 */
	private void requestStoragePermission(int request, int index) {
		// Stored first, so both the rationale dialog and onRequestPermissionsResult can find the
		// request code and the track index.
		pendingPermissionRequest = request;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission needs to be requested
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio147104.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the
				// permission. The result of the request is handled
				// in the callback onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		} else {
			// External storage permission has been granted.

			switch(request) {
				case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE:
					setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION:
					setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM:
					setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			// When storage access is already granted, the action runs at once and the pending pair
			// is cleared.
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by `which`; only
		// BUTTON_POSITIVE proceeds.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The track index comes from pendingPermissionIndex, not from the result. Both pending
		// fields are cleared after every result, including codes handed to the superclass.
		switch (requestCode) {
			case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

    /** Show either play or pause, depending on whether the current playlist
     * is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only while the service is playing
        // this activity's playlist.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

	private void savePlaylist() {
		// Issue a command to the Playlist Manager to save the current playlist
		Intent intent = new Intent(
				"com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.action.SAVE",
				null, this, Audio147104_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
				"Audio147104_playlist.json");
		// The playlist is placed in the manager's static slot before the SAVE intent is sent.
		Audio147104_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save playback state
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onStart() {
		super.onStart();

        // Default play mode from the podcast preferences
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested prevents a second bind while the first connection is still pending. onStop
        // resets both flags.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                // Set up intent to start local player service
                Intent until = new Intent(
                        "com.mivorio.dev278432.app601131.audio.action.START", null,
                        this,
                        AudioService.class);
                until.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                bindService(until, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register player events
        if (audioReceiver == null) {

            // Register for player events
            IntentFilter newFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            newFilter
                    .addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            newFilter
                    .addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            newFilter
                    .addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            newFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            newFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, newFilter);
            }
        }

        // Register service replies
        if (ringtoneReceiver == null) {
            IntentFilter replyFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            replyFilter
                    .addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        replyFilter);
            }
        }

        // Register playlist replies
        if (playlistReceiver == null) {
            IntentFilter replyFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            replyFilter
                    .addAction("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            replyFilter
                    .addAction("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            replyFilter
                    .addAction("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            replyFilter
                    .addAction("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        replyFilter);
            }
        }

        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Set state immediately and again after service is bound
        refreshPlaybackUi();

    }

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		// Track in progress
		if (pendingItem != null) {
			// A request still in progress is saved, so onCreate restores it and counts the dialog
			// state as retained.
			outstate.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		// Previously retrieved HTML page that did NOT contain track info
		outstate.putString(LAST_BAD_HTML, lastBadHtml);

		// Showing properties dialog
		outstate.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scroller = trackInfoView
						.findViewById(R.id.scrollview);
				if (scroller != null) {
					// The scroll offset is saved only while the dialog is open; otherwise onCreate
					// restores it as 0.
					trackInfoScrollY = scroller.getScrollY();
					outstate.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outstate.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outstate.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outstate.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outstate.putString(TRACK_INFO_YEAR, trackInfoYear);
		outstate.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outstate.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outstate.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshing);

		// The refresh action state is set in onCreateOptionsMenu
		outstate.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);

		outstate.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outstate.putString(STATUS_TEXT, statusText);
	}

	@Override
    protected void onDestroy() {
        // The running info task is cancelled and the request dropped before the activity goes
        // away.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;

        // Release the AudioService object before its too late
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved for the next start unless the manager is already saving
		// or expanding.
		if (playlistExpandable) {
			if (!Audio147104_PlaylistManager.isSavingOrExpanding(this)) {

				// Save cache for next start
				savePlaylist();
			}
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbind from the service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clear element references to avoid leaks
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshing, so no spinner is pending when the menu is rebuilt.
		hideRefreshAction();
	}

    @Override
    protected void onToolbarSwatchReady(int swatchNum, int titleTextColor) {
        // -1 means no swatch. The controls' background is left as is, but the text color is still
        // applied.
        if (swatchNum != -1) {
            toolbarColor = swatchNum;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleTextColor);
    }

    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions carry no row and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147104");
	}

	/**
	 * Request to start playback of the list item at the specified index
	 */
	private void playTrack(int listindex) {

		// Selection status shows in the list
		if (playlist != null) {
			// The selection moves even when playback cannot start, so the list still shows the
			// choice.
			playlist.setCurrentIndex(listindex);
		}

		// Get the AudioItem from the playlist stored in the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(listindex) : null;

		if (item != null && audioService != null) {

			// Assign current playlist to player
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// Build intent to start playback
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio147104.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", listindex);
			startService(intent);
			// Clearing the cached view makes refreshPlaybackUi reload the title from the service
			// instead of keeping the old status text.
			trackTitleView = null;
			// Before the service is bound, the same play intent doubles as the bind intent. Once
			// bound, the UI is refreshed straight away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Starts an expanding operation in the playlist manager.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio147104_PlaylistManager.class);

		// The expander carries the same cache key, source, modes and id as the resource-built
		// playlist in onCreate, but no resources. The resource array ids travel as extras instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.cacheKey = "Audio147104/playlist_601131_278432_147104";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio147104_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio147104_track_files);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio147104_track_titles);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio147104_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio147104_track_types);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
				"Audio147104_playlist.json");
		// The manager is asked to save the playlist after expanding it.
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the refresh action
		showRefreshAction();
	}

	/**
	 * Refresh the PlaylistAdapter with the current playlist and start any
	 * pending autoplay.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		// Set the playlist for the recyclerView
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once. Later refreshes only swap its playlist, so the
			// RecyclerView keeps the same adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, infoLoader,
					R.layout.audio_list_row_audio147104));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scroll position and player state live in the activity-private getPreferences()
			// store. Shuffle and repeat modes live in the APP_PREFS_ID file from getPrefs(). Each
			// key must be read from the store it was written to.
			int first = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Because && binds tighter than ||, this reads as isStopped() || (isPaused() &&
				// !samePlaylist). Autoplay runs whenever the service is stopped; when it is paused,
				// only if it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Reset so the intent's track is played at most once, even if the adapter is
				// refreshed again.
				autoPlayTrack = -1;
			} else {
				// Without a track from the intent, only a pending autoplay can start the first
				// track.
				if (!pendingAutoPlay) {
					// No autoplay requested
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Same grouping as above, here for the pending autoplay of the first track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Cleared only when both a playlist and the service exist; otherwise the request waits
			// for onServiceConnected.
			pendingAutoPlay = false;
		}
    }

	/** Return the shuffle mode from preferences, the playlist, the service or the default */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// The mode is stored as the enum's name. valueOf throws IllegalArgumentException for a
			// name that is no longer a constant and never returns null. So the fallbacks below are
			// used only when no preferences object is returned.
			result = Playlist.ShuffleMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL; // default
		}
		return result;
	}

	/**
	 * Set the shuffle mode for the local playlist and the service's playlist,
	 * store it and show the given text, if any
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		AudioService audioService = this.audioService;
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// Shuffle if the service's playlist doesn't have the same
				// tracks as the local one
				if (playlist != null ? !audioPlaylist.hasSameOrder(playlist)
						: true) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

        // Store value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Return the repeat mode from preferences, the playlist, the service or
	 * the default RepeatMode.OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			// Same rule as for the shuffle mode: a stored name that is not a RepeatMode constant
			// makes valueOf throw.
			result = Playlist.RepeatMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			result = Playlist.RepeatMode.OFF; // default
		}
		return result;
	}

	/**
	 * Set the repeat mode.
	 *
	 * mode
     * A Playlist.RepeatMode value
     *
     * @param text
     * Message to display
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

        // Store value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (text != null && text.length() > 0) {
            showToast(text);
        }
	}

	/**
	 * Determine whether the audio service is playing the current playlist
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		AudioService audioService = this.audioService;
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(svcPlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Get the shared preferences for the audio activities
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(APP_PREFS_ID, Context.MODE_PRIVATE);
	}

	/**
	 * Save playback state, used on app pause
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible. 0 is
			// stored instead, so the restore scrolls to the top.
			if (first == -1) {
				first = 0;
			}

			// Save in local storage
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, first);
					if (playlist != null) {
						editor.putString(PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Reload or re-expand the playlist when returning to the activity */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refreshOnRestart();

			// Check playlist for possible update
			PlaylistStatus status = Audio147104_PlaylistManager.readStatus(this);
			// An EXPANDED status starts a new expansion, and SAVED loads the saved file with the
			// 24-hour limit. Any other status leaves the current playlist as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {

				// Load the updated playlist
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	/**
	 * Start a new playlist load request.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		// The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
		// expansion.
		Intent intent = new Intent(
				"com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.action.LOAD",
				null, this, Audio147104_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
				"Audio147104_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's
	 * current track selected if the service is playing an equivalent playlist
	 */
	private void assignPlaylistToService(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist. If the service's
		// playlist neither matches the local field nor is the same playlist as the new one, the
		// service keeps its own playlist and nothing is assigned.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only when it points, in the new playlist, at
					// the item the service is actually playing. Otherwise the current item is looked up in the new
					// playlist, first as an item and then by URL. An index of -1 or one out of
					// range leaves the new playlist's selection unchanged.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so its rows show the same
				// playback status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Update the state of the UI relating to playback state. Does not affect
	 * the list item state Shows the current track, time, and playback position
	 * if any
	 */
	private void refreshPlaybackUi() {
		String title;

		// Looked up each time because onStop clears the reference. Without a seek bar, nothing
		// here is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					// Set current position
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service when the view was dropped, no status
					// text exists, or the text is the no_track message.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Show current position and total seekbar duration
					String posText;
					int pos = audioService.getCurrentPosition();
					// A position of -1 shows as 0:00 at progress 0. Positions and durations are in
					// milliseconds, the unit formatTime takes.
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = formatTime(pos);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);

					// Show total time
					int duration = audioService.getDuration();
					posText = duration != -1 ? formatTime(duration) : "0:00";
					setTotalTime(posText);

					// Start progress bar if playing current track
					if (audioService.isPlaying()) {
						// Starts the one-second update chain. progressUpdater reschedules itself
						// only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set up feedback while user drags the seek bar's thumb
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist. The
						// time label follows the thumb either way.
						if (fromUser && audioService != null) {

							// Seek if audio service is playing the current list
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// When the service is not playing this playlist, the controls are reset, the title
			// shows no_track and the list is redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			// Clear animation on the time display
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private static String formatTime(int msecs) {
		return TimeFormatter.formatTime(msecs);
	}

	@Override
	public void showContextMenu(ContextMenu menu, int index) {

		// Look up the AudioItem clicked at the specified index
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The menu item id carries the playlist index and the group id carries the action:
				// 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
				// onContextItemSelected decodes both the same way.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				// A remote file's download items follow its cache state: 13 cancel while it is
				// queued or downloading, 19 delete once cached, else 11 download and play, 12
				// download.
				if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
					if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					} else if (audioCacheService.isCached(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					} else {
						menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, index, 0, R.string.audio_context_menu_download);
					}
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		// An item id of -1 carries no index and goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		Intent intent = null;
		AudioItem audioItem;

		// Groups 14 and 15, and group 11 once its download is started, leave the switch with break
		// and record a Play event below. Every other handled group returns early.
		switch (group) {

		case 1:
			if (ringtoneAllowed) {
				// Writing system settings is needed first. Without it the request goes through the
				// settings screen, and the storage step follows in onActivityResult.
				if (canWriteSettings())
                    requestStoragePermission(REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE, index);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE, index);
			}
			return true;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings())
					requestStoragePermission(REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION, index);
				else
					requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION, index);
			}
			return true;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings())
					requestStoragePermission(REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM, index);
				else
					requestWriteSettingsPermission(REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM, index);
			}
			return true;

		case 4:
			if (shareAllowed) {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String s = describeItem(audioItem);

		                // Add generic description if specific one doesn't work
		                if (s.length() == 0) {
		                    s = getString(R.string.listening_to,
		                            AppUtils.getAppName(this, artworkResId));
		                }

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, s);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		case 6:
			// Show track info
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		case 11: // Load to cache and play
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				// Only cacheable items that are not live streams are downloaded.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					// Intent for the AudioService to play the selected track
					// once it is available
					Intent autoplayIntent = new Intent(
							"com.mivorio.dev278432.app601131.audio.action.PLAY", null,
							this, AudioService.class);
					autoplayIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
					autoplayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
						autoplayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID",
								currentPlaylist.id);
					autoplayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
	                        Audio147104_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						autoplayIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);

					// Tell the player service how to request a playlist load
					Intent loadIntent = Audio147104_PlaylistManager
							.createLoadIntent(this,
									"Audio147104_playlist.json");
					// The player also gets a PendingIntent that loads the saved playlist file; it
					// has its own request code from RequestCodes.next().
					autoplayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// Request codes come from RequestCodes.next(). PendingIntent matching ignores
					// extras, so two PendingIntents for the same action and component are told
					// apart only by the request code; reusing one could return an older
					// PendingIntent with a stale track index and title.
					PendingIntent pi = PendingIntent.getService(this, requestCode,
							autoplayIntent, 0);

					if (pi == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// Download the track and autoplay
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, pi);
						break;
					}

					intent = new Intent(
							"com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pi);
					startService(intent);
					break;
				}
			}
			return true;

		case 12: // Cache
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false);
						return true;
					}
					intent = new Intent(
							"com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
							audioItem.uri);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;

		case 13: // Cancel
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		case 14: // Queued
		case 15: // Stopped
			playTrack(index);
			break;

		case 16: // Pause the selected item
			// Pause, stop and reset act on the player only when the service plays this playlist
			// and the index is its selected track.
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				// The right track is already active, pause it
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null,
						Audio147104.this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 17: // Stop the selected item
			if (audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				// The right track is already active, stop it
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null,
						Audio147104.this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 18: // Reset the selected item
			if (audioService != null && playlist != null) {
				boolean processed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// The right track is already active, rewind it
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					// Need also to set the cache state
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index),
								0);
					}
					processed = true;

				} else if (audioCacheService != null) {

					// Update the cache state
					audioCacheService.setProgress(playlist.getItemUri(index), 0);
					processed = true;
				}
				if (processed) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			// Delete cached track
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {

					// A bound cache service deletes the file directly; otherwise a DELETE intent
					// asks the service to do it.
					if (audioCacheService != null) {

						// Delete the cache file
						audioCacheService.deleteCache(audioItem.uri);
                        return true;

					}

					// Tell the cache service to delete the file
					intent = new Intent(
							"com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.mivorio.dev278432.app601131.extra.FROM_URI",
							audioItem.uri);
					startService(intent);
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147104");
		return true;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Permissions are granted when app is installed
		} else {
			result = Settings.System.canWrite(this);
		}
		return result;
    }

	/**
	 * Return true unless the device has no phone
     */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
		// having no phone.
		boolean result = true;
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/* **************************************************************************** */
	/* Receiver of player events
	/* ***************************************************************************** */

	// Receives player status updates
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s;

			String action = intent.getAction();

			// Every player broadcast is dropped unless the service is playing this activity's
			// playlist, so playback started elsewhere never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
                return;
			}

			// Respond according to player state
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED"
					.equals(action)) {
				s = intent
						.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; Enum.valueOf throws for a
				// missing or unknown name.
				switch (AudioService.PlayerState.valueOf(s)) {

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					// Stop animation on the time display
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

					// Stop animation on the time display
                    stopBlink();

                    // Blank the track title if it isn't meaningful
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

					// Stop animation on the time display
					stopBlink();

					break;

				case Paused:
					updatePlayPauseButtons(false);

					// Set animation on the time display
					startBlink();
                    break;

				default:
					break;
				}

				// After any state change the list is redrawn so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// Update the slider position
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(formatTime(pos));
				}

			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Now playing description: station name or current track title
				s = intent
						.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A stopped player that is showing a real title gets a
				// blank title instead.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}

				// Show the track title in the control panel
				setTrackTitle(s);

			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR"
					.equals(action)) {
				s = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}

			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET"
					.equals(action))  {

			} else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR"
					.equals(action)) {
			}

		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

                // The loaded playlist is now available
				boolean same = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				// Copy modes from the old playlist to the new one
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist saved = Audio147104_PlaylistManager.getCurrentPlaylist();
				// If the manager holds no current playlist, everything is left unchanged.
				if (saved != null) {
					playlist = saved;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					assignPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update storage
					savePlaylist();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// Set animation on the time display
					if (audioService != null
							&& isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Updated playlist is now available
				boolean same = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				// Copy modes from the old playlist to the new one
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist saved = Audio147104_PlaylistManager.getCurrentPlaylist();
				if (saved != null) {
					playlist = saved;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					assignPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Just hide the refresh action when done
				hideRefreshAction();
			} else if ("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev278432.app601131.Audio147104.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String s = intent
						.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws here.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:

						// Stop the refresh progress animation
						hideRefreshAction();

						break;

					default:
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache error shows its message; a cache state change redraws the rows.
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
			} else if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

    }

	// Set up connection to a local service running in the app's process
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // serviceBound is set here, not when bindService is called, so the two flags differ
            // while a bind is pending.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Set current player state
            refreshPlaybackUi();

            // Set animation on the time display if the current playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

			// Assign playlist and start index
			if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is given the local one. A non-empty one
                // replaces the local playlist only when it is the same playlist, so both share one
                // selection state.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {

                        // Use the service's copy of the playlist
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        // Tell adapter to notify recyclerView
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {

                    // Service has no tracks: assign the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the intent takes precedence over the pending first-track autoplay.
                // Both are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Assign playback modes from preferences, playlist, or default
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }

    };

	/**
	 * Set the repeat indicator
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			// default shares OFF's branch. OFF is tinted with activeColor and the repeat modes
			// with normalColor.
			switch(repeat) {
				default:
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the shuffle indicator
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch(shuffle) {
				default:
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever drawable the button already has and only changes its
				// tint.
				case SHUFFLE:
					ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	* Show the track title and remember it as the status text
	*/
	private void setTrackTitle(String title) {
		// statusText is updated even without a view. It is saved in instance state and compared
		// against no_track elsewhere.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Show the total playback time
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Show the elapsed playback time
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
    }

	private boolean blinkVisible = false;

	// Animation for the current time label, used while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label's visibility. While the view is missing it does nothing.
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Leaves the label visible. Without the view, the blinker is not stopped.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Handler to update the track's elapsed playback time
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);

						// Show the time
						setCurrentTime(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// Start another delayed update if playing current track
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    // Colors of the music controls
    private int normalColor = 0xdfffffff;
    /**
     * Both colors are replaced by applyToolbarTheme during onCreate and again when the toolbar
     * swatch is ready.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Apply the toolbar text color, or the toolbar theme's color if none is
     * given, to the music controls
     */
    private void applyToolbarTheme(int toolbarColor) {
        // The parameter shadows the toolbarColor field, which this method never changes. -1 means
        // use the toolbar theme's color.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.normalColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
            }
        } else {
            this.normalColor = toolbarColor;
        }

        // The active tint equals the normal color unless the toolbar theme supplies a tint.
        this.activeColor = this.normalColor;

		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), this.normalColor);
		}

        // Update the color of the music controls
        ImageView iv;
        TextView tv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(normalColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(normalColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(normalColor);
    }

    /**
     * Show a toast with the requested text
     *
     * Use the same Toast each time so the messages don't keep stacking up
     * and showing for a long time to the user
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	/**
	 * Set the track at the given index as the requested type of sound
	 *
	 * @param index
	 *            The index of the track in the current playlist
	 * @param ringtoneType
	 *            The type of alert sound
	 */
	private void setAsRingtoneType(int index, int ringtoneType) {

		// Requires mounted external storage. Live streams, and ringtones on devices without
		// telephony, are refused with a toast. The service replies through SetRingtoneReceiver.
		String extStore = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStore)) {

			// Get the AudioItem that is currently selected
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist
						.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER",
									playlist.assetFolder);
							intent.putExtra(
									"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Only the three RingtoneManager types are valid; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(stringId);
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Audio147104_cache.dat");
            infoLoader = audioCacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(infoLoader);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio147104.this;
            cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			cacheBound = false;
			// infoLoader is dropped along with the cache binding.
			infoLoader = null;
		}
	};

    /** Return true if the cache file at the given path exists */
    private boolean cachedFileExists(String path) {
        // Returns false without a bound cache service or with a null or empty path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Bring the cache state of the playlist's items in line with the cached
     * files and the player state
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * owner must be set before execute. doInBackground reads its playlist and services from
         * the background thread.
         */
        Audio147104 owner;

        @Override
        protected Boolean doInBackground(Object... params) {

            // Match items in playlist to items in cache
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean meteredConnection = NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty() instead.
                        boolean isCurrent = audioItem.isSameTrack(currentItem);

                        if (owner.audioCacheService.contains(url)) {

                            // Make sure pinned state and file existence match
                            CacheItem storedItem = owner.audioCacheService.getItem(url);
                            // A pinned entry stays pinned only on Wi-Fi with its file present. A
                            // downloaded unpinned entry is pinned under the same condition,
                            // otherwise reset to NONE.
                            if (storedItem.downloaded) {
                                if (!(onWifi && owner.cachedFileExists(storedItem.fileName))) {
                                    owner.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (storedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && owner.cachedFileExists(storedItem.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = storedItem.state;
                            if (meteredConnection && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(audioItem.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {

                                // Marked as active but not the current item
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState playState;
                            if (owner.audioService.isPlaying()) {
                                playState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setStatus(url, playState);
                            changed = true;
                        }
                    }

                } else {

                    // Without a player, only pinned and downloaded entries are reconciled, using
                    // the same Wi-Fi and file rules.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;

                        if (owner.audioCacheService.contains(url)) {

                            // Make sure pinned state and file existence match
                            CacheItem storedItem = owner.audioCacheService.getItem(url);
                            if (storedItem.downloaded) {
                                if (onWifi && owner.cachedFileExists(storedItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setPinned(url, false);
                            } else {
                                if (storedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && owner.cachedFileExists(storedItem.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Let adapter show any updates
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private void showRefreshAction() {

		// Show the refresh progress action item if it was found during
		// onCreateOptionsMenu, otherwise remember to show it when it's ready
		boolean startWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
        // refreshing stays true only while a request waits for the menu. It is saved in instance
        // state under START_PROGRESS_WHEN_ACTION_READY.
        refreshing = startWhenReady;
    }

	private void hideRefreshAction() {

		// Hide the refresh progress action item
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
		// animation.
		refreshing = false;
	}

}
