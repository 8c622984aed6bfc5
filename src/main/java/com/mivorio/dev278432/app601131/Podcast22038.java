/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService,
 * with per-track download state kept by a bound AudioCacheService. The playlist is either built at
 * once from parallel resource arrays or loaded and expanded by Podcast22038_PlaylistManager, which
 * hands it over through its static current-playlist slot and a local broadcast. The receivers then
 * adopt that playlist, carry the player's position into it, give it to the audio service and
 * redraw the list. A CacheSyncTask runs in the background after each service connects, matching
 * every cache entry to connectivity and to the player's current track. Services are bound and
 * receivers registered in onStart, and both are released in onStop, so callbacks only arrive
 * between those two calls. Context-menu entries carry the track index as the item id and the
 * action as the group id, and lead to playback, download, track-info dialogs or a permission flow
 * that sets a track as a ringtone, notification or alarm sound.
 */
package com.mivorio.dev278432.app601131;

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

public class Podcast22038
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared cache index file. It is merged into the cache service on connect and on each later
     * onStart while still bound. A LOADED broadcast naming it, or the screen-specific cache file,
     * starts a new cache sync.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Playlist file name given to the manager for load, save and expand requests, and for the load
     * intent nested in every play PendingIntent built by buildPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast22038_playlist.json";

    /**
     * Keys in this activity's private preferences, written together by savePosition. Only
     * LIST_INDEX_KEY is read back here, by refreshList, to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the parcelable AudioItem of a track-info fetch that was still
     * running, not a flag.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Each value is used both as the runtime-permission request code and as pendingRequestType.
     * That lets onRequestPermissionsResult and handleStoragePermission map it to a RingtoneManager
     * sound type with the same switch.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. The result is handled in
     * onActivityResult, which resumes the pending sound request when permission was granted.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this screen shares it. When false, showContextMenu leaves out
     * the download and download-and-play entries.
     */
    private static boolean contextDownloadEnabled = true;
    /**
     * One static checker, shared by all instances, that isParentReachable asks with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested is set before bindService, so a second onStart while the connection is
     * pending does not bind twice. onStop clears it together with cacheBound.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The task started most recently by startCacheSync. onStop cancels this task and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved only while the dialog is showing,
     * and onCreate reads 0 when the key is absent.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; non-null means a fetch is pending. It is saved
     * across recreation, so onCreate treats a pending fetch like an open dialog when choosing the
     * playlist max age.
     */
    AudioItem trackInfoData;
    /**
     * Fetch started by onPrepareDialog for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value gets the info dialog without a status query (see
     * shouldQueryStatus). It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than being built in place. It
     * decides loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are present. It is consumed
     * in audioConnection and refreshList, and onCreate sets it to false.
     */
    private boolean pendingAutoPlayFirst;
    /**
     * Set when the activity is torn down for a configuration change with retained state, and
     * cleared again on the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view acts as the progress indicator. It is null when the menu
     * has not been created yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before refreshMenuItem existed; onCreateOptionsMenu
     * replays it once the item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the view only while this
     * is set, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. When the audio service already holds the same list, its
     * instance replaces this one, so the screen and the player share one current index and state.
     */
    private Playlist playlist;
    private CacheSource dataSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Last status or error message shown in the track title view, saved so onCreate can show it
     * again after recreation.
     */
    private String statusText;
    /**
     * The value -1 means unset. onCreate fills it from AppUtils.getAppNameResId, and it is passed
     * to AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * The sound request that waits on a permission dialog or the settings screen; -1 means none.
     * These fields are cleared when the flow ends in any way.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by setRepeatMode. Repeated taps on the repeat indicator replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int windowColor = -536870913;
    private int windowTextColor = -536870913;
    /**
     * Same pairing as the cache flags: requested blocks a second bind in onStart, bound is set by
     * the connection, and onStop resets both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * These three flags gate context-menu groups 1 to 3. While they are false, those selections
     * end in onContextItemSelected returning true without acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share context-menu entry and its handler; showShareAction decides
     * whether the share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blinker tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Task callbacks post through it so that dialog
     * changes run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * started once, by whichever of audioConnection or refreshList first finds both the service
     * and the playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it reconciles this screen's playlist with the
     * one the service holds, syncs the cache states and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // A null result from the binder's reference leaves audioService null. The playlist
            // block below is then skipped, but the menu is still invalidated.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            isSeekUnavailable();

            if (playlist != null && audioService != null)
            {
                // The service already has a non-empty list. If it is a different list, neither
                // branch runs and the service keeps its own list untouched.
                final Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0)
                {
                    if (playlist.isSamePlaylist(p))
                    {
                        // Adopting the service's instance means later index and state changes made
                        // by the player are seen directly by the adapter and menus.
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isServiceReady());
                        isServiceReady();

                        // The adapter must point at the same instance, or row highlighting would
                        // follow the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    // Initialize the audio service from our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isServiceReady());
                }

                isServiceReady();
                // Runs only after both the playlist and the service are known, so the current
                // track's cache status can follow the player.
                startCacheSync();

                // autoPlayTrack takes precedence over pendingAutoPlayFirst. Both are cleared so a
                // later rebind does not start the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    clearAutoPlayTrack();
                    clearPendingAutoPlayFirst();
                }
                else if (pendingAutoPlayFirst)
                {
                    playTrack(0);
                    clearPendingAutoPlayFirst();
                }
            }

            // Lets onPrepareOptionsMenu recompute the visibility of "go to current track" now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes; audioService and audioBindRequested keep their values,
            // so onStart does not bind again until onStop has reset them.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service. It loads the cache index, attaches the service to the
     * adapter as its cache tracker and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is merged before the screen's own file is made current;
            // onStart repeats the same pair while the connection is still bound.
            cacheService.loadAndMerge(CACHE_FILENAME);
            cacheService.setCurrent("Podcast22038_cache.dat");

            isServiceReady();

            // Auto-play is switched on for the service only when it is playing this screen's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }

            // From here on, the adapter reads per-row download state from the service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheTracker(cacheService);
            }

            // A second sync now that the cache index is loaded; the one started by audioConnection
            // may have run before the cache service was bound.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // On disconnect the data source and the adapter's tracker are dropped, so nothing
            // keeps querying a service that is gone.
            cacheBound = false;

            clearDataSource();

            isServiceReady();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheTracker(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens, and the phase does not flip, until setCurrentTimeText has looked up
            // the time view.
            if (currentTimeView != null)
            {
                TextView view;
                int visibility;
                if (blinkVisible)
                {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once per second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 shows as "0:00", and the bar is set to that same -1.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Reposting on the view rather than scheduling a loop means the updates
                        // stop on their own once the player is no longer playing.
                        seekBar.postDelayed(Podcast22038.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the update ends here and is not posted again.
                isSeekUnavailable();
            }
        }
    };

    private void clearDataSource()
    {
        dataSource = null;
    }

    /**
     * An AsyncTask instance can execute only once, so every call creates a new task; it is called
     * from both service connections and when the cache index loads.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * path that the service maps it to. Copying the field first keeps the check and the use on one
     * reference even if onStop clears the field during a background call.
     */
    private boolean isCachedFile(String path)
    {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getCachedFilePath(path)).exists();
    }

    /**
     * Background reconciliation of every playlist item's cache entry. doInBackground returns true
     * when any status or pin changed, and onPostExecute then redraws the list once.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        // Taken on the main thread when the task is created, so the loop keeps one reference
        // while onStop clears the activity's field.
        private final AudioCacheService cacheService = Podcast22038.this.cacheService;

        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (playlist != null && cacheService != null)
            {
                // wifiConnected, from NetworkState.isStorageAvailable, decides whether cached
                // files stay pinned. connected, from canDownload, decides whether queued downloads
                // start.
                boolean wifiConnected = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.canDownload();

                // With a bound audio service the loop also updates playing, streaming and paused
                // marks; without one it only reconciles pins.
                if (audioService != null)
                {
                    // When the service plays another list, an empty item stands in as the current
                    // item. Every use of isCurrent below is paired with forPlaylist, so that
                    // comparison never decides anything on its own.
                    boolean forPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = forPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    changed = false;
                    // isCancelled is checked for every item, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Items with no cache entry are skipped entirely, apart from the
                            // current-track block below.
                            if (cacheService.contains(id))
                            {
                                CacheItem cacheItem = cacheService.getItem(id);

                                // Example: an entry flagged downloaded whose file is gone is
                                // unpinned. An entry in DOWNLOADED state that is not flagged is
                                // pinned if its file exists while wifiConnected is true, and is
                                // otherwise reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    // Un-keep the file if it is no longer available
                                    if (!(wifiConnected && isCachedFile(cacheItem.fileName)))
                                    {
                                        cacheService.setPinned(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Keep the file if the audio file is cached
                                    if (wifiConnected && isCachedFile(cacheItem.fileName))
                                    {
                                        cacheService.setPinned(id, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The branches below test only QUEUED, PLAYING and STREAMING, so
                                // an entry handled in the DOWNLOADED branch above matches neither
                                // of them.
                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads if connected
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and items that are not downloadable stay
                                    // queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                // Stop playing or streaming items that are not current
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!forPlaylist || !isCurrent))
                                {
                                    cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Follow the state of the current track
                            if (forPlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service = cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // This continue skips only the rest of this item; the loop
                                    // goes on with the next index.
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(id, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the pin rules apply, and the continue
                    // statements keep changed false for entries that are already consistent.
                    int n = playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            if (cacheService.contains(id))
                            {
                                CacheItem cacheItem = cacheService.getItem(id);
                                if (cacheItem.downloaded)
                                {
                                    if (wifiConnected && isCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setPinned(id, false);
                                }
                                else
                                {
                                    // Entries that are not flagged downloaded are adjusted only
                                    // when their state is DOWNLOADED; any other state is left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifiConnected && isCachedFile(cacheItem.fileName))
                                    {
                                        cacheService.setPinned(id, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a pin or status was set above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a sync cancelled by
         * onStop never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the view still
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Rebuild the list to update the cache state icons
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // *****************************************************************************
    // ***** Activity Type and Title for Analytics
    // *****************************************************************************

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed analytics category; the same literal is used for the events sent from this screen.
        return "Podcast";
    }

    /**
     * Lower-cases the category and appends a suffix, which gives "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast22038_activity_title);
    }

    // *****************************************************************************
    // ***** Override methods that configure behavior
    // *****************************************************************************

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means no color was extracted, so the previous toolbarSwatch is kept.
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
        }
    }

    // *****************************************************************************
    // ***** Android life cycle methods
    // *****************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list, restores saved state, then either starts the manager or builds the
        // fixed playlist. Service binding waits for onStart, so any auto-play runs from
        // audioConnection.
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22038_activity_title);

        // Configure the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this runs on every creation.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // Get values from the bundle
        boolean restoringTrackInfo;
        // restoringTrackInfo is true if the dialog was showing or a fetch was still pending
        // (trackInfoData non-null). It selects a max age of 0 for the playlist load below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            // Key literal matched by onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoData = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoData != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Shows the restored message again in the title view, which also sets statusText
            // again.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // Restored values are kept. On recreation while the manager is busy, the branch below
            // does not recompute them.
            startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Get values from the Intent
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so recreating the activity for a rotation
        // does not request the auto-play track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is never requested from onCreate; only an explicit
        // AutoPlayTrack index starts playback.
        pendingAutoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent, and the list
        // appears when that work broadcasts its result.
        boolean managerLoading = Podcast22038_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerLoading)
        {
            // The answer comes from the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22038_track_types, R.array.Podcast22038_track_files);
            if (playlistExpandable)
            {
                // Expandable lists show the refresh action and are read from the saved playlist
                // file by the manager. The result arrives as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which triggers a full expansion.
                needRefreshAction = true;
                // The max age is one day normally. It is 0 while the track info dialog is showing
                // or a fetch is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else  // playlist is fixed
            {
                // Fixed list: built synchronously from four parallel resource arrays. It uses the
                // same cacheKey, source, repeat mode and owner class as refreshPlaylist, so both
                // paths describe the same list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast22038/podcast_playlist_601131_278432_22038";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Podcast22038_track_files,
                        R.array.Podcast22038_track_titles, R.array.Podcast22038_track_descriptions,
                        R.array.Podcast22038_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22038_Episode";
                // refreshList creates the adapter at once. The audio service is not bound yet, so
                // auto-play waits for audioConnection.
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // Recomputed only on first creation; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22038_track_types, R.array.Podcast22038_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu may not exist yet, in which case showRefreshProgress defers the
            // spinner through startProgressWhenActionReady.
            boolean expanding = Podcast22038_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure advertising
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Rotation is read once at creation; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns false; callers here ignore the result.
     */
    static boolean isSeekUnavailable()
    {
        return false;
    }

    /**
     * Returns true, so setAutoPlay(isServiceReady()) always passes true.
     */
    static boolean isServiceReady()
    {
        return true;
    }

    /**
     * Applied to every playlist the manager delivers, so loaded and expanded lists start with
     * repeat off.
     */
    static Playlist.RepeatMode defaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns false; its only caller ignores the result.
     */
    static boolean isPlaybackLocked()
    {
        return false;
    }

    /**
     * Returns false; called when the now-playing text changes, and the result is ignored.
     */
    static boolean refreshNowPlayingText()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Everything restored in onCreate is written here, including the title, album, artist, year,
     * status and description strings, even when they are null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; its presence after recreation counts as restoring
        // the dialog.
        if (trackInfoData != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoData);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save scroll position if visible
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so a second
     * onStart without an onStop in between adds nothing twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reread on each start so changes made in the preferences screen apply when returning.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // PLAYER_TYPE 2 matches the playerType value that every code path here assigns to the
        // service.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so under Android's rules it keeps running
        // after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.loadAndMerge(CACHE_FILENAME);
            cacheService.setCurrent("Podcast22038_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start and stop pair registers it once.
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Audio service broadcasts; AudioServiceReceiver ignores them unless the service is
        // playing this screen's playlist.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Results from SetRingtoneService after setTrackAsSound starts it.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive playlist manager notifications
        if (playlistManagerReceiver == null)
        {
            // Manager results: a loaded, missing, saved or expanded playlist, or an error carrying
            // a PlaylistStatus name.
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause clears the flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returning from the system write-settings screen: the sound request continues to the
     * storage-permission step only if the permission is now held and a request is pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set, since the settings dialog stores them together
                // before opening the screen.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                // Denied: the pending request is dropped, so a later permission result cannot act
                // on it.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track. It
     * carries the player type, playlist id, manager prefix, an optional title and a nested
     * PendingIntent for the manager's load action on this screen's playlist file. It is static and
     * reads no activity state.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index, String title, int requestId)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

        // With no playlist the PLAYLIST_ID extra is left out, and only the index and load intent
        // identify the list.
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast22038_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (!(title == null || title.isEmpty()))
        {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }

        // The nested load intent gets its own fresh request code from RequestCodes.next().
        Intent managerIntent = Podcast22038_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), managerIntent, 0);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadIntent);

        // With flag 0, an existing PendingIntent whose request code and intent match is returned
        // with its old extras. The caller-supplied requestId, and a fresh RequestCodes id for the
        // load intent, keep each build from reusing an earlier track index.
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Inflates the menu, then trims it: share pinned to the bar with its icon or removed, refresh
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item stays in the bar with its icon.
        if (showShareAction)
        {
            MenuItem item;
            item = menu.findItem(R.id.share);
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

        if (needRefreshAction)
        {
            // Capturing the item lets showRefreshProgress expand it, and a progress request made
            // before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Clearing the field keeps show and hide progress calls from touching an item that is
            // no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same layout onCreate used.
        super.onDelayedAdLoad();

        // Configure advertising
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps its callback from posting dialog changes to a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoData = null;

        // The connection's reference is dropped; unbinding itself happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * "Go to current track" is visible only when the service plays this list and the list has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Enable/disable the Go To Current Track menu item
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (playingPlaylist && current != -1)
                {
                    visible = true;
                }
            }

            gotoCurrentItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything left unhandled, including both shuffle items, goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            // Opens the episode screen at the current index. The playlist is published through the
            // manager's static slot before startActivity, so the episode screen can read the same
            // list, and CLEAR_TOP reuses an existing instance.
            case R.id.goto_current_track:
                if (playlist != null && isPlayingPlaylist())
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        intent = new Intent(this, Podcast22038_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast22038_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                // Every failed path shows the same toast and still counts as handled.
                if (!handled)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it after the
                // expansion broadcast arrives.
                savePosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22038");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                handled = true;
                break;

            // The three repeat items call setRepeatMode without a message, so no toast appears;
            // without a playlist they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Builds share text. Example: the service plays "Ep 5" at uri U, giving the
            // listening_to text for "Ep 5" followed by " U". With no track and no current list
            // item, the text names the app instead.
            case R.id.share:
                String status = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Get the title
                    String title = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string counts as empty, so only the
                    // uri is shared.
                    if ((title != null && title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, title);
                    }

                    // Now add the URL
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        if (status.length() > 0)
                        {
                            status += " ";
                        }
                        status += currentTrack.uri;
                    }
                }
                else
                {
                    // Without a service track, the list's current item is described instead,
                    // through describeNowPlaying.
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();
                        if (index != -1)
                        {
                            status = describeNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }
                if (status.length() == 0)
                {
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Sends the service's stop action; the item counts as handled even with no service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view != null)
        {
            switch (view.getId())
            {
                // The playlist is handed to the service before the play intent, so TRACK_INDEX is
                // read against this list. The index is the list's current index, or 0 without a
                // list.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22038");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // When the service is playing this list the service moves; otherwise only the list
                // cursor moves and the rows redraw, without any playback.
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as previous; the local move uses AdvanceMode.MANUAL.
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with a toast. A
                    // missing playlist counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode rmode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (rmode)
                    {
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
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and saves its name under
     * REPEAT_MODE. Then it shows the message, if any, through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // The preference file name is the literal given here, not the one from getPreferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Only show the message if it is not empty
        if (message != null && message.length() > 0)
        {
            // Create the toast if needed
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the list scroll plus the playlist's player state and current index into the activity's
     * private preferences.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0
            // so that refreshList scrolls to the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, pos);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the position is kept even if the activity is killed while in the
        // background.
        savePosition();

        retaining = false;
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding; expansions started by
        // refreshPlaylist save their own result.
        if (playlistExpandable)
        {
            if (!Podcast22038_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The running task keeps its own cacheService reference, so cancelling stops it even
        // though the field is cleared below.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The tracker is detached before unbinding, so the adapter does not query a service that
        // is being released.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheTracker(null);
        }

        // Called before cacheService is cleared, so it receives the bound instance when there is
        // one, and null otherwise.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;

            cacheService = null;
        }

        // Unregistering here pairs with the null-guarded registration in onStart.
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that setStatusText and the seek updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenActionReady, so a spinner request does not carry over to
        // the next menu.
        hideRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file. maxAge is passed as MAX_AGE_MILLISECS:
     * onCreate passes 0 when restoring the info dialog and one day otherwise, and onRestart passes
     * one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent managerIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.action.LOAD", null,
                this, Podcast22038_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.action.SAVE", null,
                this, Podcast22038_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the list to save from its static slot, so it is set before the service
        // starts.
        Podcast22038_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Asks the manager to build the list from the resource arrays and save it afterwards. The
     * progress spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast22038_PlaylistManager.class);

        // A template with no tracks: same cacheKey, source, shuffle, repeat and owner class as the
        // fixed list in onCreate. The manager adds the tracks from the resource ids passed below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.cacheKey = "Podcast22038/podcast_playlist_601131_278432_22038";

        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();

        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22038_Episode";

        // Published before startService, so the manager finds the template when the intent
        // arrives.
        Podcast22038_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast22038_track_files);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast22038_track_titles);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast22038_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast22038_track_types);

        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself; this is why PLAYLIST_EXPANDED, unlike
        // PLAYLIST_LOADED, does not call savePlaylist.
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // The spinner may be deferred if the refresh item does not exist yet.
        showRefreshProgress();
    }

    private void clearAutoPlayTrack()
    {
        autoPlayTrack = -1;
    }

    private void clearPendingAutoPlayFirst()
    {
        pendingAutoPlayFirst = false;
    }

    /**
     * Only expandable lists react to a restart. Fixed lists keep the instance built in onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Podcast22038_PlaylistManager.readStatus(this);
            // Only expandable playlists react here. An EXPANDED status triggers a new expansion,
            // and a SAVED status reloads with a one-day max age.
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll and, if the service is bound,
     * consumes a pending auto-play request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // cacheService may still be null here; cacheConnection attaches it later through
            // setCacheTracker.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast22038));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheTracker(cacheService);
                }
            }
        }

        // The index comes from savePosition, with 0 (top) when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service nothing is played here; audioConnection handles the pending
        // request when it connects.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSame). A stopped service always gets the track; a paused service gets it
                // only when paused on a different list; a paused service on this same list is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused()) && (!isSame))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so a service that is busy with this list is
                // not interrupted later by the same request.
                autoPlayTrack = -1;
            }
            else
            {
                // With no request pending, the method returns early and leaves
                // pendingAutoPlayFirst false.
                if (!pendingAutoPlayFirst)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && (!isSame))
                {
                    playTrack(0);
                }
            }
            // Reached after either auto-play path, so a first-track request cannot run after an
            // explicit index was handled.
            pendingAutoPlayFirst = false;
        }
    }

    /**
     * Before handing a new playlist to the service, carries the service's current track and player
     * state into it, so playback does not jump to the start. Does nothing without a service or
     * with a null list.
     */
    private void applyPlaylist(Playlist p)
    {
        if ((audioService != null) && (p != null))
        {
            // Carry the current track over from the audio service's playlist
            final Playlist old = audioService.getPlaylist();
            if (old != null)
            {
                // Runs before any matches or isSamePlaylist comparison in this method.
                Playlist.prepare();

                // The index search runs only when the service's list does not match the activity's
                // playlist field, and only when that list and p are the same list.
                if (!old.matches((Object) playlist))
                {
                    // Ignore if the new list does not match the active playlist
                    if (!old.isSamePlaylist(p))
                    {
                        return;
                    }
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is looked up in p.
                    int index = old.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(old.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Lookup by item first, then by uri. Example: the current episode
                            // moved from index 3 to 5 after an expansion, so both lookups give 5.
                            index = p.indexOf(current);
                            if (index == -1)
                            {
                                index = p.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the item is gone, leaves p's own current
                    // index unchanged.
                    if (p.isValidIndex(index))
                    {
                        p.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a list, even when the index step above was
                // skipped.
                p.playerState = audioService.getState();
            }

            // Set the playlist
            audioService.setPlaylist(p);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // Only the first grant result is checked, since each request asks for one
                // permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Pending values are cleared for every request code, including those passed to the
        // superclass.
        clearPendingRequestType();
        clearPendingTrackIndex();
    }

    private void clearPendingRequestType()
    {
        pendingRequestType = -1;
    }

    private void clearPendingTrackIndex()
    {
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request first, so the rationale dialog and the permission result can find it.
     * Then it acts at once, asks for storage permission, or shows a rationale first.
     */
    private void handleStoragePermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when Android reports that one should be shown,
            // typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        clearPendingRequestType();
                                        clearPendingTrackIndex();
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType becomes the request code, so
                                        // onRequestPermissionsResult maps it to the same sound
                                        // type.
                                        ActivityCompat.requestPermissions(Podcast22038.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                        return;
                                    default:
                                        clearPendingRequestType();
                                        clearPendingTrackIndex();
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                clearPendingRequestType();
                                clearPendingTrackIndex();
                            }
                        });
                return;
            }
            // No rationale needed: ask directly. The outcome arrives in
            // onRequestPermissionsResult, which also clears the pending values.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Permission already held: acts now and clears the pending request.
        switch (requestType)
        {
            case PERMISSION_REQUEST_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        clearPendingRequestType();
        clearPendingTrackIndex();
    }

    /**
     * Asks the user to open the system write-settings screen for this app. The pending request
     * stays stored until onActivityResult decides whether to continue.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingRequestType();
                                clearPendingTrackIndex();
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri sends the settings screen straight to this
                                // application's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                clearPendingRequestType();
                                clearPendingTrackIndex();
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        clearPendingRequestType();
                        clearPendingTrackIndex();
                    }
                });
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and for ringtones that the device has a phone radio. Only then does it
     * start SetRingtoneService with the item, asset folder and type. Each failed check shows its
     * own toast.
     */
    private void setTrackAsSound(final int trackIndex, final int type)
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem trackData = null;
                // An out-of-range index leaves trackData null and falls to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    trackData = playlist.getItem(trackIndex);
                }
                if (trackData != null)
                {
                    boolean isStream = trackData.type.isLiveStream();
                    if (isStream)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as capable. PHONE_TYPE_NONE blocks
                        // ringtones only; notification and alarm sounds go ahead.
                        boolean networkReady = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (!networkReady && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", trackData);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. setTrackAsSound, the only caller,
     * receives only the three types handled here.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Selects the track in the list, hands the list to the service and sends PLAY with the index
     * and any saved resume position. It binds again if the connection was lost.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // Set before the adapter lookup; the item itself comes from the adapter, so without an
            // adapter nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem trackData = null;
        if (adapter != null)
        {
            trackData = (AudioItem) adapter.getItem(trackIndex);
        }

        if (trackData != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);

            // Resume at the saved position
            if (cacheService != null)
            {
                int pos = cacheService.getProgress(trackData.uri);
                // Zero is included, so a rewound track starts at 0 explicitly; a negative value
                // adds no SEEK_TO extra.
                if (pos >= 0)
                {
                    playerIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", pos);
                }
            }

            startService(playerIntent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;

            // Binding with the play intent targets the same service component as the one bound in
            // onStart.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a click on a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast22038_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast22038_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen starts only after AdManager has run its interstitial, through the
        // runnable.
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    // Context menu groups: 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download,
    // 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
    @Override
    public void showContextMenu(ContextMenu menu, int index)
    {
        // Builds the menu for one row: item id = track index, group id = action. Entries that
        // depend on cache state appear only with a bound cache service, and share is added for any
        // valid index.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null)
            {
                // Downloadable remote items not yet cached get download, cancel and stream
                // entries. Local, cached, not downloadable or null items get the play, pause, stop
                // and delete entries below.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri))
                {
                    if (contextDownloadEnabled)
                    {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null)
                        {
                            CacheItem.CacheState state = cacheService.getStatus(uri);
                            // Example: status NONE offers download and download-and-play;
                            // STREAMING offers download only; QUEUED, DOWNLOADING, DOWNLOADED or
                            // PLAYING offer neither.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload)
                        {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only while a download is running.
                    if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    boolean isStreamable = false;
                    if (cacheService != null)
                    {
                        CacheItem.CacheState state = cacheService.getStatus(uri);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        isStreamable = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (isStreamable)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service plays this list and this row is its current index.
                    boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind only past position 0. For
                    // other rows, rewind appears when the cache holds saved progress.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    // This branch reads the playlist's stored playerState rather than asking the
                    // service, and counts Preparing as pausable.
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isCurrent || state != AudioService.PlayerState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent)
                    {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items that are in the cache.
                    if (item != null && cacheService.isCached(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads back the row index and action encoded by showContextMenu. Group cases that do not
     * apply still consume the selection, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int index = item.getItemId();
        // -1 marks an item not built by showContextMenu.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Before API 23, or with write-settings permission held, the request goes
                    // straight to the storage step; otherwise the settings dialog comes first.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                    {
                        handleStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                    {
                        handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                    {
                        handleStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                    return true;
                }
                break;
            // Shares one row's description; a null item or missing playlist shows a toast instead.
            case 4:
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem trackData = playlist.getItem(index);
                        if (trackData != null)
                        {
                            String status = describeNowPlaying(trackData);
                            if (status.length() == 0)
                            {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the track and shows progress dialog 3; onPrepareDialog starts the fetch that
            // later opens dialog 2.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoData = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play. A fresh request id keeps this PendingIntent separate from
            // earlier ones, so the track index is not overwritten. With the service bound the call
            // is direct; otherwise a DOWNLOAD intent starts the service with the autoplay extras.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int reqId = RequestCodes.next();
                        PendingIntent playIntent = buildPlayIntent(this, playlist, index, audioItem.title, reqId);
                        if (playIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22038");
                        return true;
                    }
                }
                break;
            // Plain download: same two routes as the case before it, without an autoplay intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Stream and play share playTrack; the service decides whether to read the cached file
            // or stream.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22038");
                return true;
            case 16:
                if (audioService != null)
                {
                    // Pause and stop act only while this row is still the service's current track;
                    // otherwise the selection is consumed without effect.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Rewind: a current track seeks to 0 and its saved progress is reset; any other row
            // only has its saved progress reset. The rows then redraw.
            case 18:
                if (audioService != null && (playlist != null))
                {
                    boolean done = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            String uri = playlist.getItemUri(index);
                            cacheService.setProgress(uri, 0);
                        }
                        done = true;
                    }
                    else if (cacheService != null)
                    {
                        String uri = playlist.getItemUri(index);
                        cacheService.setProgress(uri, 0);
                        done = true;
                    }
                    if (done)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent; the DELETED broadcast
            // then shows a toast.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds share text: title, then optional "(artist, album, date)", then uri, wrapped in
     * listening_to. Example: title "Ep 5", artist "A", no album, a parseable year, uri U gives "Ep
     * 5 (A, <short date>) U". Without a title only the uri is used; a null item passes an empty
     * string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String trackDesc = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of artist, album or year is
                // present.
                boolean hasData = (hasArtist || hasAlbum || hasYear);
                if (hasData)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear)
                        {
                            sb.append(", ");
                            // The year string is parsed as a full date and formatted with
                            // abbreviated month names.
                            Date date = DateParser.parse(year);
                            sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasYear)
                        {
                            sb.append(", ");
                            Date date = DateParser.parse(year);
                            sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The title is non-empty here, so a space always separates it from the uri.
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
                trackDesc = trackDesc + title;
            }
            else
            {
                // With no title and no uri, trackDesc stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackDesc = trackDesc + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    // Dialog ids: 2 shows the track info, 3 shows progress while getting it
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs created here are kept by the activity per id; each later showDialog reuses them
        // and calls onPrepareDialog again.
        switch (id)
        {
            // The content view is kept in trackInfoView so onPrepareDialog can fill it and the
            // scroll can be saved.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // The state is reset only when a fetch is running, and removeDialog drops
                        // this instance so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoData = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2: fills the title and four optional sections. Dialog 3: starts the fetch that fits
     * the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, line and text with GONE when its value
                // is empty, so no blank space remains. The same pattern repeats for album, year,
                // stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the ScrollView has its
                            // content height; before that scrollTo would be clamped.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams get a status query unless their uri equals lastBadHtml. Assets are read
            // from a file descriptor, and anything else is fetched by uri; each result reaches
            // showTrackInfo.
            final AudioItem audioItem = trackInfoData;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    if (shouldQueryStatus(audioItem.uri))
                    {
                        trackInfoData = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Skipped query: the dialog shows with empty metadata, giving only the title
                    // and description.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                trackInfoData = audioItem;
                // These callbacks pass StreamMetadata.empty(), so file tracks show the item title
                // and description only.
                MetadataCallback listener = new MetadataCallback()
                {
                    @Override
                    public void onMetadata(TrackMetadata metadata)
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.assetFolder : null;
                        // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
                        // or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the state is cleared, and the progress dialog is removed in a
                        // posted runnable after preparation returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoData = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A null item closes the progress dialog and records an analytics error event.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * A null uri is never queried.
     */
    private boolean shouldQueryStatus(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * May run on a task callback. It clears the fetch state at once and posts the UI work to the
     * main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoData = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), since onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label depends on whether the uri differs from lastBadHtml, using the
                    // same test that chose the query.
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info",
                            shouldQueryStatus(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional metadata. Artist, album and year are
     * always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcast;
        // Compared by identity with the shared empty instance; real metadata adds the song title
        // and status lines.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item "Radio X" with song "Tune" gives "Radio X", a blank line, then "Tune".
            // An empty song title leaves the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle()
                    : audioItem.title;
            // Five lines: online or offline (non-zero streamStatus means online), current and
            // unique listeners, peak, max, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Cache broadcasts: STATUS_CHANGE redraws, DELETED shows a toast for tracks in this list,
     * LOADED for either cache file resyncs and redraws, and ERROR shows its message.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isServiceReady();

            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1)
                {
                    Toast.makeText(Podcast22038.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Only this screen's two cache files trigger a resync.
                if (filename != null
                        && (filename.equals(CACHE_FILENAME) || filename.equals("Podcast22038_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            // Together these tests match ERROR only; CANCELLED and any other action do nothing.
            if (!"com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast22038.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Audio broadcasts are handled only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            // A state change redraws the rows so the play and pause icons follow the player.
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates move the seek bar and time text; the default is 0 when the
                    // extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                    return;
                }
                isSeekUnavailable();
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                refreshNowPlayingText();
                return;
            }
            // Together these tests match ERROR only; TRACK_CHANGED is ignored. A non-null message
            // replaces the status text.
            if (!"com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Takes the manager's result. For loaded and expanded playlists it adopts the published list,
     * applies default repeat and shuffle, carries the player state over, redraws, and hands the
     * list to the service.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean update = false;
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list being replaced. A service with no list also counts.
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    update = true;
                }
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist p = Podcast22038_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The manager's static slot holds the result; a null slot leaves everything
                    // unchanged.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is saved again, so the file on disk matches the
                    // adopted list.
                    savePlaylist();

                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isPlaybackLocked();
                    isSeekUnavailable();
                    isServiceReady();

                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // No saved playlist was found, so the list is built from the resource arrays.
            if ("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean update = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    update = true;
                }
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist p = Podcast22038_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();

                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isServiceReady();

                    supportInvalidateOptionsMenu();
                }

                // Hidden even when no playlist was published, so the spinner cannot stay on.
                hideRefreshProgress();
                return;
            }
            // Together these tests match ERROR only. An unknown status name makes
            // PlaylistStatus.valueOf throw IllegalArgumentException.
            if (!"com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app601131.Podcast22038.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs to hide the refresh progress.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the deferred flag as well, so onCreateOptionsMenu does not start the spinner
        // again.
        startProgressWhenActionReady = false;
    }

    /**
     * Expands the refresh action view at once if the item exists, or otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // Start the progress once the refresh action is available
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Position is passed to TimeFormatter unchanged.
     */
    private static String formatTime(int pos)
    {
        return TimeFormatter.formatTime(pos);
    }

    /**
     * Looks the view up lazily, because onStop does not keep it; a layout without time_current
     * ignores the text.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String message)
    {
        // Stored before the view lookup, so the message is saved for recreation even when the view
        // is missing.
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * As written, yields Playlist.ShuffleMode.SEQUENTIAL, which every playlist built or loaded
     * here receives.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is the same
     * list.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
