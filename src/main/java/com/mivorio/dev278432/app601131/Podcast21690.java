/*
 * Shows one podcast's episode list and drives its playback and downloads, keeping one Playlist
 * shared by the list adapter, AudioService and AudioCacheService. The list is built from resource
 * arrays in onCreate or handled by Podcast21690_PlaylistManager, which passes the playlist through
 * its static loaded-playlist slot and replies by local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers all four receivers, and onStop undoes that. Each
 * service connection reconciles the playlist and starts CacheStatusTask, which updates cache
 * states off the main thread. Setting a sound passes through write-settings and storage permission
 * steps.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the PlaylistAdapter's click and context-menu listener, so row taps and long presses land
 * in onItemClick, showContextMenu and onContextItemSelected. The nested receivers and the two
 * ServiceConnection objects are inner classes that read and write this activity's fields directly,
 * and they run on the main thread; CacheStatusTask.doInBackground is the only code here that runs
 * off it.
 */
public class Podcast21690 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Handles replies from Podcast21690_PlaylistManager. PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * both take the playlist left in the manager's static slot, force repeat to OFF, set the
	 * shuffle mode, reconcile it with the audio service and rebind the list; only the loaded path
	 * saves it back. PLAYLIST_NOT_LOADED falls back to a fresh expansion, and an ERROR carrying
	 * ERROR_EXPANDING ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      if ("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	         // Computed before playlist is replaced, because it must compare against the list
	         // shown until now. It is true when the service is bound and either holds no playlist
	         // or holds this same playlist, so an idle service also receives the new list, while a
	         // service busy with another playlist is left untouched.
	         boolean isPlaying = (null != audioService) &&
	               ((null == audioService.getPlaylist()) ||
	                audioService.getPlaylist().isSamePlaylist(playlist) );
	         Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	         Playlist.ShuffleMode shuffleMode = currentShuffleMode();
	         // Null means the manager left nothing to apply, and then the whole update, including
	         // the menu refresh, is skipped.
	         Playlist loadedPlaylist = Podcast21690_PlaylistManager.getLoadedPlaylist();
	         if (null != loadedPlaylist) {
	            playlist = loadedPlaylist;
	            playlist.repeatMode = repeatMode;
	            playlist.shuffleMode = shuffleMode;

	            // applyPlaylist runs before refreshAdapter so the current index and player state
	            // copied from the service are already on the playlist when the rows are bound.
	            applyPlaylist(playlist);
	            refreshAdapter();
	            // Writes the list back so the saved file carries the reset repeat and shuffle
	            // modes. The expanded branch does not do this because expandPlaylist already asks
	            // the manager to save after expanding.
	            savePlaylist();
	            if (isPlaying) {
	               audioService.setPlaylist(playlist);
	               audioService.playerType = 2;
	            }
	            supportInvalidateOptionsMenu();
	         } // end if got a playlist
	      }  else if ("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // The manager reports no usable saved playlist, so the list is rebuilt from the
	            // resource arrays instead.
	            expandPlaylist();
	            
	      }  else if ("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	         boolean isPlaying = (null != audioService) &&
	               ((null == audioService.getPlaylist()) ||
	                      audioService.getPlaylist().isSamePlaylist(playlist) );
	         Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	         Playlist.ShuffleMode shuffleMode = currentShuffleMode();
	         Playlist loadedPlaylist = Podcast21690_PlaylistManager.getLoadedPlaylist();
	         if (null != loadedPlaylist) {
	            playlist = loadedPlaylist;
	            playlist.repeatMode = repeatMode;
	            playlist.shuffleMode = shuffleMode;

	            applyPlaylist(playlist);
	            refreshAdapter();
	            if (isPlaying) {
	               audioService.setPlaylist(playlist);
	               audioService.playerType = 2;
	            }
	            supportInvalidateOptionsMenu();
	         } // end if got a playlist
	         // Called whether or not a playlist came back, so the spinner started by
	         // expandPlaylist ends on this reply.
	         stopRefreshAction();
	         
	      }  else if ("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	         
	      }  else if ("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusName = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
	            if (null != statusName) {
	               // valueOf throws IllegalArgumentException for any name that is not a
	               // PlaylistStatus constant, so the STATUS extra must carry an exact enum name.
	               PlaylistStatus cacheStatus = PlaylistStatus.valueOf(statusName);
	               // Only ERROR_EXPANDING has an effect; loading and saving errors leave the
	               // current list and the spinner as they are.
	               switch (cacheStatus) {
	               case ERROR_LOADING:
	                  break;

	               case ERROR_EXPANDING:
	                  stopRefreshAction();
	                  break;

	               case ERROR_SAVING:
	                  break;
	               } // end switch cache status
	            } // end if got a non-null status name
	         }
	   } // end onReceive
	} // end class PlaylistManagerReceiver
	
	/**
	 * Mirrors AudioService broadcasts into the list and the seek bar. The isPlaybackActive guard
	 * drops state, position and error updates whenever the service is playing some other playlist
	 * or none, so playback started from another screen does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Ignore broadcasts while this playlist is not the one being played.
			if( ! isPlaybackActive() ) return;
			
			if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
				
				// A state change can alter the indicator on any row, so the whole list is redrawn
				// rather than one item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( null != adapter ) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are shown only while a seek bar is attached; the time label is
				// looked up on first use and then reused.
				if( null != seekBar ) {
					int trackPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0 );
					seekBar.setProgress(trackPosition);		

					if( null == currentTimeView ) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if( null != currentTimeView ) {
						CharSequence currentTime = TimeFormatter.formatTime(trackPosition);
						currentTimeView.setText(currentTime);
					}
				} // end if seekBar
			} else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
				// The error text goes into the track title line through showTrackTitle, which also
				// stores it in statusText so it survives recreation.
				String trackName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				if( null != trackName ) {
					showTrackTitle(trackName);
				}
			}
		} // end method onReceive 
	} // end class AudioServiceReceiver


	/**
	 * Reacts to AudioCacheService broadcasts: status changes redraw the list, deleting a file of
	 * this playlist shows a toast, and a LOADED notice for either cache file re-runs
	 * CacheStatusTask, since states checked before the cache data arrived could be incomplete.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( null != adapter ) {
				   adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			      "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				if( null != fromUri && fromUri.length() > 0 ) {
				   if( null != playlist ) {
				      playlist.indexOfUri( fromUri) ;
				   }
				}
				
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
				// Check whether we need to show a toast about the deletion.
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
				// indexOfUri gives -1 for a file that belongs to another playlist, so only
				// deletions of this podcast's tracks produce the toast.
				if(( null != fromUri) && (fromUri.length() > 0 )) {
					if( null != playlist ) {
						int index = playlist.indexOfUri(fromUri);
						if( -1 != index ) {
							Toast.makeText(Podcast21690.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
				// Cached item data loaded.  Now it's okay to check the cache.
				String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
				if( null != filename ) {
					// These are the same two names passed to loadAndMerge and setCurrent when the
					// cache service connects, so loads of other cache files are ignored.
					if( filename.equals("audio_cache.dat") ||
							filename.equals("Podcast21690_cache.dat")) {
						// The field keeps the latest task so onStop can cancel it; the list is
						// redrawn at once and again by the task if it changes anything.
						cacheStatusTask = new CacheStatusTask();
						if( null != cacheStatusTask ) {
							cacheStatusTask.execute();
						}
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( null != adapter ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
				// Null or empty messages are dropped rather than showing a blank toast.
				if( (null != message) && (message.length() > 0) ) {
					Toast.makeText(Podcast21690.this, message, Toast.LENGTH_LONG).show();
				}
			}
		} // end method onReceive 
	} // end class AudioCacheServiceReceiver


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
				
			}
		} // end method onReceive 
	} // end class SetRingtoneReceiver

	
	/**
	 * Builds the PendingIntent that starts AudioService playing trackIndex of this playlist with
	 * player type 2; download-and-play hands it to the cache service to fire once the file is
	 * ready. It also carries a second PendingIntent that asks the playlist manager to load the
	 * saved playlist file. With flags 0, an equal PendingIntent with the same request code comes
	 * back unchanged with its old extras, which is why the caller supplies a fresh code for each
	 * request.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText, int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );
		if( null != playlist ) {
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast21690_PlaylistManager.getActionPrefix() );
		// Null or empty titles are left out, so the TITLE extra is absent rather than blank.
		if(( null != nowPlayingText ) && !nowPlayingText.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", nowPlayingText);
		}
		Intent reloadIntent = Podcast21690_PlaylistManager.createLoadIntent(context, "Podcast21690_playlist.json");
		// The reload PendingIntent takes a code from RequestCodes.next, separate from the play
		// intent's own requestCode.
		PendingIntent pendingReloadIntent = PendingIntent.getService(context, RequestCodes.next(), reloadIntent, 0);
		playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);
		return (PendingIntent.getService(context, requestCode, playIntent, 0));
	} // end createPlayIntent
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Podcast21690_activity_title));
	} // end getActivityTitle
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Podcast" );
	} // end getActivityTypeForAnalytics 
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	} // end setContentView 
	
	
	@Override
	protected boolean isToolbarEnabled() {
	   return( true);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return ( false ); }
	
	/**
	 * Item whose track info is being fetched; onPrepareDialog reads it to start the lookup, and it
	 * is saved in the instance state so a lookup cut short by recreation starts again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is showing; it is saved across recreation, and in onCreate
	 * it switches loadPlaylist's max age from one day to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose lookup gave no metadata; isNewHtml compares against it so
	 * that stream is not queried again. Saved across recreation.
	 */
	volatile String lastBadHtml;
	
	// Playlist management
	private static boolean downloadMenuEnabled = true;
	/**
	 * Whether the resource track list must be expanded by the playlist manager; it picks loading
	 * over an in-place build in onCreate and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the audio service are ready; consumed by
	 * the service connection or refreshAdapter.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, held only while needRefreshAction kept it in the menu; while it is
	 * null, spinner requests are remembered in refreshProgressVisible.
	 */
	private MenuItem refreshMenuItem;
   /**
    * Set when a spinner was requested before the refresh item existed, so onCreateOptionsMenu
    * starts it; saved across recreation.
    */
   private boolean refreshProgressVisible;
   /**
    * Whether the refresh item belongs in the menu at all; it follows playlist expandability.
    */
   private boolean needRefreshAction;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Audio Service
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it is null
	 * before the first connection.
	 */
	private AudioService audioService;
	/**
	 * Bound and binding flags for the cache service; onStart binds only when both are false, so a
	 * bind still in flight is not repeated, and onStop resets both after unbinding.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerPreference = PlaybackMode.STREAM;
	private Playlist playlist;

   private CacheSource cacheItems;
	
	// Track info
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Saved scroll offset of the description text, restored by onPrepareDialog and reset to 0 for
	 * each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. fillTrackInfo fills these fields, onPrepareDialog reads
	 * them, and the instance state carries them so the dialog can be rebuilt after recreation
	 * without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to showTrackTitle, saved and shown again after recreation.
	 */
	private String statusText;
	
	private int toolbarColor;
	/**
	 * -1 marks not yet set; onCreate fills it once, and it is passed to AppUtils.getAppName when
	 * share text falls back to the app name.
	 */
	int accentColor = -1; // Indicate not yet set.
	/**
	 * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. It doubles as the requestPermissions request code so onRequestPermissionsResult can
	 * tell which sound was asked for.
	 */
	private int pendingPermissionType = -1;
   /**
    * Playlist row whose track becomes the sound once permission arrives; -1 when nothing is
    * pending.
    */
   private int pendingPermissionIndex = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return( parentChecker.isReachable(this,"material")); }

	// Toast reuse
	private Toast toast = null;

	/**
	 * Interval in milliseconds at which progressUpdater reposts itself while the service is
	 * playing.
	 */
	private static final int UPDATE_SEEK_BAR_DELAY_MILLISECS = 1000;
	
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the other id is the progress
	 * dialog shown while a lookup runs.
	 */
	private static final int SHOW_DIALOG_TRACK_INFO = 2;
	private static final int SHOW_DIALOG_GETTING_TRACK_INFO = 3;
	
	private int sentinelA = 0xDFFFFFFF;
	private int sentinelB = 0xDFFFFFFF;
	
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These three start false, so context groups 1 to 3 do nothing unless they are turned on;
	 * sharing starts enabled for both the context menu and the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	private boolean statusTextVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * touch views and dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to play at start, taken from the AutoPlayTrack extra on a fresh launch; -1 means none.
	 * It is consumed once, when the audio service connects or refreshAdapter finds the service
	 * ready.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Keeps the activity and AudioService on one playlist. On connect it adopts the service's
	 * instance when the service holds this same non-empty list, or pushes this activity's list
	 * into a service whose list is empty. It then starts a cache status pass and any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				// Sync the activity's playlist with the one in the audio service.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service playlist with zero items counts as none, so this activity's list
				// replaces it; a non-empty but different playlist in the service is left alone by
				// both branches.
				if( (null != audioServicePlaylist) && (audioServicePlaylist.size() != 0) ) {
					if( playlist.isSamePlaylist(audioServicePlaylist) ) {
					   // Taking the service's object means later changes here, such as the current
					   // index or repeat mode, act on the very list the service plays from, and
					   // the adapter is pointed at it too.
					   playlist = audioServicePlaylist;
	                  audioService.playerType = 2;                                                 
	                  audioService.setAutoPlay(true);
	                  
	                  // We also need to sync the adapter.
	                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                  if( null != adapter ) {
	                     adapter.setPlaylist(audioServicePlaylist);
	                  }
					}   
				} else {
				   audioService.setPlaylist(playlist);
	            audioService.playerType = 2;                                                 
	            audioService.setAutoPlay(true);
				}

				cacheStatusTask = new CacheStatusTask();
				if( null != cacheStatusTask ) {
					cacheStatusTask.execute();
				}
				
				// An explicit index from the launch intent wins over the generic pending flag, and
				// both are cleared so auto-play happens only once.
				if( autoPlayTrackIndex >= 0 ) {
				   playTrack(autoPlayTrackIndex);
				   autoPlayTrackIndex = -1;
	            autoPlayPending = false;
				} else if( autoPlayPending ) {
					playTrack(0);
	            autoPlayPending = false;
				}
			}
			// The options menu is rebuilt so goto_current_track visibility reflects the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService, loads the cache files, gives the service to the adapter as
	 * its cache tracker and starts a status pass; on disconnect the adapter loses the tracker.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;

			// Load the shared and the podcast's cache files into the service.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Podcast21690_cache.dat");
			
			// When the audio service is already playing this playlist, auto-play is turned on in
			// it again.
			if( (null != audioService) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) ) {
				audioService.setAutoPlay(true);
			}
		
         // The adapter uses the tracker to draw download and playback states per row; onStop and
         // onServiceDisconnected detach it again.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if( null != adapter ) {
             PlaylistAdapter adapter2 = (PlaylistAdapter) adapter;
             adapter2.setCacheTracker(audioCacheService);
         }
	
			cacheStatusTask = new CacheStatusTask();
			if( null != cacheStatusTask ) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheItems = null;
		   
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if( null != adapter ) {
             PlaylistAdapter adapter2 = (PlaylistAdapter) adapter;
             adapter2.setCacheTracker(null);
         }

		}
	};
	
	/**
	 * Reconciles cache states with the files on disk and the audio service, off the main thread.
	 * For each track with a cache record it unpins downloads whose file is not ready, pins or
	 * resets records in DOWNLOADED state, starts queued downloads when allowed and marks stale
	 * PLAYING or STREAMING records STOPPED; then it marks the service's current track PLAYING,
	 * STREAMING or PAUSED. With no audio service only the first two steps run. The Boolean result
	 * says whether anything changed.
	 */
	final class CacheStatusTask extends AsyncTask {
		
		public CacheStatusTask() { }
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateDisplay = false;
			// Copied to a local because onStop nulls the field on the main thread while this loop
			// may still be running.
			final AudioCacheService audioCacheService = Podcast21690.this.audioCacheService;
			if( (null != playlist) && (null != audioCacheService) ) {
			   // Both NetworkState flags are read once, so the whole pass decides with the same
			   // values.
			   boolean wifiOnly = NetworkState.isStorageAvailable();
				boolean cacheTracks = NetworkState.canDownload();
				
				if( null != audioService ) {
               // When the service plays another playlist, an empty item stands in for its current
               // track, so sameAudio is false on every row and the final step marks no row.
               boolean sameItems = playlist.isSamePlaylist(audioService.getPlaylist());
               AudioItem audioServiceItem = sameItems ? audioService.getCurrentItem() : AudioItem.empty();
			      int trackCount = playlist.size();
			      for( int i = 0; i < trackCount; ++i ) {
			         // cancel(true) from onStop takes effect through this check, ending the pass
			         // between items.
			         if( isCancelled() ) {
			            break;
			         }
			         
	                 AudioItem item = playlist.getItem(i);
	                 if( null != item ) {
	                      String fromUri = item.uri;
	                      boolean sameAudio = item.isSameTrack(audioServiceItem);
	                      
	                      // If we have a cache record, check whether to start a download, stop an existing one,
	                      // or do nothing.
	                      if( audioCacheService.contains(fromUri) ) {
	                         CacheItem cacheItem = audioCacheService.getItem(fromUri);
	                         
	                         // The downloaded flag and the DOWNLOADED state are handled apart.
	                         // Example: a record with the flag set whose file has gone is
	                         // unpinned; a record without the flag but in DOWNLOADED state is
	                         // pinned if its file is ready and wifiOnly holds, and reset to NONE
	                         // otherwise.
	                         if( cacheItem.downloaded ) {
	                            if( !wifiOnly || !isFileReady(cacheItem.fileName) ) {
	                               audioCacheService.setPinned(item.uri, false);
	                               updateDisplay = true;
	                            }
	                         } else if( CacheItem.CacheState.DOWNLOADED == cacheItem.state ) {
	                            
	                            if( wifiOnly && isFileReady(cacheItem.fileName) ) {
	                               audioCacheService.setPinned(fromUri, true);
	                            } else {
	                               audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
	                            }
	                            updateDisplay = true;
	                         }
	                         
	                         CacheItem.CacheState cacheState = cacheItem.state;
	                         // Only QUEUED records start a download, and only when downloading is
	                         // allowed now and the item is downloadable and not a live stream.
	                         if( cacheTracks && (CacheItem.CacheState.QUEUED == cacheState)) {
	                            if( item.isDownloadable() ) {
	                               if( !item.type.isLiveStream() ) {
	                                  audioCacheService.download(item.uri, false);
	                               }
	                            }
	                         } else if( (CacheItem.CacheState.PLAYING == cacheState) ||
	                                (CacheItem.CacheState.STREAMING == cacheState) ) {
	                            // Clears playing marks left on tracks the service is not on.
	                            // Example: row 3 still marked STREAMING while the service plays
	                            // row 5 of this list gives row 3 STOPPED.
	                            if( !sameAudio || !sameItems ) {
	                               audioCacheService.setStatus(fromUri,CacheItem.CacheState.STOPPED);
	                               updateDisplay = true;
	                            }
	                         }
	                      } // end if have cache info about item
	                      
	                      // For the service's current track the record follows the live service
	                      // state; a stopped service hits continue and leaves the record as the
	                      // earlier steps set it.
	                      if( sameAudio && sameItems ) {
	                         CacheItem.CacheState cacheState;
	                         if( audioService.isPlaying() ) {
	                            if( audioService.isStreaming() ) {
	                               cacheState = CacheItem.CacheState.STREAMING;
	                            } else {
	                               cacheState = CacheItem.CacheState.PLAYING;
	                            }
	                         } else if( audioService.isPaused() ) {
	                            cacheState = CacheItem.CacheState.PAUSED;
	                         } else {
	                            continue;
	                         }
	                           
	                         audioCacheService.setStatus(fromUri,cacheState);
	                         updateDisplay = true;
	                      } // end if same audio running or queued in service
	                 } // end if got item
	              } // end for all tracks
				} else { // audioService null
				   // Status needs to be reset because service is not playing anything.
               int trackCount = playlist.size();
               for( int i = 0; i < trackCount; ++i ) {
                  if( isCancelled() ) {
                     break;
                  }
                  
                  AudioItem item = playlist.getItem(i);
                  if( null != item ) {
                     String fromUri = item.uri;

                     if( audioCacheService.contains(fromUri) ) {
                        CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        
                        if( cacheItem.downloaded ) {
                           if( !wifiOnly || !isFileReady(cacheItem.fileName) ) {
                              audioCacheService.setPinned(fromUri, false);
                              updateDisplay = true;
                           }
                        } else if( CacheItem.CacheState.DOWNLOADED == cacheItem.state ) {
                           
                           if( wifiOnly && isFileReady(cacheItem.fileName) ) {
                              audioCacheService.setPinned(fromUri,true);
                           } else {
                              audioCacheService.setStatus(fromUri,CacheItem.CacheState.NONE);
                           }
                           updateDisplay = true;
                        }
                     } // end if have cache info about item
                  } // end if got item
               } // end for all tracks
				}
			} else if( null != playlist ) {
			   AudioCacheService svc = audioCacheService;
			}
			// Boxed for onPostExecute, which casts the Object back to Boolean.
			return new Boolean(updateDisplay );
		} // end doInBackground

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateDisplay = (Boolean) result;
			// A cancelled pass, or one that finishes after the list view is gone, does not redraw,
			// and nothing is redrawn when no state changed.
			if( !isCancelled() && updateDisplay && (null != recyclerView) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( null != adapter ) {
					adapter.notifyDataSetChanged();
				}	
			} // end if still active
		}
	} // end class CacheStatusTask


	/**
	 * Each run shows or hides the time label and flips the flag, so repeated runs make it blink.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Audio status blinker
			if( null != currentTimeView ) {
				currentTimeView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
				statusTextVisible = !statusTextVisible;
			}
		}
	});
	

	/**
	 * Pulls the current position from the service into the seek bar and time label. A position of
	 * -1 means the service has none: the bar gets -1, which ProgressBar clamps to 0, and the label
	 * reads 0:00. It reposts itself on the seek bar only while the service is playing, so it stops
	 * by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if( null != seekBar ) {
					int trackPosition = audioService.getCurrentPosition();
					if( -1 != trackPosition ) {
						seekBar.setProgress(trackPosition);		

						if( null == currentTimeView ) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if( null != currentTimeView ) {
							CharSequence currentTime = TimeFormatter.formatTime(trackPosition);
							currentTimeView.setText(currentTime);
						}
					} else {
						seekBar.setProgress(trackPosition);		

						if( null == currentTimeView ) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if( null != currentTimeView ) {
							currentTimeView.setText("0:00");
						}
					}

					if( audioService.isPlaying() ) { // If playing...
						seekBar.postDelayed(progressUpdater, UPDATE_SEEK_BAR_DELAY_MILLISECS);			        	
					}
				} // if have seek bar
			} // end if audioService
		} // end run
	};

	/**
	 * Sets the playlist's current index even when playback cannot start, so the list still marks
	 * the chosen row. Playing needs an adapter item at index and a bound service; the service gets
	 * this playlist, then a PLAY intent with the index and, when the cache holds saved progress
	 * for the track, a SEEK_TO position. Example: saved progress 90000 adds SEEK_TO 90000, while
	 * -1 adds nothing.
	 */
	private void playTrack(int index) {
	   if( null != playlist ) {
	      playlist.setCurrentIndex(index);
	   }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if( null != adapter ) {
		      item = (AudioItem) adapter.getItem(index);
		} else {
		   item = null;
		}

		if( (null == item) || (null == audioService) ) {
			return;
		}
			
		audioService.setPlaylist(playlist);
        audioService.playerType = 2;                                                 
		audioService.setAutoPlay(true);

		Intent intentToPlay = new Intent(audioService.getPlayAction(), null,
				Podcast21690.this, audioService.getClass());
		intentToPlay.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
		if( null != audioCacheService ) { // Resume from the saved position, if the cache has one.
			int seekPosition = audioCacheService.getProgress(item.uri);
			// A saved position of 0 is still sent; only negative values are skipped.
			if( seekPosition >= 0 ) {
				intentToPlay.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
			}
		}
		startService(intentToPlay);

		// Look up the track title view again on next use.
		trackTitleView = null;

		// If the service is not bound yet the same intent is used to bind, and the connection
		// callback then syncs the playlist as usual.
		if( !audioServiceBound ) {
			audioServiceBinding = true;
			bindService(intentToPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);						
		}
		
	}
	

	/**
	 * True only when the service is bound and its playlist is this activity's list; the audio
	 * receiver uses it to ignore updates and prev/next use it to decide whether to delegate.
	 */
	private boolean isPlaybackActive() {
		return( (null != audioService) && (null != playlist) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) );
	} // end isPlaybackActive
	
	
	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. An empty playlist
	 * carrying the cache key, source, modes and owner class goes into the manager's static slot
	 * before the service starts, and the reply arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver. The refresh spinner starts here and stops on either reply.
	 */
	private void expandPlaylist() {
	   Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.action.EXPAND", null,
	         getApplicationContext(), Podcast21690_PlaylistManager.class);

	   Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	   builder.cacheKey = "Podcast21690/podcast_playlist_601131_278432_21690";
	   builder.source = Playlist.PlaylistSource.MANUAL;
	   builder.shuffleMode = currentShuffleMode();
	   builder.repeatMode = Playlist.RepeatMode.OFF;
	   builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21690_Episode";
	   Podcast21690_PlaylistManager.setLoadedPlaylist(builder.build());
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21690_track_files);
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21690_track_titles);
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21690_track_descriptions);
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21690_track_types);
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21690_playlist.json");
	   // The manager saves the expanded list itself, which is why the expanded reply does not call
	   // savePlaylist.
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	   startService(intent);
	   updateRefreshAction();
	} // end expandPlaylist

	
	/**
	 * maxAgeMillisec bounds how old the saved file may be. Callers pass one day, or 0
	 * while track info is being restored. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisec) {
	   Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.action.LOAD", null,
	         Podcast21690.this, Podcast21690_PlaylistManager.class);
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21690_playlist.json");
	   intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
	   startService(intent);
	} // end loadPlaylist
	
	
	/**
	 * Only the file name travels in the intent; the playlist itself goes through the manager's
	 * static slot, so it is set before startService.
	 */
	private void savePlaylist() {
	   Intent saveIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.action.SAVE", null,
	         this, Podcast21690_PlaylistManager.class);
	   saveIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21690_playlist.json");
	   Podcast21690_PlaylistManager.setLoadedPlaylist(playlist);
	   startService(saveIntent);
	} // end savePlaylist
	   
	   
	/**
	 * Supplies the shuffle mode given to playlists built, loaded or expanded here.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         if( null == shuffleMode ) {
            if( null != playlist) {
               shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
               shuffleMode = audioService.getShuffleMode();
            } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
         return( shuffleMode );
	   }


   /**
    * Binds the current playlist to the list: the first call creates the PlaylistAdapter with this
    * podcast's row layout, and later calls swap in the playlist and cache tracker. It then
    * restores the scroll position saved by savePlaylistState and runs any pending auto-play, but
    * only when the service is stopped or paused on another playlist, so playback is not
    * interrupted. Example: a service paused on this playlist gets no play call, yet the pending
    * request is still cleared.
    */
   private void refreshAdapter() {
      if( null == recyclerView) {
	         return;
	   }
	
	   if( null == recyclerView.getAdapter() ) {
	      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21690);
	      recyclerView.setAdapter(adapter);
	   } else {
	      RecyclerView.Adapter adapter = recyclerView.getAdapter();
	      if( null != adapter ) {
	         PlaylistAdapter adapter2 = (PlaylistAdapter) adapter;
	         adapter2.setPlaylist(playlist);
	         if( null != audioCacheService )
	            adapter2.setCacheTracker(audioCacheService);
	      }
	   }
	   
	   // getPreferences is private to this activity, so listIndex does not clash with the same key
	   // used by other screens.
	   SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	   if( null != prefs ) {
	         int listIndex = prefs.getInt("listIndex", 0);
	         if( null != layoutManager )
	            layoutManager.scrollToPosition(listIndex);
	   }
	
	   // Start any pending auto-play once both the playlist and the service are ready.
	   if(( null != playlist ) && (null != audioService) ) {
	      if( autoPlayTrackIndex >= 0 ) {
	         boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist() );
	         if( audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist) ) {
	            playTrack(autoPlayTrackIndex);
	         }
	         autoPlayTrackIndex = -1;
	         autoPlayPending = false;
	      } else if( autoPlayPending ) {
	      boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist() );
	      if( audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist) ) {
	         playTrack(0);
	      }
	      autoPlayPending = false;
	   }
	   }
	} // end refreshAdapter
   
	/**
	 * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
	 * playlist's player state and current index. commit writes synchronously, so the values are on
	 * disk before the process can be killed after onPause.
	 */
	private void savePlaylistState() {
		// Save list position in case the playlist changed.
		if( null != layoutManager ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( -1 == listIndex ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( null != prefs ) {
			   SharedPreferences.Editor edit = prefs.edit();
			   if( null != edit ) {
			      edit.putInt("listIndex", listIndex );
			      
			      if( null != playlist ) {
			         edit.putString("playerState",playlist.playerState.name() );
			         edit.putInt("currentTrack", playlist.getCurrentIndex());
			      }
			      
			      edit.commit();
			   }
			} // end if got the prefs
		}   
	   
	} // end savePlaylistState
	
	
	/**
	 * Opens the episode screen for the tapped row after any interstitial ad. The playlist is
	 * handed over through the manager's static slot rather than the intent, and CLEAR_TOP brings
	 * back an existing episode screen instead of stacking another. Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if( position < 0 ) {
			return;
		}
		Intent intent = new Intent(this, Podcast21690_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position );
        Podcast21690_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent ));
	} // end onItemClick
		
	
	/**
	 * Fills a row's long-press menu; group ids are the actions decoded in onContextItemSelected
	 * and item ids carry the row position. With a cache service, a downloadable remote track not
	 * yet cached gets download, cancel and stream offers plus controls based on the service; any
	 * other track gets play, pause, stop and rewind based on the playlist's player state, and
	 * delete when cached. Without a cache service only share is offered.
	 */
	@Override
	public void showContextMenu(ContextMenu menu, int position) {
		 if(( null == playlist ) || ! playlist.isValidIndex(position) ) {
		    return;
		  }
		  AudioItem item = playlist.getItem(position);
		  
		if (null != item) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if( null != audioCacheService ) {
	           // If live stream or already downloaded, don't offer to save.
		      if((null != item) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri) ) {
		         if( downloadMenuEnabled ) {
		            CacheItem.CacheState downloadState;
		            // The status is read once inside the condition and reused for the other
		            // comparisons. Example: NONE offers both download items, while QUEUED,
		            // DOWNLOADING, DOWNLOADED or PLAYING offers neither.
		            boolean mayCacheTrack = (null != audioCacheService) &&
		                  ((downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED) &&
		                  (downloadState != CacheItem.CacheState.DOWNLOADING) &&
		                  (downloadState != CacheItem.CacheState.DOWNLOADED) &&
		                  (downloadState != CacheItem.CacheState.PLAYING);
		            if( mayCacheTrack ) {
	                  // Download-and-play is withheld while the track is already streaming; plain
	                  // download is still offered.
	                  if( audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING ) {
	                     menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
	                  }
	                  menu.add(12, position, 0, R.string.audio_context_menu_download);
		            }
		         }
	             boolean isDownloadingTrack = (null != audioCacheService) &&
	                   (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
	             if( isDownloadingTrack ) {
	                 menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
	             }
	                  
	             // Don't offer streaming if already being streamed.
	             CacheItem.CacheState streamState;
	             // Stream is offered unless the track is already streaming, downloading,
	             // downloaded or playing.
	             boolean maySetStreamingState = (null != audioCacheService) &&
	                   ((streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING) &&
	                   (streamState != CacheItem.CacheState.DOWNLOADING) &&
	                   (streamState != CacheItem.CacheState.DOWNLOADED) &&
	                   (streamState != CacheItem.CacheState.PLAYING);
	             if( maySetStreamingState ) {
	                 menu.add(14, position, 0, R.string.audio_context_menu_stream);
	             }

	             // True only for the row the service is currently on, within this same playlist.
	             boolean playingThis = ((null != audioService) &&
	                   playlist.isSamePlaylist(audioService.getPlaylist()) &&
	                   playlist.isCurrentIndex(position) );

	             // If playing and paused or not paused, offer the appropriate menu item(s).
	             if( playingThis && audioService.isPlaying() ) {
	                 menu.add(16, position, 0, R.string.audio_context_menu_pause);
	             }
	             if( playingThis && (audioService.isPlaying() || audioService.isPaused() )) {
	                 menu.add(17, position, 0, R.string.audio_context_menu_stop);

	                 // Rewind appears only once the live position has moved past 0.
	                 if( (null != audioService) && (audioService.getCurrentPosition() > 0) ) {
	                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	                 }
	             	} else {
	                    // Offer to rewind a track with a saved position.
	                    int seekTo = audioCacheService.getProgress(item.uri);
	                    if( seekTo > 0 ) {
	                         menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	                 	}
	             
	             	}
	             
		} else {
		       boolean playingThis = ((null != audioService) &&
		             playlist.isSamePlaylist(audioService.getPlaylist()) &&
		             playlist.isCurrentIndex(position) );
		       // This state was copied from the service by applyPlaylist, or is the service's own
		       // list after the connection adopted it.
		       AudioService.PlayerState playerState = playlist.playerState;
		         // Play is offered on every row except the one that is playing now.
		         if( !playingThis || (playerState != AudioService.PlayerState.Playing) ) {
	                   menu.add(15, position, 0, R.string.audio_context_menu_play);
		         }
		 
		         if( playingThis ) {
		            if( (playerState == AudioService.PlayerState.Playing) ||
		                (playerState == AudioService.PlayerState.Preparing) ) {
		               menu.add(16, position, 0, R.string.audio_context_menu_pause);
		            }

	               if( playerState != AudioService.PlayerState.Stopped ) {
		               menu.add(17, position, 0, R.string.audio_context_menu_stop);
	               }
                   if( (null != audioService) && (audioService.getCurrentPosition() > 0) ) {
                       menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                   }
		         } else {
	                   // Offer to rewind a track with a saved position.
	                   int seekTo = audioCacheService.getProgress(item.uri);
	                   if( seekTo > 0 ) {
	                       menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	               	}
		         }
		 
		         // Offer to delete a downloaded file.
		         if((null != item) && (audioCacheService.isCached(item.uri)) ){
	                  menu.add(19, position, 0, R.string.audio_context_menu_delete);
		         }
			} // end if 
		} // end if have a cache
		
        // Share is added whether or not a cache service is bound.
        if( shareEnabled ) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        
	} // end showContextMenu


	/**
	 * Handles the transport buttons. Play pushes this playlist into the service and starts it at
	 * the playlist's current index, or 0 with no playlist. Prev and next go to the service only
	 * when it plays this list; otherwise they move the playlist's own cursor and redraw, and with
	 * no playlist a toast is shown.
	 */
	@Override
	public void onClick(View v) {
		if( null != v ) {
			int id = v.getId();
			
			if( R.id.play == id ) {
				if( audioService != null ) {
					audioService.setPlaylist(playlist);
			        audioService.playerType = 2;                                                 
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
							null == playlist ? 0 : playlist.getCurrentIndex() );
					playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );
					startService(playIntent);

					String playerScreenTitle = getActivityTitleForAnalytics();
					String eventName = eventName();

	                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21690");
				}
			} else if( R.id.pause == id ) {
				if( audioService != null ) {
			         Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
			        		 this, audioService.getClass());
			         startService(pauseIntent);
				}
			} else if( R.id.stop == id ) {
				if( audioService != null ) {
			         Intent stopIntent = new Intent(audioService.getStopAction(), null,
			        		 this, audioService.getClass());
			         startService(stopIntent);
				}
			} else if( R.id.prev == id ) {
				if( isPlaybackActive() ) {
					Intent prevButIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevButIntent);
				} else if( null != playlist ) {
					playlist.moveToPrevious();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( null != adapter ) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if( R.id.next == id ) {
				if( isPlaybackActive() ) {
					Intent nextButIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextButIntent);
				} else if( null != playlist ) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( null != adapter ) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} // end if prev or next
			
			else if( R.id.indicator_shuffle == id) {
                boolean sequential = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                Playlist.ShuffleMode newShuffleMode = sequential ?
                    Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleText = sequential ?
                    getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);

			} else if( R.id.indicator_repeat == id) {
				Playlist.RepeatMode currentRepeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
				// the mode counts as OFF, so the first tap sets ONE_TRACK on the service and in
				// preferences only.
				switch( currentRepeatMode ) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				} // end switch current repeat mode
			} // end if repeat mode
			
		} // end if
	} // end method onClick


	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in a
	 * named preferences file rather than this activity's own. A null text, as passed from the
	 * options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String newModeText) {
		if( null != audioService ) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if( null != playlist ) {
			playlist.repeatMode = newRepeatMode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if( null != prefs ) {
			SharedPreferences.Editor edit = prefs.edit();
			if( null != edit ) {
				edit.putString("REPEAT_MODE", newRepeatMode.name());
				edit.commit();
			}
		}
		
		if( null != newModeText ) {
			if( (null != newModeText) && (newModeText.length() > 0) ) {
				// One Toast is kept and reused, so quick taps replace its text instead of queueing
				// several toasts.
				if( null == toast )
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if( null != toast ) {
					toast.setText(newModeText);
					toast.show();
				}
			} 

		}

	} // end setRepeatMode


	/**
	 * Runs the action picked in a row menu: the group id set in showContextMenu selects the action
	 * and the item id is the row position. Known groups return true even when the action could not
	 * apply, and play requests are reported to analytics after the switch. Unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return (super.onContextItemSelected(item));
		}
		boolean startingNewActivity = false; // set when playback was requested, to log the play event
		
		switch( item.getGroupId() ) {
		case 1: { // set this track as ringtone 
			if( ringtoneEnabled ) {
				// Setting a sound needs two grants: write-settings first, which on API 23 and up
				// is granted only from a system screen, then storage permission, and finally
				// setAsSound.
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			} // end if feature enabled
		} // end case 1
		
		break;
		
		case 2: { // set this track as notification sound
			if( notificationSoundEnabled ) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			} // end if feature enabled
		} // end case 2
		
		break;

		case 3: { // set this track as alarm sound
			if( alarmSoundEnabled ) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			} // end if feature enabled
		} // end case 3
		
		break;

        case 4: { // share this track 
            if( shareEnabled ) {
	            AudioItem shareItem = null;
	            Intent shareIntent = null;
	            if( null != playlist ) {
	            	// id is the row position, so the shared item is that row rather than the track
	            	// being played.
	            	shareItem = playlist.getItem(id);
	            	if( null != shareItem ) {
			            String shareText = describeItem( shareItem );
		    	        if(shareText.length() == 0 )
		    	        	shareText = getString(R.string.listening_to,
		    	        			AppUtils.getAppName(this, accentColor));
	
					    shareIntent = new Intent(Intent.ACTION_SEND);
					    shareIntent.setType("text/plain");
					    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            	} else {
	                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            	}
	            } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }

			    if( null != shareIntent ) {
			   	    startActivity(shareIntent);
			    }
            } // end if share
        } // end case 4
        
        break;

		// Only shows the progress dialog; onPrepareDialog starts the lookup for pendingTrackItem
		// and replaces the dialog with the results.
		case 6: // track info
			if( null != playlist ) {
				AudioItem audioItem = playlist.getItem(id);
				if( null != audioItem) {
					boolean showProgress = audioItem.type.isLiveStream();
					pendingTrackItem=audioItem;
					showDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
				} // end if got AudioItem
			} // end if playlist
			
			break;
			
		case 16: // pause
			// Acts only on the row the service is playing in this playlist; for any other row the
			// menu item is still consumed without effect.
			if( (null != audioService) && (null != playlist) &&
			    playlist.isSamePlaylist(audioService.getPlaylist()) &&
			    playlist.isCurrentIndex(id) ) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent actionIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(actionIntent);
				return( true );
			}
			break;

		case 17: // stop playback
			if( (null != audioService) && (null != playlist) &&
			    playlist.isSamePlaylist(audioService.getPlaylist()) &&
			    playlist.isCurrentIndex(id) ) {
	            audioService.playerType = 2;                                                 
				audioService.setAutoPlay(true);
				Intent actionIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(actionIntent);
				return( true );
			}
			
			break;
			
		case 18: // rewind
			// For the playing row it seeks the service to 0 and clears saved progress; for any
			// other row only the cache's saved position is reset. Either way the list is redrawn
			// so rewind offers update.
			if( (null != audioService) && (null != playlist) ) {
				boolean sendUpdate = false;
				
				if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id) ) {
	                audioService.playerType = 2;                                                 
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					
					if( null != audioCacheService ) {
						audioCacheService.setProgress(playlist.getItemUri(id),0);
					}
					sendUpdate = true;
				} else if( null != audioCacheService ) {
					// A track that is not playing only needs its saved position reset.
					sendUpdate = true;
					audioCacheService.setProgress(playlist.getItemUri(id),0);
				}
				
				if( sendUpdate ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( null != adapter ) {
				       adapter.notifyDataSetChanged();
						return( true );
					}
				}
			}
			
			break;
			
		// Deletes the cached file through the bound service, or by a DELETE intent to
		// AudioCacheService when not bound; the later DELETED broadcast shows the toast.
		case 19: { // delete cache 
			if( null != playlist ) {
				AudioItem audioItem = playlist.getItem(id);
				if( null != audioItem) {
					if( null != audioCacheService ) {
		                     audioCacheService.deleteCache(audioItem.uri);
			                 return( true );
					} else {
		                  Intent deleteCacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
		                        getApplicationContext(), AudioCacheService.class);
		                  deleteCacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
		                        audioItem.uri);
		                  startService(deleteCacheIntent);
		                  return( true );
					} // end if audio cache service ready
				} // end if got AudioItem
			} // end if got playlist
		} // if case 19 (deleting cache item)
		
		break;
		
        // Downloads the track and plays it when done: the PendingIntent from createPlayIntent goes
        // to the cache service directly or inside a DOWNLOAD intent. Live streams and items that
        // are not downloadable fall through doing nothing, and a started request is logged as a
        // play.
        case 11: { // download and play cache   
            if( null != playlist ) {
                AudioItem audioItem = playlist.getItem(id);
                if( (null != audioItem ) && audioItem.isDownloadable() ) {
        
                    // If it is not a live stream, then we can cache.
                    if( !audioItem.type.isLiveStream() ) {
                        // A fresh request code keeps this play PendingIntent from matching an
                        // earlier one for another track, which flags 0 would return unchanged.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayIntent(this, playlist, id, audioItem.title, requestCode);
                        if( null != playIntent ) {
                         if( null != audioCacheService ) {
                              audioCacheService.download(audioItem.uri, false, true, playIntent);
                         } else {
                              Intent downloadCacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                              downloadCacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    audioItem.uri);
                              downloadCacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY",
                                    true);
                              downloadCacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT",
                                    playIntent);
                              startService(downloadCacheIntent);
                         } // end if audio cache service ready
                         startingNewActivity = true;
                        } else { // play intent error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return( true );
                        } // end if play intent created or error
                    } // end if not live stream
                } // end if got AudioItem
            } // end if got playlist
        } // if case 11 (download and play cache item)

        break;
        
		// The same download without playing, with AUTOPLAY false on the intent path.
		case 12: { // download cache   
			if( null != playlist ) {
				AudioItem audioItem = playlist.getItem(id);
				if( (null != audioItem ) && audioItem.isDownloadable() ) {
					
					// If it is not a live stream, then we can cache.
					if( !audioItem.type.isLiveStream() ) {
						if( null != audioCacheService ) {
						     audioCacheService.download(audioItem.uri, false);
							 return( true );
						} else {
						     Intent downloadCacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
						           getApplicationContext(), AudioCacheService.class);
						     downloadCacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
						           audioItem.uri);
                             downloadCacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY",
                                   false);
						     startService(downloadCacheIntent);

						     return( true );
						} // end if audio cache service ready
					} // end if not live stream
				} // end if got AudioItem
			} // end if got playlist
		} // if case 12 (downloading cache item)
		
		break;

		// Cancelling needs the bound service; without one the item is still consumed but nothing
		// is cancelled.
		case 13: { // cancel download   
			if( (null != playlist) && (null != audioCacheService) ) {
				AudioItem audioItem = playlist.getItem(id);
				if( null != audioItem ) {
					audioCacheService.cancelDownload(audioItem.uri);
					return( true );
				} 
			}
		}
		break;
		
		// Stream and play share one path through playTrack, and both count as play requests for
		// analytics.
		case 14: // stream track
		case 15: // play track
		{
			playTrack(id);
		} // end stream/play case 14/15
		startingNewActivity = true;
		break;
		
		default:
			return( super.onContextItemSelected(item) );
		} // end switch on item group
		
		if( startingNewActivity ) {
            String eventName = eventName();
            String playerScreenTitle = getActivityTitleForAnalytics();

            Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21690" );
		}

		return(true);
	} // end onContextItemSelected


	/**
	 * Builds share text as the title, then in brackets whichever of album, artist and formatted
	 * date exist, then the URI, all inside the listening_to string. Example: title Ep 1, only an
	 * artist Host and URI u give Ep 1 (Host) u. With no title the URI alone is used, and with
	 * neither the inner text is empty.
	 */
	private String describeItem(AudioItem item) {
    	String trackInfo = "";
    	if( null != item ) {
	        if(( null != item.title ) && (item.title.length() > 0) ){
	        	trackInfo = item.title; // Title of current stream.

	        	String album = item.album;
	        	String artist = item.artist;
	        	String year = item.year;
	        	
	        	boolean haveAlbum = (null != album ) && (album.length() > 0);
    	    	boolean haveArtist = (null != artist ) && (artist.length() > 0);
    	    	boolean haveYear = (null != year ) && (year.length() > 0);
    	    	if( haveAlbum || haveArtist || haveYear ) {
    	    		String nextSegment = trackInfo;
	        	    nextSegment += " (";
	        	    if (haveAlbum) {
		        	    nextSegment += album;
    	    	    	if (haveArtist) nextSegment += ", " + artist;
    	    	    	// The year string is parsed by DateParser and shown as an abbreviated date
    	    	    	// in the device's format.
    	    	    	if (haveYear) nextSegment += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
    	    	    			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        	    	} else if (haveArtist) {
    	        	    nextSegment += artist;
    	    	    	if (haveYear) nextSegment += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
    	    	    			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        	    	} else if (haveYear) nextSegment += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
    	    	    			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        	        nextSegment += ")";
        	    	trackInfo = nextSegment;
    	    	} // end if non empty
    	    	trackInfo = ((trackInfo.length() > 0) ? trackInfo + " " : trackInfo) + item.uri;
	        } else if( (null != item.uri) && (item.uri.length() > 0) ){
	        	trackInfo = item.uri;
	        }
        
	    } // end if item non-null
        
    	return getString(R.string.listening_to, trackInfo);
	} // end describeItem

	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return (canWriteSettings);
	} // end canWriteSettings


	/**
	 * Remembers the pending sound request, then asks the user to open the system write-settings
	 * screen. OK launches it with request code 50, answered in onActivityResult; Cancel, back or
	 * any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type,
			final int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI picks which app's toggle the settings screen opens on.
					intent.setData(Uri
							.parse("package:com.mivorio.dev278432.app601131"));
					startActivityForResult(intent, 50);
				}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				} // end switch
			} // end onClick method
		}; // end anon class

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			} // end onCancel
		}; // end anon class

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, positiveListener, cancelListener);

	} // end requestWriteSettingsPermission


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user can come back without granting, so the grant is checked again; when granted the
		// remembered request moves on to the storage step, otherwise it is dropped.
		if (50 == requestCode) { // request write settings
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
					requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		} // end if request write settings
	    super.onActivityResult(requestCode, resultCode, data);
	} // end onActivityResult


	/**
	 * Second step of setting a sound. Without storage permission it requests it, first explaining
	 * in a dialog when the system says a rationale is due, and uses the sound type as request code
	 * so onRequestPermissionsResult finishes the job. With permission already held it sets the
	 * sound at once and clears the pending request.
	 */
	private void requestStoragePermissionThenSet(int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
		    	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
        					ActivityCompat.requestPermissions(Podcast21690.this,
        							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        							pendingPermissionType);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
        					pendingPermissionType = -1;
        					pendingPermissionIndex = -1;
                            break;
                        }

                     } // end onClick
		    	}; // end onClickListener anon class

	        	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					} // end onCancel
	        	}; // end onCancelListener anon class
	        	
	        	showConfirmDialog( getString(R.string.file_save_permission_request), 
                        onClickListener,
                        onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionType);
			}
		} else {
			switch( pendingPermissionType ) {
			case 1: // ringtone
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			
				break;
			
			case 2: // notification sound
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION );
			
				break;
			
			case 3: // alarm sound	
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM );
				
				break;
			
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		} // end if checking permission or setting ringtone
	} // end requestStoragePermissionThenSet


	/**
	 * Request codes 1 to 3 are the sound types passed by requestStoragePermissionThenSet. The
	 * pending request is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: { // ringtone
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				final int type = RingtoneManager.TYPE_RINGTONE;
				setAsSound(pendingPermissionIndex, type);
			}
			break;
		} // end ringtone (request code #1) case

		case 2: { // notification sound
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				final int type = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(pendingPermissionIndex, type);
			}
			break;
		} // end notification sound (request code #2) case

		case 3: { // alarm ringtone
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				final int type = RingtoneManager.TYPE_ALARM;
				setAsSound(pendingPermissionIndex, type);
			}
			break;
		} // end alarm ringtone (request code #3) case
			//case 50 is handled by onActivityResult.

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	} // end onRequestPermissionsResult


	/**
	 * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, sending
	 * the item, the playlist's asset folder and the sound type. It needs mounted external storage
	 * and a track that is not a live stream, and a ringtone also needs telephony: a device with
	 * PHONE_TYPE_NONE gets a toast, while notification and alarm sounds are still allowed.
	 */
	private void setAsSound(int index, int type) {
		final boolean canSet = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (canSet) {
			if (null != playlist) {
				AudioItem item = playlist.isValidIndex(index) ? playlist
						.getItem(index) : null;
				if (null != item) {
					if( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG)
						.show();							
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    	    		boolean okToSet = ((telephonyManager != null) &&
	    	    				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
					  
			    		if((!okToSet) && (type == RingtoneManager.TYPE_RINGTONE) ) {
									Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
			    		} else {
			    			Intent intent = new Intent(this,
			    					SetRingtoneService.class);
			    			intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM",
			    					item);
			    			intent.putExtra(
			    					"com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER",
			    					playlist.assetFolder);
			    					intent.putExtra(
			    							"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE",
			    							type);
			    					startService(intent);
			    		}
					} // end if not streamed
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	} // end setAsSound


	/**
	 * Only the three RingtoneManager types are expected here; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int typeNameId = -1;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	} // end soundTypeName
	

	/**
	 * Lower-cases the protocol name and adds an _event suffix, giving podcast_event.
	 */
	private static String eventName() {
		final String protocolName = "Podcast";
        return protocolName.toLowerCase() + "_event";
	} // end eventName
	

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument;
	 * dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		
		builder.create().show();

	} // end showConfirmDialog
	

	/**
	 * True for any non-null URI other than the last one whose stream lookup failed. Example: after
	 * stream u returned no info, isNewHtml(u) is false and the dialog shows empty info without a
	 * new lookup.
	 */
	private boolean isNewHtml(String html) {
	    return( (null != html) && !html.equals(lastBadHtml));
	} // end isNewHtml


	/**
	 * statusText is stored first so the text survives recreation even when the view is not found.
	 */
	private void showTrackTitle(String title) {
		statusText = title;
		if( null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if( null != trackTitleView ) {
			trackTitleView.setText(title);
		}
	} // end showTrackTitle
	
	
	/**
	 * Reconciles a freshly loaded or expanded playlist with AudioService. If the service's list is
	 * a different object and not the same playlist, nothing is changed or pushed. Otherwise the
	 * service's current track is found in the new list: the service's own index is kept when its
	 * item matches the playing track, else the track is searched by item, then by URI. The
	 * service's player state is copied and the new list is pushed into the service.
	 */
	private void applyPlaylist(Playlist playlist) {
	    if( (null != audioService) && (null != playlist) ) {
   	     Playlist audioServicePlaylist = audioService.getPlaylist();
   	     if( audioServicePlaylist != null ) {
   	        Playlist.prepare();
   	        
   	        // The parameter shadows the field, so this compares the service's list with the
   	        // activity's field; when called from the receiver both are the same new object.
   	        if( audioServicePlaylist != this.playlist ) {
	            if( ! audioServicePlaylist.isSamePlaylist(playlist) ) {
	               return;
	            }
	            // Find the service's current track in the new playlist, working around null AudioItems.
	            int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
	            // Example: the service is on index 4, but after reloading the track sits at index
	            // 2; the item at 4 does not match, indexOf finds 2, and index 2 becomes current.
	            if( (audioServiceTrackIndex == -1) ||
                    !AudioItem.areSameTrack(audioServicePlaylist.getItem(audioServiceTrackIndex),
                          audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if( null != currentItem ) {
                    audioServiceTrackIndex = playlist.indexOf(currentItem); 
                    if( audioServiceTrackIndex == -1 ) {
                       audioServiceTrackIndex = playlist.indexOfUri(currentItem.uri); 
                    }
                  } else {
                    audioServiceTrackIndex = -1;
                  }
	            }
	            if( playlist.isValidIndex(audioServiceTrackIndex)) {
	               playlist.setCurrentIndex(audioServiceTrackIndex);
	            }
   	        } // end if not the same playlist
   	        
   	        playlist.playerState = audioService.getState();
   	     } // end if service has a playlist
        
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
	    }
	
	} // end applyPlaylist


	/**
	 * Called from lookup callbacks; posting to the handler moves the dialog work onto the main
	 * thread. It clears the task and pending item, closes the progress dialog, fills the info
	 * fields, resets the scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if( null != handler ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_DIALOG_TRACK_INFO);
					Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	} // end showTrackInfo


	/**
	 * With real stream metadata the title gets the song title after a blank line, plus a summary
	 * of online status, listeners, peak, maximum and bitrate; otherwise only the item title is
	 * set. Artist, album and year are always blanked, so onPrepareDialog hides those sections.
	 * Example: streamStatus 0 gives the offline label.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcastText;
		// Empty metadata is recognised by reference to the value StreamMetadata.empty() returns.
		if( (null != info) && (info != StreamMetadata.empty()) ) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	} // end fillTrackInfo


	/**
	 * False when the cache service is not bound, the name is null or empty, or no file exists at
	 * the service's path for it.
	 */
	private boolean isFileReady(String fileName) {
		return( (null != audioCacheService) && (null != fileName) && (fileName.length() > 0) &&
				new File(audioCacheService.getCachedFilePath(fileName)).exists() );
	} // end isFileReady


	/**
	 * Shows the refresh spinner by expanding the item's action view; if the menu is not built yet,
	 * the request is kept in refreshProgressVisible for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if( null != refreshMenuItem ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressVisible = false;
		} else {
			// Show the progress once the action item exists.
			refreshProgressVisible = true;
		}
	} // end updateRefreshAction


	/**
	 * Collapses the spinner if the item exists and clears any waiting request either way.
	 */
	private void stopRefreshAction() {
		if( null != refreshMenuItem ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	} // end stopRefreshAction


	@Override
	public String[] getParentClassNamesArray() {
		return( getResources().getStringArray(R.array.activity_000_classes) );
	}


	@Override
	protected boolean isDetailActivity() { return( false ); }


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Sets up the list, restores dialog and refresh state from a saved bundle, and takes the
	 * auto-play index only on a fresh launch. If the playlist manager is idle, an expandable list
	 * is loaded from its saved file, with the reply going to PlaylistManagerReceiver, while a
	 * plain list is built from the resource arrays and bound at once. If the manager is busy, this
	 * screen waits for its broadcast and shows the spinner when it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21690_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( -1 == accentColor ) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		if( null != savedInstanceState ) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if( null != pendingTrackItem ) {
				// A lookup that was running counts as restoring, so the load below also uses the
				// max age of 0.
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if( null != statusText ) {
				showTrackTitle(statusText);
			}
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if( null != intent && null == savedInstanceState ) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if( !Podcast21690_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21690_track_types,
					R.array.Podcast21690_track_files);
			if( playlistExpandable ) {
				needRefreshAction = true;
				// Reuse a recent saved playlist unless track info is being shown.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Podcast21690/podcast_playlist_601131_278432_21690";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast21690_track_files,
						R.array.Podcast21690_track_titles,
						R.array.Podcast21690_track_descriptions,
						R.array.Podcast21690_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21690_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh launch expandability is computed here; after recreation the saved value
			// is kept.
			if( null == savedInstanceState ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21690_track_types,
						R.array.Podcast21690_track_files);
			}
			if( Podcast21690_PlaylistManager.isExpanding(this) ) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( null != defaultDisplay ) {
			displayRotation = defaultDisplay.getRotation();
		}
	} // end onCreate


	/**
	 * The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both clear showingTrackInfo. The progress dialog's cancel
	 * stops the running lookup and removes the dialog so the next showDialog builds it anew; with
	 * no task running, cancelling just dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch( id ) {
		case SHOW_DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return( new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create() );

		case SHOW_DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if( null != trackInfoTask ) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return( progressDialog );
		}

		default:
			return( super.onCreateDialog(id) );
		}
	} // end onCreateDialog


	/**
	 * The share item is pinned to the action bar when sharing is visible, otherwise removed. The
	 * refresh item is kept only when needRefreshAction holds, and a spinner requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if( shareMenuVisible ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( null != shareItem ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( null != shareItem ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( refreshProgressVisible ) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return( super.onCreateOptionsMenu(menuInflater, menu, true) );
	} // end onCreateOptionsMenu


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * The lookup is cancelled so its result is not delivered after destruction.
	 */
	@Override
	protected void onDestroy() {
		if( null != trackInfoTask ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	} // end onDestroy


	/**
	 * Goto opens the episode screen at the service's current track when it plays this list,
	 * otherwise toasts; refresh saves the scroll position and expands the list anew; the repeat
	 * items set the mode without a toast and fall to the superclass with no playlist; share builds
	 * text from the service's now-playing text and URI, or the current row, or the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case R.id.goto_current_track:
			if( (null != playlist) && (null != audioService) ) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if( playingThisPlaylist && (currentIndex != -1) ) {
					Intent intent = new Intent(this, Podcast21690_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast21690_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					return( true );
				}
			}
			// Reached with no playlist, no service, another playlist playing, or no current index.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return( true );

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return( true );

		case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			String eventName = eventName();
			String playerScreenTitle = getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast21690");
			Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
			return( true );
		}

		case R.id.repeat_mode_all:
			if( null != playlist ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return( true );
			}
			break;

		case R.id.repeat_mode_off:
			if( null != playlist ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return( true );
			}
			break;

		case R.id.repeat_mode_single:
			if( null != playlist ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return( true );
			}
			break;

		case R.id.share: {
			String shareText = "";
			// The service's text is used only when it is not the no_track placeholder, and the
			// track URI is appended after a space.
			if( (null != audioService) && audioService.hasTrack() ) {
				String nowPlayingText = audioService.getNowPlayingText();
				if( (null != nowPlayingText) && (nowPlayingText.length() > 0) &&
						!nowPlayingText.equals(getString(R.string.no_track)) ) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if( null != currentItem ) {
					if( shareText.length() > 0 ) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if( (null != playlist) && (playlist.getCurrentIndex() != -1) ) {
				shareText = describeItem(playlist.getCurrentItem());
			}
			if( shareText.length() == 0 ) {
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			return( true );
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.stop:
			if( null != audioService ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return( true );

		default:
			break;
		}
		return( super.onOptionsItemSelected(item) );
	} // end onOptionsItemSelected


	/**
	 * Saves scroll position and player state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}


	/**
	 * Refreshes the two dialogs each time they are shown. For the info dialog each section is
	 * shown only when its text is non-empty. For the progress dialog the lookup is started here,
	 * chosen by item type; without a pending item the dialog is removed and the error logged.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if( SHOW_DIALOG_TRACK_INFO == id ) {
			if( showingTrackInfo && (null != trackInfoView) ) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if( null != titleView ) {
					titleView.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if( (null != trackInfoArtist) && (trackInfoArtist.length() > 0) ) {
					if( null != artistHeading ) artistHeading.setVisibility(View.VISIBLE);
					if( null != artistLine ) artistLine.setVisibility(View.VISIBLE);
					if( null != artistText ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if( null != artistHeading ) artistHeading.setVisibility(View.GONE);
					if( null != artistLine ) artistLine.setVisibility(View.GONE);
					if( null != artistText ) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if( (null != trackInfoAlbum) && (trackInfoAlbum.length() > 0) ) {
					if( null != albumHeading ) albumHeading.setVisibility(View.VISIBLE);
					if( null != albumLine ) albumLine.setVisibility(View.VISIBLE);
					if( null != albumText ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if( null != albumHeading ) albumHeading.setVisibility(View.GONE);
					if( null != albumLine ) albumLine.setVisibility(View.GONE);
					if( null != albumText ) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if( (null != trackInfoYear) && (trackInfoYear.length() > 0) ) {
					if( null != yearHeading ) yearHeading.setVisibility(View.VISIBLE);
					if( null != yearLine ) yearLine.setVisibility(View.VISIBLE);
					if( null != yearText ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if( null != yearHeading ) yearHeading.setVisibility(View.GONE);
					if( null != yearLine ) yearLine.setVisibility(View.GONE);
					if( null != yearText ) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if( (null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0) ) {
					if( null != shoutcastHeading ) shoutcastHeading.setVisibility(View.VISIBLE);
					if( null != shoutcastLine ) shoutcastLine.setVisibility(View.VISIBLE);
					if( null != shoutcastText ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if( null != shoutcastHeading ) shoutcastHeading.setVisibility(View.GONE);
					if( null != shoutcastLine ) shoutcastLine.setVisibility(View.GONE);
					if( null != shoutcastText ) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if( (null != trackInfoDescription) && (trackInfoDescription.length() > 0) ) {
					if( null != descriptionHeading ) descriptionHeading.setVisibility(View.VISIBLE);
					if( null != descriptionLine ) descriptionLine.setVisibility(View.VISIBLE);
					if( null != descriptionText ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position of the description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if( null != scrollView ) {
							// Posted so the scroll runs after layout; scrolling before the content
							// is measured would be clamped to 0.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if( null != descriptionHeading ) descriptionHeading.setVisibility(View.GONE);
					if( null != descriptionLine ) descriptionLine.setVisibility(View.GONE);
					if( null != descriptionText ) descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if( SHOW_DIALOG_GETTING_TRACK_INFO == id ) {
			// Copied to a final local so the listeners below keep this item even after the field
			// is cleared.
			final AudioItem trackItem = pendingTrackItem;
			if( null != trackItem ) {
				// Live streams use ShoutcastInfoTask unless their last lookup failed, in which case
				// empty info is shown at once. Assets use AssetTrackInfoTask and everything else
				// UrlTrackInfoTask.
				if( trackItem.type.isLiveStream() ) {
					if( isNewHtml(trackItem.uri) ) {
						pendingTrackItem = trackItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata info) {
								// Remember a stream whose status page gave no info.
								if( (null == info) || (info == StreamMetadata.empty()) ) {
									lastBadHtml = trackItem.uri;
								}
								showTrackInfo(trackItem, info);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
						return;
					}
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}

				pendingTrackItem = trackItem;
				MetadataCallback fileListener = new MetadataCallback() {
					@Override
					public void onMetadata(TrackMetadata info) {
						// Both file lookups end in the same dialog as a stream with no metadata,
						// showing title and description.
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				};
				if( trackItem.isAsset() ) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
					trackInfoTask = assetTask;
					try {
						String fileName = trackItem.uri;
						String folder = (null != playlist) ? playlist.assetFolder : null;
						// The asset path joins the playlist's asset folder and the item URI.
						// Example: folder audio and URI ep1.mp3 give audio/ep1.mp3; a null or
						// empty folder uses the URI alone.
						String assetPath = ((null != folder) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						// openFd throws IOException for a missing asset or one stored compressed;
						// the catch still shows the info dialog, filled without metadata.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if( null != handler ) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(trackItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				UrlTrackInfoTask urlTask = new UrlTrackInfoTask(fileListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { trackItem.uri });
				return;
			}

			// No pending item, so the progress dialog is removed on the next turn of the main
			// loop.
			if( null != handler ) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
		}
	} // end onPrepareDialog


	/**
	 * goto_current_track is visible only while the service plays this playlist and the playlist
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if( null != gotoItem ) {
			boolean visible = false;
			if( (null != playlist) && (null != audioService) ) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if( playingThisPlaylist && (currentIndex != -1) ) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return( super.onPrepareOptionsMenu(menu) );
	} // end onPrepareOptionsMenu


	/**
	 * For an expandable list returning from the background, the manager's last status decides:
	 * EXPANDED expands again, SAVED reloads the file with a one-day max age, and any other status
	 * leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if( playlistExpandable ) {
			AdManager.refreshOnRestart();
			PlaylistStatus status = Podcast21690_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	} // end onRestart


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Marks a configuration change in progress; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return( super.onRetainCustomNonConfigurationInstance() );
	}


	/**
	 * The scroll offset is read from the live view and stored only while the info dialog is
	 * showing; otherwise no value is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( null != pendingTrackItem ) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && (null != trackInfoView) ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( null != scrollView ) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} // end onSaveInstanceState


	/**
	 * Binds AudioService with a START intent for player type 2 and both starts and binds
	 * AudioCacheService; the binding flags stop a second bind while one is in flight. If the cache
	 * service is still bound, its files are reloaded instead. Each of the four receivers is then
	 * registered with the local broadcast manager once, as the null checks show, and onStop
	 * unregisters them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerPreference = PodcastPreferences.getDefaultPlayMode(this);

		if( !audioServiceBound && !audioServiceBinding ) {
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if( !audioCacheBound && !audioCacheBinding ) {
			audioCacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if( audioCacheBound && (null != audioCacheService) ) {
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrent("Podcast21690_cache.dat");
		}

		if( null == audioCacheServiceReceiver ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if( null != audioCacheServiceReceiver ) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if( null == audioServiceReceiver ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( null != audioServiceReceiver ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( null == setRingtoneReceiver ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( null != setRingtoneReceiver ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if( null == playlistManagerReceiver ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app601131.Podcast21690.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( null != playlistManagerReceiver ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	} // end onStart


	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache pass, unbinds both services, unregisters the receivers and stops the
	 * spinner. The audio service reference itself is kept until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if( playlistExpandable && !Podcast21690_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

		if( null != cacheStatusTask ) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if( audioServiceBound ) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter drops the cache tracker before the cache service is unbound and nulled.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if( null != adapter ) {
			adapter.setCacheTracker(null);
		}

		// Runs before the field is nulled below, so the save request gets the live service when
		// one is bound.
		AudioCacheService.requestSave(this, audioCacheService);
		if( audioCacheBound ) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if( null != audioCacheServiceReceiver ) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if( null != audioServiceReceiver ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( null != setRingtoneReceiver ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if( null != playlistManagerReceiver ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	} // end onStop


	/**
	 * -1 means no swatch, and the previous color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if( -1 != swatchColor ) {
			toolbarColor = swatchColor;
		}
	}


	@Override
	protected void onUserLeaveHint() {
	}

}
