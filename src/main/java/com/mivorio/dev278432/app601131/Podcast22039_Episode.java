/*
 * Shows one podcast episode from the shared playlist and drives its playback, streaming, download
 * and cache status. onStart loads the playlist, shows the track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * and unregisters, so the bound references are only set between those two calls. showTrack sets
 * trackIndex and fills the views, and most checks compare the audio service's playlist and
 * currentTrackIndex with this screen's playlist and trackIndex. Commands go through the bound
 * references where they are set, and through startService intents for play, pause and stop and for
 * cache actions while unbound.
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

import java.util.Date;

public class Podcast22039_Episode extends MivorioActivity
{
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Gates the download entries in the context menu and in onPrepareOptionsMenu; being static, it
	 * applies to every instance of this screen.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Set from the binder in audioConnection and cleared on disconnect or in onStop; callers check
	 * it for null, directly or through isPlaylistActive and isPlayingCurrentTrack.
	 */
	private AudioService audioService;
	/**
	 * True only after a connection delivered a live service; while it is set, startAndBindAudio
	 * refreshes the seek bar instead of binding again.
	 */
	private boolean audioBound;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not issue a second
	 * bind while the first connection is still pending.
	 */
	private boolean audioBindStarted;
	/**
	 * Set by cacheConnection even when the binder's reference turns out empty, and cleared on
	 * disconnect or in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Same guard as audioBindStarted, for the cache service binding.
	 */
	private boolean cacheBindStarted;
	/**
	 * Bound cache service; while it is null, callers either fall back to AudioCacheService intents
	 * or skip the action.
	 */
	private AudioCacheService cacheService;
	/**
	 * Obtained in onCreate and used to register the receivers in onStart and unregister them in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only while registered, so onStart registers only the null
	 * ones and onStop nulls them after unregistering.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped on each blinkRunnable run to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the controls and
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Playlist shown here, taken from Podcast22039_PlaylistManager or replaced by the audio
	 * service's instance when isSamePlaylist matches; while it is null nothing can be shown or
	 * played.
	 */
	private Playlist playlist;
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
	 * so every visibility update checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The views below are looked up lazily by the methods that use them; onStop clears statusView
	 * and seekBar so they are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Index of this podcast screen from AppUtils.getActivityIndex; -1 until onCreate resolves it,
	 * and used in the analytics category built by showTrack.
	 */
	int podcastId = -1;

	/**
	 * Playlist index of the shown episode, -1 when none; it is saved under "Track" and compared
	 * with the service's currentTrackIndex to tell whether the service is on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides how a tap on play starts an uncached remote episode: STREAM plays it at once, and
	 * any other mode downloads it with autoplay; onStart reloads it from PodcastPreferences.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Color used to tint the controls; applyThemeColor keeps this initial value when given -1 and
	 * no toolbar_theme attribute resolves.
	 */
	private int themeColor = -536870913;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Tints the play and pause icons and colors the time, status, track and date texts with one
	 * color. A color of -1 means take the text color of the theme named by the toolbar_theme
	 * attribute; if that attribute is missing, the previous themeColor is reused. Each view is
	 * looked up by id and skipped when the layout lacks it.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int id = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, id));
				themeColor = color;
			}
		}
		else
			themeColor = color;

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN keeps the icon's alpha shape and replaces its colors with themeColor.
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(themeColor);

		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(themeColor);

		time = (TextView)findViewById(R.id.time_total);
		if (time != null)
			time.setTextColor(themeColor);

		TextView text = (TextView)findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(themeColor);

		text = (TextView)findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(themeColor);
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// On connect this decides whose playlist wins, the screen's or the service's, then syncs
		// seek bar, menu and blinker with the service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; if it has already been cleared, the
			// screen stays unbound.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;

			audioBound = true;

			// Runs before the playlist checks, so with no playlist yet it only zeroes the bar,
			// installs the seek listener and shows the play button.
			refreshSeekBar();

			// With no playlist of its own, the screen adopts the service's playlist only for
			// player type 2 and only if the playlist's id starts with this class name and "/" or
			// the class name contains the playlist's name; the service's current index is then
			// shown.
			if (playlist == null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String name = Podcast22039_Episode.this.getClass().getName();
						if ((p.id != null && p.id.startsWith(name + "/")) || name.contains(p.name))
						{
							playlist = p;

							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
			else
			{
				// With a playlist of its own, the screen hands it to the service when the service
				// has none, adopts the service's instance when isSamePlaylist matches so index and
				// state are shared, and otherwise replaces the service's playlist only while that
				// one is not preparing, playing or paused, so playback already in progress is left
				// running.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(p))
				{
					playlist = p;
				}
				else if (p.playerState != AudioService.PlayerState.Preparing &&
				         p.playerState != AudioService.PlayerState.Playing &&
				         p.playerState != AudioService.PlayerState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Menu visibility depends on the service and playlist resolved just above.
				supportInvalidateOptionsMenu();

				// When the playlist's current index is the shown episode and the service is paused
				// on that same track, the blinker is stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if (item.isSameTrack(serviceItem))
								stopBlinking();
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears the reference so every check sees the service as gone.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Loads the cache files, then shows the episode's cache status and, unless the service is
		// playing it, its saved position.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// The shared cache file is merged first and this podcast's file is made current
				// afterwards; onStart repeats the same two calls in this order when already bound.
				cacheService.loadAndMerge("audio_cache.dat");
				cacheService.setCurrent("Podcast22039_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						// If the service is already on this episode, refreshSeekBar shows its live
						// position, so the saved position is restored only otherwise.
						boolean matchingTrack = false;
						if (audioService != null)
						{
							Playlist p = audioService.getPlaylist();
							if (playlist.isSamePlaylist(p) && audioService.currentTrackIndex == trackIndex)
								matchingTrack = true;
						}

						if (!matchingTrack)
							restoreSavedProgress(item.uri);
					}

					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Prefers the cache service's status for the uri and falls back to defaultState when unbound
	 * or when that status is NONE. For example DOWNLOADED stays DOWNLOADED, while NONE with a
	 * default of PLAYING gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(uri);
		if (state == CacheItem.CacheState.NONE)
			state = defaultState;

		return state;
	}

	/**
	 * Shows the pause button while playing and the play button otherwise, and points the buttons
	 * container's click at the matching action, so tapping anywhere in it pauses while playing and
	 * plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			if (isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Fills the seek bar from one of two sources: the service's live position and duration when it
	 * is on this episode, or the position saved in the cache otherwise. It does nothing while the
	 * audio service is unbound. Each call looks the bar up again, installs a fresh change listener
	 * and resets the play and pause buttons.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				// Same-episode test used throughout: the service holds the same playlist and its
				// currentTrackIndex equals trackIndex.
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

				if (audioService.hasTrack() && isSameTrack)
				{
					// The service's duration becomes the maximum here; when the service is
					// elsewhere, showTrack sets the maximum from durationSeconds times 1000.
					seekBar.setMax(audioService.getDuration());

					int pos = audioService.getCurrentPosition();
					String timeText = "";
					// A zero or negative position shows as "0:00" without calling the formatter.
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.formatTime(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTime(timeText);

					String total = "0:00";
					int duration = audioService.getDuration();
					if (duration > 0)
						total = TimeFormatter.formatTime(duration);
					setTotalTime(total);

					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater chain only while playing; a
						// paused position does not move.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Not on this episode: the bar shows the saved position from the cache, or
					// zero when the cache is unbound or no item exists, and the maximum stays as
					// showTrack set it.
					AudioItem item = null;
					if (playlist != null)
						item = playlist.getItem(trackIndex);

					if (cacheService != null && item != null)
					{
						int pos = cacheService.getProgress(item.uri);
						String timeText = "";
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							timeText = TimeFormatter.formatTime(pos);
						}
						else
						{
							seekBar.setProgress(0);
							timeText = "0:00";
						}

						setCurrentTime(timeText);
					}
					else
						seekBar.setProgress(0);
				}
				// The listener acts only while the audio service is bound. A drag seeks the
				// service only when it is on this episode, but always updates the time label and
				// the cache progress, so a later start sends this position as SEEK_TO.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

							if (isSameTrack)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (cacheService != null)
								cacheService.setProgress(getCurrentUri(), progress);
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Pause shows only when the service is playing this episode.
				boolean isPlaying = audioService.isPlaying() && isSameTrack;
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Zeroes the seek bar and time label without touching the service or the saved progress.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Inflates the controls into the music_controls stub, wires play and pause, registers
	 * long-press menus and loads the banner; the playlist and track are shown later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast22039_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			// A stub that yields no view is hidden.
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// The play and pause buttons and their container all open the context menu built in
		// onCreateContextMenu on a long press.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22039");

		if (savedInstanceState != null)
		{
			// A restored index is shown by onStart, which loads the shared playlist and calls
			// showTrack when trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast22039_PlaylistManager.getSharedPlaylist();
				showTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent candidates come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Pauses only when the service is on this episode: it marks the uri PAUSED in the cache and
	 * sends the PAUSE action through startService rather than calling the bound service; otherwise
	 * it does nothing.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
			if (isSamePlaylist && isSameTrack)
			{
				if (cacheService != null)
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

				Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Click handler for play: starts playback in the preferred playMode and logs a "Play" event in
	 * the "Podcast Episode" category.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			startPlayback(playMode);

			String category = "Podcast Episode";
			Podcast22039_Episode.this.getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory(category, "Play", "Podcast22039");
		}
	}

	/**
	 * Click handler for pause; pausePlayback ignores the tap when the service is on another
	 * episode.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Single instances, used by onCreate and by updatePlayPauseButtons when it swaps the
	 * container's listener.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22039_activity_title);
	}

	/**
	 * Adds an entry only when its id is not already in the menu, so each id appears once. Ids 11
	 * to 19 are this screen's own and are handled in onContextItemSelected.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleRes);
	}

	/**
	 * Builds the long-press menu only when the cache service is bound and a playlist exists.
	 * Episodes that are downloadable and not yet cached get download, cancel, stream, pause and
	 * stop entries; all others get play, pause and stop. Rewind and delete depend on the seek
	 * position and the cache state in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			// An item counts as downloadable here only while it is not yet cached.
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable())
				isDownloadable = !cacheService.isCached(getCurrentUri());

			if (isDownloadable)
			{
				// Download entries need downloads enabled and a status that canDownload allows.
				if (downloadsEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isDownloadInProgress(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered only when the cache status is none of the five listed
				// states, for example after a cancel or an error.
				boolean canStream = false;
				if (cacheService != null)
				{
					CacheItem.CacheState state = cacheService.getStatus(getCurrentUri());
					if (state != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED)
					{
						canStream = true;
					}
				}

				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// isPlayingCurrentTrack is true only with a bound service, so the service is
				// dereferenced only after that check passes.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				// With no audio service, isPlayingCurrentTrack is false, so the first test
				// short-circuits and Play is always offered without touching the service.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind appears once the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete appears whenever the current uri is cached.
			if (cacheService.isCached(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the long-press entries. Entries that break out of the switch (play, stream, and
	 * download-and-play with a valid item) end by logging a "Play" analytics event; entries that
	 * return early log nothing. Unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
		case 15:
			startPlayback(playMode);
			break;

		case 16:
			// Pause, stop and rewind first check that the service holds this playlist; pause also
			// needs it to be on this episode.
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;

		case 17:
			if (isPlaylistActive())
				stopPlayback();
			return true;

		case 18:
			if (isPlaylistActive())
				seekToBeginning();
			return true;

		case 14:
			startPlayback(PlaybackMode.STREAM);
			break;

		// Download-and-play passes a pending intent from Podcast22039.createPlayPendingIntent for
		// this playlist and track as the autoplay intent, with a fresh request code as
		// notification id. Unbound, the same request goes to AudioCacheService as a DOWNLOAD
		// action with AUTOPLAY extras.
		case 11:
			if (playlist != null)
			{
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null)
				{
					int notificationId = RequestCodes.next();
					String title = playlistItem.title;

					PendingIntent autoplayIntent = Podcast22039.createPlayPendingIntent(this, playlist, trackIndex, title, notificationId);
					if (cacheService != null)
						cacheService.download(getCurrentUri(), false, true, autoplayIntent);
					else
					{
						intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					break;
				}
			}

			// Without a playlist or an item at trackIndex, this case returns without logging.
			return true;

		// Plain download without autoplay; unbound, it uses the DOWNLOAD action with AUTOPLAY set
		// to false.
		case 12:
			if (cacheService != null)
				cacheService.download(getCurrentUri(), false);
			else
			{
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;

		case 13:
			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUri());
			return true;

		case 19:
			// Delete works on the bound service or through the DELETE action intent.
			if (cacheService != null)
				cacheService.deleteCache(getCurrentUri());
			else
			{
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		String category = "Podcast Episode";

		Podcast22039_Episode.this.getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory(category, "Play", "Podcast22039");

		return true;
	}

	/**
	 * True for a QUEUED or DOWNLOADING status; false while the cache service is unbound.
	 */
	private boolean isDownloadInProgress(String uri)
	{
		boolean result = false;

		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				result = true;
		}

		return result;
	}

	/**
	 * A new download is refused while unbound and when the status is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; any other status allows it.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheState state = cacheService.getStatus(uri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED)
			return false;
		if (state == CacheItem.CacheState.PLAYING)
			return false;

		return true;
	}

	/**
	 * True when the service holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				result = true;
		}

		return result;
	}

	/**
	 * Adds the track test to isPlaylistActive; it says nothing about whether audio is actually
	 * playing.
	 */
	private boolean isPlayingCurrentTrack()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				if (audioService.currentTrackIndex == trackIndex)
					result = true;
		}

		return result;
	}

	/**
	 * Compares a path with the shown episode's uri; a null or empty path is rejected first, so it
	 * cannot match the empty uri getCurrentUri returns when nothing is shown.
	 */
	private boolean isCurrentFile(String path)
	{
		boolean result = false;
		if (path != null && path.length() > 0)
		{
			if (path.equals(getCurrentUri()))
				result = true;
		}

		return result;
	}


	/**
	 * Starts the shown episode. Local files, assets and cached remote episodes play at once;
	 * uncached ones stream in STREAM mode or are otherwise downloaded with autoplay. Live streams
	 * and non-downloadable remote items are ignored, and an unbound cache service gives an error
	 * toast for remote items. Each play request carries the track index, player type 2 and the
	 * seek bar position as SEEK_TO, which is also saved as cache progress: a bar at 90000 sends
	 * and saves 90000.
	 */
	private void startPlayback(PlaybackMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service gets this playlist and autoplay before the start intent is sent, so the
			// index in the intent refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;

			if (item.isLocalFile() || item.isAsset())
			{
				Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

				int pos = getSeekPosition();
				intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", pos);
				if (cacheService != null)
					cacheService.setProgress(item.uri, pos);

				// The status label is set before the service confirms; later state broadcasts
				// replace it.
				showStatus(CacheItem.CacheState.PLAYING);

				startAndBindAudio(intent);
			}
			else
			{
				if (item.isLiveStream() || !item.isDownloadable())
					return;

				if (cacheService == null)
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					if (cacheService.isCached(item.uri))
					{
						Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

						int pos = getSeekPosition();
						intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", pos);
						cacheService.setProgress(item.uri, pos);

						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						// A cached episode the service is already streaming keeps the STREAMING
						// label instead of PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
						{
							if (audioService.isStreaming())
								state = CacheItem.CacheState.STREAMING;
						}

						showStatus(state);

						startAndBindAudio(intent);
					}
					else
					{
						if (mode == PlaybackMode.STREAM)
						{
							Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

							int pos = getSeekPosition();
							intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", pos);
							cacheService.setProgress(item.uri, pos);

							CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
							// Conversely, a stream request for a file the service is already
							// playing from cache shows PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
							{
								if (audioService.isPlayingCachedFile())
									state = CacheItem.CacheState.PLAYING;
							}

							showStatus(state);

							startAndBindAudio(intent);
						}
						else
						{
							// Download mode: the seek position is saved before the download
							// starts, as in the play paths.
							if (canDownload(item.uri))
							{
								String uri = item.uri;
								if (uri != null && uri.length() > 0)
								{
									// Without external storage no download starts and a toast
									// explains it; a false return from download shows a different
									// toast.
									if (NetworkState.isStorageAvailable())
									{
										cacheService.setProgress(item.uri, getSeekPosition());
										if (!cacheService.download(uri, false, true, Podcast22039.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The service is started before binding so it keeps running after this screen unbinds in
	 * onStop. When already bound, no connection callback will come, so the seek bar is refreshed
	 * here instead.
	 */
	private void startAndBindAudio(Intent intent)
	{
		startService(intent);

		if (!audioBound)
		{
			audioBindStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshSeekBar();
	}

	/**
	 * The text setters find their view once and skip silently when the layout lacks it.
	 */
	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * Reads the bar position, or 0 when the layout has no seek bar; getSeekBar also stores the bar
	 * in the field read next.
	 */
	private int getSeekPosition()
	{
		int pos = 0;

		if (getSeekBar() != null)
			pos = seekBar.getProgress();

		return pos;
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setStatusText(String text)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(text);
	}

	/**
	 * STOPPED and READY clear the status line; any other state shows its own label.
	 */
	private void showStatus(CacheItem.CacheState state)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(state.getLabel(this));
			}
		}
	}

	private void updateCacheStatus(String uri)
	{
		if (cacheService != null)
			showStatus(cacheService.getStatus(uri));
	}

	/**
	 * Shows the download bar while progress is below max and hides it when they meet, so 40 of 100
	 * is shown and 100 of 100 is hidden.
	 */
	private void updateDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			if (progress < max)
				downloadProgress.setVisibility(View.VISIBLE);
			else
				downloadProgress.setVisibility(View.GONE);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Uri of the item at trackIndex, or an empty string when there is no playlist or item; the
	 * receivers match broadcast uris against it.
	 */
	private String getCurrentUri()
	{
		String uri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				uri = item.uri;
			}
		}

		return uri;
	}

	/**
	 * Only a positive saved position moves the bar, so a zero or missing entry leaves the bar as
	 * it was.
	 */
	private void restoreSavedProgress(String uri)
	{
		if (cacheService != null)
		{
			int pos = cacheService.getProgress(uri);
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
			}
		}
	}

	/**
	 * Requires the service to hold this playlist. It seeks the service to zero, clears the saved
	 * progress of the playlist's current item, and zeroes the bar only when the service is on the
	 * shown episode.
	 */
	private void seekToBeginning()
	{
		if (isPlaylistActive())
		{
			audioService.seekTo(0);

			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getCurrentItem();
				if (item != null)
					cacheService.setProgress(item.uri, 0);
			}

			if (getSeekBar() != null && isPlayingCurrentTrack())
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * STOP goes through startService like pause; callers check isPlaylistActive first.
	 */
	private void stopPlayback()
	{
		Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Stores the index that onCreate reads back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		savedState.putInt("Track", trackIndex);
	}

	/**
	 * Shows the go-to-current-track item when the service holds this playlist and its current
	 * index differs from the shown one, for example showing 3 while 5 plays. The menu is
	 * invalidated only when the visibility actually changes.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean visible = false;
			if (audioService != null && trackIndex != -1)
			{
				if (isPlaylistActive())
				{
					int currentIndex = -1;
					if (playlist != null)
						currentIndex = playlist.getCurrentIndex();

					if (currentIndex != trackIndex)
						visible = true;
				}
			}
			if (isVisible != visible)
			{
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Updates the bar and time once a second from the service while it is on this episode. Paused
	 * playback gets one last update and the chain stops; onStop clears seekBar, so a pending run
	 * after that does nothing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

					if (isSameTrack)
					{
						int pos = audioService.getCurrentPosition();
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatTime(pos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Only playing reschedules, so the chain ends on pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handles download progress, cancel and error broadcasts for the shown uri; broadcasts for
	 * other uris are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						long pos = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
						// With a known total the text shows the part received out of the total and
						// the bar fills; a total of zero shows only the bytes received.
						if (total > 0)
						{
							String progressText = TimeFormatter.formatProgress(context, pos, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(progressText);
							updateDownloadProgress(TimeFormatter.toProgressValue(pos), TimeFormatter.toProgressValue(total));
						}
						else
						{
							String progressText = TimeFormatter.formatSize(context, pos, context.getString(R.string.downloading_x_bytesize));
							setStatusText(progressText);
						}
						// Menu visibility depends on the download status, so it is recomputed on
						// each progress update.
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						showStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// A non-empty message from the broadcast replaces the generic error label.
						String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
						if (errorMessage == null || errorMessage.length() == 0)
							showStatus(CacheItem.CacheState.ERROR);
						else
							setStatusText(context.getString(R.string.error_message, errorMessage));
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles cache events for the shown uri by refreshing the status text, the download bar and
	 * the menus.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				String str = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				if (str != null)
				{
					// Only the two cache files this screen loads trigger a menu update.
					if (str.equals("audio_cache.dat") || str.equals("Podcast22039_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
						updateMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Finished and already-cached downloads hide the bar and record DOWNLOADED, with
				// the live position when the service is on this episode.
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheItem.CacheState.DOWNLOADED);

						recordCacheState(uri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// The deleted text stays for 4500 ms, then the runnable replaces it with
						// the playing, paused or cache status and refreshes the menus.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							Runnable r = new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showStatus(CacheItem.CacheState.PAUSED);
										else if (cacheService != null)
											showStatus(cacheService.getStatus(getCurrentUri()));
									}
									else if (cacheService != null)
										showStatus(cacheService.getStatus(getCurrentUri()));

									updateMenuItems();
								}
							};
							handler.postDelayed(r, 4500);
						}

						Toast.makeText(Podcast22039_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						showStatus(CacheItem.CacheState.CANCELLED);

						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
						if (errorMessage == null || errorMessage.length() == 0)
							showStatus(CacheItem.CacheState.ERROR);
						else
							setStatusText(context.getString(R.string.error_message, errorMessage));

						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
						if (stateName != null)
						{
							// The STATUS extra must be an exact CacheState constant name, since
							// valueOf throws IllegalArgumentException for any other string.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
							showStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Stores a cache state for a uri, together with the live position when the service is on this
	 * episode.
	 */
	private void recordCacheState(String uri, CacheItem.CacheState state)
	{
		if (uri == null || cacheService == null || playlist == null)
			return;

		int pos = -1;
		if (isPlayingCurrentTrack())
			pos = audioService.getCurrentPosition();

		// A position of -1 means the audio service is not on this track. The state is then
		// recorded without a position.
		if (pos != -1)
			cacheService.setProgress(uri, pos, state);
		else
			cacheService.setStatus(uri, state);
	}

	/**
	 * Mirrors audio service broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				// A state change applies only to player type 2 on the shown episode: the
				// playlist's current index must be trackIndex and the broadcast item must be the
				// same track. Any other state change means this episode is not playing, so the bar
				// resets, the play button shows and the blinker starts.
				if (type == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameTrack(playlist.getCurrentItem()))
				{
					// STATE must name a PlayerState constant, since valueOf throws for any other
					// string.
					applyPlayerState(AudioService.PlayerState.valueOf(playerState));
					if (AudioService.PlayerState.valueOf(playerState) == AudioService.PlayerState.Playing)
						updateGotoMenuItem();
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				String path = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				// Position updates for the shown uri move the bar and are saved as cache progress,
				// which restoreSavedProgress reads when the episode is shown again.
				if (isCurrentFile(path))
				{
					int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					if (cacheService != null)
						cacheService.setProgress(path, position);
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen.
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
				// When the service moves to another track of this playlist, the screen follows it.
				if (index != trackIndex && isPlaylistActive())
					showTrack(index);
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				// Errors change the status only while the audio service is bound.
				if (audioService != null)
					showStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * Applies a player state to the controls with the same per-state steps as showTrack. Playing
	 * refreshes the bar and shows the cache status or PLAYING; Stopped resets the bar and shows
	 * the cache status or STOPPED, which showStatus renders as empty; Paused stops the blinker;
	 * Preparing shows buffering only for downloadable items not in the cache.
	 */
	private void applyPlayerState(AudioService.PlayerState state)
	{
		updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

		if (state == AudioService.PlayerState.Playing)
		{
			refreshSeekBar();
			startBlinking();

			CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
			showStatus(cacheState);
		}
		else if (state == AudioService.PlayerState.Stopped)
		{
			resetSeekBar();
			startBlinking();

			CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
			showStatus(cacheState);
		}
		else if (state == AudioService.PlayerState.Paused)
		{
			stopBlinking();

			showStatus(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlayerState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable())
				{
					boolean isCached = false;

					if (cacheService != null)
						isCached = cacheService.isCached(item.uri);

					if (!isCached)
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete visibility and invalidates the menu only if one
	 * of them changed, so progress broadcasts do not redraw the menu each time. Without a bound
	 * cache service or a playlist all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable())
				isDownloadable = !cacheService.isCached(uri);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = (isDownloadable && canDownload(uri));
				if (visible != shouldShow)
				{
					changed = true;
					downloadItem.setVisible(shouldShow);
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel shows only while the status is DOWNLOADING.
				boolean shouldShow = (isDownloadable && (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
				if (visible != shouldShow)
				{
					changed = true;
					cancelDownloadItem.setVisible(shouldShow);
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// Delete tests the item's downloadable flag directly, since isDownloadable above
				// is false for cached items.
				boolean shouldShow = (item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
				if (visible != shouldShow)
				{
					changed = true;
					deleteItem.setVisible(shouldShow);
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				changed = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				changed = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				changed = true;
				deleteItem.setVisible(false);
			}
		}

		if (changed)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Runs on every invalidation and sets the final visibility: go-to shows when the service holds
	 * this playlist and its current index is neither -1 nor trackIndex; download, cancel and
	 * delete follow the same tests as updateMenuItems, but are gated by downloadsEnabled and
	 * cancel also shows for QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}

		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable())
				isDownloadable = !cacheService.isCached(uri);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(uri));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isDownloadInProgress(uri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share sends text/plain built as title, then artist, album and date in parentheses, then the
	 * uri, wrapped in listening_to and leaving out empty parts. For example title "Episode 5",
	 * artist "Host", album "Show" and an unparsable date give "Episode 5 (Host, Show) " followed
	 * by the uri. Without a playlist the screen title is shared.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
		case R.id.share:
			String description = "";
			String activityTitle = getTitle().toString();

			if (playlist != null)
			{
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null)
				{
					String title = track.title;
					String artist = track.author;
					String album = track.album;
					String date = track.pubDate;

					boolean hasArtist = false;
					boolean hasAlbum = false;
					boolean hasDate = false;

					if (artist != null && artist.length() > 0)
						hasArtist = true;
					if (album != null && album.length() > 0)
						hasAlbum = true;
					if (date != null && date.length() > 0)
						hasDate = true;

					if (hasArtist || hasAlbum || hasDate)
					{
						String infoText = title;
						infoText += " (";
						if (hasArtist)
						{
							infoText += artist;
							if (hasAlbum)
								infoText += ", " + album;
							if (hasDate)
							{
								// A date is added only when DateParser can parse it, formatted as
								// an abbreviated date.
								Date d = DateParser.parse(date);
								if (d != null)
									infoText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasAlbum)
						{
							infoText += album;
							if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									infoText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasDate)
						{
							Date d = DateParser.parse(date);
							if (d != null)
								infoText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						infoText += ")";

						title = infoText;
					}
					description = title + " ";
					description += track.uri;
				}
				activityTitle = description;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
			startActivity(intent);
			return true;

		case R.id.stop:
			if (isPlaylistActive())
				stopPlayback();
			return true;

		case R.id.rewind:
			if (isPlaylistActive())
				seekToBeginning();
			return true;

		case R.id.download:
			if (cacheService != null)
				cacheService.download(getCurrentUri(), false);
			else
			{
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentUri());
			return true;

		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteCache(getCurrentUri());
			else
			{
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;

		// Jumps to the playlist's current index, or shows no_current_track when it has none and
		// error_no_playlist when there is no playlist.
		case R.id.goto_current_track:
			{
				int currentIndex = -1;
				String errorMessage = null;
				if (playlist != null)
				{
					currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
						errorMessage = getString(R.string.no_current_track);
				}
				else if (errorMessage == null)
					errorMessage = getString(R.string.error_no_playlist);

				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Captures the items that other methods show or hide, then either removes share or pins it
		// to the action bar with its icon.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (!shareEnabled)
			menu.removeItem(R.id.share);
		else
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the banner into the same layout that onCreate uses.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Makes index the shown episode and fills title, position, date, description, cache status,
	 * saved position and duration, then syncs the controls with the service's state and logs a
	 * "Show Track" event. An index with no item leaves everything unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String date = "";
		// A parsable date shows relative to now at minute resolution, abbreviated; an unparsable
		// one shows as given.
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			Date d = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (d != null)
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.pubDate;
		}

		TextView tv = (TextView)findViewById(R.id.title_text);
		if (tv != null)
			tv.setText(title);

		tv = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			int count = playlist.size();
			// Shown 1-based, so index 0 in a list of 12 reads with 1 and 12.
			String trackStr = getString(R.string.x_of_y, trackIndex + 1, count);
			if (tv != null)
			{
				tv.setText(trackStr);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (tv != null)
			{
				tv.setText(date);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (tv != null)
				tv.setVisibility(View.GONE);
		}

		tv = (TextView)findViewById(R.id.description_text);
		if (tv != null)
			tv.setText(description != null ? description : getString(R.string.no_description));

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistBar = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		String artist = "";

		if (artist != null && artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistBar != null)
				artistBar.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistBar != null)
				artistBar.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		updateCacheStatus(item.uri);
		String uri = item.uri;
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(uri);
		// The download bar stays only while this uri is DOWNLOADING, so a bar left from another
		// episode is hidden.
		if (state != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		restoreSavedProgress(item.uri);

		// The duration in seconds sets the total time and the bar maximum in thousandths, so 1800
		// seconds gives a maximum of 1800000; a duration of zero keeps the previous maximum.
		if (item.durationSeconds > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
			if (getSeekBar() != null)
				seekBar.setMax(item.durationSeconds * 1000);
		}

		updateGotoMenuItem();
		updateMenuItems();

		// Same per-state steps as applyPlayerState, except that the buttons follow isPlaying
		// directly.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlayerState playerState = audioService.getState();
			if (playerState == AudioService.PlayerState.Playing)
			{
				refreshSeekBar();
				startBlinking();
				
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
				showStatus(cacheState);
			}
			else if (playerState == AudioService.PlayerState.Stopped)
			{
				resetSeekBar();
				startBlinking();
				
				CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);				
				showStatus(cacheState);
			}
			else if (playerState == AudioService.PlayerState.Paused)
			{
				stopBlinking();

				showStatus(CacheItem.CacheState.PAUSED);
			}
			else if (playerState == AudioService.PlayerState.Preparing)
			{
				startBlinking();

				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isDownloadable())
					{
						boolean isCached = false;

						if (cacheService != null)
							isCached = cacheService.isCached(playlistItem.uri);

						if (!isCached)
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		// The analytics category names this podcast screen through podcastId.
		String pageCategory = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
		String pageAction = "Show Track";
		Analytics.trackEventWithCategory(pageCategory, pageAction, title);
	}

	/**
	 * Loads the shared playlist when none is set, shows the restored or requested track, reads the
	 * play mode, binds both services, registers the receivers and refreshes the seek bar. That
	 * refresh does nothing until the audio connection arrives, and the connection refreshes the
	 * bar again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast22039_PlaylistManager.getSharedPlaylist();
		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here with BIND_AUTO_CREATE; it is started when a play,
		// pause or stop intent is sent.
		if (!audioBound && !audioBindStarted)
		{
			audioBindStarted = true;

			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindStarted)
		{
			cacheBindStarted = true;

			// The cache service is started before it is bound with BIND_IMPORTANT, so it keeps
			// running after onStop unbinds.
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound: the cache files are reloaded in the same order as in the connection.
			if (cacheService != null)
			{
				cacheService.loadAndMerge("audio_cache.dat");
				cacheService.setCurrent("Podcast22039_cache.dat");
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
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (fileDownloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null)
				broadcastManager.registerReceiver(fileDownloadReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Runs after the bindings and receivers are set up, so with a service already bound the
		// bar shows its state at once.
		refreshSeekBar();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new request replaces the playlist with the shared one when available and shows its
		// TRACK_INDEX; -1 keeps the current episode.
		if (intent != null)
		{
			setIntent(intent);
			Playlist p = Podcast22039_PlaylistManager.getSharedPlaylist();
			if (p != null)
				playlist = p;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Asks for the cache save while the bound reference is still set, then unbinds and clears
		// both bindings, unregisters the receivers and drops statusView and seekBar, so the next
		// onStart binds, registers and looks the views up again.
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindStarted = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	/**
	 * Starts the blinker only once currentTimeView has been looked up, and makes the time view
	 * visible.
	 */
	private void startBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}

	@Override
	public void onBackPressed()
	{
		// Finishes the screen before the base class handles the back press.
		finish();

		super.onBackPressed();
	}

	// Toggles the current time view on each blinker tick.
	private Runnable blinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	/**
	 * Field initializers run in declaration order, so blinkRunnable already exists when this
	 * Blinker is constructed.
	 */
	private Blinker blinker = new Blinker(blinkRunnable);

	/**
	 * A swatch of -1 leaves the backgrounds unchanged; the themeColor parameter, which shadows the
	 * field, goes to applyThemeColor, where -1 again means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);

			controls = (LinearLayout)findViewById(R.id.episode_header);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(themeColor);
	}
}
