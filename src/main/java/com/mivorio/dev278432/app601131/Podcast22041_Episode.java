/*
 * An Android screen for one episode of a podcast playlist, with play and pause buttons, a seek
 * bar, a status line, a download progress bar and menu actions that download, cancel, delete,
 * stream, rewind and share. onStart loads the playlist, shows the track at trackIndex, binds the
 * audio playback service and the cache service, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. The service connection callbacks reconcile
 * this screen's playlist with the service's and restore the seek position. The receivers act only
 * on broadcasts whose URI matches getCurrentFile(), the URI of the track at trackIndex. Playlist,
 * trackIndex and the two service references are the state that every handler reads.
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

public class Podcast22041_Episode extends MivorioActivity {
	
	/**
	 * Gates the download and download-and-play entries in both the context menu and the options
	 * menu; this class only reads it and never reassigns it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * One checker shared by every instance of this screen, used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The bound flags turn true only in onServiceConnected, while the bindStarted flags turn true
	 * just before bindService, so a second onStart that runs before the connection arrives does
	 * not bind again; onStop clears both flags together with the service reference.
	 */
	private boolean cacheBound;
	private boolean cacheBindStarted;
	private boolean audioBound;
	private boolean audioBindStarted;
	private TextView statusView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ProgressBar downloadProgress;
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate looks it up by activity class name; showTrack puts the matching
	 * activity name into the analytics category.
	 */
	int episodeId = -1;
	/**
	 * Index into playlist of the track on screen, or -1 for none. It changes only in showTrack and
	 * when restored from the saved bundle, and getCurrentFile, the menus and every receiver key
	 * off it.
	 */
	private int trackIndex = -1;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;
	private boolean shareEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Toggled on each tick of blinker, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	/**
	 * Read by the play button and by context item 15; onStart replaces this default with the saved
	 * preference on every start.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	/**
	 * Created on the activity's thread, so the delayed status restore after a delete runs there
	 * and may touch views.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int tintColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
    /**
     * Each branch except LOADED compares the broadcast URI with getCurrentFile(), so cache events
     * for other episodes leave this screen untouched. getCurrentFile() returns an empty string
     * when no track is shown, and the length check keeps an empty extra from matching it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
    			
    			// Only the two cache files that this screen loads in cacheConnection and onStart
    			// can change which download items apply, so a load of any other file is ignored.
    			if (filename != null &&
    					(filename.equals("audio_cache.dat") || filename.equals("Podcast22041_cache.dat"))) {
    				updateDownloadMenuItems();
    			}
    		}
    		else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
    				updateDownloadMenuItems();
    			}
    		}
    		else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
    				// A finished or already-cached download ends the progress display, refreshes
    				// the menu items, which now offer delete instead of download, and marks the
    				// status DOWNLOADED before the state is stored in the cache service.
    				hideDownloadProgress();
        			updateDownloadMenuItems();
        			setStatus(CacheState.DOWNLOADED);
        			
        			if (cacheService != null && playlist != null) {
        				// The live position is stored with the DOWNLOADED state when the service holds
        				// this track. -1, meaning no service position, stores the state alone.
        				int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
        				if (seekPosition != -1) {
            				cacheService.setProgress(fromUri, seekPosition, CacheState.DOWNLOADED);
        				}
        				else {
            				cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
        				}
        			}
    			}
    		}
    		else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
    				// The "deleted" text stays on screen for 4500 ms. The runnable then reads the
    				// service fields as they are at that moment: playing gives PLAYING, paused
    				// gives PAUSED, and otherwise the cache service's own status for the file.
    				// When neither service is bound any more, only the menu refresh runs.
    				showStatusMessage(context.getString(R.string.status_deleted));
    				if (handler != null) {
						handler.postDelayed(new Runnable() {
	    					@Override
							public void run() {
	    						if (audioService != null) {
	    							if (audioService.isPlaying()) {
	    								setStatus(CacheState.PLAYING);
	    							}
	    							else if (audioService.isPaused()) {
	    								setStatus(CacheState.PAUSED);
	    							}
	    							else if (cacheService != null) {
	    								setStatus(cacheService.getStatus(getCurrentFile()));
	    							}
	    						}
	    						else if (cacheService != null) {
	    							setStatus(cacheService.getStatus(getCurrentFile()));
	    						}

	    						updateDownloadMenuItems();
	    					}
	    				}, 4500);
	    			}
					
					Toast.makeText(Podcast22041_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		}
    		else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
    				// A cancel from the cache service clears the status to CANCELLED but leaves
    				// the progress bar alone; the downloader's CANCELLED broadcast is the one that
    				// hides it.
    				setStatus(CacheState.CANCELLED);
    				updateDownloadMenuItems();
    			}
    		}
    		else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
    				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					// A non-empty error text from the broadcast is shown in full through the
					// error_message format; without one, only the generic ERROR label appears.
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatus(CacheState.ERROR);
					}
					updateDownloadMenuItems();
    			}
    		}
    		else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			// This branch matches the FILE extra rather than FROM_URI. The STATUS extra must
    			// be the name of a CacheState constant, since valueOf throws
    			// IllegalArgumentException for any other string.
    			String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
    			if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
    				String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
    				if (state != null) {
    					CacheState cacheState = CacheState.valueOf(state);
            			setStatus(cacheState);
                		updateDownloadMenuItems();
    				}
    			}
    		}
		}
	}

	/**
	 * Receives download progress, cancel and error broadcasts and, like the cache receiver, acts
	 * only on those for the shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
					
					// With a known total, the text shows bytes so far of the total and the bar is
					// scaled by TimeFormatter.toProgressValue on both counts. The bar hides itself
					// once progress reaches max, so a completed download never leaves a full bar
					// showing. A total of 0, meaning an unknown length, shows only the byte count
					// and leaves the bar as it is.
					if (totalBytes > 0) {
						showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						// The bar is looked up lazily and the reference kept; onStop does not
						// clear it, unlike statusView and seekBar.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						showStatusMessage(TimeFormatter.formatSize(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

		    		updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatus(CacheState.CANCELLED);
					hideDownloadProgress();
	        		updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatus(CacheState.ERROR);
					}
					// The error path hides the bar after setting the text, so a failed download
					// does not leave a partial bar on screen.
					hideDownloadProgress();
	        		updateDownloadMenuItems();
				}
			}
		}
		
	}

	/**
	 * Turns playback service broadcasts into seek bar, button, blink and status changes for the
	 * shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				// When the broadcast does not come from player type 2, there is no playlist or
				// item, the playlist's current index differs from trackIndex, or the service's
				// item is a different track, this screen is not the one playing. It then shows the
				// idle look: seek bar at 0, play button shown and the time blinking.
				if (playerType != 2 || playlist == null || currentItem == null ||
						playlist.getCurrentIndex() != trackIndex || !currentItem.isSameTrack(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
				else {
					// The STATE extra must name a PlayerState constant; valueOf throws on a null
					// or unknown name. The same mapping from state to display appears again in
					// showTrack.
					PlayerState playerState = PlayerState.valueOf(state);
					updatePlayPauseButtons(playerState == PlayerState.Playing);
					
					if (playerState == PlayerState.Playing) {
						syncProgress();
						startBlink();
						setStatus(getCacheStatus(getCurrentFile(), CacheState.PLAYING));
					}
					else if (playerState == PlayerState.Paused) {
						stopBlink();
						setStatus(CacheState.PAUSED);
					}
					else if (playerState == PlayerState.Stopped) {
						resetSeekBar();
						startBlink();
						setStatus(getCacheStatus(getCurrentFile(), CacheState.STOPPED));
					}
					else if (playerState == PlayerState.Preparing) {
						// Preparing shows "buffering" only for a downloadable item that is not yet
						// cached, since a cached file plays from local storage.
						startBlink();
						
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
								showStatusMessage(getString( R.string.buffering));
							}
						}
					}

					// The goto-current item is recomputed only on Playing, the state that follows
					// a track change inside the playlist.
					if (PlayerState.valueOf(state) == PlayerState.Playing) {
						updateGotoItemVisibility();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				
				// Positions arrive in milliseconds, the unit the seek bar uses. Each one is also
				// written to the cache service, so reopening the episode later starts the bar
				// where playback was.
				if (isCurrentFile(fromFile)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress(fromFile, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
				// The screen is redrawn only when the service moves to a different index of this
				// screen's playlist.
				if (newIndex != trackIndex && isPlayingPlaylist()) {
					showTrack(newIndex);
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				// An error broadcast changes the status only while the service is bound; it does
				// not check which track failed.
				if (audioService != null) {
					setStatus(CacheState.ERROR);
				}
			}
		}
		
	}

	/**
	 * Plays in the preferred mode and records a "Play" event under the podcast's category.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
	    	Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22041");
		}
		
	}

	/**
	 * Pauses only if the service is on this screen's track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
		
	}

	/**
	 * The connection runs asynchronously after bindService in onStart or startAudioService, so the
	 * service fields are null until it arrives and every caller checks them.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder)service;
			// If the binder's reference returns null, the callback stops early and audioBound
			// stays false, so the screen behaves as if no service were bound.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			// Update UI to reflect current progress
			syncProgress();
			
			// Sync up playlist with service's current playlist
			if (playlist != null) {
				// When both playlists are the same, the service's instance replaces this screen's
				// so that its current index and player state are shared. A different service
				// playlist is replaced by this one only while it is not preparing, playing or
				// paused, so another podcast that is in use keeps going. A missing or empty
				// service playlist is always replaced.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else {
						if (servicePlaylist.playerState != PlayerState.Preparing &&
								servicePlaylist.playerState != PlayerState.Playing &&
								servicePlaylist.playerState != PlayerState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto-current item depends on the service, which was null when the menu was
				// last prepared.
				supportInvalidateOptionsMenu();

				// A track paused on this same item keeps the time shown steadily rather than
				// blinking, matching the Paused branch in the receivers.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlayerState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			}
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// Adopt the service's playlist if it belongs to this activity
					String activityClassName = Podcast22041_Episode.this.getClass().getName();
					// With no playlist of its own, the screen adopts the service's playlist only
					// when it was created for this activity class, matched by the class name its id
					// starts with, or by its name.
					if ((servicePlaylist.id != null && servicePlaylist.id.startsWith(activityClassName + "/")) || activityClassName.contains(servicePlaylist.name)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
			audioService = null;
		}
		
	};
	
	/**
	 * While the service plays, this runnable posts itself again after 1000 ms. It stops
	 * rescheduling once the service pauses, stops or is unbound, or onStop nulls seekBar. The bar
	 * moves only when the service's playlist and index match this screen's track.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				
				boolean playingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean playingCurrentTrack = (playingPlaylist && audioService.currentTrackIndex == trackIndex);
				
				if (playingCurrentTrack) {
					int currentPosition = audioService.getCurrentPosition();
					
					// A zero or negative position shows as 0:00 with the bar at its start.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
					
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
		
	};

	/**
	 * Merges the shared cache file audio_cache.dat first and then makes this podcast's file the
	 * current one, so status lookups for this podcast's URIs go to it. After that the shown
	 * track's status is loaded, and its saved position is restored unless the audio service is
	 * already on this track, whose live position takes precedence through syncProgress.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			@SuppressWarnings("rawtypes")
			ServiceBinder binder = (ServiceBinder)service;
			
			cacheService = (AudioCacheService) binder.serviceReference.get();
			// Set even when the reference comes back null, so onStop still unbinds.
			cacheBound = true;
			
			if (cacheService != null) {
				cacheService.loadAndMerge("audio_cache.dat");
				cacheService.setCurrent("Podcast22041_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFromCache(item.uri);
						boolean currentPlaylist = audioService == null ? false :
							playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = audioService == null ? false :
							currentPlaylist && audioService.currentTrackIndex == trackIndex;
						if (!currentTrack) {
							restoreProgress(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
		
	};
	
	/**
	 * Each tick flips the current-time view's visibility; nothing happens until setCurrentTime or
	 * startBlink has found that view.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;				
			}
		}
		
	});

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22041_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The resource array lists the activity classes this screen can treat as its parent.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem. Cases 14 and 15, and
	 * case 11 when it starts a download, leave the switch by break and reach the "Play" analytics
	 * event at the end; every other case returns directly.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

	    switch (item.getItemId()) {
		case 16:
			// Returns true whether or not anything was paused, so the menu click counts as handled
			// either way.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
				return true;
			}
			else {
				return true;
			}
		case 17:
			if (isPlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
			else {
				return true;
			}
		case 18:
			// isPlayingPlaylist also proves audioService is not null. The stored progress is reset
			// for the playlist's current item, and the bar only when that item is the one on
			// screen.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			return true;
		case 11:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// A fresh request code from RequestCodes.next() keeps this PendingIntent from
					// being matched to an earlier one with other extras. The same intent goes to
					// the cache service directly when bound, or as the AUTOPLAY_INTENT extra of a
					// DOWNLOAD start intent.
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast22041.createPlayIntent(this, playlist, trackIndex,
							currentItem.title, requestCode);
					if (cacheService != null) {
						cacheService.download(getCurrentFile(), false, true, autoPlayIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case 12:
			// A plain download passes autoplay false; without a bound service the same request
			// travels as an intent to the cache service.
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
		case 13:
			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			
			return true;
		case 14:
			// Forces streaming whatever the saved preference, although startPlayback still plays
			// the cached file first when there is one.
			startPlayback(PlaybackMode.STREAM);
			break;
		case 15:
			startPlayback(playbackMode);
			break;
		case 19:
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentFile());
			}
			else {
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			
			return true;
		default:
			return super.onContextItemSelected(item);
		}

	    getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22041");
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast22041_activity_title);
		
		// The stub is filled with the episode controls. NO_ID keeps the id that the inflated root
		// declares in its own layout; if inflation returns null the stub area is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Registering the buttons and their container for context menus makes a long press open
		// the menu from onCreateContextMenu, while a short press plays or pauses.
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
		
		if (episodeId == -1) {
			episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22041");
		}
		
		// Only the index is restored here; onStart then shows it, since trackIndex is no longer -1
		// there.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent startupIntent = getIntent();
			if (startupIntent != null) {
				int position = startupIntent.getIntExtra("TRACK_INDEX", -1);
		    	playlist = Podcast22041_PlaylistManager.getCurrentPlaylist();
		    	
		    	showTrack(position);
			}
		}

		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));		

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 means no swatch colour yet, so the tint comes from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * The header is set even when no items follow. Items are added only once the cache service is
	 * bound and a playlist exists, because every choice depends on the cache status of the shown
	 * file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null) {
			return;
		}
		
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean playingPlaylist = isPlayingPlaylist();
		boolean playingCurrentTrack = isPlayingCurrentTrack();
		
		// The first branch covers a downloadable track that is not yet cached: it offers download,
		// cancel, stream, pause and stop. The other branch covers cached or non-downloadable
		// tracks: it offers play, pause and stop.
		if (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
			if (downloadEnabled && isDownloadable(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered only when the cache status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED, so a track already in one of those states is not
			// started a second time from the network.
			boolean canStream = true;
			CacheState state;
			if (cacheService != null) {
				state = cacheService.getStatus(getCurrentFile());
					
				if (state == CacheState.STREAMING ||
					state == CacheState.DOWNLOADING ||
					state == CacheState.DOWNLOADED ||
					state == CacheState.PLAYING ||
					state == CacheState.PAUSED) {
					
					canStream = false;
				}
			}
			
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			
			if (playingPlaylist && playingCurrentTrack && audioService !=null ) {
				if (audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
			}
			if (playingPlaylist && playingCurrentTrack && audioService !=null ) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			if (audioService == null) {
				if (!playingCurrentTrack || (!audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				// Play appears when the service is on another track or not playing, pause only
				// while it plays this track, and stop while it plays or is paused on it.
				if (!playingCurrentTrack || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (playingPlaylist && playingCurrentTrack && audioService !=null ) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}
				if (playingPlaylist && playingCurrentTrack && audioService !=null ) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
		}
		
		// Rewind is offered only when the bar is past its start.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete depends only on the cache, so it is offered on both branches above.
		if (cacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The four item references are kept so that updateDownloadMenuItems and
		// updateGotoItemVisibility can toggle them later; both skip any that is still null because
		// the menu was not yet created.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is pinned to the toolbar with a fixed icon when enabled, and removed from the menu
		// otherwise.
		if (shareEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes a later onStart read the new TRACK_INDEX. The playlist is swapped
			// only when the manager has one, and a missing index keeps the track that is already
			// shown.
			setIntent(intent);
			
			Playlist newPlaylist = Podcast22041_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

	    switch (item.getItemId()) {
	    case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
	    // Moves this screen to the playlist's current index, which the service shares once
	    // onServiceConnected has adopted its instance.
	    case R.id.goto_current_track:
	    	if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
	    	}
	    	else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
			return true;
		// The download, cancel, delete, rewind and stop entries repeat the matching context menu
		// cases, including the intent fallback when the cache service is unbound.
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
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentFile());
			}
			else {
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			return true;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Builds "title (artist, album, date) uri". For artist "A", album "B" and a date that
		// parses, the result is "Ep (A, B, formatted date) uri". With only an album and an
		// unparsable date it is "Ep (B) uri". The activity title is used only when there is no
		// playlist; with a playlist but no item at trackIndex, the text stays empty.
		case R.id.share:
			String artist = null;
			String album = null;
			String date = null;
			String trackTitle = "";
			String actionName = getTitle().toString();
			
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					trackTitle = currentItem.title;
					artist = currentItem.artist;
					album = currentItem.album;
					date = currentItem.pubDate;

					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						trackTitle += " (";

						if (hasArtist) {
							trackTitle += artist;
							if (hasAlbum) {
								trackTitle += ", " + album;
							}
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									trackTitle += ", " +
										DateUtils.formatDateTime(this, pubDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum) {
							trackTitle += album;
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									trackTitle += ", " +
									DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
								
							}
						}
						else if (hasDate) {
							Date pubDate = DateParser.parse(date);
							if (pubDate != null) {
								trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle += ")";
					}
					
					trackTitle += " ";
					trackTitle += currentItem.uri;
				}
				actionName = trackTitle;
			}

			// The text is wrapped in the listening_to string and offered to any app that accepts a
			// plain-text ACTION_SEND.
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, actionName));
			startActivity(intent);
			return true;
		default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is visible only when the service plays this playlist, it has a current
		// index, and that index differs from the shown one.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				int currentTrackIndex;
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());					
				currentTrackIndex = playlist.getCurrentIndex();
			
				gotoCurrentItem.setVisible((playingPlaylist &&
						(currentTrackIndex != -1) && (currentTrackIndex != trackIndex)));
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Download is offered for an uncached downloadable track whose state allows it. Cancel is
		// offered while it is queued or downloading, and delete once cached. Unlike
		// updateDownloadMenuItems, cancel here also covers QUEUED.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isPlayable;
			boolean downloadable;
			boolean canDownload;
			
			isPlayable = (currentItem != null && currentItem.isDownloadable());
			downloadable = isPlayable && !cacheService.isCached(fromUri);
			
			if (downloadItem != null) {
				canDownload = downloadable && isDownloadable(fromUri);
				downloadItem.setVisible(canDownload);
			}
			
			if (cancelDownloadItem != null) {
				canDownload = downloadable && isQueuedOrDownloading(fromUri);
				cancelDownloadItem.setVisible(canDownload);
			}

			if (deleteItem != null) {
				canDownload = isPlayable && cacheService.isCached(getCurrentFile());
				deleteItem.setVisible(canDownload);
			}
		}
		else {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track" and read back in onCreate; -1 is saved when no track is shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A playlist is taken from the manager only when none is held yet, and a track is shown
		// from trackIndex or else from the intent's TRACK_INDEX. With neither, nothing is drawn.
		if (playlist == null) {
	    	playlist = Podcast22041_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int position;
			
			if (trackIndex != -1) {
				position = trackIndex;
		    	showTrack(position);
			}
			else {
				Intent startupIntent = getIntent();
				if (startupIntent != null) {
					position = startupIntent.getIntExtra("TRACK_INDEX", -1);
					if (position != -1) {
				    	showTrack(position);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, with player type 2, while the cache service is
		// also started so it keeps running between unbind and rebind. When the cache service is
		// still bound, the two cache files are reloaded instead.
		if (!audioBound && !audioBindStarted) {
			audioBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindStarted) {
			cacheBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrent("Podcast22041_cache.dat");
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers exactly once.
		if (audioReceiver == null) {
	        IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
	    	}
		}

		if (downloaderReceiver == null) {
	        IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
	        downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
	        downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
	        downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	   		}
		}

		if (cacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
	    	}
		}

		// The bind above has not connected yet at this point, so this call does nothing until a
		// service is already held; onServiceConnected repeats it.
		syncProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The cache is saved before unbinding, while cacheService may still be set.
		AudioCacheService.requestSave(this, cacheService);
		
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindStarted = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
	   	}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
	   	}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
	   	}

		// The view caches are cleared so that setStatus and getSeekBar look the views up again
		// after a restart.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// -1 means the swatch has no colour, so the background colours are left alone and only the
		// tint is applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout topControls = (LinearLayout)findViewById(R.id.episode_header);
			if (topControls != null) {
				topControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(bodyTextColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Returns the bar's position in milliseconds, which startPlayback sends as SEEK_TO, or 0 when
	 * there is no bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	private void updateStatusFromCache(String fromUri) {
		if (cacheService != null) {
			setStatus(cacheService.getStatus(fromUri));
		}
	}
	
	/**
	 * Serves as the key for every cache and receiver lookup, and returns an empty string when
	 * there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
	}
	
	private void applyToolbarColor(int textColor) {
		// -1 takes the text colour of the theme named by the toolbar_theme attribute; when that
		// resolves to 0, the previous tintColor stays.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
			}
		}
		else {
			tintColor = textColor;
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Skipping an id that is already present keeps the two branches of onCreateContextMenu from
	 * adding an item twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	private void restoreProgress(String fromUri) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(fromUri);
			// Only a saved position above 0 moves the bar, so 0 leaves whatever the bar already
			// shows.
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		
		CacheState state = cacheService.getStatus(fromUri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}
	
	/**
	 * True for every state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. PAUSED or
	 * STREAMING, for example, still allow a download.
	 */
	private boolean isDownloadable(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		
		CacheState state = cacheService.getStatus(fromUri);
		return state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING;
	}

	/**
	 * True only when the service holds the same playlist and its track index equals trackIndex;
	 * false while it is unbound.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
		playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentFile(String fromFile) {
		return fromFile != null && fromFile.length() > 0 &&
				fromFile.equals(getCurrentFile());
	}
	
	private void hideDownloadProgress() {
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
    	setCurrentTime("0:00");
	}

	/**
	 * Starting the service as well as binding it keeps playback going after onStop unbinds. When
	 * already bound, only the progress display is synced.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		
		if (!audioBound) {
			audioBindStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncProgress();		
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setStatus(CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
	    }
		if (statusView != null){
			// STOPPED and READY leave the line blank. status must not be null, since every other
			// value has getLabel called on it.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}
	
	private void showStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
	    }
		if (statusView != null){
			statusView.setText(message);
		}
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * Invalidates the options menu only when the visibility actually changes, which avoids a
	 * redraw on every Playing broadcast.
	 */
	private void updateGotoItemVisibility() {
		if (gotoCurrentItem != null) {
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean showItem = audioService != null && trackIndex != -1 && isPlayingPlaylist() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (isVisible != showItem) {
				gotoCurrentItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Toggles each item only when its visibility changes, and invalidates the menu once if any
	 * did. Here cancel appears only for DOWNLOADING, not QUEUED.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;
		
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		else {
			String fromUri = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isPlayable;
			boolean downloadable;
			boolean canDownload;
			
			isPlayable = (currentItem != null && currentItem.isDownloadable());
			downloadable = isPlayable && !cacheService.isCached(fromUri);
			
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				canDownload = downloadable && isDownloadable(fromUri);
				if (isVisible != canDownload) {
					downloadItem.setVisible(canDownload);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				canDownload = downloadable && cacheService.getStatus(fromUri) == CacheState.DOWNLOADING;
				if (isVisible != canDownload) {
					cancelDownloadItem.setVisible(canDownload);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				canDownload = isPlayable && cacheService.isCached(getCurrentFile());
				if (isVisible != canDownload) {
					deleteItem.setVisible(canDownload);
					changed = true;
				}
			}
		}
		
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * With no cache service the default is returned. A NONE status is also replaced by the
	 * default: cache NONE with default PLAYING gives PLAYING, while cache DOWNLOADED gives
	 * DOWNLOADED.
	 */
	private CacheState getCacheStatus(String filename, CacheState defaultValue) {
		CacheState result = CacheState.NONE;
		
		if (cacheService != null) {
			result = cacheService.getStatus(filename);
		}
		
		if (result == CacheState.NONE) {
			result = defaultValue;
		}
		
		return result;
	}
	
	/**
	 * The container's click listener is swapped as well, so a tap anywhere in the button area
	 * pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
	    }
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
	    }
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Does nothing when there is no playlist or no item at position. trackIndex is assigned before
	 * the helper calls, so getCurrentFile and the cache lookups below already see the new track.
	 */
	private void showTrack(int position) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				String description = item.description;
				String pubDate = "";
				
				trackIndex = position;
				
				// A parsable date shows as a span relative to now at minute resolution; one that
				// fails to parse is shown as the raw string.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date date = DateParser.parse(item.pubDate);
					Date actualPubDate = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), actualPubDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						pubDate = item.pubDate;
					}
				}
		
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shows a one-based position: index 0 in a 12-item playlist gives 1 and 12 to
					// the x_of_y format.
					final String trackstr = getString(R.string.x_of_y,
							(trackIndex + 1), playlist.size());
					if (trackView != null) {
						trackView.setText(trackstr);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
		
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateView != null) {
						dateView.setText(pubDate);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
		
				if (description == null) {
					description = getString(R.string.no_description);
				}
				
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText(description);
				}

				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
		
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (("").length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
		
				updateStatusFromCache(item.uri);
		
				// A null default leaves NONE as null, so the bar is hidden for every status except
				// DOWNLOADING.
				if (getCacheStatus(item.uri, null) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(item.uri);
		
				if (item.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
					if (getSeekBar() != null) {
						// item.durationSeconds is in seconds and the seek bar works in milliseconds, so
						// 90 s gives a max of 90000. syncProgress replaces this with the service's
						// own duration once this track is prepared.
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				updateGotoItemVisibility();
				updateDownloadMenuItems();
				
				// Mirrors the state handling of the STATE_CHANGED receiver, so a track shown while
				// the service is busy gets the same buttons and status.
				if (audioService != null) {
					boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);
					
					PlayerState playerState = audioService.getState();
					
					if (playerState == PlayerState.Playing) {
						syncProgress();
						startBlink();
						setStatus(getCacheStatus(getCurrentFile(), CacheState.PLAYING));
					}
					else if (playerState == PlayerState.Paused) {
						stopBlink();
						setStatus(CacheState.PAUSED);
					}
					else if (playerState == PlayerState.Stopped) {
						resetSeekBar();
						startBlink();
						setStatus(getCacheStatus(getCurrentFile(), CacheState.STOPPED));
					}
					else if (playerState == PlayerState.Preparing) {
						startBlink();
						
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(Podcast22041_Episode.this, episodeId) + ")", "Show Track", title);				
			}
		}
	}
	
	/**
	 * Starts only when the current-time view has already been found by setCurrentTime, and makes
	 * it visible at once so the first tick begins from the shown text.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	/**
	 * The bar is looked up fresh each time. When the service is not on this track, it shows the
	 * cache's saved position for the shown item, or 0. When it is on this track, it takes the
	 * service's duration as max and its live position, and starts progressUpdater while playing.
	 */
	private void syncProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean playingCurrentTrack = (playingCurrentPlaylist && audioService.currentTrackIndex == trackIndex);
			
			if (!audioService.hasTrack() || !playingCurrentTrack) {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				
				if (cacheService != null && item != null) {
					int seekPosition = cacheService.getProgress(item.uri);
					if (seekPosition > 0) {
				 		seekBar.setProgress(seekPosition);
				 		setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			else {
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int maxTime = audioService.getDuration();
				setTotalTime(maxTime > 0 ? TimeFormatter.formatTime(maxTime) : "0:00");
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			
			// The listener is replaced on every call. A user drag seeks the service only when it
			// plays this track, but always updates the time text and saves the position, so the
			// next play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean playingCurrentTrack = (playingCurrentPlaylist && audioService.currentTrackIndex == trackIndex);

						if (playingCurrentTrack) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Don't need to do anything here
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Don't need to do anything here					
				}
				
			});
			
			updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
		}
	}
	
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean playingCurrentTrack = (playingPlaylist && audioService.currentTrackIndex == trackIndex);

			if (playingCurrentTrack) {
				// The cache status is set to PAUSED before the PAUSE intent is sent, so the stored
				// state already reads paused when the service's broadcast arrives.
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Remote items that are not live streams and are downloadable play from the cache when
	 * present, stream when the mode is STREAM, and otherwise download with autoplay. Local files
	 * and assets are sent straight to the service. Remote live streams and non-downloadable remote
	 * items start nothing here.
	 */
	private void startPlayback(PlaybackMode playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and autoplay before any intent, so the TRACK_INDEX
			// sent below refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (cacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}

						// Already downloaded: play the cached file
						if (cacheService.isCached(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
							// The bar's position goes both into SEEK_TO and into the cache, so
							// playback resumes where the bar stands.
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							// STREAMING is shown only when the service is already on this file and
							// streaming it; otherwise PLAYING.
							setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(intent);
							return;
						}

						if (playerType == PlaybackMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(intent);
							return;
						}

						// Download first, then play
						if (isDownloadable(item.uri)) {
							String url = item.uri;
							if (url != null && url.length() > 0) {
								if (NetworkState.isStorageAvailable()) {
									cacheService.setProgress(item.uri, getSeekPosition());
									// The autoplay flag is true here, with the play intent the cache
									// service sends once the file is in, whereas the plain download
									// paths pass false. A false return means the download did not
									// start.
									if (!cacheService.download(url, false, true, Podcast22041.createPlayIntent(this,
											playlist, trackIndex, item.title, RequestCodes.next()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else {
					Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}
					setStatus(CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

}
