/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls.
 * Playback runs through a bound AudioService and track downloads through a bound
 * AudioCacheService. The list is either built in memory from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio147110_PlaylistManager; its results
 * arrive as local broadcasts to PlaylistManagerReceiver and reach the service through
 * syncServicePlaylist. onStart binds both services and registers the receivers, and onStop unbinds
 * and unregisters them, while the connection callbacks fill audioService and cacheService, which
 * stay null until then. Context-menu group ids pick ringtone setting (after write-settings and
 * storage permission steps), sharing, cache actions and a track-info lookup shown in progress
 * dialog 3 and then info dialog 2.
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

import java.io.File;
import java.io.IOException;

public class Audio147110 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * A single checker shared by every instance of the activity; isParentReachable asks it about
     * the "material" key.
     */
    private static final ParentChecker parentChecker = new ParentChecker();

    /**
     * This is -1 until onCreate fills it from AppUtils.getAppNameResId.
     */
    int appIdentifier = -1;
    /**
     * Remembers which sound kind (request code 1 ringtone, 2 notification, 3 alarm) is waiting for
     * a permission step. It goes back to -1 when the step finishes, is refused or is cancelled,
     * and onActivityResult resumes only while both pending fields are not -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting for the permission step, paired with
     * pendingRequestCode and cleared at the same moments.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getDefaultPlayMode on every
     * start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Background colour last delivered to onToolbarSwatchReady, which also paints the music
     * controls strip with it.
     */
    private int toolbarColor;
    /**
     * One Toast kept and reused by showToast, which only changes its text before showing it again,
     * instead of making a new Toast per message.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, title and time labels, and for the shuffle and repeat icons
     * when their mode is on; applyToolbarColor recomputes it from the toolbar theme or the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyToolbarColor starts it
     * equal to activeColor and dims it through the toolbar theme when that attribute resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // broadcast managers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // service-related variables
    private AudioService audioService;
    /**
     * Set true in onServiceConnected and false in onDisconnected or onStop; playTrack binds with
     * its play intent when this is false.
     */
    private boolean playerBound = false;
    /**
     * Marks a bindService call whose onServiceConnected has not yet run, so a second onStart does
     * not bind again; onStop clears it together with playerBound.
     */
    private boolean playerBinding = false;
    /**
     * True between the cache connection callback and onStop's unbind; onStart starts and binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * The bound cache service, used directly when present; the context-menu cache actions fall
     * back to start intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Created and executed each time the cache service connects, and cancelled and dropped in
     * onStop before the service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches for the context-menu sound and share actions and the options-menu share item;
     * showContextMenu and onContextItemSelected both test the first four, so an entry is handled
     * only when it would also be shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // current state
    private String statusText;

    // activity-state flags
    private boolean retaining;
    /**
     * True when the list comes through the playlist manager rather than being built in memory;
     * onStop then saves it and onRestart asks the manager for its status.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the service and a list are both present; onCreate always
     * clears it, and each consumer clears it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Track index taken from the launching intent, -1 for none; it is played once, by
     * onServiceConnected or refreshList, whichever first finds both the service and the list
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Built on the thread that creates the activity, the main thread, so Runnables posted to it
     * from the metadata callbacks touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    // controls
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * blinkOn flips each time the blinker runs its Runnable, alternately hiding and showing the
     * current-time text; stopBlink stops the blinker and makes that text visible again.
     */
    private Blinker blinker;
    private boolean blinkOn = false;

    /**
     * Records that a refresh indicator was asked for before refreshItem existed;
     * onCreateOptionsMenu applies it once the item is found, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps the refresh item; true only for lists handled by the
     * playlist manager.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item, whose action view is expanded to show that a rebuild is in progress
     * and collapsed when it ends; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;

    // playlist
    private Playlist playlist;

    /**
     * The same object as cacheService once connected, handed to the list adapter so rows can show
     * cache state; nulled when the cache service disconnects.
     */
    private CacheSource cacheTracker;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the seek bar and
     * current-time label advance once a second; when playback stops the chain ends, and
     * updateControls posts it again on the next play.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the bar is then given
                // -1 and the label shows 0:00 instead of a formatted time.
                if (current != -1) {
                    seekBar.setProgress(current);
                    showCurrentTime(TimeFormatter.formatTime(current));
                }
                else {
                    seekBar.setProgress(current);
                    showCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the audio service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; audioService is still
            // tested for null below before each use.
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;

            // The controls are refreshed first so the seek bar, title and play/pause buttons
            // reflect whatever the service is already doing from an earlier session.
            updateControls();

            // A service that is paused on this list gets the blinking time back, so a pause made
            // while the activity was away is visible on return.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist, hand it the current playlist (even if empty)
                    audioService.setPlaylist(playlist);
                    // Player type 0 and autoplay off accompany every place where this activity
                    // gives the service a list or a play request: here, playTrack, the play button
                    // and the context-menu actions.
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // service already holds this list; use its copy
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy as well, so the rows show the
                    // service's current index and state rather than the activity's older copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack takes precedence over playFirstOnConnect; whichever fires is
                // cleared at once so a later reconnection does not replay it. Both need a non-null
                // playlist here, otherwise refreshList handles them when the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The icons are set from getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the cache service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Loads and merges "audio_cache.dat" and then makes the activity's own cache file
            // current, before the sync task below reads any cache state.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Audio147110_cache.dat");
            cacheTracker = cacheService;
            // The adapter may not exist yet if the list has not been built; refreshList passes
            // cacheTracker when it creates the adapter later.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(cacheTracker);
            }
            // A fresh CacheSyncTask checks every list entry against the cache on a worker thread;
            // its activity field must be set before execute because doInBackground reads it
            // straight away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio147110.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTracker = null;
        }
    };
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row already removed,
        // are ignored.
        if (position<0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        // Each started play from a row tap is logged under category Audio, action Play, label
        // Audio147110.
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147110");
    }

    /**
     * The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
     * 11 to 13 and 19 downloads) and the item id carries the track position.
     * onContextItemSelected reads them back the same way. An invalid position adds no entries at
     * all.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // A null item still gets the sound and share entries below, under the generic menu
            // title, but no track-info or download entries.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // A remote file's download items follow its cache state: cancel while it is
                // queued or downloading, delete once cached, else download (and play).
                if (cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    CacheItem.CacheState state = cacheService.getStatus(audioItem.uri);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio (hasPhoneService); notification, alarm and
            // share entries depend only on their switches.
            if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147110_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE means no phone; a missing
     * TelephonyManager is treated as having one, so the ringtone entry stays.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing system settings needs no runtime grant, so the method
        // returns true; from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettings. If access is now granted and a request is waiting, it continues to
        // the storage step; if access is still missing, the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // asks for storage permission if needed, then sets the ringtone of the given kind
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can tell which sound
        // kind and track are waiting.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED means storage writing still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says a reason should be shown; its
            // OK button then asks for the permission using the stored code, so the result reaches
            // onRequestPermissionsResult as 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio147110.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    return;
                                }
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt appears straight away, and the method stops
            // here; the actual ringtone setting happens in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Request code 3 is the alarm entry, but the ringtone type passed on is TYPE_ALARM (4).
            // getTypeLabel accepts only the three ringtone types and throws for anything else, so a
            // raw 3 must never reach setRingtone.
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the switch so a request that completes directly leaves nothing pending for
        // onActivityResult to resume.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // explains the need for the write settings permission and opens the system settings for it
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system page for this package's write-settings access; its
                            // result comes back to onActivityResult as request code 50, while the
                            // pending fields keep the request until then.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument; closing
        // the dialog without a button goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and a ringtone has a phone radio. The first failing
     * check shows a toast; when all pass, SetRingtoneService receives the item, the playlist's
     * asset folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // The toast names the kind through getTypeLabel, so ringtoneType must
                        // already be one of the three RingtoneManager types at this point.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work itself is handed to SetRingtoneService; its outcome comes back as
                    // RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id carries the track position and the group id the action, as set up in
        // showContextMenu; an id of -1 skips the switch and goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            String name = null;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one path: with write-settings access
                    // the storage step runs at once, otherwise the settings screen is requested
                    // first and onActivityResult resumes afterwards.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the pressed row as plain text through ACTION_SEND using
                    // formatNowPlaying; without a playlist or an item a toast explains the failure
                    // and no share sheet opens.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String message;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = formatNowPlaying(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIdentifier));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download and play builds a PendingIntent back to AudioService with the track
                // index, player type 0, playlist id, the manager's action prefix, the title and a
                // second PendingIntent that loads the saved playlist file, and gives it to the
                // cache service as the autoplay intent.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // PendingIntents with equal intents and equal codes are the same
                            // object, so separate codes keep two queued downloads from sharing one
                            // set of extras.
                            int requestCode = RequestCodes.next();

                            Playlist saveList = playlist;

                            // title shown by the service
                            String title = audioItem.title;

                            // create the post-cache playback intent
                            Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                            if (saveList != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", saveList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147110_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio147110_PlaylistManager.buildLoadIntent(this, "Audio147110_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // create the actual intent
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent carrying the
                            // URI, autoplay true and the PendingIntent, which also starts the
                            // service.
                            if (pendingIntent != null) {
                                // cache the track and play it after the download
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                // Setting name marks this action as a play, so the analytics event
                                // after the switch is logged.
                                name = "Audio147110";
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only takes the same two routes as group 11, but with autoplay false
                    // and no PendingIntent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while it is not bound nothing
                    // happens.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && cacheService != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 play the pressed track and count as a play for analytics.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    name = "Audio147110";
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds this same playlist
                    // and the pressed row is its current track; the service is told through a
                    // start intent with its own action string.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            break;
                        }
                    }
                    break;
                case 18:
                    // Restart from zero: for the service's current track the player seeks to 0 and
                    // the stored cache progress is reset; for any other row only the stored
                    // progress is reset, which needs the cache service. Rows are redrawn when
                    // either happened.
                    if (audioService != null && playlist != null) {
                        String uri = null;
                        boolean refresh = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                uri = playlist.getItemUri(trackIndex);
                                cacheService.setProgress(uri, 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            uri = playlist.getItemUri(trackIndex);
                            cacheService.setProgress(uri, 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes directly to the bound cache service, or otherwise through a DELETE
                // intent with the item's URI, like the download cases.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    // Track info keeps the item in pendingItem before showing progress dialog 3,
                    // because onPrepareDialog for id 3 reads pendingItem to start the lookup.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Groups not handled here go to the superclass, whose answer becomes the
                    // return value.
                    handled = super.onContextItemSelected(item);
                    break;
            }

            // Only actions that set name (download-and-play, 14 and 15) produce the Play analytics
            // event.
            if (handled && name != null) {
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEventWithCategory("Audio", "Play", "Audio147110");
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio147110_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up below,
        // since those views live inside it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id it has in its own layout rather than
            // giving it a new one.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                // no controls; remove the whole strip
                controlsStub.setVisibility(View.GONE);
            }
        }


        // Play and pause are kept in fields because setPlayButtonsVisible swaps their visibility
        // later; the other buttons only need the click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The blinker runs this Runnable to toggle the current-time text; with no time view found
        // yet the toggle does nothing and blinkOn does not change.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // create the recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to its items do not change its own size,
        // sparing full layout passes on updates.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 means it was already set and is kept.
        if (appIdentifier == -1) {
            appIdentifier = AppUtils.getAppNameResId(this);
        }

        boolean forceRefresh = false;

        // restore user data
        if (savedInstanceState != null) {
            // A saved pendingItem means a track-info lookup was running, so forceRefresh later
            // loads the list with no age limit.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            forceRefresh = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is shown at once, before the service connects, so it survives
            // rotation.
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);

            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // determine which track to play on connect
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track to play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // If the manager is already loading or expanding, this activity waits for its broadcast
        // instead of sending another request. Only on first creation is the expandable flag
        // recomputed; after recreation the saved flags are kept.
        if (Audio147110_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist Manager has a playlist; get or expand it according to our expandable state and saved state
            if (savedInstanceState == null) {
                // this is the first creation of the activity, so check to see if our list is expandable
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio147110_track_types, R.array.Audio147110_track_files);
            }

            // While expanding, the refresh indicator is shown until PLAYLIST_EXPANDED or an expand
            // error clears it.
            if (Audio147110_PlaylistManager.isExpanding(this)) {
                // generate the playlist when the broadcast is received
                updateRefreshState();
            }
        }
        else {
            // not yet manager-based
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio147110_track_types, R.array.Audio147110_track_files);
            // An expandable list goes through the manager and turns on the refresh item. Loading
            // uses a max age of 0 when track info was showing or being fetched, else 86,400,000 ms
            // (24 × 60 × 60 × 1000).
            if (playlistExpandable) {
                // playlist is expandable, use the manager-based model
                needRefresh = true;
                // reload at once if track info was showing or being fetched, else accept a list up to a day old
                loadPlaylist((showingTrackInfo || forceRefresh) ? 0 : (24 * 60 * 60 * 1000));
            }
            else {
                // simple (non-expandable) audio list, use the in-memory model
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio147110/playlist_601131_278432_147110";
                expander = expander.addTracks(this, R.array.Audio147110_track_files, R.array.Audio147110_track_titles, R.array.Audio147110_track_descriptions, R.array.Audio147110_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // trigger an ad load
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad requests it again into the same
        // layout.
        AdManager.loadBanner(this, parent);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display wmDisplay = wm.getDefaultDisplay();
        if (wmDisplay != null) {
            displayRotation = wmDisplay.getRotation();
        }

        // Color.WHITE tells applyToolbarColor to take the foreground colour from the toolbar
        // theme.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so saved state and later
     * comparisons with the no-track text still see it.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        // titleView is looked up lazily; playTrack and onStop set it to null, which forces a fresh
        // lookup on the next call.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Lazily looked up like the title view; missing views make the call do nothing.
     */
    private void showTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single kept toast shows the new text.
     */
    private void showToast(String text) {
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
     * Stops only when the time view exists, and leaves the text visible whatever phase the blink
     * was in.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends an EXPAND request with the four resource array ids and the list's file name, asking
     * the manager to save afterwards; the finished list arrives later through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // build the intent
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147110_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147110/playlist_601131_278432_147110";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander's build, with the cache key, source and current modes, is set as the
        // manager's current playlist before the request is sent.
        Audio147110_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147110_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147110_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147110_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147110_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147110_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // send it to be handled
        startService(intent);

        // The refresh indicator starts now and is stopped by clearRefreshState on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        updateRefreshState();
    }

    private void loadPlaylist(long defaultCutoff) {
        // build the intent
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.action.LOAD", null, this, Audio147110_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147110_playlist.json");
        // defaultCutoff is the largest age in milliseconds of a saved list the manager should
        // accept: 0 from onCreate while track info was active, 86,400,000 (one day) otherwise. The
        // answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultCutoff);

        // send it to be handled
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the current playlist into it,
     * then restores the saved scroll position and fires any pending autoplay.
     */
    private void refreshList() {
        // no view, can't do anything with data yet
        if (recycler == null) return;

        // get the adapter
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheTracker, R.layout.audio_list_row_audio147110));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePosition on pause and before a refresh; 0 when nothing
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay takes over only a stopped service, or a paused one playing another list; a
            // paused service on this same list is left alone. The request is cleared either way,
            // so it fires at most once.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // Alongside the scroll index, the list's player state name and current
                        // index are stored under playerState and currentTrack.
                        AudioService.PlayerState state = playlist.playerState;
                        ed.putString("playerState", state.name());
                        int track = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", track);
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and Playlist.isSamePlaylist matches them;
     * the receivers and control handlers use it so another list's playback does not drive this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        // nothing loaded or playing, so it's not us
        if (audioService == null || playlist == null) {
            return false;
        }

        // no list loaded at the other end, so it's not us
        Playlist servicePlaylist = audioService.getPlaylist();
        if (!playlist.isSamePlaylist(servicePlaylist)) {
            return false;
        }

        return true;
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; AUTO_PLAY_TRACK_KEY is read from the
     * launching intent instead.
     */
    static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    static final String STATUS_TEXT_KEY = "StatusText";
    static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Expanding the refresh item's action view shows the indicator; while the menu item does not
     * exist yet, the request is parked in refreshSpinning for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        // set the refresh action on or off
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            // the refresh icon doesn't exist yet, so note that it's pending
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and always drops any parked request.
     */
    private void clearRefreshState() {
        // set the refresh action on or off
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the player strip from the service: when it plays this list, an enabled bar with
     * duration, position, title and play/pause state; otherwise a disabled, zeroed strip with the
     * no-track title and redrawn rows.
     */
    private void updateControls() {
        // seekBar is fetched afresh on each call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no real title is set yet, so a title
                    // from a broadcast or saved state is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        showTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }

                    int time = audioService.getDuration();
                    if (time != -1) {
                        showTotalTime(TimeFormatter.formatTime(time));
                    }
                    else {
                        showTotalTime("0:00");
                    }

                    // Restarts the once-a-second progress updater while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                // hook listener to update service position
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek the service, and only when it plays
                                // this list; the time label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    showCurrentTime(TimeFormatter.formatTime(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The play/pause swap depends on isPlaying; setPlayButtonsVisible also checks
                // isPlayingPlaylist again.
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                showCurrentTime("0:00");
                showTotalTime("0:00");
                showTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            String name = null;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always gives the service this list and starts at the list's current
                        // index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int track = 0;
                        if (playlist != null) {
                            track = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        name = "Audio147110";
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go to the service when it plays this list; otherwise they only
                // move this list's cursor and redraw the rows, without starting playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF; both return early, so neither logs
                // analytics.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    return;
            }

            if (name != null) {
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEventWithCategory("Audio", "Play", "Audio147110");
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is shown in the bar when room allows and given the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and an indicator asked for
        // earlier is applied now that the item exists; otherwise the item is removed and
        // refreshItem forgotten.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshState();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sendAnalytics = false;
        boolean handled = false;
        switch (item.getItemId()) {
            // Going to the current track only reports that there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position and rebuilds the list through the manager; it is
            // the only item that sets sendAnalytics.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                sendAnalytics = true;
                handled = true;
                break;

            // Shuffle choices leave handled false, so the item also reaches the superclass and its
            // answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices count as handled only with a playlist; without one the superclass
            // receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:

                // Prefers the service's now-playing text plus the track URI when the track is
                // shareable, then the list's current item through formatNowPlaying, and finally
                // the app name, each wrapped in the listening_to text.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIdentifier));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items return exactly what the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        // A refresh logs two events, one labelled Audio147110 and one without a label.
        if (sendAnalytics) {
            getEventName();
            getActivityTitleForAnalytics();

            // send analytics
            Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147110");
            Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present and appends the URI when
     * shareable. For example title "Intro", artist "Band", album "Live", no year gives "Intro
     * (Band, Live)". An item without a title yields just its URI, and a null item an empty string;
     * the result is always wrapped in the listening_to text.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // A space separates the URI from the name when the name is not empty.
                if (item.isShareable()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }

                nowPlaying = name;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    // broadcast receiver which picks up Audio State change events from the Audio Service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this list, so another list's
            // playback never changes this screen.
            if (!isPlayingPlaylist()) {
                // nothing playing, or not playing one of our lists
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlayerState. A missing or
                // unknown name throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {

                    // Preparing shows the pause button early and resets the bar and time to zero
                    // before the new track's position is known.
                    case Preparing:
                        if (audioService != null) {
                            showTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        break;
                    // Playing calls updateControls, which re-reads the duration and restarts the
                    // progress updater.
                    case Playing:
                        updateControls();
                        setPlayButtonsVisible(true);
                        stopBlink();

                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped looks the bar up again if onStop released it, resets time and
                    // buttons and stops the blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();

                        // blank the title if we still have a title set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // update the UI
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // The rows are redrawn after every state change so the playing marker follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and time; it is ignored while seekBar is null.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.formatTime(pos));
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the service changed the now playing text
                String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track text; a real text is blanked
                // instead if the service has stopped and a real title is still showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                // if service has stopped, blank the status text
                else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                showTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    };

    private void setPlayButtonsVisible(boolean visible) {
        // visible means pause shown and play hidden; it is forced false unless the service plays
        // this list, so another list's playback shows the play button.
        visible = visible && isPlayingPlaylist();

        // hide the play button if the player is playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // Names the same file that loadPlaylist and expandPlaylist use.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.action.SAVE", null, this, Audio147110_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147110_playlist.json");
        // The list is set as the manager's current playlist before the SAVE request is sent.
        Audio147110_PlaylistManager.setCurrentPlaylist(playlist);
        // send it to be handled
        startService(intent);
    }

    private void playTrack(int trackIndex) {
        // get the list and item, and notify the list to update its appearance
        if (playlist != null) {
            // The cursor moves even when nothing can be played, so the row highlight follows the
            // tap.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // Playback needs an adapter item at that position and a service reference; with either
        // missing only the cursor has moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // blank the current title
                titleView = null;

                // When not yet bound, the play intent is reused to bind, and onServiceConnected
                // refreshes the controls; when bound, updateControls runs straight away. Binding
                // does not deliver the play action, which startService above already did.
                if (playerBound == false) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action);
            }
        }
    };

    /**
     * This maps the three ringtone types to their labels. Any other value, including the request
     * code 3 used for alarms, throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding starts only when the service is neither bound nor already being bound, so
        // repeated starts before the callback do not bind twice.
        if (playerBound == false && playerBinding == false) {
            // bind to the player service
            playerBinding = true;
            // Binding with a START intent and player type 0 creates the service if needed.
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // set up the Audio Service broadcast receivers
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // set up the Set Ringtone Service broadcast receivers
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            // set up the Playlist Manager broadcast receivers
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheBound) {
            // The START intent goes to the application context so the started service is not tied
            // to this activity's context.
            Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
        }

        // If audioService is still null this shows the empty strip, which onServiceConnected
        // refreshes once the service connects.
        updateControls();
    }

    @Override
    protected void onStop() {
        // save the playlist
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so requests
        // do not overlap.
        if (playlistExpandable && !Audio147110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // we cannot modify the adapter while a cache sync task is running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the playing service and clear our references to it
        if (playerBound) {
            // Unbinding clears both player flags so the next onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (audioServiceReceiver != null) {
            // remove broadcast receivers
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // remove broadcast receivers
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // remove broadcast receivers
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

        // release current references to controls
        titleView = null;
        // Views are released so the next updateControls and showTrackTitle look them up again.
        seekBar = null;
        clearRefreshState();
    }

    @Override
    protected void onDestroy() {
        // release any running background tasks
        if (trackInfoTask != null) {
            // A running track-info lookup is cancelled and pendingItem dropped so no result is
            // applied to this destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // clear the reference to the audio service
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // The scroll position is saved on every pause.
        retaining = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // This uses the same mapping as setRingtoneWithPermission: codes 1 and 2 pass through
            // unchanged, and code 3 becomes TYPE_ALARM (4).
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared for every code, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // pendingItem is saved only while a lookup is in progress; onCreate treats its presence as
        // a reason to reload the list with no age limit.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The info dialog's scroll offset is read only while it is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);

        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-based lists the manager's last status decides: EXPANDED rebuilds, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            // check the state of the playlist
            AdManager.refreshOnRestart();
            PlaylistStatus status = Audio147110_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and reset in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour was found, so the strip keeps its colour; the foreground
        // always goes to applyToolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * True while info dialog 2 is up; its OK button and cancel set it false, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * Contents of info dialog 2, filled by the metadata callbacks and showTrackInfo before
     * showDialog(2) and saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Item whose info is being looked up; set before showDialog(3) and cleared when a result
     * arrives, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewBadHtml; a stream with this same URL skips the status-page fetch
     * and gets empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress); onPrepareDialog fills dialog 2 and
     * starts the lookup for dialog 3 on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder2.create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes dialog 3, so the
                // next showDialog(3) builds a fresh one; with no task stored the dialog just
                // closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // show any information for the current audioItem
                if (showingTrackInfo) {
                    // A missing title shows the no-title text; an empty title counts as missing.
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            }
                            else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each section (artist, album, year, stream status, description) shows its
                        // heading, divider and text only when its value is non-empty, otherwise
                        // all three are hidden.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);

                                // scroll to the saved state
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after layout, when the content
                                // height is known; it happens only when a description is shown.
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // start the background task
                final AudioItem item = pendingItem;
                // Starts one of three lookups for pendingItem: a status-page fetch for live
                // streams, a tag read from the app's assets, or a tag read from the URL. Each path
                // ends with dialog 3 removed and dialog 2 shown on the main thread.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URL equals lastBadHtml is not fetched again and gets
                        // empty metadata at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // fetch the stream's status page, then show the track info
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata tags) {
                                // The dialog and field work is posted to handler, so it runs on
                                // the UI thread whatever thread delivers the tags.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty tag title falls back to the playlist title. A failed read (null tags)
                                            // leaves the artist, album and year empty.
                                            trackInfoTitle = (tags != null && tags.title.length() > 0) ? tags.title : item.title;
                                            trackInfoAlbum = (tags != null) ? tags.album : "";
                                            trackInfoArtist = (tags != null) ? tags.artist : "";
                                            trackInfoYear = (tags != null) ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // read the track's tags, then show the track info
                        if (item.isAsset()) {
                            // The asset task receives an open file descriptor instead of a path.
                            AssetTrackInfoTask artLoadTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = artLoadTask;
                            try {
                                String uri = item.uri;
                                // Assets inside the playlist's folder are opened as folder/uri;
                                // for example folder "sounds" and uri "a.mp3" give "sounds/a.mp3",
                                // and an empty or missing folder leaves uri unchanged.
                                String folder = playlist != null ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                artLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // When openFd fails, for example for a missing or compressed
                                // asset, the dialog shows just the playlist title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlTrackInfoTask imageLoadTask = new UrlTrackInfoTask(callback);
                            trackInfoTask = imageLoadTask;
                            imageLoadTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pendingItem the progress dialog is closed again and the failure is
                    // counted in analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the task and pending item immediately, then on the main thread fills the dialog
     * fields from the stream metadata and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem file, final StreamMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The comparison is by reference, so only the very object returned by
                    // StreamMetadata.empty() takes the plain branch.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // With song title "Live set" the title becomes the item title, two line
                        // separators, then "Live set"; an empty song title keeps the item title
                        // alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (file.title + lineBreak + lineBreak + info.getSongTitle()) : file.title;

                        // A non-zero streamStatus reads as online; the listener counts and bitrate
                        // follow, each on its own line.
                        String shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    else {
                        trackInfoTitle = file.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = file.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewBadHtml for this URL at the moment the
                    // dialog is shown.
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewBadHtml(file.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void applyToolbarColor(int foreColor) {
        // Opaque white (Color.WHITE, the same int as -1) means no specific foreground, so the
        // foreground of the toolbar_theme attribute is used instead. If that attribute resolves to
        // 0, activeColor keeps its previous value.
        if (foreColor == Color.WHITE) {
            int inverseToolbarTheme = ThemeUtils.getAttrResId(Audio147110.this, R.attr.toolbar_theme);
            if (inverseToolbarTheme != 0) {
                foreColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, inverseToolbarTheme));
                activeColor = foreColor;
            }
        }
        else {
            activeColor = foreColor;
        }
        // inactiveColor starts equal to activeColor and is dimmed only when the toolbar theme
        // attribute resolves.
        inactiveColor = activeColor;

        int inverseToolbarTheme = ThemeUtils.getAttrResId(Audio147110.this, R.attr.toolbar_theme);
        if (inverseToolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, inverseToolbarTheme), activeColor);
        }

        // Transport buttons, title and both time labels get activeColor; the shuffle and repeat
        // indicators start with inactiveColor until updateShuffleIcon and updateRepeatIcon tint
        // them by mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // show the shuffle mode on the shuffle button
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode show the plain shuffle drawable with inactiveColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // update shuffle icon
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only re-tints with activeColor and keeps the drawable the button already
                // has.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // apply the shuffle mode to both playlists and remember it
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Switching to SHUFFLE reorders this list at once; switching back only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // skip shuffling if the service list already has the same order as ours
                boolean needResuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (needResuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode is stored under PLAYLIST_MODE, so getShuffleMode returns it on later calls and
        // starts.
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // show the repeat mode on the repeat button
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain drawable with inactiveColor; ONE_TRACK and
        // ALL_TRACKS use activeColor.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so the icon ends up with
                    // activeColor; ALL_TRACKS differs from ONE_TRACK only in its drawable.
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(accentColor);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // apply the repeat mode to the service and the playlist and remember it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Repeat reaches the service through setRepeatMode rather than being written onto the
        // service's playlist, as shuffle is.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // The mode is stored under REPEAT_MODE for getRepeatMode.
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }

        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named preferences file shared by every activity that opens this name, unlike
     * getPreferences, which holds listIndex for this activity alone.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name always yields a mode, OFF by default, so the list, service and OFF fallbacks
     * run only when no preferences object is returned; a stored name that is no RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            // check the current list- if we have one that is preferred over service's (which is preferred over default)
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getRepeatMode, defaulting to SEQUENTIAL and falling back to the list's or the
     * service's mode only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            // check the current list- if we have one that is preferred over service's (which is preferred over default)
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // hands a freshly loaded list to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service's list does not match this activity's previous list, the new list
            // takes over only if it is the same playlist, and the service's current track is
            // carried over; otherwise the service keeps its own list and the method returns.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // the service is not playing our current list
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // preserve current state on copied playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The numeric index is kept only if it points, in the new list, at the item the
                    // service is playing. Otherwise the item is searched for in the new list, first as an
                    // item and then by URI. For example, a service at index 3 playing X, with X at
                    // index 5 in the new list, moves the cursor to 5.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(newList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // no point carrying track numerically, it's not the same track
                        AudioItem servicePlaying = audioService.getCurrentItem();
                        if (servicePlaying != null) {
                            // look for a spot in the list where this Audio is already present
                            trackIndex = newList.indexOf(servicePlaying);
                            if (trackIndex == -1) {
                                // still not found, try to get the track index by URL
                                trackIndex = newList.indexOfUri(servicePlaying.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor where it was.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // set the state of the new playlist to be identical to the state in the old playlist
                newList.playerState = audioService.getState();
            }
            // Also reached when the service has no list, in which case the new list goes over
            // unchanged.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache error shows its message; a cache state change redraws the rows.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
            } else if (recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * Reads the activity's playlist, cacheService and audioService directly through the activity
     * field on a worker thread; the result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio147110 activity;

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to {@link #execute}
         */
        @Override
        protected Object doInBackground(Object[] out) {
            // Becomes true whenever any cache entry is changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentTrack = null;
                AudioItem track = null;
                String fileUri = null;
                boolean isCurrent = false;
                CacheItem item;
                CacheItem.CacheState state;
                File file;

                // Both checks are taken once before the loop; with wifiPermitted false no file is
                // checked, so every downloaded entry is unpinned and every DOWNLOADED entry is set
                // to NONE.
                boolean wifiPermitted = NetworkState.isStorageAvailable();
                boolean downloadPermitted = NetworkState.canDownload();

                // fill out all the actual statuses of the files in the cache
                if (activity.audioService != null) {
                    // player is playing; make sure statuses allow current playing scenario
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only when the service plays this list is its current item used; otherwise
                    // the comparison uses AudioItem.empty().
                    if (isPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    // update all statuses
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // cancel(true) from onStop ends the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            fileUri = track.uri;
                            isCurrent = track.isSameTrack(currentTrack);

                            // see if this file is in the cache
                            if (activity.cacheService.contains(fileUri)) {
                                // get the cache status
                                item = activity.cacheService.getItem(fileUri);

                                // if cached and permanent, make sure the file still exists
                                if (item.downloaded) {
                                    file = null;
                                    if (wifiPermitted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getCachedFilePath(item.fileName));
                                    }
                                    if (!(file != null && file.exists())) {
                                        // file does not exist or cannot check, mark it dead
                                        activity.cacheService.setPinned(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // temp and non-streaming: turn it off or back into permanent
                                    // depending if file still exists
                                    file = null;
                                    if (wifiPermitted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getCachedFilePath(item.fileName));
                                    }

                                    if (file != null && file.exists()) {
                                        // convert to permanent
                                        activity.cacheService.setPinned(fileUri, true);
                                    }
                                    else {
                                        // turn it off
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // QUEUED entries are restarted only when downloading is allowed.
                                // PLAYING or STREAMING entries that are not the service's current
                                // track become STOPPED; for example, track 2 still marked PLAYING
                                // while the service plays track 5 is set to STOPPED.
                                state = item.state;
                                if (downloadPermitted && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // if we are not playing, or this is no longer the current track, mark stopped
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // current track: show current status
                            if (isPlaying && isCurrent) {
                                // The current track's state is then written from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused; a
                                // stopped service leaves the entry as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no player: only check that cached files still exist

                    // update all statuses
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            fileUri = track.uri;

                            // see if this file is in the cache
                            if (activity.cacheService.contains(fileUri)) {
                                // get the cache status
                                item = activity.cacheService.getItem(fileUri);

                                // if cached and permanent, make sure the file still exists
                                if (item.downloaded) {
                                    file = null;
                                    if (wifiPermitted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getCachedFilePath(item.fileName));
                                    }
                                    if (!(file != null && file.exists())) {
                                        // file does not exist or cannot check, mark it dead
                                        activity.cacheService.setPinned(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // temp and non-streaming: turn it off or back into permanent
                                    // depending if file still exists
                                    file = null;
                                    if (wifiPermitted && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        file = new File(activity.cacheService.getCachedFilePath(item.fileName));
                                    }

                                    if (file != null && file.exists()) {
                                        // convert to permanent
                                        activity.cacheService.setPinned(fileUri, true);
                                    }
                                    else {
                                        // turn it off
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the raw AsyncTask passes Object; onPostExecute unboxes it.
            return new Boolean(changed);
            }

            /**
             * The system calls this to perform work in the UI thread and delivers
             * the result from doInBackground()
             */
            @Override
            protected void onPostExecute(Object changeObj) {
                // Nothing is redrawn if the task was cancelled or no entry changed.
                Boolean result = (Boolean) changeObj;
                if (!isCancelled() && result && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onCancelled() {
            }
        }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // hand the new list to the service only if it has no list or is playing our previous list
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the new list takes the stored preferences
                // and not whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // update our list
                Playlist newList = Audio147110_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list over; updateService below
                    // repeats the handover when the service had no list or held the previous one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The list is written back to its file right after loading.
                    savePlaylist();

                    // now if the player was playing from this playlist, kick things back up to spec
                    if (updateService) {
                        // updateService was decided before the swap, against the previous list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // blink the time while paused
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // refresh
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the new list to the service only if it has no list or is playing our previous list
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // update our list
                Playlist newList = Audio147110_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // now if the player was playing from this playlist, kick things back up to spec
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh indicator stops whether or not a new list arrived.
                clearRefreshState();
            }
            else if ("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            }
            else if ("com.mivorio.dev278432.app601131.Audio147110.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; a missing
                    // extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expand error stops the refresh indicator; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                            clearRefreshState();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };
}
