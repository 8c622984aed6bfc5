/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart takes the playlist, loads the chosen track
 * index into the views, binds the audio playback service, starts and binds the audio cache
 * service, and registers three local broadcast receivers. onStop saves the cache, unbinds both
 * services and unregisters the receivers, so every start is paired with a stop. User actions go to
 * the bound services directly or, when a service is not connected, as service intents. The
 * services answer through broadcasts, which the receivers filter by the shown file or track and
 * turn into status text, seek bar position and menu visibility; the playlist and trackIndex fields
 * decide which item all of this refers to.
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

import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.util.Date;

public class Podcast22043_Episode extends MivorioActivity
{
	/**
	 * Read only by onPrepareOptionsMenu, where false hides the download, cancel and delete items,
	 * and by onCreateContextMenu, where false drops the two download entries.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Stays -1 until onCreate looks up this activity's index; loadTrack uses it to build the
	 * analytics event category.
	 */
	int analyticsId = -1;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The playlist whose item is shown. It comes from Podcast22043_PlaylistManager, or from the
	 * audio service when the service already holds a playlist owned by this activity.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded yet. Any other value is an index into playlist; it is saved
	 * under "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * Nothing in this class sets it to false, so onCreateOptionsMenu always takes the branch that
	 * keeps the share item.
	 */
	private boolean showShareItem = true;
	/**
	 * Holds the last swatch colour other than opaque white received in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * True from the connection callback until disconnect or onStop.
	 */
	private boolean cacheBound;
	/**
	 * Set when onStart starts and binds the cache service, so a second onStart before the
	 * connection arrives does not bind twice; onStop clears it.
	 */
	private boolean cacheStarted;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * True only after onServiceConnected obtained a live service; false after disconnect or
	 * onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set when a bind has been requested, so onStart does not bind again while the connection is
	 * pending; onStop clears it.
	 */
	private boolean serviceBinding;

	/**
	 * Replaced on every onStart by the preference from PodcastPreferences; the stream context item
	 * ignores it and always streams.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private TextView currentTimeView;
	/**
	 * Toggled by every run of timeBlinker, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible;
	/**
	 * Posts the delayed status restore after a cached file has been deleted.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Alpha 0xDF over white until applyToolbarColor replaces it with a theme or swatch colour.
	 */
	private int textColor = 0xDFFFFFFF;

	/**
	 * A single instance of each listener is kept so updatePlayPauseButtons can point the buttons
	 * area at one or the other.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private View buttonsView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * The menu item fields are null until onCreateOptionsMenu runs, so every user checks them
	 * first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily on first use by hideDownloadProgress or updateDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Set in onCreate, before onStart registers the receivers on it and onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Delegates to pausePlayback, which does nothing unless the service is on this screen's
	 * playlist and track.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Plays with the preferred mode and records a play event; the call to
	 * getActivityTitleForAnalytics has no effect on the event.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22043");
		}
	}

	/**
	 * Each run flips the current time view between visible and invisible, which makes the time
	 * blink while playback is paused. startTimeBlink and stopTimeBlink start and stop the runs.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// onCreate also loads a banner into the same layout; this call repeats it once the delayed
		// ad load fires.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22043_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		if(intent != null)
		{
			// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
			// see the new TRACK_INDEX.
			setIntent(intent);
			Playlist playlist = Podcast22043_PlaylistManager.getCurrentPlaylist();
			// The playlist is only replaced when the manager has one, so a null result keeps the
			// playlist already shown.
			if(playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX keeps the track already on screen.
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so onPrepareOptionsMenu, updateCacheMenuItems and
		// updateGoToTrackItem can show or hide the items later without the menu.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is shown it is pinned to the action bar with the share icon; otherwise the
		// item is removed from the inflated menu.
		if(showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Recomputed every time the menu is prepared. Go-to-track shows only when the service
		// holds this playlist, the playlist has a current index and that index differs from the
		// shown one. Example: service on index 3 and screen on index 5 makes it visible; on index
		// 3 it is hidden.
		if(goToTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}
		// Download shows for a downloadable, uncached item whose cache state is not QUEUED,
		// DOWNLOADING, DOWNLOADED or PLAYING. Cancel shows for such an item while it is QUEUED or
		// DOWNLOADING, and delete shows when the file is cached. Without the cache service or a
		// playlist all three are hidden.
		if(downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadableFileAvailable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(filename);
			if(downloadItem != null)
				downloadItem.setVisible(isDownloadableFileAvailable && isDownloadable(filename));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadableFileAvailable && isQueuedOrDownloading(filename));
			if(deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFileName()));
		}
		else
		{
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.rewind:
				// Only acts when the service holds this playlist. The service is rewound, the
				// saved progress of the playlist's current item (the one the service plays) is
				// reset, and the seek bar is reset only when that item is also the shown track.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if(getSeekBar() != null)
					{
						if(isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case R.id.stop:
				// Sent as a STOP intent to AudioService rather than through the binder.
				if(isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.goto_current_track:
				// Shows the playlist's current item, or a toast when there is no playlist or no
				// current index.
				if(playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if(index != -1)
					{
						loadTrack(index);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.download:
				// With the service bound the binder is used; otherwise a DOWNLOAD intent carries
				// the file uri with AUTOPLAY false.
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileName(), false);
				}
				else
				{
					// Fall back if the AudioCacheService isn't connected by issuing an Intent
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel has no intent fallback, so it does nothing while the cache service is not
				// bound.
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;

			case R.id.delete:
				// With the service bound the binder is used; otherwise a DELETE intent carries the
				// file uri.
				if(audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFileName());
				}
				else
				{
					// Fall back if the AudioCacheService isn't connected by issuing an Intent
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
					startService(downloadIntent);
				}
				return true;

			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;

			case R.id.share:
				// With a playlist and an item the text is "title (artist, album, date) uri", with
				// absent parts left out. Example: title "Ep 1", artist "A", no album and a
				// parsable date give "Ep 1 (A, <short date>) uri". The activity title is used only
				// when there is no playlist.
				String message = "";
				String trackStr = getTitle().toString();
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					if(audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String datePublished = audioItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = datePublished != null && datePublished.length() > 0;
						if(hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if(hasArtist)
							{
								title += artist;
								if(hasAlbum)
									title += ", " + album;
								if(hasDate)
								{
									// An unparsable date is left out of the text rather than shown
									// raw.
									Date dateObj = DateParser.parse(datePublished);
									if(dateObj != null)
										title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}

							}
							else if(hasAlbum)
							{
								title += album;
								if(hasDate)
								{
									Date dateObj = DateParser.parse(datePublished);
									if(dateObj != null)
										title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(hasDate) {
								Date dateObj = DateParser.parse(datePublished);
								if(dateObj != null) {
									title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						message = title + " " + audioItem.uri;
					}
					// When the playlist has no item at trackIndex, message is still empty here and
					// that empty text is what gets shared.
					trackStr = message;
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The track text is inserted into the listening_to string resource and offered to
				// any app that accepts plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackStr));
				startActivity(sendIntent);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Does nothing unless the playlist has an item at the index. Otherwise it stores the index,
	 * then fills title, position, date, description and artist views, then cache status, saved
	 * position, duration, menu items and player-state controls, and finally logs a Show Track
	 * event.
	 */
	private void loadTrack(int trackIndex)
	{
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				this.trackIndex = trackIndex;
				String title = audioItem.title;
				String shortDesc = audioItem.description;
				// A null or empty pubDate becomes an empty string, which later hides the date
				// view. When parsing fails the raw pubDate string is shown.
				String datePublishedStr = audioItem.pubDate == null || audioItem.pubDate.length() == 0 ? "" : audioItem.pubDate;
				if(datePublishedStr != null && datePublishedStr.length() > 0)
				{
					Date datePublished = DateParser.parse(datePublishedStr);
					Date now = new Date();
					if(datePublished != null) {
						// The published time is shown relative to now at minute resolution, with
						// abbreviated month and relative forms.
						datePublishedStr = (DateUtils.getRelativeTimeSpanString(datePublished.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)).toString();
					}
				}

				final TextView titleView = (TextView)findViewById(R.id.title_text);
				if(titleView != null)
					titleView.setText(title);

				final TextView trackView = (TextView)findViewById(R.id.track_text);
				if(this.trackIndex != -1 && playlist != null) {
					// Positions are shown one-based: index 0 in a 12-item playlist shows as 1 of
					// 12.
					String trackStrFormat = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if(trackView != null) {
						trackView.setText(trackStrFormat);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}
				final TextView datesView = (TextView)findViewById(R.id.date_text);
				if(datePublishedStr == null || datePublishedStr.length() == 0)
				{
					if(datesView != null)
						datesView.setVisibility(View.GONE);
				}
				else
				{
					if(datesView != null) {
						datesView.setText(datePublishedStr);
						datesView.setVisibility(View.VISIBLE);
					}
				}
				final TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if(descriptionView != null)
					descriptionView.setText(shortDesc == null ? getString(R.string.no_description) : shortDesc);

				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artistStrFormat = "";
				// artistStrFormat is the empty string here, so the else branch runs and the artist
				// heading, line and text are hidden.
				if(artistStrFormat.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistView != null)
					{
						artistView.setText(artistStrFormat);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// Shows the cache state label only when the cache service is bound; otherwise the
				// status text is left unchanged.
				refreshCacheStatus(audioItem.uri);

				CacheState cacheState = getCacheState(audioItem.uri, CacheState.NONE);
				// The download progress bar stays only while the new track itself is downloading,
				// so a bar left from another track is hidden.
				if(cacheState != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// Without the cache service nothing is restored; the cache connection callback
				// restores it later.
				restoreSavedProgress(audioItem.uri);

				// The seek bar works in milliseconds, so a 90 second item gets a maximum of 90000.
				// Items with no known duration keep the previous maximum and total time.
				if(audioItem.durationSeconds > 0)
				{
					setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
					if(getSeekBar() != null)
					{
						seekBar.setMax(audioItem.durationSeconds * 1000);
					}
				}

				updateGoToTrackItem();
				updateCacheMenuItems();

				// Sets the same controls as applyPlayerState for the state the service is in now,
				// because a state broadcast may have arrived while another track was shown.
				if(audioService != null)
				{
					boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);

					AudioService.PlayerState state = audioService.getState();
					if(state == AudioService.PlayerState.Playing)
					{
						updateSeekBarState();
						stopTimeBlink();
						showCacheState(getCacheState(getCurrentFileName(), CacheState.PLAYING));
					}
					else if(state == AudioService.PlayerState.Paused)
					{
						startTimeBlink();
						showCacheState(CacheState.PAUSED);
					}
					else if(state == AudioService.PlayerState.Stopped)
					{
						resetSeekBar();
						stopTimeBlink();
						showCacheState(getCacheState(getCurrentFileName(), CacheState.STOPPED));
					}
					else if(state == AudioService.PlayerState.Preparing)
					{
						stopTimeBlink();
						if(playlist != null)
						{
							AudioItem currentAudioItem = playlist.getItem(this.trackIndex);
							if(currentAudioItem != null && currentAudioItem.isDownloadable())
							{
								boolean isFileAvailable = audioCacheService != null && audioCacheService.isCached(currentAudioItem.uri);
								if(!isFileAvailable)
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				// The category carries the activity name from analyticsId and the label is the
				// track title.
				Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * False without the cache service. Otherwise true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(final String filename)
	{
		if(audioCacheService == null)
			return false;
		CacheState cacheState = audioCacheService.getStatus(filename);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	/**
	 * Looks the views up lazily, then shows exactly one of play or pause and points the whole
	 * buttons area at the matching action, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if(buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if(playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
		// onCreate reads this key back to restore the shown track.
		outBundle.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A playlist already set by onNewIntent or an earlier start is kept; otherwise it comes
		// from the manager.
		if(playlist == null)
			playlist = Podcast22043_PlaylistManager.getCurrentPlaylist();
		if(playlist != null)
		{
			// An index restored or loaded earlier wins over the intent extra; with neither,
			// nothing is loaded until the service connects.
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if(track != -1)
					{
						loadTrack(track);
					}
				}
			}
		}

		// Read on every start so a change made in PodcastPreferences applies when the user comes
		// back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags prevent a second bind while already connected or while a bind is pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 matches the value this screen sets on the service and checks in its
			// broadcasts.
			audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it keeps running beyond this binding.
		if(!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent audioCacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(audioCacheIntent);
			bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound)
		{
			if(audioCacheService != null)
			{
				// The shared cache file is merged first and then this podcast's own cache file is
				// made current; the connection callback uses the same order.
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.setCurrent("Podcast22043_cache.dat");
			}
		}
		// Each receiver is created and registered once per start; onStop unregisters and nulls it,
		// so the next start registers a fresh one.
		if(audioServiceReceiver == null)
		{
			// NOW_PLAYING_TEXT_CHANGED is registered but the receiver takes no action for it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(fileDownloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
		}
		if(audioCacheReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, downloadFilter);
		}

		// Returns early while the audio service is not connected yet; the connection callback then
		// calls it again.
		updateSeekBarState();
	}

	/**
	 * Reconciles this screen's playlist with the one the playback service holds, so both refer to
	 * the same list and current index.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder holds a reference to the service; if it is already gone the connection is
			// not marked bound.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if(audioService == null)
				return;

			serviceBound = true;
			updateSeekBarState();
			if(playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. An equal playlist is replaced by the
				// service's instance so current index and state are shared. A different playlist
				// is replaced only when the service is not preparing, playing or paused, so
				// running playback of another list is not cut off.
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(currentPlaylist))
				{
					playlist = currentPlaylist;
				}
				else
				{
					AudioService.PlayerState state = currentPlaylist.playerState;
					if(state != AudioService.PlayerState.Preparing && state != AudioService.PlayerState.Playing && state != AudioService.PlayerState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so go-to-track and the cache items reflect the service
				// just connected.
				supportInvalidateOptionsMenu();
				// Starts the blink when the service is paused on this exact track, so the paused
				// look survives reconnecting.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if(audioItem != null && audioItem.isSameTrack(audioService.getCurrentItem()))
						startTimeBlink();
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's non-empty playlist
				// only for player type 2 and only when this activity owns it, then shows that
				// playlist's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// getName returns the fully qualified class name. The playlist is adopted only
					// if this activity owns it, by the owner name its id starts with or by its name.
					String classSimpleName = Podcast22043_Episode.this.getClass().getName();
					if((currentPlaylist.id != null && currentPlaylist.id.startsWith(classSimpleName + "/")) || classSimpleName.contains(currentPlaylist.name))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			// Dropping the reference makes every later use fall back to its service-null branch
			// until a new bind connects.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, loads the cache files and then syncs the status, seek position and menu items of
	 * the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// cacheBound is set even when the reference is already gone, so onStop still unbinds.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if(audioCacheService != null)
			{
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.setCurrent("Podcast22043_cache.dat");
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						refreshCacheStatus(audioItem.uri);

						// When the service is already on this track the live position from
						// updateSeekBarState is kept instead of the saved one.
						boolean isPlayingCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if(!isPlayingCurrentTrack)
						{
							restoreSavedProgress(audioItem.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is requested before unbinding because the service reference is set to null
		// right after.
		AudioCacheService.requestSave(this, audioCacheService);

		if(serviceBound)
		{
			// Both binding flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if(cacheBound)
		{
			unbindService(audioCacheConnection);
			// cacheStarted is cleared too, so the next onStart starts and binds the cache service
			// again.
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// The cached view references are dropped; the lazy getters look them up again, and the
		// progress updater stops once seekBar is null.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView()
	{
		// The screen uses the shared audio_episode_main layout.
		setContentView(R.layout.audio_episode_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast22043_activity_title);

		// The controls layout is inflated into the music_controls stub; NO_ID leaves the inflated
		// root with the id from its own layout. The stub is hidden if nothing was inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if(analyticsId == -1)
		{
			// The index is looked up only once per instance.
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22043");
		}
		if(savedInstanceState != null)
		{
			// On a fresh instance playlist is still null at this point, so onStart loads the
			// restored index instead.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast22043_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the toolbar theme's text colour until a swatch arrives in onToolbarSwatchReady.
		applyToolbarColor(0xFFFFFFFF);
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor)
	{
		// An opaque white swatch leaves the controls and header backgrounds unchanged; any other
		// colour is stored and painted on both.
		if(toolbarColor != 0xFFFFFFFF)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(this.toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if(layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		// The swatch's text colour is applied in every case; opaque white again means the theme
		// colour.
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(final int textColor)
	{
		// -1 means: take the text colour from the toolbar theme
		if(textColor == 0xFFFFFFFF)
		{
			// When the theme attribute is missing (0), textColor keeps its previous value.
			final int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				android.content.res.Resources.Theme resId = ThemeUtils.createTheme(this, theme);
				this.textColor = ThemeUtils.getTextColor(resId);
			}
		}
		else
		{
			this.textColor = textColor;
		}
		// SRC_IN tints only the opaque pixels of the play and pause icons, so their shape stays
		// and only their colour changes.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setTextColor(this.textColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setTextColor(this.textColor);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setTextColor(this.textColor);
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if(trackView != null)
			trackView.setTextColor(this.textColor);
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if(dateView != null)
			dateView.setTextColor(this.textColor);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
	{
		// Items are added only when the cache service and a playlist are both present; otherwise
		// the menu has just its header. The item ids are the ones handled in
		// onContextItemSelected.
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// A downloadable item that is not cached gets download, download-and-play, cancel,
			// stream, pause and stop entries as its state allows. Any other item gets play, pause
			// and stop.
			if(audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(filename))
			{
				if(downloadsEnabled)
				{
					if(isDownloadable(filename))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if(isQueuedOrDownloading(filename))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean isStreamable = false;
				if(audioCacheService != null)
				{
					CacheState cacheState = audioCacheService.getStatus(getCurrentFileName());
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					isStreamable = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
				}
				if(isStreamable)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if(isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if(audioService == null)
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if(isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar is past position 0.
			if(seekBar != null)
			{
				if(seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for a cached file in both branches.
			if(audioCacheService.isCached(getCurrentFileName()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * True when the service holds a playlist equal to this one, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False without the cache service; true only for the QUEUED and DOWNLOADING states.
	 */
	private boolean isQueuedOrDownloading(final String filename)
	{
		if(audioCacheService == null)
			return false;
		CacheState cacheState = audioCacheService.getStatus(filename);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Compares playlist and index only, so it is also true when the service is paused or stopped
	 * on this track.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null or empty names never match, so with no track loaded (current name "") no broadcast
	 * counts as the current file.
	 */
	private boolean isCurrentFile(final String filename)
	{
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFileName());
	}

	/**
	 * Does nothing unless the service is on this playlist and track. The cache status is set to
	 * PAUSED before the PAUSE intent goes to the service.
	 */
	private void pausePlayback()
	{
		if(audioService == null || playlist == null)
			return;
		boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if(!isPlaying)
			return;
		if(audioCacheService != null)
		{
			audioCacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
		}
		Intent pauseIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}

	private void hideDownloadProgress()
	{
		// Looked up lazily and shared with updateDownloadProgress.
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The ids match the ones added in onCreateContextMenu.
		switch(item.getItemId())
		{
			case 15: // play
				startPlayback(playbackMode);
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22043");
				return true;
			case 16: // pause
				// Pause is repeated only for this track, so a stale menu cannot pause another
				// item.
				if(isCurrentTrackPlaying())
					pausePlayback();
				return true;
			case 17: // stop
				if(isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18: // rewind
				// The same steps as the rewind options item.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					if(getSeekBar() != null)
					{
						if(isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 12: // download
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileName(), false);
				}
				else
				{
					// Fall back if the AudioCacheService isn't connected by issuing an Intent
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case 13: // cancel download
				// Like the options item, cancel has no fallback when the cache service is not
				// bound.
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case 19: // delete
				if(audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentFileName());
				}
				else
				{
					// Fall back if the AudioCacheService isn't connected by issuing an Intent
					Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
					startService(downloadIntent);
				}
				return true;
			case 11: // download and play
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// A fresh request code keeps this pending intent distinct from earlier
						// ones, so it is not reused for another track.
						int notificationContentIntentId = RequestCodes.next();
						PendingIntent playIntent = Podcast22043.createPlayIntent(this, playlist, trackIndex, audioItem.title, notificationContentIntentId);
						// Downloads with autoplay, through the binder or as an intent that carries
						// AUTOPLAY true and the pending play intent.
						if(audioCacheService != null)
						{
							audioCacheService.download(getCurrentFileName(), false, true, playIntent);
						}
						else
						{
							// Fall back if the AudioCacheService isn't connected by issuing an Intent
							Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
							downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22043");
					}
				}
				return true;
			case 14: // stream
				// Forces streaming regardless of the preferred playback mode.
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22043");

				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Does nothing for a missing playlist or invalid index. Local files and assets play at once;
	 * cached downloadable items play the file; uncached ones stream in STREAM mode and otherwise
	 * are downloaded and started by the pending intent. An item that is neither local nor
	 * downloadable and non-live gets no play intent.
	 */
	private void startPlayback(final PlaybackMode playbackMode)
	{
		if(playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		// The service gets this playlist first so the TRACK_INDEX in the play intent refers to it.
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if(audioItem == null)
			return;
		if(audioItem.isLocalFile() || audioItem.isAsset())
		{
			Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			// Playback starts where the seek bar is: a bar at 120000 starts two minutes in. The
			// same position is stored as saved progress.
			int seekTo = getSeekProgress();
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
			if(audioCacheService != null)
				audioCacheService.setProgress(audioItem.uri, seekTo);
			showCacheState(CacheState.PLAYING);
			startAndBind(playIntent);
		}
		else if(!audioItem.isLiveStream() && audioItem.isDownloadable())
		{
			if(audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else
			{
				boolean isFileAvailable = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
				if(isFileAvailable)
				{
					Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(audioItem.uri, seekTo);
					// The label reads STREAMING only when the service's current item is this file
					// and it is streaming; otherwise PLAYING.
					showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					startAndBind(playIntent);
				}
				else if(playbackMode == PlaybackMode.STREAM)
				{
					Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(audioItem.uri, seekTo);
					// The label reads PLAYING only when the service is already playing this file
					// from the cache; otherwise STREAMING.
					showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
					startAndBind(playIntent);
				}
				else
				{
					String filename = audioItem.uri;
					// Stops when the file is already queued, downloading, downloaded or playing,
					// or when the uri is null or empty.
					if(!isDownloadable(filename))
						return;
					if(filename == null || filename.length() <= 0)
						return;
					// The download needs available storage; otherwise a toast explains why nothing
					// happens.
					if(NetworkState.isStorageAvailable())
					{
						// The position is stored before download(filename, ..., true, playIntent) starts the
						// download. A false return means the download was not started.
						audioCacheService.setProgress(audioItem.uri, getSeekProgress());
						final boolean willDownload = audioCacheService.download(filename, false, true, Podcast22043.createPlayIntent(this,
								playlist, trackIndex, audioItem.title, RequestCodes.next()));
						if(!willDownload)
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it alive apart from the binding. If not yet bound a bind is
	 * requested; if already bound no connection callback will run, so the seek bar is synced here.
	 */
	private void startAndBind(final Intent playIntent)
	{
		startService(playIntent);
		if(!serviceBound)
		{
			serviceBinding = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBarState();
		}
	}

	/**
	 * Computes the new visibility of the download, cancel and delete items and rebuilds the
	 * options menu only when one of them actually changed. Here cancel shows only for the
	 * DOWNLOADING state; without the cache service or a playlist all three are hidden.
	 */
	private void updateCacheMenuItems()
	{
		boolean isChanged = false;

		if(audioCacheService != null && playlist != null)
		{
			String filename = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadableFileAvailable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(filename);
			if(downloadItem != null)
			{
				boolean isDownloaderVisible = downloadItem.isVisible();
				boolean isNewDownloaderVisible = isDownloadableFileAvailable && isDownloadable(filename);
				if(isDownloaderVisible != isNewDownloaderVisible)
				{
					isChanged = true;
					downloadItem.setVisible(isNewDownloaderVisible);
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean isCancelVisible = cancelDownloadItem.isVisible();
				boolean isNewCancelVisible = isDownloadableFileAvailable && getCacheState(filename, CacheState.NONE) == CacheState.DOWNLOADING;
				if(isCancelVisible != isNewCancelVisible)
				{
					isChanged = true;
					cancelDownloadItem.setVisible(isNewCancelVisible);
				}
			}
			if(deleteItem != null)
			{
				boolean isDeleteAvailable = deleteItem.isVisible();
				boolean isNewDeleteVisible = audioCacheService.isCached(getCurrentFileName());
				if(isDeleteAvailable != isNewDeleteVisible)
				{
					isChanged = true;
					deleteItem.setVisible(isNewDeleteVisible);
				}
			}
		}
		else
		{
			if(downloadItem != null)
			{
				boolean downloaderVisible = downloadItem.isVisible();
				if(downloaderVisible)
				{
					isChanged = true;
					downloadItem.setVisible(false);
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				if(cancelDownloadVisible)
				{
					isChanged = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if(deleteItem != null)
			{
				boolean deleteVisible = deleteItem.isVisible();
				if(deleteVisible)
				{
					isChanged = true;
					deleteItem.setVisible(false);
				}
			}
		}
		if(isChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(final String totalTimeStr)
	{
		// The view is looked up once and then reused.
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(totalTimeStr);
	}

	private void setStatusText(final String status)
	{
		// Reused by showCacheState; onStop clears it so the next use looks it up again.
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(status);
	}

	private void setCurrentTime(final String currentTimeStr)
	{
		// Also read by timeBlinker and stopTimeBlink, which do nothing until this lookup has set
		// it.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(currentTimeStr);
	}

	/**
	 * Cached after the first lookup; onStop clears it so the next call finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar != null)
			return seekBar;
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private int getSeekProgress()
	{
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void updateGoToTrackItem()
	{
		if(goToTrackItem != null)
		{
			boolean isItemVisible = goToTrackItem.isVisible();
			// Uses the same rule as onPrepareOptionsMenu: visible only when the service holds this
			// playlist and its current index is not the shown track. The menu is rebuilt only on a
			// change.
			boolean isNewItemVisible = audioService != null && trackIndex != -1 && isPlaylistActive();
			if(isNewItemVisible && playlist != null && playlist.getCurrentIndex() == trackIndex)
				isNewItemVisible = false;
			if(isItemVisible != isNewItemVisible)
			{
				goToTrackItem.setVisible(isNewItemVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	private void resetSeekBar()
	{
		// Resets the time text even when no seek bar is found.
		if(getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service once a second while it plays this track. It reposts itself only while the
	 * service is playing, so pausing ends the loop and updateSeekBarState starts it again. Once
	 * onStop clears seekBar the next run returns without reposting.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar == null)
				return;
			if(audioService == null)
			{
				return;
			}
			if(audioService.isPlaying() || audioService.isPaused())
			{
				boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if(isCurrentTrackPlaying)
				{
					int progress = audioService.getCurrentPosition();
					// A position of 0 or less shows as 0:00.
					if(progress > 0 && isCurrentTrackPlaying)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Finds the seek bar again on each call. When the service holds this track the bar takes the
	 * live duration and position and polling starts; otherwise it shows the saved progress from
	 * the cache. Then the drag listener is installed and the buttons follow the service state.
	 */
	private void updateSeekBarState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
			return;
		if(audioService == null)
			return;

		boolean isTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

		if(audioService.hasTrack() && isTrackPlaying)
		{
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getCurrentPosition();
			if(progress > 0)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int trackDuration = audioService.getDuration();
			// The total time is formatted from the service's duration in milliseconds and shows
			// 0:00 when that is unknown.
			setTotalTime(trackDuration > 0 ? TimeFormatter.formatTime(trackDuration) : "0:00");
			if(audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if(audioCacheService != null && audioItem != null)
			{
				int progress = audioCacheService.getProgress(audioItem.uri);
				if(progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
			{
				// Only user drags seek; the progress set by the updater and the receivers would
				// otherwise be sent back to the service.
				if(!fromUser)
					return;
				if(audioService != null)
				{
					boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					// When the service is on another track only the position is stored, and the
					// next play of this track starts there through getSeekProgress.
					if(isPlaying)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
					if(audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileName(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar)
			{
			}
		});
		updatePlayPauseButtons(audioService.isPlaying() && isTrackPlaying);
	}

	private void startTimeBlink()
	{
		if(timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	private void stopTimeBlink()
	{
		if(timeBlinker != null)
		{
			// Stops only once the time view has been found, and leaves it visible so a stop never
			// hides the time.
			if(currentTimeView != null)
			{
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The item's uri doubles as its cache key; with no playlist or item the empty string is
	 * returned, which matches no broadcast.
	 */
	private String getCurrentFileName()
	{
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Turns playback service broadcasts into seek bar, button, blink and status changes for the
	 * shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				// The state is applied only for player type 2, when the shown track is the
				// playlist's current one and the broadcast item is that same track. Any other
				// broadcast returns the screen to idle controls. valueOf needs the STATE extra to
				// hold an exact PlayerState name.
				if(playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameTrack(playlist.getCurrentItem()))
				{
					applyPlayerState(AudioService.PlayerState.valueOf(stateString));
					if(AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing)
					{
						updateGoToTrackItem();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			}
			else if("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				String playingFileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				boolean isTrackPlaying = isCurrentFile(playingFileName);
				// Positions for other files are ignored; for this file they move the bar and are
				// stored so a later play resumes there.
				if(isTrackPlaying)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if(audioCacheService != null)
					{
						audioCacheService.setProgress(playingFileName, seekPosition);
					}
				}
			}
			else if("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
				// Follows the service to its new track while it plays this playlist; broadcasts
				// for the shown index are skipped.
				if(newTrackIndex != trackIndex && isPlaylistActive())
				{
					loadTrack(newTrackIndex);
				}
			}
			else if("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				if(audioService != null)
				{
					showCacheState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors for the shown file only; the other
	 * actions in its filter change nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					long bytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows done and total bytes and the progress bar
					// takes both values. With total 0 only the downloaded size is shown.
					if(totalBytes > 0)
					{
						final String formatstr = context.getString(R.string.downloading_x_of_y_bytesize);
						String text = TimeFormatter.formatProgress(context, bytes, totalBytes, formatstr);
						setStatusText(text);
						updateDownloadProgress(TimeFormatter.toProgressValue(bytes), TimeFormatter.toProgressValue(totalBytes));
					}
					else
					{
						final String formatstr = context.getString(R.string.downloading_x_bytesize);
						String text = TimeFormatter.formatSize(context, bytes, formatstr);
						setStatusText(text);
					}
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					showCacheState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				// A non-empty error message is shown in the status text; otherwise the generic
				// ERROR label is used.
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Updates status text, progress bar and cache menu items when the cache service reports on the
	 * shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				if(filename != null)
				{
					// Only loads of the shared cache file or this podcast's own cache file refresh
					// the menu.
					boolean isRightCache = filename.equals("audio_cache.dat") || filename.equals("Podcast22043_cache.dat");
					if(isRightCache)
						updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					hideDownloadProgress();
					updateCacheMenuItems();
					showCacheState(CacheState.DOWNLOADED);
					// The DOWNLOADED state is also stored in the cache, together with the live
					// position when this track is playing.
					updateCacheState(fromUri, CacheState.DOWNLOADED);
				}
			}
			else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					// Show the "deleted" message briefly, then the current state again
					setStatusText(context.getString(R.string.status_deleted));
					if(uiHandler != null)
					{
						// After 4500 ms the deleted message gives way to the playback state, or
						// else to the file's cache state. The menu items are refreshed at that
						// point too.
						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(audioService != null)
								{
									if(audioService.isPlaying())
									{
										showCacheState(CacheState.PLAYING);
									}
									else if(audioService.isPaused())
									{
										showCacheState(CacheState.PAUSED);
									}
									else if(audioCacheService != null)
									{
										showCacheState(audioCacheService.getStatus(getCurrentFileName()));
									}
								}
								else
								{
									if(audioCacheService != null)
									{
										showCacheState(audioCacheService.getStatus(getCurrentFileName()));
									}
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast22043_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					showCacheState(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheState(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				if(filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
				{
					String cacheStateStr = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
					// valueOf needs the STATUS extra to hold an exact CacheState name; a missing
					// extra leaves the screen unchanged.
					final CacheState cacheState = cacheStateStr == null ? null : CacheState.valueOf(cacheStateStr);
					if(cacheState != null)
					{
						showCacheState(cacheState);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label from CacheState.
	 */
	private void showCacheState(final CacheState cacheState)
	{
		if(this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		if(this.statusText != null)
		{
			if(cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
			{
				this.statusText.setText(cacheState.getLabel(this));
			}
			else
			{
				this.statusText.setText("");
			}
		}
	}

	/**
	 * Without the cache service the status text is left as it was.
	 */
	private void refreshCacheStatus(final String filename)
	{
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getStatus(filename);
			showCacheState(state);
		}
	}

	/**
	 * Skips an id already in the menu, so an entry is never listed twice.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int stringId)
	{
		if(menu.findItem(menuItemId) == null)
			menu.add(0, menuItemId, 0, stringId);
	}

	private void updateDownloadProgress(final int progress, final int max)
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar hides once progress reaches max: 250 of 500 shows it, 500 of 500 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Only positive saved positions move the bar; 0 or none leaves it where it was.
	 */
	private void restoreSavedProgress(final String filename)
	{
		if(audioCacheService != null)
		{
			int position = audioCacheService.getProgress(filename);
			if(position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	private void updateCacheState(final String fromUri, final CacheState cacheState)
	{
		// A null uri is ignored, and nothing is stored without the cache service or a playlist.
		if(fromUri == null)
			return;

		if(audioCacheService != null && playlist != null)
		{
			int playbackPosition = -1;
			if(isCurrentTrackPlaying())
			{
				playbackPosition = audioService.getCurrentPosition();
			}
			// A position of -1 means the audio service was not on this track, so only the state
			// is stored and the saved position is kept.
			if(playbackPosition != -1)
			{
				audioCacheService.setProgress(fromUri, playbackPosition, cacheState);
			}
			else
			{
				audioCacheService.setStatus(fromUri, cacheState);
			}
		}
	}

	/**
	 * Shows exactly one of play or pause, then applies the state. Playing syncs the bar, which
	 * restarts polling, and stops blinking. Paused starts blinking. Stopped resets the bar.
	 * Preparing shows buffering for an uncached downloadable item. Other states change only the
	 * buttons.
	 */
	private void applyPlayerState(final AudioService.PlayerState state)
	{
		boolean isPlaying = state == AudioService.PlayerState.Playing;
		updatePlayPauseButtons(isPlaying);

		if(state == AudioService.PlayerState.Playing)
		{
			updateSeekBarState();
			stopTimeBlink();
			// The cache's own label wins, for example DOWNLOADED, and PLAYING is shown only when
			// the cache reports NONE.
			showCacheState(getCacheState(getCurrentFileName(), CacheState.PLAYING));
		}
		else if(state == AudioService.PlayerState.Paused)
		{
			startTimeBlink();
			showCacheState(CacheState.PAUSED);
		}
		else if(state == AudioService.PlayerState.Stopped)
		{
			resetSeekBar();
			stopTimeBlink();
			showCacheState(getCacheState(getCurrentFileName(), CacheState.STOPPED));
		}
		else if(state == AudioService.PlayerState.Preparing)
		{
			stopTimeBlink();
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable())
				{
					boolean isFileAvailable = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
					if(!isFileAvailable)
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * NONE counts as no information: a stored DOWNLOADED is returned as is, while NONE with
	 * default PLAYING returns PLAYING. Without the cache service the default is always returned.
	 */
	private CacheState getCacheState(final String filename, final CacheState defaultState)
	{
		CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheState.NONE;
		return cacheState != CacheState.NONE ? cacheState : defaultState;
	}
}
