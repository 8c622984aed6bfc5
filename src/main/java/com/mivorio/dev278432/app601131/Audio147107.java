/*
 * Runs a screen that lists a fixed set of audio tracks and drives playback, downloads, track info,
 * sharing and ringtone setting for them. The playlist comes either straight from resource arrays
 * or, when Playlist.isExpandable says so, from Audio147107_PlaylistManager, which answers through
 * local broadcasts and hands lists over through its static current-playlist slot. onStart binds
 * AudioService and AudioCacheService and registers the receivers; onStop saves, unbinds and
 * unregisters them. Once AudioService connects it may share one Playlist instance with this
 * screen, so shuffle, index and mode changes made here can reach the player directly. Shuffle and
 * repeat choices are kept in shared preferences and reapplied to every new list.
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
import android.content.res.Resources;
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
 * Listens for taps on the Now Playing buttons and receives row taps and context-menu requests from
 * PlaylistAdapter. The shared playlist field, the bound service references and the track-info
 * fields tie these callbacks together.
 */
public class Audio147107 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker serves every instance of this screen. isParentReachable passes it this activity
     * and the string "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private View trackInfoView;
    /**
     * The trackInfo* strings hold the text that dialog 2 shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be rebuilt
     * with the same content after recreation. trackInfoScrollY keeps the description's scroll
     * offset across that rebuild.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showDialog(3). It is
     * cleared when the result dialog is posted, when the fetch is cancelled and in onDestroy. If
     * it is still set at save time, onCreate treats the fetch as unfinished.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy call
     * cancel(true) on it, and showTrackInfoDialog drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream fetch that returned no metadata. It is written from the fetch
     * listener and read by isNewTrackInfoHtml, so the same stream is not fetched again until
     * another fetch succeeds and resets it to null.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable. In that case the
     * list is loaded or expanded by the playlist manager, onStop saves it and onRestart reloads
     * it. Otherwise it is built once from resources in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress is called before onCreateOptionsMenu has stored
     * refreshMenuItem. The menu callback then expands the action view itself. The flag survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable lists
     * only.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Can point to the same instance the service plays. After onServiceConnected adopts the
     * service's list, or after setPlaylist hands this one over, changes made here are seen by the
     * player.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    /**
     * Holds the bound cache service as a CacheSource for the adapter's rows. It is null until the
     * cache connection comes up and again after it drops.
     */
    private CacheSource trackInfoTaskHolder;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    int accentColor = -1;
    /**
     * Both hold -1 when no request is pending. The request is 1, 2 or 3 for ringtone, notification
     * and alarm and also serves as the permission request code. The second field holds the row
     * position passed in as id, not a type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrackType = -1;

    private PlaybackMode playerMode = PlaybackMode.STREAM;

    private Toast toast = null;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Start-up icon colours. applyToolbarColors replaces both once the theme or toolbar swatch
     * colour is known.
     */
    private int normalIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected so that onStart
     * does not bind a second time. serviceBound is set on connect and cleared by
     * onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private String statusText;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread. The dialog changes posted from the info-fetch callbacks therefore run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Row taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both the service and a playlist plays
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only carries a reference to the service, so audioService is fetched
            // through serviceReference. The null checks that follow cover the case where that
            // yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff below, so the controls are first set from the
            // service's list as it stands at connect time.
            updateSeekBarAndTitle();

            // A service that is paused on this screen's list makes the current-time text blink,
            // the same as a Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (delayedBlink != null) {
                        delayedBlink.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    // There are three cases. If the service holds a non-empty list that
                    // isSamePlaylist matches, this screen adopts the service's instance. If the
                    // service holds a different non-empty list, neither side changes and the
                    // service keeps playing its own list. If the service has no list or an empty
                    // one, it is given this screen's list.
                    if (otherPlaylist != null && otherPlaylist.size() != 0) {
                        // Replace current playlist with one from service
                        boolean isSame = playlist.isSamePlaylist(otherPlaylist);
                        if (isSame) {
                            // From here on both sides share one object, so setCurrentIndex,
                            // shuffle and mode changes made here act on the player's list without
                            // any copy.
                            playlist = otherPlaylist;

                            // Player type 0 (audio) and no auto-play, as for every list this
                            // screen hands to the service.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            // Make sure list is synced
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(otherPlaylist);
                            }
                        }
                    } else {
                        // Give service reference to our playlist
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A launch-intent track wins over the plain autoPlayPending start at row 0.
                    // Both run only when the playlist already exists at connect time; otherwise
                    // refreshPlaylistView handles them once the list arrives.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Runs whether or not a playlist exists, so the shuffle and repeat icons always show
            // the saved preferences after a connect.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Merges the shared cache data first and then selects this screen's own data file.
            // Only after that does the service report states for this screen's items.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Audio147107_cache.dat");
            // The rows show the cache states, which the sync task first brings in line.
            trackInfoTaskHolder = audioCacheService;
            // If the adapter does not exist yet, refreshPlaylistView passes trackInfoTaskHolder
            // into its constructor later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(trackInfoTaskHolder);
            }
            // Each connect starts a new sync task that compares cache states with the files on
            // disk and with playback. onStop cancels it. The task reads this activity's fields
            // from a background thread through its activity field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio147107.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Later adapters get no cache source. The current adapter keeps the tracker it was
            // given.
            trackInfoTaskHolder = null;
        }
    };

    private boolean cacheBound;

    /**
     * Each run flips currentTimeView between visible and invisible. blinkVisible starts false, so
     * the first tick hides the text, the second shows it, and so on. Paused states start it;
     * hideTrackTitleBlink and onDestroy stop it.
     */
    private Blinker delayedBlink = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Private preferences shared by every instance of this screen. They hold PLAYLIST_MODE and
     * REPEAT_MODE. They are not the activity-scoped getPreferences store that saveListPosition
     * writes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Constructs a description of a file, album, or stream for sharing.
     * @param item an AudioItem describing the file or stream.
     * @return the "listening to" text with title, artist, album and year, followed by the URI for links
     */
    private String listeningToText(AudioItem item) {
        // With title "Song", artist "A", no album and year "1999", the label becomes "Song (A,
        // 1999)", plus " " and the URI when the item is shareable. A null item passes an empty
        // label into the listening_to format, so the result is never an empty string.
        String label = "";

        if (item != null) {
            // Title
            String text = item.title;
            if (text != null && text.length() > 0) {
                label = text;

                // Metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses are added only if at least one of artist, album or year is
                // present, and commas go only between parts that are present. Album alone gives
                // "Song (Album)".
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";

                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }

                    label += ")";
                }

                // Link
                if (item.isShareable()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // Stream from URI
                text = item.uri;
                if (text != null && text.length() > 0) {
                    label = (item.uri);
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * If the permission is already granted, the chosen action runs at once and the pending fields
     * are cleared. Otherwise the command and row are kept so onRequestPermissionsResult, which
     * receives the command as request code, can finish the action. When the platform asks for a
     * rationale, a confirm dialog comes first.
     */
    private void requestStoragePermissionForTrack(int command, int id) {
        pendingPermissionRequest = command;
        pendingPermissionTrackType = id;

        String storagePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored command goes out as request code 1, 2 or 3,
                                        // which is exactly the set of cases
                                        // onRequestPermissionsResult maps back to ringtone types.
                                        ActivityCompat.requestPermissions(Audio147107.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining, any other button and cancelling all clear the
                                        // pending pair, so a later result cannot act on a stale
                                        // row.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrackType = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio147107.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            // A command outside 1 to 3 does nothing here, but the pending pair is still cleared.
            switch (command) {
                case 1: {
                    setRingtoneForTrack(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneForTrack(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneForTrack(id, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrackType = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and, for ringtones only, hasPhoneService(). Each failure shows its own toast and does
     * nothing else. The actual work happens in SetRingtoneService, which gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneForTrack(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;
                        // Only the ringtone type is blocked when hasPhoneService() is false.
                        // Notification and alarm sounds skip this check.
                        if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            canSet = false;
                        }
                        if (canSet) {
                            // The AudioItem goes in as an extra, the same type that
                            // onSaveInstanceState stores as a Parcelable. The playlist's
                            // assetFolder goes along so the service can resolve relative asset
                            // names.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            serviceIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * maxAge is in milliseconds. onCreate passes 0 while a track info dialog is shown or being
     * fetched, and otherwise one day. The playlist travels through the fixed
     * JSON file name that savePlaylist and the expand request also use.
     */
    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles. The not-loaded reply falls back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.action.LOAD", null, this,
                Audio147107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147107_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the failure toasts. Any other
     * value throws IllegalArgumentException; every call in this class passes one of the three
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Only fills the trackInfo* fields; dialog 2 reads them in onPrepareDialog. Metadata is
     * compared with StreamMetadata.empty() by reference. With item title "Radio" and song title
     * "Tune", the title becomes "Radio", two line separators, then "Tune".
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata, TrackMetadata tags) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus picks the online string. The block then joins status,
            // listener counts, peak, maximum and bitrate with the platform line separator.
            String status = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);

            trackInfoShoutcast = status + eol + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + eol + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + eol + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }

        // Artist, album and year come from a file's tags. Without tags they are cleared, so the
        // dialog hides those sections.
        trackInfoArtist = (tags != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null) ? tags.album : "";
        trackInfoYear = (tags != null) ? tags.year : "";

        // The description always comes from the item itself, whichever metadata source was used.
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from the fetch listeners. The task and pending item are cleared at once, so a
     * later save does not restart the fetch, and the dialog changes are posted to the main-thread
     * handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata, final TrackMetadata tags) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the managed progress dialog instead of only dismissing it, so the
                    // next showDialog(3) creates it anew.
                    removeDialog(3);

                    showTrackInfo(item, metadata, tags);

                    // New content always opens at the top. Only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Track whether the 7.html gave usable info
                    String action = "Show Track Info";
                    // The label reports whether the URI is free of the bad-result mark at the time
                    // the posted runnable runs.
                    boolean valid = isNewTrackInfoHtml(item.uri);
                    String label = valid ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEasyEventWithCategory(getActivityTypeForAnalytics(), action, label);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The back key
     * or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Alert dialog with message, both buttons sharing one listener
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null URI counts as not new. With no bad URI recorded, any non-null URI counts as new.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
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
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is stored before onStart runs, because onStart and onStop
        // register and unregister through it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147107_activity_title);

        // Get "Now Playing" control views and inflate
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now Playing controls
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton toggleShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toggleShuffle != null) {
            toggleShuffle.setOnClickListener(this);
        }

        ImageButton toggleRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (toggleRepeat != null) {
            toggleRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // True when a fetch was running at save time. Together with showingTrackInfo it makes the
        // playlist load pass maxAge 0 below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is put back at once, so the Now Playing line is not blank
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track was requested. The value is consumed once, in onServiceConnected
            // or refreshPlaylistView.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no second request is started. A fresh
        // start still works out expandability. If an expansion is running, the refresh progress is
        // shown, or deferred until the menu exists.
        if (Audio147107_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio147107_track_types, R.array.Audio147107_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio147107_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio147107_track_types, R.array.Audio147107_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists arrive later through PLAYLIST_LOADED or PLAYLIST_EXPANDED, so
                // playlist stays null until then. For example, a user who rotated with the info
                // dialog open gets maxAge 0 instead of one day.
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Just use the data that was compiled offline
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.cacheKey = "Audio147107/playlist_601131_278432_147107";
                e = e.addTracks(this,
                        R.array.Audio147107_track_files,
                        R.array.Audio147107_track_titles,
                        R.array.Audio147107_track_descriptions,
                        R.array.Audio147107_track_types);

                e.source = Playlist.PlaylistSource.AUTOMATIC;
                e.shuffleMode = getSavedShuffleMode();
                e.repeatMode = getSavedRepeatMode();
                e.ownerClassName = getClass().getName();

                playlist = e.build();
                refreshPlaylistView();
            }
        }

        // Set stream to Music for volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad Banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set default operating color
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark selected Shuffle option
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleOptionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(shuffleOptionId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Mark selected Repeat option
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatOptionId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Does nothing when showingTrackInfo is false or the view is missing, so the
                // dialog then shows whatever its view last held.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Heading, divider and text are shown or hidden together. With an empty
                    // artist, for example, all three become GONE and the dialog closes the gap.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text is laid out;
                            // before that the ScrollView has no height to scroll through. It is
                            // restored only when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Shoutcast callback
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener trackInfoFetchedListener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(StreamMetadata info) {
                                            showTrackInfoDialog(item, info, null);

                                            // Remember a 7.html without stream info so it is not asked again
                                            lastBadTrackInfoHtml = info == null ? item.uri : null;
                                        }
                                    };

                            // ShoutcastInfoTask reads metadata from a stream
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(trackInfoFetchedListener);
                            trackInfoTask = streamTask;

                            // Make the call
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamMetadata.empty(), null);
                        }
                    } else {
                        // Non-stream items are fetched from their file tags, either from packaged
                        // assets or from a URL.
                        pendingTrackItem = item;

                        // Asset and URL fetches both show the dialog with empty stream metadata
                        // and the file's tags.
                        MetadataCallback trackInfoFetchedListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                showTrackInfoDialog(item, StreamMetadata.empty(), info);
                            }
                        };

                        if (item.isAsset()) {
                            // AssetTrackInfoTask reads metadata from an audio file in /assets
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoFetchedListener);
                            trackInfoTask = assetTask;
                            try {
                                // Get file name relative to /assets
                                String filename = item.uri;
                                // Asset names are relative to the playlist's asset folder. Folder
                                // "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
                                // folder uses the uri unchanged.
                                String folder = playlist != null ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed, and the catch below handles that case.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // On failure the dialog still opens, with the item's title and
                                // description and no tag or stream sections.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            showTrackInfo(item, StreamMetadata.empty(), null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // UrlTrackInfoTask reads metadata from a remote audio file
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackInfoFetchedListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch. The progress dialog is
                    // removed and an error event is recorded.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    String action = "Show Track Info";
                    String label = "Error (AudioItem null)";
                    Analytics.trackEasyEventWithCategory(getActivityTypeForAnalytics(), action, label);
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and discards the dialog, but only while a task is
                // running. Without a task the dialog closes through the normal cancel path and
                // stays managed.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState both
                // look up its children. A recreated activity inflates a new one.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Alert dialog with title, view, button and cancel listener
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later save does not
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

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices report false, and repeat choices report false without a playlist, so
        // those items also reach the superclass through the final return.
        boolean consumed;

        int menuItem = item.getItemId();
        switch (menuItem) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                // This screen always answers "no current track" and does not scroll to a row.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.refresh:
                // Write current scroll pos
                saveListPosition();

                // Refresh our list.
                expandPlaylist();

                // Track refresh
                broadcastPlayEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Refresh", "Audio147107");
                Analytics.trackEasyEventWithCategory(getActivityTypeForAnalytics(), "Refresh", null);

                consumed = true;
                break;
            case R.id.share: {
                // Text comes from the service's now-playing text when it has a track, otherwise
                // from the list's current item. A no_track text counts as no text. If nothing is
                // left, the app name is used, so the share never goes out empty.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    String label = "";
                    if (text == null || text.length() <= 0 || text.equals(getString(R.string.no_track))) {
                        label = "";
                    } else {
                        label = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The link is appended only for shareable items. For example, text "Song" with
                    // a shareable item gives the listening_to string for "Song", a space and the
                    // URI.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                    message = label;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = listeningToText(currentItem);
                }

                // Always provide some text for the message
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Create the send intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // Set the MIME type
                shareIntent.setType("text/plain");

                // Add the message
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                // Activity is started with a new app selection dialog
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // The default name "OFF" applies when nothing is stored. valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // As with the repeat mode, the default is "SEQUENTIAL" and an unknown stored name
            // makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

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

    /**
     * Applies the mode to the local list first, then to the service's list, then to the icon and
     * the preferences. Choosing SHUFFLE shuffles again every time; SEQUENTIAL only sets the field
     * and leaves the order to Playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String confirmationText) {
        // Set our local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shared playlist
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance as this screen, which
                // onServiceConnected arranges, the local shuffle has already reordered it.
                // hasSameOrder is then true and it is not shuffled a second time.
                boolean isSame = playlist != null && otherPlaylist.hasSameOrder(playlist);
                if (!isSame) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after sees the
                // new value.
                editor.commit();
            }
        }

        if (confirmationText != null && confirmationText.length() > 0) {
            showToast(confirmationText);
        }
    }

    /**
     * The service, the local list, the icon and the preferences each get the new mode. With no
     * service bound, only the local list and the preferences keep it until the next connect.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmationText) {
        // Set service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set playlist repeat mode for export
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (confirmationText != null && confirmationText.length() > 0) {
            showToast(confirmationText);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so the restore scrolls to the top.
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemIndex == -1) {
                topItemIndex = 0;
            }
            // getPreferences is scoped to this activity. refreshPlaylistView reads listIndex back
            // from it. Player state and current track are stored only when a playlist exists.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemIndex);

                    // Store playback settings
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
     * Below Android M, modifying system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Ringtone-type actions go through two gates, system-settings write access and then storage
     * permission. Write access can only be granted on the system screen, which returns here with
     * request code 50.
     */
    private void requestWriteSettingsPermission(int command, int id) {
        pendingPermissionRequest = command;
        pendingPermissionTrackType = id;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Write settings grant can only be done through Settings
                                // Show app-specific Settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));

                                // Device will return to our app when setting changed (or not).
                                // Check permission in Activity result
                                int requestCode = 50;
                                startActivityForResult(intent, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant result, so canWriteSettings is checked again. If
        // access was granted and a request is pending, the flow continues with the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrackType != -1) {
                    requestStoragePermissionForTrack(pendingPermissionRequest,
                            pendingPermissionTrackType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a message in a reused toast for short time.
     *
     * @param text the message to show
     */
    private void showToast(String text) {
        // One Toast is reused, so a quick series of messages replaces the shown text instead of
        // queueing several toasts.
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position on every pause means the list returns to the same rows after
        // any interruption.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, because an
        // expansion started with SAVE_AFTER_EXPANDING saves on its own.
        if (playlistExpandable) {
            if (! Audio147107_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads this activity's fields, so it is stopped before the services it uses
        // are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Make sure to clean up views that were set dynamically
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running fetch would post dialog changes to a destroyed activity, so it is cancelled
        // here. The blink is stopped so its runnable stops touching the views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        delayedBlink.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist object goes through the manager's static current-playlist slot before the
     * service starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.action.SAVE", null, this,
                Audio147107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147107_playlist.json");
        Audio147107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the saved status decides what to do. EXPANDED starts a new
        // expansion, SAVED reloads from the file with a one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refreshOnRestart();

            PlaylistStatus status = Audio147107_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Expire in 24 hours
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! serviceBinding) {
            // Start and bind the service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create our broadcast Receiver
        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach these receivers.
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

        if (setRingtoneReceiver == null) {
            IntentFilter srfilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            srfilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            srfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, srfilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }

        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (! cacheBound) {
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs before any connection exists. With audioService null it resets the controls to the
        // no-track state.
        updateSeekBarAndTitle();
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone service. A missing TelephonyManager counts as having
     * one, so the ringtone option stays available then.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the refresh menu item, the request is remembered and onCreateOptionsMenu expands the
     * action view once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a service on this list, the controls show zero times, the no_track title and a
     * disabled seek bar. Otherwise they show the service's position and duration, and a repeating
     * update starts while it plays. A time of -1 from the service is shown as 0:00.
     */
    private void updateSeekBarAndTitle() {
        // Seek/time UI
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                hideTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when none is shown yet or it still
                    // says no_track, so messages such as errors and paused text are kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Don't overwrite if just paused, etc.
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.formatTime(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        // Music is still playing - update seekbar position
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call. A user drag seeks only when the
                // service plays this list, but the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Seek
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops rescheduling as soon as the service is no longer playing. A later Playing broadcast
     * restarts it through updateSeekBarAndTitle.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Music is still playing - update seekbar position
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Activity provides playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Start playback
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Tell service what to play
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    // Track play button
                    broadcastPlayEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Audio147107");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause playback
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go to the service and
                // playback continues. Otherwise only the local cursor moves and the rows are
                // redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    // Move to previous playable track and start playback
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to previous playable track - service is not playing
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Move to next playable track and start playback
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to next playable track - service is not playing
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, and each step shows a confirmation toast.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL tints the icon with activeIconColor, which applyToolbarColors derives through
     * getInactiveColor. SHUFFLE uses normalIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int colorId = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = activeIconColor;
                    break;
                case SHUFFLE:
                    colorId = normalIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorId = 0;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = activeIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = normalIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = normalIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when playing is true and the service plays this list; play shows in every
     * other case. Play while another screen's list plays, for example, still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentTrack = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires both the service and the local playlist. isSamePlaylist decides whether the service list
     * counts as this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stopping the blink alone could leave the text hidden mid-cycle, so it is also forced
     * visible.
     */
    private void hideTrackTitleBlink() {
        if (delayedBlink != null) {
            if (currentTimeView != null) {
                delayedBlink.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Remembers that the instance is retained across a configuration change */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only while a fetch runs. onCreate reads its presence back to
        // choose maxAge 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Sets the list's current index even when nothing can be played. The item comes from the
     * adapter, so with no adapter the service is not started. If the service is not yet bound, the
     * play intent is also used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);

                startService(serviceIntent);

                // Clear title link
                titleView = null;

                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTitle();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        // Track play track
        broadcastPlayEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Audio147107");
    }

    @Override
    public void showContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    // A remote file's download items follow its cache state: cancel while it is
                    // queued or downloading, delete once cached, else download (and play).
                    if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        } else if (audioCacheService.isCached(item.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        } else {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only when hasPhoneService() is true, the same rule
                // setRingtoneForTrack enforces.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 means an entry this screen did not create.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Set when a track is played, for analytics
        boolean trackPlay = false;

        Intent shareIntent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write access to system settings is checked first, and the storage permission
                    // afterwards. Both paths keep the command number and row until the flow ends.
                    if (canWriteSettings()) {
                        requestStoragePermissionForTrack(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForTrack(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForTrack(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String msgText = listeningToText(track);
                            if (msgText.length() == 0) {
                                msgText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Setting pendingTrackItem before showDialog(3) is required, because
                        // onPrepareDialog for case 3 reads it to start the fetch.
                        pendingTrackItem = track;

                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // RequestCodes.next(). PendingIntents that differ only in extras would
                        // otherwise be treated as one.
                        int requestCode = RequestCodes.next();
                        String title = track.title;

                        // Intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            // The play intent carries the list id, the manager's action prefix,
                            // the title when present and a PendingIntent that reloads the saved
                            // playlist file. It is sent once the download is done.
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio147107_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio147107_PlaylistManager.createLoadIntent(this,
                                "Audio147107_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (audioCacheService != null) {
                            // A bound cache service gets the play intent directly. Otherwise the
                            // service is started with a DOWNLOAD action and the same intent as the
                            // AUTOPLAY_INTENT extra.
                            audioCacheService.download(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        trackPlay = true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download without autoplay. When the cache service is not
                            // bound, the DOWNLOAD action is sent with AUTOPLAY false.
                            audioCacheService.download(track.uri, false);
                        } else {
                            // Cache service is not bound - start it
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                trackPlay = true;
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing. Both first set player type 0.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewinding the track being played seeks to 0 and resets its stored progress. For
                // any other row only the stored progress is reset, and only when the cache service
                // is bound.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        // Rewind the playing track
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        // Update view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            // Cache service is not bound - start it
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only entries that play a track, groups 11, 14 and 15, record the play event.
        if (trackPlay) {
            broadcastPlayEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory(getActivityTypeForAnalytics(), "Play", "Audio147107");
        }

        // Every handled group reports the item as consumed, even when a missing playlist or
        // service meant nothing was done.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // A primary colour of -1 leaves the controls' background unchanged. The icon colour is
        // applied in every case.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Music controls
        applyToolbarColors(swatchColor);
    }

    /**
     * With -1, the icon colour comes from the toolbar theme's text colour when the toolbar_theme
     * attribute resolves; otherwise normalIconColor keeps its previous value. activeIconColor is
     * then derived from normalIconColor through getInactiveColor.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            // No values yet

            // Ask theme for color
            int colorId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, colorId));
                normalIconColor = iconColor;
            }
        } else {
            normalIconColor = iconColor;
        }

        activeIconColor = normalIconColor;
        int colorId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, colorId), normalIconColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalIconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalIconColor);
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when the view is missing, so the text survives in the saved
        // state and in the title checks elsewhere.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Analytics event name for this activity type.
     */
    private static String broadcastPlayEvent() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Takes over the current track and player state of the service's playlist
     * and hands the given playlist to the service.
     */
    private void copyPlaybackStatus(Playlist newPlaylist) {
        // Does nothing unless the service is bound and newPlaylist is non-null. At both call sites
        // the playlist field already refers to newPlaylist, so the matches and isSamePlaylist checks
        // both compare the service list with the new list. If the service plays an unrelated list,
        // the method returns early and that list is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only if it points, in the new list, at
                    // the item the service is playing. Otherwise the item is looked up in the new list,
                    // first as an item and then by URI. Example: the service plays an item whose
                    // URI was at index 4 but now sits at index 2 in the expanded list, so index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds a list, including when
                // matches finds it already equal to this screen's list.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list goes to the service whenever the service and the list exist, even when
            // the service held no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and as both listeners. Later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, trackInfoTaskHolder, R.layout.audio_list_row_audio147107));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to stored position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay
        if (playlist != null && audioService != null) {
            // A pending autoplay starts when the service is stopped, or paused on another list.
            // When it is paused on this list or still playing, nothing starts, but the request is
            // still consumed.
            if (autoPlayTrack >= 0) {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (! isCurrentTrack) {
                        // Play from new location
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (! isCurrentTrack) {
                        // Play from new location
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionForTrack. An empty result array, as after
        // a cancelled request, or a denial does nothing. The pending pair is cleared in every
        // case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrackType = -1;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's list, which also
            // covers an unbound service.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                // Stopped resets the time and clears the title unless it already says no_track.
                // Preparing shows the now-playing text at zero. Playing refreshes all controls.
                // Paused starts the blink.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndTitle();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (delayedBlink != null) {
                            delayedBlink.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after any state change so that per-row play state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real text is
                // blanked instead, unless the title currently says no_track.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTitleText(s);
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Errors replace the title text. A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received but left without any action here.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service plays our playlist or none
                boolean playing = false;
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }

                // Get settings from Activity's saved pref values
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Replace playlist with the one the manager loaded
                Playlist freshPlaylist = Audio147107_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;

                    // Restore settings from Activity's saved pref values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy current status if we are already playing
                    copyPlaybackStatus(playlist);

                    // Refresh UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A freshly loaded list is saved at once through the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBarAndTitle();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (delayedBlink != null) {
                                    delayedBlink.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Use offline data
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service plays our playlist or none
                boolean playing = false;
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.isSamePlaylist(playlist)) {
                        playing = true;
                    }
                }

                // Get settings from Activity's saved pref values
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Replace playlist with the one the manager expanded
                Playlist freshPlaylist = Audio147107_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;

                    // Restore settings from Activity's saved pref values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy current status if we are already playing
                    copyPlaybackStatus(playlist);

                    // Refresh UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh progress is hidden even when the manager supplied no list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Enum.valueOf throws for a status name outside PlaylistStatus. Only an expansion
                    // error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio147107_PlaylistManager.class);

        // Describe the playlist to expand
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.cacheKey = "Audio147107/playlist_601131_278432_147107";
        e.source = Playlist.PlaylistSource.AUTOMATIC;
        e.shuffleMode = getSavedShuffleMode();
        e.repeatMode = getSavedRepeatMode();
        e.ownerClassName = getClass().getName();

        // Export settings for expanding task
        Audio147107_PlaylistManager.setCurrentPlaylist(e.build());

        // Add some data to the intent
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147107_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147107_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147107_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147107_track_types);

        // Playlist cache file
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147107_playlist.json");

        // Immediately save the newly expanded playlist
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress
        showRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Toolbar ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache error shows its message; a cache state change redraws the rows.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // showToast ignores a null or empty message. Any other broadcast redraws the rows
                // so they show the new cache states.
                showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares cache entries with the files on disk and with playback, and redraws the list only
     * when something changed. doInBackground runs off the main thread and reads the activity's
     * fields through the activity field. With a bound player it also mirrors play states; without
     * one it only checks files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio147107 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Bring cache item states in line with files and playback
                boolean cache = NetworkState.isStorageAvailable();
                boolean cacheOnStream = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current track. The playing && selected check below then skips the mirroring.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean selected = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A downloaded entry whose file is missing, or whose storage is
                            // unavailable, is unpinned. If storage reports as unavailable, for
                            // example, every downloaded entry is unpinned on this pass.
                            if (cacheItem.downloaded) {
                                // Cached file must still exist
                                boolean updateState =
                                        cache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))
                                            .exists();
                                if (! updateState) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean updateState =
                                        cache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))
                                        .exists();
                                if (updateState) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    // Mark not in cache
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only when NetworkState.canDownload
                            // allows it.
                            boolean autoDownload =
                                    cacheOnStream && state == CacheItem.CacheState.QUEUED;
                            if (autoDownload) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    // Download the Internet file
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is set to STOPPED.
                                if (! playing || ! selected) {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry takes STREAMING or PLAYING while the service
                        // plays, or PAUSED while it is paused. Any other player state leaves the
                        // entry as it is.
                        if (playing && selected) {
                            // Mirror the player state on the cache item
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            boolean updateState;
                            if (cacheItem.downloaded) {
                                // Cached file must still exist
                                updateState =
                                        cache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))
                                        .exists();

                                // Without a bound player only the file checks apply. An intact
                                // downloaded entry and an entry in any other state are skipped
                                // without marking a change.
                                if (updateState) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                updateState =
                                        cache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))
                                        .exists();
                                if (updateState) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    // Mark not in cache
                                    activity.audioCacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }

                }

            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // Redraws only on the main thread after a pass that changed something, and only while
            // the list view exists.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
