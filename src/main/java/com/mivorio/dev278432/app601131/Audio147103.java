/*
 * Shows a fixed playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * shuffle, repeat and seek controls, and drives playback through a bound AudioService. Downloads
 * and caching go through a bound AudioCacheService. The playlist comes straight from four resource
 * arrays, or, when it is expandable, from Audio147103_PlaylistManager, which loads, expands and
 * saves it in the background and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters them, so the service, cacheService and
 * playlist fields change under every callback. Long-pressing a track offers track info, cache
 * actions, sharing and setting it as a ringtone.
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
 * Play simple playlist.
 */
public class Audio147103 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {	
	/**
	 * Stays -1 until onCreate fills it from AppUtils.getThemeColor; it is passed to
	 * AppUtils.getAppName when share text falls back to the app name.
	 */
	int				themeColor					= -1;

	/**
	 * Background for the music controls bar, set by onToolbarSwatchReady only when the supplied
	 * color is not -1.
	 */
	private int		toolbarColor;

	private static boolean		defaultEnabled				= true;
	
	// For entry point checking
	private static ParentChecker helper						= new ParentChecker();

	// Request permission
	private int					pendingRequestCode			= -1;

	/**
	 * Holds the playlist position of a pending ringtone, notification or alarm request, while
	 * pendingRequestCode holds its group code. The pair survives the rationale dialog, the
	 * write-settings screen and the runtime permission prompt, whose callbacks only return a
	 * request code. -1 in both means nothing is pending.
	 */
	private int					pendingRequestType			= -1;

	/**
	 * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode	playerType					= PlaybackMode.STREAM;
	
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * same toast instead of stacking a new one.
	 */
	private Toast				toast						= null;

	// Icon colors
	private int					iconColor					= 0xDFFFFFFF;

	/**
	 * Dimmer color for the shuffle and repeat indicators in their off states. applyThemeColors
	 * derives it from iconColor through the toolbar theme's inactive color, and leaves it equal to
	 * iconColor when there is no toolbar theme.
	 */
	private int					activeColor					= 0xDFFFFFFF;

	// Bookkeeping
	private boolean				serviceBound				= false;

	/**
	 * True from cacheConnection's onServiceConnected until onStop or a disconnect; onStart binds
	 * the cache service only while it is false.
	 */
	private boolean				cacheBound;

	/**
	 * Set as soon as bindService is called for the player, so a second onStart before the
	 * connection arrives does not bind again. onStop clears it together with serviceBound.
	 */
	private boolean				bindRequested				= false;

	// Playlist management
	private Playlist			playlist;
	
	// Context menu options
	private boolean				showRingtoneOption			= true;
	/**
	 * Each of these flags decides whether its context menu entry is added and whether its handler
	 * acts. showShareAction decides whether the options menu share item is shown as an action or
	 * removed.
	 */
	private boolean				showNotificationOption		= true;
	private boolean				showAlarmOption				= true;
	private boolean				showShareOption				= true;
	private boolean				showShareAction				= true;

	// Service
	private AudioService			service;
	/**
	 * Null until cacheConnection connects. Until then the download and delete actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService		cacheService;
	
	// Receivers
	private LocalBroadcastManager	broadcastManager;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver		serviceReceiver;
	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistReceiver;
	private AudioCacheServiceReceiver	cacheReceiver;
	
	// Orientation
	private int					rotation					= -1;

	// Cache index tracking
	private CacheRefreshTask	cacheTask;

	// Track info
	private View				trackInfoView;

	/**
	 * True while the track info dialog is up. It is saved across recreation, makes onPrepareDialog
	 * fill the dialog, and makes onCreate load the stored playlist with a zero age limit.
	 */
	boolean						showingTrackInfo;

	/**
	 * Scroll offset of the description in the track info dialog, read from the live ScrollView in
	 * onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	int							trackInfoScrollY;

	/**
	 * The trackInfo strings are built by showTrackInfo, read by onPrepareDialog, and saved and
	 * restored with the instance state so the dialog can be redrawn after recreation.
	 */
	String						trackInfoTitle;

	String						trackInfoAlbum;

	String						trackInfoArtist;

	String						trackInfoYear;

	String						trackInfoShoutcast;

	String						trackInfoDescription;

	/**
	 * Track whose info is being fetched. onPrepareDialog(GETTING_TRACK_INFO) reads it to start the
	 * fetch, and it is saved as "GettingTrackInfo" so a recreated activity knows a fetch was under
	 * way.
	 */
	AudioItem					pendingItem;

	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask				pendingTask;

	/**
	 * URI of the last live stream whose status fetch returned null. isNewBadHtml compares against
	 * it so the same failing stream is not fetched again.
	 */
	volatile String				lastBadHtml;

	// Playlist markers
	private boolean				playlistExpandable;

	// Autoplay
	private boolean				autoPlayFirst;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed by
	 * refreshList or by onServiceConnected, whichever first has both a playlist and a service.
	 */
	private int					autoPlayTrack				= -1;

	// Orientation change
	private boolean				retainingInstance;

	// Views
	protected RecyclerView		recyclerView;

	/**
	 * Kept so savePosition can read the first fully visible row and refreshList can scroll back to
	 * it.
	 */
	protected LinearLayoutManager	layoutManager;

	// Menu actions
	private boolean				progressPending;

	/**
	 * Keeps the refresh menu item in the menu; true for expandable playlists. It is saved across
	 * recreation.
	 */
	private boolean				refreshNeeded;

	/**
	 * Refresh menu item, non-null only after onCreateOptionsMenu kept it. showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem				refreshItem;

	// Player controls
	private SeekBar				seekBar;

	private TextView			currentTimeView;

	private TextView			totalTimeView;

	private TextView			titleView;

	private ImageButton			playButton;

	private ImageButton			pauseButton;

	/**
	 * Last text given to setTitle, even when the title view was missing. Other code compares it
	 * with the no_track string to decide whether to replace or clear the title.
	 */
	private String				statusText;

	/**
	 * Visibility that the next blinker tick applies to the current time view; each tick flips it.
	 */
	private boolean				blinkVisible				= false;

	/**
	 * Created while the activity is constructed, which happens on the main thread, so posted
	 * runnables touch views on that thread.
	 */
	private final Handler		handler						= new Handler();

	// Dialog ids
	private static final int	TRACK_INFO					= 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog: TRACK_INFO shows the details,
	 * GETTING_TRACK_INFO is the wait spinner during a fetch.
	 */
	private static final int	GETTING_TRACK_INFO			= 3;

	// Context menu groups; the ringtone groups double as permission request codes
	private static final int	GROUP_RINGTONE				= 1;
	private static final int	GROUP_NOTIFICATION			= 2;
	private static final int	GROUP_ALARM					= 3;
	private static final int	GROUP_SHARE					= 4;
	private static final int	GROUP_INFO					= 6;
	private static final int	GROUP_DOWNLOAD_AND_PLAY		= 11;
	private static final int	GROUP_DOWNLOAD				= 12;
	private static final int	GROUP_CANCEL_DOWNLOAD		= 13;
	private static final int	GROUP_PLAY					= 14;
	private static final int	GROUP_PLAY_DIRECT			= 15;
	private static final int	GROUP_PAUSE					= 16;
	private static final int	GROUP_STOP					= 17;
	private static final int	GROUP_REWIND				= 18;
	private static final int	GROUP_DELETE				= 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int	REQUEST_WRITE_SETTINGS		= 50;
	
	// Parent checking
	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker, passing this activity and the key "material".
		return helper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio147103_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Show the storage permission dialog, and store request parameters.
	 */
	private void handleStoragePermission(final int requestCode, final int requestType) {
		// Stored before anything else, because the dialog listeners and onRequestPermissionsResult
		// only get the request code and must find the track position in these fields.
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		// Check permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first: OK requests the permission
			// with the stored code, while Cancel or dismissing clears the pending pair so no later
			// callback acts on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog attaches this listener to both buttons, so the button
						// id decides between asking and giving up.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							// Ask for permission
							ActivityCompat.requestPermissions(Audio147103.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE :
						default :
							// Cancel the operation
							pendingRequestCode = -1;
							pendingRequestType = -1;
					}}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the operation
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}					
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
						listener, cancelListener);
				
			} else {
				// Ask for permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// We have permission
			switch (requestCode) {
			// Permission is already held, so act at once: the group code picks the RingtoneManager
			// type and requestType carries the position. Example: code 2 with type 5 becomes
			// setAsRingtone(5, TYPE_NOTIFICATION). Other codes do nothing.
			case GROUP_RINGTONE :
				setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION :
				setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM :
				setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared here only on the direct path. On the prompt paths the callbacks clear the
			// pair once the user answers.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Start the playlist manager to load a stored playlist.
	 * 
	 * @param maxAge
	 *            The maximum acceptable age of the playlist file.
	 */
	private void loadPlaylist(long maxAge) {
		// Asks the manager service to read the stored playlist file if it is no older than maxAge.
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
		// makes PlaylistManagerReceiver expand the playlist afresh.
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.action.LOAD", null, this, Audio147103_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147103_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Build a string describing the given track.
	 * 
	 * @param item The track.
	 * @return The "listening to" text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty. Example: title
		// "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable item gets
		// its URI appended after a space. The result is then placed in the listening_to format.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With title only, the bare title is used and no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				// Add url if it's shareable
				if (item.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// Without a title the URI stands in alone; with neither, the format gets an empty
				// string.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata info, final TrackMetadata tags) {
		// The fetch state is cleared at once so cancelling the spinner after this point does
		// nothing. The dialog work is posted to the main-thread handler because the callers are
		// task callbacks.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog, if it's showing
					removeDialog(GETTING_TRACK_INFO);
					
					String sdesc;
					// This is a reference comparison. Only the exact object returned by
					// StreamMetadata.empty() takes the else branch; any other instance prints its
					// listener counts.
					if (info != null && info != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// The stream's song title goes under the item title after a blank line; an
						// empty song title leaves the item title alone.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						// A nonzero streamStatus gives the online text. Listener counts, peak,
						// maximum and bitrate follow, one per line.
						sdesc = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						sdesc += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine;
						sdesc += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine;
						sdesc += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine;
						sdesc += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
						sdesc = "";
					}
					
					// With no tags, artist, album and year become empty, which makes
					// onPrepareDialog hide those rows.
					trackInfoShoutcast = sdesc;
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = audioItem.description;
					// Reset so a new dialog starts at the top; only a restored state carries an
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					// The analytics label depends on whether this URI differs from the last failed
					// status page.
					Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	private void showTrackInfo(AudioItem audioItem, StreamMetadata info) {
		// Variant without file tags, used for live streams and failed reads.
		showTrackInfo(audioItem, info, null);
	}

	/**
	 * Update the shuffle indicator for the given mode.
	 * 
	 * @param mode
	 *            The shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and unknown modes reset the icon and dim it with activeColor. SHUFFLE keeps
		// the current drawable and paints it in the full iconColor, so "on" reads as brighter.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL :
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Set playlist modes and update the activity and current playlist.
	 * @param mode The shuffle mode.
	 * @param toastMessage The toast message to display.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The activity's own list takes the mode and is reshuffled when the mode is SHUFFLE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = service != null ? service.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list always takes the new mode, but a list that differs from ours
			// is shuffled, unless it is ours, already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		
		// The indicator, the preference and the toast follow regardless of whether either list
		// exists.
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads, so menus, toggles and
				// newly built playlists all see the new mode.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Update the repeat indicator for the given mode.
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in iconColor, and
		// ALL_TRACKS the plain icon in iconColor. Unknown modes look like OFF.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF :
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set repeat modes and update the activity and current playlist.
	 * @param mode The repeat mode.
	 * @param toastMessage The toast message to display.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (service != null) {
			// The service takes the mode first so the running player obeys it, then the activity's
			// list mirrors it.
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored under REPEAT_MODE, the key getRepeatMode reads back.
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Show a confirmation dialog.
	 * 
	 * @param message The message to show.
	 * @param yesListener Listener for the dialog buttons.
	 * @param cancelListener Listener for cancellation.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button id. Back or
		// touching outside goes to cancelListener instead.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		b.setPositiveButton(android.R.string.ok, yesListener);
		b.setNegativeButton(android.R.string.cancel, yesListener);
		b.setOnCancelListener(cancelListener);
		b.create().show();
	}

	/**
	 * Update the Play/Pause button state.
	 * 
	 * @param playing
	 *            Whether the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The playing flag only counts when the service is playing this activity's playlist, so
		// playback of another list shows the play button here. Exactly one of play and pause ends
		// up visible when both views exist.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check whether a 7.html page differs from the last one that didn't
	 * yield results.
	 * 
	 * @param html
	 * @return
	 */
	private boolean isNewBadHtml(String html) {
		// False for null. True when the string differs from the last failed one, including when
		// nothing has failed yet and lastBadHtml is null.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Check whether a cached file exists.
	 * 
	 * @param fileName The cached file name.
	 * @return true if the file exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// False while the cache service is unbound or the name is empty. Otherwise it checks that
		// the file exists at the path the service derives from the name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Request WRITE_SETTINGS permission.
	 * @param requestCode The request code to store.
	 * @param requestType The request type to store.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
		// Stored first because the write-settings screen reports only through onActivityResult,
		// which then continues with handleStoragePermission if writing is now allowed.
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
					// Ask for permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings page for this package only.
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE :
				default :
					// Cancel the operation
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel the operation
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}					
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				listener, cancelListener);
	}

	/**
	 * Give the service our playlist, keeping the service's current track
	 * where both lists are the same.
	 * 
	 * @param newList The playlist to hand over.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Hands newList to the service. If the service's list matches neither the activity's
		// playlist nor newList, it returns early and leaves the other list playing. Otherwise it
		// tries to keep the service's current track: example, service at index 3 playing X, and X
		// sits at 5 in newList, so the check at 3 fails, indexOf finds 5, and newList's index
		// becomes 5. A failed object search falls back to matching the URI.
		if (service != null && newList != null) {
			Playlist current = service.getPlaylist(); 
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					if (!current.isSamePlaylist(newList)) {
						return;
					}
					// Try to restore the currently playing track
					int position = current.getCurrentIndex();
					if (position == -1 || !AudioItem.areSameTrack(newList.getItem(position), service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							position = newList.indexOf(currentItem);
							if (position == -1) {
								position = newList.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				// The service's player state is copied so the new list reports the state of the
				// playback it takes over.
				newList.playerState = service.getState();
			}
			service.setPlaylist(newList);
			service.playerType = 0;
		}
	}

	/**
	 * Show a toast containing the specified text.
	 * @param text The text to show.
	 */
	private void showToast(final String text) {
		// Null or empty text is ignored, so callers can pass an extra that may be absent.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Update play buttons and track information fields and seek bar given
	 * current data.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop sets seekBar to null. When the service is missing
		// or playing another list, everything resets to "0:00" and no_track, and the rows are
		// redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service == null || !isPlayingThisPlaylist()) {
				// Not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// showing yet or it still shows no_track, so error or status text set by the
					// receiver survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitle(service.getNowPlayingText());
					}
					int pos = service.getCurrentPosition();
					// A position of -1 means unknown, shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = service.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.formatTime(totalTime));
					} else {
						setTotalTime("0:00");
					}
					// Progressive updates of time
					if (service.isPlaying()) {
						// Starts the progressUpdater chain; it re-posts itself every second while
						// the service keeps playing and stops once it is not.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by the updater and the
						// broadcasts, which would otherwise seek back to the position just
						// reported. Seeking only happens for this playlist, but the time label
						// follows the thumb either way.
						if (fromUser && service != null) {
							if (isPlayingThisPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}
				});
				updatePlayPauseButtons(service.isPlaying());
			}
		}
	}

	/**
	 * Set colors.
	 * 
	 * @param color
	 *            Suggested icon color. -1 means unknown.
	 */
	private void applyThemeColors(int color) {
		// -1 asks for the toolbar theme's text color; if there is no toolbar theme, iconColor
		// keeps its value. activeColor starts equal to iconColor and is dimmed through the theme
		// when one exists. Controls and times get iconColor, and the shuffle and repeat indicators
		// get activeColor.
		if (color == -1) {
			int themeType = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (themeType != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeType));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		activeColor = iconColor;
		
		int themeType = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (themeType != 0) {
			activeColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, themeType), iconColor);
		}

		ImageView iView = (ImageView) findViewById(R.id.play);
		if (iView != null) {
			iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iView = (ImageView) findViewById(R.id.pause);
		if (iView != null) {
			iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tView = (TextView) findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(iconColor);
		}
		tView = (TextView) findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(iconColor);
		}
		iView = (ImageView) findViewById(R.id.prev);
		if (iView != null) {
			iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iView = (ImageView) findViewById(R.id.next);
		if (iView != null) {
			iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iView != null) {
			iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iView != null) {
			iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tView = (TextView) findViewById(R.id.time_total);
		if (tView != null) {
			tView.setTextColor(iconColor);
		}
	}
	
	/**
	 * Set the specified item from the current playlist as ringtone, 
	 * notification sound, or alarm sound.
	 * 
	 * @param position
	 *            The position of the selected item.
	 * @param type Whether we're setting a ringtone, notification, or alarm sound.
	 */
	private void setAsRingtone(int position, int type) {
		// Checks in order: external storage mounted, a playlist, a valid position, not a live
		// stream, and telephony for the ringtone type. Each failure shows a toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				// Check item
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds go
					// ahead on devices without a phone.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Start the ringtone service
					Intent svcIntent = new Intent(this, SetRingtoneService.class);
					svcIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
					svcIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					svcIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
					startService(svcIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the total track time display.
	 * @param text The total time text.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Start playing the specified track.
	 * 
	 * @param position The position of the playlist track to play.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The local list's current index moves even if playback cannot start, so the row
			// highlight follows the tap.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, which refreshList and onServiceConnected keep pointed
		// at playlist.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.playerType = 0;												// No resume
			service.setAutoPlay(false);
			// The service gets the list object and then a play command for this index through
			// startService.
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so updatePlayerUi treats the title as missing and takes the service's
			// now-playing text, and setTitle looks the view up again.
			titleView = null;
			// Without a binding, the same intent is used to bind; onServiceConnected then
			// refreshes the UI. With a binding, the UI updates now.
			if (!serviceBound) {
				// Request binding
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Get the event name for Analytics.
	 * 
	 * @return String
	 */
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Get the name of set type, for use in messages. Only to be used when we
	 * know we're dealing with ringtone, alarm tone, or notification tone.
	 * 
	 * @param type
	 * @return
	 */
	private String getSetTypeName(int type) {
		String name;
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE :
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM :
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			name = getString(R.string.notification_sound);
			break;
		default :
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Set the status text.
	 * 
	 * @param text Status or track information.
	 */
	private void setTitle(String text) {
		// statusText is stored even when the view is missing, so instance state and no_track
		// comparisons see the latest text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Start the playlist manager service to expand the playlist.
	 */
	private void expandPlaylist() {
		// Asks the manager service to build the track list from the four resource arrays and save
		// it afterwards. The result comes back as PLAYLIST_EXPANDED, and the refresh spinner runs
		// until then.
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147103_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio147103/playlist_601131_278432_147103";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The seed playlist carries the cache key, current shuffle and repeat modes and the owner
		// class. It is handed over through the manager's static slot rather than the intent, and
		// the receiver reads the result back with getLoadedPlaylist.
		Audio147103_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147103_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147103_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147103_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147103_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147103_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Refresh the contents of the list from the playlist and handle a pending
	 * autoplay request.
	 */
	private void refreshList() {
		// Does nothing before onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as click and context menu
			// listener. trackInfoLoader may still be null here, and cacheConnection supplies it
			// later through setCacheTracker.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, trackInfoLoader, R.layout.audio_list_row_audio147103));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row savePosition stored, or to row 0 the first time.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && service != null) {					
			// A track requested through the launch intent is consumed here whether or not it
			// plays, so a later refresh does not replay it. It plays only when the service is
			// stopped, or paused on a different list; ongoing playback is left alone.
			if (autoPlayTrack >= 0) {
				// Compared with the service's list so a paused other playlist is replaced, while a
				// paused copy of this one is left to resume.
				boolean sameAsService = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a requested track, only the autoPlayFirst flag can start track 0.
				if (!autoPlayFirst) {
					return;
				}
				boolean sameAsService = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Get the preferences.
	 * 
	 * @return
	 */
	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, shared by every activity that uses the
		// same name. The list position uses getPreferences, whose file belongs to this activity
		// class alone.
		return getSharedPreferences("com.mivorio.dev278432.app601131." + "AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get the current repeat mode.
	 * 
	 * @return repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Defaults to OFF when nothing is stored; valueOf throws for a stored name that is not a
		// RepeatMode. The fallback chain below is reached only when the preferences object is
		// null.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (service != null) {
				mode = service.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Get the current shuffle state.
	 * 
	 * @return shuffle state.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (service != null) {
				mode = service.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Store list position for future reference.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION, returned for an empty list or when no row is fully visible, is stored
			// as 0 so refreshList scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						// Player state name and current index are stored alongside whenever a
						// playlist exists.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Check whether the audio service is active and playing items from this
	 * playlist.
	 * 
	 * @return
	 */
	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise it asks Playlist.isSamePlaylist whether the
		// service plays this list.
		return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
	}

	/**
	 * Check whether we can write settings.
	 * @return WRITE_SETTINGS permission is granted.
	 */
	private boolean canWriteSettings() {
		boolean result;
		// Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Check whether the device has phone service.
	 * @return true iff the device has phone service.
	 */
	private boolean hasPhoneService() {
		// Assumes a phone when TelephonyManager cannot be obtained; otherwise it checks for a
		// phone type other than NONE.
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}
	
	/**
	 * Show refresh progress on the options menu item, or remember to do so
	 * once the item exists.
	 */
	private void showRefreshProgress() {
		// Before onCreateOptionsMenu has kept the refresh item, the request is remembered in
		// progressPending and replayed there; it is also saved across recreation.
		boolean pending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		progressPending = pending;
	}

	/**
	 * Mark refresh options menu progress as complete and restore options menu
	 * item.
	 */
	private void hideRefreshProgress() {
		// The flag is cleared even without an item, so a later menu creation does not restart the
		// spinner.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Start the playlist manager service to save the playlist.
	 */
	private void savePlaylist() {
		// The current list goes through the manager's static slot; the intent carries only the
		// file name. Completion arrives as PLAYLIST_SAVED, which needs no action.
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.action.SAVE", null, this, Audio147103_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147103_playlist.json");
		Audio147103_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		// Needs the time view to exist; it is made visible before blinking begins.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update shuffle and repeat indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		// Both indicators follow the stored preferences rather than the list objects.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Handle click on a track item.
	 * 
	 * @param position
	 *            The position of the selected item in the list.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION from a row being removed, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147103");
	}

	/**
	 * Build context menu.
	 * 
	 * @param menu
	 *            Context menu.
	 * @param position
	 *            Position of selected object.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the track position and its group id the action, which is how
		// onContextItemSelected recovers both.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			// A remote file's download items follow its cache state: cancel while it is queued
			// or downloading, delete once cached, else download (and play).
			if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem.CacheState state = cacheService.getStatus(item.uri);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else if (cacheService.isCached(item.uri)) {
					menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
				} else {
					menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, matching the check in setAsRingtone.
		if (showRingtoneOption && hasPhoneService()) {
			menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Respond to the WRITE_SETTINGS permission screen.
	 * @param requestCode The request code originally passed to startActivityForResult.
	 * @param resultCode The result code returned by the activity.
	 * @param intent The intent returned by the activity. May be null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On return from the write-settings screen, a granted permission continues the pending
		// request with the storage permission step. A refusal clears the request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					handleStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				// Cancel the operation
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout once the base class decides to load ads
		// late.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}

	/**
	 * Handle clicks on the music controls.
	 * 
	 * @param view The clicked view.
	 */
	@Override
	public void onClick(View view) {
		// Ids other than the handled controls fall through without effect.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands over the list and starts the playlist's current index, or 0 without a
			// playlist, so this button resumes where the list points.
			if (service != null) {
				service.setPlaylist(playlist);
				service.playerType = 0;
				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Play", "Audio147103");
			}
		} else if (id == R.id.pause) {
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.stop) {
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		} else if (id == R.id.prev) {
			// With the service on this playlist, previous and next go to the service. Otherwise
			// only the local current index moves and the rows are redrawn, without playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(service.getNextAction(), null, this, service.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles against the stored mode, not the list's mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getRepeatMode()) {
			case OFF :
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK :
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS :
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default :
				break;
			}
		}
	}

	/**
	 * Respond to context menu item selection.
	 * 
	 * @param menuItem The selected item; its id is the track position.
	 * @return true if handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Entries with item id -1 are not from showContextMenu and go to the base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		case GROUP_INFO : {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		case GROUP_RINGTONE :
		case GROUP_NOTIFICATION :
		case GROUP_ALARM : {
			// The same flags that gated the menu entries are checked again. The chain is:
			// write-settings permission, then storage permission, then setAsRingtone, and each
			// step stores the group and position.
			boolean enabled = groupId == GROUP_RINGTONE ? showRingtoneOption : groupId == GROUP_NOTIFICATION ? showNotificationOption : showAlarmOption;
			if (enabled) {
				if (canWriteSettings()) {
					handleStoragePermission(groupId, position);
				} else {
					requestWriteSettingsPermission(groupId, position);
				}
			}
			return true;
		}
		case GROUP_SHARE : {
			if (showShareOption) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String nowPlayingText = buildNowPlayingText(item);
						if (nowPlayingText.length() == 0) {
							// Fallback share text names the app.
							nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						}
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						startActivity(shareIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		}
		case GROUP_DOWNLOAD_AND_PLAY : {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Builds a PendingIntent that starts AudioService playing this position of
					// this list once the download finishes. It carries the playlist id, the
					// manager's action prefix, the title and a second PendingIntent that reloads
					// the stored playlist file. Each PendingIntent takes its own code from
					// RequestCodes.next.
					int requestCode = RequestCodes.next();
					Playlist list = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
					if (list != null) {
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", list.id);
					}
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147103_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
					}
					Intent loadIntent = Audio147103_PlaylistManager.createLoadIntent(this, "Audio147103_playlist.json");
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPending == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// When bound, the cache service is called directly with the play
					// PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY extras starts it.
					if (cacheService != null) {
						cacheService.download(item.uri, false, true, playPending);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playPending);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Audio", "Play", "Audio147103");
				}
			}
			return true;
		}
		case GROUP_DOWNLOAD : {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						// Plain download without autoplay, through the bound service or the same
						// intent form.
						cacheService.download(item.uri, false);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		}
		case GROUP_CANCEL_DOWNLOAD : {
			// Cancelling needs the bound service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			return true;
		}
		case GROUP_PLAY :
		case GROUP_PLAY_DIRECT : {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Audio", "Play", "Audio147103");
			return true;
		}
		case GROUP_PAUSE : {
			// Pause and stop act only when the service plays this list and the chosen row is its
			// current track.
			if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
				service.playerType = 0;
				service.setAutoPlay(false);
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
			return true;
		}
		case GROUP_STOP : {
			if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
				service.playerType = 0;
				service.setAutoPlay(false);
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
			return true;
		}
		case GROUP_REWIND : {
			if (service != null && playlist != null) {
				boolean changed = false;
				// The current track seeks to 0 and its stored progress resets. Any other track
				// only has its cache progress reset, which needs the bound cache service. Rows are
				// redrawn only if something changed.
				if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
					service.playerType = 0;
					service.setAutoPlay(false);
					service.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case GROUP_DELETE : {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (cacheService != null) {
						// Deletes the cached copy through the bound service, or through a DELETE
						// intent when unbound.
						cacheService.deleteCache(item.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
					startService(deleteIntent);
				}
			}
			return true;
		}
		default :
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Set up ui
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager is fetched first because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio147103_activity_title);
		
		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from a stub. NO_ID keeps the inflated root's own id, so
		// findViewById(R.id.music_controls) in onToolbarSwatchReady finds the LinearLayout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton iView = (ImageButton) findViewById(R.id.prev);
		if (iView != null) {
			iView.setOnClickListener(this);
		}
		iView = (ImageButton) findViewById(R.id.next);
		if (iView != null) {
			iView.setOnClickListener(this);
		}
		iView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iView != null) {
			iView.setOnClickListener(this);
		}
		iView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iView != null) {
			iView.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows are fixed-size, which lets RecyclerView skip re-measuring the list when the adapter
		// changes.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		// Restore track info state
		boolean refetchChoice = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was under way; below it forces a fresh playlist
			// load.
			refetchChoice = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
		            	            
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent can ask for a track to start; refreshList or onServiceConnected
			// consume it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Playlist setup
		if (!Audio147103_PlaylistManager.isLoadingOrExpanding(this)) {
			// With no manager job running, an expandable playlist is loaded from its stored file
			// and arrives through PlaylistManagerReceiver. Otherwise the list is built at once
			// from the four resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio147103_track_types, R.array.Audio147103_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Stored playlists up to a day old are accepted. While track info
				// is showing or being fetched, the limit is 0.
				long maxAge = showingTrackInfo || refetchChoice ? 0L : DateUtils.DAY_IN_MILLIS; 
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Audio147103/playlist_601131_278432_147103";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio147103_track_files, R.array.Audio147103_track_titles, R.array.Audio147103_track_descriptions, R.array.Audio147103_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A job is already running and its broadcast will deliver the list. A fresh start only
			// recomputes the flags, and an expansion in progress restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio147103_track_types, R.array.Audio147103_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio147103_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Banner ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Orientation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display rotation is recorded when the activity is created.
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply colors
		applyThemeColors(-1);
	}

	/**
	 * Create dialogs
	 * 
	 * @param id
	 *            The dialog id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
		// fills their contents and starts the fetch each time they are shown.
		Dialog dialog = null;

		switch (id) {
		case GETTING_TRACK_INFO :
			ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling the spinner cancels the running fetch, forgets the item and
					// removes the dialog so it is rebuilt next time.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});
			dialog = waitDialog;
			break;
		case TRACK_INFO :
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
			// look up its children.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear the flag so recreation does not reopen the
							// dialog.
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}});
			dialog = builder.create();
			break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Create options menu
	 * 
	 * @param menu
	 * @return true (menu displayed)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the action bar with a share icon when enabled, and removed
		// from the menu otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Clean up before destruction
	 */
	@Override
	protected void onDestroy() {
		// Stops any fetch in progress and the blinker so nothing runs after the activity is gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		service = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Respond to options menu item selection.
	 * 
	 * @param menuItem
	 *            The selected item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// processed false passes the item on to the base class through the final return.
		boolean processed = true;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track : {
			// Going to the current track only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh : {
			// The list position is saved before expanding, so the rebuilt list can scroll back to
			// it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147103");
			Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
			break;
		}
		case R.id.repeat_mode_all : {
			// Repeat choices need a playlist; without one they are left to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;
		}
		case R.id.repeat_mode_off : {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;
		}
		case R.id.repeat_mode_single : {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;
		}
		case R.id.share : {
			String nowPlayingText = "";
			// Prefers the service's now-playing text unless it is empty or no_track, and appends a
			// shareable item's URI. Without a track in the service, the list's current item is
			// described instead.
			if (service != null && service.hasTrack()) {
				String title = service.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem current = service.getCurrentItem();
				if (current != null && current.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}	
					nowPlayingText += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) { 
				nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
			}

			// Launch intent for sharing
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		}
		case R.id.shuffle_mode_off : {
			// Shuffle choices are applied here but still reported as unhandled, so the base class
			// also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		}
		case R.id.shuffle_mode_on : {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		}
		case R.id.stop : {
			// Stop the player
			if (service != null) {
				Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(i);
			}
			break;
		}
		default :
			processed = false;
		}
		return processed || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Prepare to display dialog
	 * 
	 * @param id
	 *            The dialog id
	 * @param dialog
	 *            The dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// TRACK_INFO fills the dialog from the saved fields. GETTING_TRACK_INFO is where the fetch
		// starts, each time the spinner is shown.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO :
			if (showingTrackInfo && trackInfoView != null) {
				TextView tView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tView != null) {
					// An empty title shows the track_has_no_title text.
					tView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist 
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				View artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its string is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						((TextView)artistText).setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				// Album 
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				View albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						((TextView)albumText).setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				// Year 
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				View yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						((TextView)yearText).setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				// Shoutcast 
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				View shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						((TextView)shoutcastText).setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				// Description 
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				View descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						((TextView)descriptionText).setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout; trackInfoScrollY restores
							// a position kept across rotation.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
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
			break;
		case GETTING_TRACK_INFO : {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get stream status from their page only if the URI is not the last
				// one that failed; otherwise the dialog opens without status details.
				if (item.type.isLiveStream()) {
					// Only retry the status page if it differs from the last one that failed
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata info) {
								// A failed fetch or a page that is no 7.html delivers null.
								if (info != null) {
									setResult(info);
								} else {
									setFail(null);
								}
							}

							public void setResult(StreamMetadata info) {
								showTrackInfo(item, info);
							}

							public void setFail(Exception e) {
								// Remembering the failed URI makes isNewBadHtml false for it, so
								// reopening the dialog skips the fetch.
								lastBadHtml = item.uri;
								showTrackInfo(item, StreamMetadata.empty());
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						// The task runs in the background and its callback reaches showTrackInfo,
						// which moves the work to the main thread.
						task.execute(new String[] { item.uri });
						return;
					}
					// Show track info without status details
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				// For files, the tags go into the dialog; a null result shows it with the
				// description only.
				MetadataCallback callback = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata tags) {
						// The file's tags, or null when they could not be read.
						if (tags != null) {
							setResult(tags);
						} else {
							setFail(null);
						}
					}

					public void setResult(TrackMetadata tags) {
						showTrackInfo(item, StreamMetadata.empty(), tags);
					}

					public void setFail(Exception e) {
						showTrackInfo(item, StreamMetadata.empty());
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					pendingTask = task;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.assetFolder : null;
						// Asset paths are joined with the playlist's asset folder: folder "audio"
						// and URI "a.mp3" give "audio/a.mp3". Without a folder, the URI is used as
						// is.
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and the
						// spinner is replaced by an error toast.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Dismiss the progress dialog, if it's showing
									removeDialog(GETTING_TRACK_INFO);
									Toast.makeText(Audio147103.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Every other non-live item is read through UrlTrackInfoTask using its uri.
				UrlTrackInfoTask mediaTask = new UrlTrackInfoTask(callback);
				pendingTask = mediaTask;
				mediaTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, for example after a failed restore, the spinner is removed
			// with an error toast.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Dismiss the progress dialog, if it's showing
						removeDialog(GETTING_TRACK_INFO);
						Toast.makeText(Audio147103.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
			Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
			break;
		}
		default :
			break;
		}
	}

	/**
	 * Prepare options menu for display.
	 * 
	 * @param menu
	 *            The menu to prepare.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK :
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					itemId = R.id.repeat_mode_all;
					break;
				default :
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resume the pending operation after a permission response.
	 * 
	 * @param requestCode The request code originally passed to requestPermissions.
	 * @param permissions	The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the group code and pendingRequestType the position saved before the
		// prompt. Only a granted first result acts, and the pair is cleared afterwards for every
		// code.
		switch (requestCode) {
		case GROUP_RINGTONE :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case GROUP_NOTIFICATION :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case GROUP_ALARM :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default :
			// Not handled, so pass along
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Reload or re-expand an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react on restart: an expanded list is expanded again, and a saved
		// one is reloaded with a one-day age limit. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refreshOnRestart();
			PlaylistStatus status = Audio147103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand it again
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load expansion
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the instance state so we can restore it later.
	 * 
	 * @param outState
	 *            The bundle to save state in.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved so onCreate can tell one was under way.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is re-read on every start so preference changes take effect.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The START action with player type 0 binds the audio service; BIND_AUTO_CREATE creates it
		// if needed.
		if (!serviceBound && !bindRequested) {
			// Service not already bound or binding
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The cache service is started as well as bound, so that a download goes on after onStop.
		if (!cacheBound) {
			// Started through the application context, and bound only while cacheBound is false.
			Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Run even before the services connect, so the controls show the idle state until
		// onServiceConnected updates them.
		updatePlayerUi();
	}
	
	/**
	 * Save an expandable playlist, unbind from the service, and unregister
	 * the receivers.
	 */
	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding it,
		// since that job writes the file itself.
		super.onStop();

		// Persist the playlist if it's not already being saved
		if (playlistExpandable && ! Audio147103_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Stops the cache reconciliation so it cannot touch the cache service after unbinding.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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
		// View references are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		// Any refresh spinner is ended when the activity stops.
		hideRefreshProgress();
	}

	/**
	 * Set activity colors when swatch has been retrieved.
	 * 
	 * @param historyColor
	 *            The toolbar color, or -1.
	 * @param subTitleColor
	 *            The text and icon color.
	 */
	@Override
	protected void onToolbarSwatchReady(int historyColor, int subTitleColor) {
		// A color of -1 leaves the controls bar as it is; the text and icon color is applied
		// either way.
		if (historyColor != -1) {
			// Apply toolbar color
			toolbarColor = historyColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Apply text/icon color
		applyThemeColors(subTitleColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set the activity's main content view.
	 */
	@Override
	protected void setContentView() {
		// Supplies the layout that contains the recycler, the controls stub and the ad container.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the results of requests to set an item as ringtone, alarm, or
	 * notification sound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles changes to the playlist
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Update the view with the loaded playlist if there is one.
		 * @param context Broadcast context.
		 * @param intent Broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService is computed before the list is replaced, so it compares the service's
			// list with the old one. The loaded list takes the stored modes, is synced to the
			// service, shown, saved again and, if the service was on this list or had none, handed
			// to it directly.
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode replaceRepeatMode = getRepeatMode();
				Playlist.ShuffleMode replaceShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio147103_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = replaceRepeatMode;
					playlist.shuffleMode = replaceShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						// Copy updated playlist
						service.setPlaylist(playlist);
						service.playerType = 0;
					}
					updatePlayerUi();
					// A paused service on this list stops the blinking of the time display.
					if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that no save follows here (the expand request
				// asked the manager to save) and the spinner ends.
				boolean updateService = service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode replaceRepeatMode = getRepeatMode();
				Playlist.ShuffleMode replaceShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio147103_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = replaceRepeatMode;
					playlist.shuffleMode = replaceShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						// Copy updated playlist
						service.setPlaylist(playlist);
						service.playerType = 0;
					}					
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action
			} else if ("com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
					// constant. Only expansion errors end the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					// An unexpected status name stops this broadcast with an exception from
					// valueOf.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache error shows its message; a cache state change redraws the rows.
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				// showToast ignores a missing message. Any other cache broadcast, such as
				// STATUS_CHANGE, redraws all rows so their cache states update.
				showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
			} else if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles changes to the audio service state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Update the ui to reflect the change.
		 * @param context Broadcast context.
		 * @param intent The broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another list, so its state never
			// shows here.
			if (!isPlayingThisPlaylist()) {
				// Only follow the service while it plays our playlist
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state) {
				case Playing :
				    // Playing refreshes the whole player UI, which also restarts the progress
				    // updates.
				    updatePlayerUi();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				case Paused :
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.stop();
					}
					break;
				case Stopped :
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					// Stopped clears the title, unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitle("");
					}
					break;
				case Preparing :
					if (service != null) {
						setTitle(service.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default :
				}
				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, other text is replaced by an empty
				// title unless no_track is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (service != null && service.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitle(text);
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
				// No action
			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				// Errors replace the title only when the broadcast carries a message.
				String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitle(error);
				}
			}
		}
	}

	/**
	 * Toggles the current time display.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so the time view alternates
			// between visible and invisible; the blinker decides the timing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Periodic update of play time and seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		/**
		 * Grab time and update UI.
		 */
		@Override
		public void run() {
			// Stops silently once the service or the seek bar is gone. SeekBar clamps an unknown
			// position of -1 to 0.
			if (service != null && seekBar != null) {
				int position = service.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (service.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}												
	};

	/**
	 * Set the current time display.
	 * 
	 * @param text
	 *            The current time text.
	 */
	private void setCurrentTime(String text) {
		// The view is looked up on first use and cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Brings the cache entries of the playlist in line with the current
	 * network settings and player state.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Set before execute by cacheConnection. doInBackground reads the playlist and services
		 * through it.
		 */
		Audio147103	activity;

		/**
		 * Update cache entries to reflect latest state
		 * 
		 * @param unused
		 *            Not used
		 * @return whether any entry changed
		 */
		@Override
		protected final Object doInBackground(Object[] unused) {
			// For each cached playlist entry, the pinned flag and the file are brought in line
			// with NetworkState, and the current track's playing state is written. The returned
			// flag tells onPostExecute whether rows need redrawing.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean useWiFi = NetworkState.isStorageAvailable();
				boolean allowCache = NetworkState.canDownload();
				if (activity.service != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one.
					AudioItem currentItem = playing ? activity.service.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count; index++) {
						// Cancellation from onStop is checked on every item so the loop ends
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem ci = activity.cacheService.getItem(uri);
								if (ci.downloaded) {
									// Pinned downloads are unpinned when
									// NetworkState.isStorageAvailable() is false or the file is
									// gone. Unpinned entries in DOWNLOADED state are pinned if the
									// file exists, and reset to NONE otherwise.
									if (!useWiFi || !activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (useWiFi && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState oldState = ci.state;
								// With caching disallowed or the entry not queued, a leftover
								// PLAYING or STREAMING state on anything but the playing track
								// becomes STOPPED. A queued entry with caching allowed has its
								// download requested again, unless it is a live stream.
								if (!allowCache || oldState != CacheItem.CacheState.QUEUED) {
									if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
										if (! (playing && isCurrent)) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								} else if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false);
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped player leaves its state as is.
							if (playing && isCurrent) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);																						
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.service.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the pinned and downloaded states are
					// reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem ci = activity.cacheService.getItem(uri);
								if (ci.downloaded) {
									if (!useWiFi || !activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (useWiFi && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cs = activity.cacheService;
			}
			return new Boolean(changed);
		}

		/**
		 * Repaint the playlist to reflect changes.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
// Connections
private ServiceConnection playerConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		
		// We've bound with the audio service
		service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		serviceBound = true;

		// The UI is refreshed as soon as the service is known; a paused service on this list stops
		// the blinker.
		updatePlayerUi();
		if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
			if (blinker != null) {
				blinker.stop();
			}
		}

		// Hand our playlist to the service unless it's already using the same one
		if (playlist != null && service != null) {
			Playlist oldList = service.getPlaylist();
			// A service with no list or an empty one takes ours. A service already on the same
			// playlist is adopted instead, so activity, adapter and service share one object and
			// its current index. A service on a different list is left alone.
			if (oldList == null || oldList.size() == 0) {
				// Put our playlist in the service
				service.setPlaylist(playlist);
				service.playerType = 0;												// No resume
				service.setAutoPlay(false);
			} else if (playlist.isSamePlaylist(oldList)) {
				playlist = oldList;
				service.playerType = 0;												// No resume
				service.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(oldList);
				}
			}
			// Playlist is set; Try to do autostart if we have it
			if (autoPlayTrack >= 0) {
				Audio147103.this.playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				Audio147103.this.playTrack(0);
				autoPlayFirst = false;
			}
		}

		updateModeIndicators();
	}

	@Override
	public void onServiceDisconnected(ComponentName components) {
		// Only the bound flag is cleared; the service field keeps its last reference until
		// onDestroy.
		serviceBound = false;
	}
};

private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// We've bound with the cache service
		cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		// The shared cache index file is merged in before this playlist's own file is made
		// current.
		cacheBound = true;
		cacheService.loadAndMerge("audio_cache.dat");
		cacheService.setCurrent("Audio147103_cache.dat");
		// The cache service is also the adapter's cache source, so the rows can show download
		// state.
		trackInfoLoader = cacheService;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheTracker(trackInfoLoader);
		}
		// Once the cache is available, its entries are reconciled with the playlist in the
		// background.
		cacheTask = new CacheRefreshTask();
		cacheTask.activity = Audio147103.this;
		cacheTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName components) {
		// The cache source is dropped on disconnect while cacheService keeps its last reference.
		cacheBound = false;
		trackInfoLoader = null;
	}
};

/**
 * Cache source passed to PlaylistAdapter; null until the cache service connects and again after it
 * disconnects.
 */
private CacheSource trackInfoLoader;
	
}
