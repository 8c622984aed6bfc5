/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, binds to
 * AudioService to play, pause, seek and skip, and binds to AudioCacheService to download, cancel
 * and delete local copies of remote tracks. A playlist is built straight from resource arrays, or,
 * when those arrays can be expanded, it is loaded, expanded and saved as a JSON file by
 * Audio147061_PlaylistManager, which reports back by local broadcast. Service bindings and
 * broadcast receivers are set up in onStart and torn down in onStop, and most screen updates
 * follow the broadcasts. Context-menu items also set a track as ringtone, notification or alarm
 * sound after a two-step permission flow, or open a track-info dialog filled by background
 * metadata tasks.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every row and button action ends in a method
 * of this class.
 */
public class Audio147061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The list this screen shows. Once the audio service connects and reports the same playlist,
     * this field is pointed at the service's own object, so index and order changes made here
     * reach playback directly.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sound-type request code (1 ringtone, 2 notification, 3 alarm) kept alive across the
     * asynchronous permission prompts; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the track to use once permission arrives; onActivityResult resumes only when
     * both this and pendingRequestCode differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode defaultPlayMode = PlaybackMode.STREAM;
    private int toolbarColor;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one
     * already shown instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons, the time labels and any shuffle or repeat indicator that is
     * switched on; applyColors replaces this start value with the toolbar theme's text colour or
     * the swatch text colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyColors derives it
     * from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * These flags gate the matching context-menu items in showContextMenu and the handling in
     * onContextItemSelected; shareActionEnabled instead controls whether the toolbar share item is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The toolbar refresh item, found in onCreateOptionsMenu only while needRefresh is true; null
     * means there is no spinner to expand or collapse.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner should run before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean refreshSpinnerPending;

    /**
     * Contents of the track-info dialog (id 2). They live in fields so onSaveInstanceState can
     * store them and onPrepareDialog can refill a recreated dialog view from them.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up. It is saved as
     * a Parcelable so a recreated progress dialog can restart the fetch in onPrepareDialog;
     * showTrackInfoDialog and the cancel paths reset it to null.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch returned null. isNewHtml returns false for it,
     * so a second request for that stream skips the network fetch and shows an empty info dialog
     * right away.
     */
    volatile String lastBadHtml;

    /**
     * Whether the options menu keeps its refresh item; true only for playlists that can be
     * expanded.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the audio service are ready; every
     * path that consumes it resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity is handing over a non-configuration instance, and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Resource id of the app name, looked up once in onCreate and used as share text when a track
     * yields no text.
     */
    int fallbackNameId = -1;

    /**
     * Filled in onServiceConnected. Nearly every control checks it for null, since it stays null
     * until the first bind completes.
     */
    private AudioService audioService;
    private boolean serviceConnected = false;
    /**
     * True from the moment bindService is called, so onStart does not issue a second bind while
     * one is still in flight; onStop clears it along with serviceConnected.
     */
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * True once the cache service has connected; onStop unbinds only when it is set, and onStart
     * binds only when it is clear.
     */
    private boolean cacheBound;
    /**
     * The cache service seen through the interface the list adapter uses to show per-row cache
     * state; null until the cache service connects and after it disconnects.
     */
    private CacheSource cacheSource;
    /**
     * Background pass that reconciles cache states with the files on disk, started on each cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views are looked up lazily and cached. titleView is reset to null in playTrack and onStop so
     * the next setTrackTitle looks it up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle. Other methods compare it with the no_track string to tell
     * a real title from the placeholder, and it is saved across recreation.
     */
    private String statusText;

    // Blink Current Time text view
    private boolean blinkOn = false;

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink while playback is paused; stopBlinking sets it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created during field setup on the thread that builds the activity, so runnables posted to it
     * run on the main thread.
     */
    private final Handler handler = new Handler();

    // Progress Update
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time label from the service's position and reposts itself one
        // second later only while the service is playing, so the loop ends by itself after a pause
        // or stop. refreshPlaybackUi starts it again.
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPositionMSecs = audioService.getCurrentPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // rather than a formatted negative time.
                if (currentPositionMSecs != -1) {
                    seekBar.setProgress(currentPositionMSecs);
                    setCurrentTime(TimeFormatter.formatTime(currentPositionMSecs));
                } else {
                    seekBar.setProgress(currentPositionMSecs);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Rotation handling
    private int lastRotation = -1;

    // Auto-play on startup
    private int autoPlayTrack = -1;

    /**
     * Class names of the parent screens come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by every instance of this activity, because the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    private static boolean restoreEnabled = true;

    /**
     * Reads the mode stored under REPEAT_MODE in this screen's preference file, defaulting to OFF.
     * Enum.valueOf throws on an unknown name instead of returning null, so the fallback chain
     * below is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            m = Playlist.RepeatMode.valueOf(
                                prefs.getString("REPEAT_MODE",
                                        Playlist.RepeatMode.OFF.name()));
        if (m == null) {
            if (playlist != null)
                m = playlist.repeatMode;
            else if (audioService != null)
                m = audioService.getRepeatMode();
            else
                m = Playlist.RepeatMode.OFF;
        }
        return m;
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default; the fallback chain runs only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            m = Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (m == null) {
            if (playlist != null)
                m = playlist.shuffleMode;
            else if (audioService != null)
                m = audioService.getShuffleMode();
            else
                m = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return m;
    }

    /**
     * Maps the three RingtoneManager types to their label strings for error toasts. Any other
     * value throws IllegalArgumentException, so callers must pass one of those three types.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147061_activity_title);
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "Best", no artist, extra
     * "Live", not shareable gives "Song (Best, Live)" inside the listening_to format. If the item
     * has no title, the bare uri is used with no extras, and a null item formats an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if ((s == null) || (s.length() <= 0)) {
                String name = item.uri;
                if ((name == null) || (name.length() <= 0)) {
                    s = "";
                } else {
                    s = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String extra = item.extra;
                boolean haveAlbum = (((album != null) && (album.length() > 0)));
                boolean haveArtist = (((artist != null) && (artist.length() > 0)));
                boolean haveExtra = (((extra != null) && (extra.length() > 0)));
                if (haveAlbum || haveArtist || haveExtra) {
                    s += " (";
                    if (haveAlbum) {
                        s += album;
                        if (haveArtist) {
                            s += ", " + artist;
                        }
                        if (haveExtra) {
                            s += ", " + extra;
                        }
                    } else if (haveArtist) {
                        s += artist;
                        if (haveExtra) {
                            s += ", " + extra;
                        }
                    } else if (haveExtra) {
                        s += extra;
                    }
                    s += ")";
                }
                // Shareable items also carry their uri, separated by one space when text comes
                // before it.
                if (item.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * This is the second stage of setting a sound, reached once WRITE_SETTINGS is available, and
     * it needs WRITE_EXTERNAL_STORAGE. Request codes 1, 2 and 3 map to the ringtone, notification
     * and alarm sound types. The pending fields keep the request alive across the asynchronous
     * prompt, and every path that ends it resets them to -1.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        // Stored before any prompt, because the dialog buttons and onRequestPermissionsResult run
        // later and read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, the app's own dialog shows it first; only
            // its positive button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult maps it back to the
                                        // sound type through the same 1 to 3 switch.
                                        ActivityCompat.requestPermissions(Audio147061.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is requested at once with the
                // sound-type code as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Storage access is already granted, so the sound is set now; an unknown code does
            // nothing, and the pending request is cleared in either case.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as getTypeLabel
     * expects. Checks run in order: external storage mounted, valid index, not a live stream, and
     * a phone radio for ringtones. SetRingtoneService does the actual work.
     */
    private void setRingtoneForItem(int index, int type) {
        // External storage is checked before anything else, so a missing card gives its own
        // message even for an invalid row.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = null;
        if (playlist != null) {
            // An out-of-range index leaves track null and ends in the could-not-get-item toast
            // instead of an exception.
            if (playlist.isValidIndex(index)) {
                track = playlist.getItem(index);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularNetwork() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService gets the item, the playlist's asset folder (which may be
                    // null) and the RingtoneManager type; its result comes back as the broadcasts
                    // SetRingtoneReceiver listens for.
                    Intent i = new Intent(Audio147061.this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", track);
                    i.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    i.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
            } else {
                Toast.makeText(Audio147061.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the index current in the playlist, hands the playlist to the service and sends the
     * service's play action with TRACK_INDEX. The adapter item is fetched only to confirm the row
     * exists; with no adapter, no service or no item at that row, nothing is sent, although the
     * playlist index has already changed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                titleView = null;
                // A play request made before the service connected also binds with the same
                // intent, so onServiceConnected will refresh the controls; when already connected
                // they are refreshed now.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6,
                            trackIndex, 0, R.string.audio_context_menu_track_info);
                    // A remote file's download items follow its cache state: cancel while it is
                    // queued or downloading, delete once cached, else download (and play).
                    if ((cacheService != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        CacheItem.CacheState state = cacheService.getStatus(track.uri);
                        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        } else if (cacheService.isCached(track.uri)) {
                            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                        } else {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                } else {
                    // A null track only changes the header; the sound and share items below are
                    // still added for that index.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone item is offered only where hasCellularNetwork is true, which
                    // matches the check in setRingtoneForItem.
                    if (hasCellularNetwork()) {
                        menu.add(1,
                                trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2,
                            trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            AudioItem track;
            Intent i;
            String text;
            String shareText;
            switch (item.getGroupId()) {
                // pendingTrack must be set before showDialog(3), because onPrepareDialog for that
                // id reads it to choose and start the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(position);
                        if (selectedAudio != null) {
                            boolean urlIsStream = selectedAudio.type.isLiveStream();
                            pendingTrack = selectedAudio;
                            showDialog(3);
                        }
                    }
                    break;

                // Setting a sound needs WRITE_SETTINGS first, then storage access. With
                // WRITE_SETTINGS already allowed the storage step starts at once; otherwise the
                // system settings screen is opened, and the flow resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // With no track text the share falls back to the app name. Unlike the toolbar
                // share action, this one goes through a chooser titled with the share string.
                case 4:
                    if (shareEnabled) {
                        i = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                text = getListeningToText(track);
                                if (text.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
                                } else {
                                    shareText = text;
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(Intent.createChooser(i, getString(R.string.share)));
                        }
                    }
                    break;

                // Download and play: a PendingIntent for AudioService's PLAY action is built with
                // this row index, player type 0, the playlist id, the playlist manager's action
                // prefix, the title when present, and a second PendingIntent that makes the
                // playlist manager load the saved JSON. Both are handed to the cache service with
                // the download request.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(position);
                        if ((selectedAudio != null) && (selectedAudio.isDownloadable() && !selectedAudio.type.isLiveStream())) {
                            // Each PendingIntent gets its own RequestCodes.next() code, so the
                            // play and load intents, and those of earlier downloads, stay distinct
                            // instead of being matched and reused by the system.
                            int requestCode = RequestCodes.next();
                            Playlist curPlaylist = playlist;
                            String title = selectedAudio.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                            if (curPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", curPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio147061_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio147061_PlaylistManager.createLoadIntent(this,
                                    "Audio147061_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (play != null) {
                                // A bound cache service is called directly; before it connects,
                                // the same request is sent as a DOWNLOAD intent with the autoplay
                                // flag and the play PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.download(selectedAudio.uri, false, true, play);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedAudio.uri);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", play);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEventWithCategory("Audio", "Play", "Audio147061");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay, through the bound service or, before it
                // connects, a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(position);
                        if ((selectedAudio != null) && (selectedAudio.isDownloadable() && !selectedAudio.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(selectedAudio.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedAudio.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback, so before
                // it connects this item does nothing.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedAudio = playlist.getItem(position);
                        if (selectedAudio != null) {
                            cacheService.cancelDownload(selectedAudio.uri);
                        }
                    }
                    break;

                // Removes the cached copy, through the bound service or, before it connects, a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedAudio = playlist.getItem(position);
                        if (selectedAudio != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedAudio.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedAudio.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147061");
                    break;

                // Pauses only when the service is playing this same playlist and the chosen row is
                // its current index, so a menu on another row does not pause unrelated playback.
                case 16:
                    if (audioService != null) {
                        boolean pausePlayback = false;
                        if (playlist != null) {
                            Playlist audioPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position)) {
                                pausePlayback = true;
                            }
                        }
                        if (pausePlayback) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean stopPlayback = false;
                        if (playlist != null) {
                            Playlist audioPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position)) {
                                stopPlayback = true;
                            }
                        }
                        if (stopPlayback) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets the stored position of one track to zero. For the current track of the
                // playing playlist the player also seeks to 0; for any other row only the cache
                // service's stored progress is reset, so without a bound cache service nothing
                // changes. The list is redrawn only when something was reset.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean resetPosition = false;
                            Playlist audioPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                                resetPosition = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                resetPosition = true;
                            }

                            if (resetPosition) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds its result from literals: "Audio" lowercased gives "audio", plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147061");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below Android M, WRITE_SETTINGS is granted at install time. Settings.System.canWrite only
     * exists from M on, so the version test must stay first to short-circuit.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Records the pending request and explains the need. OK opens the system write-settings screen
     * for this package with request code 50; cancel, back or the negative button clear the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(writeSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A null TelephonyManager counts as having a radio, so the ringtone option stays on; only
     * PHONE_TYPE_NONE, as on a device without a phone radio, returns false.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches, which press no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147061");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees audioService is not null here, which
                // the next line depends on.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True only while the service is bound and isSamePlaylist matches its playlist to this
     * screen's list. Receivers, the seek bar and the buttons use it to ignore playback that
     * belongs to another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running on this
     * screen's playlist, so another playlist's playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean running = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (running) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (running) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean savedShowingTrackInfo = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147061_activity_title);

        // Inflates the music-controls layout in place of the stub. With the inflated id set to
        // NO_ID, the inflated root keeps its own id; a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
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

        // No null check here: the layout must contain R.id.recycler, and later code calls
        // recyclerView.getAdapter() without guarding.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = AppUtils.getAppNameResId(Audio147061.this);
        }

        // A restored pendingTrack means a track-info fetch was under way, so it counts as showing
        // track info for the load decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                savedShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a row to start once the playlist and the service are ready; -1, the
        // default, means none.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the playlist manager is already loading or expanding, no new load starts and the
        // result arrives by broadcast. Expandability is computed only on a fresh start, since a
        // restore brings it back from the bundle, and the spinner shows only while expanding.
        if (Audio147061_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio147061_track_types,
                                R.array.Audio147061_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio147061_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Not busy: an expandable playlist is loaded from its saved JSON file and arrives
            // later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; any other playlist is built
            // right here from the resource arrays.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio147061_track_types,
                            R.array.Audio147061_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 when a track-info dialog is being restored. Otherwise it is
                // one day.
                startPlaylistLoad((savedShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS));
            } else {
                // The cacheKey and owner class name identify this playlist; the same key is used
                // in expandPlaylist, so both paths build a list with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio147061/playlist_601131_278432_147061";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio147061_track_files,
                        R.array.Audio147061_track_titles,
                        R.array.Audio147061_track_descriptions,
                        R.array.Audio147061_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is up, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // Records the starting display rotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are used until onToolbarSwatchReady supplies swatch colours.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text unless it is the no_track
            // placeholder, plus the item's uri when shareable. With nothing loaded in the service
            // it uses this list's current item, and it falls back to the app name when empty. No
            // chooser is used here.
            case R.id.share:
                String musicPlaying = "";
                AudioItem audioItem = null;
                boolean isPlaying =
                        ((audioService != null) && audioService.hasTrack());
                if (isPlaying) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        musicPlaying = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable()) {
                        if (musicPlaying.length() > 0) {
                            musicPlaying += " ";
                        }
                        musicPlaying += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    audioItem = playlist.getCurrentItem();
                    musicPlaying = getListeningToText(audioItem);
                }

                String shareText = musicPlaying;
                if (musicPlaying.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(Audio147061.this, fallbackNameId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;

            // Saves scroll and player state before expandPlaylist replaces the list, so the saved
            // position survives the refresh.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Refresh",
                        "Audio147061");
                Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    if (metadata != null) {
                                        showTrackInfoDialog(track, metadata);
                                    } else {
                                        // A null result marks this stream's URI as bad, so the
                                        // next request for it skips the fetch and shows the empty
                                        // dialog at once.
                                        lastBadHtml = track.uri;
                                        showTrackInfoDialog(track, StreamMetadata.empty());
                                    }
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfoDialog(track, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        final String fileName = pendingTrack.uri;
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata tags) {
                                // For files, a failed read only closes the progress dialog and
                                // no info dialog follows. Streams still get one.
                                if (tags != null) {
                                    showTrackInfoDialog(track,
                                            StreamMetadata.empty(),
                                            tags);
                                } else {
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    if (handler != null) {
                                        // removeDialog is posted to the main-thread handler
                                        // instead of called directly, so it runs after the
                                        // callback has returned and on the thread that owns the
                                        // dialog.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error");
                                }
                            }
                        };
                        // For an asset, the path is prefixed with the playlist's asset folder when
                        // one is set; for example folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String audioFile = track.uri;
                                String assetFolder = playlist != null ? playlist.assetFolder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    audioFile = assetFolder + "/" + audioFile;
                                }
                                // openFd throws IOException for a missing asset or one that cannot
                                // be opened as a descriptor; the catch then shows the dialog
                                // without tags instead of leaving the progress dialog up.
                                AssetFileDescriptor afd = getAssets().openFd(audioFile);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(track, StreamMetadata.empty());
                                            Analytics.trackEasyEventWithCategory("Audio", "Show Track Info",
                                                    "Failed (Unable to open asset)");
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask streamTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{fileName});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // closed after this method returns and the error is logged to analytics.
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

            // Dialog 2 is refilled from the track-info fields each time it is shown. Each section,
            // with its heading, line and text, is hidden when its field is null or empty, and a
            // missing title shows the track_has_no_title string.
            case 2:
                if (showingTrackInfo &&
                        (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        title.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a posted runnable, after the
                            // dialog has laid out its content; scrolling earlier would have no
                            // height to move through. It is only restored when a description is
                            // shown.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatModeResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Audio147061_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        boolean gettingDetails = (pendingTrack != null);
        if (gettingDetails) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track-change and error
        // broadcasts from the service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results drive what happens after startPlaylistLoad, expandPlaylist and
        // savePlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheBound) {
            // The same START intent is used to start and to bind, and the application context is
            // used so the started service is not tied to this activity.
            Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Gives the playlist manager a fresh empty playlist through its static setCurrentPlaylist
     * before the EXPAND request, then asks it to fill that list from the four resource arrays and
     * save it to the JSON file. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING later stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio147061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147061/playlist_601131_278432_147061";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio147061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147061_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147061_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147061_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147061_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147061_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Create an adapter if we don't already have one
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as item-click and context-menu
        // listener and the current cacheSource, which may still be null; later calls only swap the
        // playlist.
        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_audio147061;
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, cacheSource, rowLayout));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row saved by savePlaybackState, or row 0 when
        // nothing was saved.
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            int scrollIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        // Auto-play fires only when the service is stopped, or paused on another playlist, so a
        // track already playing is never cut off. autoPlayTrack is consumed whether or not it
        // played, so it fires at most once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean mediaServiceNeedsPlaylist =
                        !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && mediaServiceNeedsPlaylist)) {
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                int trackIndex = 0;
                boolean mediaServiceNeedsPlaylist =
                        !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && mediaServiceNeedsPlaylist)) {
                    playTrack(trackIndex);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences, the
     * activity's own file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev278432.app601131.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is saved as 0. With
     * a playlist it also stores the player state name and current index. commit writes
     * synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                if (appPrefsEditor != null) {
                    appPrefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        appPrefsEditor.putString("playerState", playlist.playerState.name());
                        appPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    appPrefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio147061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Besides stopping the blinker, forces the time label visible, since the blinker may have
     * stopped while the label was hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * turns the state name into an AudioService.PlayerState, so a missing or unknown name throws,
     * and updates the controls for each state before redrawing the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time. A real track title is replaced by an
                    // empty string, while null or the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            // Leave status text alone
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Tell list to update icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String label = TimeFormatter.formatTime(position);
                    setCurrentTime(label);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message changes nothing.
                String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Looks up the view on first use and caches it; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation and
     * later placeholder checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A null URI never counts as new, so a stream with no URI gets the empty info dialog without a
     * fetch.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the task and pending track at once, then does the rest on the main thread: closes the
     * progress dialog, fills the track-info fields and shows dialog 2. Stream metadata other than
     * the shared empty instance fills the title and stream summary and blanks the tags; otherwise
     * the file's tags are used, with empty strings when there are none.
     */
    private void showTrackInfoDialog(final AudioItem item,
                                     final StreamMetadata metadata, final TrackMetadata tags) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        final String nl = System.getProperty("line.separator");
                        final String delimiter = nl + nl;
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        String title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += delimiter + metadata.getSongTitle();
                        }
                        trackInfoTitle = title;

                        // Five lines: online or offline by whether streamStatus is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        String shoutcast =
                                getString((metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = (tags != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null) ? tags.album : "";
                        trackInfoYear = (tags != null) ? tags.year : "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info",
                            (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    private void showTrackInfoDialog(AudioItem item, StreamMetadata metadata) {
        showTrackInfoDialog(item, metadata, null);
    }

    /**
     * A textColor of -1 takes the active colour from the toolbar theme, keeping the previous value
     * when the theme attribute is missing. The inactive colour is derived from it through the same
     * theme. Shuffle and repeat get the inactive tint here, and the update indicator methods later
     * apply the real mode.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarThemeId), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * default sits above SEQUENTIAL and falls into it, so any unexpected mode looks like shuffle
     * off. SHUFFLE only changes the tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this screen's list right away, and the service's list only when its order differs
     * from this list's, so a list that already shares this order is not reshuffled. The mode is
     * then saved under PLAYLIST_MODE, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null); // null until service connects
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = (playlist != null ? (!audioPlaylist.hasSameOrder(playlist)) : true);
                if (shuffle)
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and the other modes use the plain repeat icon. OFF
     * uses the inactive tint; ONE_TRACK and ALL_TRACKS end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this list, redraws the indicator and saves the mode
     * under REPEAT_MODE; passing null as toastMessage, as the menu items do, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder carries a reference to the service, which may return null, so later steps
        // check audioService. After the controls are refreshed, a service that is paused on this
        // playlist starts the blinker.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply takes this screen's list.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already holds a playlist. When isSamePlaylist reports it as this one,
                    // the activity adopts the service's object, so from here on both share one
                    // current index and one order.
                    boolean isSamePlaylist =
                            playlist.isSamePlaylist(audioPlaylist);
                    if (isSamePlaylist) {
                        playlist = audioPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play waits for the connection, since playTrack sends nothing without a
                // service; both auto-play flags are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Merges the shared cache index file, then switches to this screen's own file. It then
        // gives the adapter the new cache source and starts a sync pass, so rows show correct
        // download states.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Audio147061_cache.dat");
            cacheSource = cacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(cacheSource);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cache source are cleared; cacheService keeps its reference.
            cacheBound = false;
            cacheSource = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache error shows its message; a cache state change redraws the rows.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null new list or a missing service does nothing. A service with no playlist goes
        // straight to setPlaylist with the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this activity's current list, it is only
                // replaced if isSamePlaylist reports the new list as the same playlist. Otherwise the
                // method returns and the service keeps its own list untouched.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service reports as current. Otherwise the current item is looked up in
                    // the new list, first as an object and then by URI. A result of -1 means it
                    // was not found.
                    int index = audioPlaylist.getCurrentIndex();
                    // Example: the service's index is 4 and the new list's row 4 is a different
                    // track; current then becomes the service's item, and if it is not found as an
                    // object, its URI is looked up, say at row 6, which becomes the current index.
                    if ((index == -1) ||
                            !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state onto the new list before it replaces the
                // service's list, so row icons keep showing the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's list, reapply the saved modes, sync it to
         * the service and redraw. Only LOADED saves the list back, restarts the controls and
         * blinker. NOT_LOADED starts an expansion. For ERROR, only ERROR_EXPANDING has an effect:
         * it stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This must be computed before playlist is reassigned below. The isSamePlaylist check
                // has to compare the service's list with the list this activity showed before the
                // load, not with the loaded one.
                boolean stopActiveAudio =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio147061_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The service takes the new list outright when it had none or was playing the
                    // previous version of this list.
                    if (stopActiveAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean stopActiveAudio =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio147061_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (stopActiveAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.broadcast.ERROR".equals(action)) {

                String name = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // PlaylistStatus.valueOf throws on an unknown status name; a missing name is
                    // skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager reloads the saved JSON if it is younger than maxAgeMS. One day, 86,400,000 ms,
     * is the normal value, while 0 is passed when restoring a track-info request.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.action.LOAD", null,
                this, Audio147061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147061_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists it only sets
     * refreshSpinnerPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a spinner requested earlier does not
     * start after the work has finished.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Finds the seek bar again on every call. Without a service playing this playlist, everything
     * is reset to zero, the no_track placeholder and a disabled seek bar. Otherwise the seek bar
     * range is the track's duration, the title is filled only when none is shown yet, and the
     * one-second progress poll starts if playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int currentPositionMSecs = audioService.getCurrentPosition();
                    String label;
                    if (currentPositionMSecs != -1) {
                        seekBar.setProgress(currentPositionMSecs);
                        label = TimeFormatter.formatTime(currentPositionMSecs);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTime(label);
                    int durationMSecs = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows as 0:00.
                    label = (durationMSecs != -1) ?
                            TimeFormatter.formatTime(durationMSecs) : "0:00";
                    setTotalTime(label);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. Seeking happens only when this playlist is the
                        // one playing, but the label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String label = TimeFormatter.formatTime(progress);
                            setCurrentTime(label);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
     * request, which names the JSON file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.action.SAVE", null,
                this, Audio147061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147061_playlist.json");
        Audio147061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null or empty messages are ignored. The single toast is created with empty text on first use
     * and then only has its text replaced.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise checks that the cache
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // Both checks are read once per pass, not per track, so every row of the pass sees
                // the same storage and network state.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.canDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // row here counts as the current track.
                    AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(current);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requested again when downloading is
                                // possible, but only for downloadable tracks that are not live
                                // streams, matching the menu rules.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: streaming or playing
                            // while playing, PAUSED while paused, and left unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; a track whose cache entry
                    // already matches the disk is skipped and does not count as a change.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
