/*
 * Shows one episode of a podcast playlist and drives its playback and offline copy through two
 * bound services: AudioService plays audio, and AudioCacheService tracks each file's cache state,
 * download and saved position. onStart loads the playlist, shows the track, binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters.
 * The connection callbacks, the receivers and the click and menu handlers all share the playlist,
 * trackIndex and the two service references, and each checks those for null. showTrack is the
 * single place that moves trackIndex and redraws the title, date, status, seek bar and menus for
 * that track.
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

public class Podcast22029_Episode
extends MivorioActivity
{
/**
 * Each listener is built once and reused. updatePlayPauseButtons hands one of them to the whole
 * buttons area, depending on whether this track is playing.
 */
private PlayClickListener playClickListener = new PlayClickListener();
private PauseClickListener pauseClickListener = new PauseClickListener();

/**
 * STREAM is only the value until onStart replaces it with PodcastPreferences.getDefaultPlayMode.
 * The play button and context item 15 pass this mode to playEpisode; item 14 always forces STREAM.
 */
private PlaybackMode playMode = PlaybackMode.STREAM;
/**
 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. Most methods below
 * treat null as "no player bound" and skip their service calls.
 */
private AudioService audioService;
/**
 * Set when the cache connection completes and cleared on disconnect or in onStop. With this null,
 * download, cancel and delete actions fall back to start intents, or do nothing.
 */
private AudioCacheService cacheService;
private ProgressBar downloadProgress;
private FileDownloaderReceiver downloaderReceiver;
private AudioServiceReceiver audioReceiver;
private AudioCacheServiceReceiver cacheReceiver;
private int swatchColor;
private TextView currentTimeText;
private TextView totalTimeText;
private TextView statusText;
private SeekBar seekBar;
private LocalBroadcastManager localBroadcastManager;
/**
 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack then uses it to
 * name the analytics category.
 */
int episodeId = -1;
private ImageButton pauseButton;
private ImageButton playButton;
private View buttonsView;
/**
 * Flipped on every tick of the blinker runnable, so the current-time label alternates between
 * visible and invisible while paused.
 */
private boolean blinkState;
/**
 * The playlist this screen shows. onServiceConnected may swap it for the service's own instance
 * when isSamePlaylist says they match, so later getCurrentIndex calls follow the service.
 */
private Playlist playlist;
/**
 * The bound flag turns true only in onServiceConnected. The requested flag is set before
 * bindService, so onStart does not bind a second time while a connection is still pending. onStop
 * resets both.
 */
private boolean serviceBound;
private boolean serviceBindRequested;
private boolean cacheBound;
private boolean cacheBindRequested;
/**
 * -1 means no track is shown. Only showTrack assigns it, and only after the playlist yields an
 * item. onSaveInstanceState stores it under "Track".
 */
private int trackIndex = -1;
/**
 * These four stay null until onCreateOptionsMenu finds them, which is why every visibility update
 * checks them first.
 */
private MenuItem gotoTrackItem;
private MenuItem downloadItem;
private MenuItem cancelDownloadItem;
private MenuItem deleteItem;
/**
 * Fixed at true, so onCreateOptionsMenu always pins the share item to the toolbar with its icon
 * instead of removing it.
 */
private boolean showShareAction = true;
/**
 * Static, so every instance of this activity shares one checker for isParentReachable.
 */
private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

@Override
protected boolean isDetailActivity()
{
    return true;
}

@Override
protected boolean isToolbarEnabled()
{
    return true;
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast22029_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected boolean isParentReachable()
{
    // Parent navigation counts as available only if the shared checker accepts this activity under
    // the "material" key.
    return parentChecker.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray()
{
    return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * The tint that applyToolbarColor applies to the play and pause icons and the text labels. This
 * starting value stays in effect when the toolbar theme attribute resolves to 0.
 */
private int themeColor = 0xdfffffff;
/**
 * Static and true here. It gates the download entries in both onCreateContextMenu and
 * onPrepareOptionsMenu.
 */
private static boolean downloadsEnabled = true;
/**
 * Created with the activity, so it posts to the thread that constructed it. The DELETED handler
 * uses it for its delayed status restore.
 */
private final Handler uiHandler = new Handler();

@Override
protected void setContentView()
{
    setContentView(R.layout.audio_episode_main);
}

/**
 * STOPPED and READY clear the label, and every other state shows its own label. The view is looked
 * up lazily because onStop drops the reference.
 */
private void setStatus(CacheItem.CacheState status) {
    if (statusText == null) {
        statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
        if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
            statusText.setText(status.getLabel(this));
        } else {
            statusText.setText("");
        }
    }
}

/**
 * Asks the cache for the file's state. NONE, or no bound cache, returns the caller's fallback. For
 * example, a Playing broadcast for a file whose cache state is DOWNLOADED shows DOWNLOADED; if the
 * state is NONE, it shows PLAYING.
 */
private CacheItem.CacheState resolveCacheState(final String file, final CacheItem.CacheState fallback)
{
    CacheItem.CacheState result = CacheItem.CacheState.NONE;
    if (cacheService != null) {
        result = cacheService.getStatus(file);
    }
    if (result == CacheItem.CacheState.NONE) {
        return fallback;
    }
    return result;
}

/**
 * Sets free text rather than a state label. The buffering, byte progress, deleted and
 * error-message paths use it.
 */
private void setStatusText(String status) {
    if (statusText == null) {
        statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
        statusText.setText(status);
    }
}

/**
 * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or no
 * item there. Every receiver compares broadcast file extras against this value.
 */
private String getCurrentFile() {
    if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            return item.uri;
        }
    }
    return "";
}

/**
 * A null or empty file never matches. So when no track is shown, the empty current file cannot
 * match a broadcast that lacks a file extra.
 */
private boolean isCurrentFile(String file) {
    return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
}

/**
 * Does nothing until the cache service is bound. The cache connection callback calls it again once
 * the service arrives.
 */
private void updateStatus(final String file) {
    if (cacheService != null) {
        CacheItem.CacheState state = cacheService.getStatus(file);
        setStatus(state);
    }
}

/**
 * Starts the service with the play intent every time. It binds only when not yet bound; when
 * already bound, no new connection callback will arrive, so progress is refreshed here instead.
 * Under Android rules, a started service is not destroyed just because this activity unbinds.
 */
private void startAndBindService(Intent serviceIntent) {
    startService(serviceIntent);
    if (!serviceBound) {
        serviceBindRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
        refreshProgress();
    }
}

/**
 * Runs when AudioService binds. It decides whose playlist wins, refreshes the seek bar, and either
 * adopts or pushes a playlist.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
        // When the binder's reference yields null, the method returns before marking the service
        // bound, so nothing below runs against a missing service.
        if (audioService == null) {
            return;
        }
        serviceBound = true;
        refreshProgress();
        if (playlist != null) {
            // if we have a playlist, check if this differs from audioService playlist
            Playlist serviceList = audioService.getPlaylist();
            // A non-empty service playlist that differs from ours is replaced only while the
            // service is not Preparing, Playing or Paused. An empty or missing service playlist is
            // always replaced. Each replacement also sets player type 2, which the STATE_CHANGED
            // handler and the reconnect check below compare against.
            if (serviceList != null && serviceList.size() != 0) {
                if (!Podcast22029_Episode.this.playlist.isSamePlaylist(serviceList)) {
                    if (serviceList.playerState == AudioService.PlayerState.Preparing
                            || serviceList.playerState == AudioService.PlayerState.Playing
                            || serviceList.playerState == AudioService.PlayerState.Paused) {
                        // leave the service's active playlist alone
                    } else {
                        audioService.setPlaylist(Podcast22029_Episode.this.playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Adopting the service's instance means playlist.getCurrentIndex() and
                    // playerState now reflect what the service is actually doing.
                    Podcast22029_Episode.this.playlist = serviceList;
                }
            } else {
                audioService.setPlaylist(Podcast22029_Episode.this.playlist);
                audioService.playerType = 2;
            }
            // Forces onPrepareOptionsMenu to run again, now that audioService is set and the
            // go-to-track item can be judged.
            supportInvalidateOptionsMenu();
            if (audioService != null) {
                // If the service is paused on the very track shown here, the time label starts
                // blinking to signal the pause.
                if (playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null && playlistItem.isSameTrack(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            }
        } else {
            // if we don't have a playlist, check the service for one
            Playlist serviceList = audioService.getPlaylist();
            // Without a playlist of its own, the screen adopts the service's playlist only when it
            // has player type 2 and belongs to this activity class. It belongs when its id starts
            // with the class name plus "/", or when the class name contains its name. For example,
            // an id of "com.mivorio.dev278432.app601131.Podcast22029_Episode/x" matches.
            if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                // check playlist class type
                String activityClassName = Podcast22029_Episode.this.getClass().getName();
                if ((serviceList.id != null && serviceList.id.startsWith(activityClassName + "/")) || activityClassName.contains(serviceList.name)){
                    playlist = serviceList;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        // Only the bound flag and the reference are cleared here. serviceBindRequested keeps its
        // value.
        serviceBound = false;
        audioService = null;
    }
};

/**
 * Runs when AudioCacheService binds. It loads the shared cache file, makes this activity's file
 * the current one, and then shows the track's status, saved position and download menu.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
        cacheBound = true;
        if (cacheService != null) {
            // The same two calls, in the same order, repeat in onStart when the cache is already
            // bound, so the state is reloaded on every start.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast22029_cache.dat");
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatus(item.uri);
                    // When the player is already on this playlist and track, refreshProgress takes
                    // the position from the service, so the saved cache position must not
                    // overwrite it.
                    boolean restored = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        restored = true;
                    }
                    if (!restored) {
                        restoreProgress(item.uri);
                    }
                }
                updateDownloadMenu();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        cacheBound = false;
        cacheService = null;
    }
};

/**
 * Acts only when the service holds this playlist and this track index. It records PAUSED in the
 * cache first, then sends the PAUSE action as a start intent rather than calling the service
 * directly.
 */
private void pausePlayback()
{
    if (audioService != null) {
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }
}

/**
 * Returns the slider position in milliseconds, because the bar's max is the duration in ms.
 * Returns 0 when the bar cannot be found.
 */
private int getSeekPosition()
{
    if (getSeekBar() != null) {
        return seekBar.getProgress();
    }
    return 0;
}

/**
 * Picks a playback path in a fixed order. Local files and assets play directly; live or
 * non-downloadable items do nothing; without a bound cache a toast appears. A cached copy plays
 * from cache, STREAM mode streams, and any other mode starts a download that plays when done.
 */
private void playEpisode(PlaybackMode mode)
{
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
        return;
    }
    // The playlist goes to the service before any PLAY intent, so the TRACK_INDEX extra refers to
    // this list and autoplay is on.
    if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {
        return;
    }
    // Local files and assets never go through the cache's cached, stream or download checks.
    if (item.isLocalFile() || item.isAsset()) {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        // The slider position goes into both the intent and the cache. For example, a slider at
        // 90000 sends SEEK_TO 90000 and stores progress 90000 for this uri.
        int seekPosition = getSeekPosition();
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
        if (cacheService != null) {
            cacheService.setProgress(item.uri, seekPosition);
        }
        setStatus(CacheItem.CacheState.PLAYING);
        startAndBindService(serviceIntent);
        return;
    }
    // Live streams and items marked not downloadable return without any feedback to the user.
    if (item.isLiveStream() || !item.isDownloadable()) {
        return;
    }
    if (cacheService == null) {
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        return;
    }
    if (cacheService.isCached(item.uri)) {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        int seekPosition = getSeekPosition();
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
        cacheService.setProgress(item.uri, seekPosition);
        // Shows STREAMING only when the service is already on this file and reports that it is
        // streaming; otherwise it shows PLAYING for the cached copy.
        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        startAndBindService(serviceIntent);
        return;
    }
    if (mode == PlaybackMode.STREAM) {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        int seekPosition = getSeekPosition();
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
        cacheService.setProgress(item.uri, seekPosition);
        // Here the choice is reversed: PLAYING when the service is already playing this file from
        // cache, and STREAMING for a network play.
        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        startAndBindService(serviceIntent);
        return;
    }
    // The download path applies only when the cache state allows a download and the uri is
    // non-empty. The saved position is stored first, so it is available when the download
    // finishes. The autoplay PendingIntent gets a fresh request code from RequestCodes.next().
    if (canDownload(item.uri)) {
        String file = item.uri;
        if (file != null && file.length() > 0) {
            if (NetworkState.isStorageAvailable()) {
                cacheService.setProgress(item.uri, getSeekPosition());
                // A false return from download means the request was not started, and the user
                // sees a toast. Either way the method returns.
                if (!cacheService.download(file, false, true, Podcast22029.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Reached when storage is unavailable. The download is not attempted, and this toast
            // explains why.
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        }
    }
}

/**
 * The go-to-current-track item shows only when the service is bound, a track is shown, the service
 * holds this playlist, and the playlist's current index differs from the shown track. The menu is
 * invalidated only when visibility actually changes.
 */
private void updateGotoTrackItem()
{
    if (gotoTrackItem != null) {
        boolean oldVisible = gotoTrackItem.isVisible();
        boolean newVisible = true;
        if (audioService == null || trackIndex == -1) {
            newVisible = false;
        } else {
            if (!isPlaylistActive()) {
                newVisible = false;
            } else {
                boolean sameTrack = (playlist != null && playlist.getCurrentIndex() == trackIndex);
                if (sameTrack) {
                    newVisible = false;
                }
            }
        }
        if (oldVisible != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }
}

/**
 * Adds an item in group 0 at order 0, unless the menu already has that id. This stops the same
 * entry from appearing twice.
 */
private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    if (menu.findItem(id) == null) {
        menu.add(0, id, 0, titleId);
    }
}

/**
 * Handles broadcasts from the audio service: player state, position, track change and errors. Each
 * one is checked against the track this screen shows.
 */
public class AudioServiceReceiver
extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // A state change counts only if it is player type 2, the service's item matches the
        // playlist's current item, and the playlist's current index is the shown track. Any other
        // broadcast falls to the else branch, which shows the play button.
        if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
            final String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
            if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                if (state == AudioService.PlayerState.Playing) {
                    refreshProgress();
                    stopBlink();
                    setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                } else if (state == AudioService.PlayerState.Paused) {
                    startBlink();
                    setStatus(CacheItem.CacheState.PAUSED);
                } else if (state == AudioService.PlayerState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Buffering text appears only for downloadable items with no cached copy,
                        // or when the cache is unbound.
                        if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                } else if (state == AudioService.PlayerState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                }
                // The go-to-track item is re-evaluated only when playback begins, since that is
                // when the current index settles.
                if (state == AudioService.PlayerState.Playing) {
                    updateGotoTrackItem();
                }
            } else {
                // Another player or another track is active, so this screen shows the idle state:
                // zero progress, play button, no blinking.
                resetSeekBar();
                updatePlayPauseButtons(false);
                stopBlink();
            }
        } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates for the shown file move the slider and time label, and also store
            // the position in the cache. Reopening the episode then resumes from there.
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
            if (isCurrentFile(file)) {
                final int seek = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormatter.formatTime(seek));
                }
                if (cacheService != null) {
                    cacheService.setProgress(file, seek);
                }
            }
        } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // nothing to update for now playing text
        } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
            // The local variable shadows the field, which is why the field is named through
            // Podcast22029_Episode.this. The screen follows the service to a new track only while
            // the service holds this playlist.
            final int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
            if (isPlaylistActive() && trackIndex != Podcast22029_Episode.this.trackIndex) {
                showTrack(trackIndex);
            }
        } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
            // A player error shows the ERROR label only while the player is bound.
            if (audioService != null) {
                setStatus(CacheItem.CacheState.ERROR);
            }
        }
    }
}

/**
 * Handles download progress, cancellation and error broadcasts. Each is applied only when its
 * FROM_URI equals the shown file.
 */
public class FileDownloaderReceiver
extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0L);
                    // A total of 0 means the length is unknown. The text then shows only the bytes
                    // received so far, and the progress bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar takes ints, so both long byte counts go through toProgressValue. The
                        // bar hides itself once progress reaches the total.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Called on every progress tick. updateDownloadMenu invalidates the menu only
                    // when some visibility changes, so these calls stay cheap.
                    updateDownloadMenu();
                }
            }
        } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    // A cancelled download clears the bar and returns the download item to the
                    // menu.
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown through the error_message format.
                    // Otherwise the generic ERROR label appears.
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }
}

/**
 * Handles cache service broadcasts about loading, downloads, deletion, cancellation, errors and
 * status changes. Each updates the status and the download menu for the shown file.
 */
public class AudioCacheServiceReceiver
extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
            final String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
            // Only the shared cache file and this activity's own cache file trigger a menu
            // refresh; other cache files are ignored.
            if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast22029_cache.dat"))) {
                updateDownloadMenu();
            }
        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            }
        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A finished download, or a file already cached, hides the bar and marks the file
            // DOWNLOADED. If the player is on this track, its current position is saved together
            // with the state, so the resume point survives.
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 means "no position to save". In that case only the DOWNLOADED status
                        // is written.
                        int position = -1;
                        if (isCurrentTrackPlaying()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgress(file, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
            final String item = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (item != null && item.length() > 0) {
                if (item.equals(getCurrentFile())) {
                    // The deleted notice stays for 4500 ms. Then the runnable replaces it with the
                    // live status: PLAYING or PAUSED from the player, or else the cache's stored
                    // state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Fields are read when the runnable runs, not when it is posted.
                                // If both services were unbound meanwhile, only updateDownloadMenu
                                // runs, and it hides the download items.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast22029_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String item = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (item != null && item.length() > 0) {
                if (item.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            }
        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            }
        } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
            if (file != null && file.length() > 0) {
                if (file.equals(getCurrentFile())) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (stateString != null) {
                        // A null STATUS is skipped. Any other value must be a CacheState name, or
                        // valueOf throws.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                        setStatus(state);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }
}

/**
 * A swatch color of -1 means none was found, so the control and header backgrounds keep their
 * layout colors. The text color still goes through applyToolbarColor, where -1 has its own
 * fallback.
 */
@Override
protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
{
    if (swatchColor != -1) {
        this.swatchColor = swatchColor;
        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        if (layout != null) {
            layout.setBackgroundColor(this.swatchColor);
        }

        layout = (LinearLayout) findViewById(R.id.episode_header);
        if (layout != null) {
            layout.setBackgroundColor(this.swatchColor);
        }
    }
    applyToolbarColor(swatchTextColor);
}

/**
 * A text color of -1 resolves the text color of the toolbar_theme attribute's theme. If that
 * attribute is 0, the previous themeColor stays. SRC_IN tints the play and pause icons fully with
 * the color while keeping their shapes.
 */
private void applyToolbarColor(int swatchTextColor)
{
    if (swatchTextColor == -1) {
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
            themeColor = primaryColor;
        }
    } else {
        themeColor = swatchTextColor;
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
        play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
        pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null) {
        textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
        textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.track_text);
    if (textView != null) {
        textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.date_text);
    if (textView != null) {
        textView.setTextColor(themeColor);
    }
}

/**
 * Inflates the playback controls, wires the play, pause and buttons-area clicks and context menus,
 * and resolves the episode id. It then shows a track from the saved state or the launch intent,
 * when a playlist is already present.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast22029_activity_title);
    ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
    if (controlsView != null) {
        controlsView.setLayoutResource(R.layout.episode_controls);
        // With View.NO_ID, the inflated view keeps whatever id its own layout gives it instead of
        // taking a new one.
        controlsView.setInflatedId(View.NO_ID);
        View inflated = controlsView.inflate();
        if (inflated == null) {
            controlsView.setVisibility(View.GONE);
        }
    }
    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(playClickListener);
        // Long-pressing the play button, pause button or buttons area opens the menu built in
        // onCreateContextMenu.
        registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(pauseClickListener);
        registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
        buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
        registerForContextMenu(buttonsView);
    }
    if (episodeId == -1) {
        episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22029");
    }
    if (savedInstanceState != null) {
        // The saved index is shown here only if a playlist already exists. Otherwise onStart loads
        // the playlist and calls showTrack with this index, since it is no longer -1.
        trackIndex = savedInstanceState.getInt("Track");
        if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
        }
    }
    if (playlist != null && trackIndex == -1) {
        Intent intent = getIntent();
        if (intent != null) {
            // Reads the launch intent's TRACK_INDEX. A missing extra gives -1, which showTrack
            // rejects unless the playlist has an item at that index.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast22029_PlaylistManager.getCurrentPlaylist();
            showTrack(trackIndex);
        }
    }

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Applies the theme-derived tint once at startup, before any swatch color arrives.
    applyToolbarColor(-1);
}

@Override
public void onDelayedAdLoad()
{
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Replaces the stored intent so later getIntent calls see the new extras. The playlist changes
 * only if the manager has one, and a TRACK_INDEX of -1 keeps the current track.
 */
@Override
protected void onNewIntent(Intent intent)
{
    if (intent != null) {
        setIntent(intent);
        Playlist newPlaylist = Podcast22029_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (newTrackIndex != -1) {
            showTrack(newTrackIndex);
        }
    }
}

/**
 * Builds the play button menu only when both the cache and a playlist exist. Ids 11 to 19 match
 * the cases in onContextItemSelected. The first branch covers downloadable items not yet cached,
 * and the second covers everything else.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
{
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
        return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (cacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable()
        && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean canStream = false;
            if (cacheService != null) {
                CacheItem.CacheState fileState = cacheService.getStatus(getCurrentFile());
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                canStream = fileState != CacheItem.CacheState.STREAMING
                        && fileState != CacheItem.CacheState.DOWNLOADING
                        && fileState != CacheItem.CacheState.DOWNLOADED
                        && fileState != CacheItem.CacheState.PLAYING
                        && fileState != CacheItem.CacheState.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no player bound, isCurrentTrackPlaying() is false. The condition
            // short-circuits, so Play is always added here without touching audioService.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

        }
        // Rewind is offered once the slider has moved past 0. Delete is offered whenever a cached
        // copy exists, in either branch.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }
}

/**
 * Carries out the context menu ids 11 to 19. Download and delete requests go straight to the cache
 * service when it is bound, and otherwise go through an AudioCache start intent carrying FROM_URI.
 */
@Override
public boolean onContextItemSelected(MenuItem menuItem)
{
    switch (menuItem.getItemId()) {
        // Download-and-play builds an autoplay PendingIntent for this track. Without a bound
        // cache, the same request goes out as a DOWNLOAD intent with the AUTOPLAY flag and the
        // PendingIntent.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    int requestCode = RequestCodes.next();
                    PendingIntent autoPlayIntent = null;
                    autoPlayIntent = Podcast22029.createPlayIntent(
                            this,
                            playlist,
                            trackIndex,
                            item.title,
                            requestCode);
                    if (cacheService != null) {
                        cacheService.download(getCurrentFile(), false, true, autoPlayIntent);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(serviceIntent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22029");
                    return true;
                }
            }
            return true;
        // Download only: AUTOPLAY is false, so nothing plays when the download finishes.
        case 12:
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
                return true;
            }

            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
            startService(serviceIntent);
            return true;
        // Cancelling needs a bound cache; when it is unbound, this does nothing.
        case 13:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
                return true;
            }
            return true;
        // Id 14 always streams. Id 15 uses the preferred playMode.
        case 14:
            playEpisode(PlaybackMode.STREAM);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22029");
            return true;
        case 15:
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22029");
            return true;
        // Pause applies only when the player is on this playlist and track.
        case 16:
            if (isCurrentTrackPlaying()) {
                pausePlayback();
                return true;
            }
            return true;
        case 17:
            // The serviceIntent variable declared in case 12 is reused, because all cases share
            // the switch's scope.
            if (isPlaylistActive()) {
                serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
                return true;
            }
            return true;
        // Seeks the player to 0 and clears the saved position of the playlist's current item. The
        // slider is reset only when that item is also the shown track.
        case 18:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        cacheService.setProgress(item.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    return true;
                }
            }
            return true;
        case 19:
            // Deletes through the bound cache, or sends a DELETE intent. The DELETED broadcast
            // then updates the status.
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentFile());
                return true;
            }

            serviceIntent =
                    new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
            startService(serviceIntent);
            return true;
    }
    return super.onContextItemSelected(menuItem);
}

/**
 * Hides the download bar, finding it lazily if needed.
 */
private void hideDownloadProgress()
{
    if (downloadProgress == null) {
        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
        downloadProgress.setVisibility(View.GONE);
    }
}

/**
 * False while the cache is unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED or
 * PLAYING allows a download, so NONE, CANCELLED and ERROR all pass.
 */
private boolean canDownload(final String file)
{
    if (cacheService == null) {
        return false;
    }
    CacheItem.CacheState state = cacheService.getStatus(file);
    return (state != CacheItem.CacheState.QUEUED &&
            state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED &&
            state != CacheItem.CacheState.PLAYING);
}

/**
 * True only for QUEUED or DOWNLOADING. The context menu uses it to offer Cancel.
 */
private boolean isQueuedOrDownloading(final String file)
{
    if (cacheService == null) {
        return false;
    }
    CacheItem.CacheState state = cacheService.getStatus(file);
    return (state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING);
}

/**
 * Compares only the playlist and the track index, so it is true whether the player is playing,
 * paused or stopped on that track. Callers add isPlaying or isPaused where the state matters.
 */
private boolean isCurrentTrackPlaying()
{
    return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex);
}

/**
 * True when the player holds this playlist, on any track.
 */
private boolean isPlaylistActive()
{
    return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
}

/**
 * Shows exactly one of the play and pause buttons. The whole buttons area then performs the same
 * action as the visible button.
 */
private void updatePlayPauseButtons(final boolean isPlaying)
{
    if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (buttonsView == null) {
        buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
        buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
        playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
    }
    if (pauseButton != null) {
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
}

/**
 * Keeps the download, cancel and delete items in step while the menu is open. It invalidates only
 * if some visibility changed. Cancel here requires DOWNLOADING, while onPrepareOptionsMenu also
 * allows QUEUED.
 */
private void updateDownloadMenu()
{
    if (cacheService == null || playlist == null) {
        boolean needsInvalidate = false;
        if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            needsInvalidate = true;
        }
        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            needsInvalidate = true;
        }
        if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
        return;
    }

    final String file = getCurrentFile();
    boolean canDownload = false;
    AudioItem item = playlist.getItem(trackIndex);
    // A download is possible only for a downloadable item with no cached copy. canDownload(file)
    // then rules out queued, downloading, downloaded or playing states.
    if (item != null && item.isDownloadable() && !cacheService.isCached(file)) {
        canDownload = true;
    }
    boolean needsInvalidate = false;
    if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean newVisible = canDownload && canDownload(file);
        if (visible != newVisible) {
            downloadItem.setVisible(newVisible);
            needsInvalidate = true;
        }
    }
    if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean newVisible = canDownload && cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
        if (visible != newVisible) {
            cancelDownloadItem.setVisible(newVisible);
            needsInvalidate = true;
        }
    }
    if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean newVisible = cacheService.isCached(getCurrentFile());
        if (visible != newVisible) {
            deleteItem.setVisible(newVisible);
            needsInvalidate = true;
        }
    }
    if (needsInvalidate) {
        supportInvalidateOptionsMenu();
    }
}

/**
 * Inflates the options menu and keeps references to the items that other methods toggle.
 * Visibility is then set in onPrepareOptionsMenu.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (showShareAction) {
        MenuItem share = menu.findItem(R.id.share);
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
    // The base class receives the inflater and the menu with the flag true.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
}

@Override
protected void onPause()
{
    super.onPause();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume()
{
    super.onResume();
}

/**
 * Go-to-track shows only when the player holds this playlist and its current index is neither -1
 * nor the shown track. Download items appear only with downloads enabled, a bound cache and a
 * playlist; otherwise all three are hidden.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
    if (gotoTrackItem != null) {
        if (playlist == null || audioService == null) {
            gotoTrackItem.setVisible(false);
        } else {
            boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
            if (visible) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack == -1 || currentTrack == trackIndex) {
                    visible = false;
                }
            }
            gotoTrackItem.setVisible(visible);
        }
    }
    if (downloadsEnabled && cacheService != null && playlist != null) {
        String file = getCurrentFile();
        boolean canDownload = false;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !cacheService.isCached(file)) {
            canDownload = true;
        }
        if (downloadItem != null) {
            downloadItem.setVisible(canDownload && canDownload(file));
        }
        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));
        }
        if (deleteItem != null) {
            deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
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
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);
    // Saves the shown index so onCreate can restore it. -1 is saved too, and onCreate treats it as
    // no track.
    outState.putInt("Track", trackIndex);
}

@Override
public boolean onOptionsItemSelected(final MenuItem item)
{
    switch (item.getItemId()) {
        // Jumps to the playlist's current track. A toast explains when there is no current index
        // or no playlist.
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                    return true;
                }
                Toast.makeText(Podcast22029_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(Podcast22029_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return true;
        // Same steps as context item 18. The slider is reset only if the shown track is the one in
        // the player.
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        cacheService.setProgress(playlistItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.stop:
            // Stop is sent only while the player holds this playlist, and it goes as a STOP start
            // intent.
            if (isPlaylistActive()) {
                final Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
            return true;
        case R.id.download:
            if (cacheService != null) {
                cacheService.download(getCurrentFile(), false);
                return true;
            }

            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
            startService(serviceIntent);
            return true;
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
                return true;
            }
            return true;
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentFile());
                return true;
            }

            serviceIntent =
                    new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
            startService(serviceIntent);
            return true;
        case R.id.preferences:
            Intent intent = new Intent(Podcast22029_Episode.this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        // Builds the share text from title, artist, album and date, then the uri. For example,
        // artist "A", album "B" and a parsable date give "T (A, B, date) uri", and no metadata
        // gives "T uri". Without a playlist, the page title is used. The result is wrapped in
        // listening_to and sent as text/plain.
        case R.id.share:
            String stateText = "";
            final String pageTitle = getTitle().toString();

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null) {
                    String itemTitle = playlistItem.title;
                    String artist = playlistItem.artist;
                    String album = playlistItem.album;
                    String date = playlistItem.pubDate;
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasDate = (date != null && date.length() > 0);
                    if (hasArtist || hasAlbum || hasDate) {
                        stateText = itemTitle + " (";
                        Date d = null;
                        if (hasArtist) {
                            stateText += artist;
                            if (hasAlbum) {
                                stateText += ", " + album;
                            }
                            if (hasDate) {
                                d = DateParser.parse(date);
                                if (d != null) {
                                    stateText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            stateText += album;
                            if (hasDate) {
                                d = DateParser.parse(date);
                                if (d != null) {
                                    stateText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            d = DateParser.parse(date);
                            if (d != null) {
                                stateText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        stateText += ")";
                    } else {
                        stateText += itemTitle;
                    }
                    stateText += " ";
                    stateText += playlistItem.uri;
                }
            } else {
                stateText = pageTitle;
            }

            stateText = getString(R.string.listening_to, stateText);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, stateText);
            startActivity(shareIntent);
            return true;
    }
    return super.onOptionsItemSelected(item);
}

/**
 * Loads the playlist before binding, so onServiceConnected has a list to compare. It shows the
 * saved or requested track, reads the play mode, binds both services, and registers the three
 * receivers.
 */
@Override
protected void onStart()
{
    super.onStart();
    if (playlist == null) {
        playlist = Podcast22029_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
        if (trackIndex != -1) {
            showTrack(trackIndex);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
    }
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // The player is only bound here, with a START intent and player type 2. It is first started
    // when startAndBindService sends a play. The cache service is both started and bound with
    // BIND_IMPORTANT.
    if (!serviceBound && !serviceBindRequested) {
        serviceBindRequested = true;
        final Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
        cacheBindRequested = true;
        Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound) {
        if (cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast22029_cache.dat");
        }
    }

    // Register broadcasts
    if (audioReceiver == null) {
        // Each receiver is created only when null. onStop unregisters and nulls all three, so
        // every start registers fresh ones.
        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
    }
    if (downloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) {
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
    }
    if (cacheReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new AudioCacheServiceReceiver();
        if (cacheReceiver != null) {
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
    }
    // Before the player connects, this only finds the seek bar. onServiceConnected calls it again
    // with the service present.
    refreshProgress();
}

@Override
public void onBackPressed()
{
    finish();
    super.onBackPressed();
}

/**
 * Saves the cache while the reference is still held, then unbinds both services and unregisters
 * the receivers. Dropping seekBar and audioService also makes progressUpdater stop on its next
 * tick, since it needs both.
 */
@Override
protected void onStop()
{
    super.onStop();
    AudioCacheService.requestSave(this, cacheService);
    if (serviceBound) {
        unbindService(audioServiceConnection);
        serviceBound = false;
        serviceBindRequested = false;
        audioService = null;
    }
    if (cacheBound) {
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheBindRequested = false;
        cacheService = null;
    }

    if (audioReceiver != null) {
        localBroadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (downloaderReceiver != null) {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }
    if (cacheReceiver != null) {
        localBroadcastManager.unregisterReceiver(cacheReceiver);
        cacheReceiver = null;
    }
    statusText = null;
    seekBar = null;
}

@Override
protected void onDestroy()
{
    super.onDestroy();
}

/**
 * Updates the slider from the player once per call. It posts itself again after 1000 ms only while
 * playing, so a paused player gets one update and the loop ends. The slider moves only when the
 * player is on this playlist and track.
 */
private Runnable progressUpdater = new Runnable() {
    public void run() {
        if (seekBar != null && audioService != null) {
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == trackIndex));
                if (isCurrent) {
                    int seek = audioService.getCurrentPosition();
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.formatTime(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }
};

/**
 * Finds the seek bar lazily and caches it. onStop clears the cache, so the bar is found again
 * after a restart.
 */
private SeekBar getSeekBar() {
    if (seekBar == null) {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return seekBar;
}

/**
 * Always finds the seek bar again. When the player has this track, max and progress come from the
 * service and the 1-second updater starts. Otherwise progress comes from the cache's saved
 * position. The change listener and play/pause buttons are set again on every call.
 */
private void refreshProgress() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
        boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        if (audioService.hasTrack() && isCurrent) {
            seekBar.setMax(audioService.getDuration());
            int seek = audioService.getCurrentPosition();
            if (seek > 0) {
                seekBar.setProgress(seek);
                setCurrentTime(TimeFormatter.formatTime(seek));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int total = audioService.getDuration();
            if (total > 0) {
                setTotalTime(TimeFormatter.formatTime(total));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (cacheService != null && item != null) {
                int seek = cacheService.getProgress(item.uri);
                if (seek > 0) {
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormatter.formatTime(seek));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act here, so programmatic setProgress calls from broadcasts do not loop
        // back. A drag seeks the player only when it is on this track, but the label and saved
        // cache position update in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                    if (isCurrent) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean isPlaying = (audioService != null && audioService.isPlaying()
                && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex));
        updatePlayPauseButtons(isPlaying);
    }
}

private void setCurrentTime(String timeString) {
    if (currentTimeText == null) {
        currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
        currentTimeText.setText(timeString);
    }
}

private void setTotalTime(String timeString) {
    if (totalTimeText == null) {
        totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
        totalTimeText.setText(timeString);
    }
}

/**
 * Only positive saved positions are applied. A saved 0 leaves the slider where it is.
 */
private void restoreProgress(String filename) {
    if (cacheService != null) {
        int pos = cacheService.getProgress(filename);
        if (pos > 0 && getSeekBar() != null) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatTime(pos));
        }
    }
}

/**
 * Zeroes the slider and shows 0:00, for a stop or a foreign track.
 */
private void resetSeekBar() {
    if (seekBar == null) {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
        seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
}

/**
 * Returns early, leaving trackIndex unchanged, when there is no playlist or no item at that index.
 * Otherwise it sets the index and redraws the title, date, position label, description, status,
 * slider range and menus, then replays the player's state.
 */
private void showTrack(int trackIndex)
{
    if (playlist == null) {
        return;
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {
        return;
    }
    this.trackIndex = trackIndex;
    String title = item.title;
    String description = item.description;
    String subtitle = "";
    if (item.pubDate != null && item.pubDate.length() > 0) {
        Date d = DateParser.parse(item.pubDate);
        Date nowDate = new Date();
        if (d != null) {
            // The one-minute resolution keeps the relative span at minute granularity or
            // coarser. A date that cannot be parsed is shown as its raw text.
            subtitle = DateUtils.getRelativeTimeSpanString(d.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        } else {
            subtitle = item.pubDate;
        }
    }

    TextView textView = (TextView)findViewById(R.id.title_text);
    if (textView != null) {
        textView.setText(title);
    }
    textView = (TextView)findViewById(R.id.track_text);
    if (this.trackIndex != -1 && playlist != null) {
        // The position label is 1-based. Index 2 in a 10-item playlist reads as x_of_y with 3 and
        // 10.
        final String trackNo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
        if (textView != null) {
            textView.setText(trackNo);
            textView.setVisibility(View.VISIBLE);
        }
    } else {
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }
    textView = (TextView) findViewById(R.id.date_text);
    if (subtitle != null && subtitle.length() > 0) {
        if (textView != null) {
            textView.setText(subtitle);
            textView.setVisibility(View.VISIBLE);
        }
    } else {
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }
    if (description == null) {
        description = getString(R.string.no_description);
    }
    textView = (TextView) findViewById(R.id.description_text);
    if (textView != null) {
        textView.setText(description);
    }
    textView = (TextView)findViewById(R.id.artist_heading);
    final View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    final String s = "";
    if (s.length() > 0) {
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
            artistText.setText("");
            artistText.setVisibility(View.VISIBLE);
        }
    } else {
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
            artistText.setVisibility(View.GONE);
        }
    }

    updateStatus(item.uri);
    String file = item.uri;
    CacheItem.CacheState state = CacheItem.CacheState.NONE;
    if (cacheService != null) {
        state = cacheService.getStatus(file);
    }
    // The download bar stays visible only for a file in DOWNLOADING state, so switching tracks
    // does not leave a stale bar.
    if (state != CacheItem.CacheState.DOWNLOADING) {
        hideDownloadProgress();
    }
    restoreProgress(item.uri);
    // durationSeconds becomes milliseconds for the slider max, matching the ms positions from the
    // player and the cache. For example, 1800 s gives a max of 1800000.
    if (item.durationSeconds > 0) {
        setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
        if (getSeekBar() != null) {
            seekBar.setMax(item.durationSeconds * 1000);
        }
    }
    updateGotoTrackItem();
    updateDownloadMenu();
    // Mirrors the STATE_CHANGED handling but reads the player's state directly, without the track
    // match check that the receiver applies.
    if (audioService != null) {
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        AudioService.PlayerState playerState = audioService.getState();
        if (playerState == AudioService.PlayerState.Playing) {
            refreshProgress();
            stopBlink();
            setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (playerState == AudioService.PlayerState.Paused) {
            startBlink();
            setStatus(CacheItem.CacheState.PAUSED);
        } else if (playerState == AudioService.PlayerState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(this.trackIndex);
                if (playItem != null && playItem.isDownloadable() && (cacheService == null || !cacheService.isCached(playItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        } else if (playerState == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        }
    }
    getActivityTitleForAnalytics();
    // The analytics category names the activity resolved from episodeId, and the event label is
    // the track title.
    Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);
}

/**
 * After stopping, the time label is forced visible, so the blink cannot leave it hidden. Nothing
 * happens while the label has not been found.
 */
private void stopBlink() {
    if (blinker != null && currentTimeText != null) {
        blinker.stop();
        currentTimeText.setVisibility(View.VISIBLE);
    }
}

/**
 * Starting is delegated to the Blinker. Its runnable toggles the label only after setCurrentTime
 * has found it.
 */
private void startBlink() {
    if (blinker != null) {
        blinker.start();
    }
}

/**
 * Each tick shows or hides the current-time label according to blinkState, then flips the flag.
 */
private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
        if (currentTimeText != null) {
            currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    }
});

/**
 * Plays in the preferred mode and records a Play analytics event.
 */
private final class PlayClickListener
implements View.OnClickListener
{

    @Override
    public void onClick(final View v)
    {
        playEpisode(playMode);
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22029");
    }
}

/**
 * Pauses only when the player is on this playlist and track.
 */
private final class PauseClickListener
implements View.OnClickListener
{
    @Override
    public void onClick(final View v)
    {
        pausePlayback();
    }
}
}
