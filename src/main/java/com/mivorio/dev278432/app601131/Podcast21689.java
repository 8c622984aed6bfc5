/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through two bound services: an audio player service and an audio cache service. onStart
 * binds both services and registers four local broadcast receivers. onStop saves the playlist,
 * cancels the refresh task, unbinds and unregisters, so service-dependent paths check the service
 * fields for null first. The playlist is either built straight from resource arrays or, for
 * expandable lists, loaded or expanded by a playlist manager service that answers with
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. After playlist or cache changes, a background
 * refresh task reconciles each track's cache state with stored files and the player, then redraws
 * the list.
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
import java.util.Date;

public class Podcast21689 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static gate for the Download and Download-and-play context menu entries; while false,
     * showContextMenu offers only the non-download entries for uncached tracks.
     */
    private static boolean downloadsEnabled = true;

    /**
     * -1 means not yet resolved; onCreate looks it up once through AppUtils, and the share actions
     * use it for the fallback "listening to <app name>" text.
     */
    int appNameResId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen; it is replaced wholesale on PLAYLIST_LOADED, on PLAYLIST_EXPANDED and
     * when the connected service already holds an equal list, so code that keeps a reference must
     * re-read this field afterwards.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    /**
     * Ringtone request and row waiting for a permission answer, -1 meaning none. The type value
     * (1, 2 or 3) is also the request code handed to requestPermissions, so
     * onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference change takes effect when
     * the screen returns to the foreground.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Last text written by setTrackTitle; saved under "StatusText" and pushed back into the title
     * view when the activity is recreated.
     */
    private String statusText;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Created once by setRepeatMode and then re-texted, so quick repeated taps replace the shown
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Holds only the most recently started refresh task; onStop cancels it and clears the field.
     */
    private PlaylistRefreshTask refreshTask;

    /**
     * Last non-default toolbar background reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A -1 background from the swatch callback leaves the previous color in place.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    private int defaultToolbarColor = -536870913;
    private int defaultTextColor = -536870913;

    /**
     * Gates for the set-as-ringtone, notification and alarm context actions; while a flag is false
     * its case in onContextItemSelected falls through to return true without doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls the per-row Share entry and its handler; showShareAction decides
     * whether the toolbar share item is kept and pinned as an always-shown action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blinking time label; flipped by the blinker runnable after each
     * visibility change.
     */
    private boolean blinkOn = false;

    /**
     * audioServiceStarting stops onStart from issuing a second bindService while one is still
     * pending; both flags are reset in onStop after unbinding.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Set before bindService in onStart and playTrack, and cleared only in onStop, so it stays
     * true after a successful connection as well.
     */
    private boolean audioServiceStarting = false;
    /**
     * Binding callbacks for the player service; connection decides which playlist instance both
     * sides share and then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the null test on audioService
            // below covers a reference that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist connectedPlaylist = audioService.getPlaylist();
                // An empty service receives this screen's list. A service already holding an equal
                // list (isSamePlaylist) becomes the source of truth: the screen adopts the
                // service's instance, with its current index and state, and repoints the adapter.
                // A service holding some other list is left untouched.
                if (connectedPlaylist == null || connectedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(connectedPlaylist)) {
                        playlist = connectedPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(connectedPlaylist);
                        }
                    }
                }
                // Started once the player is known, so the task can mark the service's current row
                // as PLAYING, STREAMING or PAUSED.
                startRefreshTask();
                // An explicit track from the launching intent wins over a generic auto-play
                // request; both are reset here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, because the visibility of "go to current
            // track" depends on audioService being set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // which playTrack relies on to rebind.
            audioServiceBound = false;
        }
    };

    /**
     * audioCacheStarted plays the same role as audioServiceStarting: it blocks a second
     * start-and-bind while one is pending and is reset in onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    /**
     * Binding callbacks for the download cache service; connection loads the cache index files,
     * wires the adapter to the cache and starts a refresh.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // Merges the shared index file first, then selects this screen's own file; onStart
            // repeats the same pair when the service is already bound, and the LOADED receiver
            // reacts to exactly these two names.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21689_cache.dat");
            // Auto-play is re-armed only when the player is holding this screen's list, so
            // connecting the cache never changes another screen's playback.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // Lets the rows query download state and progress from the cache service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(audioCacheService);
            }
            startRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }
        }
    };

    // toggles the visibility of the current time view on each run
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying the visibility means the first tick hides the label
                // (blinkOn starts false) and the next one shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Obtained in onCreate; every receiver of this activity is registered through it, so only
     * broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to player broadcasts: redraws rows on state changes, moves the seek bar and time
     * label on position changes, and shows player errors in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's list, so playback
            // started from another list does not move this seek bar or title.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                // A full redraw re-binds every row, so the play and pause markers follow the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0. The time label is looked up lazily and
                    // cached in the field, the same pattern progressUpdater uses.
                    int progress = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(progress));
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Going through setTrackTitle also stores the message in statusText, so it
                // survives a rotation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * Request code for the system write-settings page; it differs from the storage request codes 1
     * to 3, so onActivityResult can tell the two flows apart.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reacts to cache broadcasts: redraws rows on status changes, warns when a file of this list
     * is deleted, refreshes when one of this screen's index files is loaded, and shows errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any download progress or state change only needs a redraw, since the adapter reads
            // state from the cache tracker itself.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(downloadUri);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // indexOfUri returns -1 for URIs outside this list, so deletions made for other
                // lists stay silent.
                String deletedUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(deletedUri) != -1) {
                        Toast.makeText(Podcast21689.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache service announces every index file it loads; only the shared file and
                // this screen's file start a refresh and redraw, and other names are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21689_cache.dat"))) {
                    startRefreshTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors without text are dropped instead of showing an empty toast.
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast21689.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
     * Receives the playlist manager's results. LOADED and EXPANDED install the new list,
     * NOT_LOADED falls back to expanding from resources, and among errors only a failed expansion
     * matters here, because it has to stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the field is replaced, because afterwards isSamePlaylist()
                // would compare the new list with itself. It is true when the service has no
                // playlist or holds one matching the old list.
                boolean playingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes stored with the loaded list are overwritten with the same values the
                // resource builders use: repeat forced OFF and shuffle taken from
                // currentShuffleMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                // The manager publishes its result in a static holder; a null there leaves the
                // current list, adapter and menu unchanged.
                Playlist loadedList = Podcast21689_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The sync runs first so the new list already carries the service's current
                    // index and player state when the adapter draws it. The list is then saved
                    // again through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources; that request
                // also asks the manager to save the result.
                startExpandPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, but without savePlaylist, because the
                // expand request already set SAVE_AFTER_EXPANDING.
                boolean playingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                Playlist expandedList = Podcast21689_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the holder was empty, so the spinner started by
                // startExpandPlaylist always stops once the expansion reports back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; Enum.valueOf throws
                // IllegalArgumentException for a name that matches no PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the refresh spinner; save and
                    // load errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list there is nothing to hand over; otherwise the
        // service always ends up holding newPlaylist at the bottom.
        if (audioService != null && newPlaylist != null) {
            Playlist connectedPlaylist = audioService.getPlaylist();
            if (connectedPlaylist != null) {
                Playlist.prepare();
                // matches() compares against the field, not the new list. When the service holds a
                // different instance that is still equal to the new list, its current track is
                // carried over; a service list unrelated to the new one makes the method return
                // with the service untouched.
                if (!connectedPlaylist.matches((Object) playlist)) {
                    if (!connectedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only while it still points at the item the
                    // service is playing; otherwise that item is searched in the new list, first
                    // by equality, then by URI. Example: the service plays URI u, stored index 3
                    // now holds another item, u sits at 5 in the new list, so 5 is used.
                    int currentIndex = connectedPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(connectedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // -1 or an index beyond the new list leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // showContextMenu reads playerState from the list, so copying it here keeps the
                // Play, Pause and Stop entries in step with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no list, when its list matches the field, or when the
            // current track was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static String analyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One checker is shared by all instances of this activity through the static field.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21689_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Supplies the layout that contains the recycler, the ad container and the title and time
     * views looked up elsewhere in this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Row to play as soon as both the list and the player service exist; -1 means none. Whichever
     * of onServiceConnected and refreshAdapter first sees both consumes it.
     */
    private int autoPlayTrack = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21689_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not change the recycler's own size, so adapter updates need not
        // relayout the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks the value as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when the restored state had the info dialog open or a metadata fetch still running;
        // onCreate then loads the playlist with no age limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restoring the last stream that returned no metadata keeps a later info request for
            // that stream from fetching again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch interrupted by recreation resumes because onPrepareDialog for the progress
            // dialog starts a new task for this item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status line is shown right away instead of waiting for the next player
            // broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spinner that was running; onCreateOptionsMenu starts it again once the
            // refresh item exists.
            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The intent extras are read only on a fresh start, so recreating the activity after a
        // rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this screen starts building the list itself; while the manager
        // is loading or expanding, it only restores the flags and the spinner and waits for the
        // manager's broadcast.
        if (!Podcast21689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast21689_track_types,
                    R.array.Podcast21689_track_files);

            // Expandable lists are loaded from the saved file, accepting it only if it is at most
            // one day old.
            if (playlistExpandable) {
                // Only expandable lists get the refresh action in the toolbar.
                this.needRefreshAction = true;
                // a restored track info dialog loads the playlist regardless of its age
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays. The
                // cache key, source, modes and owner class match startExpandPlaylist's builder, so
                // both paths produce comparable playlists.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Podcast21689/podcast_playlist_601131_278432_21689";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast21689_track_files,
                        R.array.Podcast21689_track_titles, R.array.Podcast21689_track_descriptions,
                        R.array.Podcast21689_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21689_Episode";
                playlist = resourceBuilder.build();

                // No manager broadcast follows on this path, so the adapter is filled at once.
                refreshAdapter();
            }
        } else {
            // A recreated activity already restored these flags from the bundle; only a fresh
            // start computes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast21689_track_types,
                        R.array.Podcast21689_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The menu does not exist yet at this point, so showRefreshSpinner only sets
            // progressRefreshing, and onCreateOptionsMenu starts the spinner when it creates the
            // refresh item.
            if (Podcast21689_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded here and again in onDelayedAdLoad.
        LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, mainAdLayout);

        // The default display may be absent, in which case displayRotation stays -1.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the PendingIntent a finished download fires to start playback: a PLAY intent for the
     * player service with the track index, player type 2, playlist id and manager prefix, plus a
     * nested PendingIntent asking the playlist manager to load the saved playlist file.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast21689_PlaylistManager.getActionPrefix());
        // Blank titles are left out, so the TITLE extra is present only with real text.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }
        // The nested load request takes its own request code from RequestCodes.next(), separate
        // from the caller's requestCode.
        Intent loadIntent = Podcast21689_PlaylistManager.createLoadIntent(context, "Podcast21689_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // With flags 0 a PendingIntent whose request code and intent match an existing one is
        // returned with that one's old extras, so callers pass a fresh request code for each
        // download.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds share text for one item, wrapped in the listening_to format. Without a title the URI
     * alone is used; with a title, artist, album and date are added in parentheses, then the URI.
     * Example: "Intro", artist "Ann", album "Live", no date gives "Intro (Ann, Live) <uri>".
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        // A null item leaves the inner text empty, and the empty text is still passed through
        // listening_to.
        if (item != null) {
            String streamTitle = item.title;
            // Untitled items fall back to their URI with no details in parentheses.
            if (streamTitle == null || streamTitle.length() <= 0) {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    title = item.uri;
                }
            } else {
                // The parentheses appear only if at least one detail exists, and the details are
                // joined with ", " in the order artist, album, date.
                title = streamTitle;
                String artist = item.artist;
                String album = item.album;
                String dateString = item.pubDate;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (dateString != null && dateString.length() > 0);
                // Each branch adds a comma only before a detail that follows another, so "(Ann)",
                // "(Live, <date>)" and "(<date>)" all come out without leading commas.
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            // The publication date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale format.
                            Date date = DateParser.parse(dateString);
                            String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title = title + ", " + dateText;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateString);
                            String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title = title + ", " + dateText;
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title = title + dateText;
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
        }
        // The inner text is substituted into the listening_to string resource.
        return getString(R.string.listening_to, title);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its own icon; otherwise it is
        // removed from the menu entirely.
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

        // The refresh item is kept only for expandable lists and remembered in refreshMenuItem so
        // the spinner methods can expand its action view; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                showRefreshSpinner();
            }
        } else {
            // Clearing the reference leaves show and hide spinner only tracking
            // progressRefreshing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only while the service plays this list and the list has a current track;
        // supportInvalidateOptionsMenu calls after connecting and after installing lists
        // re-evaluate it.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean showGotoCurrent = (playlist != null && audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            gotoCurrentTrack.setVisible(showGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private MenuItem refreshMenuItem;

    /**
     * These codes equal the pending ringtone types and the context menu group ids for ringtone,
     * notification and alarm, which all use the values 1, 2 and 3.
     */
    private final static int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Records the request, then acts at once if storage write permission is already held.
     * Otherwise it asks the system, after an OK on a rationale dialog when one should be shown,
     * and onRequestPermissionsResult finishes the job using the recorded track.
     */
    private void requestStoragePermission(int forRingtoneType, int trackIndex) {
        pendingRingtoneType = forRingtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog is shown when the system reports that the user should first be
            // told why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type as it stands when
                                        // OK is pressed.
                                        ActivityCompat.requestPermissions(Podcast21689.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later result cannot act on it.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        forRingtoneType);
            }
        } else {
            // The just-stored type picks the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; any other value does nothing before the pending state is cleared.
            switch (pendingRingtoneType) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * showContextMenu adds each entry with the row index as its item id and the action as its
     * group id, so both are recovered here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so the base class handles it.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and opens the progress dialog; onPrepareDialog for that dialog starts
        // the actual metadata fetch.
        if (groupId == CONTEXT_MENU_GROUP_SHOW_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                // On Android M and newer the write-settings grant comes first, through the system
                // settings page, and onActivityResult then continues with the storage permission;
                // older versions go straight to storage.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, listIndex);
                    } else {
                        requestSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, listIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, listIndex);
                    } else {
                        requestSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, listIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM, listIndex);
                    } else {
                        requestSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, listIndex);
                    }
                }
                break;

            // The text comes from buildTrackTitle, falling back to the app name when empty; a
            // missing playlist or row shows an error toast and no chooser starts.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String listeningText = buildTrackTitle(audioItem);
                            // The app-name fallback uses the name resource id resolved in
                            // onCreate.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            String message = listeningText;
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only downloadable, non-live items qualify. A bound cache service is called directly;
            // otherwise a DOWNLOAD intent starts the service with the same URI and auto-play
            // PendingIntent, so the action still works before the binding completes.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps each track's PendingIntent
                        // extras separate.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, listIndex, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            // The flags passed to download() here and in the plain download case
                            // differ only in the auto-play intent supplied.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21689");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same fallback as above, with auto-play off and no PendingIntent.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it the entry does nothing.
            case CONTEXT_MENU_GROUP_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and Play both go through playTrack, which resumes at the stored progress.
            case CONTEXT_MENU_GROUP_STREAM:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(listIndex);
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21689");
                break;
            // Pause acts only when the chosen row is the service's current track in this list, and
            // it reaches the service as a start intent carrying the service's pause action.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // On the playing row the player seeks to 0 and the stored progress is cleared. On any
            // other row only the stored progress is cleared, so the next playTrack sends SEEK_TO 0
            // instead of the old position.
            case CONTEXT_MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        // Without a bound cache service, rewinding a row that is not playing
                        // changes nothing and skips the redraw.
                        audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes via the bound service or a DELETE intent; the resulting DELETED broadcast
            // shows the "file deleted" toast for rows of this list.
            case CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups not handled here are passed on to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The write-settings special permission exists from API 23 (M); on older releases it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * OK opens the system write-settings page for this package and the answer returns to
     * onActivityResult under REQUEST_WRITE_SETTINGS; Cancel or back clears the pending request.
     */
    private void requestSettingsPermission(int forType, int trackIndex) {
        pendingRingtoneType = forType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the settings page open directly on this
                                // app's entry.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Both buttons share one click listener that branches on which button was pressed; back or a
     * touch outside the dialog triggers the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener onSelectListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onSelectListener)
                .setNegativeButton(android.R.string.cancel, onSelectListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system settings page that grants write access to settings
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The result code from the settings page is ignored; canWrite is checked again
            // instead.
            if (canWriteSettings()) {
                // Continues with the storage permission step for the recorded row; -1 in either
                // field means nothing is waiting.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pending ringtone type, and only the first result is checked
        // because exactly one permission is requested.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                // An empty result array, which the system delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every answer, granted or not, including codes passed to
        // the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request to start playback at row 0 once the list and the player are both available;
     * refreshAdapter and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * True while a refresh spinner should be running but the menu item to show it does not exist
     * yet; saved across recreation.
     */
    private boolean progressRefreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * Computed from the track type and file resource arrays; it selects between the manager-driven
     * load path and the direct resource build.
     */
    private boolean playlistExpandable;

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate, including "LastBad7Html" and
     * "StartProgressWhenActionReady".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog's ScrollView so onPrepareDialog can
        // scroll back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Saving the flag lets a running refresh spinner reappear after rotation.
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
     * Rotation of the default display when the activity was created; -1 if no display was
     * available.
     */
    private int displayRotation = -1;

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, player state and current track in the activity's
        // preferences; refreshAdapter later scrolls back to "listIndex".
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's stored status decides the next step: EXPANDED expands
        // again, SAVED reloads the file with a one-day age limit, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus playlistStatus = Podcast21689_PlaylistManager.readStatus(this);
            // readStatus reports the manager's last recorded outcome for this screen's playlist.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read on every start.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds the player once per start; the START intent carries player type 2, the same value
        // this class writes to audioService.playerType.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent bindIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound; a started service keeps running after the
        // last client unbinds until it is stopped, so downloads go on after onStop. BIND_IMPORTANT
        // raises its priority while bound.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound, so only the two index files are loaded again.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21689_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since an expansion already
        // saves its result.
        if (playlistExpandable && !Podcast21689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop in doInBackground early and makes onPostExecute skip its
        // redraw.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter drops the cache tracker before the cache service is asked to save and is
        // unbound, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }
        // Asks the cache to persist its state before the binding is dropped.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // The receivers go away with the bindings, so no broadcast reaches this screen while it is
        // stopped.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are cleared so setTrackTitle looks the view up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and resets progressRefreshing.
        this.hideRefreshSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            // Publishes this list in the manager's holder, then opens the episode screen on the
            // current track with CLEAR_TOP; the break skips the "no current track" toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playingList && index != -1) {
                        intent = new Intent(this, Podcast21689_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast21689_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // The scroll position is saved first so refreshAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                startExpandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast21689");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Prefers the player's now-playing text, unless it is the no_track placeholder,
                // followed by the playing item's URI. Example: now-playing "Song" and URI u give
                // listening_to("Song") + " " + u.
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    // Comparing with the no_track string keeps the placeholder out of the shared
                    // text.
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += streamingItem.uri;
                    }
                } else {
                    // With no track in the player, the list's current row is described by
                    // buildTrackTitle instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                // Falls back to the app name so the chooser never gets an empty message.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String message = listeningText;
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            case R.id.repeat_mode_off:
                // The repeat menu entries are reported as unhandled when no list exists, which
                // hands them to the base class.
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
            default:
                handled = false;
        }

        if (intent != null) {
            startActivity(intent);
        }

        // Unhandled items go to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The info dialog's contents live in fields so onSaveInstanceState and onCreate can carry them
     * across recreation and onPrepareDialog can fill the views.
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
     * Item whose info is being fetched; set before the progress dialog is shown and read by
     * onPrepareDialog to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo relies on
     * it to update dialogs from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * URI of the last live stream whose fetch returned no metadata; volatile so a write from a
     * task callback is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Ids of the managed dialogs created in onCreateDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True for any non-null URI other than the last stream that returned no metadata; null gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        // The references are cleared at once so a cancel of the progress dialog arriving after
        // this point does nothing.
        currentInfoTask = null;
        pendingTrackItem = null;
        // The dialog work is posted to the main thread because this method can be reached from
        // task callbacks.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamMetadata.empty() is a shared instance compared by identity. Both it and null
                    // mean no metadata.
                    if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
                        // The platform line separator is used for the line breaks in the dialog
                        // text.
                        String crLf = System.getProperty("line.separator");
                        String title = trackInfo.getSongTitle();

                        // A song title is placed under the item title after a blank line. Example:
                        // item "Radio", song "Tune" gives "Radio", empty line, "Tune"; an empty
                        // song title leaves just "Radio".
                        trackInfoTitle = title.length() > 0 ? item.title + crLf + crLf + title : item.title;

                        // Five lines: online or offline depending on whether streamStatus is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate.
                        String shoutcast =
                                getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crLf +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crLf +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crLf +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; a saved offset only applies after
                    // recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The listener records a failed stream in lastBadHtml before this posted code
                    // runs, so a failed fetch logs "Invalid 7.html", a successful one "Valid
                    // 7.html".
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each is created once and reused until removeDialog, while
        // onPrepareDialog runs before every display.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a later recreation does not
                                // reopen the dialog.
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next request builds a fresh one.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });


                return pd;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty and is set to GONE otherwise, so
        // empty sections take no space.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year and Shoutcast sections below follow the same
                // show-or-hide pattern as this one.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by item type: live streams query Shoutcast metadata, assets open a
            // file descriptor, and anything else fetches by URL. Each path ends in showTrackInfo,
            // which closes this progress dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A stream that already returned no metadata is not fetched again; it shows its
                // title and description at once.
                if (item.type.isLiveStream()) {
                    // The fetch runs only while the stream differs from the last one that returned
                    // no metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata trackInfo) {
                                // Both null and the shared empty instance mark the stream, so the
                                // next info request skips the network.
                                if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
                        currentInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Previously failed streams go straight to the dialog with empty stream
                    // metadata.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                // For assets and URLs the callback shows the item with empty stream metadata, so
                // the dialog lists only the title and description.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata trackInfo) {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                };
                // Asset items are opened from the APK's assets.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    currentInfoTask = task;
                    try {
                        String filePath = item.uri;
                        String filesFolder = (playlist != null) ? playlist.assetFolder : null;
                        // The playlist's asset folder is prefixed when set. Example: folder
                        // "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder
                        // opens "ep1.mp3".
                        String assetPath = filesFolder != null && !"".equals(filesFolder) ? filesFolder + "/" + filePath : filePath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears, showing the
                        // item's own title and description.
                        e.printStackTrace();

                        currentInfoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                currentInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to describe, such as after a restore without a pending fetch, the
            // progress dialog is just removed and the case is logged.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid index and are ignored.
        if (position < 0) {
            return;
        }

        // CLEAR_TOP reuses an existing episode screen in the task instead of stacking another.
        Intent intent = new Intent(this, Podcast21689_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The list is placed in the manager's static holder before the episode screen starts,
        // after any interstitial ad.
        Podcast21689_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    @Override
    public void showContextMenu(ContextMenu menu, int listIndex) {
        // Entries depend on the cache and player state of the row. Uncached downloadable remote
        // items get download, cancel and stream entries; cached, local or non-downloadable items
        // get play, delete and rewind entries. Without a bound cache service only Share is
        // offered.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every cache-dependent entry needs the bound cache service.
            if (audioCacheService != null) {
                // This branch covers remote downloadable items not yet in the cache; the else
                // branch below covers the rest.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (downloadsEnabled) {
                        String objectId = item.uri;
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the row is queued, downloading, downloaded or
                        // playing.
                        boolean showDownload = (audioCacheService != null)
                                && (downloadState = audioCacheService.getStatus(objectId)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (showDownload) {
                            // Download-and-play is additionally hidden while the row is streaming.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, listIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String objectId = item.uri;
                    // Cancel appears only while a download is running.
                    boolean showCancel = (audioCacheService != null) && (audioCacheService.getStatus(objectId) == CacheItem.CacheState.DOWNLOADING);
                    if (showCancel) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    objectId = item.uri;
                    CacheItem.CacheState cacheState;
                    // Stream is offered unless the row is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = (audioCacheService != null)
                            && (cacheState = audioCacheService.getStatus(objectId)) != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    if (showStream) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, listIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // True when the service holds this list and this row is its current index.
                    boolean isPlayingTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(listIndex);

                    if (isPlayingTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop shows while playing or paused, and Rewind when the player is past
                    // position 0; rows that are not playing get Rewind only when the cache stores
                    // progress for them.
                    if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, listIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Stored progress above 0 means a saved resume point that Rewind can
                        // clear.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {

                    boolean isPlayingTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(listIndex);
                    // This branch reads the list's own playerState, which syncServicePlaylist
                    // copies from the service.
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play is offered unless this row is the current track and already playing.
                    if (!isPlayingTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, listIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingTrack) {
                        // Pause shows while the row is playing or still preparing, Stop in any
                        // state other than stopped.
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stopped is the only state without a Stop entry.
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, listIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                        }

                    }

                    // Delete is offered only for items with a cached file.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, listIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row, independent of cache state.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Group ids tag each context menu entry with its action and are matched in
     * onContextItemSelected.
     */
    private final static int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_SHOW_INFO = 6;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_CANCEL = 13;
    private final static int CONTEXT_MENU_GROUP_STREAM = 14;
    private final static int CONTEXT_MENU_GROUP_PLAY = 15;
    private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_REWIND = 18;
    private final static int CONTEXT_MENU_GROUP_DELETE = 19;


    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with 0 when none is fully visible.
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == -1) {
                current = 0;
            }

            // Activity-private preferences hold the scroll position read back by refreshAdapter.
            SharedPreferences shared = getPreferences(0);
            if (shared != null) {
                SharedPreferences.Editor edit = shared.edit();
                if (edit != null) {
                    edit.putInt("listIndex", current);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // pauses further.
                    edit.commit();
                }
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The first call creates the adapter with the current list and cache service; later calls
        // swap the list and re-attach the cache service when it is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast21689));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheTracker(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved by saveListPosition, 0 when nothing was saved.
        SharedPreferences shared = getPreferences(0);
        if (shared != null) {
            int selectedIndex = shared.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedIndex);
            }
        }

        // Auto-play is decided only when both the list and the player exist; otherwise the request
        // is kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Playback starts only if the player is stopped, or paused on a different list.
            // Example: paused on this same list, the index is dropped without restarting.
            if (autoPlayTrack >= 0) {
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !loaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // The generic request follows the same rule and starts at row 0.
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !loaded)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the list goes to the service, so the service
            // receives a list already pointing at the chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; no adapter, or no item at that index, means nothing
        // is played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // The whole list is handed to the service, and a PLAY intent carries the index plus the
        // cached resume position.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            streamIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A stored position of 0 or more is sent as SEEK_TO; a negative value sends none.
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    streamIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
                }
            }
            startService(streamIntent);
            // Forces setTrackTitle to look the title view up again next time.
            trackTitleView = null;

            // audioService stays set after onStop unbinds, since only onDestroy clears it, so this
            // rebinds while the screen is not bound.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(streamIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the player once a second while it plays and stops rescheduling itself once it
            // pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known; the time label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatPosition(position));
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
                    // Rescheduling through the seek bar ties the polling to that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setAsRingtone(int listIndex, int type) {
        // Needs mounted external storage, a valid row and a non-live item. Ringtones also need
        // telephony; notification and alarm sounds do not. The item, asset folder and type go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentAudioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (currentAudioItem != null) {
                    if (currentAudioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = false;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A phone type other than PHONE_TYPE_NONE counts as a device that can
                        // receive calls.
                        if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            hasPhone = true;
                        }
                        // On a device without telephony only the ringtone type is refused, with
                        // the Wi-Fi message.
                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", currentAudioItem);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String describeRingtoneType(int type) {
        int titleId = 0;
        // Maps the three RingtoneManager types to their display names for the error messages.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws; the callers here pass only the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Handles the player buttons, the shuffle indicator and the repeat indicator.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts the list's current index, or 0 when there is no list.
                    streamIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    streamIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    startService(streamIntent);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21689");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, Previous and Next are forwarded to it;
                // otherwise they only move the list's current index and redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list
                // or mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the list, stores its name under REPEAT_MODE in a shared
     * preferences file, and shows a toast only when text is given, so the menu entries, which pass
     * null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // The preferences file name is shared with other screens of the app.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // Empty text shows no toast.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds a list equal to this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Static variant for the refresh task, which passes the service instance it read at its start
     * rather than reading the field.
     */
    private static boolean hasCachedFile(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getCachedFilePath(fileName)).exists();
    }

    private void startRefreshTask() {
        // A new task is started on every call; the field keeps only the latest one, which onStop
        // cancels.
        refreshTask = new PlaylistRefreshTask();
        if (refreshTask != null) {
            refreshTask.execute(new Void[0]);
        }
    }

    // brings the cache state of every track in line with the stored files and the player
    final class PlaylistRefreshTask extends AsyncTask {

        public PlaylistRefreshTask() {
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // The service is read once, so onStop clearing the field leaves a running task intact.
            final AudioCacheService audioCacheService = Podcast21689.this.audioCacheService;
            // Reports whether any cache state changed, so onPostExecute redraws only when needed.
            boolean modifiedPlaylist = false;
            if (playlist != null && audioCacheService != null) {

                // Both values are read once per run. Downloaded entries are unpinned when
                // wifiActive is false or their file is missing, and queued entries are requested
                // again while disconnected is true.
                boolean wifiActive = NetworkState.isStorageAvailable();
                boolean disconnected = NetworkState.canDownload();

                // With the player bound, the loop also moves the current row's state to match the
                // player; without it only stored files are reconciled.
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the empty item is used, so isSameTrack
                    // finds no current row here.
                    AudioItem currentAudioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop checks for cancellation on each row and stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String objectId = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentAudioItem);

                        // Rows the cache has never seen skip the file checks but can still receive
                        // a player state below.
                        if (audioCacheService.contains(objectId)) {
                            CacheItem cacheItem = audioCacheService.getItem(objectId);
                            // A downloaded entry stays pinned only while wifiActive holds and its
                            // file still exists.
                            if (cacheItem.downloaded) {
                                if (!wifiActive || !hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setPinned(objectId, false);
                                    modifiedPlaylist = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in DOWNLOADED state without the downloaded flag is
                                // pinned when its file exists and wifiActive holds; otherwise it
                                // goes back to NONE.
                                if (wifiActive && hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setPinned(objectId, true);
                                } else {
                                    audioCacheService.setStatus(objectId, CacheItem.CacheState.NONE);
                                }
                                modifiedPlaylist = true;
                            }

                            CacheItem.CacheState oldState = cacheItem.state;
                            // Queued rows are requested again only for downloadable, non-live
                            // items.
                            if (disconnected && oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                // A row left marked as playing or streaming that is no longer the
                                // service's current track is set to STOPPED.
                                audioCacheService.setStatus(objectId, CacheItem.CacheState.STOPPED);
                                modifiedPlaylist = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING from the player, or PAUSED; a
                        // stopped player leaves its state unchanged.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(objectId, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(objectId, CacheItem.CacheState.PLAYING);
                                }
                                modifiedPlaylist = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(objectId, CacheItem.CacheState.PAUSED);
                                modifiedPlaylist = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the stored files are reconciled, using the same
                    // rules as above.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) continue;

                        String objectId = item.uri;
                        if (audioCacheService.contains(objectId)) {
                            CacheItem cacheItem = audioCacheService.getItem(objectId);
                            if (cacheItem.downloaded) {
                                if (!wifiActive || !hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setPinned(objectId, false);
                                    modifiedPlaylist = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiActive && hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setPinned(objectId, true);
                                } else {
                                    audioCacheService.setStatus(objectId, CacheItem.CacheState.NONE);
                                }
                                modifiedPlaylist = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(modifiedPlaylist);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            Boolean modifiedPlaylist = (Boolean) result;
            // A cancelled run or one without changes skips the redraw.
            if (!this.isCancelled() && modifiedPlaylist && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText first, so it is saved even while the title view is not
        // found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch; the bindings were already released in onStop.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;

        // Clearing the field makes later callbacks find no player.
        audioService = null;

        super.onDestroy();
    }

    private void startPlaylistLoad(long maxPlaylistAgeMilliseconds) {
        // Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.action.LOAD", null, this, Podcast21689_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21689_playlist.json");
        // onCreate passes one day normally and 0 when restoring the info dialog; onRestart passes
        // one day.
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
        startService(loadIntent);
    }

    private void startExpandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21689_PlaylistManager.class);
        // The builder uses the same settings as the direct resource build in onCreate, and its
        // product goes to the manager's holder before the expand request is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Podcast21689/podcast_playlist_601131_278432_21689";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21689_Episode";

        // The intent carries only resource ids and the file name, so the manager reads the base
        // list from the holder.
        Podcast21689_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21689_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21689_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21689_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21689_track_types);

        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21689_playlist.json");
        // Asks the manager to write the expanded list to the playlist file, which is why the
        // EXPANDED handler does not save again.
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Starts the spinner, which the EXPANDED broadcast or an ERROR_EXPANDING status stops.
        showRefreshSpinner();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the list to save is placed in the manager's
        // holder just before the service is started.
        Intent saveIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21689.PlaylistManager.action.SAVE", null, this, Podcast21689_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21689_playlist.json");

        // onStop and the LOADED handler both save through this method, so the holder always ends
        // up with this screen's current list.
        Podcast21689_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void showRefreshSpinner() {
        // With the refresh item present, its action view is expanded; without it,
        // progressRefreshing stays true so onCreateOptionsMenu starts the spinner later. Example:
        // onCreate during an expansion sets the flag, then the menu shows the spinner.
        boolean needStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }
        // The flag ends up true only when the spinner could not be shown yet.
        progressRefreshing = needStart;
    }

    private void hideRefreshSpinner() {
        // Collapsing the action view ends the spinner, and the flag is reset even when no menu
        // item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Supplies the shuffle mode stamped on every playlist built or installed here; the local
        // starts as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
}
