/*
 * Shows one episode of a playlist taken from Podcast22067_PlaylistManager and lets the user play,
 * pause, stop, rewind, seek, download, cancel and delete it through buttons, a context menu and
 * the options menu. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes all of it. Most screen updates therefore come from the
 * two connection callbacks or from broadcasts. The shared state is playlist plus trackIndex.
 * getCurrentFile derives the episode URI from them, and most broadcast branches act only when
 * their URI matches it. loadTrack fills the text views and then syncs the seek bar, status line
 * and controls with whichever services are connected. Playback requests mostly go to AudioService
 * as action intents, while seeking and playlist hand-over are direct calls.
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

public class Podcast22067_Episode extends MivorioActivity
{		
	/**
	 * Starts at -1, meaning not yet resolved. onCreate fills it from AppUtils.getActivityIndex,
	 * and loadTrack uses it to look up the activity name for the analytics category.
	 */
	int episodeId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 while none is loaded. loadTrack sets it
	 * only after the playlist returns an item for the index. onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
		
	/**
	 * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
	 * action bar.
	 */
	private boolean showShare = true;
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * updateGotoItem and updateDownloadItems check them for null before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;	
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	/**
	 * The view fields below are looked up lazily by their setters. statusView and seekBar are
	 * cleared in onStop, so they are found again after a restart.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView statusView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private View buttonsView;
	/**
	 * Set from the toolbar swatch and used as the background of the controls strip and the episode
	 * header.
	 */
	private int toolbarColor;
	private Playlist playlist;
	
	/**
	 * Overwritten in onStart from PodcastPreferences. The play button and context item 15 play
	 * with it, while item 14 forces STREAM.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted; it posts to the thread the
	 * activity was created on.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped by the blinker runnable on each run to alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Used until applyTint replaces it with a theme or swatch text colour.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Static switch checked when the context menu offers download items and when
	 * onPrepareOptionsMenu shows them.
	 */
	private static boolean downloadsEnabled = true;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {		
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast22067_activity_title);
		
		// Swaps the stub's layout for the episode controls. With the inflated id set to
		// View.NO_ID, the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the buttons strip are registered for the context menu, so a long press
		// on any of them opens the menu built in onCreateContextMenu.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{			
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton  != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Resolved only once per instance, because the field starts at -1 and nothing resets it.
		if (episodeId == -1)
		{
			episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22067");
		}
		
		// There may be a track index in the saved instance state. Otherwise the
		// track is loaded in onStart or, when returning from outside, in onNewIntent.
		
		if (savedInstanceState != null)
		{
			// Restore the fields we saved
			trackIndex = savedInstanceState.getInt("Track");
			
			// The index restored above is also the one onStart hands to loadTrack after it fetches
			// the playlist.
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast22067_PlaylistManager.getCurrentPlaylist();

				loadTrack(newTrackIndex);
			}
		}
		
		// The banner is requested again in onDelayedAdLoad.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyTint use the toolbar theme's text colour. onToolbarSwatchReady can
		// replace it later with a swatch colour.
		applyTint(-1);
    }
	
	@Override
    public void onBackPressed()
    {
		// finish is called before super.onBackPressed, so the activity ends even if the base class
		// would do something else on back.
		finish();		
		super.onBackPressed();
    }
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent candidates come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static navigationHelper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_episode_main);
    }

	/**
	 * A colour of -1 means no swatch, so the backgrounds are left alone. The text colour is passed
	 * on in all cases, and applyTint treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTextColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTint(toolbarTextColor);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Retries the banner in the same layout onCreate used.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast22067_activity_title);
	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
	}
	
	/**
	 * setIntent makes later getIntent calls read the new extras. The manager's playlist replaces
	 * the current one only when it is not null. A missing TRACK_INDEX (-1) keeps the episode
	 * already shown.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast22067_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Only trackIndex is saved; onCreate reads it back under the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	     super.onSaveInstanceState(outState);
	     
	     // Store the current state in the bundle.
	     
	     outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Rebuilt on every long press, so the items reflect cache and player state at that moment.
	 * Without a bound cache service and a playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
				
		// The first branch covers a downloadable item that is not cached yet and offers download,
		// cancel and stream. The other branch covers cached or non-downloadable items and offers
		// only play, pause and stop.
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile()))
			{
				// canDownload is false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
				// Download is hidden while a transfer is pending or the file is already held.
				if ((downloadsEnabled) && canDownload(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				// Cancel is offered only for QUEUED or DOWNLOADING.
				if (isDownloadPending(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String file = getCurrentFile();
				// Stream is offered unless the cache reports STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED for this file.
				boolean allowStream = true;
				
				if (cacheService != null)
				{
					CacheItem.CacheState state = cacheService.getStatus(file);
					if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING ||
						state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || 
						state == CacheItem.CacheState.PAUSED)
					{
						allowStream = false;
					}
				}
				
				if (allowStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// isCurrentTrackActive returns false when audioService is null, so the && stops
				// before audioService is dereferenced.
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else
			{						
				if (audioService == null)
				{
					// With no audio service, isCurrentTrackActive is false, so the left operand of
					// || is true and Play is added without touching audioService.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}	
					
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
					
			}
			
			// Rewind is offered only when the seek bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears for any cached file, whichever branch ran above.
			if (cacheService.isCached(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Adds an item only if its id is not in the menu yet, so a repeated id cannot create a
	 * duplicate entry. Items go in group Menu.NONE with order Menu.NONE.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	
    /**
     * Cases that return true end here. Cases that break (11 when the item exists, 14 and 15) fall
     * through to the play analytics event after the switch. Case 11 with no item returns true
     * without tracking.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
    		case 11:
	   			// Download and Play
	   			if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A new request code from RequestCodes.next is used for the play
						// PendingIntent, which the cache service receives so it can start playback
						// after the download.
						int messageId = RequestCodes.next();
						PendingIntent pendingIntent = Podcast22067.buildPlayIntent(this, playlist, trackIndex, audioItem.title, messageId);
						// Without a bound cache service, the request goes to AudioCacheService as
						// a DOWNLOAD action intent whose extras carry the URI, autoplay true and
						// the play intent. Otherwise the bound service's download is called with
						// the same file and intent.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
							
							startService(intent);
						} else
						{
							cacheService.download(getCurrentFile(), false, true, pendingIntent);
						}
						break;
					}
				}
	   			
	   			return true;
	   			
    		// Same two routes as case 11, but with autoplay false and no play intent.
    		case 12:
	   			// Download
	   			if (cacheService == null)
				{
					Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
					
					startService(intent);
				} else
				{
					cacheService.download(getCurrentFile(), false);
				}
	   			return true;
	   			
    		case 13:
	   			// Cancel Download
	   			if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
	   			return true;
	   			
    		case 14:
    			// Item 14 streams whatever the preference is; item 15 below uses the preferred
    			// playbackMode.
    			playWithMode(PlaybackMode.STREAM);
    			break;
    			
    		case 15:
    			playWithMode(playbackMode);
    			break;
    			
    		case 16:
    			// Pause
    			if (isCurrentTrackActive())
	   			{
    				pausePlayback();
    			}
    			return true;
    			
    		case 17:
    			// Stop
    			if (isPlaylistActive())
	   			{
    				Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    				startService(stopIntent);
	   			}
    			return true;
	   			
    		// Seeks the service to 0 and clears the saved progress of the playlist's current item.
    		// The seek bar is reset only when the shown track is the active one, because otherwise
    		// it shows this episode's own saved position.
    		case 18:
    			// Rewind
    			if (isPlaylistActive())
    			{
    				audioService.seekTo(0);
    				
    				if (cacheService != null && playlist != null)
    				{
    					AudioItem audioItem = playlist.getCurrentItem();
    					if (audioItem != null)
    					{
    						cacheService.setProgress(audioItem.uri, 0);
    					}
    				}
    				if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
    			}    			
    			return true;
    			
    		case 19:
	   			// Delete
				if (cacheService == null)
				{
					Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
						
					startService(intent);
				} else
				{
					cacheService.deleteCache(getCurrentFile());
				}
    			return true;		    	

    	default:
            return super.onContextItemSelected(item);
    	}
    	
    	getActivityTitleForAnalytics();
        // Reached only through the breaking cases 11, 14 and 15.
        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22067");
		
		return true;
    }
    
    /**
     * Plays the shown track with the preferred playbackMode and records a play event.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
		public void onClick(View v)
	    {
			playWithMode(playbackMode);
			
	    	getActivityTitleForAnalytics();
	        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22067");
		}
	}
	
	/**
	 * A single instance of each listener is kept, so updateControls can switch the buttons strip
	 * between them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	private final class PauseClickListener implements View.OnClickListener
    {
		public void onClick(View v)
	    {			
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * audioBinding is set when bindService is requested and audioBound when the connection
	 * arrives. onStart binds only when both are false, and onStop resets both after unbinding.
	 */
	private boolean audioBinding;
    private boolean audioBound;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {    		
    		// The binder carries a reference to the service. A null referent leaves audioBound
    		// false and skips all the work below.
    		audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
    		
    		if (audioService == null)
    		{
    			return;
    		}
    		audioBound = true;
    		// The seek bar is refreshed first, so it reflects the service's position before
    		// playlists are reconciled.
    		refreshSeekBar();

	        // If we have a playlist, hand it to the service unless another
    		// playlist is active there.
    		
    		if (playlist != null)
    		{
    			// If the service already has this playlist, its instance is adopted so both sides
    			// share the current index. If it has a different playlist that is Preparing,
    			// Playing or Paused, it is left alone. In every other case this playlist is handed
    			// to the service.
    			Playlist servicePlaylist = audioService.getPlaylist();
    			
    			if (servicePlaylist != null && servicePlaylist.size() != 0)
    			{
    				if (playlist.isSamePlaylist(servicePlaylist))
    				{
    					playlist = servicePlaylist;
    				} else
    				{
    					if (servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
	    				servicePlaylist.playerState == AudioService.PlayerState.Playing ||
	    				servicePlaylist.playerState == AudioService.PlayerState.Paused)
	    				{
	    					// Another playlist is active on the service. Do nothing.
	    				} else
	    				{
	    					// Tell the service that this is the active playlist now.
	
	        				audioService.setPlaylist(playlist);
	        				audioService.playerType = 2;
	    				}
    				}
    			} else
    			{
    				// Tell the service that this is the active playlist now.
    					
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    			}					
    			
    			// The options menu is rebuilt because the goto-track item depends on the service's
    			// playlist.
    			supportInvalidateOptionsMenu();
    			
    			if (audioService != null)
    			{
    				// When the service is paused on the very track shown here, the blinking time
    				// display stops so the paused position stays steady.
    				if (playlist.getCurrentIndex() == trackIndex)
    				{
    					if (audioService.getState() == AudioService.PlayerState.Paused)
    					{
    						AudioItem audioItem = playlist.getCurrentItem();
    						if (audioItem != null)
    						{
    							AudioItem audioCurrentItem = audioService.getCurrentItem();
    							if (audioItem.isSameTrack(audioCurrentItem))
    							{
    								stopBlinking();
    							}
    						}
    					}
    				}	
    			}    			
    		} else
    		{
	            // With no playlist of its own, the activity adopts the service's playlist only for
	            // player type 2 when the playlist id starts with this class's name followed by
	            // "/", or when its name appears inside the class name. For example, an id of
	            // "<class name>/7" matches.
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
    			{
    	            String classname = getClass().getName();
    	            if ((servicePlaylist.id != null && servicePlaylist.id.startsWith(classname + "/")) || classname.contains(servicePlaylist.name))
    				{
    	    			playlist = servicePlaylist;
    	    			loadTrack(playlist.getCurrentIndex());
    				}
    			}
    		}
        }
 
        // Clears the reference and the bound flag, so isPlaylistActive and related checks return
        // false until a reconnect.
        public void onServiceDisconnected(ComponentName className)
        {
        	audioBound = false;
        	audioService = null;
        }
            
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
    	public void onServiceConnected(ComponentName className, IBinder binder)
	    {
	        // cacheBound is set even if the referent is null; the null check below then skips the
	        // loading.
	        cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
	        cacheBound = true;
	         
	     	if (cacheService != null)
	     	{
	     		// The same loadAndMerge then setCurrent pair runs in onStart when the service is
	     		// already bound. These two file names are also the only ones the receiver's LOADED
	     		// branch reacts to.
	     		cacheService.loadAndMerge("audio_cache.dat");
	    		cacheService.setCurrent("Podcast22067_cache.dat");
    			 
	     		// Once the cache service is connected, show the cached state of the
	    		// current track and, unless the audio service is playing it, restore
	    		// its saved position on the seek bar.
	    		if (playlist != null)
	    		{
	    			AudioItem item = playlist.getItem(trackIndex);
	    			if (item != null)
	    			{
	    				updateCacheState(item.uri);
	    				// Saved progress is restored only when the audio service is not on this
	    				// track, so the live position set by refreshSeekBar is not overwritten by
	    				// an older saved one.
	    				boolean isAudioServiceItem = (audioService != null && 
	    											  playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    											  audioService.currentTrackIndex == trackIndex);
	    				
	    				if (!isAudioServiceItem)
	    				{
	    					restoreProgress(item.uri);
	    				}
	    			}
	    			
	    			updateDownloadItems();
	    		}
	     	}
	     }
	 
	     public void onServiceDisconnected(ComponentName className)
	     {
	     	cacheBound = false;
	     	cacheService = null;
	     }
    };
    
    @Override
	protected void onStart()
    {		
		// Order matters here. The playlist is fetched and the track loaded before the services
		// bind, so cache- and audio-dependent steps inside loadTrack are skipped now and redone by
		// the connection callbacks.
		super.onStart();
		
        // Load the track from the saved track index, or else from the
        // track index passed in the intent.
        
        if (playlist == null)
        {    		
        	// Get the current playlist for restoring state    	
    		playlist = Podcast22067_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A track index kept from a saved state or an earlier start wins over the intent
            // extra.
            if (trackIndex != -1)
            {
                // Use the track index set earlier
                loadTrack(trackIndex);
            } else
            {
                // Is there a track index passed in the intent?
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }
    	
    	// Re-read on each start, so a change made on the preferences screen applies on return.
    	playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
    	if (!audioBound && !audioBinding)
        {
    		// Set before bindService so a second onStart before the connection arrives does not
    		// bind twice.
    		audioBinding = true;
	        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    	
    	if (!cacheBound && !cacheBinding)
        {
    		cacheBinding = true;
	        Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        // The cache service is started as well as bound, so it keeps running when onStop
	        // unbinds it.
	        startService(intent);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null)
        {
        	// When already bound, only the cache index files are reloaded.
        	cacheService.loadAndMerge("audio_cache.dat");
        	cacheService.setCurrent("Podcast22067_cache.dat");
        }
    	
    	// Each receiver is registered only while its field is null, and onStop unregisters and
    	// nulls it, so each start and stop pair registers once.
    	if (audioReceiver == null)
    	{ 
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED"); 
    		intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			 
    		audioReceiver = new AudioServiceReceiver(); 
    		if (audioReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
    		}
        }
    	
    	if (downloaderReceiver == null)
    	{ 
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED"); 
    		intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			 
    		downloaderReceiver = new FileDownloaderReceiver(); 
    		if (downloaderReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    		}
        }
    	
    	if (cacheReceiver == null)
    	{ 
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED"); 
    		intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
    		intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			 
    		cacheReceiver = new AudioCacheServiceReceiver(); 
    		if (cacheReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
    		}
        }

    	// Runs even if neither service is connected yet; the seek bar then keeps its current state
    	// until a connection callback refreshes it.
    	refreshSeekBar();	
    }
    
    @Override
	protected void onStop()
    {
		super.onStop();
	
		// The save is requested before unbinding, while cacheService is still set.
		AudioCacheService.requestSave(this, cacheService);

    	if (audioBound)
    	{    		
	        unbindService(audioConnection);
	        audioBound = false;
	        audioBinding = false;
	
	        audioService = null;
    	}
    	
    	if (cacheBound)
    	{
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheBinding = false;
	        cacheService = null;
    	}
    	
        if (audioReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
         
        // Clearing seekBar also ends progressUpdater at its next tick, because the updater checks
        // the field for null.
        statusView = null;
        seekBar = null;
    }
    
    /**
     * Translates AudioService broadcasts into updates of the controls, seek bar and status line
     * for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
	{          
        @Override          
        public void onReceive(Context context, Intent intent)
        { 
        	String action = intent.getAction(); 
                
        	if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
        	{
        		String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
        		int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
     	   		AudioItem item = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
     	   		// A state change for another player type, another track, or a track that no longer
     	   		// matches the playlist's current item puts this screen into its idle look: zero
     	   		// progress, play button and a blinking time.
     	   		if (playerType != 2 || playlist == null || item == null || 
     	   			playlist.getCurrentIndex() != trackIndex ||
     	   			!item.isSameTrack(playlist.getCurrentItem()))
     	   		{
     	   			resetProgress();
        			updateControls(false);
        			startBlinking();
        			return;
     	   		}
     	   		
     	   		// state must be the exact name of a PlayerState constant, because valueOf throws
     	   		// on an unknown name or null.
     	   		AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);
     	   		
     	   		if (audioState == AudioService.PlayerState.Playing)
     	   		{     	   			
     	   			updateControls(true);
         			refreshSeekBar();
         			
     				startBlinking();
                    
                    // The cache state is shown when it has one, so a downloaded file reads as
                    // DOWNLOADED rather than PLAYING.
                    setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
     			} else if (audioState == AudioService.PlayerState.Paused)
     			{
     				updateControls(false);
     				
     				
     				stopBlinking();
     				setStatusState(CacheItem.CacheState.PAUSED);
     			} else if (audioState == AudioService.PlayerState.Stopped)
     			{
     				updateControls(false);
     				resetProgress();
     				
     				startBlinking();
     				
     				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
     			} else if (audioState == AudioService.PlayerState.Preparing)
     			{
     				updateControls(false);
     				
     				startBlinking();
	                    
  					// The buffering text is shown only for downloadable items not yet in the
  					// cache, because a cached file does not buffer.
  					if (playlist != null)
  					{
  						AudioItem preparingItem = playlist.getItem(trackIndex);
  						if (preparingItem != null && preparingItem.isDownloadable())
  						{
  							boolean inCache = (cacheService != null) ? cacheService.isCached(preparingItem.uri) : false;
  							if (!inCache)
  							{
  		 						setStatusText(getString(R.string.buffering));  		 					
  							}
  						}
  					}
     			} else
     			{
     				updateControls(false);
     			}
     			
     			// The goto-track item is re-evaluated only when playback actually starts.
     			if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
     			{
     				updateGotoItem();
     			}     				
     		} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
        	{
        		String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
        		// Positions for other files are ignored. A matching position moves the bar and the
        		// time text and is saved to the cache, so reopening the episode resumes there.
        		if (isCurrentFile(file))
        		{
             		int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
     	   			
         			if (getSeekBar() != null)
         			{
         				seekBar.setProgress(seekPosition);
         				setCurrentTime(TimeFormatter.formatTime(seekPosition));
         			}
         			
         			if (cacheService != null)
         			{
         				cacheService.setProgress(file, seekPosition);
         			}
         		}
        	} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		// Nothing to update for the now playing text
        	} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
        	{
        		// This local trackIndex shadows the field, so the field is reached through the
        		// outer class name.
        		int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
        		// A track change is followed only when this playlist is the one the service is
        		// playing.
        		if (trackIndex != Podcast22067_Episode.this.trackIndex && isPlaylistActive())
        		{
        			loadTrack(trackIndex);
        		}
        	} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
        	{
        		// An error is shown only while the audio service is bound.
        		if (audioService != null)
        		{
        	    	setStatusState(CacheItem.CacheState.ERROR);
        		}
        	}
        } 
	};
    
    private AudioCacheServiceReceiver cacheReceiver;
 	private boolean cacheBinding;
 	private boolean cacheBound;
 	private AudioCacheService cacheService;
    
    /**
     * Reacts to AudioCacheService broadcasts. Each branch acts only when the broadcast's URI or
     * file equals getCurrentFile, and it refreshes the status line and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
 	{          
         @Override          
         public void onReceive(Context context, Intent intent)
         { 
          	final String action = intent.getAction(); 

 	        if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
 	        {
 	        	String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
 	        	if (filename != null)
 	     	   	{
 	        		if (filename.equals("audio_cache.dat") || filename.equals("Podcast22067_cache.dat"))
 	     	   		{
		 			 	// Refresh the download menu items once a cache index has loaded.
 	        			updateDownloadItems();
 	     	   		}
 	     	   	}
 	        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action))
 	     	{
 	        	String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
 	        	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
 	     	   	{
 	        		updateDownloadItems();
 	     	   	}
 	     	} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || 
 	     			   "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
 	     	{
 	     		// The current position is stored with the DOWNLOADED state when the audio service
 	     		// is on this track. A position of -1 marks that it is not, and only the state is set.
 	     		String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
 	     		
 	     		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
 		     	{
 	     			// On completion the progress bar is hidden and the status set, then the cache
 	     			// entry is updated. The current playback position goes with the DOWNLOADED
 	     			// state only when the audio service is on this track.
 	     			hideDownloadProgress();
 	     	  		updateDownloadItems();
 	     	  		setStatusState(CacheItem.CacheState.DOWNLOADED);

 				   	if (cacheService != null && playlist != null)
					{
 					   	int position = -1;
 					   	if (isCurrentTrackActive())
 					   	{
	 						position = audioService.getCurrentPosition();
 					   	}
						if (position != -1)
						{
							cacheService.setProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else
						{
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
 				}
 	     	} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
 	     	{
 	     		String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
	 			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
	 	     	{
	 				// The deleted message is shown for 4500 ms and then replaced by the real
	 				// state.
	 				setStatusText(context.getString(R.string.status_deleted));
	 	     		if (handler != null)
	 	     		{
	 					// The runnable can fire after onStop has cleared both services. In that
	 					// case no status is set, but updateDownloadItems still runs and hides the
	 					// download items.
	 					handler.postDelayed(new Runnable() 
	 					{
	 						public void run()
			 	     		{
	 							if (audioService != null)
		 				  	   	{
		 							if (audioService.isPlaying())
			 	     				{
			 	     					setStatusState(CacheItem.CacheState.PLAYING); 
			 	     				} else if (audioService.isPaused())
			 	     				{
			 	     					setStatusState(CacheItem.CacheState.PAUSED); 
			 	     				} else
			 	     				{
				 				  	   	if (cacheService != null)
				 				  	   	{
				 				  	   		setStatusState(cacheService.getStatus(getCurrentFile()));  
				 				  	   	}
			 	     				}
		 				  	   	}  else
		 				  	   	{
		 				  	   		if (cacheService != null)
			 				  	   	{
			 				  	   		setStatusState(cacheService.getStatus(getCurrentFile())); 
				 				  	}
		 				  	   	}
			 	     	  		updateDownloadItems();
			 	     		}
			 			}, 4500);
			 	     }
	 	     		
	 	     		// The toast confirms the deletion alongside the temporary status text.
	 	     		Toast.makeText(Podcast22067_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	 	     	}	     	                	
 	     	} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
 	     	{
 	     		String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
 	     		
 	     		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
 		     	{
 	     			// The status is set before the menu refresh, so both reflect the cancellation
 	     			// together.
 	     			setStatusState(CacheItem.CacheState.CANCELLED);
 	     			
 				  	updateDownloadItems();
 				}
 	     	} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
 	     	{
 	     		String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
 	     		
 	     		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
 		     	{
	 				// A non-empty message from the service is shown inside the error_message
	 				// string; otherwise the generic ERROR label is used.
	 				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
	 				if (errorMessage != null && errorMessage.length() > 0)
	 				{
		 				setStatusText(context.getString(R.string.error_message, errorMessage));	
	 				} else
	 				{			 				  	  
		 				setStatusState(CacheItem.CacheState.ERROR);
	 				}
	 				
	 				updateDownloadItems();
 				}
 	     	} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
 	     	{
 	     		// This broadcast names the file in the FILE extra rather than FROM_URI. STATUS
 	     		// must be the exact name of a CacheState constant for valueOf to accept it.
 	     		String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
 	     		if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
 		     	{	
 	     			String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
	 				if (statusString != null)
	     	   		{
		 				CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);

		 				setStatusState(state);
		     	   
				  		updateDownloadItems();
	     	   		}
	 	     	}
 	     	
 	     	}
          }          
    };
    
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Handles FileDownloader progress, cancel and error broadcasts for the current file, driving
     * the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
  	{          
          @Override          
          public void onReceive(Context context, Intent intent)
          { 
           	final String action = intent.getAction(); 
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action))
            {
        	   String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
        	   if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
        	   {
        		   // A total of 0 means the length is unknown, so only a size-so-far text is shown
        		   // and the bar is left untouched.
        		   long downloadedBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
        		   long contentLength = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
        		   
        		   if (contentLength > 0)
				   {
					   String progress = TimeFormatter.formatProgress(context, downloadedBytes, contentLength, context.getString(R.string.downloading_x_of_y_bytesize));
					   setStatusText(progress);
					   
					   // ProgressBar takes int values, so both long byte counts pass through
					   // TimeFormatter.toProgressValue before use.
					   int upDownloadedBytes = TimeFormatter.toProgressValue(downloadedBytes);
					   int upContentLength = TimeFormatter.toProgressValue(contentLength);
					   
					   if (downloadProgress == null)
					   {
						   downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
					   }
					   if (downloadProgress != null)
					   {
						   downloadProgress.setMax(upContentLength);
						   downloadProgress.setProgress(upDownloadedBytes);
						   // The bar hides itself once the downloaded value reaches the total.
						   downloadProgress.setVisibility((upDownloadedBytes < upContentLength) ? View.VISIBLE : View.GONE);
					   }
				   } else
				   {
					   String progress = TimeFormatter.formatSize(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
					   setStatusText(progress);
				   }
				   
				   updateDownloadItems();
        	   }
        	} else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action))
        	{
 	     		String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
 	     		
 	     		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
 		     	{
 	     			setStatusState(CacheItem.CacheState.CANCELLED);
 	     			
 				  	// The bar is hidden here because a cancelled or failed download sends no
 				  	// further progress broadcasts to hide it.
 				  	hideDownloadProgress();
 				  	updateDownloadItems();
 				}
        	} else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action))
 	     	{
 	     		String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
 	     		
 	     		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
 		     	{
 	     			String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
 	     			if (errorMessage != null && errorMessage.length() > 0)
	 				{
		 				setStatusText(context.getString(R.string.error_message, errorMessage));	
	 				} else
	 				{			 				  	  
		 				setStatusState(CacheItem.CacheState.ERROR);
	 				}
 	     			
 				  	hideDownloadProgress();
 				  	updateDownloadItems();
 				}
 	     	}
          }          
    };
 	
    /**
     * Shows the episode at newTrackIndex and syncs the status, seek bar and controls with the
     * services. An index the playlist has no item for leaves everything, including trackIndex,
     * unchanged.
     */
    private void loadTrack(int newTrackIndex)
    {
    	if (playlist == null)
    	{
    		return;
    	}
    	
    	AudioItem item = playlist.getItem(newTrackIndex);
    	if (item == null)
    	{
    		return;
    	}
    	
    	trackIndex = newTrackIndex;
    	
 		String title = item.title;
 		String description = item.description;
 		String formattedDate = "";
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			// A date that DateParser can parse is shown relative to now in abbreviated form;
			// otherwise the raw pubDate text is shown.
			Date releaseDate = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (releaseDate != null)
			{
				formattedDate = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else
			{
 				formattedDate = item.pubDate;
			}
		}
		
		TextView titleView = ((TextView) findViewById(R.id.title_text));
		if (titleView != null)
		{
			titleView.setText(title);
		}
		
		TextView trackView = ((TextView) findViewById(R.id.track_text));
		if (trackIndex != -1 && playlist != null)
        {
			// The position is shown 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// the x_of_y string.
			String trackTitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			
			if (trackView != null)
			{
				trackView.setText(trackTitle);
				trackView.setVisibility(View.VISIBLE);
			}
        } else
        {
        	if (trackView != null)
        	{
        		trackView.setVisibility(View.GONE);
        	}
        }
		TextView dateView = ((TextView) findViewById(R.id.date_text));
		if (formattedDate != null && formattedDate.length() > 0)
        {
			if (dateView != null)
			{
				dateView.setText(formattedDate);
				dateView.setVisibility(View.VISIBLE);
			}
        } else
        {
        	if (dateView != null)
        	{
        		dateView.setVisibility(View.GONE);
        	}
        }
		
		TextView descriptionView = ((TextView) findViewById(R.id.description_text));
		// A missing description shows the no_description text rather than leaving the view empty.
		if (description == null)
		{
			description = getString(R.string.no_description);
		}
		if (descriptionView != null)
		{
			descriptionView.setText(description);
		}
		
		TextView artistHeadingView = ((TextView) findViewById(R.id.artist_heading));
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = ((TextView) findViewById(R.id.artist_text));
		String artists = "";
		if (artists.length() > 0)
        {
			if (artistHeadingView != null)
			{
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null)
			{
				artistTextView.setText(artists);
				artistTextView.setVisibility(View.VISIBLE);
			}
        } else
        {
        	if (artistHeadingView != null)
			{
        		artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
        }
		
		// Order matters here. The status comes from the cache first, then progress is reset so the
		// previous track's position does not linger, and then a saved position, if any, replaces
		// the zero.
		updateCacheState(item.uri);
		
		resetProgress();
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
    	if (cacheService != null)
    	{
    		state = cacheService.getStatus(item.uri);
    	}
		// The download bar stays visible only when this file is currently downloading.
		if (state != CacheItem.CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		restoreProgress(item.uri);
		
		// With a known duration, the seek bar max is seconds times 1000; for example, 1800 s gives
		// a max of 1,800,000. A duration of 0 leaves the max as it was.
		if (item.durationSeconds > 0)
		{
		   	setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
		   	if (getSeekBar() != null)
			{
		   		seekBar.setMax(item.durationSeconds * 1000);
			}
		}
		
		updateGotoItem();
		updateDownloadItems();
		
		// These branches mirror the STATE_CHANGED handling in AudioServiceReceiver, so a freshly
		// loaded track shows the service's current state.
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
		
			AudioService.PlayerState audioState = audioService.getState();
			if (audioState == AudioService.PlayerState.Playing)
			{
				refreshSeekBar();

				startBlinking();
		
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (audioState == AudioService.PlayerState.Paused)
			{
				stopBlinking();
				
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (audioState == AudioService.PlayerState.Stopped)
			{
				resetProgress();
				
				startBlinking();
				
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (audioState == AudioService.PlayerState.Preparing)
			{
				startBlinking();
				
				// Only show buffering for a download that isn't cached yet
				if (playlist != null)
				{
					AudioItem preparingItem = playlist.getItem(trackIndex);
					if (preparingItem != null && preparingItem.isDownloadable())
					{
						boolean inCache = (cacheService != null) ? cacheService.isCached(preparingItem.uri) : false;
						if (!inCache)
						{
	 						setStatusText(getString(R.string.buffering));
						}
					}
				}

			}
		}
		

		getActivityTitleForAnalytics();
		// The analytics category embeds the activity name resolved from episodeId.
		String episodeName = AppUtils.getActivityName(this, episodeId);
		Analytics.trackEventWithCategory("Podcast (" + episodeName + ")", "Show Track", title);     
    }
    
    /**
     * True only for QUEUED or DOWNLOADING, and false when the cache service is not bound.
     */
    private boolean isDownloadPending(String file)
	{
    	if (cacheService == null)
    	{
    		return false;
    	}
		
		CacheItem.CacheState state = cacheService.getStatus(file);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * The ternary binds more loosely than ||, so the whole chain of states is its condition. The
	 * result is true for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false
	 * without a cache service.
	 */
	private boolean canDownload(String file)
	{
		if (cacheService == null)
    	{
    		return false;
    	}
		
		CacheItem.CacheState state = cacheService.getStatus(file);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ||
			   state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING ? false : true;
	}

	/**
	 * Null or empty input is rejected first, so the empty string getCurrentFile returns when no
	 * item is loaded never counts as a match.
	 */
	private boolean isCurrentFile(String file)
	{
		if (file == null || file.length() == 0)
		{
			return false;
		}
		
		String currentFile = getCurrentFile();		
		return file.equals(currentFile);
	}
	
	/**
	 * True only when the service is bound and its playlist is the same playlist as this one,
	 * whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService == null || playlist == null)
		{
			return false;
		}
		
		boolean isPlaylistActive = false;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (playlist.isSamePlaylist(servicePlaylist))
		{
			isPlaylistActive = true;
		}
		return isPlaylistActive;
	}
	
	/**
	 * Adds to isPlaylistActive the check that the service's track index equals the shown index.
	 */
	private boolean isCurrentTrackActive()
	{
		if (audioService == null || playlist == null)
		{
			return false;
		}
		
		boolean isPlaylistActive = isPlaylistActive();
		int serviceTrackIndex = audioService.currentTrackIndex;
		
		return (isPlaylistActive && serviceTrackIndex == trackIndex);
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = ((SeekBar) findViewById(R.id.seekbar));			
		}
		return seekBar;
	}

	/**
	 * Always looks the seek bar up again, since onStop clears the field. With the service on this
	 * track, the bar takes the live duration and position and starts progressUpdater while
	 * playing. Otherwise it shows the cache's saved position or zero. The drag listener and the
	 * controls are set only while the service is bound.
	 */
	private void refreshSeekBar()
    {   
    	seekBar = ((SeekBar) findViewById(R.id.seekbar));
    	if (seekBar == null)
    	{
    		return;
    	}
       
        if (audioService != null)
        {   
        	boolean isPlaylistActive = isPlaylistActive();
        	boolean isCurrentTrackActive = audioService.currentTrackIndex == trackIndex;
        	if (audioService.hasTrack() && isPlaylistActive && isCurrentTrackActive)
	        {
	        	// Configure the seek bar based on the running audioService
        			        	
	        	seekBar.setMax(audioService.getDuration());
		        if (audioService != null)
		        {
		        	// Initialize the seek bar position from the running audioService
			   		int position = audioService.getCurrentPosition();
			   		
			   		// A position of 0 or less shows as 0:00.
			   		if (position > 0)
			   		{
			   			seekBar.setProgress(position);
			   			setCurrentTime(TimeFormatter.formatTime(position));
			   		} else
			   		{
			   			seekBar.setProgress(0);
			   			setCurrentTime("0:00");
			   		}
			   		
			   		int duration = audioService.getDuration();
			   		String totalTime = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
			   		setTotalTime(totalTime);
	
                    // Only one first tick is posted here; progressUpdater reschedules itself
                    // afterwards.
                    if (audioService.isPlaying())
                    {
                    	// Keep the seek bar running while the audioService is playing. We
                        // don't want to do this if the player is paused or stopped.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
		        }
		   	} else
		   	{
				// The audioService isn't playing this track. If we have a saved
		       	// position for this track, use it. Otherwise the position is zero.
		       	
		        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

		        if (cacheService != null && item != null)
		        {
			        int savedPosition = cacheService.getProgress(item.uri);
			        if (savedPosition > 0)
			        {
			            seekBar.setProgress(savedPosition);
				   		setCurrentTime(TimeFormatter.formatTime(savedPosition));
				    } else
				    {
			   			seekBar.setProgress(0);				    	
				   		setCurrentTime("0:00");
				    }
		        } else
		        {
       		        seekBar.setProgress(0);				    	
		        }
	        }
	        
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	        {
	    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	    		{
	    			// Only user drags act, so setProgress calls from the updater or from
	    			// restoreProgress do not seek the player back. A drag seeks the service only
	    			// when it is on this track, but the new position is saved to the cache in
	    			// either case.
	    			if (fromUser && audioService != null)
					{
	    				// Seek the service only if it is playing this track, and save
	    				// the new position.
	    				
	    				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	    				boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

	    				if (isCurrentTrackActive)
	    				{	
	    					audioService.seekTo(progress);
	    				}
	    				setCurrentTime(TimeFormatter.formatTime(progress));
				   			
	    				if (cacheService != null)
					  	{
						   	cacheService.setProgress(getCurrentFile(), progress);
					  	}
					}
				}
	    		
	    		public void onStartTrackingTouch(SeekBar seekBar) 
	    		{
	    	   		// Do nothing
	    		}
	    	
	    		public void onStopTrackingTouch(SeekBar seekBar)  
	    		{
	    			// Do nothing
	    		}
	    	});
	    	
	        // Shows the pause button only when the service is playing this very track.
	        updateControls(audioService.isPlaying() && isPlaylistActive() && isCurrentTrackActive());
		}
    }

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no item.
	 */
	private String getCurrentFile()
    {
    	String currentFile = "";
    	
    	if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				currentFile = item.uri;
			}
		}
    	
    	return currentFile;
    }
    
    private void resetProgress()
    {
    	if (getSeekBar() != null)
    	{
    		seekBar.setProgress(0);
    	}
    	
    	setCurrentTime("0:00");
    }
    
    /**
     * Repeats every 1000 ms while the service is playing. It ends when playback pauses or stops,
     * when the service is unbound, or when onStop clears seekBar. The bar is moved only while the
     * service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable()
    { 
        public void run()        
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))                	
                {
                	int position = audioService.getCurrentPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.formatTime(position));
			        } else
			        {
                        seekBar.setProgress(0);				    	
			            setCurrentTime("0:00");
			        }
                }

                if (audioService.isPlaying())
                {
                       seekBar.postDelayed(progressUpdater, 1000);
                }
            }        
        }  
    };

    /**
     * Only a positive saved position is applied. A saved 0 leaves the bar as it is, which
     * loadTrack has already reset to zero.
     */
    private void restoreProgress(String file)
    {
    	if (cacheService != null)
	 	{
	    	int savedPosition = cacheService.getProgress(file);
	    	if (savedPosition > 0)
	    	{
	    		if (getSeekBar() != null)
		    	{
	    			seekBar.setProgress(savedPosition);
			   		setCurrentTime(TimeFormatter.formatTime(savedPosition));
		    	}
	    	}
	 	}
    }

	/**
	 * Prefers the cache's state for the file and falls back to defaultState only when the cache
	 * reports NONE or is not bound. For example, a cached DOWNLOADED with default PLAYING gives
	 * DOWNLOADED, while NONE gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState newAudioState = CacheItem.CacheState.NONE;
		if (cacheService != null)
		{
			newAudioState = cacheService.getStatus(file);
		}
		
		if (newAudioState == CacheItem.CacheState.NONE)
		{
			newAudioState = defaultState;
		}
		
		return newAudioState;
	}
	
	/**
	 * Does nothing without a bound cache service, so the status text keeps its previous value.
	 */
	private void updateCacheState(String file)
	{
		if (cacheService != null)
		{
			setStatusState(cacheService.getStatus(file));
		}
	}
    
    private void setStatusState(CacheItem.CacheState newAudioState)
    {
    	if (statusView == null)
    	{
        	statusView = ((TextView) findViewById(R.id.status_text));
    	}
    	
    	if (statusView != null)
    	{
    		// STOPPED and READY clear the status line instead of showing a label.
    		if (newAudioState == CacheItem.CacheState.STOPPED || newAudioState == CacheItem.CacheState.READY)
    		{
	    		// Clear the status
	    		statusView.setText("");
    		} else
    		{
    			String state = newAudioState.getLabel(this);
		    	statusView.setText(state);
    		}
    	}
    }
    
    /**
     * Shows free text, such as a byte count or an error, in place of a state label.
     */
    private void setStatusText(String text)
    {
    	if (statusView == null)
    	{
        	statusView = ((TextView) findViewById(R.id.status_text));
    	}
    	
    	if (statusView != null)
    	{
	    	statusView.setText(text);
    	}
    }
    
    private TextView getCurrentTimeView()
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = ((TextView) findViewById(R.id.time_current));
    	}
    	return currentTimeView;
    }
    
    private void setCurrentTime(String currentTime)
    {
    	TextView currentTimeView = getCurrentTimeView();
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(currentTime);
    	}
    }
    
    private void setTotalTime(String totalTime)
    {
    	if (totalTimeView == null)
    	{
        	totalTimeView = ((TextView) findViewById(R.id.time_total));
    	}
    	if (totalTimeView != null)
    	{
        	totalTimeView.setText(totalTime);
    	}
    }
    
    private void hideDownloadProgress()
	{
 	   if (downloadProgress == null)
	   {
		   downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
	   }
	   if (downloadProgress != null)
	   {
		   downloadProgress.setVisibility(View.GONE);
	   }
	}
    
    /**
     * Passing true means the shown track is playing: the pause button appears, the play button
     * hides, and a tap on the buttons strip pauses. Passing false reverses all three.
     */
    private void updateControls(boolean isCurrentTrackActive)
    {
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (pauseButton  == null)
		{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		}		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			if (isCurrentTrackActive)
	 	   	{
				buttonsView.setOnClickListener(pauseClickListener);
	 	   	} else
	 	   	{
		    	buttonsView.setOnClickListener(playClickListener);
	 	   	}
		}
       
       	if (playButton != null)
       	{
	       if (isCurrentTrackActive)
		   {
       		   playButton.setVisibility(View.GONE);
		   } else
		   {
			   playButton.setVisibility(View.VISIBLE);
       	   }
       	}
       
       if (pauseButton != null)
    	   {
		       if (isCurrentTrackActive)
			   {
            	   pauseButton.setVisibility(View.VISIBLE);
			   } else
			   {
				   pauseButton.setVisibility(View.GONE);
			   }
    	   }
    }
    
    /**
     * Brings the download, cancel and delete items in line with the cache state. Each has* flag
     * records whether that item's visibility actually changed, and the menu is invalidated only
     * when at least one did.
     */
    private void updateDownloadItems()
    {
    	boolean hasDownload = false;
    	boolean hasCancelDownload = false;
    	boolean hasDelete = false;
    	
    	if (cacheService != null && playlist != null)
    	{
    		String file = getCurrentFile();
    		    		
    		AudioItem item = playlist.getItem(trackIndex);
			// For a downloadable file not yet cached, each item gets its computed visibility.
			// Otherwise download and cancel are hidden and delete follows isCached.
			if (item != null && item.isDownloadable() && !cacheService.isCached(file))
			{
				if (downloadItem != null)
    			{
		    		hasDownload = downloadItem.isVisible();
	    			boolean shouldBeVisible = (file != null && canDownload(file));
	    			if (hasDownload != shouldBeVisible)
	    			{
	    				downloadItem.setVisible(shouldBeVisible);
	    				hasDownload = true;
	    			} else
	    			{
	    				hasDownload = false;
	    			}
    			}
				
	    		if (cancelDownloadItem != null)
	    		{
		    		hasCancelDownload = cancelDownloadItem.isVisible();
	    			boolean shouldBeVisible = (cacheService != null && cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
	    			if (hasCancelDownload != shouldBeVisible)
	    			{
	    				cancelDownloadItem.setVisible(shouldBeVisible);
	    				hasCancelDownload = true;
	    			} else
	    			{
	    				hasCancelDownload = false;
	    			}
	    		}
	  		
		    	if (deleteItem != null)
				{
			    	hasDelete = deleteItem.isVisible();
		    		boolean shouldBeVisible = (file != null && cacheService.isCached(getCurrentFile()));
			    	if (hasDelete != shouldBeVisible)
	    			{
		    			deleteItem.setVisible(shouldBeVisible);
			    		hasDelete = true;
	    			} else
	    			{
	    				hasDelete = false;
	    			}
				}
			} else
			{
	    		if (downloadItem != null)
	    		{
	    			if (downloadItem.isVisible())
	    			{
	    				downloadItem.setVisible(false);
	    				hasDownload = true;
	    			}
	    		}
	    		if (cancelDownloadItem != null)
	    		{
	    			if (cancelDownloadItem.isVisible())
	    			{
	    				cancelDownloadItem.setVisible(false);
	    				hasCancelDownload = true;
	    			}
	    		}
	    		if (deleteItem != null)
    			{
	    			if (deleteItem.isVisible() != cacheService.isCached(file))
	    			{
	    				deleteItem.setVisible(cacheService.isCached(file));
	    				hasDelete = true;
	    			}
    			}
			}
    	} else
    	{
    		if (downloadItem != null)
    		{
    			if (downloadItem.isVisible())
    			{
    				downloadItem.setVisible(false);
    				hasDownload = true;
    			}
    		}
    		if (cancelDownloadItem != null)
    		{
    			if (cancelDownloadItem.isVisible())
    			{
    				cancelDownloadItem.setVisible(false);
    				hasCancelDownload = true;
    			}
    		}
    		if (deleteItem != null)
			{
    			if (deleteItem.isVisible())
    			{
    				deleteItem.setVisible(false);
    				hasDelete = true;
    			}
			}
    	}
    	
    	if (hasDownload || hasCancelDownload || hasDelete)
    	{
    		supportInvalidateOptionsMenu();
    	}
    }
    
	/**
	 * Hides the item when there is no service, no loaded track, a different playlist on the
	 * service, or when the shown track is already the playlist's current one. The menu is
	 * invalidated only on a real change.
	 */
	private void updateGotoItem()
    {
        if (gotoTrackItem != null)
        {
            boolean shouldBeVisible = gotoTrackItem.isVisible();
            
            if (audioService == null)
            {
            	shouldBeVisible = false;
            } else if (trackIndex == -1)
            {
            	shouldBeVisible = false;
            } else if (!isPlaylistActive())
            {
            	shouldBeVisible = false;
            } else if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex))
            {
            	shouldBeVisible = false;
            } else
            {
            	shouldBeVisible = true;
            }
            
            if (gotoTrackItem.isVisible() == shouldBeVisible)
		   	{
		   		// Already in the desired state
		   	} else
		   	{
		   		gotoTrackItem.setVisible(shouldBeVisible);
		   		
		   		supportInvalidateOptionsMenu();		   		
		   	}
        }
    }

	/**
	 * Chooses how to play the shown track. Local files and assets are played directly.
	 * Downloadable non-live items play from the cache when cached, stream in STREAM mode, or
	 * otherwise start a download that plays on completion. Other items get the playlist handed to
	 * the service but no PLAY intent.
	 */
	private void playWithMode(PlaybackMode playbackMode)
    {
		if (playlist == null)
		{
			return;
		}
		
		if (!playlist.isValidIndex(trackIndex))
		{
			return;
		}
				
		// The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX extra
		// refers to this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
    	
    	AudioItem item = playlist.getItem(trackIndex);
    	if (item != null)
		{
			if (item.isLocalFile() || item.isAsset())
			{
				Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        		
        		// Playback starts from the seek bar's position, and that position is saved to the
        		// cache so both agree.
        		int seekPosition = getSeekPosition();
        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);

        		if (cacheService != null)
        		{
        			cacheService.setProgress(item.uri, seekPosition);
        		}
        		
				setStatusState(CacheItem.CacheState.PLAYING);

        		startAndBindAudio(playIntent);
			} else if (!item.isLiveStream() && item.isDownloadable())
			{
				if (cacheService == null)
	        	{
            		// Downloadable items need the cache service even to check whether they are
            		// cached, so playback stops here with a message.
            		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	            	
	            	return;
	        	}
				       
				boolean isCached = cacheService.isCached(item.uri);
				if (isCached)
	        	{
					// The file is in the cache. Play it from the cache
	        		
	        		Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
	        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
	        		
	        		int seekPosition = getSeekPosition();
	        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
	        		
	        		cacheService.setProgress(item.uri, seekPosition);

	        		CacheItem.CacheState newAudioState = CacheItem.CacheState.PLAYING;

	        		// The status shows PLAYING unless the service is already streaming this same
	        		// file.
	        		boolean isCurrentFile = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri));
	        		if (isCurrentFile && audioService.isStreaming())
	        		{
	        			newAudioState = CacheItem.CacheState.STREAMING;
	        		} 

	        		setStatusState(newAudioState);

	        		startAndBindAudio(playIntent);
	        	} else
				{
					if (playbackMode == PlaybackMode.STREAM)
					{
						// Stream the file if it can't be played from the cache
						Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
		        		
		        		int seekPosition = getSeekPosition();
		        		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
		        		
		        		cacheService.setProgress(item.uri, seekPosition);
						
						CacheItem.CacheState newAudioState = CacheItem.CacheState.STREAMING;
						boolean isCurrentFile = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri));
		        		// The status shows STREAMING unless the service is already playing this
		        		// file from the cache.
		        		if (isCurrentFile && audioService.isPlayingCachedFile())
		        		{
		        			newAudioState = CacheItem.CacheState.PLAYING;
		        		} 
		        		setStatusState(newAudioState);
	
		        		startAndBindAudio(playIntent);
					} else
					{					
						// When canDownload is false (already queued, downloading, downloaded or
						// playing), nothing starts.
						if (canDownload(item.uri))
						{
							String url = item.uri;
							if (url != null && url.length() > 0)
			            	{
			            		if (!NetworkState.isStorageAvailable())
					            {
			            			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			            		} else
			            		{
			            			int seekPosition = getSeekPosition();
			            			
			            			cacheService.setProgress(item.uri, seekPosition);
			            			
				            		// The cache service gets a play intent for this track, so
				            		// playback can start once the download finishes. A false
				            		// return means it did not queue the download.
				            		boolean queued = cacheService.download(url, false, true, Podcast22067.buildPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
				            		if (!queued)
						            {				            			
						            	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();			            	
				            		}
				            	}
			            	}
	        			}
					}
				}
	        }
		}
    }
	
	/**
	 * The service is started first so it keeps running independently of the binding. It is bound
	 * only if not bound yet; otherwise the seek bar is refreshed at once.
	 */
	private void startAndBindAudio(Intent intent)
	{
		startService(intent);
		
		if (!audioBound)
		{
	        audioBinding = true;
	        bindService(intent, audioConnection, BIND_AUTO_CREATE);
	    } else
	    {
	        refreshSeekBar();
	    }
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	
	/**
	 * Acts only when the service is on this playlist and track. The cache status is set to PAUSED
	 * before the PAUSE intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
        {
            // Pause the current track if the playlist is the same and the track index matches
        	
            boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            int serviceTrackIndex = audioService.currentTrackIndex;
            
            boolean isCurrentTrackActive = isPlaylistActive && serviceTrackIndex == trackIndex;
            if (isCurrentTrackActive)
            {
            	if (cacheService != null)
            	{
            		cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            	}
            	
        		Intent pauseIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        		startService(pauseIntent);
            }
       }
	}
	
	private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    private void startBlinking()
    {
        // Blinking needs currentTimeView, which is filled only after getCurrentTimeView has run,
        // so calls before the first setCurrentTime do nothing.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Each run flips the current-time view between visible and invisible; when runs happen is up
     * to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
	
	/**
	 * Captures the goto and download items for later visibility updates and then lets the base
	 * class finish with the inflater and menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
			
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);		
		cancelDownloadItem = menu.findItem(R.id.cancel_download);		
		deleteItem = menu.findItem(R.id.delete);		
		
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			// Remove the Share menu item
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item shows only when the service plays this playlist, the playlist has a
		// current index, and that index differs from the shown track.
		if (gotoTrackItem != null)
		{
			if (playlist == null || audioService == null)
		   	{
				gotoTrackItem.setVisible(false);
		   	} else
		   	{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				boolean shouldBeVisible =	isCurrentPlaylist &&
											currentTrackIndex != -1 &&
											currentTrackIndex != trackIndex;

				gotoTrackItem.setVisible(shouldBeVisible);
		   	}
		}		

		// Recomputes the same download, cancel and delete visibility as updateDownloadItems, but
		// also honours downloadsEnabled and uses isDownloadPending for cancel.
		if (downloadsEnabled && cacheService != null && playlist != null)	
		{
    		String file = getCurrentFile();
    		
    		AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isCached(file))
			{

	    		if (downloadItem != null)
	    		{
	    			downloadItem.setVisible(file != null && canDownload(file));
	    		}
	    		if (cancelDownloadItem != null)
	    		{
	    			cancelDownloadItem.setVisible(isDownloadPending(file));
	    		}
	    		if (deleteItem != null)
	    		{
	    			deleteItem.setVisible(file != null && cacheService.isCached(getCurrentFile()));
	    		}
			} else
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
					// For cached or non-downloadable items, delete follows isCached alone.
					deleteItem.setVisible(cacheService.isCached(file));
				}
			}
		} else
		{
			// Hide the download options without a cache service or playlist
			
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		
	    int itemId = item.getItemId();
		// Stop, rewind, download, cancel and delete repeat the behaviour of the matching context
		// menu items.
		if (itemId == R.id.preferences)
		{
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		} else		
		if (itemId == R.id.stop)
		{
			if (isPlaylistActive())
		   	{
				intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(intent);
		   	}
			return true;
		} else		
		if (itemId == R.id.rewind)
		{
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				
				if (cacheService != null && playlist != null)
				{
					// As in the context menu, the saved progress cleared is that of the playlist's
					// current item, which may differ from the shown one.
					AudioItem audioItem = playlist.getCurrentItem();
	        		if (audioItem != null)
					{
	        			cacheService.setProgress(audioItem.uri, 0);
					}
				}
			 	
				if (getSeekBar() != null)
		    	{
					if (isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
		    	}
			}
			return true;
		} else		
		if (itemId == R.id.goto_current_track)
		{
			if (playlist != null)
			{
				int newTrackIndex = playlist.getCurrentIndex();
				// Jumps to the playlist's current track; with no current index, or no playlist, a
				// toast explains why nothing happens.
				if (newTrackIndex != -1)
				{
					loadTrack(newTrackIndex);
					return true;
				} else
				{
					int messageId = R.string.no_current_track;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else
			{
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
			return true;
		} else		
		if (itemId == R.id.download)
		{
    		if (cacheService == null)
    		{
    			Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					
    			downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
    			downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
    					
    			startService(downloadIntent);
    		} else
    		{
    			cacheService.download(getCurrentFile(), false);
    		}			
			return true;
		} else		
		if (itemId == R.id.cancel_download)
		{
    		if (cacheService != null)
   			{
    			cacheService.cancelDownload(getCurrentFile());
   			}			
			return true;
		} else		
		if (itemId == R.id.delete)
		{
			if (cacheService == null)
			{
				Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				
				deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
				
				startService(deleteIntent);
			} else
			{
				cacheService.deleteCache(getCurrentFile());
			}
			return true;
		} else		
		if (itemId == R.id.share)
		{
	       	// Builds "title (artist, album, date) uri" from the non-empty parts; for example, an
	       	// item with a title and an artist only gives "<title> (<artist>) <uri>". A date that
	       	// DateParser cannot parse is left out. Without a playlist, the activity title is used.
	       	String shareTitle = getTitle().toString();

	       	if (playlist != null)
	       	{
	       		AudioItem audioItem = playlist.getItem(trackIndex);
	       		if (audioItem != null)
	       		{		       			
	    			shareTitle = audioItem.title;
	    			
	    			String artists = audioItem.artist;
	    			String album = audioItem.album;
	    			String date = audioItem.pubDate;
	    			
	    			boolean haveArtists = (artists != null && artists.length() > 0);
	    			boolean haveAlbum = (album != null && album.length() > 0);
	    			boolean haveDate = (date != null && date.length() > 0);
        			
	    			if (haveArtists || haveAlbum || haveDate)
	    		 	{
	    				shareTitle = shareTitle+ " (";
	    					
	    				if (haveArtists)
	    				{
	    					shareTitle = shareTitle+ artists;
	    						
	    					if (haveAlbum)
	    					{
	    						shareTitle = shareTitle+ ", " + album;
	    					}
	    					
	    					if (haveDate)
	    					{
	    						Date itemDate = DateParser.parse(date);
	    						shareTitle = (itemDate != null) ? shareTitle + ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : shareTitle;
	    					}
	    				} else if (haveAlbum)
	    				{
	    					shareTitle = shareTitle+ album;
	    					
	    					if (haveDate)
	    					{
	    						Date itemDate = DateParser.parse(date);
	    						shareTitle = (itemDate != null) ? shareTitle + ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : shareTitle;
	    					}
	    				} else if (haveDate)
	    				{
	    					Date itemDate = DateParser.parse(date);
	    					shareTitle = (itemDate != null) ? shareTitle + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : shareTitle;
	    				}
	    					
	    				shareTitle = shareTitle+ ")";
	    			}	
	    			
	    			shareTitle = shareTitle+ " " + audioItem.uri;
	       		} else
	       		{
	       			// A playlist without an item at trackIndex shares an empty title.
	       			shareTitle = "";
	       		}
	       	}

	       	intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain");
        	// The text goes into the listening_to string as plain text for any app that accepts
        	// ACTION_SEND.
        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle)); 
				
        	startActivity(intent);
			return true;
		}		
		       	
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the tint used for the play and pause icons and five text views. -1 means take the text
	 * colour of the toolbar theme. If the theme has no toolbar theme attribute, tintColor keeps
	 * its previous value.
	 */
	private void applyTint(int foregroundColor)
	{
		if (foregroundColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				android.content.res.Resources.Theme resId = ThemeUtils.createTheme(this, toolbarThemeAttr);
				foregroundColor = ThemeUtils.getTextColor(resId);
				tintColor = foregroundColor;
			}
		} else
		{
			tintColor = foregroundColor;
		}		   
		
		ImageView playImage = ((ImageView) findViewById(R.id.play));		
		if (playImage != null)
		{
			// SRC_IN keeps each icon's shape but replaces its colour with the tint.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = ((ImageView) findViewById(R.id.pause));		
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeCurrent = ((TextView) findViewById(R.id.time_current));	
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusText = ((TextView) findViewById(R.id.status_text));		
		if (statusText != null)
		{
			statusText.setTextColor(tintColor);
		}
		TextView timeTotal = ((TextView) findViewById(R.id.time_total));	
		if (timeTotal != null)
		{
			timeTotal.setTextColor(tintColor);
		}
		
		TextView trackText = ((TextView) findViewById(R.id.track_text));	
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}
	    TextView dateText = ((TextView) findViewById(R.id.date_text));	
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}
}
