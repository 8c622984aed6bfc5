/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stream, download
 * or delete it. It does this through two bound services: AudioService handles playback, and
 * AudioCacheService holds downloads, saved positions and per-file cache status. onStart picks the
 * playlist and track, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them. The two service connections reconcile this
 * screen's playlist with the one the player already holds, and showTrack redraws the page for a
 * given track index. Broadcasts about player state, position, track changes, downloads and cache
 * changes then keep the seek bar, time labels, status text, buttons and menu items in step.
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
 * Most view references are looked up lazily and null-checked before use, because the playback
 * controls come from a ViewStub that may not inflate; each helper fetches its view on first use
 * and caches it in a field.
 */
public class Podcast21692_Episode extends MivorioActivity {

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" theme.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * Gates every download entry: when false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items, and the context menu never offers items 11 and 12.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound only once the
	 * connection arrives; onStart checks both so a pending bind is not requested a second time.
	 * onStop clears both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Set when the cache service has been started and a bind requested, so onStart does not start
	 * and bind it twice before the connection arrives; cleared in onStop together with cacheBound.
	 */
	private boolean cacheStarted = false;
	
	private boolean showShareAction = true;
	
	/**
	 * Chosen by the play button and context item 15; onStart replaces it with the user's default
	 * from PodcastPreferences, while context item 14 always forces STREAM.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	/**
	 * Only used to post the delayed status restore after a cache DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	/**
	 * Flipped on each blinker tick, so consecutive ticks alternate the current time text between
	 * visible and invisible while playback is paused.
	 */
	private boolean timeBlinkVisible;

	// Toggles the current time text on and off while blinking.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// currentTimeText is only filled in by setCurrentTime, so a tick that runs before any
			// time has been shown does nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	private Playlist playlist;
	/**
	 * -1 means no episode is shown yet. showTrack sets it only when the playlist has an item at
	 * that index. It is saved under "Track" in the instance state, and onStart prefers it over the
	 * launching intent's TRACK_INDEX extra.
	 */
	private int trackIndex = -1;
	/**
	 * Stays -1 until onCreate resolves this screen's index through AppUtils; showTrack uses it to
	 * build the analytics category name.
	 */
	int podcastId = -1;
	private int accentColor;
	
	/**
	 * Tint for the play and pause images and the time, status, track and date texts;
	 * applyToolbarColor overwrites it from the theme or from the toolbar swatch.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
	 * checks them before changing visibility.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Starts playback in the current playMode and records a "Play" analytics event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21692");
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * On connection this reconciles the screen's playlist with the player's. If the player has
	 * none, this screen's playlist is installed. If both describe the same playlist, the player's
	 * instance is adopted so indices and states are shared. Otherwise the player's playlist is
	 * replaced only when it is not preparing, playing or paused. When the screen has no playlist
	 * yet, it tries to adopt the player's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder; if its service reference yields null the
			// connection is ignored and serviceBound stays false.
			ServiceBinder typedBinder = (ServiceBinder) binder;
			audioService = (AudioService) typedBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			
			serviceBound = true;
			
			// Runs before the playlist reconciliation below, so the seek bar and buttons reflect
			// the service state as soon as it is reachable.
			refreshPlaybackUi();
			
			if (playlist != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					// Playlist is empty, so use current playlist.
					audioService.setPlaylist(playlist);					
					// Player type 2 marks playback as owned by a podcast episode screen;
					// STATE_CHANGED broadcasts carrying type 2 are treated as this podcast's, and
					// adoption below only considers type 2.
					audioService.playerType = 2;					
				} else if (playlist.isSamePlaylist(existingPlaylist)) {
					// Playlists match, so use existing playlist info.
					playlist = existingPlaylist;
				} else {
					// Playlist is different.
					// If it's preparing, playing or paused, do nothing. Otherwise replace playlist.
					PlayerState playerState = existingPlaylist.playerState;
					// Leaves a different playlist alone while it is in use, so opening this screen
					// does not interrupt audio started elsewhere; any other state lets this
					// screen's playlist take over.
					if (playerState != PlayerState.Preparing && playerState != PlayerState.Playing && playerState != PlayerState.Paused) {
						audioService.setPlaylist(playlist);					
						audioService.playerType = 2;					
					}
				}
				
				// Rebuilds the menu because the go-to-current-track item depends on audioService,
				// which was null until now.
				supportInvalidateOptionsMenu();
				
				// After reconnecting to a player paused on this very track, blinking resumes so
				// the paused time is visibly marked.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlayerState.Paused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null && currentTrack.isSameTrack(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			} else {
				// No playlist - try to get one.
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityClassName = getClass().getName();
						// Adopts the player's playlist only if it belongs to this screen: either
						// its id begins with this class name followed by "/", or the class name
						// contains the playlist's name. For example, an id of this class name plus
						// "/feed" matches, and showTrack then displays the player's current index.
						if ((existingPlaylist.id != null && existingPlaylist.id.startsWith(activityClassName + "/")) || activityClassName.contains(existingPlaylist.name)) {
							playlist = existingPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Reaches the cache service and reloads its data, then redraws cache-dependent parts of the
	 * screen for the current track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder typedBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				// Load the cache files.
				audioCacheService.loadAndMerge("audio_cache.dat");				
				audioCacheService.setCurrent("Podcast21692_cache.dat");				
				
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						updateCacheStatus(currentTrack.uri);
						
						// When the player is already on this playlist and track, refreshPlaybackUi
						// has shown the live position, so the stored position is restored only in
						// the other case.
						boolean updated = false;
						if (audioService != null) {
							Playlist existingPlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(existingPlaylist) && audioService.currentTrackIndex == trackIndex) {
								updated = true;
							}
						}

						if (!updated) {
							restoreSavedProgress(currentTrack.uri);
						}
					}
					
					// Runs only when a playlist exists; the download, cancel and delete items
					// depend on both it and the cache service.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);	 
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker using the "material" theme name.
		return themeChecker.isReachable(this, "material");
	}
	  
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21692_activity_title);
		
		// The episode controls are inflated into the music_controls stub; with NO_ID as the
		// inflated id, the inflated root keeps the id it has in episode_controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the surrounding buttons area all get click handling and the same context
		// menu; updatePlayPauseButtons later swaps the listener on the buttons area between play
		// and pause.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);		
			registerForContextMenu(playButton);		
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);		
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			// Resolved once per instance, since the field starts at -1 and is not reset.
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21692");
		}
		
		// Restore any data from a saved instance.
		if (savedInstanceState != null) {
			// The track index from a previous instance is kept here, and onStart shows it in
			// preference to the intent's TRACK_INDEX extra.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent launchedIntent = getIntent();
			if (launchedIntent != null) {
				int intentTrackIndex = launchedIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21692_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		// Load the content ad into its placeholder.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the text color from the toolbar theme instead of a
		// swatch.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Asks the cache service to persist before the reference is cleared below;
		// audioCacheService may already be null if the bind never completed.
		AudioCacheService.requestSave(this, audioCacheService);

		// Every binding and receiver made in onStart is undone here and its field cleared, so the
		// next onStart binds and registers again instead of skipping because a flag was still set.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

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
		
		// Cleared so the next use looks the views up again; with seekBar null, progressUpdater
		// also stops re-posting itself.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Keeps references to the menu items so onPrepareOptionsMenu, updateCacheMenuItems and
		// updateGotoTrackItem can toggle them without searching the menu again.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With showShareAction on, share is forced into the toolbar with its share icon; otherwise
		// it is removed from the menu.
		if (showShareAction) {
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
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Go-to-current-track shows only when the player holds this playlist and its
				// current index is a real track other than the one on screen; for example, with
				// the player on index 4 and this screen showing 2, it is visible.
				gotoTrackItem.setVisible(isPlayingAlbum && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download shows when the track is downloadable, not cached and in a state
		// canStartDownload allows; cancel shows while queued or downloading; delete shows whenever
		// the file is cached. Without the cache service or a playlist, all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentTrackPath();
			boolean canDownload = false;
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				canDownload = currentTrack.isDownloadable() && !audioCacheService.isCached(currentFile);
			}
			
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canStartDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isDownloadPending(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentTrackPath()));
			}
		} else {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// messageId stays 0 when the jump succeeds, so a toast is shown only for a missing
				// current track or a missing playlist.
				int messageId = 0;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}
				if (messageId != 0) {
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				return true;
				
			case R.id.share: {
				// Share text is the track title, then an optional parenthesised part, then a space
				// and the track uri. For example, artist "A", no album and a parseable date give
				// "Title (A, abbreviated date) uri". A date that does not parse is left out. If
				// the playlist has no item at trackIndex, shareTitle becomes an empty title.
				String title = "";
				String shareTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						title = currentTrack.title;
						String artist = currentTrack.artist;
						String album = currentTrack.album;
						String published = currentTrack.pubDate;
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = published != null && published.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							
							if (hasArtist) {
								title += artist; 
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(published);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album; 
								if (hasPubDate) {
									Date date = DateParser.parse(published);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(published);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += ")";
						}
						
						title += " " + currentTrack.uri;
						
					}
					shareTitle = title;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed title is inserted into the listening_to string resource and sent as
				// plain text through the system share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
			}	break;
			
			case R.id.download:
				// A bound cache service is called directly; otherwise the service is started with
				// a DOWNLOAD intent for the same uri, with autoplay off.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentTrackPath(), false);
				} else {
					intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackPath());
					intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentTrackPath());
				}
				return true;
				
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentTrackPath());
				} else {
					intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackPath());
					startService(intent);
				}
				return true;
				
			case R.id.rewind:
				// Rewind acts only when the player holds this playlist. It seeks the player to 0
				// and stores progress 0 for the player's current item, which may be a different
				// track from the one displayed.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					
					if (getSeekBar() != null) {
						// Update the display if this is the current track, even if paused.
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
				
			case R.id.stop:
				if (isPlaylistActive()) {
					// Stop goes through a service intent rather than a direct call, and only when
					// the player is on this playlist.
					intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
		}

		// Only share and preferences leave an intent here to start as an activity; download and
		// delete start their service intent themselves and return early.
		if (intent != null) {
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Ensure we have the selected playlist.
		if (playlist == null) {
			playlist = Podcast21692_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int intentTrackIndex = -1;
			if (trackIndex != -1) {
				intentTrackIndex = trackIndex;
				showTrack(intentTrackIndex);
			} else {
				Intent launchedIntent = getIntent();
				if (launchedIntent != null) {
					intentTrackIndex = launchedIntent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}
		
		// Read on every start so a preference change takes effect when returning to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the AudioService and AudioCacheService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started before it is bound so it keeps running after this screen
		// unbinds. BIND_IMPORTANT raises its priority while bound. If it is still bound, only the
		// cache files are reloaded.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				// Load the cache files.
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.setCurrent("Podcast21692_cache.dat");				
			}
		}

		// Each receiver is created and registered only once per start; onStop unregisters it and
		// nulls the field, so a new one is made next time.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs last so the seek bar and buttons reflect whatever state the services already had.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so later getIntent calls see its TRACK_INDEX.
		// The playlist is swapped only when the manager returns one, and a -1 index leaves the
		// current track on screen.
		if (intent != null) {
			setIntent(intent);
			
			Playlist newPlaylist = Podcast21692_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 when no track was shown; onCreate reads it back and onStart then falls back to
		// the intent's index.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default handling, so back always closes this screen.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu gets entries only when the cache service is bound and a playlist exists;
		// otherwise just the header is set. Ids 11 to 19 are handled in onContextItemSelected:
		// download and play, download, cancel, stream, play, pause, stop, rewind and delete.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			// A downloadable, uncached track is offered downloading, cancelling and streaming,
			// plus pause and stop when the player is on it. Any other track gets play, pause and
			// stop from the player state. Both branches share the rewind and delete checks below.
			if (currentTrack != null && currentTrack.isDownloadable() && !audioCacheService.isCached(getCurrentTrackPath())) {
				if (downloadsEnabled && canStartDownload(getCurrentTrackPath())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloadPending(getCurrentTrackPath())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (canStartStream(getCurrentTrackPath())) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}				
			} else {
				if (audioService == null) {
					// With no player bound, isCurrentTrackActive is false, so the negation
					// short-circuits and play is added without touching audioService.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}				
			}
			
			// Rewind is offered only when the seek bar is past 0 milliseconds.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isCached(getCurrentTrackPath())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Cases that break, namely play, download-and-play with a track, and stream, fall
			// through to the analytics event after the switch; every other case returns before it.
			case 15:
				playEpisode(playMode);
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						// A fresh request code from RequestCodes is used for the play
						// PendingIntent. The download is then started with autoplay on, so that
						// intent reopens and plays this track when the file arrives.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast21692.createPlayIntent(this, playlist, trackIndex, currentTrack.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentTrackPath(), false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackPath());
							intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
				
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentTrackPath(), false);
				} else {
					intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackPath());
					intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentTrackPath());
				}
				return true;
				
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentTrackPath());
				} else {
					intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackPath());
					startService(intent);
				}
				return true;
				
			case 14:
				// Streams even when the default play mode is different.
				playEpisode(PlaybackMode.STREAM);
				break;
				
			case 16:
				// Pause is sent only when the player is on this exact playlist and track.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
				
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					
					if (getSeekBar() != null) {
						// Only update the display if this is the current track, even if paused.
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21692");
		return true;
	}

	private boolean canStartStream(String filename) {
		// Streaming is refused without the cache service. For example, a file in DOWNLOADING
		// returns false, while one with status NONE or QUEUED returns true.
		if (audioCacheService == null) {
			return false;
		}
		
		// Streaming is offered only when the file isn't already in use, downloading or downloaded.
		CacheState cacheState = audioCacheService.getStatus(filename);
		return cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
				&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
				&& cacheState != CacheState.PAUSED;
	}
	
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId) {
		// Adds an item only when its id is not already in the menu, so ids never appear twice.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	private boolean canStartDownload(String fromUri) {
		// Unlike canStartStream, this allows STREAMING and PAUSED files but refuses QUEUED ones,
		// so a file being streamed can still be downloaded.
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getStatus(fromUri);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
				&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	private void updateCacheStatus(String fromUri) {
		if (audioCacheService == null) {
			return;
		}

		CacheState cacheStatus = audioCacheService.getStatus(fromUri);
		setStatusText(cacheStatus);
	}

	private boolean isCurrentFile(String filename) {
		// An empty name never matches. getCurrentTrackPath returns "" when no track is shown, so
		// no broadcast can match an empty screen.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentTrackPath());
	}
	
	private boolean isCurrentTrackActive() {
		// Stricter than isPlaylistActive: the player must also be positioned on the track this
		// screen displays.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isDownloadPending(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getStatus(fromUri);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}
	
	private boolean isPlaylistActive() {
		// True when the player holds this screen's playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	private void updateCacheMenuItems() {
		// Visibility is changed only where it differs and the menu is invalidated at most once.
		// Here cancel shows only for DOWNLOADING, whereas onPrepareOptionsMenu also shows it for
		// QUEUED.
		boolean menuChanged = false;

		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		} else {
			String filename = getCurrentTrackPath();

			boolean canDownload = false;
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				canDownload = currentTrack.isDownloadable() && !audioCacheService.isCached(filename);
			}
			
			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean showItem = canDownload && canStartDownload(filename);
				if (itemVisible != showItem) {
					downloadItem.setVisible(showItem);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean itemVisible = cancelDownloadItem.isVisible();
				boolean itemShouldBeVisible = canDownload && audioCacheService != null && audioCacheService.getStatus(filename) == CacheState.DOWNLOADING;
				if (itemVisible != itemShouldBeVisible) {
					cancelDownloadItem.setVisible(itemShouldBeVisible);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean itemVisible = deleteItem.isVisible();
				boolean itemShouldBeVisible = audioCacheService.isCached(getCurrentTrackPath());
				if (itemVisible != itemShouldBeVisible) {
					deleteItem.setVisible(itemShouldBeVisible);
					menuChanged = true;
				}
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private String getCurrentTrackPath() {
		// Returns "" rather than null when there is no playlist or no item at trackIndex, so
		// callers can compare with equals without a null check.
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				return track.uri;
			}
		}
		return "";
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The whole buttons area acts as one toggle, pausing while playing and playing
			// otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			// Exactly one of play and pause is visible at a time, following isPlaying.
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);			
		}		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE: View.GONE);			
		}
	}
	
	private void setCurrentTime(String s) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(s);
		}
		
	}

	private void setTotalTime(String s) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(s);
		}
	}
	
	@Override 
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override 
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21692_activity_title);
	}

	private void showTrack(int trackIndex) {
		// The display is left unchanged when the playlist or the item at the index is missing, so
		// trackIndex only ever holds an index that had an item.
		if (playlist == null) {
			return;
		}

		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) {
			return;
		}
		
		this.trackIndex = trackIndex;

		String title = track.title;
		String description = track.description;
		String timestamp = track.pubDate;

		// A parseable publish date becomes an abbreviated relative span measured in minutes or
		// larger units from now; an unparseable one is shown as the raw string.
		if (timestamp != null && timestamp.length() > 0) {
			Date date = DateParser.parse(timestamp);
			Date today = new Date();
			if (date != null) {
				timestamp = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackIndicator = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Displayed one-based: index 2 in a 10-item playlist reads as 3 of 10.
			String trackIndicatorText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackIndicator != null) {
				trackIndicator.setText(trackIndicatorText);
				trackIndicator.setVisibility(View.VISIBLE);
			} 
		} else {
			if (trackIndicator != null) {
				trackIndicator.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (timestamp != null && timestamp.length() > 0) {
			if (dateText != null) {
				dateText.setText(timestamp);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description falls back to the no_description string; an empty one is shown as
			// is.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		// artist is set to an empty string here, so the artist heading, line and text are always
		// hidden.
		boolean hasArtist = artist.length() > 0;
		if (hasArtist) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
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

		String filename = track.uri;
		
		// Update cache status, and download progress if necessary.
		updateCacheStatus(filename);
		// The progress bar stays only while this file is downloading; any other state, or no cache
		// service, hides it.
		if (audioCacheService == null || audioCacheService.getStatus(filename) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Update now that we have the new filename.
		restoreSavedProgress(filename);
		
		// The seek bar works in milliseconds: a 1,800-second episode gives a maximum of 1,800,000.
		// A duration of 0 or less leaves the previous maximum and total time in place.
		if (track.durationSeconds > 0) {
			setTotalTime(TimeFormatter.formatDuration(track.durationSeconds));
			if (getSeekBar() != null) {
				seekBar.setMax(track.durationSeconds * 1000);
			}
		}
		
		updateGotoTrackItem();
		updateCacheMenuItems();

		// Update UI for play/pause, time, status text.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlayerState playerState = audioService.getState();
			if (playerState == PlayerState.Playing) {
				refreshPlaybackUi();
				stopTimeBlink();
				
				String currentFile = getCurrentTrackPath();
				CacheState cacheState = CacheState.PLAYING;
				cacheState = resolveCacheStatus(currentFile, cacheState);
				setStatusText(cacheState);
			} else if (playerState == PlayerState.Paused) {
				startTimeBlink();
				CacheState cacheState = CacheState.PAUSED;
				setStatusText(cacheState);
			} else if (playerState == PlayerState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				
				String currentFile = getCurrentTrackPath();
				CacheState cacheState = CacheState.STOPPED;
				cacheState = resolveCacheStatus(currentFile, cacheState);
				setStatusText(cacheState);
			} else if (playerState == PlayerState.Preparing) {
				stopTimeBlink();
				
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(this.trackIndex);
					if (currentTrack != null && currentTrack.isDownloadable()) {
						boolean inCache = audioCacheService != null && audioCacheService.isCached(currentTrack.uri);
						if (!inCache) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		// The title lookup's result is unused; the event goes to a category that includes this
		// screen's activity name, with the track title as label.
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
	}

	private CacheState resolveCacheStatus(String filename, CacheState defaultState) {
		// The cache status wins unless it is NONE. For example, while playing a downloaded file it
		// returns DOWNLOADED, and for an unknown file, or with no cache service, it returns the
		// default, such as PLAYING.
		CacheState cacheState;
		
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(filename);
		} else {
			cacheState = CacheState.NONE;
		}
		
		if (cacheState == CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}

	// Stores the cache status, together with the playback position when one is known.
	private void saveCacheStatus(String filename, CacheState cacheState) {
		if (filename != null && audioCacheService != null && playlist != null) {
			int position;
			// A position is stored only while the player is on this track; otherwise just the
			// status is written and any saved progress is left as it was.
			if (isCurrentTrackActive()) {
				position = audioService.getCurrentPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgress(filename, position, cacheState);
			} else {
				audioCacheService.setStatus(filename, cacheState);
			}
		}
	}

	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		// With no seek bar, playback starts from 0.
		return 0;
	}

	// Starts or resumes playback, including buffering if required.
	private void playEpisode(PlaybackMode playbackMode) {
		// Nothing happens without a playlist or with an index the playlist rejects; otherwise the
		// player is given this playlist with autoplay on before any play intent is sent.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;					
			audioService.setAutoPlay(true);
		}

		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) {
			return;
		}

		boolean isLocalFile = track.isLocalFile();
		boolean isResourceFile = track.isAsset();
		// Local and asset tracks play directly. Downloadable tracks play from the cache when
		// cached, are streamed in STREAM mode, or are otherwise downloaded with a play intent for
		// when the file arrives. Every play passes the seek bar position, which is also stored as
		// the track's progress.
		if (isLocalFile || isResourceFile) {
			// Local file.
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(track.uri, seekTo);
			}
			setStatusText(CacheState.PLAYING);
			startAndBindService(intent);
		} else if (!track.isAsset() && track.isDownloadable()) {
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioCacheService.isCached(track.uri)) {
				// This episode is in the cache - play it from there.
				Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(track.uri, seekTo);
				// Shows STREAMING only when the player is already streaming this same file; every
				// other case shows PLAYING.
				CacheState cacheState = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming() ? CacheState.PLAYING : CacheState.STREAMING;
				setStatusText(cacheState);
				startAndBindService(intent);
			} else if (playbackMode == PlaybackMode.STREAM) {
				// Not in cache, play from network.
				Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(track.uri, seekTo);
				// Shows PLAYING only when the player is already playing this file from the cache;
				// otherwise it shows STREAMING.
				CacheState cacheState = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingCachedFile() ? CacheState.STREAMING : CacheState.PLAYING;
				setStatusText(cacheState);
				startAndBindService(intent);
			} else if (canStartDownload(track.uri)) {
				// Download this file.
				
				String filename = track.uri;
				if (filename != null && filename.length() > 0) {
					// Without available storage no download starts and a toast is shown; a failed
					// start also shows a toast.
					if (NetworkState.isStorageAvailable()) {
						audioCacheService.setProgress(track.uri, getSeekPosition());
						boolean success = audioCacheService.download(filename, false, true, Podcast21692.createPlayIntent(this, playlist, trackIndex, track.title, RequestCodes.next()));
						if (!success) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void startAndBindService(Intent intent) {
		// The service is started so it outlives the binding. It is bound only if not already
		// bound; when bound, the UI is refreshed straight away.
		startService(intent);

		if (!serviceBound) {
			// Bind to the service so we can call methods on it.
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	// Pauses playback of the current track and marks its cache record as paused.
	private void pausePlayback() {
		// Same test as isCurrentTrackActive: pause is sent, and the cache record marked PAUSED,
		// only when the player is on this exact playlist and track.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentTrackPath(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, Podcast21692_Episode.this.getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	private void restoreSavedProgress(String filename) {
		if (audioCacheService != null) {
			// Only a positive saved position updates the display; 0 or less leaves the seek bar
			// and time as they were.
			int seekPosition = audioCacheService.getProgress(filename);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	private void setStatusText(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the text; every other state shows its label.
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void refreshPlaybackUi() {
		// Always re-looks up the seek bar because onStop nulls the field. When the player is on
		// this track, it shows the live duration and position and starts the one-second updater if
		// playing; otherwise it shows the position saved in the cache, or 0.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentFile = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
			if (audioService.hasTrack() && isCurrentFile) {
				seekBar.setMax(audioService.getDuration());

				// Show the current playback position.
				int seekPosition = audioService.getCurrentPosition();
				String currentTime = "0:00";
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);

				String duration = "0:00";
				int totalDuration = audioService.getDuration();
				if (totalDuration > 0) {
					duration = TimeFormatter.formatTime(totalDuration);
				}				
				setTotalTime(duration);

				// Keep updating the position while playing.
				if (audioService.isPlaying()) {
					// Starts the progressUpdater loop; it re-posts itself each second for as long
					// as playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					String currentFile = currentItem.uri;
					int seekPosition = audioCacheService.getProgress(currentFile);
					String currentTime = "0:00";
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on every refresh. Only user drags act: the player seeks
			// when it is on this track, and the dragged position is stored as the track's progress
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentFile = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						if (isCurrentFile) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentTrackPath(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			// The pause button shows only when the player is playing this very track, not just any
			// track.
			boolean isPlaying = false;
			if (audioService.isPlaying()) {
				isPlaying = isCurrentFile;
			}

			updatePlayPauseButtons(isPlaying);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink() {
		if (blinker != null && currentTimeText != null) {
			// Stopping the blinker leaves the time shown, whichever phase it stopped in.
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// -1 means no swatch, so the control and header backgrounds keep their colors and only the
		// tint is reapplied.
		if (swatchColor != -1) {
			accentColor = swatchColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(accentColor);
			}
		}

		// Show Play and time text in correct colors based on swatch.
		applyToolbarColor(toolbarColor);
	}
	
	private void applyToolbarColor(int toolbarColor) {
		// -1 asks for the toolbar theme's text color; if that theme attribute is unset, the
		// previously stored color is kept.
		if (toolbarColor == -1) {
			int styleId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, styleId));
				this.toolbarColor = toolbarColor;
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.toolbarColor);
		}
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.toolbarColor);
		}
		
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.toolbarColor);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.toolbarColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.toolbarColor);
		}

	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Repeats only while playing. A pause or stop ends the loop after one last update, and
			// a null seek bar after onStop ends it at once; positions from a different track are
			// not shown.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						int seekPosition = audioService.getCurrentPosition();
						String currentTime = "0:00";
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							currentTime = TimeFormatter.formatTime(seekPosition);
						} else {
							seekBar.setProgress(0);
						}
						setCurrentTime(currentTime);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentVisibility = gotoTrackItem.isVisible();
			
			boolean showItem = false;
			if (audioService != null && trackIndex != -1) {
				boolean isPlayingAlbum = isPlaylistActive();
				// The item shows when the player holds this playlist but its current index is not
				// the track shown here.
				boolean isCurrentTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;
				showItem = isPlayingAlbum && !isCurrentTrack;
			}
			if (currentVisibility != showItem) {
				gotoTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	//// AUDIO SERVICE BROADCAST RECEIVER ////

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * STATE_CHANGED updates buttons, status and blinking only when the player type is 2 and
		 * the player's current item matches the track on screen; otherwise the controls are reset.
		 * The other actions follow position, track changes and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = null;
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int newPlayerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				boolean isCurrentPodcast = newPlayerType == 2;
				boolean isCurrentPlaylist = playlist != null && currentItem != null;
				// Requires the playlist's current index to be this screen's track and the
				// broadcast item to be the same track as the playlist's current item.
				boolean isCurrentTrack = isCurrentPlaylist && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem());

				if (isCurrentPodcast && isCurrentTrack) {
					// Enum valueOf throws for a missing state extra or a name that is not a
					// PlayerState constant.
					PlayerState playerState = PlayerState.valueOf(newState);
					updatePlayPauseButtons(playerState == PlayerState.Playing);
					if (playerState == PlayerState.Playing) {
						refreshPlaybackUi();
						stopTimeBlink();
						
						filename = getCurrentTrackPath();
						CacheState cacheState = CacheState.PLAYING;
						cacheState = resolveCacheStatus(filename, cacheState);
						setStatusText(cacheState);
					} else if (playerState == PlayerState.Paused) {
						startTimeBlink();						
						CacheState cacheState = CacheState.PAUSED;
						setStatusText(cacheState);
					} else if (playerState == PlayerState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						
						filename = getCurrentTrackPath();
						CacheState cacheState = CacheState.STOPPED;
						cacheState = resolveCacheStatus(filename, cacheState);
						setStatusText(cacheState);
					} else if (playerState == PlayerState.Preparing) {
						stopTimeBlink();
						
						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(trackIndex);
							if (currentTrack != null && currentTrack.isDownloadable()) {
								boolean buffering = audioCacheService == null || !audioCacheService.isCached(currentTrack.uri);
								if (buffering) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						
						// Preparing returns early, so the go-to item is only updated for the other
						// states.
						return;
					}

					PlayerState state = PlayerState.valueOf(newState);
					if (state == PlayerState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// A state change for another podcast or track clears this screen's seek bar,
					// time and pause button.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				// Only positions for the file on screen are applied, and each one is also stored
				// as that file's cached progress.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing.
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
				// Follows the player onto its new track only when it is playing this playlist and
				// the index actually changed.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Player errors are shown only while a player is bound.
					CacheState cacheState = CacheState.ERROR;
					setStatusText(cacheState);
				}
			}
		}
	}

	//// AUDIO CACHE SERVICE BROADCAST RECEIVER ////

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every branch acts only for the uri currently on screen, compared with equals against
		 * getCurrentTrackPath.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				// Only loads of the shared or podcast-specific cache file affect the menu.
				boolean isCacheFile = filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21692_cache.dat"));
				if (isCacheFile) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheState.DOWNLOADED);
						// Along with the UI update, the DOWNLOADED status is saved, with the
						// current position when the player is on this track.
						saveCacheStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {						
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							// The deleted message stays for 4,500 ms, then the status is rebuilt:
							// PLAYING or PAUSED from the player, otherwise the file's cache
							// status.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {								
										if (audioService.isPlaying()) {
											setStatusText(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentTrackPath()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentTrackPath()));
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}
						
						Toast.makeText(Podcast21692_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {	
						
						setStatusText(CacheState.CANCELLED);
						
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {	
						String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentTrackPath())) {
						String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
						if (statusText != null) {
							// Enum valueOf throws if the status name is not a CacheState constant.
							CacheState cacheState = CacheState.valueOf(statusText);
							setStatusText(cacheState);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	//// FILE DOWNLOADER SERVICE BROADCAST RECEIVER ////

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {
						long currentBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);

						// With a known total, the status shows bytes of total and the bar is
						// scaled through the same conversion for both values, hiding once progress
						// reaches the maximum. An unknown total of 0 shows only the bytes
						// received.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Scale down download progress to a scale compatible
							// with the display.
							int progress = TimeFormatter.toProgressValue(currentBytes);
							int max = TimeFormatter.toProgressValue(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							// No progress bar is updated in this case, only the text.
							setStatusMessage(TimeFormatter.formatSize(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {
						
						setStatusText(CacheState.CANCELLED);
						
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentTrackPath())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	private void hideDownloadProgress() {
		// Looked up lazily because the progress view may not have been fetched yet.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when there is no seek bar.
		setCurrentTime("0:00");		
	}
}
