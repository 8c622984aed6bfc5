/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached copies. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by Audio147065_PlaylistManager. That manager
 * reports back by local broadcast and hands the list over through its static current playlist.
 * onStart binds both services and registers the receivers, and onStop saves the list and undoes
 * each of those steps. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both this screen's list and the list attached to the service.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back, so row taps and long presses land in onItemClick,
 * showContextMenu and onContextItemSelected.
 */
public class Audio147065 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
		{

	private static boolean enabledByDefault = true;
	/**
	 * One instance for every screen of this class; isParentReachable hands it this activity and
	 * the "material" key.
	 */
	private static ParentChecker helper = new ParentChecker();

	/**
	 * Dialog ids for showDialog: onCreateDialog builds, and onPrepareDialog fills, the details
	 * dialog for id 2 and the indeterminate progress dialog for id 3, whose preparation also
	 * starts the fetch.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it and then resumes the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Each code has three roles: the sound kind held in permissionRequestCode, the requestCode
     * passed to requestPermissions, and the switch key that onRequestPermissionsResult and
     * setRingtoneWithPermission map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Bundle key for the details dialog's scroll offset; onSaveInstanceState writes it, onCreate
     * reads it back with 0 as default, and onPrepareDialog scrolls to it.
     */
    private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys in the preferences file from getPrefs; each holds an enum constant's name, which is
     * turned back into a mode with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * One day, sent as the playlist's maximum age.
     */
    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Track position waiting on a permission answer, paired with permissionRequestCode; both
     * return to -1 after every outcome, whether granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Once updatePlayPauseButtons has run, exactly one of these is visible: pause while the
     * service plays this screen's list, play otherwise.
     */
    private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by the setters below; onStop resets titleView and seekBar to null, and
	 * playTrackAt resets titleView, so the next use finds the view again.
	 */
	private TextView titleView, currentTimeView, totalTimeView;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Started each time the cache service connects and cancelled in onStop; it checks the cache
	 * records for this playlist in the background.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Both start at the same value and are replaced by applyThemeColors; activeColor tints the
	 * controls, the labels and any mode indicator that is on, while inactiveColor tints a mode
	 * indicator that is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True when the playlist comes from Audio147065_PlaylistManager (load, expand, save) rather
	 * than being built in onCreate; it is saved across recreation and checked in onRestart and
	 * onStop.
	 */
	private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the playlist and the service are present, unless
     * autoPlayTrack names a track; it is cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it through updateRefreshItem, and hideRefreshAction clears it.
     */
    private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set from the
	 * expandable check in onCreate or restored from the bundle.
	 */
	private boolean refreshNeeded;
	private AudioService audioService;
	/**
	 * serviceBinding marks a bind that has already been requested, so onStart does not bind twice
	 * while the first connection is pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread;
	 * showTrackInfo relies on this to touch dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * True from cacheConnection's onServiceConnected until onServiceDisconnected or onStop;
	 * decides whether onStart binds and whether onStop unbinds.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Once bound, the cache service is told which cache files to use. Disconnecting also drops
	 * cacheSource, which depends on the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's serviceReference, so the cast relies on
			// the binder coming from an AudioCacheService.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Tell it which files will be included and where to find cache info
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Audio147065_cache.dat");
			cacheSource = audioCacheService;
			// The adapter exists only after refreshPlaylistView has run; if it is not there yet,
			// refreshPlaylistView passes cacheSource when it builds the adapter later.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheTracker(cacheSource);
			}
			// The sync task reads audioCacheService, so it starts only after the service is stored
			// above; every reconnection replaces the field with a new task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the flag keeps onStop from unbinding and lets onStart bind again;
			// audioCacheService keeps its last value.
			cacheBound = false;
			cacheSource = null;
		}
	};
	/**
	 * True while the details dialog is up; the dialog's OK and cancel handlers clear it, and it is
	 * saved so a recreated screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Mirrors the title label even while the view is missing; it is saved, restored in onCreate,
	 * and compared with R.string.no_track to decide whether a new now-playing text may overwrite
	 * it.
	 */
	private String statusText;
    /**
     * -1 means not read yet; onCreate fills it from the app theme, and sharing passes it to
     * AppUtils.getAppName.
     */
    private int themeColor = -1;
	private Playlist playlist;
	private CacheSource cacheSource;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	private MenuItem refreshItem;
	/**
	 * Sound kind (1, 2 or 3) waiting on a permission step, or -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * by whichever of onServiceConnected and refreshPlaylistView first finds both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private int swatchColor;
    /**
     * Switches for the context menu's sound and share items; showContextMenu adds an item only
     * when its switch is on, and onContextItemSelected checks the same switch before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	/**
	 * Item whose details are being fetched; non-null means a fetch is under way, and it is saved
	 * as a parcelable so onCreate treats the screen as restoring track details.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it, and
	 * showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * These strings are the details dialog's content; showTrackInfo fills them,
	 * onSaveInstanceState saves them and onPrepareDialog writes them into the view.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last stream URL whose details request gave no metadata; isNewHtml skips a new request for
	 * it. It is volatile, so a write from the task listener is seen by whichever thread reads it
	 * next.
	 */
	volatile String lastBadHtml;
    /**
     * Vertical scroll of the details text; showTrackInfo sets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
	View trackInfoView;

	// Toggles the current time label while playback is paused
	private Blinker blinkHandler = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// Each run shows the label if blinkVisible is set and hides it otherwise, then
				// flips the flag, so successive runs alternate between visible and invisible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the current time from the service, and reposts itself every 1000
	 * ms only while the service reports playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int pos = audioService.getCurrentPosition();
			// -1 means the service has no position; the label then shows 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				// Posted through the seek bar, so the next run also happens on the UI thread.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

    private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the cache connection; the cast relies on the service being an
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

            // Draws the controls from the service's state first, before the lists are reconciled
            // below.
            updatePlaybackUi();

			// A service already paused on this screen's list brings back the paused-time blink.
			if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {

				// Start blinking
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

            // If user played from widget, need to make sure there's an attached playlist
            if (playlist != null && audioService != null) {
                // An empty or missing service list, as when playback began from a widget, gets
                // this screen's list, with playerType 0 and auto-play off.
                Playlist newList = audioService.getPlaylist();
                if (newList == null || newList.size() == 0) {
                    // Need to copy our list over
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the screen adopts the service's
                    // instance, so both share one current index and player state, and the adapter
                    // is pointed at it.
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                // Pending auto-play is handled both here and in refreshPlaylistView, whichever
                // finds both list and service first; a specific track from the intent wins over
                // track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147065_activity_title);

        // The controls layout is swapped into the stub at runtime, so the buttons below exist only
        // after this inflation.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined on the inflated layout's root, so later lookups of the
            // controls by id still work.
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Each control sends its click to onClick, which switches on the view id; a control
        // missing from the layout is simply skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view has no null check, and later methods cast its adapter to PlaylistAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

		boolean restoringTrackInfo;
		// Restoring after recreation brings back showingTrackInfo and the details strings; a saved
		// trackInfoItem means a fetch was interrupted, which also counts as restoring.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            // These three flags let the refresh item, its progress and the expandable choice
            // survive recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a value of 0 or more is played once the list and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		// When the manager is idle, the playlist kind decides the source: an expandable one is
		// loaded from its saved file, and any other is built right here.
		if (!Audio147065_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio147065_track_types, R.array.Audio147065_track_files);
			if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is 0 while a details dialog is shown or being restored, and
                // ONE_DAY_MILLIS (86,400,000 ms) otherwise.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : ONE_DAY_MILLIS);
			} else {
				// Show the playlist and start playing the selected track
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The cacheKey, source and ownerClassName must match those in expandPlaylist, or the
				// two builds will not be treated as the same playlist.
				expander.cacheKey = "Audio147065/playlist_601131_278432_147065";
				// Tracks come from the four resource arrays of files, titles, descriptions and
				// types.
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio147065_track_files,
						R.array.Audio147065_track_titles, R.array.Audio147065_track_descriptions,
						R.array.Audio147065_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				// Built synchronously, so the list shows at once without waiting for a manager
				// broadcast.
				this.playlist = withTracks.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so its result will come by broadcast; on a fresh start the
			// expandable flags are computed here, while after recreation they were already
			// restored.
			if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio147065_track_types, R.array.Audio147065_track_files);
			}
			// While expanding, refresh progress is requested; the menu may not exist yet, in which
			// case updateRefreshItem only sets refreshPending.
			if (Audio147065_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume keys then change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind from setRingtoneWithPermission; on a grant the
        // remembered track is set as that kind of sound, and on a refusal nothing happens.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than the three sound kinds go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the code or answer, so a later request starts fresh.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio147065_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control bar's buttons by view id; prev and next act on the service only when it
	 * plays this screen's list, and otherwise move this list's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
                    // Play always hands this screen's list to the service and sets
                    // playerType 0 (audio). The track is the list's current index, or 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent trackIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    trackIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                            trackIndex);
                    trackIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    startService(trackIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147065");
                }
				break;
			// Pause and stop go to the service even when it plays another list.
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// The service steps back only when its list is this one; otherwise the local
				// cursor moves and notifyDataSetChanged redraws the rows.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
                // A tap switches SEQUENTIAL to SHUFFLE and every other mode to SEQUENTIAL, with a
                // toast naming the result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode
                // and showing a toast.
                switch (currentRepeat) {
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
				break;
			default:
				break;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
	 * played through playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147065");
	}

	/**
	 * Builds the long-press menu: the group id names the action and the item id carries the row
	 * position, which onContextItemSelected reads back. The groups used here are 1 to 4, 6, 11,
	 * 12, 13 and 19.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// A remote file's download items follow its cache state: cancel while it is
			// queued or downloading, delete once cached, else download (and play).
			if ((audioCacheService != null) && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
				if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (audioCacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        // The ringtone item needs telephony as reported by hasPhone; the notification and alarm
        // items need only their switches.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings grant, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First gate for setting a sound: it remembers the request, asks for confirmation, and on OK
     * opens the system screen for this package's write-settings access. onActivityResult then
     * retries through setRingtoneWithPermission; any other answer clears the request.
     */
    private void requestWriteSettingsPermission(int typeOfSound, final int trackIndex) {
        permissionRequestCode = typeOfSound;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second gate, for external storage write permission. If it is missing, the request goes to
     * the system, after an explanation dialog when the platform suggests one, with the sound kind
     * as request code so onRequestPermissionsResult can finish it. If it is already granted, the
     * sound is set at once and the request cleared.
     */
    private void setRingtoneWithPermission(int typeOfSound, int trackIndex) {
        permissionRequestCode = typeOfSound;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio147065.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeOfSound);
            }
        } else {
            switch (typeOfSound) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the write-settings screen's result is handled here; resultCode is not used, and the
     * permission is checked again with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // User granted permission, go set ringtone as requested
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * One click listener serves OK and Cancel and tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing by back or an outside touch goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is
	 * not a live stream and, for ringtones, a phone; each failure ends with a toast. On success
	 * SetRingtoneService gets the item, the asset folder and the sound type.
	 */
	private void setAsRingtone(int trackIndex, int typeOfSound) {
		String cardState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(cardState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeOfSound)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				boolean isStream = item.type.isLiveStream();
				if (isStream) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeOfSound)), Toast.LENGTH_LONG).show();
					return;
				}
                if (!hasPhone() && typeOfSound == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
				Intent setRingtoneIntent = new Intent(Audio147065.this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				setRingtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", typeOfSound);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id =  R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id =  R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Acts on the long-press choice: the group id picks the action and the item id is the row
	 * position. Item id -1 is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
                // Each sound kind passes the write-settings gate first and then the storage gate;
                // the choice is consumed even when a gate stops it.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                    }
                    return true;
                }
				break;
			case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                    return true;
                }
				break;
			case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    }
                    return true;
                }
				break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    // Shares a text/plain message about the chosen row, falling back to the app
                    // name when the built text is empty.
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(id);
                        if (selItem != null) {
                            String shareText = buildNowPlayingText(selItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        selItem.type.isLiveStream();
                        trackInfoItem = selItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download the track and start playing it once it is cached
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        // Separate codes from RequestCodes.next() keep the play and load
                        // PendingIntents apart, since PendingIntents with the same code and an
                        // equal intent are treated as one.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when set, and a PendingIntent
                        // that loads Audio147065_playlist.json.
                        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio147065_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio147065_PlaylistManager.createLoadIntent(this,
                                "Audio147065_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The request goes to the bound cache service when there is one,
                            // otherwise as a DOWNLOAD start command with the same URI and
                            // auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEventWithCategory("Audio", "Play", "Audio147065");
                            return true;
                        }
                        // Reached only when no PendingIntent was obtained; the choice still counts
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Downloads without auto-play, through the bound service or a DOWNLOAD start command.
            case 12:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selItem.uri, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this case breaks to the common
            // return.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        audioCacheService.cancelDownload(selItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row directly.
            case 14:
            case 15:
                playTrackAt(id);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Play", "Audio147065");
                return true;
            // Pause and stop apply only when the row is the current track of the list the service
            // is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the service's current track, playback seeks to 0 and any cached progress
                    // is reset; for other rows only the cached progress is reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or a DELETE start command.
            case 19:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
		}

		// Groups that break out above, handled or not, still report the item as consumed.
		return true;
	}

	/**
	 * A named file that any screen opening the same name shares, unlike getPreferences, which
	 * savePlaybackState uses for this screen's scroll position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, so the fallbacks below apply only when getPrefs returns
	 * null; an unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retval = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String rp = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			retval = Playlist.RepeatMode.valueOf(rp);
		}
		if (retval == null) {
			if (playlist != null) {
				retval = playlist.repeatMode;
			} else if (audioService != null) {
				retval = audioService.getRepeatMode();
			} else {
				retval = Playlist.RepeatMode.OFF;
			}
		}
		return retval;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retval = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String sm = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			retval = Playlist.ShuffleMode.valueOf(sm);
		}
		if (retval == null) {
			if (playlist != null) {
				retval = playlist.shuffleMode;
			} else if (audioService != null) {
				retval = audioService.getShuffleMode();
			} else {
				retval = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return retval;
	}

	// Attaches a newly loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newList) {
		// Nothing to do without a bound service or a list.
		if (audioService == null || newList == null) {
			return;
		}
		Playlist attached = audioService.getPlaylist();
		if (attached != null) {
			Playlist.prepare();
			// If the service's list does not match the list this screen now holds but describes
			// the same playlist as newList, the playing track's position is carried over; a
			// service on an unrelated list is left untouched.
			if (!attached.matches((Object) playlist)) {
				if (!attached.isSamePlaylist(newList)) {
					return;
				}
				// Keeps the service's index if newList has the same track there; otherwise it
				// searches newList for the playing item, then for its URI. Example: the service
				// plays track X at index 2 and X sits at 5 in newList, so 5 becomes current; an
				// index not found leaves newList's cursor alone.
				int index = attached.getCurrentIndex();
				if (index == -1 || !AudioItem.areSameTrack(newList.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newList.indexOf(current);
						if (index == -1) {
							index = newList.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			// The service's player state is copied so the new list carries the service's current
			// state.
			newList.playerState = audioService.getState();
		}
		// Reached directly when the service has no list yet. playerType 0 marks the newly attached
		// list as an audio list.
		audioService.setPlaylist(newList);
		audioService.playerType = 0;
	}

	/**
	 * Every pause writes the scroll position, player state and current track before configChanging
	 * is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save some info
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row (0 when none, as with an empty list) with the player
	 * state and current index in this activity's own preferences; refreshPlaylistView scrolls back
	 * to that row. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == -1) {
                visibleItem = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", visibleItem);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, reshuffling each one that
	 * turns to SHUFFLE, then updates the indicator, stores the mode and shows modeText when it is
	 * non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String modeText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // If we're switching to shuffling, reshuffle the current set of tracks
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
		Playlist attachedList = null;
		if (audioService != null) {
			attachedList = audioService.getPlaylist();
		}
		if (attachedList != null) {
			attachedList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when it already has the same order as
                // this screen's list.
                if (playlist == null || !attachedList.hasSameOrder(playlist)) {
                    attachedList.shuffle();
                }
            }
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Turn on/off shuffle indicator
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int indicatorColor;
		// SHUFFLE keeps the current icon and takes activeColor; every other mode restores the
		// shuffle icon and takes inactiveColor.
		switch (mode) {
			case SHUFFLE:
				indicatorColor = activeColor;
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
		                R.drawable.ic_shuffle_black_24dp));
				indicatorColor = inactiveColor;
				break;
		}
		shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service gets the mode through its setter and this screen's list gets the field directly;
	 * the mode is then drawn, stored and announced.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Turn on/off repeat indicator
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton == null) {
			return;
		}
		int indicatorColor;
		// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in
		// activeColor; OFF uses the plain icon in inactiveColor.
		switch (mode) {
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicatorColor = activeColor;
                break;
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
				indicatorColor = inactiveColor;
				break;
		}
		repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Fills the details dialog, or starts the fetch when the progress dialog opens. Each optional
	 * section shows its heading, line view and text only when its string is non-empty, and is GONE
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// The view comes from onCreateDialog; without it, or while no details are meant to
				// show, the dialog stays as it is.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title falls back to R.string.track_has_no_title.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title);
					tv.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied once the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                     public void run() {
                                         scrollView.scrollTo(0, trackInfoScrollY);
                                     }
                            });
                        }
                    }
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = trackInfoItem;
				// Nothing to fetch: the progress dialog is removed by a posted call, so removal
				// happens after this prepare call returns.
				if (item == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					Analytics.trackEasyEventWithCategory("Audio",
							"Show Track Info",
							"Error (AudioItem null)");
				} else if (item.type.isLiveStream()) {
					// Is shoutcast stream - see if the details page 7.html is valid
					if (isNewHtml(item.uri)) {
						// A URL that already failed is not requested again; for a new one, the
						// listener marks the URL as failed when it gets null or the shared empty
						// metadata, and shows whatever it received.
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(StreamMetadata shoutcastInfo) {
								// empty() is compared by identity, so it must keep returning one
								// shared instance.
								if (shoutcastInfo == null || shoutcastInfo == StreamMetadata.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, shoutcastInfo);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A URL known to fail gets empty metadata straight away, so the dialog
						// shows only the title and description.
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// File of some sort so try to get details
					trackInfoItem = item;
					// A file's tags arrive through this callback and go to the dialog with empty
					// stream details.
					MetadataCallback receiver = new MetadataCallback() {
						public void onMetadata(TrackMetadata tags) {
							showTrackInfo(item, StreamMetadata.empty(), tags);
						}
					};
					// Assets are opened as a descriptor from the asset manager, with the
					// playlist's asset folder prefixed when set: folder music and URI a.mp3 open
					// music/a.mp3. Other items are fetched by URL.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.assetFolder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException ie) {
							ie.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						UrlTrackInfoTask task = new UrlTrackInfoTask(receiver);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

    /**
     * Creates each dialog once; the details view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// OK and cancel both mark the dialog closed, so it is not restored after
						// recreation.
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					} )
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and forgets the item, and
				// removeDialog makes the next request build a fresh dialog; with no task, nothing
				// is cleared.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * False for null and for the URL that last failed.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * details strings and shows the details dialog. Stream details are used only when metadata is
	 * neither null nor the shared empty instance.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackMetadata tags) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String NL = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title Radio with song title Song A gives Radio, an
							// empty line, then Song A.
							trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero streamStatus reads as online; the listener counts, peak,
						// maximum and bitrate follow on separate lines.
						trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
										   R.string.metadata_status_offline) + NL +
										   getString(R.string.metadata_current_listeners, metadata.currentListeners,
												   metadata.uniqueListeners) + NL +
										   getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
										   getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
										   getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from a file's tags and are blank otherwise; title, stream
					// details and description are filled.
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// For a stream that just failed, lastBadHtml already holds its URL, so the
					// event is logged as invalid.
					Analytics.trackEasyEventWithCategory("Audio",
							"Show Track Info",
							isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Used for stream items, which have no file tags.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		showTrackInfo(item, metadata, null);
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file present at the path the
	 * service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text from the item's title and, in parentheses, whichever of artist, album
	 * and year are set, then the URI when shareable. Example: title Song, artist Ann, year 2001
	 * and no album give Song (Ann, 2001). With no title the URI alone is used, and with neither,
	 * an empty title fills R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String title = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isShareable()) {
					if (text.length() > 0) {
						text +=" ";
					}
					text += item.uri;
				}
				title = text;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Shows share as an always-visible action unless sharing is off, and keeps the refresh item
	 * only when refreshNeeded; that item is remembered so refresh progress requested earlier
	 * (refreshPending) can be applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenuItem != null) {
            SubMenu shuffleMenu = shuffleSubMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMenuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenuItem != null) {
            SubMenu repeatMenu = repeatSubMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatMenuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries change the mode but leave handled false, so the base class also sees them
     * and its answer is returned; repeat entries act only when there is a playlist.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
			case R.id.shuffle_mode_off:
				// Turn off shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				// Turn on shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat mode off
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Repeat one track
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Repeat all tracks
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Refresh saves the scroll position and then rebuilds the list through the manager;
			// the new list arrives with PLAYLIST_EXPANDED.
			case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147065");
                Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
            // The share text prefers the service's now-playing text unless it is
            // R.string.no_track, with the URI added when the current item is shareable; next this
            // list's current item; and finally the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
		}
		if (!handled) {
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Only an expandable screen acts here: EXPANDED status triggers a fresh expansion, SAVED a
	 * load with a one-day limit, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshOnRestart();
			PlaylistStatus status = Audio147065_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				// Check if it's less than a day old - if older then reload
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	/**
	 * These setters look the view up on first use and skip silently when the layout lacks it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so saved state still reflects the
	 * last title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Puts the bar and the time label back to 0:00, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The pause button shows only when visible is true and the service plays this screen's list;
	 * the play button shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean visible) {

        boolean useful = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useful) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (useful) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels a running details task, forgets the item and the service, and stops the blinker
	 * before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkHandler.stop();
		super.onDestroy();
	}

	/**
	 * Collapses the refresh progress and drops any pending request.
	 */
	private void hideRefreshAction() {
		// Stop progress on the refresh action
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
        refreshPending = false;
	}

	/**
	 * If the menu item is not created yet, refreshPending defers the progress until
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		// Show progress on the refresh action, or remember to do so once it exists
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
            refreshPending = true;
		}
	}

	/**
	 * The argument is sent as MAX_AGE_MILLISECS, for example ONE_DAY_MILLIS.
	 */
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.action.LOAD", null,
				this, Audio147065_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147065_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands the manager a playlist built without adding tracks but with the cache key, source,
	 * modes and owner, plus the resource array ids to expand it from. SAVE_AFTER_EXPANDING asks
	 * the manager to write the result to the JSON file, and the list returns with
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio147065_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio147065/playlist_601131_278432_147065";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio147065_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147065_track_files);
		expand.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147065_track_titles);
		expand.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147065_track_descriptions);
		expand.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147065_track_types);
		expand.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147065_playlist.json");
		expand.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		updateRefreshItem();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the sync task, unbinds both services and unregisters all four receivers. The cached
	 * views are dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio147065_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Saves the details dialog state, the refresh flags and the title text under the keys onCreate
	 * reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Marks a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Gate for most UI updates: true only when the service is bound and its list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

    /**
     * Brings the cache service's records in line with the files on disk and, when the player
     * service is bound, with what it is playing; it returns whether any record changed, so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio147065 owner = Audio147065.this;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            boolean updated = false;
            Playlist list = owner.playlist;
            // Needs the playlist and the cache service; otherwise it reports no change.
            if (list != null && owner.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list there is no current item here, and
                    // AudioItem.empty() is compared instead.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nListSize = owner.playlist.size();
                    for (int n = 0; n < nListSize && !isCancelled(); n++) {
                        AudioItem thisItem = owner.playlist.getItem(n);
                        if (thisItem == null) {
                            continue;
                        }
                        String thisUrl = thisItem.uri;
                        boolean isCurrent = thisItem.isSameTrack(currentItem);
                        // A record marked downloaded whose file is missing, or whose storage is
                        // unavailable, is unpinned. A record in state DOWNLOADED that is not
                        // marked downloaded is pinned when its file exists and reset to NONE
                        // otherwise.
                        if (owner.audioCacheService.contains(thisUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(thisUrl);
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setPinned(thisUrl, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(thisUrl, true);
                                } else {
                                    owner.audioCacheService.setStatus(thisUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With a network, a queued downloadable file is requested again; a
                            // record still shown as playing or streaming that is no longer the
                            // current track becomes STOPPED.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                // Validate that it is actually pending...trigger if needed
                                if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(thisItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                // No longer current, so make sure it's reset
                                owner.audioCacheService.setStatus(thisUrl, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and untouched in any other state.
                        if (isSamePlaylist && isCurrent) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setStatus(thisUrl, state);
                            updated = true;
                        }
                    }
                } else {
                    // Without the player service only the disk checks are made; rows needing no
                    // change are skipped with continue.
                    int size = owner.playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = owner.playlist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.audioCacheService.contains(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setPinned(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean updatedObj = (Boolean) o;
            boolean updated = !isCancelled() && updatedObj != null &&
                updatedObj.booleanValue();
            if (updated && !isCancelled()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is; the text color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * -1 asks for the toolbar theme's text color, and activeColor stays as it was when no toolbar
     * theme is set. inactiveColor is derived from activeColor through the toolbar theme, or equals
     * it without one. Transport buttons and labels take activeColor, while the shuffle and repeat
     * indicators start inactive until their update methods run.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // Take the text color from the toolbar theme, if one is set
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), activeColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Moves this list's cursor, then asks the service to play the row read from the adapter;
     * without a bound service or an adapter row only the cursor moves. When the connection flag is
     * down, the same intent is used to bind again and onServiceConnected redraws; otherwise the
     * controls are redrawn at once.
     */
    public void playTrackAt(int index) {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent trackIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                trackIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
                startService(trackIntent);
                // Cleared so the title view is looked up again and the next now-playing text
                // replaces the old title.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(trackIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Redraws the control bar from the service. For this screen's list it enables seeking, sets
     * the range, time labels and title, and starts progress updates while playing; otherwise it
     * disables the bar, shows 0:00 and R.string.no_track, stops the blink and redraws the rows.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view was cached or the label shows
                    // nothing or R.string.no_track, so an error message or other text stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(
                                    R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int songLength = audioService.getDuration();
                    String totalTime = "0:00";
                    if (songLength != -1) {
                        totalTime = TimeFormatter.formatTime(songLength);
                    }
                    setTotalTime(totalTime);

                    // Starts the one-second progress loop; progressRunnable keeps it going while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only when the service plays this list;
                                // the time label follows the thumb in every case.
                                if (!fromUser) {
                                    return;
                                }
                                if (audioService == null) {
                                    return;
                                }
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Creates the adapter on first use with the current cacheSource, or points the existing one at
	 * the list; it then scrolls back to the saved row and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheSource, R.layout.audio_list_row_audio147065));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // See whether it's a new track, in which case start playback
                // of track at index
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so running or paused playback of this list is not interrupted; the
                // requested track is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
	}

	/**
	 * The manager takes the list through its static setter and writes it to
	 * Audio147065_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.action.SAVE", null,
				Audio147065.this, Audio147065_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147065_playlist.json");
		Audio147065_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is done or pending, registers each
	 * receiver once, starts and binds the cache service, and draws the controls. The service may
	 * not be connected yet, so the first draw can show the empty state until onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Subscribe to service state
		if (audioReceiver == null) {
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

        // Subscribe to results from setting ringtone
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        // Subscribe to playlist manager events
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache service is started as well as bound, so that a download goes on after onStop.
		if (!cacheBound) {
			Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

        updatePlaybackUi();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Takes playlist results from the manager: a loaded or expanded list replaces this screen's
     * list with the stored modes applied, a missing saved list starts an expansion, and an
     * expanding error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the same playlist as the old one, so that the service follows the new one.
                boolean attachedList = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override those of the loaded list.
                Playlist.RepeatMode startupRepeat = getRepeatMode();
                Playlist.ShuffleMode startupShuffle = getShuffleMode();

                Playlist newList = Audio147065_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = startupRepeat;
                    playlist.shuffleMode = startupShuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once.
                    savePlaylist();

                    if (attachedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {

                        // Start blinking
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
			} else if ("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved list, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, since SAVE_AFTER_EXPANDING was
                // requested, and without redrawing the controls or the blink.
                boolean attachedList = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode startupRepeat = getRepeatMode();
                Playlist.ShuffleMode startupShuffle = getShuffleMode();

                Playlist newList = Audio147065_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = startupRepeat;
                    playlist.shuffleMode = startupShuffle;
                    syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

                    if (attachedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                }
				hideRefreshAction();
			} else if ("com.mivorio.dev278432.app601131.Audio147065.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
				// changes anything here.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
				}
			}

		}
	}

	/**
	 * Follows the player's broadcasts, but only while it plays this screen's list. State changes
	 * drive the buttons, seek bar, blink and title; position changes move the bar; text changes
	 * and errors go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only update if current list is playing
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				// The state name must match a PlayerState constant, or valueOf throws.
				AudioService.PlayerState newState =
						AudioService.PlayerState.valueOf(stateString);
				switch (newState) {
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop, the title is blanked unless it already shows R.string.no_track.
						if (statusText != null &&
								!statusText.equals(getString(
										R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
				}
				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					return;
				}
				// A missing position extra reads as 0.
				int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                // Empty text shows R.string.no_track; while stopped, any other text becomes an
                // empty title unless the label already shows R.string.no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra(
						"com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (message == null) {
					return;
				}
                setTrackTitle(message);
			}
		}
	}

    /**
     * Stops the blinker and leaves the label visible, so it never stays hidden after a blink;
     * without the label nothing happens.
     */
    private void stopTimeBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
