/*
 * Shows one fixed set of audio tracks in a RecyclerView with player controls, and sends playback
 * to a bound AudioService and downloads to a bound AudioCacheService. Loading, saving and
 * expanding the playlist run in an Audio147118_PlaylistManager service started by intent, and
 * their results come back as local broadcasts to PlaylistManagerReceiver, while player state
 * changes reach AudioServiceReceiver. onStart binds both services and registers every receiver,
 * and onStop saves, unbinds and unregisters, so service fields are only usable between those
 * calls. Once the audio service connects, its playlist and the activity's are reconciled and any
 * pending auto-play starts. Context menu entries set ringtones after a settings-then-storage
 * permission chain, share tracks, open a track info dialog filled by background tasks, and manage
 * cached downloads.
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

import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.Playlist.AdvanceMode;
import com.mivorio.dev278432.app601131.Playlist.RepeatMode;
import com.mivorio.dev278432.app601131.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio147118 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
	PlaylistAdapter.ContextMenuListener {

	// Constants
	
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and onCreateDialog: 2 is the finished track info dialog, and 3 is
	 * the indeterminate progress dialog whose onPrepareDialog starts the fetch that later opens
	 * dialog 2.
	 */
	private final static int DIALOG_TRACK_INFO_WAITING = 3;

	/**
	 * Context menu group ids. showContextMenu adds every entry with the track position as its item
	 * id, so onContextItemSelected reads the group to pick the action and the item id to pick the
	 * track.
	 */
	private final static int MENU_FOR_RINGTONE = 1;
	private final static int MENU_FOR_NOTIFICATION = 2;
	private final static int MENU_FOR_ALARM = 3;
	private final static int MENU_FOR_SHARE = 4;
	private final static int MENU_FOR_INFO = 6;

	/**
	 * Player groups handled in onContextItemSelected; pause, stop and reset act only when the
	 * service is playing this playlist at the chosen index.
	 */
	private final static int MENU_FOR_PLAY = 15;
	private final static int MENU_FOR_PAUSE = 16;
	private final static int MENU_FOR_STOP = 17;
	private final static int MENU_FOR_RESET = 18;
	
	/**
	 * Download groups; showContextMenu offers cancel, delete, or the two download entries
	 * depending on the track's cache state.
	 */
	private final static int MENU_FOR_PLAY_WHEN_DOWNLOADED = 11;
	private final static int MENU_FOR_DOWNLOAD = 12;
	private final static int MENU_FOR_CANCEL_DOWNLOAD = 13;
	private final static int MENU_FOR_DELETE_FROM_CACHE = 19;

	/**
	 * The first three codes also serve as ActivityCompat permission request codes and are matched
	 * in onRequestPermissionsResult; 50 is the startActivityForResult code for the system
	 * write-settings screen, checked in onActivityResult.
	 */
	private final static int REQUEST_FOR_RINGTONE = 1;
	private final static int REQUEST_FOR_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_FOR_ALARM_SOUND = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;

    // Static

	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static ParentChecker sParentLookup = new ParentChecker();

	/**
	 * Concatenates and lowercases to give "audio_event"; callers in this class discard the
	 * returned value.
	 */
	private static String getEventCategory() {
		String eventString = "Audio" + "_event";
		return eventString.toLowerCase();
	}

	// Members
	
	int accentColor = -1;
	/**
	 * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Track whose info is being fetched. It is saved in instance state so a recreated activity can
	 * redo the request, and it is cleared once the info dialog is shown or the waiting dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for the info dialog; cancelled when the waiting dialog is cancelled and in
	 * onDestroy, and cleared once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether the title may be replaced, and it is
	 * saved in instance state.
	 */
	private String statusText;

	/**
	 * These two carry a pending ringtone request (its type and the track position) across the
	 * asynchronous permission dialog, the settings screen and the permission callback. -1 means
	 * nothing is pending, and every outcome resets both.
	 */
	private int requestCode = -1;
	private int permissionRequestArg = -1;

	/**
	 * Non-null only after onServiceConnected delivers the service; onDestroy sets it back to null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it; onStart checks it before
	 * binding again.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * The cache service seen as a CacheSource, handed to the adapter as its cache tracker; cleared
	 * when the cache service disconnects.
	 */
	private CacheSource loadTask;
	private AudioCacheServiceReceiver cacheReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * True while the info dialog is on screen; the dialog's OK button and cancel clear it, and it
	 * is saved in instance state.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * Texts shown in the info dialog. They are filled before showDialog(DIALOG_TRACK_INFO) and
	 * read in onPrepareDialog, and they are saved in instance state so a recreated dialog shows
	 * the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh action in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays need the playlist manager to expand them. It decides between
	 * loading asynchronously and building in place, and whether onStop and onRestart touch the
	 * manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; it is
	 * cleared after its single use.
	 */
	private boolean autoPlayPending;
	/**
	 * A uri equal to this value skips the Shoutcast fetch and shows empty stream metadata; it is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * Reused by showToast, which swaps the text of the same Toast instead of creating a new one
	 * for each message.
	 */
	private Toast toast = null;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	private Playlist playlist;
	
	/**
	 * iconColor tints the transport controls and texts, and iconActiveColor tints the shuffle and
	 * repeat indicators; applyThemeColors recomputes both from the theme or swatch.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int iconActiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding stops onStart from issuing a second bindService while an earlier bind is
	 * still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context menu entries and the share action; each is checked both when the
	 * menu is built and when an entry is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility state of the current-time label, flipped on each blinker tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted from background task callbacks run on the UI
	 * thread and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Options menu refresh item; null until the menu is created, and null when the refresh action
	 * has been removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Looked up lazily by updatePlayPauseButtons and onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The seek bar is looked up again by each refreshPlayerUi call and set to null in onStop; the
	 * time and title views are cached lazily by their setters.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Connection for AudioService. Connecting refreshes the UI, reconciles playlists and runs any
	 * pending auto-play; disconnecting only clears the bound flag.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder holds a reference to the service. The null checks below guard the case
            // where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
        	// Runs before the reconciliation so the controls first reflect whether the service's
        	// current list is this one.
        	refreshPlayerUi();
            // A player paused on this playlist shows a steady time, so a blinker left running is
            // stopped.
            if( (audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlayerState.Paused) ) {
            	if( blinker != null ) {
            		blinker.stop();
            	}
            }
        	// Reconcile the two playlists once connected. If the service already holds a non-empty
        	// list that matches ours, adopt the service's instance so the current index and player
        	// state follow real playback. Otherwise hand ours to the service. In both branches
        	// playerType 0 and setAutoPlay(false) keep the service from starting playback by
        	// itself.
        	if((playlist != null) && (audioService != null)) {
        		Playlist list = audioService.getPlaylist();
        		if((list != null) && (list.size() != 0)) {
        			// When the service holds a different, non-empty list, nothing is handed over,
        			// so the other playback is left alone.
        			if(playlist.isSamePlaylist(list)) {
		            	playlist = list;
		            	audioService.playerType = 0;
		            	audioService.setAutoPlay(false);
	        			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        			if(adapter != null) {
	            			adapter.setPlaylist(list);
	        			}
        			}
        		} else {
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 0;
        			audioService.setAutoPlay(false);
        		}
    			// autoPlayTrack takes priority over autoPlayPending, and both are cleared so
    			// playback starts only once.
    			if(autoPlayTrack >= 0) {
    				// Play a track now specified by autoPlayTrack.
	        		playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    				autoPlayPending = false;
    			} else if(autoPlayPending) {
    				// Play the first track.
	        		playTrack(0);
        			autoPlayPending = false;
        		}
        	}
        	// Indicators are read back from preferences, which the mode setters keep current.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // audioService is left set; serviceBound alone tells onStart and onStop that the
            // connection is gone.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; connecting loads cache state, gives it to the adapter and
     * starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
        	// The shared cache file is loaded and merged before this activity's own file is made
        	// current, so the sync task started below sees both.
        	audioCacheService.loadAndMerge("audio_cache.dat");
        	audioCacheService.setCurrent("Audio147118_cache.dat");
        	loadTask = audioCacheService;
        	// The adapter may not exist yet; in that case refreshList passes loadTask to the
        	// adapter when it creates it.
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if(adapter != null)
        		adapter.setCacheTracker(loadTask);
        	// A new task runs on each connection to reconcile cache entries with files on disk and
        	// with player state; onStop cancels it.
        	cacheTask = new CacheSyncTask();
        	cacheTask.activity = Audio147118.this;
        	cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        	cacheBound = false;
        	loadTask = null;
        }
    };

	/**
	 * Each tick flips the current-time label between visible and invisible. startBlink starts it;
	 * a pause, the service connecting while paused, and onDestroy stop it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
        	if(currentTimeView != null) {
	        	if(blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
	            else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
        	}
        }
	});

    /**
     * Copies the service position to the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing; once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int duration = audioService.getCurrentPosition();
					// -1 from the service means no position is known, so the label reads 0:00.
					if(duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.formatTime(duration));
					} else {
						seekBar.setProgress(duration);
						setCurrentTimeText("0:00");
					}
			    	if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
			    	}
				}
			}
		}
	};

	/**
	 * Builds share text as the title followed by any artist, album and year in parentheses, plus
	 * the uri for shareable items, all wrapped in the listening_to string. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". An item with no title falls back
	 * to its uri, and a null item wraps an empty description.
	 */
	private String describeTrack(AudioItem item) {

		String trackDescription = "";
		if(item != null) {

			trackDescription = item.title;
			if((trackDescription != null) && (trackDescription.length() > 0)) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parenthesis is added only if at least one of artist, album and year is
				// non-empty, with ", " between the parts that are present.
				if(hasArtist || hasAlbum || hasYear) {
					trackDescription += " ";
					trackDescription += "(";
					if(hasArtist) {
						trackDescription += artist;
						if(hasAlbum) {
							trackDescription += ", ";
							trackDescription += album;
						}
						if(hasYear) {
							trackDescription += ", ";
							trackDescription += year;
						}
					} else if(hasAlbum) {
						trackDescription += album;
						if(hasYear) {
							trackDescription += ", ";
							trackDescription += year;
						}
					} else if(hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if(item.isShareable()) {
					String url = item.uri;
					if(trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += url;
				}
			} else {
				trackDescription = "";
				String title = item.uri;
				if((title != null) && (title.length() > 0))
					trackDescription = item.uri;
			}

		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Request permission to write from/to the external storage so that we can set ringtones, etc.
	 * 
	 * Note that we need permission to get permission. This method should not be called until permission
	 * to write system settings has been granted.
	 * 
     * @param requestedType The type of ring tone requested: {@link #REQUEST_FOR_RINGTONE},
     * {@link #REQUEST_FOR_NOTIFICATION_SOUND}, or {@link #REQUEST_FOR_ALARM_SOUND}.
     * @param requestArg The same value passed to {@link #onContextItemSelected(MenuItem)}.
	 */
    private void requestStoragePermission(final int requestedType, final int requestArg) {
        // Stored first because the rationale dialog and onRequestPermissionsResult both read these
        // fields later, after this method has returned.
        this.requestCode = requestedType;
        this.permissionRequestArg = requestArg;
        // There are three paths: show a rationale dialog, request directly, or act at once when
        // the permission is already held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
            	showPermissionDialog(
            			getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive button uses the requestCode field, which holds
                                    // requestedType, as the permission request code, so
                                    // onRequestPermissionsResult can route the result to the right
                                    // ringtone type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio147118.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    	// cancel
                                        Audio147118.this.requestCode = -1;
                                        Audio147118.this.permissionRequestArg = -1;
                                        break;
                                    default:
                                    	// cancel
                                        Audio147118.this.requestCode = -1;
                                        Audio147118.this.permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancel
                                Audio147118.this.requestCode = -1;
                                Audio147118.this.permissionRequestArg = -1;
                            }
                        }
                		);
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedType);
            }
        } else {
            // Permission had been granted 
            switch(requestedType) {
                // With the permission already held, the ringtone is set now, using requestArg as
                // the track position.
                case REQUEST_FOR_RINGTONE:
                	setRingtoneFromItem(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_FOR_NOTIFICATION_SOUND:
                	setRingtoneFromItem(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_FOR_ALARM_SOUND:
                	setRingtoneFromItem(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows on this path, so the pending request is cleared here.
            requestCode = -1;
            permissionRequestArg = -1;
        }
    }

	/**
	 * maxAge tells the manager how old a saved playlist may be. It answers with a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast, and the receiver expands the track arrays when nothing was
	 * loaded.
	 */
	private void loadPlaylist(final long maxAge) {
		// Load the playlist in the background (async).
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.action.LOAD", null, this, Audio147118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147118_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info dialog fields from a stream's status information.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata trackInfo) {
		// Fills the dialog fields from Shoutcast-style stream status. The shared
		// StreamMetadata.empty() instance, compared by identity, counts as no data.
		String shoutcast;
		if((trackInfo != null) && (trackInfo != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog heading becomes the item title, a blank line, then the
			// song, using the platform line separator.
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
					: item.title;
			// Online or offline status, current/unique, peak and maximum listeners, and bitrate,
			// each on its own line.
			shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream metadata here carries no artist, album or year, so those sections are cleared and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a task listener. It clears the task and pending item at once so a later state
	 * save does not restart the request, and it posts the dialog work to the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The waiting dialog is removed rather than dismissed, so the next info
					// request builds a fresh one and runs onPrepareDialog again.
					removeDialog(DIALOG_TRACK_INFO_WAITING);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether the uri was a new one or the one flagged
					// in lastBadTrackInfoHtml.
					Analytics.trackEasyEventWithCategory("Audio", "Show Track Info",
							isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

    /**
     * SHUFFLE tints the current drawable with iconColor. SEQUENTIAL and any other mode reset the
     * shuffle drawable and tint it with iconActiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(image == null)
        	return;

        switch(shuffleMode) {
        	case SEQUENTIAL: {
        		image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		image.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	case SHUFFLE: {
        		image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	default: {
            	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		image.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
    }

	/**
	 * Applies the mode to the activity's list and to the service's list. The service's list is
	 * shuffled only if it is not already in the same order as ours, so when both are the same
	 * instance, as after reconciliation, the shuffle happens once.
	 */
	private void setShuffleMode(ShuffleMode sourceMode, String msg) {

		if(playlist != null) {
			playlist.shuffleMode = sourceMode;
			if(sourceMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
		if(list != null) {
			list.shuffleMode = sourceMode;
			if(sourceMode == ShuffleMode.SHUFFLE) {
				if((playlist == null) || !list.hasSameOrder(playlist))
					list.shuffle();
			}
		}
		
		updateShuffleIndicator(sourceMode);
		
        // commit writes synchronously, so getShuffleMode, which reads these preferences, returns
        // the new mode at once.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
			if(prefs != null) {
		    	editor = prefs.edit();
		    	if(editor != null) {
					editor.putString("PLAYLIST_MODE", sourceMode.name());
		    		editor.commit();
		    	}
			}
		
		// Options menu calls pass null, so only the indicator button shows a toast.
		if((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}

	}

    /**
     * OFF and unknown modes show the plain repeat icon tinted with iconActiveColor. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both tinted with iconColor; in
     * ALL_TRACKS the second setColorFilter replaces the first.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if(image == null)
        	return;
        
        switch(repeatMode) {
        	case OFF: {
            	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		image.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	case ONE_TRACK: {
            	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	case ALL_TRACKS: {
        		image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        		image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	default:
            	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		image.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        }
    }

	/**
	 * The service gets the mode through its setter and the local playlist through its field.
	 * Persisting REPEAT_MODE is what getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode sourceMode, String msg) {

		if(audioService != null) {
			audioService.setRepeatMode(sourceMode);
		}
		
		if(playlist != null) {
			playlist.repeatMode = sourceMode;
		}

        updateRepeatIndicator(sourceMode);
		
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
			if(prefs != null) {
		    	editor = prefs.edit();
		    	if(editor != null) {
					editor.putString("REPEAT_MODE", sourceMode.name());
		    		editor.commit();
		    	}
			}
		
		if((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}

	}

	/**
	 * Shows a dialog to request permission from the user.
	 */
	private void showPermissionDialog(
			String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
    		) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing with back goes to cancelListener.
		new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	 }

	/**
	 * Pause shows only when the service is playing and the playlist is ours; otherwise play shows.
	 * Example: the service playing another activity's list still shows play here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        
		if(playButton == null) 
        	playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
	        if (isPlayingThis) {
	        	playButton.setVisibility(View.GONE);
	        }
	        else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
		}
		
		if(pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
	        if (isPlayingThis) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
		}
	}

	/**
	 * Maps a stored cache file name to a full path through the cache service and checks that the
	 * file exists. It gives false without a bound cache service or with an empty name.
	 */
	private boolean hasCachedFile(String filePath) {
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * False for a null uri or for the uri recorded in lastBadTrackInfoHtml.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadTrackInfoHtml);
	}

	/**
	 * Request permission to write system settings.
	 * 
     * @param requestedType The type of ring tone requested: {@link #REQUEST_FOR_RINGTONE},
     * {@link #REQUEST_FOR_NOTIFICATION_SOUND}, or {@link #REQUEST_FOR_ALARM_SOUND}.
     * @param requestArg The same value passed to {@link #onContextItemSelected(MenuItem)}.
	 */
    private void requestSettingsPermission(final int requestedType, final int requestArg) {
        // The dialog is always shown. The positive button opens the system write-settings screen,
        // and its result returns to onActivityResult with REQUEST_WRITE_SETTINGS, which goes on to
        // the storage permission using the fields stored here.
        requestCode = requestedType;
        permissionRequestArg = requestArg;
    	showPermissionDialog(
    			getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //If the user presses "Yes"
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //If the user presses "No"
                                requestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            default:
                            	// cancel
                                requestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }

                    }
            },
            new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
                    // cancel
                    requestCode = -1;
                    permissionRequestArg = -1;
				}
            }
            );
    }

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track when both
	 * playlists hold the same tracks.
	 */
	private void applyServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound; a service with no list simply receives
		// newPlaylist.
		if((audioService != null) && (newPlaylist != null)) {
			Playlist list = audioService.getPlaylist();
        	if(list != null) {
    			Playlist.prepare();
        		// A matching service list needs no index work. A list that is a different playlist
        		// altogether makes the method return early, so the service keeps its own list
        		// untouched.
        		if(!list.matches(playlist)) {
	            	if(!list.isSamePlaylist(newPlaylist))
	            		return;
    				// Carry the playing track over to the new list. Keep the old current index
    				// only if the new list's item there is the track the service reports. Otherwise look the
    				// service's item up in the new list, first by item and then by uri. -1 means
    				// no current track, and setCurrent is skipped.
    				int currentIndex = list.getCurrentIndex();
        			// Example: the service reports uri X at index 3 and the new list holds X at
        			// index 5. getItem(3) is not the same track, indexOf finds 5, and
        			// setCurrentIndex(5) runs.
        			if((currentIndex == -1) || !AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
        				AudioItem info = audioService.getCurrentItem();
            			if(info != null) {
            				currentIndex = newPlaylist.indexOf(info);
            				if(currentIndex == -1) {
            					currentIndex = newPlaylist.indexOfUri(info.uri);
            				}
            			} else {
            				currentIndex = -1;
            			}
        			}
        			if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
        			}
        		}
        		// The copied player state is what savePosition later stores as "playerState".
        		newPlaylist.playerState = audioService.getState();
        	}
	    	// Any playlist handed to the service is paired with playerType 0.
	    	audioService.setPlaylist(newPlaylist);
        	audioService.playerType = 0;
		}
	}

    /**
     * Empty or null messages are ignored; a single Toast is created lazily and its text replaced
     * for each message.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means the colour comes from the toolbar theme's text colour; if the theme has no
     * toolbar_theme attribute, iconColor keeps its previous value. iconActiveColor starts equal to
     * iconColor and becomes the theme's inactive variant when the theme exists.
     */
    private void applyThemeColors(int newAccentColor) {
		if(newAccentColor == -1) {
			int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if( themeResId != 0 ) {
				newAccentColor =ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
				this.iconColor = newAccentColor;
			}
		} else {
			this.iconColor = newAccentColor;
		}
		this.iconActiveColor = this.iconColor; 
		int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if( themeResId != 0 ) {
			this.iconActiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.createTheme(this, themeResId), this.iconColor);
		}
		// Transport buttons and text views get iconColor, while the shuffle and repeat indicators
		// get iconActiveColor.
		ImageView image;
		image = (ImageView)findViewById(R.id.play);
		if(image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if(image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			
		// Text color gets applied to the title font. 
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null)
			tv.setTextColor(iconColor);
			
		// Text color gets applied to the time current font. 
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null)
			tv.setTextColor(iconColor);

		image = (ImageView)findViewById(R.id.prev);
		if(image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if(image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if(image != null)
			image.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if(image != null)
			image.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
			
		// Text color gets applied to the time total font. 
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null)
			tv.setTextColor(iconColor);
    }

	/**
	 * Checks in order: external storage mounted, valid index, not a live stream, and telephony
	 * present for the ringtone type. It then starts SetRingtoneService with the item, the
	 * playlist's asset folder and the type; the result is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int which, int ringtoneType) {

		// "mounted" is the value of Environment.MEDIA_MOUNTED, meaning readable and writable.
		if(!"mounted".equals(Environment.getExternalStorageState())) {
			// Can't write to external storage. Must be mounted read-write.
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(which))
					item = playlist.getItem(which);
				if(item != null) {
					if(item.type.isLiveStream()) {
						// Unable to set a live stream as ringtone. 
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// No point in setting ringtone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					// Every case with a found item returns here, so the could-not-get-item toast
					// only follows a failed lookup.
					return;
				}
				// Couldn't get the selected item. 
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				// No playlist 
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; the call is ignored when the layout has no
	 * such view.
	 */
	void setTotalTimeText(String time) {
		if(totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the current index, then reads the item from the adapter, not from the playlist. Without
	 * an adapter, an item or a service it only changes the index.
	 */
	private void playTrack(int trackIndex) {

		// Set current track 
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if(item != null) {
			if(audioService != null) {

				// The playlist is handed over with playerType 0 and auto-play off, then the play
				// action is started with the index as an extra.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Set initial title
				titleView = null;

				// Connect if not currently connected
				if(serviceBound != true) {
					// The play intent itself is used for binding, with serviceBinding set so
					// onStart does not bind a second time.
					serviceBinding = true;
					bindService(
							intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}

			}
		}
	}

	void setCurrentTimeText(String time) {
		if(currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants, which are the only ones
	 * this class passes.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is kept even without a view so the title can be restored after recreation.
	 */
	void setTitleText(String title) {

		statusText = title;
		
		if(titleView == null) {
	        titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
			titleView.setText(title);
	}

	/**
	 * Builds an empty playlist shell with this cache key, the stored modes and the owning class,
	 * and places it in the manager's static slot. The intent carries the resource array ids the
	 * service reads the tracks from, and asks it to save the result. PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING stops the spinner started here.
	 */
	private void expandPlaylist() {
		// Perform the expand in a service (async).
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147118_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio147118/playlist_601131_278432_147118";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio147118_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147118_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147118_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147118_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147118_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147118_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefreshProgress();
	}

    /**
     * The first call creates the adapter, with this activity as item-click and context-menu
     * listener and loadTask as cache tracker; later calls swap in the current playlist.
     */
    private void refreshList() {

    	if(recyclerView == null)
    		return;
    	
    	if(recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, loadTask,
        			R.layout.audio_list_row_audio147118));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if( adapter != null ) {
                adapter.setPlaylist(playlist);
	        }
		}
		
		// The activity-private preferences hold "listIndex" written by savePosition, so the list
		// reopens at the last fully visible row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Auto-play starts only if the service is stopped, or paused on a different
		// playlist. A service already busy with this or another list is not interrupted.
		if((playlist != null) && (audioService != null)) {
			if(autoPlayTrack >= 0) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !match))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if(autoPlayPending) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !match))
					playTrack(0);
				autoPlayPending = false;
			}
		}

    }

	/**
	 * Named preference file shared by the shuffle and repeat settings, separate from the
	 * activity-private preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
	}
	
    /**
     * Parses the stored name with valueOf, defaulting to OFF when absent. The fallbacks to the
     * playlist, the service and OFF run only while repeatMode is still null, which happens when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;
        if(prefs != null)
        	repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if(repeatMode == null) {
        	if(playlist != null)
        		return playlist.repeatMode;
        	if(audioService != null)
        		return audioService.getRepeatMode();
       		repeatMode = RepeatMode.OFF;
        }
   		return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;
        if(prefs != null)
        	shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null) {
        	if(playlist != null)
        		return playlist.shuffleMode;
        	if(audioService != null)
        		return audioService.getShuffleMode();
        	shuffleMode = ShuffleMode.SEQUENTIAL;
        }
   		return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's player state and current index.
     */
    private void savePosition() {
    	if(layoutManager == null)
    		return;
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstVisible == -1) 
			firstVisible = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit(); 
	        if(editor != null) {
		        editor.putInt("listIndex", firstVisible);
		        if(playlist != null) {
		        	editor.putString("playerState", playlist.playerState.name());
		        	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
		        editor.commit();
	        }
        }
    }

	/**
	 * Most UI updates, and every broadcast AudioServiceReceiver handles, depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks if the user is allowed to write system settings, such as for setting ringtones.
	 * 
	 * @return true if the user has given this app permission to write settings.
	 */
    private boolean canWriteSettings() {
    	// Have to request special system settings permission for API>=23.
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
    	TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	if((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
    		return true;
    	return false;
    }

	/**
	 * Expanding the refresh action view shows progress. Before the menu exists, the request is
	 * only recorded for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag whether or not the menu exists, so a stopped request is not replayed
	 * later.
	 */
	private void stopRefreshProgress() {
		if( refreshItem != null ) {
	        MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

    /**
     * Shows one of two states. When the service is not playing this list, the seek bar is
     * disabled, times read 0:00, the title reads no_track, the time blinks and rows redraw.
     * Otherwise it shows the service's duration, position and title, starts the updater, installs
     * the seek listener and sets the buttons.
     */
    private void refreshPlayerUi() {
		// Looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService == null) || !isPlayingThisPlaylist()) {
		        seekBar.setEnabled(false);
				seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
		        setCurrentTimeText("0:00");
		        setTotalTimeText("0:00");
		        setTitleText(getString(R.string.no_track));
        		startBlink();
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if( adapter != null )
	            	adapter.notifyDataSetChanged();
			} else {
		        seekBar.setEnabled(true);
		        
			    // Display current progress, or 0 if not playing.
				if(audioService.hasTrack()) {
		    		seekBar.setMax(audioService.getDuration());
		    		// The title is replaced only when nothing meaningful is shown yet, so text
		    		// from a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
		    		if((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
		    			setTitleText(audioService.getNowPlayingText());
		    		}
					int currentTime = audioService.getCurrentPosition();
					String currentTimeString;
					if(currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.formatTime(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTimeText(currentTimeString);
					
					int totalTime = audioService.getDuration();
					String totalTimeString;
					if(totalTime != -1) {
						totalTimeString = TimeFormatter.formatTime(totalTime);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTimeText(totalTimeString);
		        	
			        if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
			        }
				} else {
					seekBar.setProgress(0);
				}
				
		        // A new listener is installed on every refresh. Dragging seeks the service only
		        // while it plays this list, but the label follows the drag either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
			            	if(isPlayingThisPlaylist())
			            		audioService.seekTo(progress);
						    // Display the new position
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				});

		        updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }

	/**
	 * The intent carries only the file name, so the playlist is placed in the manager's static
	 * slot before the service starts.
	 */
	private void savePlaylist() {
		// Start in the background (async).
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.action.SAVE", null, this, Audio147118_PlaylistManager.class);
		String loadFile = "Audio147118_playlist.json";
    	intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", loadFile);
		Audio147118_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Forcing VISIBLE first makes each blink cycle begin from a shown label.
     */
    void startBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(final int position) {

        if(position < 0) return;

		playTrack(position);
		
		// Analytics
		getEventCategory();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147118");

	}

	/**
	 * Positions outside the playlist show no menu. A null item at a valid position still gets the
	 * ringtone, notification, alarm and share entries under a generic header.
	 */
	@Override
	public void showContextMenu(final ContextMenu menu, final int position) {
		if((playlist == null) || (playlist.isValidIndex(position) != true))
			return;
		final AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			int info = MENU_FOR_INFO;
			menu.add(info, position, 0, R.string.audio_context_menu_track_info);
			// A remote file's download items follow its cache state: cancel while it is queued or
			// downloading, delete once cached, else download (and play).
			if((audioCacheService != null) && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
				if((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(MENU_FOR_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if(audioCacheService.isCached(item.uri)) {
					menu.add(MENU_FOR_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
				} else {
					menu.add(MENU_FOR_PLAY_WHEN_DOWNLOADED, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_FOR_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs telephony as well as its switch.
		if(ringtoneMenuEnabled && hasTelephony()) {
			int ringtone = MENU_FOR_RINGTONE;
			menu.add(ringtone, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationMenuEnabled) {
			int notification = MENU_FOR_NOTIFICATION;
			menu.add(notification, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled) {
			int alarm = MENU_FOR_ALARM;
			menu.add(alarm, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareMenuEnabled) {
			int share = MENU_FOR_SHARE;
			menu.add(share, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio147118_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return sParentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings result is handled here. If the permission was granted and a request
	 * is pending, the chain goes on to the storage permission; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {
		if(request == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				// Settings permission granted, continue with the storage permission.
				if((requestCode != -1) && (permissionRequestArg != -1))
					requestStoragePermission(requestCode, permissionRequestArg);
			} else {
				requestCode = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(request, resultCode, data);
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. prev and next go through the service only while
     * it plays this list; otherwise they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
        	switch(view.getId()) {
	        	case R.id.play: {
					if(audioService != null) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays from the playlist's current index, or 0 with no playlist.
						intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventCategory();
						getActivityTitleForAnalytics();
						Analytics.trackEventWithCategory("Audio", "Play", "Audio147118");

					}
	        		break;
	        	}
	        	case R.id.pause: {
					if(audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
	        		break;
	        	}
				case R.id.stop: {
					if(audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
	        	case R.id.prev: {
	        		if(isPlayingThisPlaylist()) {
	        			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	        			startService(intent);
	        		} else {
	        			if(playlist != null) {
	        				playlist.moveToPrevious();
	        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        				if( adapter != null )
	        					adapter.notifyDataSetChanged();
	        			} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        			}
	        		}
	        		break;
	        	}
	        	case R.id.next: {
	        		if(isPlayingThisPlaylist()) {
	        			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	        			startService(intent);
	        		} else {
	        			if(playlist != null) {
	        				playlist.advance(AdvanceMode.MANUAL);
	        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        				if( adapter != null )
	        					adapter.notifyDataSetChanged();
	        			} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        			}
	        		}
	        		break;
	        	}
	        	
	        	// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms
	        	// with a toast.
	        	case R.id.indicator_shuffle: {
	        		ShuffleMode shuffleMode;
	        		// Toggle the shuffle mode
	        		shuffleMode = getShuffleMode();
	        		if(shuffleMode == ShuffleMode.SEQUENTIAL) {
	        			shuffleMode = ShuffleMode.SHUFFLE;
	        			String msg = getString(R.string.audio_shuffle_is_on);
	        			setShuffleMode(shuffleMode, msg);
	        		} else {
	        			shuffleMode = ShuffleMode.SEQUENTIAL;
	        			String msg = getString(R.string.audio_shuffle_is_off);
	        			setShuffleMode(shuffleMode, msg);
	        		}
	        		break;
	        	}
	        	
	        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
	        	// step.
	        	case R.id.indicator_repeat: {
	        		RepeatMode repeatMode;
	        		// Toggle the repeat mode
	        		repeatMode = getRepeatMode();
	        		switch(repeatMode) {
	        			case OFF: {
	        				repeatMode = RepeatMode.ONE_TRACK;
	        				String msg = getString(R.string.repeating_current_song);
	        				setRepeatMode(repeatMode, msg);
	        				break;
	        			}
	        			case ONE_TRACK: {
	        				repeatMode = RepeatMode.ALL_TRACKS;
	        				String msg = getString(R.string.repeating_all_songs);
	        				setRepeatMode(repeatMode, msg);
	        				break;
	        			}
	        			case ALL_TRACKS: {
	        				repeatMode = RepeatMode.OFF;
	        				String msg = getString(R.string.repeat_is_off);
	        				setRepeatMode(repeatMode, msg);
	        				break;
	        			}
	        			default:
	        				break;
	        		}
	        		break;
	        	}
				default:
					break;
        	}
        }
    }

	/**
	 * Item id -1 means the entry was not added by showContextMenu and goes to the superclass.
	 * Otherwise the id is a track position.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();
		if(id == -1)
			return super.onContextItemSelected(menuItem);
		final int group = menuItem.getGroupId();
		if(group == MENU_FOR_INFO) {
			if(playlist != null) {
				AudioItem item = playlist.getItem(id);
				if(item != null) {
					item.type.isLiveStream();
					// Only records the item and shows the waiting dialog; onPrepareDialog for that
					// dialog starts the actual fetch.
					pendingItem = item;
					showDialog(DIALOG_TRACK_INFO_WAITING);
				}
			}
			return true;
		}
		switch(group) {
			// When settings are already writable the chain jumps straight to the storage
			// permission; otherwise the settings screen comes first and onActivityResult resumes
			// the chain.
			case MENU_FOR_RINGTONE:
	            if (ringtoneMenuEnabled) {
		            if(canWriteSettings()) {
						// Okay, they already granted us permission to write settings, just write to the ringtone.
						requestStoragePermission(REQUEST_FOR_RINGTONE, id);
		            } else {
		            	// Since we can't write settings, request permission before writing the ringtone.
		            	requestSettingsPermission(REQUEST_FOR_RINGTONE, id);
		            }
	            }
	            return true;
			case MENU_FOR_NOTIFICATION:
	            if (notificationMenuEnabled) {
		            if(canWriteSettings()) {
						// Okay, they already granted us permission to write settings, just write to the ringtone.
						requestStoragePermission(REQUEST_FOR_NOTIFICATION_SOUND, id);
		            } else {
		            	// Since we can't write settings, request permission before writing the ringtone.
		            	requestSettingsPermission(REQUEST_FOR_NOTIFICATION_SOUND, id);
		            }
	            }
	            return true;
			case MENU_FOR_ALARM:
	            if (alarmMenuEnabled) {
		            if(canWriteSettings()) {
						// Okay, they already granted us permission to write settings, just write to the ringtone.
						requestStoragePermission(REQUEST_FOR_ALARM_SOUND, id);
		            } else {
		            	// Since we can't write settings, request permission before writing the ringtone.
		            	requestSettingsPermission(REQUEST_FOR_ALARM_SOUND, id);
		            }
	            }
	            return true;
			// Shares describeTrack's text as plain text; errors show a toast and start nothing.
			case MENU_FOR_SHARE:
	            if (shareMenuEnabled) {
		            // Share to an app
					Intent shareI = null;
					if(playlist != null) {
						AudioItem item = playlist.getItem(id);
						if(item != null) {
							String description = describeTrack(item);
							if(description.length() == 0) {
								description = getString(R.string.listening_to, 
								AppUtils.getAppName(this, accentColor)
								);
							}
							shareI = new Intent(Intent.ACTION_SEND);
							shareI.setType("text/plain");
							shareI.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							// Couldn't get the selected item. 
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// No playlist 
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareI != null)
						startActivity(shareI);
	            }
	            return true;
			// Builds a PendingIntent to AudioService's play action with the track index, playlist
			// id, manager prefix, title and a nested PendingIntent that reloads the saved
			// playlist. The cache service fires it when the download completes. Each PendingIntent
			// takes a fresh request code from RequestCodes.next(), so Android does not merge it
			// with earlier ones.
			case MENU_FOR_PLAY_WHEN_DOWNLOADED:
				if(playlist != null) {
					AudioItem item = playlist.getItem(id);
					if((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						final int playIntentId = RequestCodes.next();
						Playlist list = playlist;
						String title = item.title;
						final Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class); 
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
						if(list != null)
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", list.id);
						String prefix = Audio147118_PlaylistManager.getPrefix();
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if((title != null) && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
						String loadFile = "Audio147118_playlist.json";
						Intent loadIntent = Audio147118_PlaylistManager.createLoadIntent(this, loadFile);
						int loadRequestCode = RequestCodes.next();
						PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
						if(pendingIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							// Analytics
							getEventCategory();
							getActivityTitleForAnalytics();
							Analytics.trackEventWithCategory("Audio", "Play", "Audio147118");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Plain download without auto-play, either through the bound service or as a DOWNLOAD
			// intent.
			case MENU_FOR_DOWNLOAD:
				if(playlist != null) {
					AudioItem item = playlist.getItem(id);
					if((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(item.uri, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; otherwise the entry does nothing.
			case MENU_FOR_CANCEL_DOWNLOAD:
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(id);
					if(item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			// Group 14 is handled the same way as MENU_FOR_PLAY.
			case 14:
			case MENU_FOR_PLAY:
				playTrack(id);
				// Analytics
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Play", "Audio147118");
				return true;
			// Pause and stop apply only to the track this playlist is playing in the service, with
			// auto-play turned off first.
			case MENU_FOR_PAUSE:
				if((audioService != null) && (playlist != null) && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Disable playlist auto-play.
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENU_FOR_STOP:
				if((audioService != null) && (playlist != null) && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Disable playlist auto-play.
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// For the playing track it seeks to 0 and clears the saved progress. For any other
			// track it only clears the saved progress, which needs the cache service. Rows redraw
			// only if something was done.
			case MENU_FOR_RESET:
				if((audioService != null) && (playlist != null)) {
					boolean doAction = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(id), 0);
						}
						doAction = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(id), 0);
						doAction = true;
					}
					if(doAction) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case MENU_FOR_DELETE_FROM_CACHE:
				if(playlist != null) {
					AudioItem item = playlist.getItem(id);
					if(item != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCache(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

    // All creation occurs here, binding AudioService is done in the onStart method
    @Override
    public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed before onStart registers the local receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio147118_activity_title);

        ImageButton button;

        // Inflate the music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated view keeps the id set in its own layout.
        	stub.setInflatedId(View.NO_ID);
        	// If the stub inflates nothing, it is hidden so it takes no space.
        	if(stub.inflate() == null) {
            	stub.setVisibility(View.GONE);
        	}
        }

        if(playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        	playButton.setOnClickListener(this);
        if(pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        	pauseButton.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.prev);
        if(button != null)
        	button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if(button != null)
        	button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        	button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
        	button.setOnClickListener(this);
		
        // Stored both in the field and in a local for the setup below.
        RecyclerView recyclerView = this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

		{
        	// When unset, accentColor takes the value AppUtils.getAppNameResId returns; the share
        	// paths later pass it to AppUtils.getAppName.
        	if( accentColor == -1 )
            	accentColor = AppUtils.getAppNameResId(this);
    	}

    	// Set when the track info dialog is showing or being prepared.
    	boolean trackInfoActive;
    	// Restores the dialog texts, title and refresh flags written by onSaveInstanceState.
    	if(savedInstanceState != null) {
    		Bundle msg = savedInstanceState;
    		trackInfoActive = msg.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = trackInfoActive;
    		lastBadTrackInfoHtml = msg.getString("LastBad7Html");
    		pendingItem = (AudioItem) msg.getParcelable("GettingTrackInfo");
    		if(pendingItem != null) {
    			trackInfoActive = true;
    		}
    		trackInfoTitle = msg.getString("TrackInfoTitle");
    		trackInfoAlbum = msg.getString("TrackInfoAlbum");
    		trackInfoArtist = msg.getString("TrackInfoArtist");
    		trackInfoYear = msg.getString("TrackInfoYear");
    		trackInfoShoutcast = msg.getString("TrackInfoShoutcast");
    		trackInfoDescription = msg.getString("TrackInfoDescription");
    		trackInfoScrollY = msg.getInt("TrackInfoScrollY", 0);
    		statusText = msg.getString("StatusText");
    		if(statusText != null)
    			setTitleText(statusText);
    		startProgressPending = msg.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = msg.getBoolean("NeedRefreshAction");
    		playlistExpandable = msg.getBoolean("PlaylistIsExpandable");
    	} else {
    		trackInfoActive = false;
    	}

    	Intent intent = getIntent();
    	if(intent != null) {
    		// -1 when the launching intent has no auto-play index.
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}

    	autoPlayPending = false;
    	// With the manager idle, an expandable playlist is loaded asynchronously with the refresh
    	// action enabled, while a plain one is built from the resource arrays and shown at once.
    	if(!Audio147118_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio147118_track_types, R.array.Audio147118_track_files);
    		if(playlistExpandable == true) {
	    		needRefreshAction = true;
				// A maximum age of one day is passed normally. While the track
				// info dialog is showing or being prepared, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
    		} else {
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.cacheKey = "Audio147118/playlist_601131_278432_147118";
	    		Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio147118_track_files, 
	    										R.array.Audio147118_track_titles, 
	    										R.array.Audio147118_track_descriptions, 
        										R.array.Audio147118_track_types);
	    		resources.source = Playlist.PlaylistSource.AUTOMATIC;
	    		resources.shuffleMode = getShuffleMode();
	    		resources.repeatMode = getRepeatMode();
	    		resources.ownerClassName = getClass().getName();
	    		playlist = resources.build();
	    		refreshList();
    		}
    	} else {
    		// A load or expansion is already running, so none is started; its broadcast will
    		// deliver the list. Without saved state the flags are recomputed here, and an
    		// expansion in progress gets the spinner.
    		if(savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio147118_track_types, R.array.Audio147118_track_files);
	    		needRefreshAction = playlistExpandable;
    		}
    		if(Audio147118_PlaylistManager.isExpanding(this))
    			startRefreshProgress();
    	}

    	// Play audio through music stream for volume keys & volume adjustment
    	//     instead of phone ringer.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
        	// Rotation is read once at creation.
        	WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        	Display display = windowManager.getDefaultDisplay();
        	if(display != null)
        		displayRotation = display.getRotation();
        }

        // -1 derives the colours from the theme; onToolbarSwatchReady may later replace them with
        // a swatch colour.
        applyThemeColors(-1);

	}

	/**
	 * The info dialog inflates a new view kept in trackInfoView, which onPrepareDialog fills.
	 * Cancelling the waiting dialog cancels the fetch only while a task is recorded.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {

				// Create the custom view
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the dialog
	            dialog = new AlertDialog.Builder(this)
	            	.setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView) 
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                	@Override
	                	public void onClick(DialogInterface dialog, int which) {
	                		showingTrackInfo = false;
	                	}
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	                	public void onCancel(DialogInterface dialog) {
	                		showingTrackInfo = false;
	                	}
	                })
	                .create();
				break;
	        }
		    case DIALOG_TRACK_INFO_WAITING: {

		        final Audio147118 activity = this;
		        final ProgressDialog pdialog = new ProgressDialog(activity);

		        CharSequence message = getString(R.string.getting_track_info);
		        pdialog.setMessage(message);
		        pdialog.setIndeterminate(true);
		        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			            if (infoTask != null) {
			            	infoTask.cancel(true);
			            	infoTask = null;
			            	pendingItem = null;
			            	removeDialog(DIALOG_TRACK_INFO_WAITING);
			            }
					}
		        });

		        dialog = pdialog;
				break;
		    }
		    default:
		    	dialog = super.onCreateDialog(id);
		    	break;
		}

		return dialog;
	}

	/**
	 * Share is forced onto the action bar when enabled and removed otherwise. Refresh is kept only
	 * when needRefreshAction is set, and a spinner requested earlier is started once the item is
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Create the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressPending)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference and blinker before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask !=null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false, so the superclass also sees them. Repeat items count as
	 * handled only with a playlist, and unhandled items fall through to super.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_off: {
        		// Turn shuffle off
    			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;
            }
            case R.id.shuffle_mode_on: {
        		// Turn shuffle on
    			setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;
            }
            case R.id.repeat_mode_off: {
            	if(playlist != null) {
	        		// Turn repeat off
	    			setRepeatMode(RepeatMode.OFF, null);
	    			handled = true;
            	}
            	break;
            }
            case R.id.repeat_mode_all: {
            	if(playlist != null) {
	        		// Repeat all tracks
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    			handled = true;
            	}
            	break;
            }
            case R.id.repeat_mode_single: {
            	if(playlist != null) {
	        		// Repeat the current track
	    			setRepeatMode(RepeatMode.ONE_TRACK, null);
	    			handled = true;
            	}
            	break;
            }
            case R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
            }
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
            }
            // Saves the scroll position first, because expanding replaces the list and refreshList
            // scrolls back to it.
            case R.id.refresh: {
				savePosition();
				expandPlaylist();
				
				// Analytics
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147118");
				Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
	            handled = true;
	            break;
            }
            // Prefers the service's now-playing text plus the uri of a shareable current item.
            // Without a service track it describes the playlist's current item, and with nothing
            // at all it shares the listening_to text with the app name.
            case R.id.share: {
            	handled = true;
            	String shareable = "";
	    		if((audioService != null) && audioService.hasTrack()) {
	    			String title = audioService.getNowPlayingText();
	    			if((title != null) && (title.length() > 0)) {
	    				if(!title.equals(getString(R.string.no_track)))
	    					shareable = getString(R.string.listening_to, title);
	    			}
	    			AudioItem info = audioService.getCurrentItem();
	    			if((info != null) && info.isShareable()) {
	    				if(shareable.length() > 0)
	    					shareable += " ";
	    				shareable += info.uri;
	    			}
	    		} else if(playlist != null) {
		            if(playlist.getCurrentIndex() != -1)
		            	shareable = describeTrack(playlist.getCurrentItem());
	    		}
    			if(shareable.length() == 0) {
    				String text = AppUtils.getAppName(this, accentColor);
    				shareable = getString(R.string.listening_to, text);
	    		}
	            // Share to an app
	            Intent shareI = new Intent(Intent.ACTION_SEND);
	            shareI.setType("text/plain");
	            shareI.putExtra(Intent.EXTRA_TEXT, shareable);
	            startActivity(shareI);
	            break;
            }
	        default:
		        handled = false;
		        break;
        }

        if(handled == false) {
        	if(super.onOptionsItemSelected(item)) {
	            handled = true;
        	}
        }

        return handled;

    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
	    retainingInstance = false;
    }

    /**
     * For the info dialog each section (artist, album, year, stream status, description) is shown
     * with its heading and divider only when its text is non-empty. For the waiting dialog it
     * starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	if(id == DIALOG_TRACK_INFO) {
    		if(showingTrackInfo && (trackInfoView != null)) {
	    		TextView tv;
	    		View heading, artistDivider, divider;
	    		// Set heading
	    		tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if(tv != null) {
	    			CharSequence trackInfo;
	    			if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
	        			trackInfo = trackInfoTitle;
	    			else
	        			trackInfo = getString(R.string.track_has_no_title);
	    			tv.setText(trackInfo);
	    		}
	    		heading = trackInfoView.findViewById(R.id.artist_heading);
	    		artistDivider = trackInfoView.findViewById(R.id.artist_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if(heading != null) heading.setVisibility(View.VISIBLE);
	    			if(artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
	    			if(tv != null) {
	    				tv.setText(trackInfoArtist);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if(heading != null) heading.setVisibility(View.GONE);
	    			if(artistDivider != null) artistDivider.setVisibility(View.GONE);
	    			if(tv != null) tv.setVisibility(View.GONE);
	    		}
	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		divider = trackInfoView.findViewById(R.id.album_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if(heading != null) heading.setVisibility(View.VISIBLE);
	    			if(divider != null) divider.setVisibility(View.VISIBLE);
	    			if(tv != null) {
	    				tv.setText(trackInfoAlbum);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if(heading != null) heading.setVisibility(View.GONE);
	    			if(divider != null) divider.setVisibility(View.GONE);
	    			if(tv != null) tv.setVisibility(View.GONE);
	    		}
	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		divider = trackInfoView.findViewById(R.id.year_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if(heading != null) heading.setVisibility(View.VISIBLE);
	    			if(divider != null) divider.setVisibility(View.VISIBLE);
	    			if(tv != null) {
	    				tv.setText(trackInfoYear);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if(heading != null) heading.setVisibility(View.GONE);
	    			if(divider != null) divider.setVisibility(View.GONE);
	    			if(tv != null) tv.setVisibility(View.GONE);
	    		}
	    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		divider = trackInfoView.findViewById(R.id.shoutcast_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    			if(heading != null) heading.setVisibility(View.VISIBLE);
	    			if(divider != null) divider.setVisibility(View.VISIBLE);
	    			if(tv != null) {
	    				tv.setText(trackInfoShoutcast);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if(heading != null) heading.setVisibility(View.GONE);
	    			if(divider != null) divider.setVisibility(View.GONE);
	    			if(tv != null) tv.setVisibility(View.GONE);
	    		}
	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		divider = trackInfoView.findViewById(R.id.description_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if(heading != null) heading.setVisibility(View.VISIBLE);
	    			if(divider != null) divider.setVisibility(View.VISIBLE);
	    			if(tv != null) {
	    				tv.setText(trackInfoDescription);
	    				tv.setVisibility(View.VISIBLE);
	    				// The scroll is posted so it runs after layout, when the restored offset
	    				// can be applied.
	    				final ScrollView s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if(s != null) {
	    					// Scroll to the saved position
	    					s.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							s.scrollTo(0, trackInfoScrollY);
	    						}
	    					});
	    				}
	    			}
	    		} else {
	    			if(heading != null) heading.setVisibility(View.GONE);
	    			if(divider != null) divider.setVisibility(View.GONE);
	    			if(tv != null) tv.setVisibility(View.GONE);
	    		}
    		}
    	} else if(id == DIALOG_TRACK_INFO_WAITING) {
        	// Three fetch paths: live streams use a ShoutcastInfoTask unless the uri is flagged,
        	// assets are read through an asset file descriptor, and anything else goes through
        	// UrlTrackInfoTask. Each result is posted to the UI thread.
        	final AudioItem item = pendingItem;
        	if(item != null) {
	    		if(item.type.isLiveStream()) {
    				if(isNewTrackInfoHtml(item.uri)) {
		    			pendingItem = item;
		    			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		    				@Override
							public void onTrackInfo(StreamMetadata trackInfo) {
								showTrackInfo(item, trackInfo);
							}
		        		};
	        			ShoutcastInfoTask stask = new ShoutcastInfoTask(listener);
		        		infoTask = stask;
	        			stask.execute(item.uri);
	    			} else {
						showTrackInfo(item, StreamMetadata.empty());
    				}
	    			return;
	    		}
	    		pendingItem = item;
	    		MetadataCallback metadataListener = new MetadataCallback() {
	    			@Override
	    			public void onMetadata(final TrackMetadata metadata) {
	    				infoTask = null;
	    				pendingItem = null;
	    				if(handler != null)
	    					handler.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							removeDialog(DIALOG_TRACK_INFO_WAITING);
	    							// Metadata with an empty or missing title falls back to the
	    							// item title; null metadata clears artist, album and year.
	    							trackInfoTitle = ((metadata != null) && (metadata.title != null) && (metadata.title.length() > 0))
	    									? metadata.title : item.title;
	    							trackInfoAlbum = (metadata != null) ? metadata.album : "";
	    							trackInfoArtist = (metadata != null) ? metadata.artist : "";
	    							trackInfoYear = (metadata != null) ? metadata.year : "";
	    							trackInfoShoutcast = "";
	    							trackInfoDescription = item.description;
	    							trackInfoScrollY = 0;
	    							showingTrackInfo = true;
	    							showDialog(DIALOG_TRACK_INFO);
	    						}
	    					});
	    			}
	    		};
	    		if(item.isAsset()) {
	    			AssetTrackInfoTask assetReader = new AssetTrackInfoTask(metadataListener);
	    			infoTask = assetReader;
	    			try {
	    				String fileName = item.uri;
	    				String folder = (playlist != null) ? playlist.assetFolder : null;
	    				// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
	    				// empty folder leaves "a.mp3".
	    				String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
	    				assetReader.execute(getAssets().openFd(path));
	    			} catch(IOException e) {
	    				e.printStackTrace();
	    				infoTask = null;
	    				pendingItem = null;
	    				if(handler != null)
	    					handler.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							removeDialog(DIALOG_TRACK_INFO_WAITING);
	    							Toast.makeText(Audio147118.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    						}
	    					});
	    			}
	    			return;
	    		}
	    		UrlTrackInfoTask reader = new UrlTrackInfoTask(metadataListener);
	    		infoTask = reader;
	    		reader.execute(item.uri);
			} else {
	    		// With no pending item, for example after recreation without one, the waiting
	    		// dialog is closed with an error toast.
	    		if(handler != null)
	    			handler.post(new Runnable() {
	    				@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_WAITING);
							Toast.makeText(Audio147118.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
	    			});
				Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
        	}
    	}
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item;
    	SubMenu submenu;
    	item = menu.findItem(R.id.shuffle_mode);
    	if(item != null) {
    		submenu = item.getSubMenu();
    		if(submenu != null) {
    			int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			item = submenu.findItem(itemId);
    			if(item != null)
    				item.setChecked(true);
    		}
    	}
    	item = menu.findItem(R.id.repeat_mode);
    	if(item != null) {
    		submenu = item.getSubMenu();
    		if(submenu != null) {
    			int itemId;
    			RepeatMode repeatMode = getRepeatMode(); 
    			switch(repeatMode) {
	    			case ALL_TRACKS:
	    				itemId = R.id.repeat_mode_all;
	    				break;
	    			case ONE_TRACK:
	    				itemId = R.id.repeat_mode_single;
	    				break;
	    			case OFF:
	    			default:
	    				itemId = R.id.repeat_mode_off;
	    				break;
	    		}
    			item = submenu.findItem(itemId);
    			if(item != null)
    				item.setChecked(true);
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The parameter shadows the field of the same name, so the field is written through this
	 * below. The stored permissionRequestArg supplies the track position, and the pending request
	 * is cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
       				// Permission has been granted, set the ringtone.
					setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_FOR_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
       				// Permission has been granted, set the ringtone.
					setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_FOR_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
       				// Permission has been granted, set the ringtone.
					setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		    default: {
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			    break;
		    }
		}
        this.requestCode = -1;
        permissionRequestArg = -1;
	}

	/**
	 * Coming back to an expandable playlist re-expands it if the manager's last status was
	 * EXPANDED, or reloads with a one-day limit if it was SAVED.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
        	AdManager.refreshOnRestart();
        	PlaylistStatus status = Audio147118_PlaylistManager.getStatus(this);
        	if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
        	} else if(status == PlaylistStatus.SAVED) {
	        	loadPlaylist(DateUtils.DAY_IN_MILLIS);
        	}
        }
    }

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is captured only while the info
	 * dialog is showing, so otherwise onCreate restores 0.
	 */
	@Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingItem != null) {
        	state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadTrackInfoHtml);
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if(showingTrackInfo && (trackInfoView != null)) {
    		// Save the scroll position
    		View s = trackInfoView.findViewById(R.id.scrollview);
    		if(s != null) {
    			trackInfoScrollY = s.getScrollY();
    			state.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
    	state.putBoolean("StartProgressWhenActionReady", startProgressPending);
    	state.putBoolean("NeedRefreshAction", needRefreshAction);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
    }

	/**
	 * Binds AudioService with its START action unless a bind exists or is under way, and registers
	 * each receiver only if onStop has cleared it. The cache service is both started and bound,
	 * and the UI is refreshed last.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		PlaybackMode pref = PodcastPreferences.getDefaultPlayMode(this);
		playerType = pref;

		// serviceBinding is also set by playTrack, so a bind started there is not repeated.
		if((serviceBound != true) && (serviceBinding != true)) {
			// Start AudioService so that it will continue playing music when the user presses BACK.
			serviceBinding = true;
			Intent service = new Intent( "com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class );
			service.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0 );
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if(audioServiceReceiver != null)
	                broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The cache service is started as well as bound, so that a download goes on after onStop.
        if(cacheBound != true) {
            Intent cache = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cache);
            bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlayerUi();

	}

	/**
	 * Saves an expandable playlist unless an expansion is running, since expansion saves its own
	 * result. It then cancels the sync task, unbinds both services, unregisters every receiver and
	 * drops view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if(playlistExpandable && !Audio147118_PlaylistManager.isExpanding(this)) {
			savePlaylist();
        }

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

		stopRefreshProgress();

	}

    /**
     * Called when a swatch has been selected for the toolbar.
     * @param rgb The rgb color of the swatch selected, or -1
     * @param accentColor The color applied to the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int accentColor) {
    	// -1 leaves the controls' background unchanged, while the accent colour is always applied.
    	if(rgb != -1) {
    		toolbarColor = rgb;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if(musicControls != null)
	        	musicControls.setBackgroundColor(toolbarColor);
    	}
        applyThemeColors(accentColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for the ringtone-set and error broadcasts, but neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist, keep the stored modes, reconcile it
	 * with the service and redraw the list and indicators; LOADED also saves and refreshes the
	 * player. NOT_LOADED starts an expansion, and only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the old one, in which case the new list is handed to it afterwards.
				boolean adapterRefreshPending = (audioService != null) && ((audioService.getPlaylist() == null) || 
										audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist source = Audio147118_PlaylistManager.getCurrentPlaylist();
				if(source != null) {
					playlist = source;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Update our playlist with applicable information from the playlist we've been using.
					applyServicePlaylist(playlist);
            		refreshList();
        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());
        			savePlaylist();
    				if(adapterRefreshPending) {
    					audioService.setPlaylist(playlist);
    			    	audioService.playerType = 0;
		        	}
		        	refreshPlayerUi();
	                if( (audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlayerState.Paused) ) {
                    	if( blinker != null ) {
                    		blinker.stop();
                    	}
	                }
				}
			} else if("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Perform the expand in a service (async).
                expandPlaylist();
			} else if("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean adapterRefreshPending = (audioService != null) && ((audioService.getPlaylist() == null) || 
										audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist source = Audio147118_PlaylistManager.getCurrentPlaylist();
				if(source != null) {
					playlist = source;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Update our playlist with applicable information from the playlist we've been using.
					applyServicePlaylist(playlist);
            		refreshList();
        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());
    				if(adapterRefreshPending) {
    					audioService.setPlaylist(playlist);
    			    	audioService.playerType = 0;
		        	}
				}
				stopRefreshProgress();
			} else if("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev278432.app601131.Audio147118.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// The status string is parsed by enum name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
						case ERROR_LOADING:
							// fall through
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Rows show cache states, so any cache change redraws the whole list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A cache error shows its message; a cache state change redraws the rows.
			if("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
			} else if(recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
        }
	}

	/**
	 * Every broadcast is ignored while the service plays another list. State changes update the
	 * buttons, the blinker and the title, then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return; // We're not interested in this playlist right now.
            if("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name.
                PlayerState state = PlayerState.valueOf(stateString);
                switch(state) {
                    case Preparing: {
                        if(audioService != null) {
		                	setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                		startBlink();
            			if(seekBar != null)
            				seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
            			if(seekBar == null)
            				seekBar = (SeekBar) findViewById(R.id.seekbar);
            			if(seekBar != null)
            				seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                		startBlink();
                		// On stop, the title is cleared unless it already shows no_track.
                		if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
    	                	setTitleText("");
                		}
                        break;
                    }
                    case Playing: {
                    	refreshPlayerUi();
                        updatePlayPauseButtons(true);
                		startBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                    	if(blinker != null)
                    		blinker.stop();
                        break;
                    }
                    default:
                    	break;
                }
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if( adapter != null )
                	adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
        		if(seekBar != null) {
					int newTime = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newTime);
					setCurrentTimeText(TimeFormatter.formatTime(newTime));
        		}
            } else if("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
            	if((text != null) && (text.length() != 0)) {
            		// A stopped player blanks incoming text when a title is already shown; empty
            		// text becomes no_track.
            		if((audioService != null) && (audioService.getState() == PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                		text = "";
            		}
            	} else {
            		text = getString(R.string.no_track);
            	}
            	setTitleText(text);
            } else if("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
            	// Nothing to do.
            } else if("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
            	String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
            	if(error != null) {
                	setTitleText(error);
            	}
            }
        }

    }

	/**
	 * Runs in the background and reads the activity's fields directly. For each track it matches
	 * cache entries with files on disk and with what the service is playing, and returns whether
	 * anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio147118 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changedDisplay = false;
			if((list != null) && (activity.audioCacheService != null)) {
				boolean cachingAllowed = NetworkState.isStorageAvailable();
				boolean queueingAllowed = NetworkState.canDownload();
				if(activity.audioService != null) {
	            	boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	            	// When another list plays, an empty item is compared instead of the service's
	            	// current track.
	            	AudioItem cinfo = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	            	// The loop checks isCancelled on each pass, so onStop's cancel ends it early.
	            	for(int i = 0, n = activity.playlist.size(); ((i < n) && (!isCancelled())); i++) {
	            		AudioItem item = activity.playlist.getItem(i);
	            		if(item == null)
	            			continue;
	            		String uri = item.uri;
	        			boolean isCurrentTrack = item.isSameTrack(cinfo);
	    	        	if(activity.audioCacheService.contains(uri)) {
	                	    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                		// A downloaded entry whose file is gone, or with caching unavailable,
	                		// is unpinned. A DOWNLOADED state with its file present is pinned, and
	                		// without the file it drops back to NONE.
	                		if(cacheItem.downloaded) {
	                    		if(!(cachingAllowed && activity.hasCachedFile(cacheItem.fileName))) {
	                				// Needs to be downloaded.
	            				    activity.audioCacheService.setPinned(uri, false);
	                    			changedDisplay = true;
	            				}
	                		} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                			if(cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
	                    			activity.audioCacheService.setPinned(uri, true);
	                    		} else {
	                    			// Not there. 
	                    			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                    		}
	                			changedDisplay = true;
	                		}
	                		CacheItem.CacheState cState = cacheItem.state;
	            	    	// Queued items are downloaded again when downloads are allowed. A
	            	    	// PLAYING or STREAMING mark on anything but this list's current track
	            	    	// is reset to STOPPED.
	            	    	if(queueingAllowed && (cState == CacheItem.CacheState.QUEUED)) {
	        					if(item.isDownloadable() && !item.type.isLiveStream())
	        						activity.audioCacheService.download(item.uri, false);
	            	    	} else if(((cState == CacheItem.CacheState.PLAYING) || (cState == CacheItem.CacheState.STREAMING))
	            	    			&& (!playingThisPlaylist || !isCurrentTrack)) {
                				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    			changedDisplay = true;
	                		}
	                	}
	                	// The current track gets STREAMING, PLAYING or PAUSED from the service's
	                	// live state.
	                	if(playingThisPlaylist && isCurrentTrack) {
	                		if(activity.audioService.isPlaying()) {
	                			if(activity.audioService.isStreaming()) {
	                				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
	                			} else {
	                				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
	                			}
	                			changedDisplay = true;
	                		} else if(activity.audioService.isPaused()) {
	                    		activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
	                			changedDisplay = true;
	                		}
	                	}
	                }
				} else {
                	// Without a bound audio service, only the file checks run; player states are
                	// left as they are.
                	for(int i = 0, n = activity.playlist.size(); ((i < n) && (!isCancelled())); i++) {
                		AudioItem item = activity.playlist.getItem(i);
                		if(item == null)
                			continue;
                		String uri = item.uri;
            	    	if(activity.audioCacheService.contains(uri)) {
                    	    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                    		if(cacheItem.downloaded) {
                        		if(!(cachingAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                    				// Needs to be downloaded.
                				    activity.audioCacheService.setPinned(uri, false);
                        			changedDisplay = true;
                				}
                    		} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    			if(cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                        			activity.audioCacheService.setPinned(uri, true);
                        		} else {
                        			// Not there. 
                        			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        		}
                    			changedDisplay = true;
                    		}
	            	    }
                    }
				}
            } else if(activity.playlist != null) {
            	AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changedDisplay);
		}

        @Override
		protected void onCancelled() {
		}

        @Override
		protected void onPostExecute(Object result) {
			Boolean changeCommitted = (Boolean)result;
			// Rows are redrawn only if the task was not cancelled and some entry changed.
			if(!isCancelled() && (changeCommitted.booleanValue() == true)) {
            	if(activity.recyclerView != null) {
    	        	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    	        	if( adapter != null )
    		        	adapter.notifyDataSetChanged();
            	}
			}
		}
        
	}

}
