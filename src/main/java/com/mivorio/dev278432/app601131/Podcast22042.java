/*
 * Drives a podcast episode list screen: it shows a playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and asks
 * Podcast22042_PlaylistManager to load, expand and save the playlist. onCreate either builds the
 * playlist directly from resource arrays or, when those arrays are expandable, asks the manager
 * for the saved JSON playlist; results come back through PlaylistManagerReceiver, which swaps in
 * the new list and reconciles it with the playing service. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * two must stay paired. Option menus, row context menus and buttons turn user choices into service
 * intents, while PlaylistSyncTask reconciles cached-download states with files on disk and with
 * the player's current track.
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
import android.support.v4.view.MenuItemCompat;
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
 * The adapter built in refreshList receives this activity three times, as context, item click
 * listener and context menu listener, so row taps come back to onItemClick and long-press menus
 * are filled by showContextMenu.
 */
public class Podcast22042 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the analytics category for every event sent here; analyticsEvent lowercases it and
     * appends "_event".
     */
    private final static String ACTIVITY_TYPE = "Podcast";
    private final static String ACTIVITY_NAME = "Podcast22042";
    /**
     * Prefix for this screen's own cache index file, passed to setCurrent; a LOADED broadcast
     * naming this file or the shared "audio_cache.dat" triggers a resync of the list.
     */
    private final static String AUDIO_CACHE_PREFIX = "Podcast22042_";

    /**
     * Null until audioConnection.onServiceConnected runs, which happens asynchronously after
     * bindService, so every use of the service checks for null first.
     */
    private AudioService audioService;
    /**
     * audioServiceConnected is set by the connection callback; audioBindRequested stops onStart
     * from binding a second time while an earlier bind is still pending. onStop resets both only
     * after a completed connection.
     */
    private boolean audioServiceConnected = false;
    private boolean audioBindRequested = false;

    /**
     * Set by cacheConnection and cleared in onStop; while null, context-menu download and delete
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers only
     * when the field is null, and onStop unregisters and nulls it, so repeated starts never
     * register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recent PlaylistSyncTask; service connections and LOADED broadcasts replace it
     * with a new one, and onStop cancels the task held here.
     */
    private PlaylistSyncTask syncTask;

    /**
     * The list the screen shows; it can be replaced by the service's own copy when the audio
     * service connects, or by the list the manager loaded or expanded, so code always reads this
     * field rather than keeping a local copy.
     */
    private Playlist playlist;
    private CacheSource cacheData;
    private PlaybackMode playerMode = PlaybackMode.STREAM;      // proper default set in onStart()
    /**
     * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm, as mapped in
     * startSetSound) and pendingSoundType holds the playlist row index, both waiting across a
     * permission request; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * URL of the last live stream whose info lookup gave no data; isNewHtml compares against it so
     * that URL is not fetched again. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    private int defaultTitleColor = -536870913;
    private int defaultTextColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private int toolbarColor;
    int accentColor = -1;

    /**
     * Gates the "download" and "download and play" entries in showContextMenu; it is static, so it
     * is shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;

    /**
     * shareItemEnabled gates the per-row share entry (group 4), while shareMenuEnabled keeps the
     * toolbar share action; when that flag is false, onCreateOptionsMenu removes the item.
     */
    private boolean shareItemEnabled = true;
    /**
     * True when the resource arrays call for expansion by the manager; it decides whether onStop
     * saves, whether onRestart reloads, and whether the refresh action exists.
     */
    private boolean playlistExpandable;
    private boolean shareMenuEnabled = true;
    /**
     * autoPlayTrack is the "AutoPlayTrack" launch extra, -1 when absent; it is consumed once, by
     * refreshList or by the audio connection, whichever first finds both playlist and service
     * present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * needRefreshAction decides whether the refresh menu item is kept; refreshInProgress remembers
     * a request to show refresh progress made before that menu item existed, and
     * onCreateOptionsMenu replays it.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, choosing that group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The track-info dialog's contents and scroll offset are kept in fields, saved in
     * onSaveInstanceState and restored in onCreate, so onPrepareDialog can rebuild the same dialog
     * after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the row whose info lookup is running and pendingTrackTask is that
     * lookup; both are cleared when the result arrives, when the progress dialog is cancelled, or
     * in onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;

    /**
     * Static and shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    // Blinking of the current time text
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread, which the background info callbacks rely on when they show dialogs.
     */
    private final Handler uiHandler = new Handler();
    private String statusText;
    /**
     * Each time the Blinker runs this, the current-time text is shown or hidden according to
     * blinkOn, and the flag is then flipped, so consecutive runs alternate VISIBLE and INVISIBLE.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the time text, then reposts
     * itself one second later only while the service is playing, so updates stop on pause or stop
     * and the runnable must be posted again to restart them.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the seek bar is still given -1
                    // and the time text shows "0:00" instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        // The time view is looked up lazily and cached in the field, since it may
                        // not have been found when this runnable was created.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                    else {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the PendingIntent that starts AudioService with the PLAY action for one track;
     * onContextItemSelected hands it to the cache service as the auto-play intent, so playback can
     * begin once a download finishes.
     */
    static PendingIntent buildPlayIntent(
            Context context,
            Playlist playlist,
            int index,
            String hashName,
            int requestCode) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        // The playlist id is added only for a non-null playlist, and the title extra only when
        // hashName is non-empty, so the service sees those keys as absent otherwise.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast22042_PlaylistManager.getActionPrefix());
        if (hashName != null && !hashName.isEmpty()) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", hashName);
        }

        // Pending intent for loading the playlist
        Intent loadIntent = Podcast22042_PlaylistManager.createLoadIntent(context, "Podcast22042_playlist.json");
        // The nested load intent gets its own id from RequestCodes. A PendingIntent with the same
        // request code and an equal intent would otherwise be reused.
        intent.putExtra(
                "com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        // With flags 0, an existing PendingIntent for the same request code and intent is returned
        // with its old extras. Callers pass a fresh RequestCodes id so every track gets its own.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    //
    //  =====================================================================================
    //  android callbacks
    //  =====================================================================================
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog, status and refresh state from the bundle, reads the
        // auto-play extra only on a fresh launch, then either starts a manager load or builds the
        // playlist directly. The restore must come first, because whether the info dialog is
        // showing or pending decides the maximum age passed to loadPlaylist.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22042_activity_title);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the colour as not yet set, so it is assigned once here and kept if already set.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameResId(this);
        }

        // dialogPending is true when the info dialog was showing or a lookup was still running
        // when state was saved; for a fresh launch it is false.
        boolean dialogPending;
        if (savedInstanceState != null) {

            dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = dialogPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was in progress, which counts as a pending
            // dialog even if showingTrackInfo was false.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                dialogPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Only a saved status text is reapplied, so a restored screen does not overwrite the
            // title view with null.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            // The bundle key names differ from the fields: "StartProgressWhenActionReady" holds
            // refreshInProgress and "PlaylistIsExpandable" holds playlistExpandable, matching what
            // onSaveInstanceState writes.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            dialogPending = false;
        }

        Intent intent = getIntent();
        // Read only when there is no saved state, so a rotation does not replay the auto-play
        // request; -1 means none.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared here, so in the shown code only an explicit AutoPlayTrack extra starts
        // playback on its own.
        this.autoPlayPending = false;

        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the list. Expandability is recomputed only on a fresh launch, since a
        // restored bundle already carries it.
        if (Podcast22042_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22042_track_types, R.array.Podcast22042_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast22042_PlaylistManager.isExpanding(this)) {
                // The menu is not created yet, so refreshItem is still null and showRefreshAction
                // only records refreshInProgress for onCreateOptionsMenu to act on.
                showRefreshAction();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22042_track_types, R.array.Podcast22042_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day maximum age. While the info dialog is showing or pending, a max age of
                // 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && ! dialogPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // For a non-expandable playlist the list is built straight from the four resource
                // arrays, with a fixed cache key, MANUAL source and repeat OFF, and shown at once
                // by refreshList with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast22042/podcast_playlist_601131_278432_22042";
                expander = expander.addTracks(
                        this, R.array.Podcast22042_track_files, R.array.Podcast22042_track_titles,
                        R.array.Podcast22042_track_descriptions, R.array.Podcast22042_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22042_Episode";
                this.playlist = expander.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in displayRotation; it stays -1 when no
        // default display is returned.
        WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22042_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * The parent activity class names come from a shared resource array rather than from this
     * class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bgColor of -1 leaves the stored toolbar colour unchanged; any other value replaces it.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
        }
    }

    /**
     * After the delayed ad load, the banner is loaded again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on every start, so each step checks state first: services are bound only when neither
     * connected nor already requested, and each receiver is registered only when its field is
     * null. The play mode is reread so preference changes made elsewhere take effect.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
        // audioConnection, so audioService stays null until then.
        if (!audioServiceConnected && ! audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises the binding's priority.
        if (!cacheConnected && ! cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && this.audioCacheService != null) {
            this.audioCacheService.loadAndMerge("audio_cache.dat");
            this.audioCacheService.setCurrent(AUDIO_CACHE_PREFIX + "cache.dat");
        }

        // All four receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // through it inside this process reach them.
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the list scroll position and the playlist's player state and current track before the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        this.retainingInstance = false;
    }

    /**
     * The order matters: the playlist is saved while still present, the adapter drops its cache
     * tracker before the cache service is unbound, and requestSave receives the service reference
     * before it is nulled. Receivers are unregistered and cached views dropped so the next onStart
     * starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; expansion itself is
        // started with SAVE_AFTER_EXPANDING set.
        if (this.playlistExpandable && ! Podcast22042_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.audioServiceConnected) {
            unbindService(audioConnection);
            this.audioServiceConnected = false;
            this.audioBindRequested = false;
        }

        // Detaching the tracker first stops rows from querying a cache service that is about to be
        // unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);
        if (this.cacheConnected) {
            unbindService(cacheConnection);
            this.cacheConnected = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping titleView makes setStatusText look the view up again after the restart.
        this.titleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info lookup and drops the pending item and service reference before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
     * expansion, a SAVED status loads the saved file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refreshOnRestart();
            final PlaylistStatus status = Podcast22042_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back, using the same key names.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * The share item is shown as an always-visible action unless disabled; the refresh item is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is stored so showRefreshAction and hideRefreshAction can expand or collapse
        // it later; when the item is removed it is set to null, and those methods fall back to the
        // refreshInProgress flag.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The "go to current track" entry is visible only when the service holds this same playlist
     * and the playlist has a current index; supportInvalidateOptionsMenu calls after connections
     * and loads make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenu = menu.findItem(R.id.goto_current_track);
        if (gotoMenu != null) {
            boolean enabled = false;
            if (this.playlist != null && audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoMenu.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item left unhandled here is passed to MivorioActivity at the end.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items are left unhandled, so they go to the
                // superclass.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String prompt = null;

                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(repeatMode, prompt);
                    handled = true;
                }
            }
            break;

            // The episode screen receives only the index in the intent; the playlist itself is
            // handed over through the manager's static setLoadedPlaylist before the activity
            // starts. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task.
            case R.id.goto_current_track: {
                Intent intent = null;
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast22042_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast22042_PlaylistManager.setLoadedPlaylist(this.playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
            }
            break;

            // handled stays false for these two items, so they are also passed to MivorioActivity.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }
            }
            break;

            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // followed by the item URI; for example "Ep 5" and "ep5.mp3" give listening_to("Ep 5")
            // plus " ep5.mp3". Without a track it uses the playlist's current item, and as a last
            // resort the app name.
            case R.id.share: {
                String shareText = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(this.playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
            }
            break;

            // The scroll position is saved before expansion, since the expanded list replaces the
            // current one.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(ACTIVITY_TYPE, "Refresh", ACTIVITY_NAME);
                Analytics.trackEasyEventWithCategory(ACTIVITY_TYPE, "Refresh", null);
                handled = true;
            }
            break;

            // Stopping is sent as a service intent built from the service's own stop action and
            // class, not as a direct method call.
            case R.id.stop: {
                handled = true;

                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
        }

        // Unhandled items fall through to MivorioActivity.
        if (! handled) {
            return super.onOptionsItemSelected(item);       // handle MivorioActivity options
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The service first receives this screen's playlist, then a play intent for its
                // current index, or index 0 when there is no playlist.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        serviceIntent.putExtra(
                                "com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
                    }
                }
                break;

                case R.id.pause: {
                    if (this.audioService != null) {
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                    else {
                        if (this.playlist != null) {
                            this.playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                // Same split as prev: the service advances when it holds this playlist, otherwise
                // the local playlist advances with MANUAL mode.
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                    else {
                        if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a matching toast for
                // each; with no playlist the mode is treated as OFF, so the first tap selects
                // ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
     * Negative indexes are ignored. The playlist is handed over through setLoadedPlaylist, as in
     * goto_current_track, because the intent carries only the index.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast22042_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast22042_PlaylistManager.setLoadedPlaylist(this.playlist);
        // The episode screen opens after the interstitial, through StartActivityRunnable.
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    /**
     * Each entry's group id encodes the action and its item id is the row index;
     * onContextItemSelected reads both back. Playback and download entries are added only while
     * the cache service is connected, while the share entry depends only on shareItemEnabled.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean isCurrentTrack = true;
                // This branch covers remote, downloadable items not yet cached; cached, local or
                // non-downloadable items take the else branch, which offers plain play and delete
                // instead of download and stream.
                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isLocalFile()
                        && ! this.audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadStatus;
                        // Download is offered unless the URI is already queued, downloading,
                        // downloaded or playing, and "download and play" is further withheld while
                        // streaming; a QUEUED item therefore gets no download entries.
                        boolean canDownload = this.audioCacheService != null
                                && (downloadStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED
                                && downloadStatus != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancelling a download is offered only while the cache reports DOWNLOADING
                    // for this URI.
                    if (this.audioCacheService != null
                            && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the URI is already streaming, downloading,
                    // downloaded or playing; a QUEUED or STOPPED item still gets the stream entry.
                    boolean canStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as the current track only when the service holds this same
                    // playlist and the row is that playlist's current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || ! this.playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // In this branch pause and stop follow the live service state, while the else
                    // branch follows playerState stored on the playlist.
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        // For a row that is not current, rewind is offered when the cache holds
                        // saved progress above 0 for its URI.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || ! this.playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // playerState is the copy kept on the playlist, set for example by
                    // syncServicePlaylist from the service's state.
                    AudioService.PlayerState state = this.playlist.playerState;
                    if (! isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache reports the URI as cached.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info; its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both
            // OK and cancel clear showingTrackInfo, so the dialog is not restored afterwards.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int buttonId) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            }

            // Dialog 3 is the indeterminate progress shown while the lookup that onPrepareDialog
            // starts is running.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress stops the lookup and removes dialog 3, so the next
                // showDialog(3) builds it afresh; nothing happens here when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields; for dialog 3 it starts the
     * lookup, so each showDialog(3) begins a new lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled while the dialog is not marked as showing or its view has not
                // been inflated.
                if (! this.showingTrackInfo || this.trackInfoView == null)
                    break;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The same pattern is repeated for artist, album, year, stream info and
                // description: a null or empty value hides the heading, divider line and text, and
                // any other value shows all three with the text set.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the current UI pass,
                        // once the description text has been set.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;

            // Live streams get a stream-info lookup on the item URI; every other item gets a tag
            // lookup, read from an asset file for assets or from the URL otherwise.
            case 3: {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String htmlUrl = audioItem.uri;
                        // A URL that already returned no data is not fetched again; the dialog
                        // shows the item with empty stream metadata instead.
                        if (isNewHtml(htmlUrl)) {
                            this.pendingTrackItem = audioItem;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata trackInfo) {
                                    // Remember a stream whose 7.html gave no information
                                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                                        lastBadHtml = htmlUrl;
                                    }
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };

                            // The task is kept in pendingTrackTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            this.pendingTrackTask = task;
                            task.execute(new String[]{htmlUrl});
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        // The callback clears the pending state and posts the dialog switch to
                        // uiHandler, removing dialog 3 and showing dialog 2 with the tags.
                        this.pendingTrackItem = audioItem;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata tags) {
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty or missing tag title falls back to the item
                                            // title; with no tags, artist, album and year become
                                            // "", and the stream section is always "" for
                                            // non-stream items.
                                            trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                            trackInfoArtist = tags != null ? tags.artist : "";
                                            trackInfoAlbum = tags != null ? tags.album : "";
                                            trackInfoYear = tags != null ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            this.pendingTrackTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String trackFolder = (this.playlist != null) ? this.playlist.assetFolder : null;
                                // An asset folder is prefixed when set and non-empty: folder
                                // "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a null or
                                // empty folder leaves "ep1.mp3".
                                String assetPath = trackFolder != null && !"".equals(trackFolder) ?
                                        trackFolder + "/" + fileName :
                                        fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the dialog still appears,
                                // showing the item's own title and description through
                                // applyTrackInfo with no metadata.
                                this.pendingTrackTask = null;
                                this.pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            applyTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            this.pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed and the case is reported to analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            // Request 50 is the system write-settings screen opened by requestWriteSettings; if
            // the permission is now held and a sound request is pending, it resumes through
            // startSetSound, otherwise the pending request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                        startSetSound(this.pendingRequestCode, this.pendingSoundType);
                    }
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingSoundType = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound kinds used as request codes in startSetSound; a grant calls
     * setSound with the pending row index, for example code 2 maps to TYPE_NOTIFICATION. Every
     * path clears the pending values afterwards, so a denied request is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index and the group id the action; an id of -1 is left to
        // the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int index = item.getItemId();

        switch (item.getGroupId()) {

            // Groups 1 to 3 set a ringtone, notification or alarm sound: if settings are writable
            // they go straight to startSetSound, otherwise the user is asked first.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            // Download and play: live streams and non-downloadable items are ignored. A fresh
            // RequestCodes id is drawn on each tap for the auto-play PendingIntent.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                buildPlayIntent(
                                        this,
                                        this.playlist,
                                        index,
                                        audioItem.title,
                                        requestCode);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying the URI, the auto-play flag and
                            // the PendingIntent starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEventWithCategory(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Plain download, with auto-play false and no play intent, using the same direct call
            // or intent fallback as group 11.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service and has no intent fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and play both go through playTrack, which resumes from any saved cache
            // progress.
            case 14:
            case 15:
                playTrack(index);

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
                break;

            // Pause and stop act only on the current track of the same playlist held by the
            // service; any other row is ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Rewind on the current track seeks the player to 0 and clears saved progress; on any
            // other row only saved progress is cleared, and only while the cache service is bound.
            // The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean setDisplay = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                        }
                        setDisplay = true;
                    }
                    else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                            setDisplay = true;
                        }
                    }

                    if (setDisplay) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete uses the bound cache service when available, otherwise a DELETE intent
            // carrying the URI.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Stores the row as the pending item and shows dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Per-row share uses buildShareText; a missing playlist or item shows an error toast
            // and starts nothing.
            case 4:
                if (this.shareItemEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

// Loading/saving state

    private static String analyticsEvent() {
        // "Podcast" lowercased plus "_event" gives "podcast_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, later just swaps in the current playlist and cache
     * tracker, then restores the scroll position that savePosition wrote under "listIndex".
     * Finally it consumes a pending auto-play when both playlist and service are present.
     */
    private void refreshList() {

        if (this.recyclerView == null) {
            return;
        }

        // The cache service may still be null here; cacheConnection attaches it to the adapter
        // once it connects.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            this.audioCacheService,
                            R.layout.podcast_list_row_podcast22042));
        }
        else {
            PlaylistAdapter actionHost = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (actionHost != null) {
                actionHost.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    actionHost.setCacheTracker(this.audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, so it never interrupts playback of another list; the request is
                // consumed either way.
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && ! isPlayingThisPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play there is nothing more to do.
                if (! this.autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && ! isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Sets the playlist cursor, then looks up the item through the adapter, so nothing plays while
     * the adapter is missing or returns no item for that index.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem =
                adapter != null ?
                        (AudioItem)adapter.getItem(track) :
                        null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", track);
            // A stored cache progress of 0 or more is passed as SEEK_TO, so a partly heard episode
            // resumes where it was left; a negative value adds no seek.
            if (this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                }
            }

            startService(serviceIntent);
            // Dropping titleView makes the next setStatusText look the view up again.
            this.titleView = null;

            // Bind to the service in case it isn't connected yet
            if (! this.audioServiceConnected) {
                this.audioBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, then shows it in the
     * lazily found title view.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Stores a template playlist with the same cache key and settings that onCreate uses through
     * setLoadedPlaylist, then starts EXPAND with the four array resource ids and the JSON file
     * name. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
     * progress stays shown until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22042_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Podcast22042/podcast_playlist_601131_278432_22042";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22042_Episode";
        Podcast22042_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22042_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22042_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22042_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22042_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22042_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }
    /**
     * The manager decides whether the file is fresh enough from maxAgeMillisecs.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
        // which makes the receiver start an expansion instead.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.action.LOAD", null, this, Podcast22042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22042_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.action.SAVE", null, this, Podcast22042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22042_playlist.json");
        Podcast22042_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The first completely visible row is saved; -1, when no row is fully visible or the list is
     * empty, becomes 0. The player state and current track are saved too, and commit writes them
     * synchronously.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Puts a freshly loaded playlist into the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedList) {
        // When the service's list does not match this screen's, it proceeds only if it is the same
        // playlist as loadedList, then moves loadedList's cursor to the service's track, found by
        // item and then by URI; for example, a playing item now at index 4 in the loaded list sets
        // index 4. The service's state is copied and the service then receives loadedList.
        if (this.audioService != null && loadedList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches((Object) this.playlist)) {
                    if (! servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1
                            || ! AudioItem.areSameTrack(servicePlaylist.getItem(serviceTrack), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrack = loadedList.indexOf(serviceItem);
                            if (serviceTrack == -1) {
                                serviceTrack = loadedList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceTrack = -1;
                        }
                    }
                    if (loadedList.isValidIndex(serviceTrack)) {
                        loadedList.setCurrentIndex(serviceTrack);
                    }
                }
                loadedList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedList);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Supplies the shuffle mode given to new, loaded and expanded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE" in
     * a named preferences file. One Toast is reused, so rapid taps replace the shown text rather
     * than queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {

            if (prompt != null && prompt.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(prompt);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The empty-metadata test compares against the StreamMetadata.empty() instance by identity.
     * With data, the title becomes the item title, two line separators and the song title, and the
     * stream section lists status, listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamMetadata trackInfo) {
        String shoutcastInfo;
        if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        else {
            String NL = System.getProperty("line.separator");

            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + NL + NL + trackInfo.getSongTitle() : audioItem.title;
            shoutcastInfo = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += NL + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NL;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NL;
            shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NL;
            shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        this.trackInfoShoutcast = shoutcastInfo;

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending state at once, then posts the dialog switch to the UI thread. The
     * analytics label is computed after the callback may have set lastBadHtml, so an empty result
     * is reported as invalid.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackInfo) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;

        if (this.uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, trackInfo);
                    Podcast22042.this.trackInfoScrollY = 0;
                    Podcast22042.this.showingTrackInfo = true;
                    Podcast22042.this.showDialog(2);
                    Analytics.trackEasyEventWithCategory(ACTIVITY_TYPE, "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URL is never treated as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * a file exists at the path the service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * The OK and Cancel buttons both report to okListener with their button id, and dismissing by
     * back goes to cancelListener.
     */
    private void showChoiceDialog(
            String prompt,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending kind and row, then asks for external storage permission if missing,
     * showing a rationale dialog first when the system suggests one. The kind doubles as the
     * request code, so onRequestPermissionsResult can map it back. With permission already held,
     * it maps the kind to a RingtoneManager type and clears the pending values.
     */
    private void startSetSound(int type, int whichSound) {
        this.pendingRequestCode = type;
        this.pendingSoundType = whichSound;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from the field at tap time;
                                        // onRequestPermissionsResult clears both fields
                                        // afterwards.
                                        ActivityCompat.requestPermissions(Podcast22042.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                                // pendingRequestCode will be zapped later in call back
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setSound(whichSound, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(whichSound, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(whichSound, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    /**
     * Opens the system screen for changing this app's write-settings permission; its result comes
     * back to onActivityResult with request code 50. Declining or dismissing clears the pending
     * values.
     */
    private void requestWriteSettings(int type, int whichSound) {
        this.pendingRequestCode = type;
        this.pendingSoundType = whichSound;

        // Ask user to grant WRITE_SETTINGS permission, if necessary.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void setSound(int index, int soundType) {
        // Checks run in order: external storage mounted, playlist present, row valid, not a live
        // stream, and for ringtones a telephony-capable device. Each failure shows its own toast
        // and stops. A passing request goes to SetRingtoneService with the item, asset folder and
        // type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone, so only a device
                    // reporting PHONE_TYPE_NONE blocks a ringtone; notification and alarm sounds
                    // are never blocked by this check.
                    boolean hasPhone = telephonyManager == null
                            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (! hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps alarm, ringtone and notification types to display strings; any other value throws
     * IllegalArgumentException. The shown callers pass only these three types.
     */
    private String soundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, date) uri" and leaves out any part that is empty: title "Ep
     * 5", artist "Band", album "Live" and no year give "Ep 5 (Band, Live) ep5.mp3". An item
     * without a title contributes only its URI. The result is always wrapped in listening_to.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                shareText = trackTitle;

                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // A year string is parsed by DateParser and formatted as an abbreviated date; the
                // brackets appear only when at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += trackArtist;
                        if (hasAlbum) {
                            shareText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            shareText += trackAlbum;
                            if (hasYear) {
                                Date date = DateParser.parse(trackYear);
                                shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasYear) {
                                Date date = DateParser.parse(trackYear);
                                shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    shareText += ")";
                }

                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += audioItem.uri;
            }
            else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * With the menu item present, its action view is expanded and the pending flag cleared; before
     * the menu exists, only refreshInProgress is set for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        }
        else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }


    /**
     * On connection the service is taken from the binder. If the service already holds a non-empty
     * copy of this same playlist, that copy replaces the screen's, keeping its current track and
     * states; if the service holds nothing or an empty list, it receives ours; a different
     * non-empty list is left alone. A sync task and any pending auto-play follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceConnected = true;

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's copy of this playlist
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                syncTask = new PlaylistSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // The explicit launch track takes precedence; otherwise a pending auto-play starts
                // from track 0. Both flags are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Re-runs onPrepareOptionsMenu so the go-to-current-track entry reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the shared cache index and makes this screen's index the current one, the same
            // pair of calls onStart repeats when already connected.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheConnected = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent(AUDIO_CACHE_PREFIX + "cache.dat");

            // Auto-play is enabled on the service only when it holds this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // The adapter receives the tracker so rows can show download state, and the sync task
            // then reconciles those states.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(audioCacheService);
            }

            syncTask = new PlaylistSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the adapter drops the tracker, but audioCacheService
            // keeps its last reference until onStop nulls it.
            cacheConnected = false;
            cacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }
        }
    };

    /**
     * Walks the playlist off the main thread and reconciles each cache entry: a downloaded entry
     * whose file is gone is unpinned, a DOWNLOADED state not marked downloaded is pinned or reset
     * to NONE, queued items are restarted when downloads are allowed, and stale PLAYING or
     * STREAMING states are stopped. It reports whether anything changed so onPostExecute redraws
     * only then; the loop stops early once cancelled.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {

        public PlaylistSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void ... params) {

            boolean update = false;
            // The service reference is read once into a local, so a disconnect during the walk
            // does not swap it halfway.
            final AudioCacheService audioCacheService = Podcast22042.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {

                // networkEnabled holds NetworkState.isStorageAvailable() and gates the
                // file-existence checks; queuingEnabled holds NetworkState.canDownload() and gates
                // restarting queued downloads.
                boolean networkEnabled = NetworkState.isStorageAvailable();
                boolean queuingEnabled = NetworkState.canDownload();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the active item is
                    // AudioItem.empty(), so no row is treated as active.
                    AudioItem activeItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            String audioUri = audioItem.uri;
                            boolean isActiveItem = audioItem.isSameTrack(activeItem);
                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // When networkEnabled is false, a downloaded entry is unpinned
                                // even if its file is present, because the file check is skipped.
                                if (cacheItem.downloaded) {
                                    if (! (networkEnabled && cachedFileExists(cacheItem.fileName))) {
                                        // Cached file is gone
                                        audioCacheService.setPinned(audioUri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is pinned if
                                    // its file exists and otherwise reset to NONE; either way the
                                    // list needs redrawing.
                                    if (networkEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(audioUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (queuingEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (! isThisPlaylist || ! isActiveItem)) {
                                    // Only the active item can be playing
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // Bring the active item's status in line with the player
                            if (isThisPlaylist && isActiveItem) {
                                // The active row mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused; a stopped player leaves the stored
                                // state as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file-state reconciliation runs;
                    // queued downloads and playing states are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    if (! (networkEnabled && cachedFileExists(cacheItem.fileName))) {
                                        // Cached file is gone
                                        audioCacheService.setPinned(audioUri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(audioUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Boolean update) {
            // Redraws only when the task was not cancelled, something changed, and the list view
            // still exists.
            if (! isCancelled() && update.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. State changes
     * redraw the row icons, position changes move the seek bar and time text, and errors show
     * their message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                // Update playlist icons to reflect player state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the current one and is
     * synced with the service, a failed load falls back to expansion, and an expansion error stops
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service holds this playlist is decided before the playlist field is
                // replaced, so it compares against the old list; a service with no playlist counts
                // as holding it.
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static getLoadedPlaylist; the repeat
                // mode is reset to OFF and the shuffle mode reapplied on every load.
                Playlist loadedList = Podcast22042_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is saved again right away, while the expanded branch below
                    // does not save because expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist is answered by expanding the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Podcast22042_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The refresh progress is stopped even when no expanded list was available.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22042.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; only ERROR_EXPANDING changes anything, by stopping the
                    // refresh progress.
                    PlaylistStatus statusId = PlaylistStatus.valueOf(status);
                    switch (statusId) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache events: status changes redraw the list, a deletion of a URI in this playlist
     * shows a toast, a reload of either cache index file starts a new sync task, and error
     * messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update playlist icons to reflect audio download status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The toast appears only when the deleted URI belongs to this playlist, so
                    // deletions made from other screens stay silent here.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast22042.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    // Only the shared index and this screen's own index trigger a resync; other
                    // screens' index files are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals(AUDIO_CACHE_PREFIX + "cache.dat")) {

                        syncTask = new PlaylistSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Empty or missing error messages produce no toast.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast22042.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
