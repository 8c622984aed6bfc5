/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, time labels, a
 * status line and download, cancel and delete options. onStart binds to the audio playback service
 * and the audio cache service and registers three local broadcast receivers; onStop undoes all of
 * it and nulls the service fields, so almost every method checks those references first. The shown
 * episode is trackIndex into playlist, and loadTrack fills the views for it. The connection
 * callbacks, receivers and menu handlers then keep status text, seek bar, buttons and menu
 * visibility in step with playback and cache state. Playback commands go to the player service as
 * intents that carry the track index, player type 2 and a seek position.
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

public class Podcast21688_Episode extends MivorioActivity
{
	/**
	 * -1 means not yet resolved; onCreate looks it up by activity name, and loadTrack puts it in
	 * the analytics category.
	 */
	int categoryId = -1;
	/**
	 * -1 means no track is loaded. Only loadTrack sets it, and only after the playlist has an item
	 * at that index. onSaveInstanceState keeps it under "Track" so onCreate can restore it.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item as an always-shown action; when false it
	 * removes that item. No code in this class reassigns it.
	 */
	private boolean showShareOption = true;
	/**
	 * Refreshed from PodcastPreferences in each onStart. In startPlayback, STREAM means an
	 * uncached downloadable item is streamed instead of being downloaded first.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Static, so it is shared by every instance. It gates the download context items and the
	 * download, cancel and delete option items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Runs the delayed status restore that follows the "deleted" message in the cache receiver.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB value, with alpha 0xDF over white, used until applyToolbarColor replaces it with a
	 * given or theme text color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent activity
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
	/**
	 * Views in the fields below are looked up lazily on first use and reused after that; onStop
	 * clears only statusTextView and seekBar.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private ProgressBar downloadProgressBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * One listener instance of each kind is created; updateControlButtons swaps which one the
	 * controls container uses, so a tap there does what the visible button does.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The playlist this screen shows. It may be replaced by the service's own instance when both
	 * describe the same playlist, so current-index reads follow playback.
	 */
	private Playlist playlist;
    /**
     * Set in onServiceConnected and null whenever the service is unbound or disconnected.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only once the connection arrives. serviceBindRequested is set before
     * bindService, so onStart does not bind a second time while a connection is pending. onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    
    /**
     * Used to register the three receivers in onStart and unregister them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;

	private TextView statusTextView;
	
	/**
	 * Background color taken from the toolbar swatch and applied to the controls and header
	 * containers.
	 */
	private int toolbarColor;

	/**
	 * These cache-service fields follow the same bound/requested pattern as the player service
	 * fields above.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;	

	//variables for toggling
    private Blinker statusBlinker = new Blinker(new Runnable()
    {
    	// Each tick flips the current-time label once, so repeated ticks make it blink.
    	// statusVisible is read before it is flipped: when it is false the label goes INVISIBLE
    	// and the flag becomes true, so the next tick shows the label again.
    	@Override
    	public void run()
    	{
    		if (currentTimeView != null)
    		{
    			// toggle the current time text on and off
    			currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
    			statusVisible = !statusVisible;
    		}
    	}
    });
    /**
     * Phase flag of the blink; only the blinker runnable reads and flips it.
     */
    private boolean statusVisible;
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * Starts playback in the current playerMode and records a "Play" analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playerMode);
			Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Podcast21688");
		}
	}

	/**
	 * Pauses only when the service is on this track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists; updateMenuItems,
	 * updateGoToCurrentItem and onPrepareOptionsMenu toggle their visibility.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * On connect, it reconciles this screen's playlist with the one the service holds. Without a
	 * local playlist it adopts the service's playlist when that playlist belongs to this activity.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
    {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) 
		{
    		// get service
    		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
    		// If the binder's reference yields null, the method leaves before serviceBound is set,
    		// so the screen behaves as unbound.
    		if (audioService == null)
    		{
    			return;
    		}
    		
    		serviceBound = true;
    		// Runs before the playlist reconciliation below, so the seek bar shows the service's
    		// position, or the saved progress, as soon as the connection exists.
    		updateSeekBar();
    		if (playlist != null)
    		{
    			// grab a reference to the service's active playlist and determine whether to use it.
    			Playlist activePlaylist = audioService.getPlaylist();
    			// A null or empty service playlist is treated as free and is replaced with this
    			// one.
    			if (activePlaylist != null && activePlaylist.size() != 0)
    			{
	    			// if playlist equals the currently playing playlist then use the active one instead
	    			if (playlist.isSamePlaylist(activePlaylist))
	    			{
	    				// Using the service's instance means getCurrentIndex here reflects the
	    				// track the service is actually on.
	    				playlist = activePlaylist;
	    			}
	    			else if (activePlaylist.playerState != AudioService.PlayerState.Preparing && activePlaylist.playerState != AudioService.PlayerState.Playing && activePlaylist.playerState != AudioService.PlayerState.Paused)
	    			{
	    				// if the active playlist is not in use, let's get the service looking at this playlist.
	    				audioService.setPlaylist(playlist);
	    				// Player type 2 marks the service's playlist as set by this kind of
	    				// screen; the no-playlist branch below checks getPlayerType() == 2 before
	    				// adopting a playlist.
	    				audioService.playerType = 2;
	    			}    				
    			}
    			else
    			{
    				// active playlist is empty.
    				audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
    			}    				
	    		
	    		// Makes onPrepareOptionsMenu run again, now that a service and playlist exist.
	    		supportInvalidateOptionsMenu();
	    		if (audioService != null && playlist.getCurrentIndex() == trackIndex)
	    		{
	    			// When the service is paused on this very track, stopStatusBlink starts the
	    			// blinker, so the current time flashes while paused.
	    			if (audioService.getState() == AudioService.PlayerState.Paused)
	    			{
	    				AudioItem audioItem = playlist.getCurrentItem();
	    				if (audioItem != null)
	    				{
	    					if (audioItem.isSameTrack(audioService.getCurrentItem()))
	    					{
	    						stopStatusBlink();
	    					}
	    				}
	    			}
	    		}
    		}
    		else
    		{
    			// check for the existence of an active playlist in the service.
    			// if we find one, then load it before starting the track.
    			Playlist activePlaylist = audioService.getPlaylist();
    			// Without a local playlist, a non-empty service playlist is adopted only if the
    			// service reports player type 2 and the playlist matches this class.
    			if (activePlaylist != null && activePlaylist.size() > 0)
    			{
    				// check if the active playlist belongs to this activity, if so, load the track
    				if (audioService.getPlayerType() == 2)
    				{
	    				String myClassName = getClass().getName(); 
	    				// Ownership test: the id starts with this class's full name followed by
	    				// "/", or the class name contains the playlist's name.
	    				if ((activePlaylist.id != null && activePlaylist.id.startsWith(myClassName + "/")) || myClassName.contains(activePlaylist.name))
	    				{
	    					playlist = activePlaylist;
	    					// Shows the track the service is on, not one from the launching
	    					// intent.
	    					loadTrack(playlist.getCurrentIndex());
	    				}
    				}
    			}
    		}
    	}

        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
        	// Called when the service dies unexpectedly. The request flag stays set, so onStart
        	// does not bind again until onStop clears it.
        	serviceBound = false;
        	audioService = null;
        }
	};

    /**
     * On connect, it loads the cache indexes and then refreshes the cache status, the saved
     * position and the menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) 
		{
    		// get service
    		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
    		
    		// Marked bound even if the reference is null; later uses still check audioCacheService
    		// itself.
    		cacheServiceBound = true;
    		if (audioCacheService != null)
    		{
    			// load the cache indexes
    			audioCacheService.loadAndMerge("audio_cache.dat");
    			audioCacheService.setCurrent("Podcast21688_cache.dat");
    			
    	    	if (playlist != null)
    	    	{
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		// Stays false when the player service is not yet connected, so the saved
		    		// position is restored in that case.
		    		boolean playing = false;
		    		if (audioItem != null)
		    		{
		    			// resolve the status of the cache item
		    			updateCacheStatus(audioItem.uri);
		    			
		    			if (audioService != null)
		    			{
		    				Playlist activePlaylist = audioService.getPlaylist();
	    					// Playing here means the service holds the same playlist and sits on
	    					// this track index, whatever its play state.
	    					playing = playlist.isSamePlaylist(activePlaylist) && audioService.currentTrackIndex == trackIndex;
		    			}
		    			
		    			// restore saved position if not playing current track
		    			if (!playing)
		    			{
		    				// A track the service is on has its seek bar driven by live positions,
		    				// so the stored progress is applied only otherwise.
		    				restoreSavedProgress(audioItem.uri);
		    			}
		    		}
	
	    	    	// Cache state is now known, so the download, cancel and delete items can be
	    	    	// shown correctly.
	    	    	updateMenuItems();    	    		
    	    	}		    			
    		}
    	}

    	@Override
        public void onServiceDisconnected(ComponentName name) 
        {
    		cacheServiceBound = false;
        	audioCacheService = null;
        }
	};
    
	/**
	 * Looks up and caches the seek bar. Callers then use the seekBar field directly after a
	 * non-null result, which relies on this caching.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's state for the URL. If that state is NONE or the service is
	 * unbound, it returns the caller's fallback. Example: fallback PLAYING with a cached file
	 * reporting DOWNLOADED gives DOWNLOADED; with NONE it gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState currentStatus)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(url);
		}

		if (cacheState == CacheItem.CacheState.NONE)
		{
			return currentStatus;
		}
		
		return cacheState;
	}
	
	/**
	 * -1 selects the toolbar theme's text color. If the theme attribute resolves to 0, the
	 * previous toolbarTextColor stays. The color tints the play and pause icons with SRC_IN, which
	 * keeps each icon's shape and alpha but replaces its color, and sets the time, status, track
	 * and date text colors.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
			}
		}
		else
		{
			toolbarTextColor = toolbarColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(toolbarTextColor);
		}
		
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(toolbarTextColor);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(toolbarTextColor);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(toolbarTextColor);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * A containerColor of -1 leaves the container backgrounds alone. textColor goes on to
	 * applyToolbarColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int containerColor, int textColor)
	{
		if (containerColor != -1)
		{
			toolbarColor = containerColor;
			LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsContainer != null)
			{
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeContainer = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeContainer != null)
			{
				episodeContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}	

    /**
     * Starting the service before binding lets it keep running after onStop unbinds. When already
     * bound, no connection callback will arrive, so the seek bar is refreshed here.
     */
    private void startPlayerService(Intent startServiceIntent)
    {
		startService(startServiceIntent);
    	if (!serviceBound)
    	{
    		serviceBindRequested = true;
    		bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	else
    	{
    		updateSeekBar();
    	}    	
    }

    /**
     * Skips ids already in the menu so repeated checks cannot add duplicates. Items go in group 0
     * with order 0.
     */
    private static void addMenuItemIfAbsent(final ContextMenu contextMenu, final int menuItemId, final int titleResourceId)
    {
		if (contextMenu.findItem(menuItemId) == null)
		{
			contextMenu.add(0, menuItemId, 0, titleResourceId);
		}
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState cacheState)
    {
    	if (statusTextView == null)
    	{
    		statusTextView = (TextView)findViewById(R.id.status_text);
    	}
    	
    	if (statusTextView != null)
    	{
    		if (cacheState == CacheItem.CacheState.STOPPED || 
    			cacheState == CacheItem.CacheState.READY)
    		{
    			statusTextView.setText("");
    		}
    		else
    		{
    			statusTextView.setText(cacheState.getLabel(this));
    		}
    	}
    }
    
    /**
     * False for a null or empty URL. Otherwise it compares against the URL of the item at
     * trackIndex; with no loaded item that URL is empty and cannot match a non-empty argument.
     */
    private boolean isCurrentTrack(String url)
    {
    	if (url != null && url.length() > 0)
    	{
	    	String currentTrackUrl = getCurrentTrackUrl();
	    	return url.equals(currentTrackUrl);
    	}
    	
    	return false;
    }
    
    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isDownloadQueued(String url)
    {
    	if (audioCacheService == null)
    	{
    		return false;
    	}
    	
    	CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
    	if (cacheState == CacheItem.CacheState.QUEUED ||
    		cacheState == CacheItem.CacheState.DOWNLOADING)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * False when the cache service is unbound, or when the URL is queued, downloading, downloaded
     * or playing; any other state allows a download.
     */
    private boolean canDownload(String url)
    {
    	if (audioCacheService == null)
    	{
    		return false;
    	}
    	
    	CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
    	if (cacheState != CacheItem.CacheState.QUEUED &&
    		cacheState != CacheItem.CacheState.DOWNLOADING &&
    		cacheState != CacheItem.CacheState.DOWNLOADED &&
    		cacheState != CacheItem.CacheState.PLAYING)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Does nothing while the cache service is unbound, so the status text keeps its last value.
     */
    private void updateCacheStatus(String url)
    {
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
			setStatusText(cacheState);
		}    	
    }

    /**
     * Each item is touched, and the menu invalidated, only when its visibility actually changes.
     * Download progress broadcasts call this often, so this avoids needless rebuilds. Invalidating
     * makes onPrepareOptionsMenu run, which recomputes the same items by its own rules.
     */
    private void updateMenuItems()
    {
    	boolean menuChanged = false;
    	if (audioCacheService != null && playlist != null)
    	{
    		String currentTrackUrl = getCurrentTrackUrl();
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		// Here "podcast" means a downloadable item that is not cached yet; the download and
    		// cancel items depend on it.
    		boolean isPodcast = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentTrackUrl);
    			
    		if (downloadItem != null)
    		{
    			boolean isVisible = downloadItem.isVisible();
    			boolean shouldShow = isPodcast && canDownload(currentTrackUrl);
    			if (isVisible != shouldShow)
    			{
    				downloadItem.setVisible(shouldShow);
    				menuChanged = true;
    			}
    		}
    		
    		if (cancelDownloadItem != null)
    		{
    			boolean isVisible = cancelDownloadItem.isVisible();
    			boolean shouldShow = false;
    			if (isPodcast && audioCacheService != null)
    			{
    				CacheItem.CacheState cacheState = audioCacheService.getStatus(currentTrackUrl);
    				// Cancel is offered here only while the state is DOWNLOADING.
    				shouldShow = (cacheState == CacheItem.CacheState.DOWNLOADING);
    			}
    			
    			if (isVisible != shouldShow)
    			{
    				cancelDownloadItem.setVisible(shouldShow);
    				menuChanged = true;    				
    			}
    		}

    		if (deleteItem != null)
    		{
    			boolean isVisible = deleteItem.isVisible();
    			boolean shouldShow = false;
    			// Delete needs a downloadable item whose URL is cached, whether or not it is
    			// playing.
    			if (audioItem != null && audioItem.isDownloadable())
    			{
    				shouldShow = audioCacheService.isCached(getCurrentTrackUrl());
    			}
    			
    			if (isVisible != shouldShow)
    			{
    				deleteItem.setVisible(shouldShow);
    				menuChanged = true;    				
    			}
    		}
    	}
    	else
    	{
    		// Without the cache service or a playlist, nothing about the cache can be known, so
    		// all three items are hidden.
    		if (downloadItem != null && downloadItem.isVisible())
    		{
    			downloadItem.setVisible(false);
    			menuChanged = true;
    		}
    		
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
    		{
    			cancelDownloadItem.setVisible(false);
    			menuChanged = true;
    		}

    		if (deleteItem != null && deleteItem.isVisible())
    		{
    			deleteItem.setVisible(false);
    			menuChanged = true;
    		}
    	}
    	
    	if (menuChanged)
    	{
    		supportInvalidateOptionsMenu();    		
    	}
    }

    /**
     * Hides the download bar, looking it up first if it has not been found yet.
     */
    private void hideDownloadProgress()
    {
		if (downloadProgressBar == null)
		{
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgressBar != null)
		{
			downloadProgressBar.setVisibility(View.GONE);
		}
    }

    /**
     * Free text for the status line, used for buffering, byte progress, deletion and error
     * messages, as opposed to a cache state label.
     */
    private void setStatusMessage(String message)
    {
    	if (statusTextView == null)
    	{
    		statusTextView = (TextView)findViewById(R.id.status_text);
    	}
    	
    	if (statusTextView != null)
    	{
    		statusTextView.setText(message);
    	}
    }

    /**
     * The item is shown when the service plays this playlist but is on a different index than the
     * one displayed, so the user can jump to the playing track.
     */
    private void updateGoToCurrentItem()
    {
    	if (goToCurrentTrackItem != null)
    	{
    		boolean isVisible = goToCurrentTrackItem.isVisible();
    		boolean shouldShow = false;
    		
    		if (audioService != null && trackIndex != -1)
    		{
    			if (isPlaylistPlayingTrack())
    			{
    				if (playlist == null || (playlist.getCurrentIndex() != trackIndex))
    				{
    					shouldShow = true;
    				}
    			}
    		}
    		
    		if (isVisible != shouldShow)
    		{
    			goToCurrentTrackItem.setVisible(shouldShow);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    /**
     * playing=true shows pause, hides play and makes a tap on the container pause; false does the
     * opposite. Missing views are skipped one by one.
     */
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

    	if (controlsView == null)
    	{
    		controlsView = findViewById(R.id.buttons);
    	}
    	
    	if (controlsView != null)
    	{
    		controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    	}
    		
    	if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
    }

    /**
     * True only when the service's playlist is this one and its current index equals trackIndex.
     * Player state is not checked, so a paused or stopped service on this track also counts.
     */
    private boolean isPlayingThisTrack()
    {
    	if (audioService == null || playlist == null || 
    		!playlist.isSamePlaylist(audioService.getPlaylist()) ||
    		audioService.currentTrackIndex != trackIndex)
    	{
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Looser than isPlayingThisTrack: only the playlist must match, and the service may be on any
     * of its tracks.
     */
    private boolean isPlaylistPlayingTrack()
    {
   		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Returns the URL of the item at trackIndex, or an empty string when there is no playlist or
     * no such item.
     */
    private String getCurrentTrackUrl()
    {
    	String trackUrl = "";
    	if (playlist != null)
    	{
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if (audioItem != null)
    		{
    			trackUrl = audioItem.uri;
    		}
    	}
    	
    	return trackUrl;
    }

    /**
     * Puts the seek bar at 0 and the current time at "0:00", used when playback is stopped or
     * belongs to something else.
     */
    private void resetProgress()
    {
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

    	if (seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}

    	setCurrentTimeText("0:00");
    }
    
    /**
     * Returns 0 without a seek bar. The value is in milliseconds, since loadTrack sets the maximum
     * to the duration in seconds times 1000.
     */
    private int getSeekBarPosition()
    {
    	int position = 0;
    	if (getSeekBar() != null)
    	{
    		position = seekBar.getProgress();
    	}
    	
    	return position;
    }
    
    /**
     * Only a positive stored position is applied; 0 or a missing entry leaves the seek bar and
     * time label as they are.
     */
    private void restoreSavedProgress(String url)
    {
    	if (audioCacheService != null)
    	{
    		int position = audioCacheService.getProgress(url);
    		if (position > 0)
    		{
    			if (getSeekBar() != null)
    			{
    				seekBar.setProgress(position);
    				setCurrentTimeText(TimeFormatter.formatTime(position));
    			}
    		}
    	}
    }
    
    /**
     * Stops the blinker and forces the current time visible, so the label stays steady. It is used
     * for playing, stopped and preparing states.
     */
    private void startStatusBlink()
	{
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the blinker; used when playback is paused, so the time label flashes.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null)
		{
			statusBlinker.start();
		}
	}
    
    /**
     * Looks up the total-time label lazily, and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(text);
    	}
    }

    /**
     * Same lazy lookup for the current-time label, which the blinker also toggles.
     */
    private void setCurrentTimeText(String text)
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(text);
    	}
    }
    
    /**
     * Acts only when the service is on this track. It marks the cache entry PAUSED first, then
     * sends the PAUSE action through startService, which also reaches an unbound service.
     */
    private void pausePlayback()
    {
		if (isPlayingThisTrack())
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheState.PAUSED);
			}
			
			// pause currently playing audio
			Intent pauseServiceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseServiceIntent);
		}    	
    }
    
    /**
     * Needs a playlist and a valid trackIndex. Local files and live streams play at once. A
     * downloadable item plays if cached. If it is not cached, it is downloaded with autoplay
     * unless the mode is STREAM, in which case it is streamed. Any other item goes no further than
     * handing the playlist to the service.
     */
    private void startPlayback(PlaybackMode playbackMode)
    {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		        	
		if (audioService != null)
		{
			// The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX
			// extra refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

    	AudioItem audioItem = playlist.getItem(trackIndex);
    	if (audioItem == null)
    	{
    		return;
    	}
    	
		if (audioItem.isLocalFile() || audioItem.isLiveStream())
		{
    		// no caching necessary
    		Intent startServiceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    		startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
    		startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

    		// The seek bar position goes both into the intent, as the start offset, and into the
    		// cache index as the saved progress.
    		int playPosition = getSeekBarPosition(); 
    		startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", playPosition);
    		if (audioCacheService != null)
    		{
    			audioCacheService.setProgress(audioItem.uri, playPosition);
    		}
			
			setStatusText(CacheItem.CacheState.PLAYING);
			startPlayerService(startServiceIntent);
		}
    	else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
    	{
    		// Both remaining paths depend on cache state, so an unbound cache service stops here
    		// with a toast.
    		if (audioCacheService == null) 
    		{
    			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    			return;
    		}
    		
    		if (audioCacheService.isCached(audioItem.uri))
    	    {
    			Intent startServiceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        		startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        		startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

        		int playPosition = getSeekBarPosition(); 
        		startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", playPosition);
        		audioCacheService.setProgress(audioItem.uri, playPosition);

    			// STREAMING is shown when the service is already on this URL and streaming it;
    			// otherwise PLAYING.
    			if (audioService != null &&
    				isCurrentTrack(audioService.getCurrentItem().uri) && 
    				audioService.isStreaming())
    			{
    				setStatusText(CacheItem.CacheState.STREAMING);
    			}
    			else
    			{
    				setStatusText(CacheItem.CacheState.PLAYING);
    			}
    			
    			startPlayerService(startServiceIntent);    	    	
    	    }
    		else if (playbackMode != PlaybackMode.STREAM)
    		{
    			// Downloads only when no download is queued or running and the file is not already
    			// downloaded or playing; otherwise nothing happens.
    			if (canDownload(audioItem.uri))
    			{
	    			String url = audioItem.uri;
	    			if (url != null && url.length() > 0)
	    			{
	    				if (NetworkState.isStorageAvailable())
	    				{
	    					int playPosition = getSeekBarPosition(); 
	    					audioCacheService.setProgress(audioItem.uri, playPosition);
	    					// The PendingIntent from createPlayIntent lets the cache service start
	    					// this track when the download finishes. RequestCodes.next() gives
	    					// each such intent its own request code, so earlier ones are not
	    					// matched and reused.
	    					if (!audioCacheService.download(url, false, true, Podcast21688.createPlayIntent(this,
	    							playlist, trackIndex, audioItem.title, RequestCodes.next())))
	    					{
	    						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	    						return;
	    					}
	    				}
	    				else
	    				{
	    					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	    				}
	    			}
    			}
    		}
    		else
    		{
    			// no caching necessary
    			Intent startServiceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    			// Streams the uncached file directly.
    			startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
    			startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
    			
    			int playPosition = getSeekBarPosition(); 
    			startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", playPosition);
    			audioCacheService.setProgress(audioItem.uri, playPosition);
    			
    			// PLAYING is shown when the service is already on this URL and playing a cached
    			// copy; otherwise STREAMING.
    			if (audioService != null &&
    				isCurrentTrack(audioService.getCurrentItem().uri) && 
    				audioService.isPlayingCachedFile())
    			{
    				setStatusText(CacheItem.CacheState.PLAYING);
    			}
    			else
    			{
    				setStatusText(CacheItem.CacheState.STREAMING);
    			}
    			
    			startPlayerService(startServiceIntent);    	    	
    		}
    	}
    }
    
	/**
	 * Leaves trackIndex unchanged if there is no playlist or no item at the index. Otherwise it
	 * fills the title, position, date and description, the cache status, saved progress and
	 * duration. It then updates menu items and, with a bound service, mirrors its state the same
	 * way the STATE_CHANGED broadcast does.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		
		boolean playing = false;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
		{
			return;
		}

		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String formattedDate = "";
		String urlStr = audioItem.uri;
		
		String rfc822DateStr = audioItem.pubDate;

		// compute rfc 822 date
		if (rfc822DateStr != null && rfc822DateStr.length() > 0)
		{
			Date parsedDate = DateParser.parse(rfc822DateStr);
			if (parsedDate != null)
			{
				Date now = new Date();
				// The date is shown relative to now with one-minute resolution,
				// abbreviated, for example "5 min. ago".
				formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				// A date the parser cannot read is shown as the raw string.
				formattedDate = rfc822DateStr;
			}
		}

		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
		{
			textView.setText(title);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The position is shown 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// the x_of_y string.
			String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (formattedDate != null && formattedDate.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(formattedDate);
				textView.setVisibility(View.VISIBLE);
			}					
		}
		else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			if (description == null)
			{
				// A null description gets a placeholder text; an empty one is shown as is.
				description = getString(R.string.no_description);
			}
			
			textView.setText(description);
		}

		String artist = "";

		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (artistHeadingText != null)
			{
				artistHeadingText.setVisibility(View.VISIBLE);
			}

			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}

			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}					
		}
		else
		{
			if (artistHeadingText != null)
			{
				artistHeadingText.setVisibility(View.GONE);
			}

			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}

			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
		}

		// A running download keeps its progress bar; any other state hides it.
		updateCacheStatus(audioItem.uri);

		// change loading status message to just loading progress if url is downloading
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(urlStr);
		}
		
		if (cacheState != CacheItem.CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		// The stored progress is applied first; if the service is on this track and playing,
		// updateSeekBar below replaces it with the live position.
		restoreSavedProgress(audioItem.uri);
		
		int duration = audioItem.durationSeconds;
		if (duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatDuration(duration));

			if (getSeekBar() != null)
			{
				// The seek bar works in milliseconds, so a 90 second episode gets a maximum of
				// 90000.
				seekBar.setMax(duration * 1000);
			}
		}

		updateGoToCurrentItem();
		updateMenuItems();

		if (audioService != null)
		{
			playing = audioService.isPlaying();
			updateControlButtons(playing);

			AudioService.PlayerState playerState = audioService.getState();
			if (playerState == AudioService.PlayerState.Playing)
			{
				updateSeekBar();
				// While playing, the blinker stops and the time stays visible; resolveCacheStatus
				// shows a cache state such as DOWNLOADED, or PLAYING when it has none.
				startStatusBlink();
				
				CacheItem.CacheState status = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheState.PLAYING);
				setStatusText(status);
			}
			else if (playerState == AudioService.PlayerState.Paused)
			{
				stopStatusBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (playerState == AudioService.PlayerState.Stopped)
			{
				// Stopped clears the position to 0 and shows the cache state, or STOPPED when
				// there is none.
				resetProgress();				        	
				startStatusBlink();
				
				CacheItem.CacheState status = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheState.STOPPED);
				setStatusText(status);
			}
			else if (playerState == AudioService.PlayerState.Preparing)
			{
				startStatusBlink();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(this.trackIndex);
					if (currentItem != null && currentItem.isDownloadable())
					{
				    	// Buffering is shown only for downloadable items not yet cached, since
				    	// cached files need none.
				    	if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
				    	{
				    		setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", 
											"Show Track", title);
	}
	
	/**
	 * Re-finds the seek bar on every call. If the service holds this track, it shows the live
	 * position and duration and, while playing, schedules positionUpdater every 1000 ms. Otherwise
	 * it shows the progress saved in the cache, or 0. It also installs a fresh change listener and
	 * updates the buttons. It does nothing without a seek bar or a bound service.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// if there is a seek bar
		if (seekBar != null && audioService != null)
		{
			// determine if current track is playing
			boolean isCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
			if (audioService.hasTrack() && isCurrentTrack)
			{
				// update seek bar with current track
	    		seekBar.setMax(audioService.getDuration());
	
	    		int position = audioService.getCurrentPosition();
	    		if (position > 0)
	    		{
	    			seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormatter.formatTime(position));
	    		}
	    		else
	    		{
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	
	    		int duration = audioService.getDuration();
	    		// The service duration goes through formatTime, the same formatter as positions,
	    		// while loadTrack formats the item's seconds with formatDuration.
	    		setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
	    		
	    		if (audioService.isPlaying())
	    		{
	    			seekBar.postDelayed(positionUpdater, 1000);
	    		}
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				
				if (audioCacheService != null && audioItem != null)
				{
	    			int position = audioCacheService.getProgress(audioItem.uri);
	    			if (position > 0)
	    			{
	    	    		seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.formatTime(position));
	    			}
	    			else
	    			{
	    				seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}
	    		}
	    		else
	    		{
	    			// Without a cache entry only the bar is reset; the current time label keeps
	    			// its text.
	    			seekBar.setProgress(0);
	    		}			
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
	        
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar1) 
	            {
	            }
	
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar1) 
	            {
	            }
	
	            // Only user drags act: the service seeks only if it is on this track. Either way
	            // the label and the saved progress follow the drag, so a later play starts from
	            // there.
	            @Override
	            public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) 
	            {
	            	if (fromUser && audioService != null)
	            	{
	            		boolean playingCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
	            		if (playingCurrentTrack)
	            		{
	            			audioService.seekTo(progress);
	            		}
	            		
	            		setCurrentTimeText(TimeFormatter.formatTime(progress));
	            		
	            		if (audioCacheService != null)
	            		{
	            			audioCacheService.setProgress(getCurrentTrackUrl(), progress);
	            		}
	            	}
	            }
	
	        });
			
			// update button image
			boolean playing = audioService.isPlaying() && isCurrentTrack;
			// The buttons show pause only if the service is playing and is on this track.
			updateControlButtons(playing);
		}
	}

	// Updates the position of the seek bar.
	private Runnable positionUpdater = new Runnable() 
	{
		// Reschedules itself every 1000 ms only while playing. When paused it updates once and
		// stops. A null seekBar, which onStop sets, also ends the loop.
		public void run() 
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
	    		boolean isCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
	    		if (isCurrentTrack)
	    		{
		    		int position = audioService.getCurrentPosition();
		    		if (position > 0)
		    		{
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.formatTime(position));
		    		}
		    		else
		    		{
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
	    		}
	
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Lines before this set up the content view through the base class; this method only fills
		// it in.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast21688_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	        // Inflates the episode controls into the stub. With NO_ID as the inflated id, the
	        // inflated root keeps its own layout id.
	        stub.setLayoutResource(R.layout.episode_controls);
	        stub.setInflatedId(View.NO_ID);
	        if (stub.inflate() == null)
	        {
	        	stub.setVisibility(View.GONE);
	        }
	    }
	    
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the controls container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}
		
		if (categoryId == -1)
		{
			categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21688");
		}

		if (savedInstanceState != null)
		{
			// The restored index is loaded here only if a playlist already exists; onStart loads
			// it again after fetching the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					loadTrack(trackIndex);
				}
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent activityIntent = getIntent();
			if (activityIntent != null)
			{
				// TRACK_INDEX defaults to -1, and loadTrack ignores an index with no item.
				int intentTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21688_PlaylistManager.getCurrentPlaylist(); 
				loadTrack(intentTrackIndex);
			}
		}
		
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		// Theme text colors are applied until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColor(-1);
	}
	
	/**
	 * Builds the long-press menu from ids 11 to 19, which onContextItemSelected handles.
	 * Not-yet-cached downloadable items get download, cancel and stream choices; other items get
	 * play. Pause, stop, rewind and delete depend on service and seek bar state. Nothing is added
	 * without the cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View targetView, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, targetView, contextMenuInfo);

		if (contextMenu == null)
		{
			return;
		}
		
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
    		String currentTrackUrl = getCurrentTrackUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
    		boolean isPodcast = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentTrackUrl);
    			
			if (isPodcast)
			{
				if (downloadEnabled && canDownload(currentTrackUrl))
				{
					addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
				}

				if (isDownloadQueued(currentTrackUrl))
				{
					addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}

				// streaming is offered only while the file is neither downloading nor in use
				CacheItem.CacheState cacheState = audioCacheService.getStatus(currentTrackUrl);
				if (cacheState != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING &&
					cacheState != CacheItem.CacheState.PAUSED)
				{
					addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
				}
	
				// Pause is offered only if the service is on this track and playing; stop is also
				// offered when it is paused there.
				if (isPlayingThisTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
				}
		
	            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
		        {
		        	addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
		        }					
			}
			else
			{
				if (audioService == null)
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
				    	addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
					}					
				}
				else
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
				    	addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
					}
					
					if (isPlayingThisTrack() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
					}
			
		            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
			        {
			            addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
			        }
				}
			}
			
			// Rewind needs a seek bar that has been found and shows a position above 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached URL, including ones that are not podcasts in the
			// sense above.
			if (audioCacheService.isCached(getCurrentTrackUrl()))
			{
				addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
			}				
		}
	}

	/**
	 * Ids 11 to 19 come from onCreateContextMenu. Cases 14, 15, and 11 when its item exists, break
	 * out of the switch to record a "Play" analytics event; every other case returns at once. For
	 * example, 11 with no playlist returns true without analytics.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;
		
		switch (menuItem.getItemId())
		{
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
		    		// A fresh request code keeps this play PendingIntent distinct from those made
		    		// earlier.
		    		int alarmId = RequestCodes.next();
		    		PendingIntent intentToFire = Podcast21688.createPlayIntent(this, playlist, trackIndex, audioItem.title, alarmId);
		    		if (audioCacheService != null)
					{
						audioCacheService.download(getCurrentTrackUrl(), false, true, intentToFire);
					}
					else
					{
						// Without a bound cache service, the same request goes as a DOWNLOAD
						// intent, with the autoplay PendingIntent as an extra.
						intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", intentToFire);
						startService(intent);
					}
		    		break;
				}
			}

			return true;

		case 12:
			if (audioCacheService != null)
			{
				// Download only; unlike id 11, no play intent is attached.
				audioCacheService.download(getCurrentTrackUrl(), false);
				return true;
			}
			else
			{
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}

		case 13:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentTrackUrl());
				return true;
			}

			return true;

		case 14:
			startPlayback(PlaybackMode.STREAM);
			break;

		case 15:
			startPlayback(playerMode);
			break;
			
		case 16:
			if (isPlayingThisTrack())
			{
				pausePlayback();
				return true;
			}
			
			return true;
			
		case 17:
			if (isPlaylistPlayingTrack())
			{
				// Stop acts whenever the service plays this playlist, even if it is on another
				// track.
				intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
            
			return true;
			
		case 18:
			if (isPlaylistPlayingTrack())
			{
				// The saved progress reset below belongs to the playlist's current item, and the
				// seek bar is reset only when that item is the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isPlayingThisTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					return true;
				}
			}
			
			return true;
			
		case 19:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCache(getCurrentTrackUrl());
				return true;
			}
			
			intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
			startService(intent);
			return true;
			
		default:
			return super.onContextItemSelected(menuItem);
		}

		Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Podcast21688");		
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics title is the activity's title string.
		return getString(R.string.Podcast21688_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The checker is given this activity and the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	/**
	 * Keeps references to the items that other methods toggle, then pins share with its icon or
	 * removes it.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareOption)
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
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The three-argument base-class call finishes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
		// Handle item selection
		switch (item.getItemId())
		{
		// Opens the podcast preferences; onStart reads the default play mode again on return.
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.rewind:
			// Same behaviour as context id 18.
			if (isPlaylistPlayingTrack())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isPlayingThisTrack())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			
			return true;
			
		case R.id.goto_current_track:
		{
			// With no playlist the toast reports that there is none; with a playlist but no
			// current index (-1) it reports that there is no current track.
			int messageResourceId = -1;
			if (playlist != null)
			{
				int currentTrackId = playlist.getCurrentIndex();
				if (currentTrackId != -1)
				{
					loadTrack(currentTrackId);
					return true;
				}
				
				messageResourceId = R.string.no_current_track;
			}
			else
			{
				messageResourceId = R.string.error_no_playlist;
			}
			
			Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
			return true;
		}
		
		case R.id.share:
		{
			// The share text is the episode title, with available author, album and parsed date in
			// parentheses, followed by the episode URL. Example: title "Ep 5", author "A", album
			// "B" and an unreadable date give "Ep 5 (A, B) <url>". Without a playlist, the
			// activity title is used alone.
			String shareText = "";          		
			
			String title = getTitle().toString();
			
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String itemTitle = audioItem.title;
					String authorName = audioItem.author;
					String category = audioItem.album;
					String publicationDate = audioItem.pubDate;
					
					boolean hasAuthor = (authorName != null && authorName.length() > 0); 
					boolean hasCategory = (category != null && category.length() > 0); 
					boolean hasPublicationDate = (publicationDate != null && publicationDate.length() > 0);
										
					if (hasAuthor || hasCategory || hasPublicationDate)
					{
						String titleMetadata = itemTitle + " (";
						if (hasAuthor)
						{
							titleMetadata += authorName;
							if (hasCategory)
							{
								titleMetadata += ", " + category;
							}
							
							if (hasPublicationDate)
							{
								Date parsedDate = DateParser.parse(publicationDate);
								if (parsedDate != null)
								{
									titleMetadata += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}						
							}
						}
						else if (hasCategory)
						{
							titleMetadata += category;
							
							if (hasPublicationDate)
							{
								Date parsedDate = DateParser.parse(publicationDate);
								if (parsedDate != null)
								{
									titleMetadata += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}						
							}
						}
	
						else if (hasPublicationDate)
						{
							Date parsedDate = DateParser.parse(publicationDate);
							if (parsedDate != null)
							{
								titleMetadata += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);							
							}
						}
						
						itemTitle = titleMetadata + ")";
					}
					
					title = itemTitle;
					shareText += title + " " + audioItem.uri;
				}
			}
			else
			{
				shareText = title;
			}
			
			intent=new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");

	        // The final text goes into the listening_to string and is sent as plain text through
	        // the system chooser flow for ACTION_SEND.
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	        startActivity(intent);
			return true;
		}
		
		case R.id.stop:
			// Same condition as context id 17: any track of this playlist.
			if (isPlaylistPlayingTrack())
			{
				intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			
			return true;

		case R.id.download:
			// Matches context id 12, falling back to an intent when the cache service is unbound.
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentTrackUrl(), false);
				return true;
			}
			else
			{
				intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
			
		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentTrackUrl());
				return true;
			}
			
			return true;
			
		case R.id.delete:
			// Matches context id 19.
			if (audioCacheService != null)
			{
				audioCacheService.deleteCache(getCurrentTrackUrl());
				return true;
			}
			
			intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
			startService(intent);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current is visible only when the service plays this playlist, a current index
		// exists and it differs from the shown one.
		if (goToCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackId = playlist.getCurrentIndex();
				
				goToCurrentTrackItem.setVisible(isPlayingPlaylist &&
						(currentTrackId != -1) &&
						(currentTrackId != trackIndex));
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		// The cache items are shown only if downloads are enabled and the cache service and
		// playlist exist.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentTrackUrl = getCurrentTrackUrl();
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		
    		boolean isPodcast = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentTrackUrl);
    		if (downloadItem != null)
    		{
    			downloadItem.setVisible(isPodcast && canDownload(currentTrackUrl));
    		}
    		
    		if (cancelDownloadItem != null)
    		{
    			// Here cancel is shown for QUEUED as well as DOWNLOADING.
    			cancelDownloadItem.setVisible(isPodcast && isDownloadQueued(currentTrackUrl));
    		}
    		
    		if (deleteItem != null)
    		{
    			deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(getCurrentTrackUrl()));
    		}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}				
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
    protected void setContentView()
    {
        // Layout used by the base class when it sets the content view.
        setContentView(R.layout.audio_episode_main);
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		// replace intent which is necessary to put into bundle.
	    	setIntent(intent);
	    	
	    	// Refreshes the playlist from the manager, keeping the old one if the manager returns
	    	// null.
	    	Playlist activePlaylist = Podcast21688_PlaylistManager.getCurrentPlaylist();
	    	if (activePlaylist != null)
	    	{
	    		playlist = activePlaylist; 
	    	}

    		// This local shadows the field; loadTrack sets the field only if the index has an
    		// item.
    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
    }    

	@Override
    public void onBackPressed()
	{
		// Ends the activity before the default back handling.
		finish();
		super.onBackPressed();
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// save track index
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void onStart()
    {
		// Order matters. The playlist and track are loaded first, while audioService is still null
		// after onStop, so the play-state part of loadTrack waits for onServiceConnected. Then the
		// services are bound, the receivers registered, and the seek bar refreshed last.
		super.onStart();
		
		// An existing playlist is kept, and only a missing one is fetched from the manager.
		if (playlist == null)
		{
			playlist = Podcast21688_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent activityIntent = getIntent();
				if (activityIntent != null)
				{
					int intentTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1)
					{
						loadTrack(intentTrackIndex);
					}
				}
			}				
		}
		
		// update playback mode.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// bind to the player service
		if (!serviceBound && !serviceBindRequested)
        {
    		serviceBindRequested = true;

        	// This START intent is used only to bind, and BIND_AUTO_CREATE creates the service if
        	// needed. startPlayerService starts it explicitly later, when playback begins.
        	Intent startServiceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
        	startServiceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
    		bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);    	
        }
		
		if (!cacheServiceBound && !cacheServiceBindRequested)
		{
	        // get the cache service running.
	        cacheServiceBindRequested = true;
			// The cache service is started and then bound; BIND_IMPORTANT raises the importance of
			// the bound service process.
			Intent startIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
	        bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// load the cache indexes
			audioCacheService.loadAndMerge("audio_cache.dat");
			// Already bound across a stop and restart: the indexes are reloaded in the same order
			// as in cacheServiceConnection.
			audioCacheService.setCurrent("Podcast21688_cache.dat");
		}
		
		// register for service state change notices
    	if (audioServiceReceiver == null)
    	{
	    	IntentFilter playbackChangedIntentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
	    	playbackChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	playbackChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
	    	playbackChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
	    	playbackChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
	        playbackChangedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	// Each receiver is created and registered only if its field is null; onStop
	    	// unregisters and nulls them, so one registration exists per start.
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null)
	        {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, playbackChangedIntentFilter);
	        }
    	}

		// register for download changed notices
    	if (fileDownloaderReceiver == null)
    	{
	    	IntentFilter downloadStateChangedIntentFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
	    	downloadStateChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
	    	downloadStateChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
	    	downloadStateChangedIntentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
	    	downloadStateChangedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	fileDownloaderReceiver = new FileDownloaderReceiver();
	    	if (fileDownloaderReceiver != null)
	        {
	    		localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadStateChangedIntentFilter);
	        }
    	}

		// register for cache changed notices
    	if (audioCacheReceiver == null)
    	{
	    	IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
	    	cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
	    	cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
	    	cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
	    	cacheServiceFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
	    	cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioCacheReceiver = new AudioCacheServiceReceiver();
	    	if (audioCacheReceiver != null)
	        {
	            localBroadcastManager.registerReceiver(audioCacheReceiver, cacheServiceFilter);
	        }
    	}

		// Without a bound service this does nothing; the connection callback calls it again once
		// bound.
		updateSeekBar();
    }
	
    @Override 
    protected void onStop()
    {
    	// The cache index is saved before the cache reference is nulled below.
    	super.onStop();
    	
    	// save the audio cache index
    	AudioCacheService.requestSave(this, audioCacheService);
    	
    	// unbind from the player service
    	if (serviceBound)
        {
        	// Unbinding, not stopping, lets a started player service keep playing in the
        	// background.
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceBindRequested = false;
        	audioService = null;
        }
    	
    	// unbind from cache service
    	if (cacheServiceBound)
        {
        	unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
        	cacheServiceBindRequested = false;
        	audioCacheService = null;
        }
    	
    	// unregister for service state changes
    	if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    	
    	// unregister for download changed notices
    	if (fileDownloaderReceiver != null)
        {
    		localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
    	
    	if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
    	
    	// These are cleared so the next start looks them up again; a null seekBar also ends the
    	// positionUpdater loop.
    	statusTextView = null;
    	seekBar = null;
    }
    
	/**
	 * Handles player service broadcasts: state changes drive the buttons, blink and status.
	 * Position changes move the seek bar and save progress, a track change follows the service
	 * within this playlist, and an error shows the ERROR state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				// Broadcasts for another player type, or for a track other than the shown one,
				// reset the view to an idle look: position 0, play button, steady time label.
				if (playerType != 2 || playlist == null || currentItem == null ||
					playlist.getCurrentIndex() != trackIndex ||	!currentItem.isSameTrack(playlist.getCurrentItem()))
				{
					resetProgress();
					updateControlButtons(false);
					startStatusBlink();
					return;
				}
				
				// The STATE extra must be the exact name of a PlayerState constant; Enum.valueOf
				// throws for a null or unknown name.
				AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(stateStr);
				boolean playing = false;
				
				playing = audioState == AudioService.PlayerState.Playing;
				updateControlButtons(playing);
				
				if (audioState == AudioService.PlayerState.Playing)
				{
					updateSeekBar();
					startStatusBlink();

					CacheItem.CacheState status = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheState.PLAYING);
					setStatusText(status);
				}
				else if (audioState == AudioService.PlayerState.Paused)
				{
					stopStatusBlink();
					setStatusText(CacheItem.CacheState.PAUSED);
				}
				else if (audioState == AudioService.PlayerState.Stopped)
				{
					resetProgress();				        	
					startStatusBlink();
					
					CacheItem.CacheState status = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheState.STOPPED);
					setStatusText(status);
				}
				else if (audioState == AudioService.PlayerState.Preparing)
				{
					startStatusBlink();
					if (playlist == null)
					{
						return;
					}

					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable())
					{
				    	if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))
				    	{
				    		setStatusMessage(getString(R.string.buffering));
						}
					}															
				}
				
				// Go-to-current is rechecked only when playback starts.
				if (audioState == AudioService.PlayerState.Playing)
				{
					updateGoToCurrentItem();
				}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position applies only when the FILE extra equals the shown track's URL; a
				// missing SEEK_POSITION is read as 0.
				String currentTrackUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				boolean isCurrentTrack = isCurrentTrack(currentTrackUrl);
				if (isCurrentTrack)
				{
					// update seek bar with current track
		    		int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
		    		
					if (getSeekBar() != null)
					{
			    		seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.formatTime(position));
					}
		    		
		    		if (audioCacheService != null)
		    		{
		    			// Every position broadcast for this track also updates the saved progress,
		    			// so it survives leaving the screen.
		    			audioCacheService.setProgress(currentTrackUrl, position);
		    		}
				}
						    		
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// now playing text is not shown on this screen
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
			{
	    		int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
	    		// Follows the service to its new track only while it plays this playlist and the
	    		// index actually changed.
	    		if (newTrackIndex != trackIndex && isPlaylistPlayingTrack())
	    		{
	    			loadTrack(newTrackIndex);
	    		}
			}
			else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// The error is shown only while bound to the player service.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	
	/**
	 * Handles cache service broadcasts for the shown track's URL. It updates menu items and status
	 * for downloads, deletion, cancellation, errors and status changes, and records the downloaded
	 * state together with the live position when the service is on this track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheIndexFilename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				if (cacheIndexFilename != null)
				{
					// Only the two index files this activity loads cause a menu refresh.
					if (cacheIndexFilename.equals("audio_cache.dat") ||
						cacheIndexFilename.equals("Podcast21688_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						updateMenuItems();
					}
				}
			}		
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					 "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						hideDownloadProgress();
						updateMenuItems();
						// DOWNLOADED and ALREADY_IN_CACHE are treated the same: the progress bar
						// is hidden and the delete option appears.
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						// update the progress position
						if (audioCacheService != null && playlist != null)
						{
							int playPosition = -1;
							if (isPlayingThisTrack())
							{
								playPosition = audioService.getCurrentPosition();
							}
							
							if (playPosition != -1)
							{
								// playPosition stays -1 when the audio service is not on this track.
								// The status is then updated without touching the stored position.
								audioCacheService.setProgress(fromUrl, playPosition, CacheItem.CacheState.DOWNLOADED);								
							}
							else
							{
								audioCacheService.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						// The deleted message stays for 4500 ms; then the runnable shows PLAYING,
						// PAUSED or the cache state and refreshes the menu.
						setStatusMessage(context.getString(R.string.status_deleted));
	
			        	if (handler != null) 
				        {
			        		handler.postDelayed(new Runnable()
				            {
				                @Override
				                public void run()
				                {
				                	if (audioService != null)
				                	{
				                		if (audioService.isPlaying())
				                		{
							        		CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
							        		setStatusText(status);
				                		}
				                		else if (audioService.isPaused())
				                		{
							        		CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
							        		setStatusText(status);
				                		}
				                		else
				                		{
				                			if (audioCacheService != null)
				                			{
							            		CacheItem.CacheState status = audioCacheService.getStatus(getCurrentTrackUrl());
							        			setStatusText(status);
				                			}
				                		}
				                	}
				                	else if (audioCacheService != null)
				                	{
					            		CacheItem.CacheState status = audioCacheService.getStatus(getCurrentTrackUrl());
					        			setStatusText(status);
				                	}
				                	
				                	updateMenuItems();
				                }
				            }, 4500L);
				        }				
						
						// The toast appears at once, alongside the temporary status message.
						Toast.makeText(Podcast21688_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}				
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						// The cancel option is hidden again by the menu refresh.
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}								
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// A non-empty message from the cache service is shown inside the
							// error_message string; otherwise the generic ERROR label.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}

						updateMenuItems();
					}
				}								
			}
			else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String currentUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				if (currentUrl != null && currentUrl.length() > 0 && currentUrl.equals(getCurrentTrackUrl()))
				{
					String statusStr = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
					if (statusStr != null)
					{
						// The STATUS extra must name a CacheState constant exactly, or
						// Enum.valueOf throws.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusStr);
			    		setStatusText(cacheState);
			    		updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts for the shown track's
	 * URL. It updates the status text, the download progress bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentTrackUrl()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows bytes so far out of the total; the long
					// byte counts go through toProgressValue to get the int values ProgressBar
					// takes.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(max);
							downloadProgressBar.setProgress(progress);
							// The bar is hidden once progress reaches its maximum, for example
							// when both values match at completion.
							downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With a total of 0 or less, only the bytes received so far are shown and
						// the bar is left untouched.
						setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}								
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						// A cancelled download hides the bar and refreshes the menu so download is
						// offered again when allowed.
						hideDownloadProgress();
						updateMenuItems();
					}
				}								
			}
			else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (fromUrl.equals(getCurrentTrackUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						// Both error paths end by hiding the bar and refreshing the menu.
						hideDownloadProgress();						
						updateMenuItems();
					}
				}								
			}
		}
	}
}
