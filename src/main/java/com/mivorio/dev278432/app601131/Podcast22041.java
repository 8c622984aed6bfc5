/*
 * Drives a podcast episode list. It gets the playlist in one of two ways: it builds it straight
 * from resource arrays, or it asks Podcast22041_PlaylistManager to load or expand it. Each
 * delivered list is installed through syncPlaylistWithService and updateAdapter. Taps and
 * context-menu choices become AudioService intents, AudioCacheService calls or SetRingtoneService
 * requests. The fields playlist, audioService and audioCacheService are shared by every path and
 * may stay null until the service connections and broadcasts arrive. A launch request in
 * autoPlayTrack waits until a playlist and the bound service both exist, and CacheStatusTask keeps
 * each item's cache state in step with disk and playback.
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
import android.support.v7.app.AlertDialog;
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
import java.util.Date;

/**
 * Lists one podcast playlist. It is bound to AudioService and AudioCacheService from onStart to
 * onStop and follows local broadcasts from those services, the ringtone service and the playlist
 * manager. The list itself uses PlaylistAdapter.
 */
public class Podcast22041 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Preference key under which setRepeatMode stores the RepeatMode constant name. It is written
     * to the preferences file opened by name, not to this activity's own preferences.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Gates the Download and Download-and-Play entries in showContextMenu. Being static, one value
     * is shared by every instance of this activity.
     */
    private static boolean showDownloadOptions = true;

    protected RecyclerView recyclerView;
    private CacheSource cacheSource;
    protected LinearLayoutManager layoutManager;
    /**
     * The list being shown. It is replaced wholesale when the playlist manager reports LOADED or
     * EXPANDED. It is also replaced by the service's own instance when the bound AudioService
     * already holds the same playlist, so both sides then share one object and its current index.
     */
    private Playlist playlist;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it from the
     * trackInfo fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state. showTrackInfo fills these fields and sets showingTrackInfo, and the
     * dialog's OK and cancel listeners clear the flag. All of them are saved in
     * onSaveInstanceState and restored in onCreate, so a recreated dialog can be refilled with the
     * same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata fetch is running or about to start from dialog 3. It is saved as a
     * Parcelable. When onCreate finds it restored, it sets getInfoWhenReady, which changes the age
     * limit passed to loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, if any. The progress dialog's cancel listener and onDestroy cancel it;
     * the task callbacks and showTrackInfo set it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a stream uri by isNewHtml. Volatile, so a write is visible to any thread that
     * reads it; it is kept across recreation through the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Whether the options menu keeps the Refresh item; it is set when the playlist needs
     * expansion.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshProgress runs before the menu exists, so onCreateOptionsMenu can start
     * the progress once refreshMenuItem is known. Saved under the key
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    private MenuItem refreshMenuItem;
    /**
     * True when the track types call for expansion through the playlist manager. It selects the
     * load path in onCreate and gates both the status check in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once the playlist and the bound service both exist.
     * onServiceConnected or updateAdapter consumes it and clears it.
     */
    private boolean startPlaybackPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up lazily by setStatusText. onStop and playTrack set it to null so the next lookup
     * finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Updated by progressUpdater and by POSITION_CHANGED broadcasts; both skip the update while it
     * is null, and onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text passed to setStatusText. It is kept even when the view is missing, so
     * onSaveInstanceState can store it.
     */
    private String statusText;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and the share
     * paths use it to get the app name for their fallback text.
     */
    int themeId = -1;
    private int toolbarColor;

    /**
     * Ringtone request carried across the settings screen and the permission dialogs: code 1 is
     * ringtone, 2 notification and 3 alarm, with the track index beside it. -1 in either field
     * means nothing is pending, and every completion or refusal path resets both.
     */
    private int pendingRequestCode= -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Reused by setRepeatMode, so repeated taps replace the text of one toast instead of queuing
     * new ones.
     */
    private Toast toast = null;
    private int unsetValueA = 0xdfffffff;
    private int unsetValueB = 0xdfffffff;
    /**
     * serviceBinding keeps onStart from issuing a second bindService while one is outstanding.
     * serviceBound is set by onServiceConnected and cleared on disconnect or unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * cacheStarted does for AudioCacheService what serviceBinding does for AudioService; onStop
     * clears both cache flags after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * At most one status task is referenced at a time; each start cancels the previous task before
     * replacing it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * These flags gate the ringtone, notification, alarm and share context actions, groups 1 to 4.
     * allowShare also decides whether showContextMenu adds Share, and showShareMenu decides
     * whether the options menu keeps its Share item.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    /**
     * Toggled by blinkTimer each time it applies visibility to the time view.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread. Dialog and view work coming from task callbacks goes through it for that
     * reason.
     */
    private final Handler handler = new Handler();

    /**
     * Set by the service connections. audioCacheService is cleared in onStop after unbinding, and
     * audioService in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only while registered with localBroadcastManager. onStart
     * registers each one that is null, and onStop unregisters and clears it, so a repeated onStart
     * never registers twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is played once the service and the playlist are both present, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect, a service with no playlist is given this
     * one. A service already holding the same playlist keeps its instance, which this activity and
     * the adapter adopt, and a service playing some other playlist is left untouched. The cache
     * status task is then restarted and any pending start request is played.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. The playlist work below runs only
            // when that reference yields a service and a playlist already exists.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A null or empty service playlist counts as free, so this list takes its place.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(p)) {
                    // Adopting the service's instance makes index changes from either side visible
                    // to both, and the adapter is pointed at the same object.
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Cancel before replacing, so a task started by the cache connection or by a
                // LOADED broadcast does not run alongside this one.
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // autoPlayTrack takes priority over startPlaybackPending. Both are cleared after
                // one attempt, so a later reconnection does not start playback again. Unlike
                // updateAdapter, this path plays without first checking whether the service is
                // already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Refresh the options menu now that the service is bound
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect, the shared cache file is merged in and
     * this activity's own cache file is made current. The adapter then reads cache state from the
     * service, and the status task is restarted to reconcile every item.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The same two file names appear in onStart's rebound branch and in the LOADED check
            // of AudioCacheServiceReceiver, and they must stay in step with each other.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22041_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(audioCacheService);
            }
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        // The adapter stops reading cache state from the lost service.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }
        }
    };

    /**
     * Each tick applies the current blinkOn value to the time view and then flips it, so the view
     * alternates between visible and invisible. Starting from false, the first tick hides it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }

        }
    });

    /**
     * Shows the service position on the seek bar and as text, using 0:00 when the service reports
     * -1 for no position. It reposts itself every 1000 ms only while the service is playing, so
     * the loop ends on the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercases the joined text, giving podcast_event.
     */
    private static String getEventCategory() {
        return ("Podcast" + "_event").toLowerCase();
    }

    /**
     * Starts a playlist expansion. A playlist with no tracks, carrying this screen's cache key,
     * modes and owner class, is registered as the manager's current playlist before the service
     * starts. The EXPAND intent then names the four resource arrays that hold the tracks and asks
     * for the result to be saved to the JSON file. PLAYLIST_EXPANDED, or an ERROR carrying
     * ERROR_EXPANDING, hides the progress shown here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22041_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same cache key as the playlist built directly in onCreate, so the expanded and the
        // directly built playlists carry one key.
        expander.cacheKey = "Podcast22041/podcast_playlist_601131_278432_22041";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22041_Episode";
        Playlist pl = expander.build();
        Podcast22041_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22041_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22041_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22041_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22041_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22041_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist. The first call creates the adapter, passing the cache service
     * even when it is still null; later calls swap in the new list and reattach the cache service.
     * The saved top position is then restored, and a pending start request is carried out if the
     * list and the service both exist.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22041);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheTracker(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Position written by savePreferences, or 0 (the top) when nothing was saved.
            int firstVisible = prefs.getInt("listIndex", 0);
            // Show the same item at the top that was previously at the top
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Example: AutoPlayTrack 4 with the service paused on another playlist plays track 4. With
        // the service playing another playlist, neither condition holds and track 4 is not
        // started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Pending auto-play starts only when the service is stopped, or is paused
                // on a different playlist. A track already playing from this playlist is not
                // restarted. The pending flags are cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                startPlaybackPending = false;
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen. The
     * previous and next buttons and AudioServiceReceiver use it to decide whether the service or
     * the local list handles an event.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22041_activity_title);
    }

    /**
     * Stores the text first, so it survives to onSaveInstanceState even if the title view cannot
     * be found yet.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The grant is read back through canWriteSettings rather than from resultCode. On
     * success the stored ringtone request moves on to the storage-permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean writeSettingsRequest = false;
        switch (requestCode) {
            case 50:
                // Return from "Write Settings" permission activity
                writeSettingsRequest = true;
                break;
        }
        if (writeSettingsRequest) {
            if (canWriteSettings()) {
                // "Write Settings" permission was granted
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Settings permission request was turned down
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play, pause and stop need a connected service and send it the
     * matching action intent. Previous and next go to the service only while it plays this
     * playlist; otherwise they just move this list's current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // PLAY button
            if (audioService != null) {
                // Play hands this list to the service first, so the index sent below refers to it
                // even if the service held another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22041");
            }
        } else if (viewId == R.id.pause) {
            // PAUSE button
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            // STOP button
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // PREVIOUS button
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Moving the local index only changes which row is marked current; nothing is
                // played.
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // NEXT button
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // SHUFFLE button
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // REPEAT button
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, whichever of them exist, stores
     * its name under REPEAT_MODE, and shows the message if one is given. The options menu passes
     * null, so its changes are silent; the repeat button passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles context-menu choices built by showContextMenu: the group id selects the action and
     * the item id carries the row position. Every group reached here returns true, even when a
     * gated action is switched off or the item cannot be found. Only an item id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem currentItem) {
        int index = currentItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(currentItem);
        }
        int group = currentItem.getGroupId();
        switch (group) {
            // Groups 1 to 3 pass their own number on as the request code, which later maps to
            // ringtone, notification or alarm. Write-settings access is checked first, and storage
            // permission follows in handleStoragePermission.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            // Builds a plain-text ACTION_SEND for the item. A missing playlist or item shows an
            // error toast instead, and the choice still counts as handled.
            case 4:
                if (allowShare) {
                    int errorResId = 0;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String listeningToText = getListeningToText(item);
                            if (listeningToText.length() == 0) {
                                String themeName = AppUtils.getAppName(this, themeId);
                                listeningToText = getString(R.string.listening_to, themeName);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    } else if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Remembers the item and shows progress dialog 3; the onPrepareDialog step for that
            // dialog starts the actual metadata fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Live streams and items that cannot be downloaded are skipped. The PendingIntent
            // targets AudioService's PLAY action for this row and gets a fresh request code, so it
            // does not replace an earlier PendingIntent with an equal intent. A bound cache
            // service is called directly; otherwise the same request travels as a DOWNLOAD intent
            // with AUTOPLAY extras, which also starts the service.
            case 11: // Download and Play
                // Download audio item and play it when the download completes
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int alarmCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayIntent(this, playlist, index, item.title, alarmCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22041");
                    }
                }
                break;
            // The same filters as Download and Play, but with AUTOPLAY false and no PendingIntent.
            case 12: // Download
                // Download audio item, but do NOT play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            // Cache service not bound yet
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Possible only while the cache service is bound; otherwise nothing happens.
            case 13: // Cancel download
                // Cancel audio item download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both entries go through playTrack, which also seeks to any position the cache
            // service saved for the item.
            case 14: // Stream
            case 15: // Play
                // Start playing audio item (don't download to local file)
                playTrack(index);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22041");
                break;
            // Acts only on the row that is the service's current track in this playlist; other
            // rows are ignored.
            case 16: // Pause
                // Pause current audio item playback
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isPlayingThisPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                // Stop current audio item playback
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isPlayingThisPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track of this playlist, the service seeks to 0 and the saved cache
            // position is reset. For any other row only the saved position is reset, which needs
            // the cache service. The list redraws when either one happened.
            case 18: // Rewind
                // Seek to start of audio item
                if (audioService != null && playlist != null) {
                    boolean needsRedraw = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(index);
                            audioCacheService.setProgress(uri, 0);
                        }
                        needsRedraw = true;
                    } else {
                        if (audioCacheService != null) {
                            // Not playing this track, but reset its saved position in the cache
                            String uri = playlist.getItemUri(index);
                            audioCacheService.setProgress(uri, 0);
                            needsRedraw = true;
                        }
                    }
                    if (needsRedraw) {
                        // Force list view to update
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Works bound or unbound: the fallback DELETE intent starts the cache service with the
            // item uri.
            case 19: // Delete
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            // Cache service not bound yet
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(currentItem);
        }
        return true;
    }

    /**
     * Builds the share text for an item. Example: title T, artist A, album B and a year give "T
     * (A, B, <date>) uri"; with no artist, "T (B, <date>) uri"; with only a year, "T (<date>)
     * uri"; with no title, just the uri. The result always goes through the listening_to format
     * string, a null item included.
     */
    private String getListeningToText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }
                    title += ")";
                }
                // One space separates the title part from the uri.
                listeningToText = title.length() > 0 ? title + " " : title;
                listeningToText += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Builds the PendingIntent that later asks AudioService to play one track of this playlist. It
     * carries the index, player type 2, the playlist id when a playlist is given, the manager's
     * action prefix and any non-empty title. A second PendingIntent, which starts the manager's
     * load of the saved JSON file, rides along as PLAYLIST_LOAD_INTENT. Callers choose alarmCode,
     * and distinct codes keep separate PendingIntents from replacing each other.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int alarmCode) {
        Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                context, AudioService.class);
        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            String playlistId = playlist.id;
            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlistId);
        }
        String prefix = Podcast22041_PlaylistManager.getActionPrefix();
        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }

        // Pending intent that reloads the playlist
        Intent loadIntent = Podcast22041_PlaylistManager.createLoadIntent(context, "Podcast22041_playlist.json");
        // The nested load intent always takes a fresh request code from RequestCodes.next().
        PendingIntent alarmIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", alarmIntent);

        return PendingIntent.getService(context, alarmCode, downloadIntent, 0);
    }

    /**
     * Sets up the list, restores saved state, then gets the playlist by one of three routes. It
     * waits for a manager that is already loading or expanding, starts a load for an expandable
     * playlist, or builds a purely local playlist at once. Service binding happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22041_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppNameResId(this);
        }

        // Set when a metadata fetch was in progress before recreation.
        boolean getInfoWhenReady = false;

        // Restore settings
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                getInfoWhenReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we were started by an intent
        Intent it = getIntent();
        // Read only on a fresh start, so recreating the screen after rotation does not replay the
        // launch request.
        if (it != null && savedInstanceState == null) {
            autoPlayTrack = it.getIntExtra("AutoPlayTrack", -1);
            it.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // A running load or expansion will report through PlaylistManagerReceiver, so no second
        // one is started here.
        if (!Podcast22041_PlaylistManager.isLoadingOrExpanding(this)) {
            // Does this playlist contain tracks that must be expanded?
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Podcast22041_track_types,
                            R.array.Podcast22041_track_files);
            if (playlistIsExpandable) {
                // Enable Refresh in the action bar
                needRefreshAction = true;

                // Start loading the playlist. A saved version less than a day old is used.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || getInfoWhenReady) {
                    // Track info is shown or pending; don't reload the playlist
                    maxAgeMillis = 0;
                }
                // The playlist reaches the screen later, either through PLAYLIST_LOADED or through
                // PLAYLIST_NOT_LOADED followed by an expansion.
                loadPlaylist(maxAgeMillis);
            } else {
                // Only local sources: build the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast22041/podcast_playlist_601131_278432_22041";
                expander = expander.addTracks(this,
                        R.array.Podcast22041_track_files,
                        R.array.Podcast22041_track_titles,
                        R.array.Podcast22041_track_descriptions,
                        R.array.Podcast22041_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22041_Episode";
                // Built synchronously, so updateAdapter can show it right away. The service is not
                // bound before onStart, so any pending start request waits for onServiceConnected.
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // On recreation these flags come from the saved bundle instead.
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Podcast22041_track_types,
                                R.array.Podcast22041_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Podcast22041_PlaylistManager.isExpanding(this)) {
                // Shows the progress again for an expansion that is still running; if the menu
                // does not exist yet, it is deferred.
                showRefreshProgress();
            }
        }

        // Volume keys will control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded once, when the activity is created.
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info and keeps its content view in
     * trackInfoView for onPrepareDialog; closing it either way clears showingTrackInfo so it is
     * not restored after recreation. Dialog 3 is an indeterminate progress dialog shown while
     * metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        ProgressDialog progressDialog;

        switch (id) {
            case 2: // Track Info
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null /* view root */);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Getting Track Info
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the item and removes the dialog, so
                // the next showDialog(3) builds it again. When no task is running, the cancel
                // changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when shown. Refresh is kept only when the playlist needs
     * expansion, and its menu item is remembered so showRefreshProgress can expand it. Progress
     * that was deferred before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove Share menu item from Options Menu
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Playlist must be expanded. Show Refresh Action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any running fetch so its callback does not touch the destroyed screen, and drops the
     * item and service references.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Unhandled items, including repeat choices made without a playlist, fall through to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // Share prefers the service's now-playing text, ignoring it when empty or equal to
                // the no_track string, and appends the track uri. Without a loaded track it uses
                // this list's current item, and if both give nothing the app name fills the text.
                if (audioService != null && audioService.hasTrack()) {
                    // Playing a track. Get current track title and its Uri
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningToText = getListeningToText(audioItem);
                }

                if (listeningToText.length() == 0) {
                    String themeName = AppUtils.getAppName(this, themeId);
                    listeningToText = getString(R.string.listening_to, themeName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            // Opens the episode screen for the current track only when the service plays this
            // playlist. The playlist is registered with the manager before the start, and
            // CLEAR_TOP reuses an existing episode screen.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast22041_Episode.class);
                        // Reuse the detail activity if it is already in the stack
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast22041_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                // Run "Preferences" activity to define Podcast Settings
                Intent intent;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Stores the scroll position and current track first, so updateAdapter can restore
                // the position once the expanded list arrives.
                savePreferences();

                refreshPlaylist();

                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22041");

                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the list position on every pause, so updateAdapter can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, and that is stored as 0.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // Save settings
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the dialogs each time they are shown. In dialog 2, each section after the title
     * appears only when its text is non-empty; otherwise its heading, divider and text are all
     * hidden. Dialog 3 starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        ScrollView scrollView;
        TextView title;
        TextView content;
        View heading;
        View line;
        AudioItem audioItem;

        switch (id) {
            case 2: // Track Info
                // Filled only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            title.setText(getString(R.string.track_has_no_title));
                        } else {
                            title.setText(trackInfoTitle);
                        }
                    }

                    // The artist, album, year, Shoutcast and description blocks below all follow
                    // this same pattern.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the new text has
                            // a height to scroll within.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata fetch for pendingTrackItem. A live stream with a new uri goes to
            // ShoutcastInfoTask; a live stream whose uri equals lastBad7Html gets basic info only; an
            // asset gets AssetTrackInfoTask on its file descriptor; any other item gets UrlTrackInfoTask.
            // Each path returns once the task starts, and the result reaches showTrackInfo.
            case 3: // Getting Info
                audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams never use the asset or url tasks.
                    if (audioItem.type.isLiveStream()) {
                        // Get info for a live stream
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            final AudioItem finalItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                public void onTrackInfoPreExecute() {
                                }

                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    metadataTask = null;
                                    showTrackInfo(finalItem, info);
                                }

                                public void onTrackInfoCancelled() {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            metadataTask = task;
                            task.execute(audioItem.uri);
                            return;
                        }
                        // Show basic info and stop here
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;
                    final AudioItem finalItem = audioItem;
                    // For non-stream items the metadata result is not read: showTrackInfo receives
                    // StreamMetadata.empty() and shows the item's own title and description.
                    MetadataCallback callback = new MetadataCallback() {

                        public void onTrackInfoPreExecute() {
                        }

                        @Override
                        public void onMetadata(TrackMetadata info) {
                            metadataTask = null;
                            showTrackInfo(finalItem, StreamMetadata.empty());
                        }

                        public void onTrackInfoCancelled() {
                            metadataTask = null;
                            pendingTrackItem = null;
                        }
                    };
                    if (audioItem.isAsset()) {
                        // Get some info from an asset (local file)
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;
                        String fileName = audioItem.uri;
                        try {
                            AssetFileDescriptor fd = null;
                            // Example: asset folder f and uri x.mp3 open f/x.mp3; an empty or
                            // absent folder opens x.mp3.
                            String folder = (playlist != null) ? playlist.assetFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Assets are organized into a subfolder
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing or stored compressed.
                            fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The fallback runs on a later message rather than inside this
                                // prepare call.
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Could not read asset; show basic info
                                        showTrackInfo(finalItem, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    // Get some info from a stream
                    UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                    metadataTask = task;
                    task.execute(audioItem.uri);
                    return;
                } else {
                    // With no item, the progress dialog is removed on a later message after this
                    // prepare call returns, and the failure is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory("Podcast",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Go to current track is visible only while the service plays this playlist and the list has a
     * current index. The supportInvalidateOptionsMenu calls elsewhere rerun this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enable = false;
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentIndex != -1) {
                    enable = true;
                }
            }
            menuItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleStoragePermission. A denial, or an empty result array
     * as an interrupted request gives, does nothing. The stored request is cleared for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the stored index, since the callback carries only the request code.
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * backing out clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        // onActivityResult() handles the result
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(description, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setMessage(description)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create();
        alertDialog.show();
    }

    /**
     * Only for expandable playlists. An EXPANDED status triggers a new expansion, and SAVED
     * reloads the file if it is younger than one day. Other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Podcast22041_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as the age
     * limit. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver start a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.action.LOAD", null, this,
                Podcast22041_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22041_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set when the system asks for retained state during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the reads in onCreate. The dialog scroll offset is read from the
     * live view only while the dialog is showing; otherwise no offset is stored and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with START and player type 2. AudioCacheService is both started and
     * bound, so it keeps running after onStop unbinds it. When the cache service is still bound,
     * its cache files are reloaded instead. The four receivers are registered here and removed in
     * onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the Default Play Mode preference
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect with AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect with AudioCacheService
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22041_cache.dat");
            }
        }

        // Register for AudioCacheService intents
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Register for AudioService intents
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for SetRingtoneService intents
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for Playlist Manager intents
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in a fixed order. It saves the playlist unless the manager is already saving
     * or expanding, cancels the status task and unbinds AudioService. It detaches the adapter from
     * the cache service before that reference is cleared, requests a cache save and unbinds the
     * cache service. Finally it unregisters the receivers, drops view references and hides the
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable &&
                !Podcast22041_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache status task
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Disconnect from AudioService
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }

        // Disconnect from AudioCacheService
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregister from AudioCacheService intents
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister from AudioService intents
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from SetRingtoneService intents
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister from Playlist Manager intents
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int toolbarColor) {
        if (textColor != -1) {
            this.toolbarColor = textColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Set the main view layout for this activity
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Opens the episode screen for the tapped row once any interstitial ad has finished; negative
     * positions are ignored. The playlist is registered as the manager's current playlist before
     * the launch.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast22041_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast22041_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    /**
     * Expanding the refresh item's action view shows the progress. refreshProgressShown tracks
     * only a deferred request, so it is cleared once the progress is shown.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            // Menu has not yet been created.
            // The progress starts when onCreateOptionsMenu() runs.
            refreshProgressShown = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Registers this list as the manager's current playlist, then asks the manager to save it
     * under the JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.action.SAVE", null, this, Podcast22041_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22041_playlist.json");
        Podcast22041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A service playlist that neither matches this screen's list nor is the same playlist as
        // newPlaylist is left in place. For a list that does not match, the service's current
        // index is kept if it still points at the service's current item; otherwise that item is
        // looked up in newPlaylist, first as an item and then by uri. Example: the service index
        // is -1 and its item's uri sits at position 4 of newPlaylist, so index 4 is set. With no
        // service list, newPlaylist is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied whenever the service held a list, before
                // the handover.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reconciles every playlist item's cache entry with the files on disk and with what the
     * service is playing, and returns whether the list must redraw. doInBackground reads the
     * activity's playlist and service fields from the background thread. onStop cancels the task,
     * and the loops stop at the next item once cancelled. A new task is started on each service
     * connection and on each cache-file LOADED broadcast, cancelling and replacing the stored
     * reference.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needsRedraw = false;
            // Read once into a local, so onStop clearing the field mid-run does not change the
            // object used below.
            final AudioCacheService audioCacheService = Podcast22041.this.audioCacheService;

            // Brings the cache state of every playlist item up to date
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    // We have a playlist, but no AudioCacheService
                } else {
                    // We don't have a playlist yet to update
                }
                return new Boolean(needsRedraw);
            }

            // File existence is checked only when storage is available; the second flag allows
            // queued downloads to start.
            boolean connected = NetworkState.isStorageAvailable();
            boolean online = NetworkState.canDownload();

            if (audioService != null) {
                // We are connected to the AudioService
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Outside this playlist, current is AudioItem.empty(), and the isSameTrack checks
                // below compare against that.
                AudioItem current = isPlayingThisPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int numItems = playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.isSameTrack(current);
                    if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        // An item flagged downloaded loses its pin when its file cannot be
                        // confirmed. An item in DOWNLOADED state drops to NONE if the file is gone
                        // and is pinned if the file exists.
                        if (cacheItem.downloaded) {
                            // Drop the offline flag if the downloaded file is missing
                            File f = null;
                            // Starting from true means a missing or empty file name counts as a
                            // missing file.
                            boolean fileMissing = true;
                            if (connected && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                f = new File(filePath);
                                fileMissing = !f.exists();
                            }
                            if (fileMissing) {
                                audioCacheService.setPinned(uri, false);
                                needsRedraw = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Check that a file marked as downloaded still exists
                            File f = null;
                            boolean fileMissing = true;
                            if (connected && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                f = new File(filePath);
                                fileMissing = !f.exists();
                            }
                            if (fileMissing) {
                                // File has been deleted
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                audioCacheService.setStatus(uri, newState);
                            } else {
                                audioCacheService.setPinned(uri, true);
                            }
                            needsRedraw = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are restarted only while downloading is possible, and
                        // only for downloadable items that are not live streams.
                        if (online &&
                                state == CacheItem.CacheState.QUEUED) {
                            // Start downloads that were queued
                            if (item.isDownloadable() &&
                                    !item.type.isLiveStream()) {
                                audioCacheService.download(item.uri, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING state left on any item other than the
                            // service's current one becomes STOPPED.
                            if (!isPlayingThisPlaylist || !isCurrent) {
                                CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                                audioCacheService.setStatus(uri, newState);
                                needsRedraw = true;
                            }
                        }
                    }
                    // The current item's state mirrors the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused. In any other service state the item is left as
                    // it is and the loop moves on.
                    if (isPlayingThisPlaylist && isCurrent) {
                        CacheItem.CacheState newState = null;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        audioCacheService.setStatus(uri, newState);
                        needsRedraw = true;
                    }
                }
            } else {
                // We aren't connected to the AudioService
                int numItems = playlist.size();
                // Without the service only the file checks run; play states are not touched.
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // Drop the offline flag if the downloaded file is missing
                            File f = null;
                            boolean fileMissing = true;
                            if (connected && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                f = new File(filePath);
                                fileMissing = !f.exists();
                            }
                            if (fileMissing) {
                                audioCacheService.setPinned(uri, false);
                                needsRedraw = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Check that a file marked as downloaded still exists
                            File f = null;
                            boolean fileMissing = true;
                            if (connected && audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                f = new File(filePath);
                                fileMissing = !f.exists();
                            }
                            if (fileMissing) {
                                // File has been deleted
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                audioCacheService.setStatus(uri, newState);
                            } else {
                                audioCacheService.setPinned(uri, true);
                            }
                            needsRedraw = true;
                        }
                    }
                }
            }
            return new Boolean(needsRedraw);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the whole list once if any item changed. A cancelled
         * task does not redraw.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean needsRedraw = result.booleanValue();
            if (!isCancelled() && needsRedraw && recyclerView != null) {
                // Redraw the list if any item changed its cache state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears metadataTask and pendingTrackItem before posting, so a rotation saved after this
     * point does not restart the fetch. All view and dialog work is posted to the handler, which
     * may be called from a task callback. The shared StreamMetadata.empty() instance is compared by
     * identity and means "no metadata".
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        metadataTask = null;
        pendingTrackItem = null;
        final StreamMetadata trackInfo;
        if (info != null && info != StreamMetadata.empty()) {
            trackInfo = info;
        } else {
            trackInfo = StreamMetadata.empty();
        }
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if (trackInfo != StreamMetadata.empty()) {
                        // We have meta info to show
                        String separator = System.getProperty("line.separator");
                        // Example: item title S and song title G give S, two line breaks, then G;
                        // an empty song title leaves just S.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title
                                + separator + separator + trackInfo.getSongTitle()
                                : item.title;
                        // A nonzero streamStatus counts as online. The Shoutcast block lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String status = trackInfo.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + separator
                                + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs only after every field is set, because onPrepareDialog reads
                    // them during this call.
                    showDialog(2);

                    String trackInfoQuality;
                    if (isNewHtml(item.uri)) {
                        trackInfoQuality = "Valid 7.html";
                    } else {
                        trackInfoQuality = "Invalid 7.html";
                    }
                    Analytics.trackEasyEventWithCategory("Podcast",
                            "Show Track Info", trackInfoQuality);
                }
            });
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastBad7Html, including every non-null
     * uri while lastBad7Html is null. A null uri always gives false. onPrepareDialog uses this to
     * choose between the ShoutcastInfoTask fetch and the basic info, and showTrackInfo uses it to choose
     * the analytics label.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null && !uri.equals(lastBad7Html)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the index current in this list. When the adapter yields an item and the service is
     * connected, it hands the list to the service and sends PLAY for that index. A saved position
     * of 0 or more from the cache service goes along as SEEK_TO, so playback resumes where it
     * stopped. Without a service only the index moves, and when not bound it also binds with the
     * play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", savedPosition);
                }
            }
            startService(playIntent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has a phone radio. Each failure
     * shows a toast and stops. The work goes to SetRingtoneService with the item, the asset folder
     * and the type, and its result arrives on SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // With no TelephonyManager, the device is treated as having a phone radio.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean isMobileNetwork = true;

        if (telephony != null) {
            // A device without a phone radio cannot take calls
            int phoneType = telephony.getPhoneType();
            isMobileNetwork = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        // The literal 1 equals RingtoneManager.TYPE_RINGTONE, so only ringtones need a radio;
        // notification and alarm sounds do not.
        if (!isMobileNetwork && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Let a service set the sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId =  R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Below API level M, write-settings access is granted at install time, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The second permission step. It stores the request first. Without storage permission it
     * either explains first, where OK requests it with the stored code and Cancel clears it, or
     * requests directly, and the answer goes to onRequestPermissionsResult. With the permission
     * already held, the code maps to a sound type at once and the stored request is cleared; codes
     * other than 1 to 3 do nothing.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // onRequestPermissionsResult() handles the result
                                ActivityCompat.requestPermissions(Podcast22041.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(description, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the per-row menu. Each entry's group id names the action handled in
     * onContextItemSelected, and its item id is the row. While the cache service is unbound, only
     * Share is added. The first branch covers remote downloadable items not yet cached; the second
     * covers local, cached or non-downloadable ones and reads the playlist's player state instead
     * of asking the service.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (audioItem != null && audioItem.isDownloadable() &&
                    !audioItem.isLocalFile() &&
                    !audioCacheService.isCached(audioItem.uri)) {
                // Example states: QUEUED offers Stream but no download entries; STREAMING offers
                // Download only; DOWNLOADING offers Cancel download and neither the download
                // entries nor Stream.
                if (showDownloadOptions) {
                    // Offer downloading if the item is not already queued or cached
                    String uri = audioItem.uri;
                    boolean downloadable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                        if (cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING) {
                            downloadable = true;
                        }
                    }
                    if (downloadable) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri = audioItem.uri;
                boolean downloading = false;
                if (audioCacheService != null &&
                        audioCacheService.getStatus(uri)
                                == CacheItem.CacheState.DOWNLOADING) {
                    downloading = true;
                }
                if (downloading) {
                    // Download in progress; allow cancelling it
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                String streamUri = audioItem.uri;
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(streamUri);
                    if (cacheState != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING) {
                        streamable = true;
                    }
                }
                if (streamable) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                boolean isPlayingThisPlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current track while it plays or is paused, with Rewind
                // added when the position is past 0. Any other row gets Rewind only if the cache
                // service saved a position for it.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isPlayingThisPlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
                AudioService.PlayerState state = playlist.playerState;
                // Play is offered unless this row is current and the list's player state is
                // Playing. Pause needs Playing or Preparing, and Stop needs any state except
                // Stopped.
                if (!isCurrent || state != AudioService.PlayerState.Playing) {
                    // Track is not playing currently; allow it to start playing
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlayerState.Playing ||
                            state == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else { // !isCurrent
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for items the cache service reports as cached.
                if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whatever the cache service state.
        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Drops every broadcast unless the service plays this playlist. State changes redraw the list,
     * position changes move the seek bar and the time text, and errors with a message replace the
     * status text; other actions are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Receive AudioService messages and update user interface
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // This message is not for this playlist
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the list if any tracks changed state in this playlist
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String currentTime = TimeFormatter.formatTime(position);
                        currentTimeView.setText(currentTime);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }

    }

    /**
     * Handles cache broadcasts whichever playlist they concern, except DELETED, which shows a
     * toast only when the uri belongs to this list. LOADED reacts only to the two cache files this
     * activity loads, restarting the status task and redrawing. Errors with non-empty text are
     * shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Receive AudioCacheService messages and update user interface
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the list if any tracks changed state in this playlist
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast22041.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast22041_cache.dat"))) {
                    // Cache file was loaded. Update the status of all our items
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast22041.this, errorMsg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED both take the manager's
     * current playlist, reset repeat to OFF, apply the shuffle mode, sync with the service and
     * refresh the adapter. LOADED also saves the list back, and EXPANDED hides the refresh
     * progress even when no playlist came. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old list. It is also true when the service
                // holds no playlist, so a fresh service then receives the new list.
                boolean isPlayingThisPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Podcast22041_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();

                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Podcast22041_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22041.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the exact name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
