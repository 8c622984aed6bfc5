/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is built straight from four resource arrays, or, when it is
 * expandable, loaded or expanded by Audio147108_PlaylistManager, which answers with local
 * broadcasts; PlaylistManagerReceiver adopts the result and syncServicePlaylist hands it to the
 * player. onStart binds both services and registers four broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so refreshControls rebuilds the control state from the service
 * each time it is shown. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the activity's playlist and the service's playlist. Each row's context menu leads to
 * setting a ringtone through a chain of permission checks, sharing, download actions and a
 * track-info dialog filled by background metadata tasks.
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

public class Audio147108 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys for the track-info dialog's contents, its scroll position, the track whose info
     * is still being fetched, whether the dialog is showing, and the last live-stream uri whose
     * fetch failed. onSaveInstanceState writes them and onCreate reads them back, so each key must
     * stay the same on both sides.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String IS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

    /**
     * Bundle keys for the pending refresh animation, whether the refresh menu item is kept,
     * whether the playlist is expandable, and the text of the status line; all are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private static final String START_PROGRESS_STATE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String CURRENT_TRACK_STATUS_TEXT_KEY = "StatusText";

    /**
     * Local names for the RingtoneManager type constants; getRingtoneTypeName switches on exactly
     * these three and throws for any other value, and setRingtoneFromTrack passes them on to
     * SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Request codes that tag a pending ringtone request. They are stored in requestCode, passed to
     * requestPermissions, and mapped back to a ringtone type in ensureStoragePermission and
     * onRequestPermissionsResult; they happen to equal the context menu group ids 1 to 3, but
     * onContextItemSelected maps each group to its code explicitly.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to recognise the
     * return from that screen and continue the stored ringtone request.
     */
    private static final int ACTIVITY_CHANGE_SYSTEM_SETTINGS = 50;

    private static boolean verbose = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether a
     * parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Toolbar colour from the palette callback, kept so the music controls background can be
     * painted with it.
     */
    private int toolbarColor;
    /**
     * Value -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share
     * actions pass it to AppUtils.getAppName when no track text is available.
     */
    int accentColor = -1;

    /**
     * requestCode and pendingItemIndex carry one ringtone request across the asynchronous
     * rationale dialog, the system settings screen and the permission prompt. The value -1 means
     * nothing is pending, and every way out of that chain (grant, denial, cancel, negative button)
     * resets both to -1.
     */
    private int requestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the views, and they are saved and restored with the instance state so a recreated
     * activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Layout inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is true, and onCreate then loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, or null. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo and the error paths clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The row whose info is being fetched. It is saved as a Parcelable, and a restored non-null
     * value makes onCreate treat track info as pending when it picks the playlist's maximum age.
     */
    AudioItem pendingTrack;
    /**
     * The uri of the last live stream whose info fetch failed. isNewBadHtml compares a uri with
     * it, so a stream that failed once is shown with empty metadata instead of being fetched
     * again.
     */
    volatile String lastBadHtml;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast is reused by showToast, which only replaces its text, so quick successive messages
     * update the shown toast.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls: primary for active controls and text, secondary for inactive
     * shuffle and repeat indicators. applyToolbarTheme recomputes both from the toolbar theme in
     * onCreate and again when the palette colour arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Mirror of the text last given to setTrackTitle, kept even when the view is missing; several
     * paths compare it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * serviceBound is set only once onServiceConnected has run; bindRequested is set as soon as a
     * bind is started, so onStart does not bind a second time while a connection is in flight.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share context menu entries, checked both
     * when the menu is built and when an entry is chosen; shareMenuEnabled keeps or removes the
     * share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Views looked up lazily on first use and then cached; onStop drops trackTitleView and
     * refreshControls looks up seekBar again, so later lookups find the current views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Which way the next blinker tick turns the current-time text; each tick flips it, so the time
     * flashes while the player is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the metadata
     * callbacks use it to remove and show dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Remembers that the refresh animation is wanted when the menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists, whose tracks
     * come from the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager; decides between loading through the manager and building the list directly, and
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each tick flips the current-time text between visible and invisible; stopBlink stops the
     * blinker and forces the text visible again so it is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the player, then reposts itself on the seek bar
     * after 1000 ms while the service reports it is playing, so the loop ends by itself once
     * playback stops. A position of -1 from the service shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Receivers are non-null only while registered; onStart registers one only when its field is
     * null and onStop unregisters and clears it, so none is registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache service seen as the tracker that adapter rows read cache states from; null before
     * the cache service connects and after it disconnects.
     */
    private CacheSource loadTask;
    /**
     * Background pass that reconciles cache states; started on each cache connection and cancelled
     * in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Autoplay requests: autoPlayTrack comes from the launch intent's AutoPlayTrack extra, -1
     * meaning none. They are acted on once both the service and the playlist exist, in
     * onServiceConnected or refreshAdapter, and then reset so they fire only once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * True only when the service is bound and its playlist is the same playlist as this activity's
     * by isSamePlaylist; the controls, the service receiver and the prev and next buttons act on
     * the player only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the pause blink,
     * reconciles the activity's playlist with the service's, runs any pending autoplay and
     * refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceReference, and a null result leaves
            // audioService null even though serviceBound is set.
            audioService = (AudioService) binder.serviceReference.get();
            // Set before refreshControls so that later code sees the bind as complete.
            serviceBound = true;

            refreshControls();

            // A player already paused on this playlist flashes the current time, as the Paused
            // broadcast does.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Decides which playlist wins. A service without a playlist or with an empty one gets
            // this activity's; a service already holding the same playlist keeps its own object,
            // which the activity and adapter then adopt so both share its position and state; a
            // different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                boolean pushToService = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    pushToService = true;
                }

                if (pushToService) {
                    audioService.setPlaylist(playlist);
                    // Player type 0 and autoplay off are set each time a playlist is handed to the
                    // service.
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Assume the playlist comes from the existing service
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent takes precedence over a plain autoplay
                // request, which starts at row 0; both flags are reset so the start happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences, not the service, so they are correct even when
            // the service's playlist was kept.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it calls loadAndMerge with the shared cache file
     * name and then setCurrent with this activity's own file name before anything reads cache
     * state, gives the service to the adapter as its cache tracker, and starts a PlaylistCacheTask
     * that reads the activity's fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Audio147108_cache.dat");
            // The rows show the cache states, which the cache task first brings in line.
            loadTask = audioCacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(loadTask);
            }
            // A new task runs on each connection; the previous one is cancelled in onStop, so two
            // passes do not overlap across a stop and start.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio147108.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Rows made after this have no cache tracker until the next connection.
            loadTask = null;
        }
    };

    /**
     * Builds the share text for a track as the title followed by whichever of artist, album and
     * year are non-empty, comma separated in brackets, then the uri when the track is shareable.
     * For example title Song, artist A, no album, year 1999 gives Song (A, 1999). With no title
     * the uri alone is used, and a null track yields an empty name; the result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";

        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                trackTitle = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                            if (haveYear) {
                                trackTitle += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (track.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            }
            else {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Request the permission at run time.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    private void ensureStoragePermission(final int requestCode, int pendingItemIndex) {
        this.requestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code rather than the parameter, so the
                                // code passed to the permission prompt matches what
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio147108.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio147108.this.requestCode);
                                break;

                            // Cancel, or any other button, drops the pending request so a later
                            // grant cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio147108.this.requestCode = -1;
                                Audio147108.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio147108.this.requestCode = -1;
                        Audio147108.this.pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(request, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code that matches none of the three ringtone cases sets nothing but still clears
            // the stored request below.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_RINGTONE:
                    setRingtoneFromTrack(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_NOTIFICATION:
                    setRingtoneFromTrack(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_ALARM:
                    setRingtoneFromTrack(pendingItemIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            this.requestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type only, that the device has a phone;
     * each failure shows a toast and stops. Otherwise SetRingtoneService gets the track, the
     * playlist's asset folder and the type, and reports back by broadcast.
     */
    private void setRingtoneFromTrack(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist.isValidIndex(itemIndex)) {
            track = playlist.getItem(itemIndex);
        }
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a phone radio can still set notification and alarm sounds; only the
        // ringtone type is refused.
        if (!hasPhoneService() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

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
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's, keeps the shuffle and repeat choices from preferences, goes to the service and
     * the adapter, and a loaded one is saved again. A failed load falls back to expanding from
     * resources, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one being replaced: the service is updated only if it had none
                // or was playing this activity's list.
                boolean pushToService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static holder that this reads; a null result
                // leaves the current playlist and the controls untouched.
                Playlist loadedPlaylist = Audio147108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes overwrite those read from the file, so a reload never
                    // changes the user's current shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable, for example a file older than the allowed age,
                // is followed by a fresh expansion from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist; the expand request from
                // refreshPlaylist already asks the manager to save after expanding, so this branch
                // does not call savePlaylist.
                boolean pushToService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio147108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when no expanded playlist is available, so the spinner stops either
                // way.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status extra carries an enum name; valueOf throws for a name that
                    // PlaylistStatus does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over unless both the service and the new playlist exist. Callers have
        // already stored the new playlist in the playlist field before calling, and a service
        // playlist that neither matches that field nor is the same playlist stays in the service
        // untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 but row 3 of the new list is another
                    // track; the service's current item is then looked for by item and then by
                    // uri, say at 5, and 5 becomes the current index. A search that finds nothing
                    // gives -1, which fails isValidIndex, so the new playlist's index is left as
                    // it was.
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points, in the new playlist, at
                    // the item the service reports as current. Otherwise the current item is looked for in the
                    // new playlist.
                    if ((index == -1) || (!AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem trackToPlay = audioService.getCurrentItem();
                        if (trackToPlay != null) {
                            index = newPlaylist.indexOf(trackToPlay);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackToPlay.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the new list's rows show the service's playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    private void requestWriteSettingsPermission(int requestCode, int pendingItemIndex) {
        this.requestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;

        String callback = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(settingsIntent, ACTIVITY_CHANGE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio147108.this.requestCode = -1;
                        Audio147108.this.pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio147108.this.requestCode = -1;
                Audio147108.this.pendingItemIndex = -1;
            }
        };

        showConfirmDialog(callback, clickListener, cancelListener);
    }

    private void updateRefreshMenuItem() {
        // The flag is set first and cleared only once the menu item exists, so a call made before
        // the options menu is built is replayed by onCreateOptionsMenu.
        this.progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressRunning = false;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the expanded refresh item and clears the flag, so a later menu rebuild does
        // not restart the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void refreshControls() {
        // Looked up again on each refresh because onStop clears the field; if the layout has no
        // seek bar nothing here runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays this activity's playlist; otherwise
            // everything resets to 0:00, the title reads no_track, the blink stops and the rows
            // redraw.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so a message set by a broadcast, such as an error, is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String positionText;
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    String durationText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormatter.formatTime(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // The position loop starts only while playing; the Playing broadcast calls
                        // this method again, which restarts it.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isChanging) {
                        // isChanging is the from-user flag, so only drags seek the player;
                        // progress set by the position loop or broadcasts reports false and cannot
                        // seek back into the service.
                        if (isChanging) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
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

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        // Stops the blinker and forces the time text visible, since a tick may have left it
        // hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylistState() {
        // Writes into the activity's own preferences the first fully visible row (0 when none is),
        // and, with a playlist, its player state name and current index; refreshAdapter scrolls
        // back to listIndex. commit writes synchronously before onPause returns.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Asks the playlist manager service to load the playlist file; the answer comes back as a
     * LOADED or NOT_LOADED broadcast. Callers pass 86,400,000 ms (1000 × 60 × 60 × 24, one day)
     * normally, and 0 while track info is showing or pending.
     */
    private void loadPlaylist(long oldestAllowedMillisecs) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.action.LOAD", null, this, Audio147108_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147108_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAllowedMillisecs);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.action.SAVE", null, this, Audio147108_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147108_playlist.json");
        // The playlist is put in the manager's static holder before the service starts, so the
        // save writes this activity's current playlist.
        Audio147108_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void refreshPlaylist() {
        // The expander carries only settings and no tracks; the manager fills it from the four
        // resource arrays given as extras, saves it, and broadcasts EXPANDED or ERROR. The refresh
        // animation starts at once and the receiver stops it.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147108_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147108/playlist_601131_278432_147108";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio147108_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147108_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147108_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147108_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147108_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147108_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenuItem();
    }

    private void refreshAdapter() {
        // Without a list view nothing is shown and the autoplay request waits.
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with the cache tracker as it is at that moment,
            // possibly null; cacheConnection hands it the tracker later if the cache service
            // connects afterwards.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, loadTask, R.layout.audio_list_row_audio147108));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Restores the scroll position saved by savePlaylistState, 0 when none was saved.
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Autoplay runs only when the service is stopped, or paused on a different playlist, so it
        // never interrupts playback nor restarts this list when paused. Example: autoPlayTrack 2
        // with the service stopped plays row 2; autoPlayTrack is reset either way, while
        // autoPlayPending is reset only when one of the two was set.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean pushToService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !pushToService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean pushToService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !pushToService)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, shared with any code that opens the same name, unlike the
        // activity-only file from getPreferences; shuffle and repeat modes live here.
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL, so the fallbacks to the playlist's or service's
        // mode run only if prefs is null; a stored name that is not a ShuffleMode makes valueOf
        // throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        //noinspection ConstantConditions
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode with OFF as the default; an unknown stored name makes
        // valueOf throw, and the fallbacks run only when prefs is null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        //noinspection ConstantConditions
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Shuffles the activity's playlist when turning shuffle on, then sets the mode on the
        // service's playlist. That one is shuffled too only if it is a different order from the
        // activity's; when both fields hold the same object, which onServiceConnected can arrange,
        // hasSameOrder is true and the list is not shuffled twice. The mode is then stored and an
        // optional toast shown.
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
                boolean pushToService = (playlist == null) || (!servicePlaylist.hasSameOrder(playlist));
                if (pushToService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service gets the new mode through its setter and the activity's playlist directly;
        // the stored value makes it survive restarts.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
        // the active colour, and ALL_TRACKS the plain icon in the active colour; the common colour
        // filter after the switch sets the final tint.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {

            int color;
            switch (mode) {
                case OFF:
                    color = secondaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    color = primaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = primaryColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL tints the shuffle icon with the inactive colour; SHUFFLE keeps the current
        // drawable and only tints it with the active colour.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    color = secondaryColor;
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    color = secondaryColor;
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when the flag says playing and the service's playlist is this one;
        // playback of some other playlist shows play.
        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
        if (playing && playingCurrentPlaylist) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view cannot be found, so later comparisons still see
        // the intended text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private boolean isNewBadHtml(String html) {
        // True for a non-null uri that differs from the last one whose fetch failed. Example:
        // after a failure on uri U, isNewBadHtml(U) is false and the dialog shows empty metadata
        // without fetching.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service, a non-empty file name and an existing file at the path the
        // service reports for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API 23 the write-settings check is treated as passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the service plays this
     * activity's playlist; otherwise every broadcast is ignored. State changes also redraw the
     * rows so their play markers follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name; valueOf throws if it is missing or unknown.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause and a zeroed position, before the duration
                        // is known.
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // refreshControls reads the duration and restarts the position loop, which
                        // stops itself whenever the player is not playing.
                        refreshControls();

                        updatePlayPauseVisibility(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlink();

                        // A stopped player blanks the title, but a no_track message is left in
                        // place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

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
                String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the player is stopped a non-empty text is
                // replaced by an empty one unless the title currently reads no_track, so stale
                // track names do not come back after a stop.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Errors without a message leave the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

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

    @Override
    public void onDelayedAdLoad() {
        // Loads a banner into the content ad layout once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147108");
    }

    private void playTrackAt(int position) {
        // Marks the row current, hands the playlist to the service and starts the play action with
        // the row index. With no adapter item or no service nothing is played, though the index
        // already moved. When the service is not bound yet, the same intent is used to bind it,
        // and onServiceConnected then refreshes the controls.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                if (serviceBound) {
                    refreshControls();
                } else {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Returns the user-facing name of a ringtone type for the toasts; any value other than the
     * three constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceID;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceID);
    }

    @Override
    public void showContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            // A remote file's download items follow its cache state: cancel while it is queued or
            // downloading, delete once cached, else download (and play).
            if ((audioCacheService != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                CacheItem.CacheState state = audioCacheService.getStatus(track.uri);
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isCached(track.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone, matching the refusal in
        // setRingtoneFromTrack.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean playStarted = false;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_RINGTONE, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_NOTIFICATION, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_NOTIFICATION, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_ALARM, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_ALARM, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Builds the share text for the chosen row rather than the playing track; the
                    // app name is used when the text is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            String nowPlaying = buildNowPlayingText(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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

            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Stores the row and shows the progress dialog; onPrepareDialog for id 3
                        // starts the fetch for pendingTrack.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two fresh request codes keep the play PendingIntent and the nested
                        // playlist-load PendingIntent from matching earlier ones. The play intent
                        // carries the row, the playlist id, the manager's preferences prefix and
                        // the title, so the cache service can start playback of this row once the
                        // download ends, even after this activity has gone.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String currentItemTitle = track.title;

                        Intent backIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
                        backIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", itemIndex);
                        backIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            backIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        backIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147108_PlaylistManager.getPrefsPrefix());
                        if ((currentItemTitle != null) && (!currentItemTitle.isEmpty())) {
                            backIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", currentItemTitle);
                        }

                        Intent playlistIntent = Audio147108_PlaylistManager.createLoadIntent(this, "Audio147108_playlist.json");
                        backIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, backIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            playStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without playback; the unbound fallback sends AUTOPLAY
                            // false.
                            audioCacheService.download(track.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel acts only through a bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrackAt(itemIndex);
                playStarted = true;
                break;

            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only on the row that is current in the service's
                    // playlist, and only when that playlist is this one.
                    boolean pauseTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (pauseTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean stopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (stopTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changedStatus = false;
                    // Rewinds the current track to 0 in the player and in the stored progress; for
                    // another row only the stored progress is reset, which needs the cache
                    // service. The rows redraw when either happened.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (currentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        changedStatus = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        changedStatus = true;
                    }

                    if (changedStatus) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        // Deletion goes through the bound service when present, else through a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // The play event is logged only for actions that start playback.
        if (playStarted) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147108");
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state and the refresh and status flags. The scroll position is read
        // from the live dialog view only while it is showing; otherwise no scroll key is written
        // and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(PENDING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(IS_SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_STATE_KEY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(CURRENT_TRACK_STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void setContentView() {
        // Layout used by the base activity when it sets the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147108_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id set in its own layout, which
            // onToolbarSwatchReady looks up to paint the background.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            // Filled only once; -1 marks it as unset.
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrack = savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(CURRENT_TRACK_STATUS_TEXT_KEY);
            // The saved status text is put back on screen before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_STATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the activity was not started to play a given row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio147108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio147108_track_types, R.array.Audio147108_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long oldestAllowedMillisecs;
                // Example: with the dialog showing the manager is asked with max age 0; otherwise
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                if (showingTrackInfo || getTrackInfo) {
                    oldestAllowedMillisecs = 0;
                }
                else {
                    oldestAllowedMillisecs = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(oldestAllowedMillisecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio147108/playlist_601131_278432_147108";
                // A playlist that needs no expansion is built synchronously and shown at once;
                // refreshAdapter also runs autoplay if the service is already bound.
                expander = expander.addTracks(this, R.array.Audio147108_track_files, R.array.Audio147108_track_titles, R.array.Audio147108_track_descriptions, R.array.Audio147108_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After a recreation the restored flags are kept; on a fresh start they are recomputed
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio147108_track_types, R.array.Audio147108_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio147108_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int toolbarColor) {
        // With -1 the active colour comes from the toolbar theme's text colour, kept at its
        // previous value if that theme attribute is absent; otherwise the given colour is used.
        // The inactive colour is derived from the active one via the theme, then the play, pause,
        // prev, next, title and time views take the active tint and the shuffle and repeat
        // indicators the inactive one.
        if (toolbarColor == -1) {
            int resID = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, resID));
            }
        }
        else {
            this.primaryColor = toolbarColor;
        }

        this.secondaryColor = this.primaryColor;

        int resID = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, resID), this.primaryColor);
        }

        ImageView controlImage = (ImageView) findViewById(R.id.play);
        if (controlImage != null) {
            controlImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.pause);
        if (controlImage != null) {
            controlImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        controlImage = (ImageView) findViewById(R.id.prev);
        if (controlImage != null) {
            controlImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.next);
        if (controlImage != null) {
            controlImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImage != null) {
            controlImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        titleText = (TextView) findViewById(R.id.time_total);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int paletteSwatchColor) {
        // -1 means no toolbar colour; then only the tints are recomputed, from the palette colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(paletteSwatchColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItem_id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuItem_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default choice if the repeat mode matches no case.
                int menuItem_id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItem_id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItem_id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItem_id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(menuItem_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // respond
        switch (item.getItemId()) {
            // The scroll position is saved before expanding so refreshAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147108");
                Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shares the service's now-playing text plus the current uri when shareable; without a
            // track in the service it uses the playlist's current row, and with nothing at all the
            // app name.
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(track);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices act only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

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

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (this.pendingItemIndex != -1)) {
                    ensureStoragePermission(this.requestCode, this.pendingItemIndex);
                }
            } else {
                this.requestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(this.pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(this.pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_RINGTONE_TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(this.pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheBound) {
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio147108_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialogObject = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialogObject = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                dialogObject = progressDialog;
                break;

            default:
                dialogObject = super.onCreateDialog(id);
        }
        return dialogObject;
    }

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = null;
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        title.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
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
                }
                break;

            case 3:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    final boolean isShoutcast = item.type.isLiveStream();

                    // Live streams fetch stream metadata, unless this uri failed before, in which
                    // case the dialog opens with empty metadata.
                    if (isShoutcast) {
                        final boolean isNewHtml = isNewBadHtml(item.uri);
                        if (isNewHtml) {
                            pendingTrack = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    // A null result is handled as a failure.
                                    if (metadata == null) { onFetchError(0); return; }
                                    showTrackInfo(item, metadata, null);
                                }

                                public void onFetchError(int resultCode) {
                                    // Remembers the failing uri so the next request for it skips
                                    // the fetch; the dialog still opens with empty metadata.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty(), null);
                                }
                            };
                            ShoutcastInfoTask downloader = new ShoutcastInfoTask(callback);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty(), null);
                        }
                    } else {
                        pendingTrack = item;
                        // Files fetch their tags; a failure, or null tags, closes the progress
                        // dialog on the handler's thread and shows a toast instead of the info
                        // dialog.
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata tags) {
                                if (tags == null) { onFetchError(0); return; }
                                showTrackInfo(item, StreamMetadata.empty(), tags);
                            }

                            public void onFetchError(int resultCode) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio147108.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Example: asset folder sounds and uri a.mp3 give sounds/a.mp3; without a
                        // folder the uri is used as the asset name. Failing to open it ends like a
                        // fetch error.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String playlistFolder = (playlist != null) ? playlist.assetFolder : null;
                                String filename = item.uri;
                                String fullAssetName;
                                if ((playlistFolder == null) || ("".equals(playlistFolder))) {
                                    fullAssetName = filename;
                                } else {
                                    fullAssetName = playlistFolder + "/" + filename;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(fullAssetName);
                                assetInfoTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio147108.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask streamInfoTask = new UrlTrackInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio147108.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    private void showTrackInfo(AudioItem item, StreamMetadata metadata, TrackMetadata tags) {
        // Clears the task state at once; the dialogs change on the handler's thread. With empty
        // metadata the title is the track title alone; otherwise it is the track title, two line
        // separators and the song title, and the stream block lists status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public void run() {
                    removeDialog(3);
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year come from a file's tags and are blank otherwise.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";

                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshOnRestart();

            PlaylistStatus status = Audio147108_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated with retained state, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147108");
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // enable shuffle
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // disable shuffle
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // single repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // all repeat
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the cached files and the player.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services the pass reads; set before execute and read
         * from the background thread.
         */
        Audio147108 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object in[]) {
            // Returns true when any cache state changed, so onPostExecute redraws the list only
            // then; each loop stops early once the task is cancelled.
            boolean changedPlaylist = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage availability decides whether cached files can be checked at all; the
                // download check decides whether queued items are started.
                boolean checkCacheFiles = NetworkState.isStorageAvailable();
                boolean downloadQueuedItems = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean playingTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item stands in for the
                    // current track, and playingTrack is false, so no row gets a playing,
                    // streaming or paused state.
                    AudioItem currentTrack = null;
                    if (playingTrack) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex = trackIndex + 1) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean currentTrackIsSame = item.isSameTrack(currentTrack);
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                // A downloaded entry whose file is missing, or cannot be checked
                                // because storage is unavailable, is unpinned.
                                boolean needsDownload = !(checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName));

                                if (needsDownload) {
                                    activity.audioCacheService.setPinned(key, false);
                                    changedPlaylist = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in the DOWNLOADED state without the downloaded flag is
                                // pinned when its file exists and reset to NONE otherwise.
                                boolean downloadFound = checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (downloadFound) {
                                    activity.audioCacheService.setPinned(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changedPlaylist = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are started again when downloading is possible, but
                            // only for downloadable, non-live tracks.
                            if (downloadQueuedItems && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else {
                                boolean isStreamingOrPlaying = (cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING);
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current track of this playlist is set to STOPPED.
                                if (isStreamingOrPlaying && (!playingTrack || !currentTrackIsSame)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changedPlaylist = true;
                                }
                            }

                        }

                        // The service's current track takes STREAMING or PLAYING while playing and
                        // PAUSED while paused; any other player state leaves it unchanged.
                        if (playingTrack && currentTrackIsSame) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                changedPlaylist = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changedPlaylist = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; play states are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex = trackIndex + 1) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean needsDownload = !(checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName));

                                if (needsDownload) {
                                    activity.audioCacheService.setPinned(key, false);
                                    changedPlaylist = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadFound = checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (downloadFound) {
                                    activity.audioCacheService.setPinned(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changedPlaylist = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changedPlaylist);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedPlaylist = (Boolean) result;
            // Skips the redraw after cancellation, since onStop may already have torn the screen
            // down.
            if ((!isCancelled()) && changedPlaylist && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
