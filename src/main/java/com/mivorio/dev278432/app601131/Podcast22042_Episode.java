/*
 * Displays one podcast episode from a playlist shared with AudioService and lets the user play,
 * pause, seek, stream, download, cancel, delete and share it. onStart loads the playlist from
 * Podcast22042_PlaylistManager, shows a track, binds AudioService and AudioCacheService, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. The receivers and the two ServiceConnection callbacks keep the seek
 * bar, time labels, status label, play/pause buttons and options menu in step with the services.
 * They mostly filter by the shown episode's uri, or by whether the service holds the same playlist
 * and index. trackIndex, playlist and the two service references are the state every handler
 * reads.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.util.Date;

/**
 * Extends MivorioActivity and overrides its hooks near the end of the class for analytics names,
 * parent navigation, toolbar colour and the content layout.
 */
public class Podcast22042_Episode extends MivorioActivity {

	/**
	 * Static, so it is shared by every instance. When false, context-menu ids 11 and 12 are left
	 * out and onPrepareOptionsMenu hides the download, cancel and delete options items.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack uses it to
	 * build the analytics category name.
	 */
	int podcastId = -1;

	/**
	 * Index into playlist of the episode on screen, with -1 meaning none. Only showTrack changes
	 * it, and only when the playlist has an item at that index, apart from onCreate restoring the
	 * saved "Track" value.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgress;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean audioBound;
	/**
	 * onStart requests a bind only when neither the bound flag nor this flag is set, so a pending
	 * bind is not repeated before onServiceConnected arrives. onStop clears it after unbinding.
	 */
	private boolean audioBindRequested;
	private boolean cacheBound;
	/**
	 * Same guard as audioBindRequested, for the cache service bind made in onStart.
	 */
	private boolean cacheBindRequested;
	/**
	 * Only an initial value: onStart replaces it with PodcastPreferences.getDefaultPlayMode. The
	 * play button and context entry 15 then pass it to startPlayback.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Flipped by the blinker runnable on each run, which alternates the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Used only to restore the status label 4500 ms after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Static, so one checker serves all instances. isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and the time, status, track and date labels. The initial value
	 * is kept when the toolbar theme gives no resource id.
	 */
	private int toolbarIconColor = 0xdfffffff;

	// -------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// STATE_CHANGED and TRACK_CHANGED are matched against the shared playlist and index,
			// POSITION_CHANGED against the shown uri, and ERROR only needs a bound service.
			// NOW_PLAYING_TEXT_CHANGED is received but ignored.
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				AudioItem intentCurrentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				// A state change counts for this screen only when it comes from player type 2, the
				// shared playlist's current index equals trackIndex, and the intent's item is the
				// same track as that current item. Example: showing index 3 while the service
				// plays index 5 makes this false, so the else branch resets the display.
				boolean isActiveIntent =  playerType == 2
						&& playlist!=null 
						&& intentCurrentItem != null 
						&& playlist.getCurrentIndex() == trackIndex
						&& intentCurrentItem.isSameTrack(playlist.getCurrentItem());

				if (isActiveIntent)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlayerState constant, and NullPointerException when the STATE extra is
					// missing.
					final PlayerState state = PlayerState.valueOf(playerState);
					updateControlButtons(state == PlayerState.Playing);
					if (state == PlayerState.Playing)
					{
						// Unblink & update if playing
						syncPlaybackUi();
						startBlinking();
						// resolveCacheState keeps a stored status such as DOWNLOADED. It falls
						// back to PLAYING only when the cache reports NONE or is not bound.
						setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
					}
					else if (state == PlayerState.Paused)
					{
						stopBlinking();
						setStatusState(CacheState.PAUSED);
					}
					else if (state == PlayerState.Stopped)
					{
						// A stopped player rewinds the seek bar and label to 0:00, blinks the
						// time, and shows the cached status or a blank label for STOPPED.
						resetProgress();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					}
					else if (state == PlayerState.Preparing) {
						startBlinking();
						if (Podcast22042_Episode.this.playlist != null) {
							final AudioItem currentItem = Podcast22042_Episode.this.playlist.getItem(Podcast22042_Episode.this.trackIndex);
							// `cacheService != null==false` evaluates left to right as
							// cacheService == null, and `true != isCached(...)` means not cached.
							// So buffering is shown for a downloadable item unless a bound cache
							// already holds its file.
							if (currentItem != null && currentItem.isDownloadable() && (cacheService != null==false || true != cacheService.isCached(currentItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Re-evaluates the go-to-current-track menu item on each Playing broadcast for
					// this track.
					if(PlayerState.valueOf(playerState) == PlayerState.Playing) {
						updateGotoCurrentItem();
					}
				}
				else
				{
					// Any state broadcast that is not for the shown track rewinds the display,
					// shows the play button and blinks the time, even while the service plays
					// another track.
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				// isCurrentFile rejects null and empty values, so an intent without the FILE extra
				// never matches a screen whose getCurrentFile() is "".
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					// Save the position
					if (cacheService != null) {
						// Each position tick is written to the cache, so restoreCachedProgress
						// finds the last position when this track is shown again later.
						cacheService.setProgress(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
				// show the track that is playing now

				int index = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when this screen holds the same
				// playlist and is not already on that index. An intent without the extra gives -1.
				if (index != trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				// Ignored until the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}

		}
	}

	/**
	 * Bind callback for AudioService. It syncs the seek bar first, then reconciles the local
	 * playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			// If the binder's reference yields no service, audioBound stays false and the rest of
			// the setup is skipped.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			syncPlaybackUi();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopting the service's own instance makes this screen read the same current
					// index and player state that the service updates.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else {
						// Don't change the playlist if playing or prepared
						if (  (servicePlaylist.playerState != PlayerState.Preparing) 
								&& (servicePlaylist.playerState != PlayerState.Playing)
								&& (servicePlaylist.playerState != PlayerState.Paused)) {
							// Only a service that is not Preparing, Playing or Paused gets this
							// screen's playlist. Otherwise its playlist stays in place and this
							// screen keeps its own list.
							audioService.setPlaylist(playlist);
							// Player type 2 is the value this class sends when binding and
							// starting playback, and the value it requires in STATE_CHANGED
							// broadcasts.
							audioService.playerType = 2;
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Rebuilding the menu runs onPrepareOptionsMenu again, so the go-to-current and
				// cache items are recomputed with the now bound service.
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown track, blinking stops so the time label
				// holds still.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlayerState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
				return;
			}
			
			// Without a local playlist, the service's playlist is adopted only when it was set by
			// player type 2 and either its id starts with this class name or this class name
			// contains its name.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {

				// Check to which activity this playlist belongs
				String activityName = Podcast22042_Episode.this.getClass().getName();

				if ((servicePlaylist.id != null && servicePlaylist.id.startsWith(activityName + "/")) || activityName.contains(servicePlaylist.name)) {
					// This playlist belongs to this activity
					playlist = servicePlaylist;
					// showTrack moves trackIndex to the service's current index, so the screen
					// jumps to whatever the service is on.
					showTrack(playlist.getCurrentIndex());
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the connection to the service is lost, not after
			// unbindService; onStop clears the fields itself.
			audioBound = false;
			audioService = null;
		}
	};

	// -------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action except LOADED is filtered to the shown episode's uri. LOADED is
			// filtered to the two cache file names this class loads.
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				// These are the two names used in cacheConnection and onStart: the merged shared
				// cache and the per-podcast current cache.
				if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || (cacheFile.equals("Podcast22042_cache.dat"))))
				{
					// Cache has loaded, so maybe now we can show cache menu items
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// Update cache menu items
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					hideDownloadProgress();
					// Update cache menu items
					updateCacheMenuItems();

					// Update status and save the status
					setStatusState(CacheState.DOWNLOADED);
					// isCurrentTrackActive also requires a bound audioService, so
					// getCurrentPosition below is reached only when audioService is non-null.
					if (cacheService!=null && playlist != null) {
						// update status with current position
						int seekPosition = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
						// -1 marks that the audio service is not on this track. The DOWNLOADED status
						// is then stored without a position.
						if (seekPosition != -1)
						{
							cacheService.setProgress(url, seekPosition, CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(url, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// The deleted message is temporary. The runnable below replaces it after 4500
					// ms, and the menu is refreshed then as well.
					showStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// Restore the status label after a while
						handler.postDelayed( new Runnable() {
							@Override
							public void run() {
								// Priority when the delay ends: a playing service shows PLAYING, a
								// paused one PAUSED, otherwise whatever the cache holds. The shown
								// file is read at that moment, so a track change during the delay
								// is reflected.
								if (audioService!=null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									}
									else if (cacheService!=null) {
										setStatusState(cacheService.getStatus(getCurrentFile()));
									}
								}
								else if (cacheService != null) {
									setStatusState(cacheService.getStatus(getCurrentFile()));
								}
								updateCacheMenuItems();
							}
						}, 4500L );
					}
					// The toast appears at once, independent of the delayed label restore.
					Toast.makeText(Podcast22042_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {

					setStatusState(CacheState.CANCELLED);
					// Update cache menu items
					updateCacheMenuItems();

				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					// A non-empty message from the service is formatted into the status label.
					// Otherwise the generic ERROR label is used.
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatusState(CacheState.ERROR);
					}

					// Update cache menu items
					updateCacheMenuItems();

				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				// Guard clause that ends handling for an empty or foreign file, so only the shown
				// episode's status changes the label.
				if (url == null || url.length() <= 0 || url.equals(getCurrentFile()) == false) return;

				String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
				if (statusText != null) {
					// CacheState.valueOf throws IllegalArgumentException when the text is not a
					// constant name.
					CacheState status = CacheState.valueOf(statusText);

					setStatusState(status);
					// Update cache menu items
					updateCacheMenuItems();
				}
			}
		}

	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			// cacheBound is set even when the reference yields no service, unlike audioConnection,
			// which returns early in that case.
			cacheBound = true;
			if (cacheService != null) {
				// Merges the shared cache file first and then selects the podcast-specific one.
				// onStart repeats the same pair when the service is still bound.
				cacheService.loadAndMerge("audio_cache.dat");
				cacheService.setCurrent("Podcast22042_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Update status label
						updateStatusFromCache(item.uri);

						// Restore the last played position
						boolean serviceHasPlaylist = ( (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == false || audioService.currentTrackIndex != trackIndex) == false);
						if (serviceHasPlaylist == false)
						{
							// The cached position is restored only when the service is not on this
							// track. Otherwise syncPlaybackUi already shows the live position.
							restoreCachedProgress(item.uri);
						}
					}
					updateCacheMenuItems();

				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	// --------------------------------------------------------------------------
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles FileDownloader broadcasts for the shown uri. Progress updates the status
			// text and the thin progress bar, while cancel and error hide that bar and refresh the
			// menu.
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the bytes so far are shown
					// and the bar is left as it was.
					if (total > 0) {
						showStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same TimeFormatter conversion, because
						// ProgressBar takes int values and the counts are long.
						int scaledProgress = TimeFormatter.toProgressValue(progress);
						int scaledTotal = TimeFormatter.toProgressValue(total);

						if (downloadProgress == null) {
							// Looked up lazily and kept in the field. It stays null if the layout
							// has no such view.
							downloadProgress = (ProgressBar) Podcast22042_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							// Visible while the download is unfinished. For example, 512 of 1024
							// scaled units keeps it shown, and 1024 of 1024 hides it.
							downloadProgress.setVisibility(scaledProgress<scaledTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						showStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Update the menu so that the cancel item becomes enabled
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {

					setStatusState(CacheState.CANCELLED);
					// Update downloadProgress and set it invisible
					hideDownloadProgress();
					// Update cache menu items
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					final String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					// Update downloadProgress and set it invisible
					hideDownloadProgress();
					// Update cache menu items
					updateCacheMenuItems();
				}
			}

		}

	}

	// ----------------------------------------------------------------------
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Uses the preference play mode, so a tap may stream, play a cached copy or start a
			// download, depending on startPlayback's branches.
			startPlayback(playbackMode);
			
			getActivityTitleForAnalytics();
	    	Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22042");
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

	// --------------------------------------------------------------------------
	private  final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// pausePlayback does nothing unless the service is on the shown track.
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// --------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	// --------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Create ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// --------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// -------------------------------------------------------------------------
	private void resetProgress() {
		// getSeekBar looks the view up again after onStop has cleared the field, so this works
		// after a restart.
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// --------------------------------------------------------------------------
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is stored with setIntent so later getIntent() calls, such as in onStart,
		// read its TRACK_INDEX.
		if (intent == null) return;
		
		// Set the newest intent
		setIntent(intent);
		
		// Try to refresh the playlist
		Playlist newPlaylist = Podcast22042_PlaylistManager.getLoadedPlaylist();
		// A null manager result keeps the previous playlist rather than clearing it.
		if (newPlaylist != null) {
			playlist = newPlaylist;
		}
		
		// If we received a TrackIndex, show this track in the activity
		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (newTrackIndex != -1)
		{
			showTrack(newTrackIndex);
		}
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
	}

	// ------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "Track", the key onCreate reads back into trackIndex.
		outState.putInt("Track", trackIndex);
	}

	// -------------------------------------------------------------------------
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	// -------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast22042_activity_title);

		// Inflate controls layout if available
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		// The controls layout is supplied by inflating this stub, which replaces the stub in the
		// view tree. Without a stub, the buttons below are looked up directly.
		if (controlsStub != null)
		{
			// set the layout id and inflate the stub
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedControlsLayout = controlsStub.inflate();
			if (inflatedControlsLayout == null)
			{
				// ViewStub couldn't inflate, then hide the space it leaves
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Get reference to play button and register it for context menu
		if (playButton == null)
		{
			// The buttons are cached in fields; updateControlButtons repeats the lookup if they
			// are still null.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		// Get reference to pause button and register it for context menu
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Register buttons view for context menu
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Get the podcastId, so we can use it for download & cache reference
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, Podcast22042.class.getName());
		}

		// Restore the track index if possible
		if (savedInstanceState != null)
		{
			// The restored index is shown here only if a playlist is known. Otherwise onStart,
			// after loading the playlist, or the audio connection shows it.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) { // if playlist == null, we have to wait for an onServiceConnected to get the playlist from the service
				showTrack(trackIndex);
			}
		}

		// Without savedInstanceState we should try to play the track given in getIntent().
		if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist is reloaded from the manager before showing the intent's track.
				// showTrack ignores an index with no item, which leaves trackIndex at -1.
				playlist = Podcast22042_PlaylistManager.getLoadedPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Create ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 has the same bits as 0xffffffff, so applyToolbarColor takes the icon colour from the
		// toolbar theme.
		applyToolbarColor(-1);
	}

	// -------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The four items are kept in fields so onPrepareOptionsMenu and updateCacheMenuItems can
		// change their visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Show our own menu item/icon
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove share item
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	// --------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both a bound cache service and a playlist, the menu has only its header.
		if (cacheService!= null && playlist!=null) {

			final AudioItem item = playlist.getItem(trackIndex);
			// The first branch covers a downloadable item not yet cached and offers download,
			// cancel, stream, pause and stop. The else branch covers other items and offers play,
			// pause and stop.
			if (item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()) == false) {
				// Ids 11 and 12 need the static switch and a status from which a download may
				// start; see canStartDownload.
				if (downloadsEnabled && canStartDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only while the file is not in use or being downloaded
				boolean canStream = false;
				if (cacheService != null) {
					CacheState streamState = cacheService.getStatus(getCurrentFile());
					// Stream is offered for statuses such as NONE, QUEUED, CANCELLED or ERROR. It
					// is hidden for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
					canStream = streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
							&& streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING
							&& streamState != CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackActive checks audioService for null first, so the isPlaying and
				// isPaused calls after && run only with a bound service.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					// With no service, isCurrentTrackActive() is false, so the first operand is
					// true and isPlaying() is never evaluated; play is always added here.
					if (isCurrentTrackActive() == false || audioService.isPlaying() == false ) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (isCurrentTrackActive() == false || audioService.isPlaying() == false ) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}

			}
			// Rewind appears only once the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any cached file, whichever branch ran above.
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	// --------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 11 : // download & cache, then play after the download completes
			if (playlist != null)
			{
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					// A fresh request code gives this play PendingIntent its own identity. It is
					// handed to the cache service together with the download request.
					int notificationId = RequestCodes.next();
					PendingIntent playIntent = Podcast22042.buildPlayIntent(Podcast22042_Episode.this, playlist, trackIndex, currentItem.title, notificationId);

					if (cacheService != null)
					{
						cacheService.download(getCurrentFile(), false, true, playIntent);
					}
					else
					{
						// Without a bound cache, the same request goes as a DOWNLOAD intent to
						// AudioCacheService, carrying the uri, the autoplay flag and the
						// PendingIntent.
						Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22042");
				}
			}
			return true;
		case 12 : // download / cache file only
			if (cacheService != null) {
				// Same call as the download options item: no autoplay intent is passed, so the
				// file is only cached.
				cacheService.download(getCurrentFile(), false);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13 : // cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 14 : // stream
			startPlayback(PlaybackMode.STREAM);

			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22042");
			return true;

		case 15 : // play
			// Use the default playMode from the preferences
			startPlayback(playbackMode);
            
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22042");
			return true;
		case 16 : // pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17 : // stop
			// Stop is sent whenever the service holds this playlist, even if it is on another
			// track of it.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18 : // rewind
			if (isPlaylistActive()) {
				// isPlaylistActive guarantees a non-null audioService here. The saved progress is
				// cleared for the service's current item, while the on-screen bar resets only if
				// that item is the shown one.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19 : // delete
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentFile());
			}
			else {
				Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	// --------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;
		switch (item.getItemId()) {

		case R.id.goto_current_track:
			if (playlist != null) {
				int playlistTrackIndex = playlist.getCurrentIndex();
				// -1 means the shared playlist has no current track.
				if (playlistTrackIndex != -1) {
					showTrack(playlistTrackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Same steps as context entry 18: seek the service to 0, clear its current item's stored
		// progress, and reset the bar if this track is active.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
		{
			// Builds "title (artist, album, date) uri", leaving out missing parts. Example: title
			// "Ep 5", no artist, album "Talks" and a parsable date give "Ep 5 (Talks, <date>) "
			// followed by the uri. With a playlist but no item the text stays empty; without a
			// playlist it is the activity title.
			String listeningTo = "";
			String activityTitle = getTitle().toString();

			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					String title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.pubDate;

					boolean hasArtistInfo = (artist != null && artist.length() >  0);
					boolean hasAlbumInfo = (album != null && album.length() >  0);
					boolean hasDateInfo = (date != null && date.length() >  0);

					if (hasArtistInfo || hasAlbumInfo || hasDateInfo)
					{
						title += " (";

						if (hasArtistInfo)
						{
							title += artist;

							if (hasAlbumInfo)
							{
								title += ", " + album;
							}

							if (hasDateInfo)
							{
								// DateParser.parse may return null; the date is then left out
								// while the artist and album stay.
								Date objDate = DateParser.parse(date);
								if (objDate != null)
								{
									title += ", " + DateUtils.formatDateTime(this, objDate.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbumInfo)
						{
							title += album;

							if (hasDateInfo)
							{
								Date objDate = DateParser.parse(date);
								if (objDate != null)
								{
									title += ", " + DateUtils.formatDateTime(this, objDate.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDateInfo)
						{
							Date objDate = DateParser.parse(date);
							if (objDate != null)
							{
								title += DateUtils.formatDateTime(this, objDate.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						title += ")";
					}


					listeningTo = title + " ";
					listeningTo += currentItem.uri;
				}
			}
			else
			{
				listeningTo = activityTitle;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is formatted into R.string.listening_to and sent as text/plain with
			// ACTION_SEND.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
			startActivity(intent);
			return true;
		}
		case R.id.delete:
		{
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentFile());
			}
			else {
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	// --------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				// Shown only when the service holds this playlist, the playlist has a current
				// track, and that track is not the one on screen. Example: service on index 5 and
				// screen on 3 shows it.
				gotoCurrentItem.setVisible(isActivePlaylist && (playlistTrackIndex != -1) && (playlistTrackIndex != trackIndex));
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Show download and cancel download menu items if cacheService is not null
		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String file = getCurrentFile();

			final AudioItem item = playlist.getItem(trackIndex);
			// Show  depending on item
			boolean isRemoteItem = item != null && item.isDownloadable() && cacheService.isCached(file) == false;

			// Remote means downloadable and not yet cached. Download also needs a startable
			// status, cancel needs QUEUED or DOWNLOADING, and delete needs a cached downloadable
			// item.
			if (downloadItem != null) {
				downloadItem.setVisible(isRemoteItem && canStartDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteItem && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
			}
		}
		else {
			// Without downloads enabled, a cache service or a playlist, all three cache items are
			// hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// --------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// --------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		// Keeps an existing playlist, for example one adopted from the service, and asks the
		// manager only when none is set.
		if (playlist == null) {
			playlist = Podcast22042_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			// A kept trackIndex wins over the intent's TRACK_INDEX, so returning to the screen
			// shows the same episode.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made in PodcastPreferences applies on return from
		// that screen.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// (Re)bind to AudioService
		if (audioBound == false && audioBindRequested == false) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			// The START action and player type 2 travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			// Start the cache service and bind to it
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding keeps it alive after onStop unbinds,
			// since Android keeps a started service running until it is stopped.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			// When the service is still bound, the cache files are reloaded in the same order as
			// in cacheConnection.
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrent("Podcast22042_cache.dat");
		}

		// Create receivers if needed
		if (audioReceiver == null) {
			// Create filter for AudioService messages
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// LocalBroadcastManager delivers only broadcasts sent through it inside this app.
				// Each receiver is created once per start and nulled in onStop, so registrations
				// do not pile up.
				localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		if (downloadReceiver == null) {
			// Create filter for FileDownloader messages
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register receiver
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloadReceiver, fileDownloaderFilter);
			}
		}
		if (cacheReceiver == null)
		{
			// Create filter for AudioCacheService messages
			IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Register receiver
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, audioCacheServiceFilter);
			}

		}

		// While audioService is still null, this only refreshes the seekBar field. The audio
		// connection calls it again once bound.
		syncPlaybackUi();
	}


	// --------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();

		// Release service
		AudioCacheService.requestSave(this, cacheService);

		// requestSave above receives the service before it is nulled. Only bound connections are
		// unbound, and both bind flags are cleared so the next onStart binds again.
		if (audioBound) {
			// Unbind from service
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Dispose and invalidate receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so that setStatusState, showStatusMessage and getSeekBar fetch the views again
		// on the next use.
		statusView = null;
		seekBar = null;
	}

	// --------------------------------------------------------------------------
	private void syncPlaybackUi() {

		// Set up seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is re-found on every call. It then mirrors the service when the service has
		// a track and is on this playlist and index; otherwise it shows the cached position for
		// the shown item.
		if (seekBar != null && audioService != null)
		{
			final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean isSameTrack = audioService.currentTrackIndex == trackIndex;
			final boolean isSameFile = isSamePlaylist && isSameTrack;
			if (audioService.hasTrack() && isSameFile) {
				// The bar's max and progress use the service's duration and position values, the
				// same unit as durationSeconds * 1000 in showTrack.
				seekBar.setMax(audioService.getDuration());

				int audioServiceSeekPosition = audioService.getCurrentPosition();
				String audioServiceSeekLabel;
				if (audioServiceSeekPosition > 0)
				{
					seekBar.setProgress(audioServiceSeekPosition);
					audioServiceSeekLabel = TimeFormatter.formatTime(audioServiceSeekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					audioServiceSeekLabel = "0:00";
				}
				setCurrentTimeText(audioServiceSeekLabel);

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				
				// Posted on the seek bar so it runs on the UI thread. progressUpdater then keeps
				// reposting itself while playback continues.
				if (audioService.isPlaying() == true) {
					// Start updating the progress bar every second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				// Load last position from the cache and update the label
				AudioItem item = playlist!=null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int seekPosition = cacheService.getProgress(item.uri);
					String seekLabel;
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						seekLabel = TimeFormatter.formatTime(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						seekLabel = "0:00";
					}
					setCurrentTimeText(seekLabel);
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Dragging seeks the service only when it is on this track. Otherwise the
						// position is just saved, and startPlayback later reads it through
						// getSeekPosition as the SEEK_TO start.
						boolean isSameFile = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
						if (isSameFile) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							// Save the position
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// isSameFile here ignores hasTrack(), so the pause button shows whenever the service
			// is playing this playlist at index trackIndex.
			updateControlButtons(audioService.isPlaying() == true && isSameFile);
		}

	}

	// --------------------------------------------------------------------------------
	private String getCurrentFile() {
		// Returns "" when there is no playlist or no item at trackIndex. Callers compare against
		// it only after rejecting empty strings.
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				url = item.uri;
			}
		}
		return url;
	}

	// --------------------------------------------------------------------------
	private void updateControlButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		ImageButton currentButton;
		currentButton = playButton;

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// A tap anywhere on the buttons area follows the state: pause while playing, play
			// otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener: playClickListener);
		}

		if (currentButton != null)
		{
			// Exactly one of play and pause is visible, for whichever buttons were found.
			currentButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		currentButton = pauseButton;

		if (currentButton != null)
		{
			currentButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	// --------------------------------------------------------------------------
	private static void addMenuItem(ContextMenu menu, final int menuItemId, final int titleId) {
		// Skips ids already in the menu, so repeated calls leave one entry per id. New items go in
		// group 0 with order 0.
		MenuItem currentMenuItem = menu.findItem(menuItemId);
		if (currentMenuItem == null)
		{
			menu.add(0, menuItemId, 0, titleId);
		}
	}

	// --------------------------------------------------------------------------------
	private boolean isCurrentTrackActive() {
		// True only when the service holds this playlist and is on the shown index.
		// isPlaylistActive below drops the index check.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	// --------------------------------------------------------------------------------
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	// --------------------------------------------------------------------------------
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// --------------------------------------------------------------------------------
	private boolean isQueuedOrDownloading(String file) {
		// Without a cache service the status counts as NONE, so the result is false.
		CacheState status = cacheService == null ? CacheState.NONE : cacheService.getStatus(file);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	// ----------------------------------------------------------------------
	private boolean canStartDownload(String file) {

		if (cacheService != null) {
			CacheState status = cacheService.getStatus(file);
			// A download may start from any status except QUEUED, DOWNLOADING, DOWNLOADED and
			// PLAYING, so CANCELLED and ERROR allow a retry. With no cache service it is never
			// allowed.
			return status !=CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
		}
		else {
			return false;
		}
	}

	// --------------------------------------------------------------------------
	private void pausePlayback()
	{

		// Pause & save position
		boolean isSameFile = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;

		// PAUSED is written to the cache before the PAUSE intent is sent, and only when the
		// service is on the shown track.
		if (audioService != null && playlist != null && isSameFile) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	// --------------------------------------------------------------------------------
	private void startPlayback(PlaybackMode playMode) {
		// isValidIndex rejects trackIndex -1 and out-of-range values, so nothing plays without a shown
		// track.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hand the playlist to the service
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent, so TRACK_INDEX is an
				// index into this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Asset and local files play directly from the seek bar position and need no cache
				// service.
				if (item.isAsset() || item.isLocalFile()) {
					// Play the file
					Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					// The seek bar value becomes the start point; it may come from a drag or from
					// a restored cache position.
					final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
					// Save position and status
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}
					setStatusState(CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (item.isLiveStream() || !item.isDownloadable()) {
					// nothing to play
				}
				else {
					if (cacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else {
						// This item is marked as 'not downloaded', but just in case, check if it's actually in the cache.
						if (cacheService.isCached(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
							// Save position and status
							cacheService.setProgress(item.uri, seekPosition);
							// Shows STREAMING if the service is already streaming this same uri,
							// otherwise PLAYING.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(intent);
						}
						else if (playMode == PlaybackMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
							// Save position and status
							cacheService.setProgress(item.uri, seekPosition);
							// Mirrors the cached case: PLAYING if the service already plays a
							// cached copy of this uri, otherwise STREAMING.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(intent);
						}
						else {
							// If it's not already downloaded, start downloading it
							if (canStartDownload(item.uri)) {
								String file = item.uri;
								if (file != null && file.length() > 0) {
									// A download is attempted only when storage is available. It
									// receives a play PendingIntent for this playlist and index
									// with a fresh request code, and a false result from download
									// shows an error toast.
									if (NetworkState.isStorageAvailable()) {

										// Save the current position, in case podcast was playing already
										cacheService.setProgress(item.uri, getSeekPosition());

										// Start download
										if (cacheService.download(file, false, true, Podcast22042.buildPlayIntent(this,
												playlist, trackIndex, item.title, RequestCodes.next())) == false) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}
    
    // --------------------------------------------------------------------------
	private void startAudioService(Intent intent) {
		startService(intent);
		// When not bound, binding with the same intent leads to onServiceConnected, which syncs
		// the UI. When already bound, the UI is synced at once.
		if (audioBound == false) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Set up buttons, progress bar etc.
			syncPlaybackUi();
		}
	}

	
	// -------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the bar only when the service is on the shown track, and reposts only while
			// playing. A pause therefore ends the loop after one last update.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean isSameTrack = audioService.currentTrackIndex == trackIndex;
				final boolean isSameFile = isSamePlaylist && isSameTrack;
				
				if (isSameFile) {
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// -------------------------------------------------------------------------
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) Podcast22042_Episode.this.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// --------------------------------------------------------------------------
	private void updateGotoCurrentItem() {
		boolean currentVisible = (gotoCurrentItem!=null) ? gotoCurrentItem.isVisible() : false;
		if (gotoCurrentItem!=null) {
			// Visible when a bound service holds this playlist, a track is shown, and the
			// playlist's current index differs from it. The menu is rebuilt only when this
			// visibility changes.
			boolean isActiveIntent = audioService != null && trackIndex != -1 && isPlaylistActive() && ( (playlist != null && playlist.getCurrentIndex() == trackIndex)== false);
			if (currentVisible != isActiveIntent) {
				gotoCurrentItem.setVisible(isActiveIntent);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// --------------------------------------------------------------------------------
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Lazy lookup. It returns null if the layout has no seekbar, and callers test for that before
	 * using the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// --------------------------------------------------------------------------------
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	// --------------------------------------------------------------------------------
	private CacheState resolveCacheState(String file, CacheState defaultResult) {
		// Example: a cache reporting DOWNLOADED gives DOWNLOADED, while an unbound cache or NONE
		// gives defaultResult, such as STOPPED.
		final CacheState cacheState = cacheService!=null ? cacheService.getStatus(file) : CacheState.NONE;
		return cacheState != CacheState.NONE ? cacheState : defaultResult;
	}

	// --------------------------------------------------------------------------------
	private void updateStatusFromCache(String cacheFile) {
		// Leaves the label unchanged when the cache is not bound.
		if (cacheService!= null) {
			CacheState status = cacheService.getStatus(cacheFile);
			setStatusState(status);
		}
	}

	// --------------------------------------------------------------------------------
	private void updateCacheMenuItems() {
		// Compares each item's current visibility with the wanted one and rebuilds the menu only
		// when something differs, so progress broadcasts do not rebuild it each time.
		if (cacheService!= null && playlist != null) {
			final String file = getCurrentFile();

			final AudioItem item = playlist.getItem(trackIndex);
			// Show  depending on item
			boolean isRemoteItem = item != null && item.isDownloadable() && cacheService.isCached(file) == false;
			boolean menuChanged = false;

			if (downloadItem != null) {
				if (downloadItem.isVisible() != (isRemoteItem && canStartDownload(file)))
				{
					downloadItem.setVisible(isRemoteItem && canStartDownload(file));
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Here the cancel item tracks only DOWNLOADING; onPrepareOptionsMenu, which the
				// rebuild runs, uses isQueuedOrDownloading.
				if (cancelDownloadItem.isVisible() != (isRemoteItem && cacheService != null && cacheService.getStatus(file) == CacheState.DOWNLOADING))
				{
					cancelDownloadItem.setVisible(isRemoteItem && cacheService != null && cacheService.getStatus(file) == CacheState.DOWNLOADING);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				final boolean showDeleteItem = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile());
				if (deleteItem.isVisible() != showDeleteItem)
				{
					deleteItem.setVisible(showDeleteItem);
					menuChanged = true;
				}
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Without a cache service or playlist, every cache item is hidden, and the menu is
			// rebuilt only if one was visible.
			boolean menuChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				menuChanged = true;
				deleteItem.setVisible(false);
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	// --------------------------------------------------------------------------------
	private int getSeekPosition() {
		// The seek bar is the source of the start position; with no bar it is 0.
		return getSeekBar()!= null ? seekBar.getProgress() : 0;
	}

	// -------------------------------------------------------------------------
	private void restoreCachedProgress(String file) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(file);
			// A stored position of 0 or less leaves the bar and label as they are rather than
			// resetting them.
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			}
		}

	}

	// -------------------------------------------------------------------------
	private void showStatusMessage(String statusText)
	{
		// Writes free text straight to the status label, while setStatusState writes the label for
		// a CacheState.
		if (statusView == null)
		{
			statusView = (TextView)this.findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(statusText);
		}
	}

	// -------------------------------------------------------------------------
	private void stopBlinking() {
		// The null check only matters during construction, because blinker is assigned by its
		// field initializer.
		if (blinker!=null) {
			blinker.stop();
		}
	}
	
	// -------------------------------------------------------------------------
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until currentTimeView has been looked up, which happens the first time
			// setCurrentTimeText runs.
			if (currentTimeView!=null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// -------------------------------------------------------------------------
	private void startBlinking() {
		// Needs currentTimeView to be set. The label is forced visible as blinking starts, so a
		// blink cycle begins from visible.
		if (blinker!=null && currentTimeView!=null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	
	// --------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// --------------------------------------------------------------------------
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// --------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22042_activity_title);
	}

	// --------------------------------------------------------------------------
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// -------------------------------------------------------------------------
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	// -------------------------------------------------------------------------
	@Override
	protected boolean isParentReachable()
	{		
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int titleColor) {
		// A white header (0xffffffff) leaves toolbarColor and the backgrounds unchanged. Any other
		// colour paints the controls bar and the episode header.
		if (headerColor != 0xffffffff) {
			
			toolbarColor = headerColor;

			// Color the controls background
			LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsView!=null) {
				controlsView.setBackgroundColor(toolbarColor);
			}

			// apply the color also to the header area
			final LinearLayout headerView = (LinearLayout)this.findViewById(R.id.episode_header);
			if (headerView!=null) {
				headerView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
		
	}
	private void applyToolbarColor(final int titleColor) {
		// 0xffffffff, which is -1 as an int, means no title colour was given, so the toolbar
		// theme's text colour is used. A theme id of 0 keeps the previous toolbarIconColor.
		if (titleColor == 0xffffffff) {
			// Take the color from the toolbar theme
			int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
			}
		}
		else {
			toolbarIconColor = titleColor;
		}

		// Tint the bottom action bar item 
		ImageView playImageView = (ImageView) this.findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN replaces the icon's colour with toolbarIconColor while keeping the icon's
			// alpha shape.
			playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.time_current);
		if (textView!=null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) this.findViewById(R.id.status_text);
		if (textView!=null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView!=null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) this.findViewById(R.id.track_text);
		if (textView!=null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) this.findViewById(R.id.date_text);
		if (textView!=null) {
			textView.setTextColor(toolbarIconColor);
		}

	}

	// ----------------------------------------------------------------------------
	private void showTrack(int index) {

		// Does nothing if the playlist has no item at index. Otherwise trackIndex is set first, so
		// getCurrentFile and every later helper read the new track.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {

				trackIndex = index;

				final String title = item.title;
				final String description = item.description;
				String date = "";
				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					Date objDate = DateParser.parse(item.pubDate);
					Date currentDate = new Date();
					if (objDate != null)
					{
						// Relative text at minute resolution with abbreviated units and month. An
						// unparsable pubDate is shown as given.
						date = DateUtils.getRelativeTimeSpanString(objDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = item.pubDate;
					}
				}
				TextView textView;
				textView = (TextView)this.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}
				textView = (TextView)this.findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to
					// R.string.x_of_y.
					String trackText = this.getString(R.string.x_of_y,  (trackIndex+1), playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide textView if we don't know what to show?
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView)this.findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide textView if we don't know what to show?
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView)this.findViewById(R.id.description_text);
				if (textView!=null) {
					textView.setText(description==null ? this.getString(R.string.no_description) : description);
				}

				final String artist = "";
				
				final TextView artistHeadingView = (TextView)this.findViewById(R.id.artist_heading);
				final View artistHeaderView = this.findViewById(R.id.artist_line);
				
				textView = (TextView)this.findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistHeaderView != null)
					{
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide artist views if no artist
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistHeaderView != null)
					{
						artistHeaderView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				updateStatusFromCache(item.uri);
				// The thin download bar stays only when the cache reports DOWNLOADING for this
				// uri.
				CacheState statusType = cacheService!=null ? cacheService.getStatus(item.uri) : CacheState.NONE;
				if (statusType != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The cached position is applied after the status. When the player state is
				// Playing, syncPlaybackUi below replaces it with the live position.
				restoreCachedProgress(item.uri);

				// A duration of 0 or less leaves the previous total label and bar max in place.
				if (item.durationSeconds > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));
					if (getSeekBar() != null) {
						// item.durationSeconds is multiplied by 1000 to reach the seek bar's unit. A
						// duration of 90 gives a max of 90000.
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}
				updateGotoCurrentItem();
				updateCacheMenuItems();
				// Same handling as the STATE_CHANGED branch of AudioServiceReceiver, but it reads
				// the service state directly and does not test whether the service is on this
				// track.
				if (audioService != null) {
					updateControlButtons(audioService.isPlaying() == true);
					final PlayerState playerState = audioService.getState();
					if (playerState == PlayerState.Playing) {
						// Unblink & update if playing
						syncPlaybackUi();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
					}
					else if (playerState == PlayerState.Paused) {
						stopBlinking();
						setStatusState(CacheState.PAUSED);
					}
					else if (playerState == PlayerState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					}
					else if (playerState == PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							final AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (cacheService != null==false || true != cacheService.isCached(currentItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// Analytics
				getActivityTitleForAnalytics();
				// The category includes the podcast activity name looked up by podcastId, and the
				// label is the episode title.
				Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
			}
		}

	}

	// ----------------------------------------------------------------------------
	private void setStatusState(final CacheState realStatus) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY blank the label; any other state shows its own text from getLabel.
			if (realStatus == CacheState.STOPPED || realStatus == CacheState.READY)
			{
				statusView.setText("");
			}
			else {
				statusView.setText(realStatus.getLabel(this));
			}
		}

	}
	
}
