/*
 * Shows a playlist of audio tracks above a player control strip, driving playback through a bound
 * AudioService and file caching through a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers for player state, playlist manager, ringtone and cache
 * events. onStop saves the playlist, cancels the cache sync task, unbinds the services and
 * unregisters the receivers. The shared playlist field is either built from resource arrays or
 * loaded and expanded by Audio147113_PlaylistManager through service intents, whose broadcasts
 * replace the field and pass it to the player when the player holds the same list. Row context
 * menus route by group id to track info, cache actions, playback control, or setting a track as
 * ringtone, notification or alarm sound after permission checks.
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
 * The activity is the click listener for every control button wired in onCreate, and it is also
 * the row click and context menu listener passed to PlaylistAdapter in refreshList.
 */
public class Audio147113 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener	{

	private static boolean defaultFlag = true;

	/**
	 * serviceBinding is set before each bindService call, so onStart does not bind a second time
	 * while a connection is pending; onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect this adopts the service's playlist when it is the same list, otherwise gives the
	 * service our list only when the service has none, and then carries out any pending auto-play
	 * request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so the controls first reflect whatever the
			// service already holds.
			refreshPlaybackUi();

			// A paused player of this list needs a steady time display, and the blinker may still
			// be running from an earlier Stopped or Preparing state.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				// See if the audioservice's playlist is the same - if not set ours to that
				Playlist otherList = audioService.getPlaylist();
				// A service playlist that is missing or has zero items counts as none, so ours is
				// sent instead.
				if (otherList != null && otherList.size() != 0) {
					if (playlist.isSamePlaylist(otherList)) {
						// Audio service has the same playlist, switch to it, set the trackIndex and disable auto start
						playlist = otherList;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherList);
						}
					}
				} else {
					// Audio service has no playlist; send it ours and disable auto start
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// Start the desired track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn last, after the playlist that getShuffleMode and
			// getRepeatMode may fall back on has been settled.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; onStart checks
	 * it before binding again.
	 */
	private boolean cacheBound;
	/**
	 * On connect the cache service loads its data and switches to this screen's cache file, the
	 * adapter receives it as its cache tracker, and a CacheSyncTask reconciles the rows with the
	 * files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Audio147113_cache.dat");
			pendingInfoTask = audioCacheService;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheTracker(pendingInfoTask);
			}
			// A new CacheSyncTask starts on every connect; onStop cancels it, and owner must be
			// set before execute because doInBackground reads the activity's fields through it.
			syncTask = new CacheSyncTask();
			syncTask.owner = Audio147113.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the field is cleared; an adapter that already received the tracker keeps its
			// own reference.
			pendingInfoTask = null;
		}
	};

	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop, which is what prevents registering the same receiver twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private CacheSyncTask syncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2, then read by onPrepareDialog to fill the sections
	 * and by onSaveInstanceState to capture the scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog, so it can be rebuilt by
	 * onPrepareDialog after recreation; onSaveInstanceState stores them and onCreate restores
	 * them.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is shown; it is saved as
	 * GettingTrackInfo so a recreated activity reloads the playlist at once.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled when the user cancels dialog 3 and cleared by
	 * showTrackInfo when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the uri of the live stream whose last metadata fetch failed; a later request for that
	 * same uri skips the fetch and shows basic info at once.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than being built directly from
	 * the resource arrays; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only by code outside onCreate; when true with no explicit track, refreshList and the
	 * player connection start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private static MivorioActivity.ParentChecker helper =
			new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the menu entry whose action view shows refresh progress; it is null until the
	 * menu is built and whenever needRefresh removed the entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh progress request made before refreshItem existed; onCreateOptionsMenu
	 * starts the progress view once the item is found.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh entry stays in the options menu; it is true only for a playlist
	 * loaded through the playlist manager.
	 */
	private boolean needRefresh;

	/**
	 * The list shown in the RecyclerView; it is replaced by playlist manager broadcasts and by
	 * adoption of the service's instance on connect.
	 */
	private Playlist playlist;

	/**
	 * -1 means not yet set; onCreate fills it once, and it is passed to AppUtils.getAppName for
	 * the share text fallback.
	 */
	int accentColor = -1;

	/**
	 * The cache service seen as a CacheSource for the adapter; it is null before the cache
	 * connection is made and after it is lost.
	 */
	private CacheSource pendingInfoTask;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These flags gate the context menu entries and the share action, and every one of them starts
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio147113_activity_title);
	}

	private AudioService audioService;
	/**
	 * Request type 1, 2 or 3 (ringtone, notification, alarm) and the track index, carried across
	 * the write-settings screen and the permission dialog; -1 in either means nothing is pending.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermTrack = -1;
	/**
	 * The last text shown as the track title; it is saved across recreation and compared with the
	 * no_track string to decide whether a title may be overwritten or blanked.
	 */
	private String statusText;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;

	private AudioCacheService audioCacheService;

	/** A class for reflecting state changes in the audio playback service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to name a PlayerState constant; a missing or unknown
				// name throws instead of reaching the switch.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				switch (playerState) {
					// Preparing shows the pause button, restarts blinking and zeroes the seek bar
					// and time before the new track's first position arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
						// On stop the title is blanked, except when it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// refreshPlaybackUi reads the new duration and position and reposts the
						// one-second progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					}
					default:
						break;
				}

				// Rows are redrawn after any state change so each row shows its current play
				// state.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is used directly as the seek bar progress, which shares
					// its unit with the max set from getDuration in refreshPlaybackUi.
					int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the player is stopped, a non-empty text is
				// replaced by an empty title unless the screen currently shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a broadcast without one leaves the
				// title as it was.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** A class for reflecting state changes in the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache error shows its message; a cache state change redraws the rows.
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				// getStringExtra returns null when the extra is absent, and showToast ignores null
				// or empty text.
				showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
			} else if (recyclerView.getAdapter() != null) {
				// The filter admits only STATUS_CHANGE and ERROR, so this branch handles status
				// changes.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error actions; both branches take no
	 * action.
	 */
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
	 * LOADED and EXPANDED replace the playlist with the manager's current list, NOT_LOADED starts
	 * an expansion, and an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the playlist on screen before it is replaced: it stays true
				// only when the service exists and holds either no playlist or the same list as
				// ours.
				boolean playlistChanged = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					// Audio service is playing a different list; don't send modified list
					playlistChanged = false;
				}

				// Read before the field is replaced, so the loaded list takes the modes saved in
				// preferences rather than whatever the manager stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio147113_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// When the service is bound this also hands the new list to it, carrying over
					// the current track and player state.
					transferPlaylistState(playlist);

					refreshList();
					updateIndicators();
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylist();
					if (playlistChanged) {
						// audioService cannot be null here, because playlistChanged is false
						// whenever it is null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();

					// Same steady time display for a paused player as in onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}

			} else if ("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();

			} else if ("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for LOADED, except nothing is saved here and the playback UI
				// is not refreshed.
				boolean playlistChanged = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					// Audio service is playing a different list; don't send modified list
					playlistChanged = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio147113_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferPlaylistState(playlist);

					refreshList();
					updateIndicators();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs even when the manager has no list, so the progress view never stays
				// spinning after an expansion ends.
				stopRefreshProgress();

			} else if ("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only an expansion error
				// changes the screen, and load or save errors are left as they are.
				String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus cs = PlaylistStatus.valueOf(status);
					switch (cs) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Each run flips currentTimeView between visible and invisible; blinkVisible alternates only
	 * while the view exists.
	 */
	private Runnable blinkerAction = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * blinkerAction is handed to the Blinker, which startBlinking, the Paused handling and
	 * onDestroy start and stop.
	 */
	private Blinker blinker = new Blinker(blinkerAction);

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;

	/**
	 * One Toast is created lazily and reused; showToast replaces its text on each call.
	 */
	private Toast toast = null;
	/**
	 * These defaults hold until applyThemeColors sets colors from the toolbar theme or the swatch
	 * text color.
	 */
	private int defaultColor = 0xdfffffff;
	private int shuffleRepeatColor = 0xdfffffff;

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
	 * which savePlaybackState and refreshList use for scroll and track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getString supplies SEQUENTIAL's name when the key is missing, so the playlist, service and
	 * SEQUENTIAL fallbacks run only if getPrefs returns null; a stored name that is not a constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Works like getShuffleMode with REPEAT_MODE and OFF as the default; the fallback chain is
	 * reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Turning shuffle on reshuffles our list, and the service's list only when it is not the same
	 * list as ours, so a shared list is shuffled just once; the mode is then stored and the toast
	 * shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist otherList = null;
		if (audioService != null) {
			otherList = audioService.getPlaylist();
		}
		if (otherList != null) {
			otherList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !otherList.isSamePlaylist(playlist))) {
				otherList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void showToast(String toast) {
		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	/**
	 * The service receives the mode through its setter and our list through the field; the
	 * indicator, the stored preference and the toast follow, as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both values are reread from preferences, so the buttons match what was last stored.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE tints the button with defaultColor and keeps its current drawable; SEQUENTIAL and
	 * any other value use the shuffle icon with the dimmer shuffleRepeatColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF uses the dimmer shuffleRepeatColor, while ONE_TRACK and ALL_TRACKS use defaultColor and
	 * differ by their icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This SRC_IN filter is set last, so it is the one that stays in effect on the
					// ALL_TRACKS icon.
					repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * From API 23 changing system sounds needs the user's WRITE_SETTINGS grant; older versions
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request before asking. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult matches to resume; Cancel, any other
	 * button or dismissing the dialog clears the pending request.
	 */
	private void startWriteSettingsRequest(final int requestCode, int trackIndex) {
		pendingPermRequest = requestCode;
		pendingPermTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermRequest = -1;
						pendingPermTrack = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
								Uri.parse("package:com.mivorio.dev278432.app601131"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingPermRequest = -1;
						pendingPermTrack = -1;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermTrack = -1;
			}
		});
	}

	/**
	 * Stores the pending request, then either acts at once when storage permission is already
	 * granted or asks for it with the request type as the request code, so
	 * onRequestPermissionsResult can map codes 1 to 3 back to a sound type. Example: choosing
	 * notification on row 4 calls requestSaveStorage(2, 4); with permission granted this runs
	 * setRingtone(4, TYPE_NOTIFICATION).
	 */
	private void requestSaveStorage(int requestType, int trackIndex) {
		pendingPermRequest = requestType;
		pendingPermTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user and request the permission once they agree
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermRequest = -1;
								pendingPermTrack = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermRequest still holds the requestType stored above, so
								// the request code matches the cases in
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio147113.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermRequest);
								break;
							}
							default: {
								pendingPermRequest = -1;
								pendingPermTrack = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// Any type other than 1, 2 or 3 does nothing here but still clears the pending
			// request.
			switch (requestType) {
				case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermRequest = -1;
			pendingPermTrack = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument;
	 * dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		// Create the dialog and show it
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio when the type is a ringtone. Only then does SetRingtoneService
	 * start with the item, the asset folder and the type. An out-of-range index leaves pos null
	 * and shows the could-not-get-item message.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem pos = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				pos = playlist.getItem(trackIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (pos != null) {
			if (pos.type.isLiveStream()) {
				// Cannot set audio stream as ringtone
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
			} else {
				if (!hasPhoneRadio()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					// Start SetRingtoneService
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", pos);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}
	}

	/**
	 * Only the three RingtoneManager types have a name; every caller in this class passes one of
	 * them, and any other value throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Used for live streams and failed fetches, where no file tags exist, so artist, album and
	 * year come out blank.
	 */
	private void showTrackInfo(AudioItem pos, StreamMetadata trackInfo) {
		showTrackInfo(pos, trackInfo, null);
	}

	/**
	 * Clears the pending fetch at once, then builds the dialog text on the main handler, since the
	 * fetch callbacks call this too. Example: title Morning Show with song title Track A gives
	 * Morning Show, two line separators, then Track A; the metadata block lists status, current
	 * and unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem pos, final StreamMetadata trackInfo, final TrackMetadata tags) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog for good, so a later showDialog(3) creates a
					// fresh one through onCreateDialog.
					removeDialog(3);
					String shoutcast = "";
					// The shared empty instance stands for no metadata, so it is compared by
					// reference and treated like null.
					if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
						String line = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? pos.title + line + line + trackInfo.getSongTitle()
								: pos.title;
						shoutcast = getString(trackInfo.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += line +
								getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += line +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += line +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += line +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = pos.title;
					}
					trackInfoShoutcast = shoutcast;
					// A file's tags fill the artist, album and year. Without tags they are blanked, so
					// that onPrepareDialog hides those sections.
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = pos.description;
					// New info always opens scrolled to the top; onSaveInstanceState records any
					// later scrolling.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					// After a failed fetch lastBadHtml equals pos.uri, so the failure label is
					// reported here.
					Analytics.trackEasyEventWithCategory("Audio", "Show Track Info",
							isNewBadHtml(pos.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Appends whichever of artist, album and year are present, in brackets and comma separated,
	 * and the uri when the item is shareable. Example: title Song, artist A, year 1999 and no
	 * album give Song (A, 1999); an item without a title uses its uri alone. The result is wrapped
	 * in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem pos) {
		String track = "";
		if (pos != null) {
			if (pos.title != null && pos.title.length() > 0) {
				String each = pos.title;
				String artist = pos.artist;
				String album = pos.album;
				String year = pos.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					each += " (";
					if (haveArtist) {
						each += artist;
						if (haveAlbum) {
							each += ", " +  album;
						}
						if (haveYear) {
							each += ", " +  year;
						}
					} else if (haveAlbum) {
						each += album;
						if (haveYear) {
							each += ", " +  year;
						}
					} else if (haveYear) {
						each += year;
					}
					each += ")";
				}

				if (pos.isShareable()) {
					if (each.length() > 0) {
						each += " ";
					}
					each += pos.uri;
				}
				track += each;
			} else if (pos.uri != null && pos.uri.length() > 0) {
				track += pos.uri;
			}
		}

		return getString(R.string.listening_to, track);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Brings the cache state of the playlist items in line with the cached files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the activity's playlist and
		 * services through it rather than through the enclosing instance.
		 */
		Audio147113 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean listChanged = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (owner.playlist == null || owner.audioCacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
				return new Boolean(listChanged);
			}

			// onWifi gates the file existence checks below and onMobile gates queuing QUEUED items
			// again.
			boolean onWifi = NetworkState.isStorageAvailable();
			boolean onMobile = NetworkState.canDownload();

			// With no player bound, only the on-disk state is checked. Because found also requires
			// mounted storage, every pinned item is unpinned while storage is missing. A DOWNLOADED
			// item is pinned if its file is present and reset to NONE if not; either way the list
			// counts as changed.
			if (owner.audioService == null) {
				int count = owner.playlist.size();
				// Check for files that have been deleted
				for (int i = 0; i < count; i++) {
					// Cancellation is checked before each item, so the cancel from onStop ends the
					// loop early; a cancelled task goes to onCancelled instead of onPostExecute.
					if (isCancelled()) {
						return new Boolean(listChanged);
					}

					AudioItem pos = owner.playlist.getItem(i);
					if (pos == null) {
						continue;
					}

					String file = pos.uri;
					// Items the cache service has no record of are skipped.
					if (!owner.audioCacheService.contains(file)) {
						continue;
					}

					CacheItem item = owner.audioCacheService.getItem(file);
					if (item.downloaded) {
						boolean found = onWifi
								&& (owner.audioCacheService != null)
								&& item.fileName != null
								&& item.fileName.length() > 0
								&& (new File(owner.audioCacheService.getCachedFilePath(item.fileName))).exists();
						if (!found) {
							owner.audioCacheService.setPinned(file, false);
							listChanged = true;
						}
					} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
						boolean found = onWifi
								&& (owner.audioCacheService != null)
								&& item.fileName != null
								&& item.fileName.length() > 0
								&& (new File(owner.audioCacheService.getCachedFilePath(item.fileName))).exists();
						if (found) {
							owner.audioCacheService.setPinned(file, true);
						} else {
							owner.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
						}
						listChanged = true;
					}
				}
			} else {
				// Audio service is running
				// Check the playlist state of the current song
				boolean thisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

				AudioItem currentItem = thisList
						? owner.audioService.getCurrentItem()
						: AudioItem.empty();
				int count = owner.playlist.size();

				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return new Boolean(listChanged);
					}

					AudioItem pos = owner.playlist.getItem(i);
					if (pos == null) {
						continue;
					}

					String file = pos.uri;
					boolean isCurrentItem = pos.isSameTrack(currentItem);

					// Check for files that have been deleted
					if (owner.audioCacheService.contains(file)) {
						CacheItem item = owner.audioCacheService.getItem(file);
						if (item.downloaded) {
							// Make sure item still exists
							boolean found = onWifi
									&& (owner.audioCacheService != null)
									&& item.fileName != null
									&& item.fileName.length() > 0
									&& (new File(owner.audioCacheService.getCachedFilePath(item.fileName))).exists();
							if (!found) {
								owner.audioCacheService.setPinned(file, false);
								listChanged = true;
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							// Make sure item still exists
							boolean found = onWifi
									&& (owner.audioCacheService != null)
									&& item.fileName != null
									&& item.fileName.length() > 0
									&& (new File(owner.audioCacheService.getCachedFilePath(item.fileName))).exists();
							if (found) {
								owner.audioCacheService.setPinned(file, true);
							} else {
								owner.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
							}
							listChanged = true;
						}

						// The state is read from the CacheItem fetched above, so the requeue and
						// stop decisions use that object's current state field.
						CacheItem.CacheState state = item.state;
						// While a network is connected, items still QUEUED are queued again, except live
						// streams and items that cannot be cached.
						if (onMobile && state == CacheItem.CacheState.QUEUED) {
							// Need to download this item
							if (pos.isDownloadable() && !pos.type.isLiveStream()) {
								owner.audioCacheService.download(pos.uri, false);
							}
						} else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING) {
							if (!thisList || !isCurrentItem) {
								owner.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}
					}

					// Update current item play mode
					if (thisList && isCurrentItem) {
						if (owner.audioService.isPlaying()) {
							CacheItem.CacheState state = owner.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
							owner.audioCacheService.setStatus(file, state);
						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						listChanged = true;
					}
				}
			}
			return new Boolean(listChanged);
		}

		@Override
		protected void onCancelled() {
			return;
		}

		@Override
		protected void onPostExecute(Object data) {
			Boolean listChanged = (Boolean) data;
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && listChanged) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter =
							owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return;
		}

	}

	/**
	 * True for any uri other than the one whose fetch last failed, so a failed stream skips
	 * fetching when its info is requested again.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The shared test for whether the service is playing the list on this screen; broadcasts,
	 * buttons and the seek bar all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller reports playing and the
	 * service holds this list. The button views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isSame) {
		boolean run = isSame && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (run) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (run) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Hands the new playlist to the audio service, keeping the current track and player state. */
	private void transferPlaylistState(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist otherList = audioService.getPlaylist();
			if (otherList != null) {
				Playlist.prepare();
				// Index recovery runs only when the service's list does not match the playlist
				// field; otherwise only the player state is copied.
				if (!otherList.matches((Object) playlist)) {
					// A service list unrelated to newList leaves the service untouched, because
					// this return skips setPlaylist.
					if (!otherList.isSamePlaylist(newList)) {
						return;
					}
					// The service list's own current index is trusted only when it points, in
					// newList, at the item the service is actually playing. Otherwise the playing item is looked
					// up in newList, first as an item and then by its url. When nothing is found
					// the index stays -1 and newList keeps its own current index.
					int index = otherList.getCurrentIndex();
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
				// The new list takes the service's player state, which savePlaybackState later
				// stores.
				newList.playerState = audioService.getState();
			}
			// Also reached when the service holds no playlist, in which case newList is handed
			// over unchanged.
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The list must be set on the service before the play intent, because the
					// intent carries only an index into it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
							playlist != null
								? playlist.getCurrentIndex()
								: 0);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Audio", "Play", "Audio147113");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffled, so the click turns shuffle
				// off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermTrack != -1) {
					requestSaveStorage(pendingPermRequest, pendingPermTrack);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermRequest = -1;
		pendingPermTrack = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		// Check if the context menu was for a specific item
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		Intent intent;

		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					// The write-settings grant is obtained before storage permission, so both are
					// in place before setRingtone runs.
					if (canWriteSettings()) {
						requestSaveStorage(1, trackIndex);
					} else {
						startWriteSettingsRequest(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSaveStorage(2, trackIndex);
					} else {
						startWriteSettingsRequest(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSaveStorage(3, trackIndex);
					} else {
						startWriteSettingsRequest(3, trackIndex);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem pos = playlist.getItem(trackIndex);
						if (pos != null) {
							String track = buildTrackLabel(pos);
							if (track.length() == 0) {
								track =
										getString(R.string.listening_to,
												AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, track);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem pos = playlist.getItem(trackIndex);
					if (pos != null) {
						pos.type.isLiveStream();
						// pendingItem is read by onPrepareDialog for dialog 3, which starts the
						// fetch matching the item type.
						pendingItem = pos;
						showDialog(3);
					}
				}
				break;
			}
			// Builds a PLAY intent carrying the track index, playlist id, manager prefix, title
			// and a pending intent that reloads the saved playlist JSON, then wraps it so the
			// cache service can start playback once the file is downloaded.
			case 11: {
				// Stream Now
				if (playlist != null) {
					AudioItem pos = playlist.getItem(trackIndex);
					if (pos != null && pos.isDownloadable() && !pos.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the two do not share one PendingIntent.
						int requestCode = RequestCodes.next();

						// Send the autoplay request to the audio service
						Playlist plist = playlist;
						String title = pos.title;

						Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY",
								null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
						if (plist != null) {
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", plist.id);
						}
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
								Audio147113_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
						}

						Intent plistIntent = Audio147113_PlaylistManager.createLoadIntent(this, "Audio147113_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), plistIntent, 0));

						PendingIntent playPending = PendingIntent.getService(this,
								requestCode, playIntent, 0);

						if (playPending != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent starts the service with the same autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.download(pos.uri, false, true, playPending);
							} else {
								// Start the cache service with the autoplay request
								Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", pos.uri);
								cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playPending);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEventWithCategory("Audio", "Play", "Audio147113");
					} else {
						break;
					}
				}
				break;
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem pos = playlist.getItem(trackIndex);
					if (pos != null && pos.isDownloadable() && !pos.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(pos.uri, false);
						} else {
							// Start the cache service and queue the download
							Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", pos.uri);
							cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					} else {
						break;
					}
				}
				break;
			}
			case 13: {
				// Cancel
				if (playlist != null && audioCacheService != null) {
					AudioItem pos = playlist.getItem(trackIndex);
					if (pos != null) {
						audioCacheService.cancelDownload(pos.uri);
					} else {
						break;
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play
				playTrack(trackIndex);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Play", "Audio147113");
				break;
			}
			case 16: {
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				} else {
					break;
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					Intent s_intent = new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(s_intent);
				} else {
					break;
				}
				break;
			}
			case 18: {
				// Reset
				boolean refreshPlaylist = false;
				// Progress is reset only while the player service is bound. For the service's
				// current row the player also seeks to 0; either way the cache service's stored
				// progress for the row's uri goes back to 0 and the rows are redrawn.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						refreshPlaylist = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						refreshPlaylist = true;
					}

					if (refreshPlaylist) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					break;
				}
				break;
			}
			case 19: {
				// Delete
				if (playlist != null) {
					AudioItem pos = playlist.getItem(trackIndex);
					if (pos != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// it with the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(pos.uri);
						} else {
							// Start the cache service and delete the cached file
							Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", pos.uri);
							startService(cacheIntent);
						}
					} else {
						break;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Sets the current index and then, when the adapter holds an item there and the service is
	 * bound, gives the service our list and a PLAY intent for that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem pos = adapter != null
				? (AudioItem) adapter.getItem(trackIndex)
				: null;
		if (pos != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes refreshPlaybackUi look it up again and take the service's
			// now-playing text as the title.
			titleView = null;

			// Binding with the play intent reconnects a lost service; the connection callback then
			// refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio147113_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		boolean isGettingTrackInfo = false;

		// Restores the dialog, title and refresh state saved by onSaveInstanceState; an unfinished
		// info request shows up as a non-null pendingItem.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Check for a saved error html
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Check for a pending track info
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isGettingTrackInfo = true;
			}

			// Check for saved track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; refreshList and the player connection play this index once
			// both the list and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio147113_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio147113_track_types, R.array.Audio147113_track_files);
			// needRefresh keeps the refresh entry in the menu for a list that the manager can
			// expand again.
			if (playlistExpandable) {
				// Load the playlist in PlaylistManager
				needRefresh = true;
				loadPlaylist(showingTrackInfo || isGettingTrackInfo
						? 0 // Load immediately
						: (24 * 60 * 60 * 1000)); // Load if older than one day
			} else { // Does not require auto-playlist - use static playlist
				// Built directly from the files, titles, descriptions and types arrays, with the
				// stored modes and this class as owner.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Audio147113/playlist_601131_278432_147113";
				Playlist.PlaylistExpander resBuilder = builder
						.addTracks(this,
								R.array.Audio147113_track_files,
								R.array.Audio147113_track_titles,
								R.array.Audio147113_track_descriptions,
								R.array.Audio147113_track_types);
				resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resBuilder.shuffleMode = getShuffleMode();
				resBuilder.repeatMode = getRepeatMode();
				resBuilder.ownerClassName = getClass().getName();
				playlist = resBuilder.build();
				refreshList();
			}
		} else { // Playlist is already loading or expanding
			// While the manager is busy, a fresh start recomputes expandability; after recreation
			// the restored value stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio147113_track_types, R.array.Audio147113_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion in progress gets the refresh progress, started now if the menu exists
			// or later in onCreateOptionsMenu.
			if (Audio147113_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
		// applies the swatch text color later.
		applyThemeColors(-1);
	}

	/**
	 * A color of -1 derives defaultColor from the toolbar theme's text color, keeping the previous
	 * value when the theme attribute is missing. shuffleRepeatColor becomes the theme's inactive
	 * shade of defaultColor, and both are applied to the controls.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color =
						ThemeUtils.getTextColor(
								ThemeUtils.createTheme(this, resId));
				defaultColor = color;
			}
		} else {
			defaultColor = color;
		}

		shuffleRepeatColor = defaultColor;
		int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			shuffleRepeatColor =
					ThemeUtils.getInactiveColor(
							ThemeUtils.createTheme(this, resId),
							defaultColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(defaultColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(defaultColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				// Set the dialog title, content and listeners
				dialog = builder.setTitle(R.string.track_info_dialog_title)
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
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}
			default: dialog = super.onCreateDialog(id);
		}

		return (dialog);
	}

	/**
	 * Sends LOAD with the JSON file name and the maximum age in milliseconds; the result arrives
	 * as a PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.action.LOAD", null,
				this, Audio147113_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147113_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				handled = true;
				String track = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							track = getString(R.string.listening_to, title);
						}
					}

					AudioItem pos = audioService.getCurrentItem();
					if (pos != null) {
						if (pos.isShareable()) {
							if (track.length() > 0) {
								track += " ";
							}
							track += pos.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					track = buildTrackLabel(playlist.getCurrentItem());
				}
				if (track.length() == 0) {
					track =
							getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(intent);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll and track position is stored before the list is rebuilt, so
				// refreshList can return to it.
				savePlaybackState();

				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147113");
				Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: break;
				}
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, and the playlist's player state and
	 * current index, in the activity's own preferences; refreshList scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its text; it
						// is restored only when a description is shown.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream metadata unless the last fetch for the same uri failed, in
			// which case basic info shows at once. Other items read file tags from an asset or
			// from the url. Example: a failed fetch sets lastBadHtml to the stream's uri, so
			// reopening its info skips the fetch.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(StreamMetadata data) {
										// Success clears the failure mark so the next request
										// fetches again.
										lastBadHtml = null;
										if (data != null) {
											showTrackInfo(item, data);
										} else {
											onTrackInfoFailed(null);
										}
									}

									public void onTrackInfoFailed(String message) {
										lastBadHtml = item.uri;
										showTrackInfo(item, StreamMetadata.empty());
									}
								};
						ShoutcastInfoTask fetcher = new ShoutcastInfoTask(callback);
						pendingTask = fetcher;
						fetcher.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				} else {
					pendingItem = item;
					MetadataCallback callback =
							new MetadataCallback() {
								@Override
								public void onMetadata(TrackMetadata source) {
									if (source != null) {
										showTrackInfo(item, StreamMetadata.empty(), source);
									} else {
										onStreamSourceFailed(null);
									}
								}

								public void onStreamSourceFailed(String message) {
									showTrackInfo(item, StreamMetadata.empty());
								}
							};

					// Asset paths are prefixed with the playlist's asset folder. Example: folder
					// audio and uri a.mp3 open audio/a.mp3; if openFd throws, basic info is shown
					// instead.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						pendingTask = assetTask;
						try {
							// Check for prefix
							String audioUrl = item.uri;
							String folder = playlist != null ? playlist.assetFolder : null;
							if (folder != null && !"".equals(folder)) {
								audioUrl = folder + '/' + audioUrl;
							}
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(audioUrl) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						UrlTrackInfoTask streamTask = new UrlTrackInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item the progress dialog is removed and an error shown.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio147113.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private int autoPlayTrack = -1;

	/**
	 * Always returns audio_event, lower case Audio plus _event.
	 */
	private static String analyticsEventName() {
		String activity = "Audio";
		return activity.toLowerCase() + "_event";
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refreshOnRestart();

			PlaylistStatus status = Audio147113_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);

		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private int displayRotation = -1;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Copies the service position into the seek bar and time once a second, reposting itself only
	 * while the player is playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int duration = audioService.getCurrentPosition();
			if (duration != -1) {
				seekBar.setProgress(duration);
				String currentTime = TimeFormatter.formatTime(duration);
				setCurrentTime(currentTime);
			} else {
				seekBar.setProgress(duration);
				String currentTime = "0:00";
				setCurrentTime(currentTime);
			}
			if (audioService.isPlaying()) {
				// Re-post the task again in a second if playback is still running
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

	};

	/**
	 * Records the text in statusText so it survives recreation and guides the blanking rules in
	 * the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)
					findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this one.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)
					findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Audio", "Play", "Audio147113");
	}

	@Override
	public void showContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem pos = playlist.getItem(trackIndex);
				if (pos != null) {
					menu.setHeaderTitle(pos.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
					// A remote file's download items follow its cache state: cancel while it is
					// queued or downloading, delete once cached, else download (and play).
					if (audioCacheService != null && pos.isDownloadable() && !pos.type.isLiveStream()) {
						CacheItem.CacheState state = audioCacheService.getStatus(pos.uri);
						if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
							menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
						} else if (audioCacheService.isCached(pos.uri)) {
							menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
						} else {
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices with a phone radio; setRingtone
				// checks the same again.
				if (ringtoneEnabled && hasPhoneRadio()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Looks the seek bar up if needed, then zeroes it and the current time.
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
	 * Blinking starts only when currentTimeView was found; the view is made visible so the blink
	 * starts from a shown state.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter;

			intentFilter =
					new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;

			intentFilter =
					new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter;

			intentFilter =
					new IntentFilter("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The cache service is started as well as bound, so that a download goes on after onStop.
		if (!cacheBound) {
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// Update the player widget with current state
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				startBlinking();

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none was set or the screen shows no_track,
					// so an error or status message stays until the next change.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// Didn't already have a title or was waiting -> set a title
						setTrackTitle(audioService.getNowPlayingText());
					}

					int duration = audioService.getCurrentPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						String currentTime = TimeFormatter.formatTime(duration);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(0);
						String currentTime = "0:00";
						setCurrentTime(currentTime);
					}

					duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.formatTime(duration);
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so programmatic setProgress calls from the updater
						// never move playback; the time text still follows the drag.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTime = TimeFormatter.formatTime(progress);
							setCurrentTime(currentTime);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				// Show pause or play
				boolean isPlaying = (audioService != null) && audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	@Override
	protected void onDestroy() {
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable &&
				!Audio147113_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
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

		// Cleared so the next refreshPlaybackUi looks both views up again and sets the title.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The manager reads the list from its static current playlist, so that is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.action.SAVE", null,
				this, Audio147113_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147113_playlist.json");
		Audio147113_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Collapses the progress action view and clears the pending request for it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Registers an empty list carrying the current modes and owner as the manager's current
	 * playlist, then sends the resource array ids so the manager fills it and saves it to the JSON
	 * file.
	 */
	private void expandPlaylist() {
		// Send expand intent to the playlist manager
		Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147113.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio147113_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio147113/playlist_601131_278432_147113";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist pListToSave = builder.build();
		Audio147113_PlaylistManager.setCurrentPlaylist(pListToSave);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147113_track_files);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147113_track_titles);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147113_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147113_track_types);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147113_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		updateRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. With the service bound it handles auto-play: the requested track, or track
	 * 0 when autoPlayPending, plays only if the service is preparing or paused on another list.
	 * Example: autoPlayTrack 2 with the service preparing plays track 2, and the request is
	 * cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist, pendingInfoTask,
							R.layout.audio_list_row_audio147113));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)
						recyclerView.getAdapter();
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

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing()
					|| (audioService.isPaused() && !isSame)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!autoPlayPending) {
			return;
		} else {
			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing()
					|| (audioService.isPaused() && !isSame)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * With the menu item present its progress view expands now; otherwise progressRunning asks
	 * onCreateOptionsMenu to expand it later.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			// Start the progress once the refresh action is available
			progressRunning = true;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
