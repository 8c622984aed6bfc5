/*
 * Shows one podcast's episode list and ties it to AudioService, AudioCacheService,
 * SetRingtoneService and Podcast22034_PlaylistManager. onCreate builds the playlist from resource
 * arrays or asks the manager to load it; results come back as local broadcasts that replace the
 * playlist and sync it with the audio service. onStart binds both services and registers four
 * receivers, and onStop undoes each step. Auto-play waits in autoPlayTrack and playPending until
 * both the playlist and the audio service exist, in either order. Row context menus carry the
 * track index as item id and the action as group id.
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
 * The activity serves as the click listener for the player buttons and as both PlaylistAdapter
 * listeners, so updateAdapter passes this three times when it creates the adapter.
 */
public class Podcast22034
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share actions
     * pass it to AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * pendingTrack and pendingSoundType hold a set-as-sound request while a permission dialog or
     * the system settings screen is open; -1 in either means none. Despite the names, pendingTrack
     * receives the sound kind (1, 2 or 3, the PERMISSION_* codes) and pendingSoundType receives
     * the track index.
     */
    private int pendingTrack = -1;
    private int pendingSoundType = -1;

    /**
     * Second step of the set-as-sound flow, run once write-settings access exists: it checks the
     * external storage write permission. If the permission is granted, it maps kind 1, 2 or 3 to a
     * RingtoneManager type and calls setSoundFromItem at once. Otherwise it requests the
     * permission with the kind as request code, so onRequestPermissionsResult can tell which sound
     * was meant. When the system asks for a rationale, a confirm dialog comes first, and a refusal
     * there clears the pending pair.
     */
    private void setSoundWithPermission(int soundType, int item) {
        pendingTrack = soundType;
        pendingSoundType = item;
        final int permissionState =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingTrack still holds the soundType passed in, so this
                                    // request code equals the one used in the branch without a
                                    // rationale.
                                    ActivityCompat.requestPermissions(Podcast22034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrack);
                                    break;
                                default:
                                    // The shared listener also receives the negative button, so
                                    // any button other than OK drops the stored request.
                                    pendingTrack = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingTrack = -1;
                            pendingSoundType = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system dialog opens directly. Its answer arrives
                // in onRequestPermissionsResult, keyed by soundType.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // Example: soundType 2 with item 5 sets track 5 as the notification sound. Any value
            // other than 1 to 3 does nothing, but the pending pair is still cleared below.
            switch (soundType) {
                case 1:
                    setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingTrack = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Null until audioConnection reports the service, and null again after onDestroy. Most uses
     * check for null because binding completes asynchronously, after onStart returns.
     */
    private AudioService audioService;
    /**
     * The list shown on screen. It is replaced whole when the playlist manager broadcasts a load
     * or an expansion. When the service already holds the same list, audioConnection swaps in the
     * service's own instance, so position and player state are shared.
     */
    private Playlist playlist;
    /**
     * Static flag that gates the download entries offered by showContextMenu.
     */
    private static boolean downloadEnabled = true;
    private CacheSource cacheSource;
    private SeekBar seekBar;
    private int unsetSeekPosition = -536870913;
    private int unsetDuration = -536870913;
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    /**
     * audioBound turns true only in onServiceConnected. audioBindRequested is set before each
     * bindService call, so onStart and playTrack don't bind again while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Each flag gates its menu group in onContextItemSelected. While a flag is false, a selected
     * ringtone, notification or alarm entry is ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * The visibility the blinker gives currentTimeView on its next run; it is flipped after each
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so posted runnables run on that
     * thread and may touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A request to start track 0 once both the playlist and the service exist. It is consumed
     * either in updateAdapter or in audioConnection, whichever sees both first.
     */
    private boolean playPending;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. It takes
     * precedence over playPending in both places that consume them.
     */
    private int autoPlayTrack = -1;
    /**
     * Same bound and requested pattern as audioBound and audioBindRequested, applied to
     * AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the refresh spinner should show but the menu item doesn't exist yet;
     * onCreateOptionsMenu shows it then. The flag is saved across recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private AudioCacheService cacheService;
    /**
     * Last toolbar swatch colour reported by the superclass; reports of -1 leave it unchanged.
     */
    private int toolbarColor;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Content of the track info dialog. It is kept in fields so onPrepareDialog can fill the view
     * and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched for DIALOG_GETTING_TRACK_INFO. It is saved as a
     * Parcelable, and a restored one makes onCreate load the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog, or onDestroy, can cancel it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI of the live stream whose ShoutcastInfoTask failed last; onPrepareDialog skips the fetch
     * for that URI. It is written from the task's callback, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * At most one CacheStatusTask is kept: each new start cancels the previous task, and onStop
     * cancels the current one.
     */
    private CacheStatusTask cacheTask;
    private int lastRotation = -1;

    /**
     * First step of the set-as-sound flow when writing system settings needs the user's grant. It
     * keeps the request in the pending pair and, once the user confirms, opens the system
     * write-settings screen. That screen returns to onActivityResult with
     * REQUEST_MANAGE_WRITE_SETTINGS, which resumes the stored request.
     */
    private void requestSettingsPermission(int soundType, int item) {
        pendingTrack = soundType;
        pendingSoundType = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent writeSettings =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app itself, not the
                            // list of all apps.
                            writeSettings.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                            startActivityForResult(writeSettings, REQUEST_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingTrack = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingTrack = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the button id. Back or
     * a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okayListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okayListener)
            .setNegativeButton(android.R.string.cancel, okayListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the PendingIntent that is handed to AudioCacheService together with a
     * download-and-play request. It starts AudioService with the PLAY action and carries the track
     * index, player type 2, the playlist id when there is a playlist, the manager's action prefix,
     * and the title when it is non-empty. A nested PendingIntent starts the playlist manager's
     * load of PLAYLIST_FILENAME.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index,
                                         String title, int requestCode)
    {
        final Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
            context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast22034_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }

        // The nested load intent takes its own code from RequestCodes.next(), so the system
        // doesn't treat it as the same PendingIntent as the outer one.
        final Intent loadIntent = Podcast22034_PlaylistManager.createLoadIntent(context,
            PLAYLIST_FILENAME);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        // The caller's requestCode keeps each play PendingIntent distinct, because the system
        // hands back an existing PendingIntent for an equal intent with the same code.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Attaches the playlist to the list. It creates the PlaylistAdapter on first use; otherwise it
     * swaps in the current playlist and, when the cache service is bound, the cache service. It
     * then restores the scroll position saved by savePlaylistState and runs any pending auto-play.
     * It does nothing while trackList is null.
     */
    private void updateAdapter() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            // The adapter gets this activity as context and as both listeners, plus the playlist,
            // the cache service (null until bound) and the row layout.
            adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
                R.layout.podcast_list_row_podcast22034);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheTracker(cacheService);
                }
            }
        }

        // listIndex is written by savePlaylistState in onPause; it is 0 when nothing has been
        // saved yet.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only once both the list and the service exist; until then autoPlayTrack
        // and playPending are kept for the service connection callback. A pending track starts
        // only when the service is stopped, or is paused on a different list. A service
        // that is playing, or paused on this same list, is left as it is. autoPlayTrack is
        // consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean sameAsAudio = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsAudio))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playPending) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean sameAsAudio = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsAudio))
                {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method leaves without touching playPending.
                return;
            }
            playPending = false;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge as
     * MAX_AGE_MILLISECS. Routine loads pass ONE_DAY, and a restored track info request passes 0.
     * The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.action.LOAD",
            null, this, Podcast22034_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Returns SEQUENTIAL, because order is assigned SEQUENTIAL before the null test. The result is
     * used for playlists built here, for playlists received from the manager, and for the shuffle
     * button.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Repeat mode applied to every playlist PlaylistManagerReceiver takes in, so each load or
     * expansion resets repeat to OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Records the first fully visible row as listIndex, along with the playlist's player state and
     * current index. It uses 0 when no row is fully visible, such as an empty list. commit writes
     * synchronously, so the values are stored before a refresh replaces the list. Nothing is saved
     * while layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // name() stores the enum constant's name, which Enum.valueOf can turn back
                        // into the constant.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns "podcast" followed by EVENT_SUFFIX, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * True when the service is bound and Playlist.isSamePlaylist says it holds this screen's list.
     * The service doesn't have to be playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds share text for one item: the title, then the non-empty album, artist and date in
     * parentheses separated by commas, then the URI, all wrapped in the listening_to string.
     * Example: title "Ep 1", album "Show", no artist and a date give "Ep 1 (Show, short date)
     * uri". With no title, only the URI is used. With neither, an empty description goes into
     * listening_to.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String date = item.pubDate;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // DateParser turns the stored date text into a Date, and
                            // formatDateTime shows it as an abbreviated date with no time.
                            Date trackDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this,
                                trackDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date trackDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this,
                                trackDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date trackDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this,
                            trackDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // title is non-empty on this path, so a single space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                description = title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets up the list and restores dialog and menu state from the bundle. It then gets the
     * playlist in one of three ways: it waits for the manager if the manager is already busy, asks
     * the manager to load when the resource arrays describe an expandable playlist, or builds the
     * playlist at once from the resource arrays. The auto-play request is read only on a fresh
     * start, so recreation doesn't restart playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers for all service broadcasts are registered on this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22034_activity_title);

        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so
        // item updates don't re-measure the list view.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // Set when a track info fetch was in progress before recreation; it makes the load below
        // pass max age 0 instead of ONE_DAY.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows again a status line saved earlier, such as an audio service error.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        // Only a fresh launch reads the extras. After recreation savedInstanceState is non-null,
        // and the launch request has already been acted on. The fromNotification value is read but
        // not kept.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can trigger auto-play from a launch; playPending always starts out
        // cleared.
        playPending = false;

        // If the playlist manager is already loading or expanding, the playlist
        // arrives later through its broadcast.
        if (!Podcast22034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast22034_track_types, R.array.Podcast22034_track_files);

            // needRefreshAction keeps the refresh item in the options menu for expandable
            // playlists.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0L : ONE_DAY);
            } else {
                // Non-expandable case: the whole list comes from the resource arrays, so it is
                // built here and shown without waiting for a broadcast.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = Podcast22034.PLAYLIST_ID;
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Podcast22034_track_files,
                    R.array.Podcast22034_track_titles, R.array.Podcast22034_track_descriptions,
                    R.array.Podcast22034_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = EPISODE_CLASS_NAME;
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // After recreation the bundle has already restored both flags, so only a fresh start
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast22034_track_types, R.array.Podcast22034_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress means a refresh is running, so the spinner is shown, or
            // deferred until the menu exists.
            if (Podcast22034_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The starting rotation is recorded; getDefaultDisplay can return null, so it is checked
        // first.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Before onCreateOptionsMenu has run,
     * refreshMenuItem is null, so the request is kept in refreshSpinning and replayed there.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem == null) {
            refreshSpinning = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner when the menu exists and always clears the deferred request, so a
     * later menu creation won't show it.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    /**
     * False for a null URI or for the URI whose Shoutcast fetch failed last. onPrepareDialog uses
     * it to skip a fetch that just failed, and showTrackInfo uses it for the analytics label.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Last step of the track info flow, reached from every fetch outcome. It clears the fetch
     * fields, then on the main thread closes the progress dialog, fills the dialog fields and
     * shows DIALOG_TRACK_INFO. Null metadata, or StreamMetadata.empty(), gives only the item's
     * title and description. Otherwise the song title goes under the item title, and stream
     * status, listener counts and bitrate fill the Shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the "getting track info" progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadataDisplay = "";
                    // This is an identity comparison: only the StreamMetadata.empty() instance
                    // counts as having no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // Example: item title "Live" with song "Tune" gives "Live", a blank line,
                        // then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + newLine + newLine + metadata.getSongTitle()
                            : item.title;
                        // A streamStatus of 0 reads as offline, and any other value as online.
                        metadataDisplay = getString(metadata.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadataDisplay;
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Marks the dialog as open. Its OK button and cancel clear the flag, and
                    // onSaveInstanceState reads it before saving the scroll offset.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEasyEventWithCategory("Podcast",
                        "Show Track Info", isNewTrackInfoHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Stores the text for state saving and shows it in track_title, finding the view on demand.
     * playTrack and onStop drop the view reference, so the view is looked up again on the next
     * call.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a track through the service. It sets the playlist's current index, hands the playlist
     * to AudioService, and sends a play intent with the track index. When the cache service has
     * saved progress for the track (0 or more), SEEK_TO is added. Nothing is sent unless the
     * adapter has an item at that index and the service is bound; the bind below only applies once
     * that holds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // This needs trackList, which onCreate sets. The item comes from the adapter, so the
        // adapter must already show this playlist.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A negative value from getProgress adds no SEEK_TO extra.
                final int seekPos = cacheService.getProgress(audioItem.uri);
                if (seekPos >= 0) {
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                }
            }
            startService(playIntent);
            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound, along with
     * the playlist's asset folder. It refuses with a toast when external storage isn't mounted,
     * there is no playlist, the index is invalid, or the track is a live stream.
     * SetRingtoneReceiver is registered for the service's result broadcasts.
     */
    private void setSoundFromItem(int trackIndex, int soundType) {
        final boolean isMounted = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
        if (!isMounted) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex)
                : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                } else {
                    final TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // PHONE_TYPE_NONE means a device without telephony. Such a device can't take a
                    // ringtone, but notification and alarm sounds are set on any device. A missing
                    // TelephonyManager counts as a phone.
                    final boolean isCellular = telephonyManager == null ||
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (isCellular || soundType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. Every caller shown passes one of the three types.
     */
    private String getSoundTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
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
     * Handles the player bar buttons. Play, pause and stop are sent to AudioService as start
     * commands and need a bound service. Previous and next go to the service only when it holds
     * this playlist. Otherwise they move this playlist's own position and redraw the rows. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    final int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", playTrack);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22034");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap in that case
                // sets ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        // The playback order on this screen is always sequential.
    }

    /**
     * Applies a repeat mode in three places: the service, the playlist, and the REPEAT_MODE entry
     * of a named shared preferences file. A non-empty message goes into one reused Toast, so quick
     * repeated taps replace the text instead of queuing toasts. A null message, as sent by the
     * options menu, shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs =
            getSharedPreferences(
                "com.mivorio.dev278432.app601131.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast22034.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created with the first message and reused by setRepeatMode afterwards.
     */
    private Toast toast = null;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is taken from the
     * live view only while the dialog shows. Otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View textView = trackInfoView.findViewById(R.id.scrollview);
            if (textView != null) {
                trackInfoScrollY = textView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no colour was found, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it fills the view from the
     * trackInfo fields, showing each section's heading, divider and text only when its text is
     * non-empty. For DIALOG_GETTING_TRACK_INFO it starts the fetch for trackInfoItem, and every
     * outcome ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView exists once onCreateDialog has built this dialog, which happens before
            // its first prepare.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting lets the text lay out before scrolling, so the offset restored
                        // from the bundle can be reached.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Items that aren't live are probed as an asset file or a stream URI. Live items
                // go through ShoutcastInfoTask, which is skipped for the URI that last failed.
                if (!item.type.isLiveStream()) {
                    trackInfoItem = item;
                    // For a non-live item the fetched metadata is not shown. Success passes empty
                    // stream metadata and failure passes null, and both give only the item's own
                    // title and description.
                    final MetadataCallback callback =
                        new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // Null metadata is handled as a failure.
                                if (metadata == null) { onFailure(null); return; }
                                showTrackInfo(item, StreamMetadata.empty());
                            }

                            // The failure path closes the progress dialog itself and then calls
                            // showTrackInfo, which posts its own close as well.
                            public void onFailure(String error) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }

                            public void onCancelled() {
                                trackInfoTask = null;
                            }
                        };
                    // Assets open from the playlist's asset folder when one is set. For example,
                    // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". An IOException still
                    // ends in the info dialog, with empty metadata.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.assetFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlTrackInfoTask streamTask = new UrlTrackInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                } else {
                    // badHtml is null when this URI failed last time; the dialog then opens at
                    // once with empty metadata.
                    String badHtml = isNewTrackInfoHtml(item.uri)
                        ? item.uri
                        : null;

                    if (badHtml != null) {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    if (metadata == null) { onFailure(null); return; }
                                    showTrackInfo(item, metadata);
                                }

                                public void onFailure(String error) {
                                    // Remembered so the next request for this stream skips the
                                    // fetch.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }

                                public void onCancelled() {
                                    trackInfoTask = null;
                                }
                            };
                        final ShoutcastInfoTask fetcher = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
            } else {
                // With no item to show, the progress dialog is closed on the next loop pass and
                // the case is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEasyEventWithCategory("Podcast",
                    "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Creates the two managed dialogs once; later shows reuse them and go through onPrepareDialog.
     * The info dialog's OK button and cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels a running fetch and removes the dialog, so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog indeterminateDialog = new ProgressDialog(this);
                indeterminateDialog.setMessage(getString(R.string.getting_track_info));
                indeterminateDialog.setIndeterminate(true);
                indeterminateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = indeterminateDialog;
            }
            break;
        }
        // Any other dialog id goes to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays with the EXPAND
     * action and to save it afterwards. The intent carries only resource ids and the file name, so
     * an empty playlist with this screen's cache key, source, modes and owner class is handed over
     * through setCurrentPlaylist first. The result arrives as PLAYLIST_EXPANDED, which hides the
     * spinner shown here.
     */
    private void refreshPlaylist() {
        final Intent loadIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast22034_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = Podcast22034.PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = EPISODE_CLASS_NAME;
        final Playlist playlist = expander.build();
        Podcast22034_PlaylistManager.setCurrentPlaylist(playlist);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22034_track_files);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22034_track_titles);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22034_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22034_track_types);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshSpinner();
    }

    /**
     * Pins the share item to the action bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set. refreshMenuItem is stored here for the spinner helpers, and a
     * spinner requested earlier through refreshSpinning appears now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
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
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass call receives the inflater and the menu after this screen
        // has adjusted it.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same contentAdLayout container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The go-to-current-track item shows only when the service holds this playlist and the
     * playlist has a current index. audioConnection and the playlist receiver invalidate the menu,
     * so this check runs again after either changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                final int current = playlist.getCurrentIndex();
                visible = isPlaying && current != -1;
            }

            gotoCurrentTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Any item that sets result to false goes to the
     * superclass, including both shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int current = playlist.getCurrentIndex();
                    if (isPlaying && current != -1) {
                        // CLEAR_TOP brings back an episode screen already in the task instead of
                        // stacking another one. The playlist instance is shared through the
                        // manager's static current playlist.
                        Intent intent = new Intent(this, Podcast22034_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast22034_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expanded list replaces this one.
                savePlaylistState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22034");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                break;
            }

            case R.id.share: {
                // The share text comes from the service's now-playing text and track URI when the
                // service has a track. Otherwise it comes from this playlist's current item, and
                // failing that it names the app.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));
                }

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // description.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle mode isn't handled here; the superclass gets the item.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                result = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            default:
                result = false;
                break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as set in
     * showContextMenu. Each known group returns true after handling, even when a guard skipped the
     * action. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int menuItemIndex = menuItem.getItemId();

        if (menuItemIndex != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // fetch for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Setting a sound needs write-settings access first and storage permission second.
                // requestSettingsPermission covers the first step through the system screen, and
                // setSoundWithPermission covers the second.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_RINGTONE, menuItemIndex);
                        } else {
                            requestSettingsPermission(PERMISSION_RINGTONE, menuItemIndex);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_NOTIFICATION, menuItemIndex);
                        } else {
                            requestSettingsPermission(PERMISSION_NOTIFICATION, menuItemIndex);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_ALARM, menuItemIndex);
                        } else {
                            requestSettingsPermission(PERMISSION_ALARM, menuItemIndex);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(menuItemIndex);
                            if (item != null) {
                                String description = buildTrackDescription(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_PLAY: {
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22034");
                    break;
                }
                // Download and play: the play intent from buildPlayIntent travels with the
                // download, either to the bound cache service or, when it isn't bound, inside a
                // DOWNLOAD intent with AUTOPLAY set. Only downloadable items that aren't live
                // streams qualify.
                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(menuItemIndex);
                        if (downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {
                            // A fresh request code per request keeps earlier pending play intents
                            // from being reused for this track.
                            final int requestCode = RequestCodes.next();
                            final PendingIntent playIntent = buildPlayIntent(this, playlist,
                                menuItemIndex, downloadItem.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri, false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22034");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same as download and play, but without an auto-play intent.
                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(menuItemIndex);
                        if (downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false);
                            } else {
                                final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent path for it.
                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case GROUP_STREAM_AND_PLAY: {
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22034");
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        final boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrack = isAudioPlaying && playlist.isCurrentIndex(menuItemIndex);
                        if (isAudioPlaying && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        final boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrack = isAudioPlaying && playlist.isCurrentIndex(menuItemIndex);
                        if (isAudioPlaying && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Rewind: for the current track of the service's list, the player seeks to 0 and
                // any saved progress is cleared. For any other track, only saved progress is
                // cleared, which needs the bound cache service. Rows are redrawn when something
                // changed.
                case GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean needPauseUpdate = false;
                        final boolean isAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrack = isAudioPlaying && playlist.isCurrentIndex(menuItemIndex);
                        if (isAudioPlaying && isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                            }
                            needPauseUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                            needPauseUpdate = true;
                        }
                        if (needPauseUpdate) {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service isn't bound.
                case GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(menuItemIndex);
                        if (downloadItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(downloadItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", downloadItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Cases 1 and 2 have no break, so they fall through to the grant check in case 3. The -1 tests
     * stop later cases from overwriting a type that is already set. Example: request code 2 skips
     * the ringtone case, sets TYPE_NOTIFICATION, skips the alarm assignment and reaches the grant
     * check. No RingtoneManager type is -1. The pending pair is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        int soundType = -1;
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                soundType = RingtoneManager.TYPE_RINGTONE;
            case PERMISSION_NOTIFICATION:
                if (soundType == -1) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                }
            case PERMISSION_ALARM:
                if (soundType == -1) {
                    soundType = RingtoneManager.TYPE_ALARM;
                }
                // grantResults is empty when the request was interrupted, so its length is checked
                // before reading the first result.
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingSoundType, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrack = -1;
        pendingSoundType = -1;
    }

    /**
     * Runs when the write-settings screen opened by requestSettingsPermission returns. If access
     * is now granted, the stored request continues to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingTrack != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingTrack, pendingSoundType);
                }
            } else {
                pendingTrack = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer
     * there is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Builds the row menu for a valid track. With the cache service bound, one of two sets is
     * offered. An item that plays without downloading (null, not downloadable, a local file or
     * already cached) gets play, pause, stop, rewind and delete, based on the playlist's stored
     * player state. An item that needs downloading gets download, download-and-play, cancel and
     * stream based on its cache state, plus pause, stop and rewind from the live service.
     */
    @Override
    public void showContextMenu(
        ContextMenu menu,
        int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            boolean itemIsPlayingThisPlaylist = false;
            boolean isCurrent = false;

            if (audioItem == null ||
                !audioItem.isDownloadable() ||
                audioItem.isLocalFile() ||
                cacheService.isCached(audioItem.uri)) {
                itemIsPlayingThisPlaylist = audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());

                isCurrent = itemIsPlayingThisPlaylist &&
                    playlist.isCurrentIndex(trackIndex);

                final AudioService.PlayerState playerState = playlist.playerState;

                // Play is offered unless this row is the current track and the playlist's state is
                // Playing.
                if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
                    menu.add(GROUP_PLAY, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playerState == AudioService.PlayerState.Playing ||
                        playerState == AudioService.PlayerState.Preparing)
                    {
                        menu.add(GROUP_PAUSE, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(GROUP_STOP, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    }
                    // For the current track, rewind depends on the player's position; for other
                    // tracks, on progress saved in the cache.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_REWIND, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                }

                if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                    menu.add(GROUP_DELETE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_delete);
                }
            } else {
                boolean canDownload;
                // No new download is offered while one is queued or running, the file is
                // downloaded, or the item is playing. Download-and-play is also hidden while the
                // item streams.
                if (downloadEnabled) {
                    canDownload = true;
                    if (cacheService != null) {
                        final CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
                        if (cacheState == CacheItem.CacheState.QUEUED ||
                            cacheState == CacheItem.CacheState.DOWNLOADING ||
                            cacheState == CacheItem.CacheState.DOWNLOADED ||
                            cacheState == CacheItem.CacheState.PLAYING)
                        {
                            canDownload = false;
                        }
                    }
                    if (canDownload) {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY,
                                trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD,
                            trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = false;
                if (cacheService != null) {
                    final CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
                    if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                        downloading = true;
                    }
                }
                if (downloading) {
                    menu.add(GROUP_CANCEL_DOWNLOAD,
                        trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the item isn't already streaming, downloading,
                // downloaded or playing.
                boolean canStream = false;
                if (cacheService != null) {
                    final CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
                    canStream = cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(GROUP_STREAM_AND_PLAY,
                        trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
                }

                itemIsPlayingThisPlaylist = audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());

                isCurrent = itemIsPlayingThisPlaylist &&
                    playlist.isCurrentIndex(trackIndex);

                // Pause and stop here follow the service's live state, not the playlist's stored
                // one.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_REWIND, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(GROUP_REWIND, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                }
            }
        }
        // Share is added whenever shareEnabled is set, even when the cache service isn't bound.
        if (shareEnabled) {
            menu.add(GROUP_SHARE, trackIndex, Menu.NONE,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens the episode screen for the tapped row after AdManager's interstitial step. The
     * manager's current playlist is set first so the episode screen reads the same instance.
     * Negative indices are ignored.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast22034_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast22034_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this,
            new StartActivityRunnable(this, intent));
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     * retainingInstance is set again by onRetainCustomNonConfigurationInstance during a
     * configuration change.
     */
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

    /**
     * Connects to the services and broadcasts for the visible lifetime, and onStop undoes each
     * step. The audio service is only bound, while the cache service is also started, so it keeps
     * running after onStop unbinds it. When the cache connection is still up, its cache files are
     * reloaded. Each receiver is created and registered only while its field is null, which onStop
     * restores.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read from PodcastPreferences on every start.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important as this
            // client while bound.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
                cacheService.setCurrent(Podcast22034.CACHE_FILENAME);
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if (cacheReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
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
            final IntentFilter filter =
                new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down what onStart set up, in an order that matters. The adapter drops its cache
     * tracker, and AudioCacheService.requestSave receives the service, before cacheService is
     * nulled. An expandable playlist is saved unless the manager is already saving or expanding. A
     * running CacheStatusTask is cancelled before the services are released.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast22034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }
        // Runs before the unbind below, while cacheService still holds the bound service.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        // View references are dropped here and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels an unfinished track info fetch and drops the service and item references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For an expandable playlist, returning to the screen repeats the manager's work. After a
     * finished expansion the list is expanded again, and a saved list is reloaded with max age
     * ONE_DAY. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshOnRestart();

            final PlaylistStatus status =
                Podcast22034_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.action.SAVE",
            null, this, Podcast22034_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Podcast22034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is delegated to the shared ParentChecker with the
        // "material" key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Ids of the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. The same values 1 to 3 are the sound kinds that
     * setSoundWithPermission switches on and that onRequestPermissionsResult maps to
     * RingtoneManager types.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups for the track list
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The group values must all differ, because onContextItemSelected dispatches on the group id
     * alone.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM_AND_PLAY = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist the manager expands. It decides how
     * onCreate obtains the list, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set from PodcastPreferences in onStart; STREAM until then.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces this
     * screen's list with repeat OFF and sequential order, is synced with the service and shown. It
     * is then handed to the service when the service had no playlist or the same one. A failed
     * load starts an expansion from the resource arrays, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one.
                boolean syncToAudio = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist newPlaylist = Podcast22034_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updateAdapter();
                    // The received list is written back through the manager after its modes have
                    // been reset.
                    savePlaylist();
                    if (syncToAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rechecks the go-to-current-track item against the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list was available, so the list is rebuilt from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncToAudio = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist newPlaylist = Podcast22034_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updateAdapter();
                    if (syncToAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a save.
            } else if ("com.mivorio.dev278432.app601131.Podcast22034.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    final PlaylistStatus event = PlaylistStatus.valueOf(status);
                    switch (event) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's position and player state over to a newly received playlist. If
         * the service holds a different list, nothing changes. If it holds the same list with
         * different contents and its own index doesn't point at its current track, that track is
         * looked up in the new list, first as an item and then by URI. Example: service index -1,
         * with the current item found at 5, makes 5 the new current index.
         */
        private void syncPlaylists(Playlist listPlaylist) {
            final AudioService audioService = Podcast22034.this.audioService;
            if (audioService != null && listPlaylist != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.prepare();
                    // Both callers pass the playlist field itself, so this compares the service's
                    // list with the new one; an equal list needs no index lookup.
                    if (!audioPlaylist.matches(playlist)) {
                        if (!audioPlaylist.isSamePlaylist(listPlaylist)) {
                            return;
                        }
                        int audioIndex = audioPlaylist.getCurrentIndex();
                        if (audioIndex == -1 ||
                            !AudioItem.areSameTrack(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                            // The service's current track isn't the one at its playlist position;
                            // look it up in the new playlist, first as an item, then by URI.
                            final AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                audioIndex = listPlaylist.indexOf(item);
                                if (audioIndex == -1) {
                                    audioIndex = listPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                audioIndex = -1;
                            }
                        }
                        // An index that isn't valid in the new list, such as -1 after both lookups
                        // fail, leaves its current index unchanged.
                        if (listPlaylist.isValidIndex(audioIndex)) {
                            listPlaylist.setCurrentIndex(audioIndex);
                        }
                    }
                    // The stored player state is what showContextMenu reads to choose play, pause
                    // and stop entries.
                    listPlaylist.playerState = audioService.getState();
                }
                // Reached when the service had no playlist, or when its list matched or was the
                // same list; the new instance becomes the service's playlist.
                audioService.setPlaylist(listPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible; nothing happens until that
     * view has been looked up.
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
     * Keeps the rows in step with the cache service. A status change redraws the list, and
     * deleting a track of this playlist shows a toast. A reload of either cache file this screen
     * uses restarts CacheStatusTask and redraws. An error with a message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            final String uri;
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    final int index = playlist != null
                        ? playlist.indexOfUri(uri)
                        : -1;
                    if (index != -1) {
                        Toast.makeText(Podcast22034.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    // Other cache file names are ignored.
                    if (filename.equals(AUDIO_CACHE_FILENAME) ||
                        filename.equals(Podcast22034.CACHE_FILENAME)) {
                        // The previous pass is cancelled before a new one starts, so at most one
                        // runs.
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheStatusTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast22034.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the player position to the seek bar and time label, then reschedules itself one
     * second later while the service is playing. It stops once the seek bar is dropped, the
     * service is null or playback ends. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next run to that view; onStop
                        // nulls the field, which ends the chain at the next run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the audio service's broadcasts while the service holds this playlist. A state
     * change redraws the rows, a position change moves the seek bar and time label, and an error
     * message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only broadcasts about this screen's playlist are of interest.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION falls back to 0 when the extra is absent.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * On connect, reconciles the two playlists. A service with no or an empty playlist receives
     * this one. A service already on the same list keeps its instance, which becomes this screen's
     * playlist so both share position and state. It then restarts CacheStatusTask and runs any
     * pending auto-play; updateAdapter does this instead when the playlist arrives after the
     * service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to this app's ServiceBinder, whose serviceReference yields the
            // service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }

                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Unlike updateAdapter, this starts the pending track regardless of what the
                // service is doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }

            // Rechecks the go-to-current-track menu item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            audioBound = false;
        }
    };

    /**
     * On connect, loads and merges the shared audio cache file and makes this screen's cache file
     * current. It attaches the service to the adapter so rows show download state, and restarts
     * CacheStatusTask. On disconnect the adapter drops the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
            cacheService.setCurrent(Podcast22034.CACHE_FILENAME);
            // Auto-play is re-enabled on the audio service only when it holds this list.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(cacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }
        }
    };

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and, when
     * the audio service is bound, with playback. Downloaded entries whose file can't be found are
     * unpinned. Entries in DOWNLOADED state are pinned when their file exists and reset to NONE
     * otherwise. With the service bound, it also starts queued downloads, marks stray PLAYING or
     * STREAMING entries STOPPED, and gives the current track STREAMING, PLAYING or PAUSED.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean changed = false;
            // Copied once so the whole pass uses one service instance, even if onStop nulls the
            // field meanwhile.
            final AudioCacheService cacheService = Podcast22034.this.cacheService;
            if (playlist != null && cacheService != null) {
                // loadCachedOnMetered holds NetworkState.isStorageAvailable(). When it is false,
                // every downloaded entry is treated as unavailable and is unpinned.
                final boolean loadCachedOnMetered = NetworkState.isStorageAvailable();
                final boolean networkOkayToDownload = NetworkState.canDownload();
                if (audioService != null) {
                    final boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentAudio = isPlayingThisPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    final int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Checked for each track, so cancel(true) from onStop or from a newer task
                        // ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            final String cacheUri = item.uri;
                            final boolean isPlaying = item.isSameTrack(currentAudio);
                            if (cacheService.contains(cacheUri)) {
                                final CacheItem cacheItem = cacheService.getItem(cacheUri);
                                if (cacheItem.downloaded) {
                                    // Unpin items whose file can't be found
                                    boolean available = loadCachedOnMetered;
                                    if (available) {
                                        available = cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!available) {
                                        cacheService.setPinned(cacheUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin downloaded items whose file exists, otherwise reset their state
                                    boolean canPin = loadCachedOnMetered;
                                    if (canPin) {
                                        canPin = cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (canPin) {
                                        cacheService.setPinned(cacheUri, true);
                                    } else {
                                        // An entry marked DOWNLOADED whose file is gone goes back
                                        // to NONE, so showContextMenu offers the download again.
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading here only when the network allows
                                // it and the item is downloadable and not live.
                                if (networkOkayToDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isPlaying)) {
                                    // A playing/streaming state left over for a track that isn't current
                                    cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This runs after the file checks, so the current track ends up with
                            // the player's state.
                            if (isPlayingThisPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run.
                    final int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            final String cacheUri = item.uri;
                            if (cacheService.contains(cacheUri)) {
                                final CacheItem cacheItem = cacheService.getItem(cacheUri);
                                if (cacheItem.downloaded) {
                                    // Unpin items whose file can't be found
                                    boolean available = loadCachedOnMetered;
                                    if (available) {
                                        available = cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!available) {
                                        cacheService.setPinned(cacheUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin downloaded items whose file exists, otherwise reset their state
                                    boolean canPin = loadCachedOnMetered;
                                    if (canPin) {
                                        canPin = cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (canPin) {
                                        cacheService.setPinned(cacheUri, true);
                                    } else {
                                        cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or a pass that changed nothing, leaves the rows as they are.
            if (!isCancelled() && changed && trackList != null) {
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One day, the max age used for routine playlist loads.
     */
    public static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * Analytics category returned by getActivityTypeForAnalytics and combined with EVENT_SUFFIX by
     * getEventName.
     */
    private static final String EVENT_CATEGORY = "Podcast";
    private static final String EVENT_SUFFIX = "_event";
    /**
     * Cache key given to every PlaylistExpander built in this class.
     */
    private static final String PLAYLIST_ID = "Podcast22034/podcast_playlist_601131_278432_22034";
    /**
     * File that the playlist manager loads and saves for this screen; it is also named in
     * buildPlayIntent's nested load intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast22034_playlist.json";
    /**
     * This screen's cache file, which the cache service makes current after merging the shared
     * AUDIO_CACHE_FILENAME.
     */
    private static final String CACHE_FILENAME = "Podcast22034_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Owner class name set on the playlists built here; it names the episode screen that rows
     * open.
     */
    private static final String EPISODE_CLASS_NAME = "com.mivorio.dev278432.app601131.Podcast22034_Episode";
}
