/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel a download, delete the cached file and share the episode. In onStart it binds
 * to an audio playback service and an audio cache service, and in onStop it unbinds them. While
 * bound it calls them directly. Otherwise it sends start-service intents with the same actions.
 * Three local broadcast receivers, alive from onStart to onStop, feed player state, position,
 * cache status and download progress back into the views. The episode shown is trackIndex into
 * playlist, and most helpers compare these two fields with the service's playlist and current
 * index to decide whether the shown episode is the one the player is on.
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

public class Podcast22032_Episode extends MivorioActivity {

	//region MemberVariablesRegion
	private static boolean cacheEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

   	/**
   	 * Set to true only in onServiceConnected, after the service reference resolved to a non-null
   	 * service. Cleared by onServiceDisconnected and onStop.
   	 */
   	private boolean audioBound;
   	/**
   	 * Set to true just before bindService so that a second onStart does not issue another bind
   	 * while the first is still pending; onStop resets it.
   	 */
   	private boolean audioBinding;
   	/**
   	 * Non-null only while the audio service is bound, so every use must check for null first.
   	 */
   	private AudioService audioService;

   	/**
   	 * Set in the cache connection's onServiceConnected, even when the reference yields no service;
   	 * onStop resets it.
   	 */
   	private boolean cacheBound;
   	/**
   	 * Same role as audioBinding, for the cache service bind started in onStart.
   	 */
   	private boolean cacheBinding;
    /**
     * Non-null only while the cache service is bound. Most cache-dependent views and menu items
     * stay hidden or unchanged while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are non-null exactly while they are registered with broadcastManager.
     * onStart creates a receiver only when its field is null, and onStop unregisters it and sets
     * the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flipped by the blinker runnable on each run, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkOn;

    /**
     * These views are found lazily by their setters. onStop drops statusText so that it is looked
     * up again after a restart.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Container of the play and pause buttons; setControlsVisible swaps its click listener between
     * play and pause.
     */
    private View buttonsView;
    
    /**
     * syncSeekBar looks this up again on every call, getSeekBar fills it when it is null, and
     * onStop sets it to null.
     */
    private SeekBar seekBar;

	/**
	 * Stays -1 until onCreate resolves it; loadTrack uses it to build the analytics category.
	 */
	int sourceId = -1;

    /**
     * The playlist whose item is shown. When it is the same playlist as the audio service's, the
     * connection adopts the service's instance, so both share one current index.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown, or -1 for none. It can differ from playlist.getCurrentIndex(),
     * which is the track the player is on; the goto-current-track item exists for that gap.
     */
    private int trackIndex = -1;

    /**
     * Download progress bar, found lazily by hideDownloadProgress and by
     * FileDownloaderReceiver.setProgress.
     */
    private ProgressBar downloadProgress;
	/**
	 * These options menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists. refreshMenuItems and onPrepareOptionsMenu toggle their visibility.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * When true, the share item is pinned to the toolbar; when false, it is removed from the menu.
	 */
	private boolean showShareItem = true;
	
    /**
     * Playback mode used by the play button and context item 15. onStart overwrites it with the
     * user's default play mode; item 14 always passes STREAM instead.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Only used to restore the real status 4500 ms after a deletion message.
     */
    private final Handler handler= new Handler();

    /**
     * Tint for the controls and time texts; applyColors replaces it from the toolbar theme or from
     * the swatch color.
     */
    private int textColor = 0xdfffffff;
	/**
	 * Background color of the controls and header, taken from onToolbarSwatchReady when it is not
	 * -1.
	 */
	private int toolbarColor;
    /**
     * Created first in onCreate because onStart registers all three receivers on it, so they only
     * receive broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;


	//endregion

	//region PrivateMemberVariablesRegion
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * When the audio service connects, reconciles this activity's playlist with the service's
     * running playlist without taking over playback that is already in progress.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		final public void onServiceConnected(ComponentName className, IBinder binder) {
    		// The binder carries a reference to the service. If that reference yields null, the
    		// method returns early and audioBound stays false.
    		ServiceBinder sb = (ServiceBinder)binder;
    		audioService = (AudioService)sb.serviceReference.get();
            if (audioService == null) {
            	return;
            }
            audioBound = true;

            // Runs before the playlist reconciliation below, so it compares against the playlist
            // this activity held when the connection arrived.
            syncSeekBar();

            // Four cases are handled here. If the service has no playlist or an empty one, it
            // receives ours. If it holds the same playlist, ours is replaced by its instance. If
            // it holds a different playlist that is preparing, playing or paused, that playlist is
            // left alone. Any other different playlist is replaced by ours.
            if (playlist != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    // Playlist was never set, so set it now
                    audioService.setPlaylist(playlist);
                    // Tags the service with the player type 2, the same value this class puts in
                    // every START or PLAY intent and requires in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(runningPlaylist)) {
                        // Use running playlist
                        playlist = runningPlaylist;
                    } else {
                        if (runningPlaylist.playerState == AudioService.PlayerState.Preparing ||
                                runningPlaylist.playerState == AudioService.PlayerState.Playing ||
                                runningPlaylist.playerState == AudioService.PlayerState.Paused) {
                            // Something else playing, don't hijack it
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Forces onPrepareOptionsMenu to run again, because the goto-current-track item
                // depends on whether the playlists now match.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the time label stops blinking so
                // it shows steadily.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameTrack(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // When this activity has no playlist yet, it adopts the service's non-empty
                // playlist of player type 2 if that playlist belongs here. It belongs when the
                // playlist id starts with this class's fully qualified name followed by "/", or
                // when that class name contains the playlist's name. The activity then shows the
                // playlist's current track.
                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist != null && runningPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activity = Podcast22032_Episode.this.getClass().getName();
                    if ((runningPlaylist.id != null && runningPlaylist.id.startsWith(activity + "/")) ||
                            activity.contains(runningPlaylist.name)) {
                        playlist = runningPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
    	}

		// Only the bound state and the reference are cleared here; the audioBinding flag is left
		// untouched.
		final public void onServiceDisconnected(ComponentName className) {
			audioBound = false;    
			audioService = null;    	       	
    	}
    };	

    /**
     * When the cache service connects, loads the cache data, then shows the status and stored
     * position of the shown episode and updates the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		final public void onServiceConnected(ComponentName className, IBinder binder) {
    		ServiceBinder sb = (ServiceBinder)binder;
    		audioCacheService = (AudioCacheService)sb.serviceReference.get();
			cacheBound = true;

            if (audioCacheService != null) {
            	// Merges the shared cache file and then selects the per-activity file. onStart
            	// repeats both calls when the service is already bound, and the LOADED handler
            	// reacts to these two names.
            	audioCacheService.loadAndMerge("audio_cache.dat");
            	audioCacheService.setCurrent("Podcast22032_cache.dat");
            	if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // True when the player is on this playlist and this track. In that case
                        // the live position from syncSeekBar and progressUpdater owns the seek
                        // bar, and the stored progress must not overwrite it.
                        boolean isPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isPlaying) {
                            restoreProgress(item.uri);
                        }
                    }
            		refreshMenuItems();
            	}
            }
    	}

		final public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;    
			audioCacheService = null;    	       	
    	}
    };	

	/**
	 * The blinker repeatedly runs this runnable, which toggles the current-time label. Nothing
	 * happens until timeCurrent has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		final public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Keeps the seek bar and time label in step with the player once per second, and only while
	 * the player is on this playlist and track. A position of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		final public void run() {
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaying = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				if (isPlaying) {
					int pos = audioService.getCurrentPosition();
                    if(pos > 0) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				// Reposts itself only while the player is playing. After a pause or stop the loop
				// ends with one final update, and syncSeekBar starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
    //endregion

    //region OverriddenMethodsRegion
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22032_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
		// Finishes the activity explicitly before the default back handling.
		this.finish();
		super.onBackPressed();
	}


    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItem. Cases that
     * return true skip the analytics call at the end. Only download-and-play with an existing
     * item, stream and play break out of the switch and record a "Play" event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        Intent intent = null;
    	switch (item.getItemId()) {
    	case 11:
    		if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // A new request code from RequestCodes.next() is passed to createPlayIntent as
                    // the notification id of the auto-play intent.
                    int notificationId = RequestCodes.next();
                    PendingIntent autoPlay = Podcast22032.createPlayIntent(
                            Podcast22032_Episode.this,
                            playlist, trackIndex, audioItem.title, notificationId);
                    if (audioCacheService != null) {
                        // When bound, the cache service is asked directly. When unbound, the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY set to true and the
                        // pending intent attached.
                        audioCacheService.download(getCurrentUrl(), false, true, autoPlay);
                    } else {
                        // Fall back to an intent when the service isn't bound
                        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoPlay);
                        startService(intent);
                    }
                    break;
                }
    		}
    		// Reached when there is no playlist or no item at trackIndex; nothing is downloaded
    		// and nothing is tracked.
    		return true;
    	// Download without auto-play. The fallback intent sets AUTOPLAY to false and carries no
    	// pending intent.
    	case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				// Fall back to an intent when the service isn't bound
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
				startService(intent);
			}
    		return true;
    	// Cancelling only works while the cache service is bound; there is no fallback intent.
    	case 13:
    		if (audioCacheService != null) {
    			audioCacheService.cancelDownload(getCurrentUrl());
    		}
    		return true;
    	case 14:
    		// Streams even when the user's default mode is something else.
    		playTrack(PlaybackMode.STREAM);
    		break;
    	case 15:
    		playTrack(playerType);
    		break;
    	case 16:
    		// Pauses only when the player is on this playlist and on the shown track.
    		if (isCurrentTrackActive()) {
            	pausePlayback();
        	} 
    		return true;
    	case 17:
    		// Stops the player whenever it is on this playlist, even if it is on a different track
    		// than the one shown.
    		if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
        	} 
    		return true;
    	case 18:
    		// Rewinds the player and zeroes the stored progress of the playlist's current item,
    		// which can differ from the shown track. The seek bar is reset only when the shown
    		// track is the active one.
    		if (isPlaylistActive()) {
    			audioService.seekTo(0);
    	    	if (audioCacheService != null && playlist != null) {
    	    		AudioItem ai = playlist.getCurrentItem();
    	    		if (ai != null) {
    	    			audioCacheService.setProgress(ai.uri, 0);
    	    		}
    	    	}
        		if (getSeekBar() != null) {
        			if (isCurrentTrackActive()) {
        				seekBar.setProgress(0);
        				setTimeCurrent("0:00");
        			}
        		}
        	}
    		return true;
		case 19:
            // Removes the cached file for the shown episode; the cache receiver's DELETED branch
            // then updates the status.
            if (audioCacheService != null) {
            	audioCacheService.deleteCache(getCurrentUrl());
            } else {
				// Fall back to an intent when the service isn't bound
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);    		
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
            return true;
		default:
    		return super.onContextItemSelected(item);
		}
		// Reached only through the break statements in the cases above.
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22032");
		return true;
   	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onStart, which registers the receivers on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        //
		// Initialization code
		//
        
        setToolbarTitle(R.string.Podcast22032_activity_title);
		
		// Attach controls view
		ViewStub vs;
		// Inflates the episode controls into the stub, and hides the stub if inflation yields no
		// view.
		vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.episode_controls);
			vs.setInflatedId(View.NO_ID);
			View view = vs.inflate();
			if (view == null) {
				vs.setVisibility(View.GONE);
			}
		}

		playButton = findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playListener);
			// Registering the buttons for a context menu makes a long press open the audio menu
			// built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

        buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (sourceId == -1) {
    		// Resolved once per instance; sourceId starts at -1.
    		sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22032");
    	}
		
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when "Track" is missing. The value restored here is what
            // onStart later passes to loadTrack once a playlist exists.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                this.loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local variable shadows the field; loadTrack sets the field only if the
                // playlist has an item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22032_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the long-press menu from the cache status. The audio items need both the cache
     * service and the playlist. A track that is not downloadable, or is already cached, gets play,
     * pause and stop items; any other track gets download, cancel and stream items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null) {
    		return;
    	}

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
    	// Audio-related menu items
    	if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isDownloadable() || audioCacheService.isCached(getCurrentUrl())) {
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {     				
		    		// Play is offered unless the shown track is the one playing, pause only while
		    		// it plays, and stop while it plays or is paused.
		    		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
		            if (isCurrentTrackActive() && audioService.isPlaying()) {
		    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		    		}
		    		if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		        		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
				}
			} else {
	    		// Offers both download entries when the cache status allows a new download; see
	    		// isDownloadable for the statuses that allow it.
	    		if (cacheEnabled && isDownloadable(getCurrentUrl())) {
			 		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			 		addMenuItem(menu, 12, R.string.audio_context_menu_download);
		    	}
		    	if (isQueued(getCurrentUrl())) {
		    		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
		    	}
		    	// Streaming is offered only while the file isn't already in use or in the cache
		    	String fileName = getCurrentUrl();
		    	// A file that is QUEUED, NONE or CANCELLED still counts as streamable. STREAMING,
		    	// DOWNLOADING, DOWNLOADED, PLAYING and PAUSED do not.
		    	boolean streamable = false;
		    	if (audioCacheService != null) {
		    		CacheState cacheState = audioCacheService.getStatus(fileName);
		    		streamable = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
		    				&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
		    				&& cacheState != CacheState.PAUSED;
		    	}
		    	if (streamable) {
		        	addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		        }
		        // isCurrentTrackActive already checks that audioService is non-null, so the
		        // isPlaying calls after it are only reached while the service is bound.
		        if (isCurrentTrackActive() && audioService.isPlaying()) {
		        	addMenuItem(menu, 16, R.string.audio_context_menu_pause); 
		    	}
		        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		        	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		    	}
	    	}
	    	// Rewind appears only when the bar has moved past 0, whether from live playback or
	    	// from restored progress.
	    	if (seekBar != null && seekBar.getProgress() > 0) {
	    		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    	}
	    	if (audioCacheService.isCached(getCurrentUrl())) {
	    	 	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    	} 
        }		
	}			

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Keeps references to the options menu items so that refreshMenuItems can later toggle
    	// them without waiting for a menu rebuild.
    	MenuInflater mi = getMenuInflater();
    	MenuItem item;
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When enabled, the share item is forced to show as an action with the share icon.
		// Otherwise it is removed, so onOptionsItemSelected never sees its id.
		if (showShareItem) {
			item = menu.findItem(R.id.share);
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
		return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Adopts the playlist manager's current playlist if there is one. An intent with no
     * TRACK_INDEX extra, or with -1, keeps the episode already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast22032_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Cases that finish their work return true. Preferences and share only build an intent and
     * break out of the switch to the startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Intent intent = null;
    	switch (item.getItemId()) {
    	case R.id.delete:
            if (audioCacheService != null) {
            	audioCacheService.deleteCache(getCurrentUrl());
            } else {
                // Fall back to an intent when the service isn't bound
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);    		
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }    		
    		return true;

    	case R.id.download:
    		if (audioCacheService != null) {
    			audioCacheService.download(getCurrentUrl(), false);
    		} else {
                // Fall back to an intent when the service isn't bound
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
    			intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
    			startService(intent);
    		}
    		return true;

    	case R.id.cancel_download:
    		if (audioCacheService != null) {
    			audioCacheService.cancelDownload(getCurrentUrl());
    		}
    		return true;

    	case R.id.goto_current_track:
    		// Jumps to the playlist's current index, which is the player's track when the
    		// playlists are shared. A toast shows no_current_track when that index is -1, or
    		// error_no_playlist when there is no playlist.
    		int msg = R.string.no_current_track;
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
					return true;
				}
			} else {
				msg = R.string.error_no_playlist;
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    		return true;
    	
    	case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

    	case R.id.rewind:
    		// Same rewind behaviour as context item 18.
    		if (isPlaylistActive()) {
    			audioService.seekTo(0);
    	    	if (audioCacheService != null && playlist != null) {
    	    		AudioItem ai = playlist.getCurrentItem();
    	    		if (ai != null) {
    	    			audioCacheService.setProgress(ai.uri, 0);
    	    		}
    	    	}
        		if (getSeekBar() != null) {
        			if (isCurrentTrackActive()) {
        				seekBar.setProgress(0);
        				setTimeCurrent("0:00");
        			}
        		}
        	}
    		return true;
    	
    	case R.id.stop:
    		if (isPlaylistActive()) {
            	intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            	startService(intent);
        	}        
    		return true;
    	
    	// Builds the text to share as "title (author, channel, date) uri", leaving out the parts
    	// that are missing. For example, with only a channel "C" the result is "Ep (C) uri". If
    	// the only part is a date that cannot be parsed, the parentheses stay empty: "Ep () uri".
    	case R.id.share:
    		// Without a playlist, the activity title is shared; with a playlist but no item at
    		// trackIndex, the text is empty.
    		String shareMessage = getTitle().toString();
    		if (playlist != null) {
    			shareMessage = "";
    			AudioItem ai = playlist.getItem(trackIndex);
    			if (ai != null) {
    				shareMessage = ai.title;
    				String author = ai.author;
    				String channel = ai.album;
    				String pubDate = ai.pubDate;
    				Date date;
    				
    				boolean hasAuthor = author != null && author.length() > 0;
    				boolean hasChannel = channel != null && channel.length() > 0;
    				boolean hasDate = pubDate != null && pubDate.length() > 0;
    				
    				if (hasAuthor || hasChannel || hasDate) {
    					shareMessage += " (";

    					if (hasAuthor) {
    						shareMessage += author;
            				if (hasChannel) {
            					shareMessage += ", " + channel;
            				}
            				if (hasDate) {
	    		            	// The date is added only when DateParser can parse it, formatted
	    		            	// as an abbreviated date without the time.
	    		            	date = DateParser.parse(pubDate);
	    		            	if (date != null) {
	    		                    shareMessage += ", " + DateUtils.formatDateTime(this, date.getTime(),
	    		                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    		                }
            				}
    					} else if (hasChannel) {
    						shareMessage += channel;
            				if (hasDate) {
	    		            	date = DateParser.parse(pubDate);
	    		            	if (date != null) {
	    		                    shareMessage += ", " + DateUtils.formatDateTime(this, date.getTime(),
	    		                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    		                }
            				}
    					} else if (hasDate) {
	    					date = DateParser.parse(pubDate);
	    					if (date != null) {
			                    shareMessage += DateUtils.formatDateTime(this, date.getTime(),
			                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    					}
    					}
    					shareMessage += ")";
    				}
    				// The space and the episode URI are always appended once an item exists.
    				shareMessage += " ";
    				shareMessage += ai.uri;
    			}
    		}
            // Plain-text send intent carrying the message wrapped in the listening_to string. It
            // is started directly at the end of the method, without a chooser.
            intent = new Intent(android.content.Intent.ACTION_SEND); 
            intent.setType("text/plain"); 
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
            		getString(R.string.listening_to,shareMessage));
    		break;

		default:
    		return super.onOptionsItemSelected(item);
		}
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the visibility of the options menu items whenever the menu is invalidated.
     * Goto-current-track is shown only when the player is on this playlist, it has a current
     * index, and that index is not the shown track. The download items need cacheEnabled, the
     * cache service and a playlist; without them all three are hidden.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActiveList && currentTrack != -1 && (currentTrack != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
        if (cacheEnabled && audioCacheService != null && playlist != null) {
        	String fileName = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to a downloadable item that is not cached yet. Here
			// cancel shows for both QUEUED and DOWNLOADING through isQueued, while
			// refreshMenuItems shows it only for DOWNLOADING.
			boolean isPodcastEpisode = item != null && item.isDownloadable() && !audioCacheService.isCached(fileName);
			if (downloadItem != null) {
				downloadItem.setVisible(isPodcastEpisode && isDownloadable(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isPodcastEpisode && isQueued(fileName));
			}
	    	if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl()));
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
        
		// Read back in onCreate so that the same episode is shown after recreation.
		savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Runs in this order: resolve the playlist, show the track, read the play mode, bind the audio
     * service, start and bind the cache service, register the receivers, sync the seek bar.
     * Because loadTrack runs before any service is bound, it skips the parts that need the
     * services, and the connection callbacks fill them in afterwards.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
        Intent intent;
        
    	// The playlist survives a stop and start; it is fetched from the manager only while none
    	// is held.
    	if (playlist == null) {
    		playlist = Podcast22032_PlaylistManager.getCurrentPlaylist();
    	} 
        if (playlist != null) { 
            // trackIndex comes from the saved state or from an earlier start; otherwise the
            // intent's TRACK_INDEX extra decides.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                intent = getIntent();
                if (intent != null) {
                    int t = intent.getIntExtra("TRACK_INDEX", -1);
                    if (t != -1) {
                        loadTrack(t);
                    }
                }
            }
        }
        
    	playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
    	// audioBinding blocks a second bind while the first is pending.
    	if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The audio service is only bound here, not started. Playback requests later go
            // through startAndBind, which starts it.
            intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}

    	if (!cacheBound && !cacheBinding) {
    		cacheBinding = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
    		audioCacheService.loadAndMerge("audio_cache.dat");
     		audioCacheService.setCurrent("Podcast22032_cache.dat");
        }
        
        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart cannot register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
           		broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
   	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			 if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			 }
   		}

        if (cacheReceiver == null) {
   	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
   	        intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			 if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			 }
  		}

		// Does nothing until the audio service is bound; the connection callback calls it again.
		syncSeekBar();
   	}

    @Override
    protected void onStop() {
    	super.onStop();

    	// Runs before the cache reference is cleared below. The reference is passed even when it
    	// may be null.
    	AudioCacheService.requestSave(this, audioCacheService);
   		if (audioBound) {
    		unbindService(audioConnection);
    		audioBound = false;
        	audioBinding = false;
        	audioService = null;
    	}
   		if (cacheBound) {
    		unbindService(cacheConnection);
    		cacheBound = false;
        	cacheBinding = false;
        	audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
       		broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
       		broadcastManager.unregisterReceiver(fileDownloaderReceiver);
       		fileDownloaderReceiver = null;
        }        
        if (cacheReceiver != null) {
       		broadcastManager.unregisterReceiver(cacheReceiver);
       		cacheReceiver = null;
        }
        
        // These views are dropped so that the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

	/**
	 * A bgColor of -1 leaves the backgrounds alone. textColor goes to applyColors, where -1 again
	 * means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
			ll = findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}
    //endregion

    //region PrivateMethodsRegion
	private SeekBar getSeekBar() {
		// Finds the seek bar once and keeps it until onStop or syncSeekBar replaces it.
		if (seekBar == null) {
    		seekBar = findViewById(R.id.seekbar);
    	}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for url unless that status is NONE or the service is
	 * unbound; in those cases it returns fallback. For example, while unbound, resolveStatus(url,
	 * PLAYING) yields PLAYING.
	 */
	private CacheState resolveStatus(String url, CacheState fallback) {
		CacheState cacheState = audioCacheService != null
				? audioCacheService.getStatus(url)
				: CacheState.NONE;
		return cacheState != CacheState.NONE ? cacheState : fallback;
	}

	/**
	 * A textColor of -1 means the color is read from the toolbar_theme attribute. If that
	 * attribute is missing (id 0), the previous color is kept. Images are tinted with SRC_IN, and
	 * text views get the same color.
	 */
	private void applyColors(int textColor) {
		if (textColor != -1) {
			this.textColor = textColor;
		} else {
			int attrId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, attrId));
			}
		}
		final ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.textColor);
		}
		final TextView statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(this.textColor);
		}
		final TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.textColor);
		}
		final TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.textColor);
		}
		final TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.textColor);
		}
	}

	/**
	 * Starting the service first lets playback continue after this activity unbinds. If the
	 * service is already bound, no connection callback will arrive, so the seek bar is synced
	 * right away.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Adds the item only if its id is not yet in the menu, because several branches of
	 * onCreateContextMenu can ask for the same pause or stop entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void updateStatus(CacheState state) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				String statusString = state.getLabel(this);
				statusText.setText(statusString);
			}
		}
	}

	/**
	 * Starts or queues playback of the shown episode with the given mode, and does nothing for an
	 * invalid index. The playlist is first handed to the bound service with auto-play. Local files
	 * and assets play at once. Downloadable items that are not live streams need the cache
	 * service: cached ones play, STREAM mode streams, and any other mode starts a download that
	 * plays when finished. Other items get nothing beyond the playlist hand-over.
	 */
	private void playTrack(PlaybackMode playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			Intent intent;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if(item.isLocalFile() || item.isAsset()) {
					intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);    		
					intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar position, which is also stored as the file's
					// progress, so a bar moved while stopped decides where play resumes.
					int seekTo = this.getSeekPosition();
					intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					updateStatus(CacheState.PLAYING);
					startAndBind(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					} else if (audioCacheService.isCached(item.uri)) {
						intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);    		
						intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
						int seekTo = this.getSeekPosition();
						intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						// The status shows STREAMING when the service is already streaming this
						// same file; otherwise it shows PLAYING.
						CacheState cacheState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheState.STREAMING : CacheState.PLAYING;
						updateStatus(cacheState);
						startAndBind(intent);
					} else if (playerType == PlaybackMode.STREAM) {
						intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);    		
						intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
						int seekTo = this.getSeekPosition();
						intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						// This is the reverse of the cached case: PLAYING when the service is
						// already playing this file from the cache, otherwise STREAMING.
						CacheState cacheState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
								? CacheState.PLAYING : CacheState.STREAMING;
						updateStatus(cacheState);
						startAndBind(intent);
					} else if (isDownloadable(item.uri)) {
						String url = item.uri;
						if (url != null && url.length() > 0) {
							// When NetworkState.isAllowed() is false, the
							// error_external_storage_not_available toast is shown and no download
							// is queued.
							if (!NetworkState.isAllowed()) {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							} else {
								// The current bar position is stored before queuing, so the
								// auto-play after the download resumes there.
								audioCacheService.setProgress(item.uri, this.getSeekPosition());
								boolean queued = audioCacheService.download(url, false, true, Podcast22032.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
								if (!queued) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points taps on the button area at the
	 * matching listener.
	 */
	private void setControlsVisible(boolean isPlaying) {
	    if(playButton == null) {
	    	playButton = findViewById(R.id.play);
	    }
	    if (pauseButton == null) {
	    	pauseButton = findViewById(R.id.pause);
	    }
	    if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
	    }
	    if (buttonsView != null) {
	    	buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
	    }
	    if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	    }
	}
    
    /*
     * Returns true if the given file is not already queued, downloading, downloaded or playing
     */
	private boolean isDownloadable(String fileName) {
		// An unbound cache counts as not downloadable. Any other status, including NONE, PAUSED,
		// CANCELLED or ERROR, allows a download.
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(fileName);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

    /**
     * Shows the episode at the given index and makes it the current one. An index with no item,
     * such as -1, changes nothing. The method fills the texts, the cache status, the stored
     * position and the duration. When the audio service is bound, it also applies the player state
     * to the controls, the blinking and the status line.
     */
    private void loadTrack(int number) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(number);
			if (item != null) {
				trackIndex = number;
				String text = item.title;
				String description = item.description;
	        	String pubDate = "";
	        	if (item.pubDate != null && item.pubDate.length() > 0) {
		            // A parsable date is shown relative to now, with minute resolution and
		            // abbreviated words. Otherwise the raw pubDate string is shown as it is.
		            Date date = DateParser.parse(item.pubDate);
		            Date now = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
								.toString();
					} else {
						pubDate = item.pubDate;
					}
				}
		    	TextView textView = findViewById(R.id.title_text);
		    	if (textView != null) {
		    		textView.setText(text);
		    	}
		    	
		    	textView = findViewById(R.id.track_text);
		        if (trackIndex != -1 && playlist != null) {
		        	// The position is shown 1-based: index 0 in a 12-item playlist gives the
		        	// arguments 1 and 12.
		        	String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		        	if (textView != null) {
		        		textView.setText(trackText);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        }
		        
		        textView = findViewById(R.id.date_text);
		        if (pubDate != null && pubDate.length() > 0) {
		        	if (textView != null) {
		        		textView.setText(pubDate);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        }
		        
		        textView = findViewById(R.id.description_text);
		        if (textView != null) {
		        	textView.setText(description == null ? getString(R.string.no_description) : description);
		        }
		    	
		        //
		        // Artist information
		        //
		        
		        TextView heading = findViewById(R.id.artist_heading);
		        View line = findViewById(R.id.artist_line);
		        TextView artistText = findViewById(R.id.artist_text);    
		        
		        String artist = "";
		        if(artist != null && artist.length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.VISIBLE);
		        	}
		        	if (artistText != null) {
		        		artistText.setText(artist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) {
		        		heading.setVisibility(View.GONE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.GONE);
		        	}
		        	if (artistText != null) {
		        		artistText.setVisibility(View.GONE);
		        	}
		        }
	        
		        refreshStatus(item.uri);
		        // Any download bar left from an earlier track is hidden unless this file is
		        // downloading now.
		        CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheState.NONE;
		        if (cacheState != CacheState.DOWNLOADING) {
		        	hideDownloadProgress();
		        }
	        	
		        // Stored progress is shown first; in the Playing branch below, syncSeekBar
		        // replaces it with the live position.
		        restoreProgress(item.uri);
        		
				// Set total time
				int duration = item.durationSeconds;
				// The duration in seconds sets the bar maximum in milliseconds: 90 gives 90000. A
				// duration of 0 or less leaves both the maximum and the total time unchanged.
				if (duration > 0) {
					setTimeTotal(TimeFormatter.formatDuration(duration));
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}

		        this.updateMenu();
		        this.refreshMenuItems();

		        if (audioService != null) {
		        	// These checks use the player's overall state, whichever track it is on.
		        	setControlsVisible(audioService.isPlaying());

					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Playing) {
						this.syncSeekBar();
			        	startBlinking();
						String fileName = getCurrentUrl();
						cacheState = resolveStatus(fileName, CacheState.PLAYING);
						updateStatus(cacheState);
					} else if (state == AudioService.PlayerState.Paused) {
			        	stopBlinking();
						cacheState = CacheState.PAUSED;
			        	updateStatus(cacheState);
					} else if (state == AudioService.PlayerState.Stopped) { // Stop
			        	resetSeekBar();						
			        	startBlinking();
						String fileName = getCurrentUrl();
						cacheState = resolveStatus(fileName, CacheState.STOPPED);
			        	updateStatus(cacheState);
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							// "Buffering" is shown only for a downloadable item that is not
							// cached; the status of other items is left as it is.
							if (item != null
									&& item.isDownloadable()
									&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
		    	Analytics.trackEventWithCategory("Podcast ("+AppUtils.getActivityName(this, sourceId)+")", "Show Track", text);
			}
		}
    }

	private boolean isPlaylistActive() {
		// True when the bound player holds the same playlist as this activity, whatever track it
		// is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/*
     * Returns true if the given file is queued or being downloaded
     */
	private boolean isQueued(String fileName) {
		// Unbound counts as not queued; only QUEUED and DOWNLOADING count as queued.
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(fileName);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrackActive() {
		// Narrows isPlaylistActive to the player being on the shown track.
		return isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
	}

	// Return true if the given file is the same as the current track's file
    private boolean isCurrentFile(String fileName) {
    	// A null or empty name never matches, so the empty URL from getCurrentUrl cannot match an
    	// empty file name.
    	return fileName != null && fileName.length() > 0 && fileName.equals(this.getCurrentUrl());
    }

    private void pausePlayback() {
		// The cache status is set to PAUSED before the PAUSE intent is sent, so the stored status
		// does not wait for the service's state broadcast.
		if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(this.getCurrentUrl(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);    		
			this.startService(intent);
		}
    }

	private void setStatusText(String text)   {
		if(statusText == null) {
			statusText=findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
    	int pos = 0;
    	if (this.getSeekBar() != null) {
    		pos = seekBar.getProgress();
    	}
    	return pos;
    }

    private void refreshStatus(String fileName) {
    	// Leaves the status line untouched while the cache service is unbound.
    	if (audioCacheService != null) {
    		CacheState cacheState = audioCacheService.getStatus(fileName);
    		updateStatus(cacheState);
    	}
    }

    private String getCurrentUrl() {
    	// Returns the empty string when there is no playlist or no item at trackIndex. The
    	// receivers require a non-empty URI before comparing, so such a state matches no
    	// broadcast.
    	String url = "";
        if (playlist != null) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		url = item.uri;
        	}
        }
        return url;
    }

    private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getProgress(fileName);
			// Only a positive stored position is applied; 0 or less keeps whatever the bar already
			// shows.
			if (pos > 0 && this.getSeekBar() != null) {
				seekBar.setProgress(pos);
				setTimeCurrent(TimeFormatter.formatTime(pos));
			}
		}
    }

	private void hideDownloadProgress() {
		// Remove download progress indicator
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTimeTotal(String text) {
		if (this.timeTotal == null) {
			this.timeTotal = findViewById(R.id.time_total);
		}
		if (this.timeTotal != null) {
			this.timeTotal.setText(text);
		}
	}

	/**
	 * The goto-current-track item is shown when the player is on this playlist and its current
	 * index is not the shown track. The menu is invalidated only when that visibility actually
	 * changes.
	 */
	private void updateMenu() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive() && 
					(playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (visible != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTimeCurrent(String text) {
		if (this.timeCurrent == null) {
			this.timeCurrent = findViewById(R.id.time_current);
		}
		if (this.timeCurrent != null) {
			this.timeCurrent.setText(text);
		}
	}

	/**
	 * Works out the wanted visibility of the download, cancel and delete items, and invalidates
	 * the menu only if one of them changed. Without the cache service or a playlist, all three are
	 * hidden.
	 */
	private void refreshMenuItems() {
		boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
        	String fileName = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean updatable = item != null && item.isDownloadable() && !audioCacheService.isCached(fileName);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = updatable && isDownloadable(fileName);
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows only while the file is DOWNLOADING, not while it is QUEUED.
				boolean shouldShow = updatable &&
						audioCacheService != null && audioCacheService.getStatus(fileName) == CacheState.DOWNLOADING;
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					menuChanged = true;
				}
			}
	    	if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl());
				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					menuChanged = true;
				}
	    	}
        } else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
	    	if (deleteItem != null) {
	    		if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuChanged = true;
	    		}
	    	}
        }
        if (menuChanged) {
        	supportInvalidateOptionsMenu();
        }
	}

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		// The time label is reset even when the seek bar cannot be found.
		setTimeCurrent("0:00");
	}

    /**
     * Looks the seek bar up again on each call and aligns it with the player when the player is on
     * this playlist and track. In that case it takes the maximum and position from the service and
     * restarts progressUpdater while playing. Otherwise it falls back to the stored cache
     * progress. It then installs the touch listener and sets the play or pause button. Nothing
     * happens while the audio service is unbound.
     */
    private void syncSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isActiveList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isActiveTrack = audioService.currentTrackIndex == trackIndex;
    		if (audioService.hasTrack() && isActiveList && isActiveTrack) {
    			seekBar.setMax(audioService.getDuration());
        		int pos = audioService.getCurrentPosition();
            	if (pos > 0) {
            		seekBar.setProgress(pos);
            		setTimeCurrent(TimeFormatter.formatTime(pos));
            	} else {
            		seekBar.setProgress(0);
            		setTimeCurrent("0:00");
            	}
            	int duration = audioService.getDuration();
            	// Here the total time comes from the service's duration through formatTime,
            	// whereas loadTrack formats the item's duration in seconds with formatDuration.
            	setTimeTotal(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
	        	if (audioService.isPlaying()) {
	        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
    		} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					// At least get progress from cache service if nothing else
					int pos = audioCacheService.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				} else {
					// With no cache service or no item, the bar goes to 0 but the time label keeps
					// its text.
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on each call; it always reads the current fields rather
			// than values captured at install time.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				    // Only user drags react, so the setProgress calls made by the updaters do not
				    // trigger seeks. The player seeks only when it is on this track, but the time
				    // label and stored progress always follow, so a later playTrack starts from
				    // the dragged position.
				    if (fromTouch && audioService != null) {
				    	boolean isActiveList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				    	boolean isActiveTrack = audioService.currentTrackIndex == trackIndex;
				    	if (isActiveList && isActiveTrack) {
				   	    	audioService.seekTo(progress);
				    	}
				   		setTimeCurrent(TimeFormatter.formatTime(progress));
				    	if (audioCacheService != null) {
					    	audioCacheService.setProgress(getCurrentUrl(), progress);
				    	}
				    }
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					// Nothing to do here
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					// Nothing to do here
				}
			});
			
			// Pause is shown only while the player is playing this playlist's shown track.
			setControlsVisible(audioService.isPlaying() && isActiveList && audioService.currentTrackIndex == trackIndex);
		}
    }

    private void stopBlinking() {
		if(blinker != null) {
			blinker.stop();
		}
	}

    private void startBlinking() {
		// Blinking starts only once the current-time label has been looked up, and the label is
		// forced visible when it starts.
		if (blinker != null && timeCurrent != null) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
    //endregion

	//region InnerClassesRegion
	private final class PauseClickListener implements View.OnClickListener {
		final public void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		final public void onClick(View v) {
			// Plays in the user's default mode and records a "Play" analytics event.
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22032");
		}
	}

	/**
	 * Maps the audio service's broadcasts onto this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
  	    public void onReceive (Context context, Intent intent) {
  			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				AudioItem aItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
				// If the broadcast is not for player type 2, lacks a current item, or refers to a
				// track other than the one shown, the controls go back to idle: the bar is reset,
				// play is shown and the time label blinks.
				if (playerType != 2 || playlist == null 
						|| aItem == null || playlist.getCurrentIndex() != trackIndex
						|| !aItem.isSameTrack(playlist.getCurrentItem())) {
					resetSeekBar();
					setControlsVisible(false);
		        	startBlinking();
				} else {
					// The STATE extra must be the name of a PlayerState constant; valueOf throws
					// for any other value.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					setControlsVisible(playerState == AudioService.PlayerState.Playing);

					CacheState cacheState;
					if (playerState == AudioService.PlayerState.Playing) {
						syncSeekBar();
			        	startBlinking();
						String fileName = getCurrentUrl();
						cacheState = resolveStatus(fileName, CacheState.PLAYING);
					} else if (playerState == AudioService.PlayerState.Paused) {
			        	stopBlinking();
						cacheState = CacheState.PAUSED;
					} else if (playerState == AudioService.PlayerState.Stopped) { // Stop
			        	resetSeekBar();
			        	startBlinking();
						String fileName = getCurrentUrl();
						cacheState = resolveStatus(fileName, CacheState.STOPPED);
					} else if (playerState == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null
									&& item.isDownloadable()
									&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
						// Preparing returns early, so the "buffering" text is not overwritten by
						// updateStatus below.
						return;
					} else {
						// Any other player state leaves the screen unchanged.
						return;
					}

					updateStatus(cacheState);
					// Entering Playing can change the player's current index, so the
					// goto-current-track item is recomputed.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						updateMenu();
					}
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				String currentFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
				// Positions reported for other files are ignored. For this file the bar, the time
				// label and the stored progress all follow the service.
				if (isCurrentFile(currentFile)) {
		        	int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
		        	if (getSeekBar() != null) {
		        		seekBar.setProgress(position);
			    		setTimeCurrent(TimeFormatter.formatTime(position));
	            	}
		        	if (audioCacheService != null) {
				    	audioCacheService.setProgress(currentFile, position);
			    	}
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
				// Follows the player to its new track only when it is on this playlist. An index
				// of -1 or one without an item leaves loadTrack doing nothing.
				if (index != trackIndex && isPlaylistActive()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Player errors are shown only while the audio service is bound.
					updateStatus(CacheState.ERROR);
				}
			}
  	    }
  	}

	/**
	 * Maps the cache service's broadcasts onto the status line and the menu. Every branch except
	 * LOADED acts only when the broadcast's URI equals the shown episode's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
  	    public void onReceive (Context context, Intent intent) {
  			String action = intent.getAction();
  			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
  				String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
  				// Reacts only to the two cache files that this activity loads and selects.
  				if (fileName != null && (fileName.equals("audio_cache.dat") ||
  						fileName.equals("Podcast22032_cache.dat"))) {
	  	  			refreshMenuItems();
  				}
   			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
  				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
  				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
  					refreshMenuItems();
  				}
  			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
  					"com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
  				// A finished download and a file that was already cached are handled the same way.
  				// After the screen is updated, the file is stored as DOWNLOADED, together with the
  				// live position when the player is on this track.
  				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
  				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
  					hideDownloadProgress();
  					refreshMenuItems();
  					updateStatus(CacheState.DOWNLOADED);
  					if (audioCacheService != null && playlist != null) {
  		    			// -1 stands for no audio service or another track in it. Then only the
  		    			// status is stored, without a position.
  		    			int position = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
  		    			if (position != -1) {
  	  		    			audioCacheService.setProgress(fromUri, position, CacheState.DOWNLOADED);
  		    			} else {
  	  		    			audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
  		    			}
  					}
  				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {	
					// The "deleted" text stays for 4500 ms, and then the real status returns:
					// PLAYING or PAUSED from the player, otherwise the cache status. The delayed
					// runnable checks both services for null because it can run after onStop.
					setStatusText(context.getString(R.string.status_deleted));
					if(handler != null) {
						handler.postDelayed(new Runnable() {
		        			
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										updateStatus(audioCacheService.getStatus(getCurrentUrl()));
									}
								} else if (audioCacheService != null) {
									updateStatus(audioCacheService.getStatus(getCurrentUrl()));
								}
		    					refreshMenuItems();
							}
		    			}, 4500);
					}
					Toast.makeText(Podcast22032_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {	
    				updateStatus(CacheState.CANCELLED);
    				refreshMenuItems();
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {	
    				String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
    				if (msg != null && msg.length() > 0) {
    					setStatusText(context.getString(R.string.error_message, msg));
    				} else {
    					updateStatus(CacheState.ERROR);
    				}
    				refreshMenuItems();
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
  				String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
  				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
	  	  			String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
	  				if (statusString != null) {
	  	  				// The STATUS extra is a CacheState name; valueOf throws for any other
	  	  				// value.
	  	  				CacheState state = CacheState.valueOf(statusString);
	  	  				updateStatus(state);
	  	  		    	refreshMenuItems();
	  				}
  				}
		    }
  	    }
	}

	/**
	 * Turns the file downloader's progress, cancel and error broadcasts for the shown episode into
	 * status text and the download bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
  	    public void onReceive (Context context, Intent intent) {
  			String action = intent.getAction();
  			if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
  				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
  				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
  					long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
  					long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
			        // With a known total size, the text shows "x of y" and the bar moves. With a
			        // total of 0 (unknown), only the bytes received so far are shown and the bar
			        // is left as it is.
			        if(totalBytes > 0) {
			        	setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
			        			context.getString(R.string.downloading_x_of_y_bytesize)));
			        	setProgress(progressBytes, totalBytes);
			       	} else {
			       		setStatusText(TimeFormatter.formatSize(context, progressBytes,
			       				context.getString(R.string.downloading_x_bytesize)));
			        }
			        
			        refreshMenuItems();
  				}
  			} else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
  				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
  				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {	
  					updateStatus(CacheState.CANCELLED);
  					hideDownloadProgress();
	  				refreshMenuItems();
  				}
			} else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {	
    				String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
    				if (msg != null && msg.length() > 0) {
    					setStatusText(context.getString(R.string.error_message, msg));
    				} else {
    					updateStatus(CacheState.ERROR);
    				}
    				hideDownloadProgress();
    				refreshMenuItems();
				}
  			}
		}
  	    
  	    /**
  	     * Converts the long byte counts through toProgressValue into the int range a ProgressBar
  	     * takes. The bar is visible while the converted progress is below the converted total and
  	     * is hidden once they meet, for example when 10 of 10 have arrived.
  	     */
  	    private void setProgress(long progress, long total) {
   	 		int intProgress = TimeFormatter.toProgressValue(progress);
   	 		int intTotal = TimeFormatter.toProgressValue(total);

   	 		// Download progress indicator
   			if (downloadProgress == null) {
   				downloadProgress = findViewById(R.id.download_progress);
   			}
   			if (downloadProgress != null) {
   				downloadProgress.setMax(intTotal);
   				downloadProgress.setProgress(intProgress);
   				downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
   			}
   		}	
	}
	//endregion
}
