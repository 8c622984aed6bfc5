/*
 * Shows a list of podcast episodes and drives their playback, downloads, ringtone setting and
 * track info through two bound services, an audio player service and an audio cache service. The
 * playlist is either built at once from resource arrays or requested from a playlist manager
 * service, which loads, expands and saves it and reports back through local broadcasts. Inner
 * receivers, the two service connections and a background cache sync task all write the shared
 * fields playlist, audioService and audioCache, then redraw the RecyclerView adapter. onStart
 * binds both services and registers the receivers, and onStop saves, cancels the sync, unbinds and
 * unregisters, so the two methods must stay paired.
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

/**
 * The activity is its own click, row-click and context-menu listener, so updateTrackList passes
 * this same object to the adapter for all three roles, and long-press menus built in
 * showContextMenu come back through onContextItemSelected.
 */
public class Podcast22035 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Class:  CacheSyncTask
    //
    // Monitors the cache state and keeps the UI synchronized with the cache.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the UI thread and compares each playlist entry with its cache record, fixing
         * entries whose file is gone, starting queued downloads and copying the player's state
         * onto the current track. It returns true when any cache entry was changed, and
         * onPostExecute uses that to decide whether to redraw the list.
         */
        @Override
        protected final Boolean doInBackground(Void... unused) {
            Playlist playlist = Podcast22035.this.playlist;
            AudioCacheService audioCache = Podcast22035.this.audioCache;
            // The outer fields are copied into locals first so one scan works on the same objects
            // throughout. With no playlist or no bound cache there is nothing to compare, and the
            // scan reports no change.
            if (playlist == null || audioCache == null) {
                return Boolean.valueOf(false);
            }

            // allowMobile gates every file-existence check below: when it is false, each
            // downloaded entry is unpinned and each entry in the DOWNLOADED state is reset to
            // NONE, just as if its file were missing.
            boolean allowMobile = NetworkState.isStorageAvailable();
            // allowCache is read only for QUEUED entries: it decides whether the scan hands them
            // to the cache's download call.
            boolean allowCache = NetworkState.canDownload();

            boolean changed = false;
            // With the player bound, the scan also reconciles play states with the player; the
            // else branch below runs without the player and only checks files.
            if (Podcast22035.this.audioService != null) {
                // Get info about what is playing
                boolean isCurrentPlaylist = playlist.isSamePlaylist(Podcast22035.this.audioService.getPlaylist());
                // When the player holds a different playlist, the item compared is
                // AudioItem.empty(), and the play-state block at the end of the loop is skipped
                // anyway because isCurrentPlaylist is false.
                AudioItem lastPlayed = isCurrentPlaylist ?
                        Podcast22035.this.audioService.getCurrentItem() :
                        AudioItem.empty();
                int n = playlist.size();
                int i;
                // isCancelled is tested before every step so the cancel(true) sent from onStop
                // ends the scan early; a cancelled task then gets onCancelled instead of
                // onPostExecute, so no redraw follows.
                for (i = 0; (!isCancelled() && (i < n)); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        // The item's uri is the key for every cache lookup and update in this
                        // step.
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameTrack(lastPlayed);

                        if (audioCache.contains(key)) {
                            CacheItem cacheItem = audioCache.getItem(key);
                            // A downloaded entry whose file cannot be confirmed is unpinned and
                            // counted as a change. Example: the file was removed from disk,
                            // isCachedFileAvailable returns false, setPinned(key, false) runs and
                            // changed becomes true.
                            if (cacheItem.downloaded) {
                                // Is the cached file still there?
                                if (!(allowMobile && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCache.setPinned(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // This item is marked as downloaded. Do we have
                                // a file for it, or has it been deleted?
                                if (allowMobile && isCachedFileAvailable(cacheItem.fileName)) {
                                    // The file is present, so the entry is pinned; without a file
                                    // the state drops to NONE. Both outcomes alter the record, so
                                    // changed is set either way.
                                    audioCache.setPinned(key, true);
                                } else {
                                    audioCache.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // cacheStatus is read from the state field of the record fetched at
                            // the start of this step.
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Queued entries are started only when downloading is allowed, and
                            // only for downloadable items that are not live streams; the false
                            // argument is passed straight through to the cache's download call.
                            if (allowCache && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCache.download(item.uri, false);
                                }
                            }
                            else if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // player's current item of this list is moved to STOPPED, so the
                                // row stops showing as playing.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    // This was marked as playing but we are not playing it.
                                    audioCache.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the player's current item the state comes from the live player:
                        // STREAMING or PLAYING while it plays, PAUSED while paused. In any other
                        // player state, continue skips both the update and the change flag. This
                        // block runs even when the entry has no cache record yet.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState playStatus;
                            if (Podcast22035.this.audioService.isPlaying()) {
                                if (Podcast22035.this.audioService.isStreaming()) {
                                    playStatus = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!Podcast22035.this.audioService.isPaused()) {
                                    continue;
                                }
                                playStatus = CacheItem.CacheState.PAUSED;
                            }
                            audioCache.setStatus(key, playStatus);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Check for cache items marked as in cache but without a file.
                int n = playlist.size();
                int i;
                for (i = 0; (!isCancelled() && (i < n)); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (audioCache.contains(key)) {
                            CacheItem cacheItem = audioCache.getItem(key);
                            if (cacheItem.downloaded) {
                                if (allowMobile && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCache.setPinned(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowMobile && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCache.setPinned(key, true);
                                } else {
                                    audioCache.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground. A false result means no entry changed, so
         * the list is not redrawn; a true result redraws the whole adapter because the scan does
         * not track which rows changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // If anything changed, show it in the list.
            if (!isCancelled() && result && (Podcast22035.this.trackList != null)) {
                RecyclerView.Adapter adapter = Podcast22035.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Class:  PlaylistManagerReceiver
    //
    // BroadcastReceiver that listens for intents from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles four manager actions by name. The PLAYLIST_SAVED action registered in onStart
         * matches none of the branches, so it has no effect here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the player may take the new list only when
                // it has no playlist or already holds one matching this screen's current list, so
                // playback of another list is not taken over.
                boolean autoAttachPlaylist = (Podcast22035.this.audioService != null) &&
                        ((Podcast22035.this.audioService.getPlaylist() == null) ||
                                (Podcast22035.this.audioService.getPlaylist().isSamePlaylist(Podcast22035.this.playlist)));

                // Repeat is reset to OFF on every load, and the shuffle mode comes from
                // getShuffleMode, which returns SEQUENTIAL as written.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast22035.this.getShuffleMode();

                // The loaded playlist is handed over through a static holder on the manager rather
                // than in the broadcast; a null result leaves the screen's list unchanged and
                // skips the menu rebuild.
                Playlist playlist = Podcast22035_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast22035.this.playlist = playlist;
                    Podcast22035.this.playlist.repeatMode = repeatMode;
                    Podcast22035.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService copies the player's current index and state onto the
                    // new list before updateTrackList binds it to the adapter, and savePlaylist
                    // then writes it back to the playlist file.
                    Podcast22035.this.attachPlaylistToService(Podcast22035.this.playlist);
                    Podcast22035.this.updateTrackList();
                    Podcast22035.this.savePlaylist();
                    if (autoAttachPlaylist) {
                        Podcast22035.this.audioService.setPlaylist(Podcast22035.this.playlist);
                        Podcast22035.this.audioService.playerType = 2;
                    }

                    // Rebuilds the options menu because go-to-current-track depends on the list
                    // now held.
                    Podcast22035.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, a fresh expansion is
                // requested, which also starts the refresh spinner.
                Podcast22035.this.refreshPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoAttachPlaylist = (Podcast22035.this.audioService != null) &&
                        ((Podcast22035.this.audioService.getPlaylist() == null) ||
                                (Podcast22035.this.audioService.getPlaylist().isSamePlaylist(Podcast22035.this.playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast22035.this.getShuffleMode();

                // Same steps as the loaded case except that no save is sent, because
                // refreshPlaylist asked the manager to save after expanding.
                Playlist playlist = Podcast22035_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast22035.this.playlist = playlist;
                    Podcast22035.this.playlist.repeatMode = repeatMode;
                    Podcast22035.this.playlist.shuffleMode = shuffleMode;
                    Podcast22035.this.attachPlaylistToService(Podcast22035.this.playlist);
                    Podcast22035.this.updateTrackList();
                    if (autoAttachPlaylist) {
                        Podcast22035.this.audioService.setPlaylist(Podcast22035.this.playlist);
                        Podcast22035.this.audioService.playerType = 2;
                    }

                    Podcast22035.this.supportInvalidateOptionsMenu();
                }

                // Hidden even when the manager's playlist is null, so the refresh spinner stops
                // after any expand result.
                Podcast22035.this.hideRefreshProgress();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name the enum does not have.
                String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expand failure needs UI work: it stops the spinner started by
                        // refreshPlaylist. Load and save errors produce no message here.
                        case ERROR_EXPANDING:
                            Podcast22035.this.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Class:  SetRingtoneReceiver
    //
    // BroadcastReceiver that listens for intents from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and ringtone-error broadcasts; the body takes
         * no action on either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns cache service broadcasts into list redraws, toasts and cache syncs. The CANCELLED
     * action registered in onStart matches none of the branches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // trackList is set in onCreate, while the adapter stays null until updateTrackList
                // creates it, hence the null check.
                RecyclerView.Adapter adapter = Podcast22035.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (Podcast22035.this.playlist != null)) {
                    Podcast22035.this.playlist.indexOfUri(key);
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                // A deletion toast is shown only when the uri is found in this screen's playlist;
                // indexOfUri returns -1 for uris of other lists.
                if ((key != null) && (key.length() > 0) &&
                        (Podcast22035.this.playlist != null) && (Podcast22035.this.playlist.indexOfUri(key) != -1)) {
                    Toast.makeText(Podcast22035.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // LOADED is acted on only for the two file names this screen passes to
                // loadAndMerge and setCurrent, so loads of other cache files neither sync nor
                // redraw.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast22035_cache.dat"))) {
                    // Sync cache with services lists
                    Podcast22035.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast22035.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if ((msg != null) && msg.length() > 0) {
                    Toast.makeText(Podcast22035.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is dropped unless the player holds this screen's list, so
            // another list's playback does not move this seek bar or status text.
            if (!Podcast22035.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast22035.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast22035.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the same value drives
                    // the seek bar and the formatted time label.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    Podcast22035.this.seekBar.setProgress(position);
                    Podcast22035.this.setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Player errors go to the status line rather than a toast; setStatusText also
                // stores the text so onSaveInstanceState keeps it across a restart.
                if (msg != null) {
                    Podcast22035.this.setStatusText(msg);
                }
            }
        }
    }

    /**
     * Context menu group ids. showContextMenu adds each entry with its group and the track index
     * as the item id, and onContextItemSelected switches on the group and reads the index back
     * from the id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Group for the track info entry; selecting it stores the item and opens the progress dialog
     * that fetches metadata.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the activity's managed dialogs: DIALOG_TRACK_INFO shows fetched details and
     * DIALOG_TRACK_INFO_PROGRESS shows the wait while onPrepareDialog starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Static, so the value is shared by every instance; when false, showContextMenu leaves out the
     * download and download-and-play entries.
     */
    private static boolean downloadOptionsEnabled = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlaybackMode playbackSource = PlaybackMode.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private TrackInfoTask cacheList;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The ringtone, notification and alarm entries act only when their flag is true; shareEnabled
     * gates the share entry in the context menu and showShareMenu the share item in the options
     * menu.
     */
    private boolean ringtoneTypeEnabled = false;
    private boolean notificationTypeEnabled = false;
    private boolean alarmTypeEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean refreshProgressShowing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it follows
     * playlistExpandable.
     */
    private boolean refreshPending;
    /**
     * True when the track arrays mark the playlist as expandable; it selects the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the player is bound; onCreate sets it to false.
     */
    private boolean autoStartPending;

    /**
     * Display rotation captured in onCreate, or -1 when no display was found.
     */
    private int displayRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * One toast reused for repeat-mode messages, so rapid presses replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int unsetFlagsPrimary = -536870913;
    private int unsetFlagsSecondary = -536870913;

    private int toolbarColor;

    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind again before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread; metadata callbacks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launch intent, or -1 when none was given; onServiceConnected or
     * updateTrackList uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;

    private ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's reference; the null check below
            // covers a reference that yields no service.
            Podcast22035.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast22035.this.serviceBound = true;

            // If the player already holds a non-empty list matching this playlist, the screen
            // adopts the player's object so both share one current index; an absent or empty
            // player list is replaced by this screen's list, and a non-empty different list is
            // left playing untouched.
            if ((Podcast22035.this.playlist != null) && (Podcast22035.this.audioService != null)) {
                Playlist serviceList = Podcast22035.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Podcast22035.this.playlist.isSamePlaylist(serviceList)) {
                        Podcast22035.this.playlist = serviceList;
                        Podcast22035.this.audioService.playerType = 2;
                        Podcast22035.this.audioService.setAutoPlay(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    Podcast22035.this.audioService.setPlaylist(Podcast22035.this.playlist);
                    Podcast22035.this.audioService.playerType = 2;
                    Podcast22035.this.audioService.setAutoPlay(true);
                }

                // A sync run before binding had no player to read play states from, so it is run
                // again now.
                Podcast22035.this.startCacheSync();

                // A launch track index takes priority over autoStartPending, and both are cleared
                // so the start happens only once.
                if (Podcast22035.this.autoPlayTrack >= 0) {
                    Podcast22035.this.playTrackAt(Podcast22035.this.autoPlayTrack);
                    Podcast22035.this.autoPlayTrack = -1;
                    Podcast22035.this.autoStartPending = false;
                }
                else if (Podcast22035.this.autoStartPending) {
                    Podcast22035.this.playTrackAt(0);
                    Podcast22035.this.autoStartPending = false;
                }
            }

            // Rebuilds the menu because go-to-current-track depends on audioService being set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy sets
            // it to null.
            Podcast22035.this.serviceBound = false;
        }
    };

    private AudioCacheService audioCache;
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    Podcast22035.this.audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    Podcast22035.this.audioCacheBound = true;

                    // Pass the names of the files to load and save to.
                    Podcast22035.this.audioCache.loadAndMerge("audio_cache.dat");
                    // The LOADED broadcasts for these two file names are the ones
                    // AudioCacheServiceReceiver turns into a cache sync.
                    Podcast22035.this.audioCache.setCurrent("Podcast22035_cache.dat");

                    if ((Podcast22035.this.audioService != null) &&
                            (Podcast22035.this.playlist != null) &&
                            Podcast22035.this.playlist.isSamePlaylist(Podcast22035.this.audioService.getPlaylist())) {
                        Podcast22035.this.audioService.setAutoPlay(true);
                    }

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        // Gives the existing adapter the cache to query; an adapter created later
                        // receives it in updateTrackList.
                        adapter.setCacheTracker(Podcast22035.this.audioCache);
                    }

                    // Sync UI with cache
                    Podcast22035.this.startCacheSync();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    Podcast22035.this.audioCacheBound = false;
                    // cacheList is cleared along with the bound flag, while audioCache itself is
                    // only cleared in onStop.
                    Podcast22035.this.cacheList = null;

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setCacheTracker(null);
                    }
                }
            };

    // Currently playing media item details
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private String statusText;

    /**
     * Each run shows or hides the current-time label and flips blinkVisible, so repeated runs make
     * it blink; as blinkVisible starts false, the first run hides the label.
     */
    private Blinker blinkTimer =
            new Blinker(new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Updates the seek bar and the elapsed time while a track plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player reports none, so the label shows 0:00. The
                    // runnable reposts itself every 1000 ms only while the player is playing, so
                    // the updates stop by themselves after a pause or stop.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast22035.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Track info fields filled by setTrackInfo, shown by onPrepareDialog and carried across
     * restarts through the saved state bundle under the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    int trackInfoScrollY;
    AudioItem pendingInfoItem;
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream that returned no usable metadata; volatile so a write from
     * another thread is seen when isNewTrackInfo reads it.
     */
    volatile String lastBadHtml;

    /**
     * The running metadata task, kept so cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    private View trackInfoView;

    /**
     * A ringtone request waiting for a permission answer: the type (1 ringtone, 2 notification, 3
     * alarm) and the track index, both -1 when nothing waits.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; the share fallbacks later pass it
     * to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * The latest sync task; onStop cancels the task held here and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only when the player is bound, this screen has a list, and isSamePlaylist matches it
     * with the player's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Returns human readable string describing a track.
    private String describeTrack(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri; the result is wrapped in
        // the listening_to string in every case.
        String trackDesc = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artistName = item.artist;
                String trackAlbum = item.album;
                String trackDate = item.pubDate;

                boolean validArtist = (artistName != null) && (artistName.length() > 0);
                boolean validAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean validDate = (trackDate != null) && (trackDate.length() > 0);
                boolean validAlbumInfo = validArtist || validAlbum || validDate;
                // Example: title T, artist A, no album and date D give "T (A, formatted D)"
                // followed by a space and the uri; album B alone gives "T (B) uri"; with no
                // artist, album or date the result is "T uri".
                if (validAlbumInfo) {
                    trackTitle += " (";
                    if (validArtist) {
                        trackTitle += artistName;
                        if (validAlbum) {
                            trackTitle += ", " + trackAlbum;
                            if (validDate) {
                                // The date string is parsed and formatted as an abbreviated date
                                // without a time of day.
                                Date date = DateParser.parse(trackDate);
                                trackTitle += ", " +
                                        DateUtils.formatDateTime(Podcast22035.this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else if (validDate) {
                            Date date = DateParser.parse(trackDate);
                            trackTitle += ", " +
                                    DateUtils.formatDateTime(Podcast22035.this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (validAlbum) {
                        trackTitle += trackAlbum;
                        if (validDate) {
                            Date date = DateParser.parse(trackDate);
                            trackTitle += ", " +
                                    DateUtils.formatDateTime(Podcast22035.this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (validDate) {
                        Date date = DateParser.parse(trackDate);
                        trackTitle += DateUtils.formatDateTime(Podcast22035.this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackTitle += ")";
                }

                // The title was non-empty on entry to this branch, so a space always separates it
                // from the uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;

                trackDesc = trackTitle;
            }
            else {
                // Without a title only the uri is used, and only when it is non-empty.
                String mediaUrl = item.uri;
                if ((mediaUrl != null) && (mediaUrl.length() > 0)) {
                    trackDesc = item.uri;
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, trackDesc);

        return listeningTo;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up the list, restores saved UI state, then obtains the playlist one of three ways: a
     * load request for expandable lists, an immediate build from resource arrays, or waiting for a
     * load or expand the manager already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22035_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not alter its own size, so adapter updates skip
        // a full relayout of the view.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // restoringTrackInfo is true when the info dialog was open or a fetch was pending; it
        // chooses the max age passed to the load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Every key read here must match the key written in onSaveInstanceState exactly, or
            // the value comes back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status text to the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The saved keys differ from the field names: StartProgressWhenActionReady holds
            // refreshProgressShowing and NeedRefreshAction holds refreshPending.
            refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The launch extras are read only on a fresh start, so a recreated activity does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Podcast22035_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list keeps the refresh item in the menu and is loaded through the
            // manager instead of built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22035_track_types, R.array.Podcast22035_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Load it now
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // A saved playlist older than one day is not accepted. While track info is
                    // shown or being restored, 0 is passed instead.
                    loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    loadPlaylistWithMaxAge(0L);
                }
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, so it can be shown at once without waiting on the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast22035/podcast_playlist_601131_278432_22035";
                expander = expander.addTracks(this,
                        R.array.Podcast22035_track_files,
                        R.array.Podcast22035_track_titles,
                        R.array.Podcast22035_track_descriptions,
                        R.array.Podcast22035_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22035_Episode";
                Playlist expandedPlaylist = expander.build();
                playlist = expandedPlaylist;

                updateTrackList();
            }
        }
        else {
            // On a recreate the restored flags are kept; only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22035_track_types, R.array.Podcast22035_track_files);
                refreshPending = playlistExpandable;
            }
            // An expand is under way, so the spinner starts now, or is flagged until the menu is
            // built.
            if (Podcast22035_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(Podcast22035.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds a PendingIntent that starts the player service on a given track index with this
     * playlist's id and the manager's action prefix, and carries a second PendingIntent that asks
     * the manager to load the playlist file.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent audioIntent =
                new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY",
                        null,
                        context,
                        AudioService.class);
        audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
        audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast22035_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }

        Intent loadIntent =
                Podcast22035_PlaylistManager.createLoadIntent(context, "Podcast22035_playlist.json");
        // RequestCodes.next gives the load intent its own request code; with flags 0, an existing
        // PendingIntent matching both code and intent would be returned as it is, with its old
        // extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0);

        audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        // The caller's requestCode plays the same role for the play intent, so a fresh code per
        // call keeps a track index from being lost to an earlier matching PendingIntent.
        PendingIntent playPendingIntent = PendingIntent.getService(
                context,
                requestCode,
                audioIntent,
                0);

        return playPendingIntent;
    }

    /**
     * Sets the list's current index, then, when the adapter yields an item and the player is
     * bound, hands the list to the player and sends a play intent with that index and any saved
     * resume position.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            // Only a non-null item from the adapter leads to playback; otherwise just the list's
            // current index has moved.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);

                if (audioCache != null) {
                    // A stored progress of 0 or more is sent as SEEK_TO so playback resumes there;
                    // a negative value sends no seek.
                    int playbackPos = audioCache.getProgress(item.uri);
                    if (playbackPos >= 0) {
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", playbackPos);
                    }
                }

                startService(intent);

                // Clearing the cached title view makes the next setStatusText look it up again.
                trackTitleView = null;
                // When the player is not bound, the same play intent is used for binding, so
                // onServiceConnected follows the start.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * Checks external storage, the item and the device before handing the item, the playlist's
     * asset folder and the type to SetRingtoneService; each failed check ends in a toast instead
     * of a request.
     */
    private void setAsRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Check for a Phone ringtype - can't set it on a WI-FI only device
                boolean isWiFiOnly = false;
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // PHONE_TYPE_NONE means the device has no telephony radio; there only the
                    // ringtone type is refused, while notification and alarm sounds still go
                    // ahead.
                    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        isWiFiOnly = true;
                    }
                }

                if (!isWiFiOnly || (type != RingtoneManager.TYPE_RINGTONE)) {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    ringtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    // Alert not supported on a WI-FI only device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "podcast_event"; the lowercase call turns "Podcast" into "podcast" before the suffix
     * is added.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the player service as intents;
     * previous and next go to the player only when it holds this list, and otherwise just move
     * this list's index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int actionId = view.getId();
            if (actionId == R.id.play) {
                if (audioService != null) {
                    // Play first makes this list the player's list, so pressing it while another
                    // list plays switches playback here, at the list's current index or at 0 with
                    // no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    // Track interesting metrics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22035");
                }
            }
            else if (actionId == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            }
            else if (actionId  == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            }
            else if (actionId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (actionId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (actionId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleStr = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String sequentialStr = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (actionId == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF; each press cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatOneStr = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatOneStr);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatAllStr = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatAllStr);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String repeatStr = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatStr);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the player and the playlist, stores its name under REPEAT_MODE in the
     * named preferences file, and shows msg when it is non-empty; the options menu passes null for
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before returning, on the UI thread.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            if ((msg != null) && (msg.length() > 0)) {
                // The toast is created on first use and reused, so quick presses update one
                // message instead of queueing several.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row after the interstitial step; the playlist goes
     * through the manager's static holder and only the index goes in the intent. CLEAR_TOP reuses
     * an episode screen already in the task by clearing the activities above it.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast22035_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast22035_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player, starts and binds the cache service, then registers the four local
     * receivers. Each null check pairs with onStop setting the field back to null, so a stop-start
     * cycle registers every receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The player service is only bound here, not started; BIND_AUTO_CREATE creates it when
        // needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

            bindService(
                    audioIntent,
                    playConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while this screen is bound.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev278432.app601131.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(audioIntent);

            bindService(
                    audioIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            // Already bound from an earlier start: the file setup that onServiceConnected does on
            // a first bind is repeated.
            if (audioCache != null) {
                // Pass the names of the files to load and save to.
                audioCache.loadAndMerge("audio_cache.dat");
                audioCache.setCurrent("Podcast22035_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            // Local broadcasts stay inside this process and are delivered to the receivers on the
            // main thread, so the receivers can touch views directly.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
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

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Runs only when coming back from the stopped state. For an expandable list it refreshes the
     * banner, then re-expands if the manager last expanded the list, or reloads the file with a
     * one-day age limit if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If this is a remote playlist (one that can be refreshed) then if
        // it has gone stale, reload it.
        if (playlistExpandable) {
            AdManager.refreshOnRestart();

            // Any status other than EXPANDED or SAVED, such as one still loading, leaves the list
            // as it is.
            PlaylistStatus playlistStatus = Podcast22035_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void refreshPlaylist() {
        // Ask the expander service to re-expand the playlist.
        Intent expandIntent = new Intent(
                "com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast22035_PlaylistManager.class);

        // An empty expander with the same cache key and owner is stored as the manager's current
        // playlist before the expand starts; the manager receives the resource arrays through the
        // extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Podcast22035/podcast_playlist_601131_278432_22035";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22035_Episode";
        Playlist expandedPlaylist = expander.build();
        Podcast22035_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast22035_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast22035_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast22035_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast22035_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
                "Podcast22035_playlist.json");
        // Asks the manager to write the result to the playlist file, which is why the EXPANDED
        // handler sends no save of its own.
        expandIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // Starts the spinner; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    // Load a playlist that is no more than "maxAge" millisecs old
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent =
                new Intent(
                        "com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast22035_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22035_playlist.json");
        // The age limit in milliseconds goes with the file name; PlaylistManagerReceiver handles
        // the loaded and not-loaded replies.
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows go-to-current-track only when the player holds this list and the list's current index
     * is not -1; onOptionsItemSelected repeats the same test when the item is chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean currentTrackAvailable = ((playlist != null) && (audioService != null));
            if (currentTrackAvailable) {
                boolean trackNumberAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                currentTrackAvailable = trackNumberAvailable && (index != -1);
            }
            if (currentTrackAvailable) {
                currentTrackItem.setVisible(true);
            }
            else {
                currentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, the player state's name and the current index in this
     * activity's own preferences; updateTrackList reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list, so 0 is stored and the restore scrolls to the top.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * The playlist travels to the manager through its static holder and only the file name goes in
     * the intent, so setCurrentPlaylist is called before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent(
                        "com.mivorio.dev278432.app601131.Podcast22035.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast22035_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
                "Podcast22035_playlist.json");
        Podcast22035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Starts a background check of the cache state against the playlist.
    private void startCacheSync() {
        // A new task each time, because an AsyncTask can be executed only once; execute runs it on
        // the shared serial executor.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * False when the cache is unbound or the name is null or empty; otherwise checks that the path
     * the cache builds for the name exists on disk. It is called from the sync task's background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cache = audioCache;
        return (cache != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cache.getCachedFilePath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and state on every pause, then clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Undoes onStart: saves the list if needed, cancels the sync, unbinds both services, requests
     * a cache save and unregisters every receiver, so no broadcast reaches the screen while it is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast22035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread, and the scan loop also tests
            // isCancelled on every step.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }

        // Called before the unbind below, while audioCache still holds the bound cache; the field
        // is cleared right after.
        AudioCacheService.requestSave(this, audioCache);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped, so setStatusText and the next bind look the views up
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata fetch and clears the pending item, so a late callback has no task
     * or item to work with.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Keys written here are read back in onCreate. The scroll offset is saved only while the info
     * dialog is open; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back from the write-settings screen: with the permission granted, the stored type and track
     * retry the ringtone set; without it, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Now we can set the ringtone
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                // Can't set a ring tone without permission
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types themselves, because setRingtoneWithPermission
     * passes the type as the request code. The pending fields are cleared afterwards in every
     * case, including a denial or the empty result of an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request, explains why, and on OK opens the system screen for this package's
     * write-settings permission, whose answer arrives in onActivityResult; any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value it receives.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) the permission is granted at install, so the method returns true; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    // type: 1 = ringtone, 2 = notification, 3 = alarm
    private void setRingtoneWithPermission(int type, int index) {
        // The request is stored first, so onRequestPermissionsResult can finish it if the storage
        // permission has to be asked for.
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        // To set a ringtone we need permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                showPermissionRationale(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Podcast22035.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast22035.this.pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // We have permission. Go ahead.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The permission is already held, so the set runs at once and nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * A swatch color of -1 keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Carries the player's position onto a newly received list: when the player holds another
     * object for the same playlist, its current item is located in the new list and made current
     * there, the player's state is copied, and the new list is given to the player.
     */
    private void attachPlaylistToService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        // A different playlist in the player is left alone, and this list is not
                        // given to it.
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    // If the player's index does not point at its current item, that item is
                    // looked up in the new list with indexOf and then by uri. Example: the
                    // player's list has index 2 on item Y and its current item is Y, so 2 is used;
                    // if its current item were Z at index 4 of the new list, 4 is used.
                    if ((serviceIndex == -1) ||
                            !AudioItem.areSameTrack(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem requestedItem = audioService.getCurrentItem();
                        if (requestedItem != null) {
                            serviceIndex = playlist.indexOf(requestedItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(requestedItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the list's
                    // current index unchanged.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the long-press menu for one track. Remote downloadable items not yet cached get
     * download, cancel, stream and transport entries; other items get play, pause, stop, rewind
     * and delete. Each entry carries its group for the action and the track index as its id.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            String url;

            if (audioCache != null) {
                if ((item != null) &&
                        item.isDownloadable() &&
                        !item.isLocalFile() &&
                        !audioCache.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        url = item.uri;

                        boolean canDownload = false;
                        if (audioCache != null) {
                            CacheItem.CacheState status = audioCache.getStatus(url);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also left out while the
                            // item streams.
                            canDownload = status != CacheItem.CacheState.QUEUED &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            if (audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    CONTEXT_MENU_GROUP_DOWNLOAD,
                                    index,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    url = item.uri;
                    // Cancel appears only while the cache reports a download in progress.
                    boolean canCancelDownload = (audioCache != null) &&
                            (audioCache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);

                    if (canCancelDownload) {
                        menu.add(
                                CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
                                index,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    url = item.uri;
                    if (audioCache != null) {
                        CacheItem.CacheState status = audioCache.getStatus(url);
                        canStream = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(
                                CONTEXT_MENU_GROUP_STREAM,
                                index,
                                0,
                                R.string.audio_context_menu_stream);
                    }

                    // isMyTrack is true when this row is the player's current item in this same
                    // list; pause then needs active playback, while stop and rewind also accept a
                    // paused player.
                    boolean isMyTrack = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isMyTrack && audioService.isPlaying()) {
                        menu.add(
                                CONTEXT_MENU_GROUP_PAUSE,
                                index,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isMyTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                CONTEXT_MENU_GROUP_STOP,
                                index,
                                0,
                                R.string.audio_context_menu_stop);
                        // Rewind appears for the current track once it has played past 0, or for
                        // another track whose saved progress in the cache is above 0.
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(
                                    CONTEXT_MENU_GROUP_REWIND,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(
                                CONTEXT_MENU_GROUP_REWIND,
                                index,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean playing = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // For cached or local items the player state stored on the playlist, which
                    // attachPlaylistToService copies from the player, decides the entries.
                    AudioService.PlayerState playbackState = playlist.playerState;
                    // Play is offered unless this row is the current one and the stored state is
                    // Playing.
                    if (!playing || playbackState != AudioService.PlayerState.Playing) {
                        menu.add(
                                CONTEXT_MENU_GROUP_PLAY,
                                index,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (playbackState == AudioService.PlayerState.Playing ||
                                playbackState == AudioService.PlayerState.Preparing) {
                            menu.add(
                                    CONTEXT_MENU_GROUP_PAUSE,
                                    index,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlayerState.Stopped) {
                            menu.add(
                                    CONTEXT_MENU_GROUP_STOP,
                                    index,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(
                                    CONTEXT_MENU_GROUP_REWIND,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(
                                CONTEXT_MENU_GROUP_REWIND,
                                index,
                                0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache already holds.
                    if ((item != null) && audioCache.isCached(item.uri)) {
                        menu.add(
                                CONTEXT_MENU_GROUP_DELETE,
                                index,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(
                        CONTEXT_MENU_GROUP_SHARE,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index set by showContextMenu; an id of -1 or an unknown group goes
     * to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        if (menuItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        // pendingInfoItem is set before showDialog because onPrepareDialog reads
                        // it to start the fetch.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneTypeEnabled) {
                    // The three sound types follow one path: with write-settings permission the
                    // storage-permission step comes next, without it the system settings screen is
                    // offered first.
                    if (canWriteSettings()) {
                        // Settings permission is available
                        setRingtoneWithPermission(1, menuItem);
                    }
                    else {
                        // Need permission to modify system settings
                        requestWriteSettingsPermission(1, menuItem);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationTypeEnabled) {
                    if (canWriteSettings()) {
                        // Settings permission is available
                        setRingtoneWithPermission(2, menuItem);
                    }
                    else {
                        // Need permission to modify system settings
                        requestWriteSettingsPermission(2, menuItem);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmTypeEnabled) {
                    if (canWriteSettings()) {
                        // Settings permission is available
                        setRingtoneWithPermission(3, menuItem);
                    }
                    else {
                        // Need permission to modify system settings
                        requestWriteSettingsPermission(3, menuItem);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem);
                        if (audioItem != null) {
                            String trackTitle = describeTrack(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
            }

            case CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching one made for
                        // another track, whose extras would otherwise be reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast22035.createPlayIntent(
                                this,
                                playlist,
                                menuItem,
                                audioItem.title,
                                requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache bound, the download is requested directly with the play
                        // intent attached; otherwise the same request goes to the cache service as
                        // a DOWNLOAD intent with AUTOPLAY extras.
                        if (audioCache != null) {
                            // Asynchronously load the item, then play it when the
                            // the download completes.
                            audioCache.download(audioItem.uri, false, true, playIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev278432.app601131.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(downloadIntent);
                        }

                        // Track interesting metrics
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22035");
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev278432.app601131.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (audioCache != null)) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Stream and play both call playTrackAt with the row's index and log the same play
            // event.
            case CONTEXT_MENU_GROUP_STREAM:
            case CONTEXT_MENU_GROUP_PLAY: {
                playTrackAt(menuItem);

                // Track interesting metrics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22035");
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only on the player's current row of this same list, so an
                // entry chosen from a menu for another row does nothing.
                boolean isMyTrack = (audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItem);
                if (isMyTrack) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_STOP: {
                boolean isMyTrack = (audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItem);
                if (isMyTrack) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_REWIND: {
                // For the current row the player seeks to 0; for any row the stored progress is
                // reset to 0 when the cache is bound, and the list is redrawn after either change.
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    boolean isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItem);
                    if (isMyTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getItemUri(menuItem), 0);
                        }
                        handled = true;
                    }
                    else if (audioCache != null) {
                        audioCache.setProgress(playlist.getItemUri(menuItem), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletion goes to the bound cache or, when unbound, to the cache service as a DELETE
            // intent; the DELETED broadcast then produces the toast.
            case CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the menu, pins share to the toolbar or removes it, and keeps the refresh item only
     * while a refresh is possible; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The flag was set by showRefreshProgress when no item existed yet; calling it again
            // with the item found expands the item and clears the flag.
            if (refreshProgressShowing) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists it records
     * the request in refreshProgressShowing for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShowing = false;
        }
        else {
            refreshProgressShowing = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the flag in both cases, so a
     * spinner queued before the menu was built is also dropped.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShowing = false;
    }

    /**
     * Cases that set handled to false, including both shuffle items and the repeat items when
     * there is no playlist, fall through to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the refresh, so updateTrackList can restore
                // it when the expanded list arrives.
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22035");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                break;
            }

            // Repeats the visibility test from onPrepareOptionsMenu, because the player may have
            // changed since the menu was shown; the toast covers that case.
            case R.id.goto_current_track: {
                boolean found = false;

                if ((playlist != null) && (audioService != null)) {
                    boolean trackNumberAvailable = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    found = trackNumberAvailable && (trackIndex != -1);

                    if (found) {
                        Intent intent = new Intent(this, Podcast22035_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast22035_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                }

                if (!found) {
                    Toast.makeText(
                            this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            }

            case R.id.share: {
                String playingStr = "";
                // Share text prefers the player's now-playing text followed by its current item's
                // uri; with no track in the player it describes this list's current item; if both
                // give nothing it falls back to a listening-to message with the app name.
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The player's no_track text is not shared as a title.
                    if ((nowPlaying != null) &&
                            (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        playingStr = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (playingStr.length() > 0) {
                            playingStr += " ";
                        }
                        playingStr += audioItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        playingStr = describeTrack(audioItem);
                    }
                }

                if (playingStr.length() == 0) {
                    String listeningToMsg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                    playingStr = listeningToMsg;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingStr);
                startActivity(intent);
                break;
            }

            default: {
                handled = false;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Stores the text for saving and shows it in the title view, looking the view up again when
     * the cached reference was cleared by onStop or playTrackAt.
     */
    protected void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time label on first use and keeps it for the progress and blink updates.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * showDialog calls this once per id; the dialog built here is reused until removeDialog, and
     * its content is filled in onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the saved
                                // state no longer records the dialog as open.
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

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops a running fetch and forgets its item; removeDialog
                // drops this dialog so the next showDialog builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast22035.this.infoTask != null) {
                            Podcast22035.this.infoTask.cancel(true);
                            Podcast22035.this.infoTask = null;
                            Podcast22035.this.pendingInfoItem = null;
                            Podcast22035.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progress;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For the info dialog, fills each section from the track info fields and hides a section's
     * heading, divider and text when its field is empty; for the progress dialog, starts the
     * metadata fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                // Set the dialog box's content to the title etc. for the current track.
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    String titleStr = "";
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleStr = trackTitle;
                    }
                    else {
                        titleStr = getString(R.string.track_has_no_title);
                    }
                    info.setText(titleStr);
                }

                View artistProp = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistProp != null) {
                        artistProp.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistProp != null) {
                        artistProp.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                View albumProp = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumProp != null) {
                        albumProp.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumProp != null) {
                        albumProp.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                View yearProp = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearProp != null) {
                        yearProp.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearProp != null) {
                        yearProp.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                View scProp = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((shoutcastInfo != null) && (shoutcastInfo.length() > 0)) {
                    if (scProp != null) {
                        scProp.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(shoutcastInfo);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scProp != null) {
                        scProp.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                View descProp = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descProp != null) {
                        descProp.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackDescription);
                        info.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new
                        // description; scrolling before layout would have no content height to
                        // move within.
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
                }
                else {
                    if (descProp != null) {
                        descProp.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem showInfoItem = pendingInfoItem;
            if (showInfoItem != null) {
                // Live streams fetch stream metadata unless this uri was the last one to fail;
                // other items read tags from an asset or from the url.
                if (showInfoItem.type.isLiveStream()) {
                    // Getting shoutcast stream metadata
                    if (isNewTrackInfo(showInfoItem.uri)) {
                        // This stream is not on the bad list - attempt to get metadata
                        pendingInfoItem = showInfoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata info) {
                                // The empty metadata object is compared by reference, as
                                // setTrackInfo also does.
                                if ((info == null) || (info == StreamMetadata.empty())) {
                                    // Remember the stream that gave no usable metadata
                                    lastBadHtml = showInfoItem.uri;
                                }
                                showTrackInfo(showInfoItem, info);
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{showInfoItem.uri});
                    }
                    else {
                        // This stream is in the bad list
                        showTrackInfo(showInfoItem, StreamMetadata.empty());
                    }
                }
                else {
                    // Getting id3 metadata
                    pendingInfoItem = showInfoItem;
                    // When tag reading finishes, the dialog opens with empty stream metadata, so
                    // setTrackInfo fills it from the item's own title and description.
                    MetadataCallback artTaskListener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata info) {
                            showTrackInfo(showInfoItem, StreamMetadata.empty());
                        }
                    };
                    if (showInfoItem.isAsset()) {
                        AssetTrackInfoTask artLoadTask = new AssetTrackInfoTask(artTaskListener);
                        infoTask = artLoadTask;
                        try {
                            String relativePath = showInfoItem.uri;
                            // Asset paths are taken relative to the playlist's asset folder when
                            // one is set. Example: folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3"; with no folder, "a.mp3" is opened as it is.
                            String playlistFolder = (playlist != null) ? playlist.assetFolder : null;
                            if ((playlistFolder != null) &&
                                    !"".equals(playlistFolder)) {
                                relativePath = playlistFolder + "/" + relativePath;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(relativePath);
                            artLoadTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the progress dialog is then removed through the handler,
                            // after onPrepareDialog has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlTrackInfoTask tagInfoTask = new UrlTrackInfoTask(artTaskListener);
                        infoTask = tagInfoTask;
                        tagInfoTask.execute(new String[]{showInfoItem.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the dialog is removed on a
                // later pass of the main loop and the failure is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * False for null or for the uri that last gave no metadata, so only the single most recent
     * failing stream is skipped.
     */
    private boolean isNewTrackInfo(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Called from the task listeners; the dialog work is posted to the handler so it runs on the
     * main thread after the listener returns. The analytics label is computed after the listener
     * may have set lastBadHtml, so a failed fetch is counted as invalid.
     */
    void showTrackInfo(final AudioItem showInfoItem, final StreamMetadata info) {
        // Task finished - clear refs
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(showInfoItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Track if this was a new bad service or not
                    Analytics.trackEasyEventWithCategory("Podcast",
                            "Show Track Info",
                            isNewTrackInfo(showInfoItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void setTrackInfo(AudioItem showInfoItem, StreamMetadata info) {
        String streamInfo;
        // With real stream metadata the title gains the current song after a blank line, and the
        // status block lists online state, listeners, peak, maximum and bitrate on separate lines.
        if ((info != null) && (info != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");

            trackTitle = info.getSongTitle().length() > 0
                    ? showInfoItem.title + newLine + newLine + info.getSongTitle()
                    : showInfoItem.title;

            // A streamStatus of 0 counts as offline and any other value as online.
            streamInfo =
                    getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                            newLine +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                            newLine +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackTitle = showInfoItem.title;
            streamInfo = "";
        }

        shoutcastInfo = streamInfo;
        // Artist, album and year are cleared for every item, so onPrepareDialog hides those
        // sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = showInfoItem.description;
    }

    // Track the state of the playlist - every local UI element that reflects
    // something from the playlist needs to be updated if the playlist changes.
    private void updateTrackList() {
        if (trackList == null) {
            return;
        }

        // Hook up the playlist
        if (trackList.getAdapter() == null) {
            // The adapter is created once, with this activity in all three listener roles; later
            // calls only swap in the new playlist and, when bound, the cache.
            PlaylistAdapter actionHost =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCache,
                            R.layout.podcast_list_row_podcast22035);
            trackList.setAdapter(actionHost);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheTracker(audioCache);
                }
            }
        }

        // Show the scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlaylistState and is 0 when nothing was saved.
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // If auto-play was requested from a notification then
            // only start playing if not playing other content, or if paused,
            // or playing this content.
            if (autoPlayTrack >= 0) {
                boolean forMe = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with the player paused on another list, doStart is true; paused on this
                // list it is false, so an episode paused here is not restarted from the requested
                // track; playing anything also gives false.
                boolean doStart =
                        audioService.isStopped() || (audioService.isPaused() && !forMe);
                if (doStart) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch index is cleared even when playback did not start, so it is acted on
                // only once.
                autoPlayTrack = -1;
            }
            else if (autoStartPending) {
                boolean forMe = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean doStart =
                        audioService.isStopped() || (audioService.isPaused() && !forMe);
                if (doStart) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing requested the method returns before clearing autoStartPending.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Supplies the shuffle mode given to every playlist this screen builds or receives; because
     * the local starts as SEQUENTIAL, that is the value returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
}
