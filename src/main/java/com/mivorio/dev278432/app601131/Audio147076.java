/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives an AudioService by
 * starting it with intents whose action strings the service supplies. It mirrors the service's
 * state back into the play and pause buttons, the seek bar, the time labels and the title, mostly
 * through local broadcasts and a one-second progress runnable. onStart binds the audio and cache
 * services and registers four broadcast receivers; onStop saves an expandable playlist and undoes
 * each binding and registration. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by Audio147076_PlaylistManager, whose broadcasts replace the shared playlist
 * field and hand it to the service. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the activity's list and the service's list. Row context menus set system sounds
 * after permission checks, share or download a track, delete a cached copy, or open a track-info
 * dialog that background tasks fill.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev278432.app601131.Playlist.AdvanceMode;
import com.mivorio.dev278432.app601131.Playlist.ShuffleMode;
import com.mivorio.dev278432.app601131.Playlist.PlaylistSource;
import com.mivorio.dev278432.app601131.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio147076 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Turns the audio service's local broadcasts into control updates. Every broadcast is dropped
     * unless the service's playlist is the one this screen shows, so events from another screen's
     * playlist never touch these controls. A STATE_CHANGED broadcast always ends by redrawing the
     * list rows, so each row can reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a state name it does not know and on a missing extra. The
                // service has to send one of the PlayerState names.
                final AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);

                // Paused starts the blinker on the current-time label. Preparing shows the
                // service's now-playing text and resets the time to 0:00. Playing reloads the
                // whole bar through updateControls, which also restarts the one-second progress
                // runnable. Stopped resets the bar and time. Any other state only leads to the row
                // redraw after the switch.
                switch (playbackState)
                {
                default:
                    // Do nothing
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Stopped:
                    // onStop clears the seekBar field, so a Stopped broadcast that arrives before
                    // updateControls has run again looks the view up here before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // If we have a current track, clear the track title; otherwise,
                    // assume it hasn't loaded yet and keep whatever's there
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                }
                // recyclerView is used without a null check; onCreate assigns it before onStart
                // registers this receiver, so it is set by the time a broadcast can arrive.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used directly as the bar's progress and formatted by
                // TimeFormatter, so it shares the scale of the service's getDuration, which
                // updateControls uses as the bar's maximum. A missing extra reads as 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. While the service is
                // stopped, real text is blanked unless the label shows the no-track string or
                // nothing yet. Example: stopped with label "Song A" and new text "Song B" gives an
                // empty title; stopped with the label at no-track gives "Song B".
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                setTitleText(newStatusText);
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and ERROR actions. Unlike
     * AudioServiceReceiver it does not check which playlist the service plays, so cache changes
     * redraw the rows in every case.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A cache error shows its message; a cache state change redraws the rows.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // showToast drops a null or empty string, so an error broadcast without the
                // message extra shows nothing.
                showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles Audio147076_PlaylistManager's broadcasts. LOADED and EXPANDED both swap in the
     * manager's current playlist, put the stored shuffle and repeat modes on it, hand it to the
     * service and rebind the adapter. NOT_LOADED falls back to expanding from resources, and an
     * expand error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            boolean restartPlayback = false;
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartPlayback is decided before the playlist field is replaced. It is true
                // when the service has no playlist or still holds the same playlist as the old one
                // shown here, so the service is only pointed at the new list when it was following
                // this screen.
                restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio147076_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes overwrite the fields carried by the manager's list, so the
                    // new list follows the user's current shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here; expandPlaylist's request already asks the
                    // manager to save after expanding through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // audioService is not null inside this branch, because restartPlayback is
                    // false whenever there is no service.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        // A restart always marks the service's new list as an audio list
                        // (playerType 0).
                        audioService.playerType = 0;
                    }
                    updateControls();
                    // After a load, a service paused on this playlist restarts the blinking time
                    // label, as the Paused state broadcast would.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                // When the manager reports that no list was loaded, the list is rebuilt from the
                // resource arrays through expandPlaylist, whose EXPANDED broadcast comes back to
                // this receiver.
                if ("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        final RepeatMode repeatMode = getRepeatMode();
                        final ShuffleMode shuffleMode = getShuffleMode();
                        final Playlist newPlaylist = Audio147076_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (restartPlayback) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 0;
                            }
                        }
                        // The refresh animation started by expandPlaylist stops whether or not the
                        // manager returned a playlist.
                        stopRefreshAnimation();
                    } else if ("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        // Do nothing
                    } else if ("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // PlaylistStatus.valueOf throws if the STATUS extra is not a constant
                        // name; a missing extra skips the switch.
                        final String errorType = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                        if (errorType != null) {
                            final PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                            switch (status) {
                                default:
                                    break;
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR actions; both are received and
     * left without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Reconciles the cache service's entries for the playlist items on a background thread and
     * reports whether any entry changed, so onPostExecute redraws the rows only then. The cache
     * connection creates one per connect, and onStop cancels it; the item loop stops early once it
     * is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's
         * playlist, services and file check through this reference.
         */
        Audio147076 activity;

        @Override
        protected Boolean doInBackground(final Void... params)
        {
            // Synchronizes the cache entries of the playlist's items against the cached files
            // and the current playback state
            boolean updated = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read once per run from NetworkState: storage availability decides
                // whether a cached file counts as present, and canDownload decides whether queued
                // entries are started.
                final boolean permitCacheAccess = NetworkState.isStorageAvailable();
                final boolean permitCacheEnqueue = NetworkState.canDownload();
                final int count;
                AudioItem currentItem = null;
                boolean currentPlaylist = false;

                // With an audio service the loop also corrects play states against the service;
                // without one, the else branch only checks entries against their files.
                if (activity.audioService != null) {
                    currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, the marking step further down is
                        // skipped because currentPlaylist is false. The empty item only gives the
                        // isSameTrack call something to compare against.
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            // When the service plays another playlist, currentItem is the empty
                            // item, so the later play-state marking never fires for this list.
                            final boolean isCurrentItem = item.isSameTrack(currentItem);

                            // First, synchronize the cache entry against the file
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A flagged entry whose file is gone or unreachable loses its pin.
                                // An unflagged entry in the DOWNLOADED state is pinned if its file
                                // exists, or reset to NONE if not. Example: state DOWNLOADED, flag
                                // false, storage available and file present gives setPinned(uri,
                                // true) and updated = true.
                                if (cacheItem.downloaded) {
                                    // If cache is not accessible, then this item can't be "keep"
                                    if (!(permitCacheAccess && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (permitCacheAccess && activity.isCachedFilePresent(cacheItem.fileName)) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // Next, synchronize the cache entry against the playback state
                                final CacheItem.CacheState status = cacheItem.state;

                                // A QUEUED entry is started only while downloading is allowed and
                                // the item is a downloadable non-live file. A PLAYING or STREAMING
                                // entry that is not the service's current item of this list is set
                                // back to STOPPED, which clears stale play marks left by earlier
                                // tracks.
                                if (permitCacheEnqueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Mark the current item with the service's playback state
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play state is cleared
                    // or set.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // If cache is not accessible, then this item can't be "keep"
                                    if (!(permitCacheAccess && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (permitCacheAccess && activity.isCachedFilePresent(cacheItem.fileName)) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.cacheService;
                }
            }
            // The flag is boxed for the AsyncTask result type and unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            // Runs on the UI thread. A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Static, so every instance of this activity shares it; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Track status text
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSource cacheMonitor;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's texts and scroll offset. showTrackInfo fills
     * them, onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable so a recreated activity knows a fetch was under way, and it is cleared once the
     * info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info query returned null; isNewTrackInfoHtml uses it to
     * skip querying that stream again. It is volatile and saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not read yet; onCreate fills it from AppUtils, and both share paths pass it to
     * getAppName.
     */
    int themeColor = -1;
    boolean showingTrackInfo;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission answer;
     * -1 means nothing is pending. They are set before any prompt and cleared when the request is
     * declined, cancelled or answered.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private boolean cacheBound;
    /**
     * True when Playlist.isExpandable says the track list has to go through the playlist manager.
     * It decides whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
    /**
     * Set when the refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Color.WHITE masked by 0xDFFFFFFF gives 0xDFFFFFFF, white with alpha 0xDF (223 of 255).
     * applyToolbarTheme replaces both colors once the theme is known.
     */
    private int accentColor = Color.WHITE & 0xDFFFFFFF;
    private int indicatorColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * serviceBound turns true when the audio connection connects. bindRequested marks a bind call
     * already made, so onStart and playTrack do not bind twice; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the main thread, so the runnables that info tasks
     * post through showTrackInfo run there and may change dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used either
     * when the audio service connects or in refreshAdapter, whichever first has both a playlist
     * and the service, and then reset to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is cast to ServiceBinder and its reference read; later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciling needs both sides: a service with no playlist, or an empty one, takes
            // this screen's list; a service already on the same playlist keeps its own copy.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list as an audio list
                // and does not start playing on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both are the same playlist, the service's copy replaces the activity's
                    // so the screen and the service share one object from here on. A service
                    // playing a different playlist is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep the service's copy because it's been selected and will have state
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // But set the adapter to use the new copy
                        final PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent is played now that the service exists;
                // clearing the request keeps refreshAdapter from playing it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared here; audioService itself is cleared in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // The binder is cast to ServiceBinder as for the audio service. The cache file names
            // are handed to the service before the adapter gets it as its tracker and before the
            // sync task starts.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Audio147076_cache.dat");
            cacheMonitor = cacheService;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(cacheMonitor);
            }
            // A fresh task is made on each connect because an AsyncTask can be executed only once;
            // the activity reference has to be set before execute because doInBackground reads it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio147076.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            // cacheMonitor is cleared so an adapter that refreshAdapter creates afterwards gets no
            // tracker.
            cacheMonitor = null;
        }
    };

    // Toggles the current time's visibility while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens until setCurrentTimeText has looked up the label. Each run flips
            // visibility, so two runs give one full blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Seek bar progress update thread
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Returning without reposting ends the loop when the service is gone.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();

                // -1 means the service has no position; it is passed to the bar as it is and the
                // label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // ...and if playing, repost ourself again after 1
                // second
                if (audioService.isPlaying()) {
                    // Reposting only while playing lets the loop end by itself after a pause or
                    // stop; updateControls starts it again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True for a non-null URI other than the last stream whose query failed. Example: after a
     * failed query for uri X, X gives false and any other URI gives true.
     */
    private boolean isNewTrackInfoHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The cache service turns the stored file name into a full path, which is checked on disk. A
     * null or empty name, or no cache service, counts as absent.
     */
    private boolean isCachedFilePresent(final String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Builds the share text "listening to ..." for one item. Example: title T, album A, year Y and
     * no artist give "T (A, Y)", with the URI appended when the item is shareable. A null item, or
     * one with neither title nor URI, gives the string with an empty description.
     */
    private String buildTrackDescription(final AudioItem item) {
        String description = "";

        if (item != null) {
            final String title = item.title;
            // The description is given in the format "title (artist, album, year)". The
            // parentheses are only added if at least one of the elements is present
            if (title != null && title.length() > 0) {
                description = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                // Shareable items get their URI after a space, only in the titled case; the
                // untitled case below uses the URI alone.
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        description = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as a system sound once external-storage write access is granted. If access is
     * missing it asks, first through an explanation dialog when the platform suggests one, and
     * returns with the pending fields kept for onRequestPermissionsResult. With access it applies
     * the sound at once.
     */
    private void setSoundWithPermission(final int type, final int trackNo)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackNo;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which) {
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can pick the sound type from the code
                                // alone.
                                ActivityCompat.requestPermissions(Audio147076.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            // Keep pendingRingtoneType and pendingTrackIndex to later process appropriately
            return;
        }
        // The type is the context menu group: 1 ringtone, 2 notification, 3 alarm
        switch (type) {
            default:
                break;

            case 1:
                setRingtone(trackNo, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackNo, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackNo, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clearing here ends the request once the sound has been applied, so onActivityResult does
        // not repeat it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds.
     */
    private void startPlaylistLoad(final long maxAge)
    {
        // The manager reports back by broadcast: PlaylistManagerReceiver swaps in the list on
        // LOADED and falls back to expandPlaylist on NOT_LOADED.
        final Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.action.LOAD", null, this, Audio147076_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147076_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata result)
    {
        showTrackInfo(audioItem, result, null);
    }

    /**
     * Clears the fetch state, then on the handler's thread closes the progress dialog (3), fills
     * the trackInfo fields and opens the info dialog (2). onPrepareDialog then shows only the
     * sections whose text is not empty.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata result, final TrackMetadata tags)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio147076.this.removeDialog(3);
                    // StreamMetadata.empty() is compared by reference, so only that shared
                    // instance counts as empty; it is what callers pass when no stream was
                    // queried.
                    if (result != null && result != StreamMetadata.empty()) {
                        String shoutcast;
                        final String newline = System.getProperty("line.separator");
                        final String nowPlaying;
                        nowPlaying = result.getSongTitle();
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // breaks, then "Tune". An empty song title leaves the item title alone.
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + nowPlaying;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = "";
                        // A streamStatus of 0 shows offline and any other value online; the
                        // following lines add the listener counts and bitrate, one per line.
                        shoutcast += getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; without them those sections
                    // stay hidden in the info dialog.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether isNewTrackInfoHtml still accepts the
                    // item's URI.
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewTrackInfoHtml(
                            audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Any mode other than SHUFFLE, including unknown ones, falls into the default branch and is
     * drawn as sequential with the inactive color.
     */
    private void updateShuffleIndicator(final ShuffleMode currentMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (currentMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message if any. Choosing
     * SHUFFLE reorders at once; choosing SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // shuffle runs on every SHUFFLE request, so choosing shuffle again from the menu
            // reorders the list again.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == ShuffleMode.SHUFFLE) {
                    // The service's copy is shuffled separately only when hasSameOrder does not report
                    // it as the activity's list. The activity's list has already been shuffled
                    // just above.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously. The stored name has to be a ShuffleMode constant
                // because getShuffleMode parses it with valueOf.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with the accent color by the last setColorFilter
     * call.
     */
    private void updateRepeatIndicator(final RepeatMode currentMode)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (currentMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode while the activity's list gets the field directly.
     * The name is stored under REPEAT_MODE, which getRepeatMode parses back with valueOf.
     */
    private void setRepeatMode(final RepeatMode mode, final String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener handles back presses and outside taps.
     */
    private void showConfirmDialog(final String question, final DialogInterface.OnClickListener actionListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the flag is true and the service plays this screen's
     * list, so one button is visible and the other gone. The buttons are looked up here if their
     * fields are still null.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean playingThis = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a separate grant checked by
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request and asks whether to open the system's write-settings screen for
     * this package. The answer comes back to onActivityResult with request code 50, which retries
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which) {
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the given playlist to the audio service, carrying over the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service already has a list,
        // the new list takes over its current track and player state before replacing it; without
        // one the new list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list matches the activity's current list, the track search is
                // skipped. Otherwise the service's list has to be the same playlist as the new
                // one, or the method returns and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while the new list's item at that
                    // index is the one actually playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI.
                    if (current == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(current), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // Example: the service is at index 3 playing uri U, and U sits at index 5 of
                    // the new list. Item 3 differs, indexOf or indexOfUri gives 5, and the new
                    // list's current index becomes 5. A track not found gives -1, which
                    // isValidIndex rejects, leaving the new list's index unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The player state is copied whenever the service had a list, so the new list
                // reports the state the service is in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     * setRingtone and showContextMenu use it to decide whether a ringtone may be set.
     */
    private boolean hasTelephony()
    {
        final boolean isPhone;
        final TelephonyManager telManager = (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));
        if (telManager == null) {
            isPhone = true;
        } else {
            isPhone = !(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    private void startRefreshAnimation()
    {
        // Start the animation, or remember to start it once the menu item exists
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Stop the animation
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one rather than
     * queuing another toast.
     */
    private void showToast(final String message)
    {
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
     * Picks the accent color from the swatch, or from the toolbar theme's text color when the
     * swatch is -1, derives a dimmer inactive color for the mode indicators, and tints the
     * controls. Example: swatch -1 with no toolbar_theme attribute leaves accentColor as it was
     * and indicatorColor equal to it.
     */
    private void applyToolbarTheme(final int swatch)
    {
        if (swatch == -1) {
            final int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeId));
            }
        } else {
            accentColor = swatch;
        }
        // The indicators start from the accent color and are dimmed only when the toolbar theme
        // exists; the mode indicators later switch between this and the accent color.
        indicatorColor = accentColor;
        final int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, themeId), accentColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Hands the item to SetRingtoneService with the playlist's asset folder and the
     * RingtoneManager type. It refuses with a toast when external storage is not mounted, there is
     * no playlist or item, the item is a live stream, or a ringtone is asked for on a device
     * without telephony.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType)
    {
        // Set ringtone
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type needs telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types; each caller here passes one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position the current index, pushes the list to the service and sends a play intent
     * carrying that index. Nothing is sent when the adapter has no item at the position or no
     * service is bound yet.
     */
    private void playTrack(final int position)
    {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the next setTitleText look the view up again, and
                // updateControls treats a null titleView as a title not yet set and replaces it
                // with the service's now-playing text.
                titleView = null;
                // If the connection has not come up, the same play intent is also used to bind,
                // and onServiceConnected then refreshes the controls; otherwise they are refreshed
                // now.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private ImageButton playButton;
    private SeekBar seekBar;

    private ImageButton pauseButton;
    private TextView currentTimeView;

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio147076_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    private String getSoundTypeName(final int type)
    {
        final int stringId;

        switch (type)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText even when the label cannot be found, so saved state and the
     * no-track checks elsewhere still see it.
     */
    private void setTitleText(final String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private TextView titleView;

    /**
     * True only with a service and a playlist where isSamePlaylist reports the service's list as
     * this one; most broadcast handling and control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Play pushes this list to the service and plays its current index; prev and next go through
     * the service while it plays this list. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each step showing its message.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147076");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, prev and next move this list's current
                // index and redraw the rows without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick, restores the saved
     * dialog and title state, then builds the playlist: directly from resources when it cannot be
     * expanded, or through the playlist manager otherwise. While the manager is already loading or
     * expanding no new request is made and only the refresh animation is resumed.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147076_activity_title);

        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its layout instead of taking one from
            // the stub.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The -1 check keeps a color that was already read.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        boolean refresh = false;
        // refresh turns true when the info dialog was showing or an info fetch was under way, and
        // that forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refresh = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A new load or build happens only when the manager is idle; otherwise a request already
        // in flight will broadcast its result to the receiver registered in onStart.
        if (Audio147076_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio147076_track_types, R.array.Audio147076_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; force a reload if the track info is being shown
                startPlaylistLoad(!showingTrackInfo && !refresh ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays and shown,
                // with no manager broadcast involved; it gets the stored modes and this class's
                // name as owner.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.cacheKey = "Audio147076/playlist_601131_278432_147076";
                final Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this, R.array.Audio147076_track_files, R.array.Audio147076_track_titles,
                                       R.array.Audio147076_track_descriptions, R.array.Audio147076_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a first start while the manager is busy the expandable flag is computed here;
            // after recreation it came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio147076_track_types, R.array.Audio147076_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio147076_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Builds one row's menu: the group id names the action and the item id carries the row
     * position for onContextItemSelected. The sound and share items are added whenever the
     * position is valid, even when the row has no item.
     */
    @Override
    public void showContextMenu(final ContextMenu menu, final int position)
    {
        // Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // A remote file's download items follow its cache state: cancel while it is
                // queued or downloading, delete once cached, else download (and play).
                if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Example: a downloadable file in state QUEUED shows only cancel; once
                    // isCached reports it, only delete; otherwise both download entries.
                    final CacheItem.CacheState state = cacheService.getStatus(item.uri);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other is played through playTrack and counted in
     * analytics.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147076");
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Does nothing before the time label has been looked up; afterwards it stops the blinker and
     * leaves the label visible whichever phase it was in.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the whole control bar from the service. When the service plays this list the bar is
     * enabled and gets duration, position, title, total time and a seek listener, and the progress
     * runnable is started while playing; otherwise everything is reset to 0:00 and the no-track
     * title. The seek bar is looked up on every call because onStop clears the field.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is the duration, so the progress values from the service and from
                // the position broadcasts share its scale.
                seekBar.setMax(audioService.getDuration());
                // Don't change the title if it has already been set
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                String elapsedTimeText;
                final int position = audioService.getCurrentPosition();
                // -1 from the service means no position yet, shown as 0:00 with the bar at its
                // start.
                if (position == -1) {
                    seekBar.setProgress(0);
                    elapsedTimeText = "0:00";
                }
                else {
                    seekBar.setProgress(position);
                    elapsedTimeText = TimeFormatter.formatTime(position);
                }
                setCurrentTimeText(elapsedTimeText);
                // A duration of -1 shows 0:00 as the total.
                final int duration = audioService.getDuration();
                final String totalTimeText =
                        (duration == -1) ? "0:00" : TimeFormatter.formatTime(duration);
                setTotalTimeText(totalTimeText);
                if (audioService.isPlaying()) {
                    // Update the progress bar
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only user drags seek, and only
            // while the service still plays this list; otherwise a drag just moves the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar)
                {
                    // Do nothing
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar)
                {
                    // Do nothing
                }

                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                {
                    if (fromUser && audioService != null ) {
                        // Jump to the position desired by user
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }
            });
            // The buttons follow isPlaying; blinking while paused is left to the Paused broadcast
            // and the load and connect paths.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // When another list plays, the row redraw lets the rows drop any play state shown for
            // this list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * The item id is the row position from showContextMenu and the group id the action. A case
     * that cannot act breaks to the final return true, so only an id of -1 and unknown groups
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1 /* ringtone */:
            if (ringtoneEnabled) {
                // Write-settings access is checked first; setSoundWithPermission then checks
                // storage access, so a sound can need two grants in turn.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            }
            break;

        case 2 /* notification sound */:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            }
            break;

        case 3 /* alarm sound */:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            }
            break;

        // Opening the progress dialog (3) starts the fetch: onPrepareDialog for id 3 reads
        // pendingItem and starts the info task that fits the item.
        case 6 /* track info */:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;

        case 4 /* share */:
            if (shareEnabled) {
                Intent shareIntent = null;
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // buildTrackDescription returns the formatted listening-to string, so the
                        // app-name fallback runs only if that formatted string is itself empty.
                        String trackDescription = buildTrackDescription(audioItem);
                        if (trackDescription.length() == 0) {
                            final String appTitle = AppUtils.getAppName(this, themeColor);
                            trackDescription = getString(R.string.listening_to, appTitle);
                        }
                        // Now share!
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

            // Builds a PendingIntent that asks AudioService to play this row of this playlist,
            // carrying a second PendingIntent for the manager to load the saved playlist, and
            // passes it with a download request marked for autoplay.
            case 11 /* download & play */: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next(); intents
                        // that differ only in extras match one another, so a reused code could
                        // hand back an older PendingIntent with the old extras.
                        final int targetId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent autoPlayIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio147076_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio147076_PlaylistManager.createLoadIntent(this, "Audio147076_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, targetId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // Without a bound cache service the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with the URI, the autoplay
                            // flag and the PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEventWithCategory("Audio", "Play", "Audio147076");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;

            // A plain download has no autoplay intent and follows the same bound-or-intent pattern
            // as download and play.
            case 12 /* download */: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it the case falls through to the
            // final return true with no effect.
            case 13 /* cancel download */: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            // Both groups play the row through playTrack and count it in analytics.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Play", "Audio147076");
                return true;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; otherwise they fall through and nothing is sent.
            case 16 /* pause */: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }
            }
            break;
            case 17 /* stop */: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }
            }
            break;
            case 18: {
                boolean queueChanged = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    // The current track is first rewound to 0, then its saved position is reset. Any other
                    // track's is reset only when the cache service is bound.
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        queueChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        queueChanged = true;
                    }
                    // The early return only happens with an adapter; without one the case breaks
                    // to the same final true.
                    if (queueChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            // Deleting a cached copy uses the bound service or, without it, a DELETE intent to
            // AudioCacheService carrying the URI.
            case 19 /* delete */: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when there is a
     * playlist, in this activity's private preferences; refreshAdapter scrolls back to the stored
     * row.
     */
    private void savePlaylistState()
    {
        int listIndex;
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, which is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file savePlaylistState writes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so with preferences present valueOf either returns a
     * constant or throws for an unknown name; the playlist and service fallbacks run only when
     * getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            mode =
                    RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            // Same rule as for the repeat mode: a stored name that is not a ShuffleMode constant
            // throws.
            mode = ShuffleMode
                    .valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        // mode is null here only when no preferences object came back; then the activity's list,
        // the service and finally SEQUENTIAL decide in that order.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the row saved by savePlaylistState and, once the service is known, consumes any autoplay
     * request.
     */
    private void refreshAdapter()
    {
        int listIndex;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as click and context-menu listener and cacheMonitor
            // as its tracker, which stays null until the cache connection sets it on the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheMonitor, R.layout.audio_list_row_audio147076));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Ensure the list starts in the position from the last state
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value gives row 0, the top of the list.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only while the service is stopped, or is paused on another
                // playlist, so it never interrupts playback already under way. The request is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, and the intent
     * carries only the file name to save to.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.action.SAVE", null, this, Audio147076_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147076_playlist.json");
        // The slot is filled before the service starts so the save sees this list.
        Audio147076_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with an expander configured like the one in onCreate
     * but without added tracks, then asks the manager to expand the four resource arrays into it.
     * The refresh animation runs until the receiver sees PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio147076_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.cacheKey = "Audio147076/playlist_601131_278432_147076";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio147076_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147076_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147076_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147076_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147076_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147076_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it fills the info view and hides each section
     * (heading, line and text) whose text is empty; for 3 it starts the fetch for pendingItem, or
     * closes the progress dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The view is filled only while showingTrackInfo is set and trackInfoView exists;
        // onCreateDialog creates that view.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String text;
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        tv.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Example: an item read from a URL without tags gets empty artist, album and
                    // year, so those three sections are hidden and only the title, description and
                    // any stream block remain.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text, restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Reading the field into a final local lets the task callbacks below keep the item
            // after pendingItem is cleared.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams query the stream's info page unless that URI failed before, in
                // which case the info is shown without stream data.
                if (audioItem.type.isLiveStream()) {
                    // Only query the stream's info page if it hasn't failed before
                    if (isNewTrackInfoHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        final TrackInfoTask.Listener infoTaskClient = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final StreamMetadata info)
                            {
                                if (info == null) {
                                    // A null answer marks the URI bad so later requests for it
                                    // skip the query; showTrackInfo treats null like the empty
                                    // result.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(infoTaskClient);
                        infoTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                final MetadataCallback infoTaskClient = new MetadataCallback()
                {
                    @Override
                    public void onMetadata(final TrackMetadata tags)
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty(), tags);
                    }
                };
                // Asset files are opened through the AssetManager and read by AssetTrackInfoTask;
                // other items are read from their URI by UrlTrackInfoTask. Each result arrives
                // through onMetadata as file tags.
                if (audioItem.isAsset()) {
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(infoTaskClient);
                    infoTask = task;
                    try {
                        final String uri = audioItem.uri;
                        final String sourceFolder = playlist != null ? playlist.assetFolder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        final String resolvedPath = (sourceFolder != null && !"".equals(sourceFolder)) ?
                                (sourceFolder + "/" + uri) : uri;
                        task.execute(getAssets().openFd(resolvedPath));
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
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
                final UrlTrackInfoTask task = new UrlTrackInfoTask(infoTaskClient);
                infoTask = task;
                task.execute(audioItem.uri);
                return;
            }
            // With no item the progress dialog is closed through the handler and the failure is
            // recorded in analytics.
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Dialog 2 is the info dialog built around the audio_track_info view; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running info task. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id) {
        case 2: {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it on each
            // showing and onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int id)
                        {
                            // OK and cancel both clear the flag, so the saved state no longer
                            // reports the dialog as showing.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        }
            break;

        case 3: {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the task with interruption and clears the
            // fetch state, so showTrackInfo is not left waiting on it.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    // Stop the task that is fetching the track info
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
        }
            break;

        default: {
            dialog = super.onCreateDialog(id);
        }
            break;
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action when sharing is on and removes it otherwise;
     * keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A start requested before the menu existed is carried out here, since refreshMenuItem has
        // just become available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * access now granted the pending sound is retried through setSoundWithPermission, which may
     * still ask for storage access; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Items not marked handled go to the superclass. The shuffle items change the mode without
     * marking, so they reach it as well, and the repeat items are marked only when there is a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();
        // This item only shows the no-current-track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147076");
            Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
            handled = true;
        } else if (id == R.id.share) {
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                final String newStatusText = audioService.getNowPlayingText();
                if (newStatusText != null && newStatusText.length() > 0) {
                    if (!newStatusText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, newStatusText);
                    }
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
            }
            if (description.length() == 0) {
                final String appTitle = AppUtils.getAppName(this, themeColor);
                description = getString(R.string.listening_to, appTitle);
            }
            // Now share!
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                final ShuffleMode playlistMode = getShuffleMode();
                MenuItem selectedItem =
                        shuffleMenu.findItem((playlistMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                                                     R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode currentMode = getRepeatMode();
                int menuId;
                switch (currentMode) {
                default:
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem selectedItem = repeatMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code carries the sound type stored when permission was asked, and the row comes
     * from pendingTrackIndex. A denied or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        }
        // Both pending fields are cleared for every request code, including those passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list the manager's last status decides: a saved list is loaded again,
     * accepting an age of up to one day, and an expanded one is expanded again; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshOnRestart();
            final PlaylistStatus status = Audio147076_PlaylistManager.getStatus(this);
            switch (status) {
                default:
                    break;
                case SAVED:
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                    break;

                case EXPANDED:
                    expandPlaylist();
                    break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set whenever the framework asks for a retained object and cleared
        // again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves what onCreate reads back, under the same keys; pendingItem is written only while a
     * fetch is under way.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open info dialog only while it shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers each receiver that is not yet registered, starts and
     * binds the cache service, then redraws the controls. onStop undoes each of these, so a start
     * after a stop sets them up again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested blocks a second bind while the first has not connected yet; onStop resets
        // it together with serviceBound.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147076.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheBound) {
            // The cache intent is both started and bound; a start keeps the service running after
            // the unbind in onStop.
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // The controls are redrawn at once from whatever service reference is held, before the new
        // connection has reported back.
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and clears the views that
     * updateControls and setTitleText look up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is busy, so this save does not compete with a save
        // or expand already running.
        if (playlistExpandable && !Audio147076_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) ends the item loop at its next isCancelled check and makes AsyncTask call
        // onCancelled in place of onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // titleView and seekBar are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels a running info task and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker is stopped so its runnable no longer touches the time label.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * A real swatch colors the control bar's background. The accent color from the callback then
     * tints the controls, with -1 making applyToolbarTheme fall back to the toolbar theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int accentColor)
    {
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }
}
