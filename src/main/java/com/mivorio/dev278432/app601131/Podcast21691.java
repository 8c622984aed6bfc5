/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks and downloads cached files.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves
 * state, unbinds and unregisters them, so the screen reacts to service events only while it is
 * started. The playlist is built directly from resource arrays, or, when those arrays mark it
 * expandable, it is loaded, expanded and saved by Podcast21691_PlaylistManager, whose results come
 * back as broadcasts to PlaylistManagerReceiver. PlaylistCacheSyncTask reconciles each track's
 * cache entry with the files on disk and the player's state, and the row context menu, options
 * menu and track-info dialogs turn user actions into service intents.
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
 * Acts as its own click listener for the player buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter; the positions those callbacks receive are used directly as
 * playlist indexes.
 */
public class Podcast21691 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so shared by every instance of the screen; it is read only in showContextMenu, where
     * false hides both download entries for uncached tracks.
     */
    private static boolean canDownload = true;
    /**
     * -1 means no theme colour resolved yet; onCreate asks AppUtils for it only while it is still
     * -1, and the value is later passed to AppUtils.getAppName for share text.
     */
    int themeColor = -1;

    /**
     * Passed to showDialog; onCreateDialog builds the info dialog once and onPrepareDialog fills
     * it from the trackXxx fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a track-info fetch: onPrepareDialog reads
     * pendingItem and launches the matching task, so pendingItem must be set before showDialog is
     * called.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	//Static methods & data
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		// Builds the PendingIntent a finished download fires to start playback of trackIndex with
		// player type 2. The request code is supplied by the caller so each call can yield its own
		// PendingIntent; see the note before getService below.
		Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
		// With no playlist the id extra is left out, while the track index, player type and
		// manager prefix are still sent.
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast21691_PlaylistManager.getActionPrefix());
		// Null and empty titles both leave the TITLE extra out rather than sending an empty
		// string.
		if (trackTitle != null && !trackTitle.isEmpty())
		{
			intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", trackTitle);
		}
		// The load intent gets its own RequestCodes.next() request code so it never collides with
		// the play intent built below. The service can use it to reload the saved playlist file
		// when it has no playlist in memory.
		Intent loadIntent = Podcast21691_PlaylistManager.createLoadIntent(context,
			"Podcast21691_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
			RequestCodes.next(), loadIntent,0);
		intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		// With flags of 0, a PendingIntent that matches an existing one is returned as it was, and
		// extras take no part in that match. A fresh requestCode per call is what keeps each track
		// index and title. The context menu's download-and-play path passes RequestCodes.next()
		// for this reason.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
			intent, 0);
		return pendingIntent;
	}

	
	//Member data
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared only in onDestroy, so
     * after onStop it can still point at the service although serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set when bindService is called and cleared in onStop after unbinding; together with
     * serviceBound it stops onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    /**
     * Set in cacheConnection.onServiceConnected and nulled in onStop after unbinding; every use is
     * guarded by a null check, with an intent to AudioCacheService used instead where the action
     * must still happen.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Receivers are registered on the local broadcast manager, so they receive only broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Holds only the latest sync task; starting a new one replaces the reference, and onStop
     * cancels whichever task it holds at that moment.
     */
    private Podcast21691.PlaylistCacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text written into the track title view by setStatusText, saved in onSaveInstanceState
     * so onCreate can show it again.
     */
    private String statusText;
    private SeekBar seekBar;
    private View trackInfoView;
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is visible; its OK and cancel handlers clear it, and
     * onCreate uses it to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The trackXxx fields hold the content of the track info dialog; they are saved in
     * onSaveInstanceState so onPrepareDialog can rebuild the same dialog after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the description in the info dialog, captured on save and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so a fetch interrupted by
     * recreation leads onCreate to choose a zero-age load, and it is cleared as soon as a result
     * or error arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel handler and onDestroy cancel it, and
     * callbacks null it when they finish.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status page could not be read; isNewBadHtml compares
     * against it so that stream is not fetched again, and it survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * decides whether onCreate loads from the saved file, whether onRestart reloads, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Requests playing track 0 once the service is available; it is consumed by the connection
     * callback or refreshList and reset to false in onCreate.
     */
    private boolean startFromBeginning;
    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainedInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource lastCacheState;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none; together
     * with pendingTrackIndex it carries the request across the write-settings screen and the
     * runtime permission prompt, and both are reset to -1 when the flow ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Reused by setRepeatMode so repeated taps change the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int defaultFlags = -536870913;
    private int currentFlags = -536870913;
    /**
     * ringtoneEnabled, notificationEnabled and alarmEnabled gate context menu groups 1, 2 and 3 in
     * onContextItemSelected; while false those selections fall through without action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both the share row in the context menu and the handling of group 4.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareOption = true;
    /**
     * Toggled by the blinker after each tick so the time label alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to run
     * dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is read only on
     * a fresh start and reset to -1 after the first attempt to use it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the screen to AudioService and reconciles the service's playlist with this screen's
     * playlist once the binder arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// The binder holds a reference to the service; if that reference has been cleared,
			// audioService stays null and the reconciliation below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// When the playlist is still being loaded by the manager, nothing is pushed here;
			// PlaylistManagerReceiver hands the playlist to the service once it arrives.
			if (playlist != null && audioService != null) {
			    Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist. If the service
                // already holds the same playlist, the screen adopts the service's instance so
                // rows show its current index and state. A service playing a different playlist is
                // left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    // The adapter may not exist yet on an expandable playlist; refreshList then
                    // creates it with the adopted playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Reconciles cache entries now that the player state can be read; cacheConnection
                // starts another run when the cache service connects.
                cacheSyncTask = new Podcast21691.PlaylistCacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A launch track index wins over startFromBeginning, and both requests are cleared
                // so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
			// that audioService is set.
			supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Connects to AudioCacheService, loads its cache files and hands it to the adapter so rows can
     * show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared "audio_cache.dat" is merged first and then "Podcast21691_cache.dat" is
            // made current; onStart repeats this same pair when the service is already bound.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast21691_cache.dat");
            // Re-enables autoplay on the player when it is already playing this playlist.
            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    audioService.setAutoPlay(true);
                }
            }
            // If the adapter does not exist yet, refreshList later passes cacheService into its
            // constructor instead.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(cacheService);
            }
            // Runs a reconciliation with the freshly loaded cache entries; the LOADED broadcast
            // can start another one.
            cacheSyncTask = new Podcast21691.PlaylistCacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache so rows stop querying a service that has gone
            // away.
            cacheBound = false;
            lastCacheState = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }
        }
    };

    /**
     * Each tick sets the time label to the current flag and then flips the flag, so successive
     * ticks alternate visible and invisible; the tick timing is owned by Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() { @Override
    public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }});

    /**
     * Copies the player position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() { @Override
    public final void run() {
            if (audioService == null) {
            } else if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the player has no position; the seek bar still receives -1 and the
                // label shows "0:00" instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        // The time label is looked up lazily because onStop does not keep it and
                        // the view may not be found until the layout is ready.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String text = TimeFormatter.formatTime(pos);
                        currentTimeView.setText(text);
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }};

	
	//Implementation of PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int index) {

        // Negative positions, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP brings back an existing episode screen above this one instead of stacking a
        // new one.
        Intent intent = new Intent(this, Podcast21691_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen reads the playlist from the manager's static slot, so it must be
        // stored before the activity starts.
        Podcast21691_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is deferred to AdManager, which runs the StartActivityRunnable after its
        // interstitial step.
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
	}
	
	
	//Implementation of PlaylistAdapter.ContextMenuListener
	@Override
	public final void showContextMenu(ContextMenu menu, int position) {

        // Builds the row menu: each entry's group id names the action and its item id is the row
        // position, which onContextItemSelected switches on. Positions outside the playlist get no
        // menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
	    AudioItem item = playlist.getItem(position);
		if (item != null) {
            menu.setHeaderTitle(item.title);
	    } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

        // Without a bound cache service only the share entry can be added.
        if (cacheService != null) {
            boolean isCurrentTrack = true;
            // This branch covers downloadable remote tracks not yet in the cache; local, cached or
            // non-downloadable tracks take the else branch below.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                if (canDownload) {
                    CacheItem.CacheState status = cacheService.getStatus(item.uri);
                    // Download entries appear only when the track is not already queued,
                    // downloading, downloaded or playing; download-and-play is also hidden while
                    // it is streaming.
                    boolean downloadable = status != CacheItem.CacheState.QUEUED
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING;
                    if (downloadable) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamStatus = cacheService.getStatus(item.uri);
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                if (streamStatus != CacheItem.CacheState.STREAMING
                    && streamStatus != CacheItem.CacheState.DOWNLOADING
                    && streamStatus != CacheItem.CacheState.DOWNLOADED
                    && streamStatus != CacheItem.CacheState.PLAYING) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // A row counts as the current track only when the service holds this playlist and
                // the row is that playlist's current index; that also guarantees audioService is
                // non-null in the checks below.
                boolean isActivePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isActivePlaylist || !playlist.isCurrentIndex(position)) {
                    isCurrentTrack = false;
                }
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isActivePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isActivePlaylist || !playlist.isCurrentIndex(position)) {
                    isCurrentTrack = false;
                }
                // This branch reads the state copied onto the playlist instead of asking the
                // service.
                AudioService.PlayerState playbackState = playlist.playerState;
                // Play is shown unless this exact row is already playing, so a paused current
                // track also offers Play.
                if (!isCurrentTrack || playbackState != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlayerState.Playing || playbackState == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the current track in any state except Stopped, including
                    // Preparing and Paused.
                    if (playbackState != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for tracks whose file is in the cache.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
	
	//Overriding MivorioActivity methods
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics identity: the title resource and the fixed "Podcast" type label the events
        // this screen reports.
        return getString(R.string.Podcast21691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array for MivorioActivity's navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is allowed only when the shared ParentChecker finds the parent reachable.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request 50 is the return from the system write-settings screen opened by
	 * requestWriteSettings. If permission was granted and a sound request is pending, the flow
	 * continues to the storage permission step; a refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {

        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        runWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
		super.onActivityResult(request, result, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Handles the player buttons; transport buttons act through the service, while prev and next
	 * fall back to moving the local cursor when the service is on another playlist.
	 */
	@Override
	public void onClick(View v) {

	    if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21691");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // When the service is playing another playlist, prev only moves this playlist's
                // cursor and redraws the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL advance moves the local cursor one step the way a next button press
                    // would.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // is read as OFF, so the first tap selects ONE_TRACK. setRepeatMode then updates
                // the service, playlist and preferences and shows the toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, text);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, text);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, text);
                        break;
                    default:
                        break;
                }
            }
        }
	}
	
	/**
	 * Dispatches row menu actions: the item id is the row position and the group id is the action
	 * added in showContextMenu. Any group handled here ends with true, even when its guards skip
	 * the action, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
		if (itemId != -1) {
	        int groupId = item.getGroupId();
	        switch (groupId) {
	        	// Sound types 1 to 3 first need system write-settings permission and then storage
	        	// permission; the type number becomes the permission request code so
	        	// onRequestPermissionsResult knows which sound to set.
	        	case 1:
	        		if (ringtoneEnabled) {
	        		    if (canWriteSettings()) {
	        		        runWithStoragePermission(1, itemId);
                        } else {
	        		        requestWriteSettings(1, itemId);
                        }
	        		    return true;
	        		}
	        		break;
	        	case 2:
	        		if (notificationEnabled) {
	                    if (canWriteSettings()) {
	                        runWithStoragePermission(2, itemId);
	                    } else {
	                        requestWriteSettings(2, itemId);
	                    }
	                    return true;
	        		}
	        		break;
	        	case 3:
	        		if (alarmEnabled) {
	                    if (canWriteSettings()) {
	                        runWithStoragePermission(3, itemId);
	                    } else {
	                        requestWriteSettings(3, itemId);
	                    }
	                    return true;
	        		}
	        		break;
                // Shares a text description of the chosen row; if describeTrack returns an empty
                // text, a "listening to" line with the app name is sent instead.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(
                                        R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // pendingItem is set before showDialog because the progress dialog's prepare step
                // reads it to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-and-play: the cache service receives a play PendingIntent to fire when
                // the file is ready. Live streams and non-downloadable tracks are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int intentId = RequestCodes.next();
                            // RequestCodes.next() gives this track its own PendingIntent, so a
                            // play intent built earlier for another track is not reused.
                            PendingIntent intent = buildPlayIntent(this, playlist, itemId, audioItem.title, intentId);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, intent);
                                } else {
                                    String action = "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD";
                                    Intent serviceIntent = new Intent(action, null,
                                        getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21691");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Download only: the same two routes as download-and-play, with autoplay false and
                // no play intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                String action = "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD";
                                Intent serviceIntent = new Intent(action, null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // without it the selection does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Stream and Play both go through playTrack, which resumes from the cache
                // service's saved position when one is stored.
                case 14:
                case 15:

                    playTrack(itemId);

	                getAnalyticsEventName();
	                getActivityTitleForAnalytics();
	                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21691");
	                break;
                // Pause and stop act only when the row is the service's current track on this
                // playlist; otherwise the selection still returns true without effect.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Rewind on the current track seeks the player to 0 and clears its saved position;
                // on any other row only the saved position in the cache service is reset to 0. The
                // rows are then redrawn so progress marks update.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        String url;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                url = playlist.getItemUri(itemId);
                                cacheService.setProgress(url, 0);
                            }
                            handled = true;
                        } else if (cacheService != null){
                            url = playlist.getItemUri(itemId);
                            cacheService.setProgress(url, 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service when available and otherwise sends a
                // DELETE intent with the track uri.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                String action = "com.mivorio.dev278432.app601131.AudioCache.action.DELETE";
                                Intent serviceIntent = new Intent(action, null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
	            default:
	            	return super.onContextItemSelected(item);
	        }
	        return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the launch extras, and then
	 * builds or requests the playlist depending on whether the manager is already working on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21691_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so item changes skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean favoritesChecked = false;
		// After recreation, favoritesChecked is true when the info dialog was showing or a fetch
		// was in flight, which switches the playlist load to a zero age limit below.
		if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            favoritesChecked = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                favoritesChecked = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the restored text back into the title view.
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file and a plain one is built synchronously from resource arrays. When it is
        // loading, the result will come through PlaylistManagerReceiver, so only the flags and the
        // spinner are restored.
        if (!Podcast21691_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21691_track_types, R.array.Podcast21691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist file older than one day is not loaded.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // When a track info dialog was open or being fetched before the restart, 0 is
                // passed instead of one day.
                if (showingTrackInfo || favoritesChecked) {
                    // A zero age limit is passed to requestPlaylistLoad in place of one day.
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // The cache key and owner class name given to the builder are the same ones
                // refreshPlaylist uses, so both routes describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast21691/podcast_playlist_601131_278432_21691";
                Playlist.PlaylistExpander builder = expander.addTracks(this
                    , R.array.Podcast21691_track_files
                    , R.array.Podcast21691_track_titles
                    , R.array.Podcast21691_track_descriptions
                    , R.array.Podcast21691_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21691_Episode";
                // A synchronously built playlist is shown at once; the service picks it up when
                // audioConnection connects.
                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast21691_track_types, R.array.Podcast21691_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner again if an expansion is still running from before
            // recreation.
            if (Podcast21691_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The default display can be null, in which case displayRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	
	/**
	 * Android creates each dialog once per id and caches it until removeDialog is called;
	 * onPrepareDialog fills in its content every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id)	{
			case DIALOG_TRACK_INFO:
	        	// The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
	        	// its child views.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	View view = trackInfoView;
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(view)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override
				public final void onClick(DialogInterface di, int which) {
							// Clearing the flag on OK or cancel keeps a recreated activity from
							// showing the dialog again.
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override
            			public final void onCancel(DialogInterface di) {
                			showingTrackInfo = false;
            			}})
					.create();
	 		case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog
				// creates a fresh one and onPrepareDialog starts a new fetch; with no task in
				// flight the cancel has no extra effect.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override
					public final void onCancel(DialogInterface di) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}});
				return progressDialog;
			default: 
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflates the podcast menu, then removes the items this screen does not use.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}
		
        // The refresh item is kept only for expandable playlists; if progress was requested before
        // the item existed, it is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again after the superclass's delayed ad step.
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
    }

    @Override
	protected void onDestroy() {
	    
	    // Stops a running info fetch so its callback does not try to show a dialog for a destroyed
	    // activity.
	    if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles options menu items; an item not handled here is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		switch (item.getItemId()) {
            // Opens the episode screen at the service's current index when the service holds this
            // playlist; otherwise a "no current track" toast is shown. Unlike a row tap, this
            // launch skips the interstitial step.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isActivePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast21691_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast21691_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
	        case R.id.preferences:
	        	startActivity(new Intent(this, PodcastPreferences.class));
	        	result = true;
	        	break;
	        // The list position is saved before refreshing so refreshList can scroll back to it
	        // when the new playlist arrives.
	        case R.id.refresh:
                saveListPosition();
	        	refreshPlaylist();

                getAnalyticsEventName();
	            getActivityTitleForAnalytics();
	            Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast21691");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
				result = true;
	            break;
	        // The repeat items pass no prompt, so no toast is shown for menu changes.
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
	            break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
	            break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
	            break;
	        // Prefers the service's now-playing text, unless it is the "no track" placeholder,
	        // followed by the current item's uri; without a playing track it describes the
	        // playlist's current item, and as a last resort it shares a "listening to" line with
	        // the app name.
	        case R.id.share: {
	            String text = "";
	            if (audioService != null && audioService.hasTrack()) {
	                String title = audioService.getNowPlayingText();
	                if (title != null && title.length() > 0) {
	                    if (!title.equals(getString(R.string.no_track))) {
	                        text = getString(R.string.listening_to, title);
                        }
                    }
	                AudioItem currentTrack = audioService.getCurrentItem();
	                if (currentTrack != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
	                    text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(
                        R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_TEXT, text);
            	startActivity(intent);
                result = true;
	            break;
	        }
	        case R.id.shuffle_mode_off: {
	            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	            break;
	        }
	        case R.id.shuffle_mode_on: {
	            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	            break;
	        }
	        // Stop sends the service's stop action if bound and counts as handled either way.
	        case R.id.stop: {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
                result = true;
	            break;
	        }
	        default:
	            break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
		return result;
	}
	
	/**
	 * Saves the scroll position and player state whenever the screen leaves the foreground.
	 */
	@Override 
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }
	
	/**
	 * Runs each time a dialog is shown, including after recreation, so it fills the info dialog
	 * from the saved fields or starts the fetch behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)	{
			case DIALOG_TRACK_INFO:
			    if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title is replaced by the "track has no title"
                        // string.
                        String text = trackTitle != null && trackTitle.length() > 0
                            ? trackTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) has a
                    // heading, a divider and a text; all three are shown only when the value is
                    // non-empty and set to GONE otherwise, so values from a previous track do not
                    // linger.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new description; scrolling before layout would have no content
                                // height to scroll into.
                                final Runnable scroller = new Runnable(){@Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }};
                                scrollView.post(scroller);
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch behind the progress dialog. Live streams read a stream status page
            // unless this uri is the last one that failed, in which case empty info is shown at
            // once; other tracks read tags from an asset or a URL.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(final StreamMetadata stats) {
                                    // A null result is handled like an error, which records the
                                    // uri as bad and shows empty info.
                                    if (stats == null) { onError(null); return; }
                                    showTrackInfo(audioItem, stats);
                                }
                                // Marking the uri bad means the next info request for this stream
                                // skips the network and shows empty info directly.
                                public final void onError(final String message) {
                                    // Remember the stream whose status page could not be read
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }};
                            ShoutcastInfoTask fetcher = new ShoutcastInfoTask(trackInfoListener);
                            // Stored as pendingTask so the progress dialog's cancel handler can
                            // stop it.
                            pendingTask = fetcher;
                            fetcher.execute(new String[] { audioItem.uri });
                        } else {
                            StreamMetadata trackInfo = StreamMetadata.empty();
                            showTrackInfo(audioItem, trackInfo);
                        }
                    } else {
                        pendingItem = audioItem;
                        MetadataCallback metadataListener = new MetadataCallback() {
                            @Override
                            public final void onMetadata(final TrackMetadata tags) {
                                if (tags == null) {
                                    onError(getString(R.string.unable_to_get_track_info));
                                    return;
                                }
                                // The tag values are copied into finals before posting so the
                                // runnable does not depend on the tags object.
                                final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                                // Clearing pendingItem first keeps onSaveInstanceState from
                                // storing an item whose fetch has already finished.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override
                                    public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // An empty or missing tag title falls back to the
                                            // playlist item's title.
                                            trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            // No stream status for non-live tracks, so that
                                            // section is hidden.
                                            trackShoutcast = "";
                                            trackDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }});
                                }
                            }
                            // Removes the progress dialog; a toast appears only when the message
                            // is non-empty.
                            public final void onError(final String message) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override
                                    public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (message != null && message.length() > 0) {
                                                Toast.makeText(Podcast21691.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        }});
                                }
                            }
                        };

                        // Asset tracks are opened inside the APK, prefixed with the playlist's
                        // asset folder when it is non-empty: folder "ep" and uri "a.mp3" open
                        // "ep/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask loadTask = new AssetTrackInfoTask(metadataListener);
                            pendingTask = loadTask;
                            try {
                                String trackAssetPath = audioItem.uri;
                                String folder = (playlist != null) ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackAssetPath = folder + "/" + trackAssetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the catch below.
                                AssetFileDescriptor descriptor = getAssets().openFd(trackAssetPath);
                                loadTask.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException exception) {
                                // On failure the pending state is cleared and a posted runnable
                                // removes the progress dialog and reports the error.
                                exception.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                Podcast21691.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }});
                                }
                            }
                        } else {
                            // Remote tracks have their tags read from the uri by UrlTrackInfoTask.
                            UrlTrackInfoTask loadTask = new UrlTrackInfoTask(metadataListener);
                            pendingTask = loadTask;
                            loadTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed after this prepare step finishes and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() { @Override
                        public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                    Podcast21691.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }});
                    }
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// "Go to current track" is visible under the same conditions onOptionsItemSelected checks:
		// the service holds this playlist and it has a current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isActivePlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            gotoCurrentItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	    // The request code is the sound type chosen in runWithStoragePermission (1 ringtone, 2
	    // notification, 3 alarm); denied or empty results do nothing.
	    switch (requestCode) {
	        case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Non-expandable playlists are built from resources and need no reload on restart.
        if (!playlistExpandable) {
            return;
        }
        AdManager.refreshOnRestart();
        PlaylistStatus status = Podcast21691_PlaylistManager.getStatus(this);
        // An expanded but unsaved playlist is expanded again. A saved one is reloaded from the
        // file, with the one-day age limit.
        if (status == PlaylistStatus.EXPANDED) {
            // refreshPlaylist starts a new expansion from the resource arrays and shows the
            // refresh spinner.
            refreshPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMs = DateUtils.DAY_IN_MILLIS; // Keep saved playlist for 24 hours
            requestPlaylistLoad(maxAgeMs);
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
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Marks that the activity is being recreated with a retained instance; onPause resets it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Stores everything onCreate needs to rebuild the info dialogs, the status text and the
		// refresh state.
		super.onSaveInstanceState(outState);
        // A pending item is saved so onCreate can see that a fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player and cache services, reloads the cache files when already bound, and
	 * registers the four receivers that onStop unregisters.
	 */
	@Override
    protected void onStart() {
		
		super.onStart();
		
		// The default play mode is reread each time in case the preferences screen changed it.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
	    // Guarded so a bind that is already requested but not yet connected is not requested
	    // again.
	    if (!serviceBound && !serviceBindRequested) {
		    serviceBindRequested = true;
		    String action = "com.mivorio.dev278432.app601131.audio.action.START";
	        Intent intent = new Intent(action, null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheBound && !cacheBindRequested) {
		    cacheBindRequested = true;
		    String action = "com.mivorio.dev278432.app601131.AudioCache.action.START";
		    Intent intent = new Intent(action, null,
                getApplicationContext(), AudioCacheService.class);
		    // Starting the cache service as well as binding keeps it running after onStop unbinds,
		    // since a started service stays alive until it is stopped.
		    startService(intent);
	        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    } else if (cacheBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast21691_cache.dat");
        }
	    // Each filter lists exactly the actions its receiver's onReceive compares against.
	    if (cacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	            broadcastManager.registerReceiver(cacheReceiver, filter);
	        }
	    }
	    if (audioServiceReceiver == null) {
	        IntentFilter stateFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
	        stateFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        stateFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
	        stateFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
	        stateFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
	        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
	        }
	    }
	    if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
	    }
	    if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
	        }
	    }
	}
					
	/**
	 * Saves an expandable playlist, stops the sync task, unbinds both services, and unregisters
	 * all receivers so no service event reaches a stopped screen.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// A save is skipped while the manager is already saving.
		if (playlistExpandable && !Podcast21691_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound){
	        unbindService(audioConnection);
	        serviceBound = false;
	        serviceBindRequested = false;
	    }

        // The adapter is detached from the cache before the cache service is unbound and nulled.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }
	    // The save request receives cacheService before it is set to null below; this call order
	    // is what lets the save see the bound service.
	    AudioCacheService.requestSave(this, cacheService);
	    if (cacheBound){
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheBindRequested = false;
	        cacheService = null;
	    }
	    if (cacheReceiver != null) {
	        broadcastManager.unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;
	    }
	    if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
	        broadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
	    }
		// Views are dropped so setStatusText and the seek updates look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshSpinning so the next menu build does not restart the spinner.
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int inverseSwatchColor) {
        // A swatch of -1 is ignored, keeping the previous toolbar colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
	}

    @Override
	protected void onUserLeaveHint() { }
	
	//Overridden Mivorio methods
    @Override
    protected void setContentView() {
        // All podcast screens share the audio_main layout.
        setContentView(R.layout.audio_main);
    }

	//Member methods & data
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
	 * Before Android M, write-settings permission is granted at install, so this returns true.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds "listening to" text of the form "Title (Artist, Album, Date) uri", using only the
     * fields that are non-empty. With title "Ep 1", artist "Host" and no album or date it gives
     * "Ep 1 (Host) uri"; with no title only the uri is used; a null item yields the format applied
     * to an empty string.
     */
    private String describeTrack(AudioItem item) {
	    String text = "";
	    if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validDate = date != null && date.length() > 0;
                if (validArtist || validAlbum || validDate) {
                    // The parentheses are added only when at least one of artist, album and date
                    // is present.
                    title = title + " (";
                    if (validArtist) {
                        title = title + artist;
                        if (validAlbum) {
                            title = title + ", " + album;
                        }
                        if (validDate) {
                            // The date string is parsed by DateParser and rendered as an
                            // abbreviated date in the device's locale.
                            String dateStr = DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title = title + ", " + dateStr;
                        }
                    } else if (validAlbum) {
                        title = title + album;
                        if (validDate) {
                            String dateStr = DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title = title + ", " + dateStr;
                        }
                    } else if (validDate) {
                        String dateStr = DateUtils.formatDateTime(this,
                            DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title = title + dateStr;
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The assembled text is always wrapped in the listening_to format string before returning.
        text = getString(R.string.listening_to, text);
	    return text;
    }

	/**
	 * Stores the sound type and track first, so the dialog callbacks and
	 * onRequestPermissionsResult know what to set. If storage permission is missing, it asks, with
	 * a rationale dialog when Android suggests one; if already granted, it sets the sound
	 * immediately and clears the pending request.
	 */
	private void runWithStoragePermission(int type, int trackIndex) {

	    pendingPermissionType = type;
	    pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast21691.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                            }}}
                    , new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }});
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Types other than 1 to 3 are ignored.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {

	    Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.LOAD", null,
            this, Podcast21691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21691_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

    /**
     * Clears the pending fetch and posts the dialog work to the main thread, since callers include
     * task callbacks.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata stats) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable dismissRunnable = new Runnable(){ @Override
            public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineBreak = System.getProperty("line.separator");
                    // With null or empty metadata only the item title is shown and the stream
                    // status section stays hidden.
                    if (stats != null && stats != StreamMetadata.empty()) {
                        int statusResId = R.string.metadata_status_offline;
                        String songTitle = stats.getSongTitle();
                        int currentListeners;
                        // A streamStatus of 0 reads as offline and any other value as online.
                        if (stats.streamStatus != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        currentListeners = stats.currentListeners;
                        int uniqueListeners = stats.uniqueListeners;
                        int peakListeners = stats.peakListeners;
                        int maxListeners = stats.maxListeners;
                        int bitRate = stats.bitrate;
                        // A non-empty song title is placed under the item title after two line
                        // breaks.
                        if (songTitle.length() > 0) {
                            trackTitle = audioItem.title + lineBreak + lineBreak + songTitle;
                        } else {
                            trackTitle = audioItem.title;
                        }
                        String onlineText = getString(statusResId);
                        // Listener, peak, maximum and bitrate figures are formatted by string
                        // resources and joined one per line under the online or offline status.
                        String currentListenersText = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, maxListeners);
                        String bitRateText = getString(R.string.metadata_bitrate, bitRate);
                        trackShoutcast = onlineText + lineBreak + currentListenersText + lineBreak
                            + peakListenersText + lineBreak + maxListenersText + lineBreak + bitRateText;
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    // Stream metadata carries no album, artist or year, so those sections are
                    // blanked and hidden.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // isNewBadHtml returns false when this uri was just recorded as a failure, so
                    // error results are labelled "Invalid".
                    String infoType = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", infoType);
                }};
            handler.post(dismissRunnable);
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the stored REPEAT_MODE preference,
     * then shows the prompt if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            if (prompt != null && prompt.length() > 0) {
                // The toast is created once with empty text and reused, so quick successive taps
                // replace its text.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(prompt);
                    toast.show();
                }
            }
        }
    }

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives.
	 */
	private void showConfirmDialog(String prompt,
	                               DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Returns false for a null uri or for the uri that last failed; with no recorded failure any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Carries the service's position and state onto a freshly loaded or expanded playlist object,
     * then hands that object to the service. A service playing some other playlist is left
     * untouched.
     */
    private void restoreServiceState(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the screen's current playlist, the
                // current track is located in the new object; when it matches, only the player
                // state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is playing, that item
                    // is looked up in the new playlist by equality and then by uri; for example an
                    // item at index 3 before a refresh that now sits at index 5 yields 5.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist receives the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the pending sound request, then asks the user to open the system write-settings
     * screen for this package; the return is handled in onActivityResult under request 50, and
     * declining clears the request.
     */
    private void requestWriteSettings(int type, int which) {

	    pendingPermissionType = type;
	    pendingTrackIndex = which;
	    String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }}}
            , new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
        }});
    }

    /**
     * The manager saves the playlist held in its static slot, so the slot is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {

        String action = "com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Podcast21691_PlaylistManager.class);
        String fileName = "Podcast21691_playlist.json";
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", fileName);
        Podcast21691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService after
     * checking that external storage is mounted, the index is valid, the track is not a live
     * stream and, for ringtones, that the device has a phone.
     */
    private void setAsSound(int which, int type) {

        boolean gotSD = "mounted".equals(Environment.getExternalStorageState());
        if (!gotSD) {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    audioItem = playlist.getItem(which);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager is treated as having a phone; only
                        // PHONE_TYPE_NONE blocks ringtones.
                        boolean hasPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and setAsSound only passes the three handled types.
     */
    private String soundTypeName(int type) {

        int resId;
	    switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {

	    // Returns "podcast_event".
	    return "Podcast".toLowerCase() + "_event";
    }

	private void refreshPlaylist() {

	    //Create an intent to start the expanding of the referenced playlist
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.action.EXPAND"
            , null, getApplicationContext(), Podcast21691_PlaylistManager.class);

        //Set up an expander builder with the required settings
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander gets no tracks here; the track resource array ids attached below travel in
        // the intent instead.
        expander.cacheKey = "Podcast21691/podcast_playlist_601131_278432_21691";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21691_Episode";
        Podcast21691_PlaylistManager.setCurrentPlaylist(expander.build());

        //Attach the playlist build data to the new intent
        int fileIdResId = R.array.Podcast21691_track_files;
        // The manager receives resource ids rather than track data, and SAVE_AFTER_EXPANDING has
        // it write the saved playlist file as well.
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", fileIdResId);
        int titleIdResId = R.array.Podcast21691_track_titles;
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", titleIdResId);
        int descriptionsResId = R.array.Podcast21691_track_descriptions;
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int trackTypesResId = R.array.Podcast21691_track_types;
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        String fileName = "Podcast21691_playlist.json";
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", fileName);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        //Start the expand operation
        startService(serviceIntent);
	    // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	    showRefreshProgress();
    }

    private void refreshList() {

        // Binds the current playlist to the list, restores the saved scroll position, and then may
        // start a launch-requested track.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist and attach the cache
        // tracker if bound.
        if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, playlist, cacheService,
                R.layout.podcast_list_row_podcast21691);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheTracker(cacheService);
                }
            }
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

        // A launch track index is used once, whether or not playback starts. It plays only while
        // the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start playback if there is no playback activity in progress
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    // A launch track index is played only when nothing is under way: the service
                    // is stopped, or paused on another playlist.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startFromBeginning) {
                    // Without a launch index or start request there is nothing to play.
                    return;
                }
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start playback if there is no playback activity in progress
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
	}

	private Playlist.ShuffleMode getShuffleMode() {

        // Every caller of this method gets SEQUENTIAL, the value mode starts with, and applies it
        // to newly built or loaded playlists.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

	private void saveListPosition() {

		// Stores the first fully visible row, the player state name and the current track index;
		// if no row is fully visible (for example an empty list) row 0 is stored.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int track = playlist.getCurrentIndex();
						editor.putInt("currentTrack", track);
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {

	    // True whenever the service holds this playlist, whether it is playing, paused or stopped.
	    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showRefreshProgress() {
	    // Without a menu item yet, the request is remembered in refreshSpinning and
	    // onCreateOptionsMenu replays it.
	    if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels any request still waiting for the menu item.
        refreshSpinning = false;
    }

    private void setStatusText(String text) {

	    // The text is stored even if the view is not found, so it can be saved and restored.
	    statusText = text;
	    if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int index) {

        // The playlist cursor is moved first so the service receives the intended current index
        // along with the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so without an adapter or a bound service no play
        // request is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction()
                , null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int savedPosition = cacheService.getProgress(item.uri);
                // A stored position of 0 or more is passed as SEEK_TO so playback resumes where it
                // left off.
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // If the service is not bound, it is bound using the same play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

	//Embedded classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Redraws rows on cache status changes, resynchronises when either of this screen's cache
         * files is loaded, and reports deletions and errors with toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The uri is looked up in this playlist, and the result is not used further.
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    // Only deletions of tracks in this playlist produce the toast.
                    if (index != -1) {
                        Toast.makeText(Podcast21691.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Only the shared cache file and this podcast's file trigger a resync; other files
                // loaded by the service are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21691_cache.dat"))) {
                    cacheSyncTask = new Podcast21691.PlaylistCacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Empty error messages are not shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast21691.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service holds this playlist, so another playlist's
         * events do not disturb this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    // The seek bar follows the position broadcast by the service, and the label
                    // shows it as formatted time.
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String text = TimeFormatter.formatTime(position);
                        currentTimeView.setText(text);
                    }
                }

            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title line through setStatusText, which also
                // stores them for recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Off the main thread, compares every track's cache entry with the files on disk and the
     * player's state, fixing pins and states in the cache service; it returns whether anything
     * changed so the UI thread can redraw once.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public PlaylistCacheSyncTask() { }

        @Override
        protected final Boolean doInBackground(Void... parms)
        {
            boolean changed = false;
            // Taken once into a local so the whole run uses the same service even if the field
            // changes while the loop runs.
            final AudioCacheService cacheService = Podcast21691.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Storage and network availability are read once per run and applied to every
                // track.
                boolean allowsCachedFiles = NetworkState.isStorageAvailable();
                boolean allowsQueuedDownload = NetworkState.canDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no track, so
                    // no row is treated as current.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop stops the
                    // loop between tracks.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem playlistTrack = playlist.getItem(index);
                        if (playlistTrack != null) {

                            String url = playlistTrack.uri;
                            boolean isCurrentTrack = playlistTrack.isSameTrack(currentTrack);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean isCached = false;
                                // An entry flagged as downloaded is unpinned when its file is gone
                                // or storage is unavailable; for example a file deleted outside
                                // the app loses its pin here.
                                if (cacheItem.downloaded) {
                                    if (allowsCachedFiles && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowsCachedFiles && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
                                        isCached = file.exists();
                                    }
                                    if (isCached) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are resumed when downloads are allowed,
                                // skipping live streams and non-downloadable tracks.
                                if (allowsQueuedDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
                                        cacheService.download(playlistTrack.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing depending on isStreaming, PAUSED when paused,
                            // otherwise unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(url,
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player connection only the on-disk checks run; playback states are
                    // left as they are.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem playlistTrack = playlist.getItem(index);
                        if (playlistTrack != null) {
                            String url = playlistTrack.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean isCached = false;
                                if (cacheItem.downloaded) {
                                    if (allowsCachedFiles && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
                                        isCached = file.exists();
                                    }
                                    if (!isCached) {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowsCachedFiles && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getCachedFilePath(cacheItem.fileName));
                                        isCached = file.exists();
                                    }
                                    if (isCached) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() { }
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the run finished normally and changed something.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the playlist manager: loaded or expanded playlists replace
     * the screen's playlist and are passed to the service, a failed load starts an expansion, and
     * expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service follows the new
                // playlist only when it has none or holds the playlist being replaced.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in its static current playlist slot.
                Playlist managerPlaylist = Podcast21691_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Repeat and shuffle are reset to OFF and the value from getShuffleMode on
                    // every delivered playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServiceState(playlist);
                    refreshList();
                    // The loaded playlist is written back through savePlaylist, which also sets
                    // the manager's slot to this same object.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a fresh expansion from the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Podcast21691_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServiceState(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.Podcast21691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion errors stop the spinner; load and save errors cause
                            // no visible change here.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }
}
