/*
 * Runs one audio list screen: it builds or loads a playlist of tracks, shows it in a RecyclerView,
 * and controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloads of remote tracks. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers, so
 * connections and receivers live between those two calls. The list comes one of two ways: onCreate
 * builds it from resource arrays, or Audio147117_PlaylistManager loads or expands it and reports
 * back by broadcast through its static shared playlist. Context menu entries set ringtones after
 * two permission steps, share, download, cancel or delete cached files, and open a track info
 * dialog fed by background metadata tasks. Shuffle and repeat choices are stored in shared
 * preferences and pushed to both the local playlist and the service's playlist.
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

public class Audio147117 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares it; only isParentReachable uses it, asking
     * about reachability under the "material" key.
     */
    private static ParentChecker helper = new ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Ids for the dialogs that showDialog creates through onCreateDialog and refreshes in
     * onPrepareDialog. DIALOG_TRACK_INFO shows the gathered details. DIALOG_TRACK_INFO_LOADING
     * shows a spinner, and its onPrepareDialog branch also starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone, notification or alarm action that was waiting for that access.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The running metadata fetch. It is kept so that cancelling the loading dialog, or onDestroy,
     * can cancel it, and result handlers set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * The trackInfo fields hold the text for the info dialog. They are filled before
     * showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog, and written to and read back from
     * the instance state bundle so a recreated activity can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Connection to AudioService. On connect it refreshes the controls, adopts the service's
     * playlist when it is the same list as the local one, or hands the local list over when the
     * service holds none, and then runs any auto-play request taken from the launching intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; audioService can end up null here,
            // and the checks below skip the playlist work in that case.
            audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());
            serviceBound = true;
            // The controls are refreshed before the lists are reconciled, so they show whatever
            // list the service already holds. A service paused on this screen's list starts the
            // blinking time text.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
                startBlink();

            // Both a local list and the service are needed. If the list has not arrived yet,
            // PlaylistManagerReceiver hands it to the service later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist currentlyLoadedPlaylist = audioService.getPlaylist();
                // A non-empty service list wins and is adopted only when isSamePlaylist matches it
                // to the local list; a different non-empty list is left alone. An empty or missing
                // service list is replaced by the local one.
                if (currentlyLoadedPlaylist != null && currentlyLoadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentlyLoadedPlaylist)) {
                        playlist = currentlyLoadedPlaylist;
                        // Each place that hands a playlist to the service or adopts its list
                        // resets playerType to 0 and turns auto-play off. Any new hand-off should
                        // keep that pairing.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is given the service's instance, so rows follow the index
                        // the service moves as it plays.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentlyLoadedPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 meaning none.
                // It and autoPlayPending are cleared after use, so a later reconnect does not
                // start the track again; autoPlayPending alone starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are set from the stored preferences rather than read from the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it loads and merges the shared audio_cache.dat
     * file, makes this screen's cache file the current one, gives the adapter the service as its
     * cache source, and starts a CacheSyncTask to reconcile item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Audio147117_cache.dat");
            // adapterRef also goes into an adapter that refreshList creates later, so the adapter
            // gets a cache source whether the list or the cache connection comes first.
            adapterRef = cacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheTracker(adapterRef);
            // The task reads this activity's fields from its background thread through its audio
            // field; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio147117.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the adapter source are cleared; cacheService keeps its last
            // value.
            Audio147117.this.cacheBound = false;
            adapterRef = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible holds the state to apply on the next tick and starts false, so the
            // first tick hides the text and the second shows it. stopBlink forces the view visible
            // but leaves blinkVisible as it was, so a later start can begin with either phase.
            if (currentTimeView != null) {
                int i;
                if (blinkVisible)
                    i = View.VISIBLE;
                else
                    i = View.INVISIBLE;
                currentTimeView.setVisibility(i);
                blinkVisible = (!blinkVisible);
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * label. It reposts itself only while isPlaying is true, so a pause or stop ends the loop, and
     * updatePlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int i = audioService.getCurrentPosition();
                // -1 is the service's answer when it has no position; the label then shows 0:00
                // instead of a formatted time.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.formatTime(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };
    /**
     * Stays -1 until onCreate resolves the app name resource; the share fallback text uses it
     * through AppUtils.getAppName.
     */
    int appNameId = -1;
    /**
     * Stream statistics for the info dialog, one line per value; set to empty for anything but a
     * live stream, which makes onPrepareDialog hide that section.
     */
    String trackInfoShoutcast;
    /**
     * Item whose details are being fetched. It is set before
     * showDialog(DIALOG_TRACK_INFO_LOADING), read by onPrepareDialog, cleared when a result
     * arrives, and saved as a parcelable so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * to replace the title, and saved with the instance state.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * The action and track waiting for a permission answer: type 1 ringtone, 2 notification, 3
     * alarm, and -1 in both fields when nothing waits. The type also serves as the runtime
     * permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown
     * instead of queueing another.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    /**
     * lightColor tints active controls and darkColor the shuffle and repeat indicators;
     * applyToolbarColor sets both from the toolbar theme or the swatch colour.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * These flags gate the matching context menu entries and their handlers, and
     * shareButtonEnabled decides whether the toolbar share action is shown; the shown code only
     * reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonEnabled = true;
    private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * metadata callbacks update dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog should be on screen. onPrepareDialog fills the dialog only when
     * it is set, the OK and cancel listeners clear it, and onCreate requests the saved list with a
     * max age of 0 while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set when a bind to AudioService is requested and cleared in onStop, so onStart does not bind
     * a second time before the connection reports back.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Cache source handed to the adapter; set while the cache service is connected and null after
     * it disconnects.
     */
    private CacheSource adapterRef;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean serviceBound = false;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when there is none; refreshList or
     * onServiceConnected plays it once both the list and the service are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the list and service are ready; onCreate sets it to false and
     * it is cleared once handled.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands state across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Scroll offset of the description area in the info dialog: 0 for newly fetched data, the
     * saved offset after recreation.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose metadata came back empty; isNewBadHtml compares against it
     * so that stream is not queried again. It is written from a task listener, hence volatile.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. The
     * list is then loaded and saved through the manager, reloaded in onRestart, and the refresh
     * action is shown.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; refreshInProgress remembers that its
     * progress view should appear once that item exists.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * Views found lazily by the setters; onStop clears trackTitleView and seekBar so they are
     * looked up again after the next start.
     */
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share sentence for an item: the title, then whichever of artist, album and year
     * are set in parentheses, then the uri for shareable items. Example: title "Song", artist "A",
     * no album, year "1999", shareable uri "u" gives "Song (A, 1999) u" inside the listening_to
     * string. A null item still returns listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                if ((item.uri != null) && (item.uri.length() > 0))
                    text = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    // Commas go only between parts that are present, so album and year alone give
                    // "(album, year)" and a year alone gives "(year)".
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear)
                                title = title + ", " + year;
                        } else {
                            if (hasYear)
                                title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // The uri is added only for shareable items, after a space.
                if (item.isShareable()) {
                    if (title.length() > 0)
                        title = title + " ";
                    text = title + item.uri;
                } else {
                    text = title;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is known. It records
     * the pending action, asks for WRITE_EXTERNAL_STORAGE when it is missing (showing a rationale
     * dialog first when the platform suggests one), and otherwise applies the sound at once. The
     * type doubles as the permission request code, so onRequestPermissionsResult can finish the
     * same action.
     */
    private void requestPermissionForSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionType, which holds
                                // the type recorded above when the dialog opened.
                                ActivityCompat.requestPermissions(Audio147117.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // OK asks the system for the permission; cancel, or any other
                                // button, drops the pending action.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }

                        , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            // Returning here keeps the pending fields set until the permission answer clears them.
            return;
        }

        // Types 1 to 3 map to the three RingtoneManager types; any other type does nothing and
        // only clears the pending fields.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager to load the saved JSON list, no older than maxAge milliseconds. The
     * outcome arrives as a PlaylistManager broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // The manager runs as a started service with a LOAD action; the file name must match the
        // one savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.action.LOAD", null, this, Audio147117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147117_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields from a live stream's metadata and shows the dialog. Task and
     * pending item are cleared first, so a later onSaveInstanceState does not save the item for
     * another fetch. The dialog work is posted to the main-thread handler, whatever thread calls
     * this.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    String track_info = "";
                    // StreamMetadata.empty() marks missing data and is compared by identity; in
                    // that case only the item title and description are shown.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        String line_sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = (item.title + line_sep + line_sep + info.getSongTitle());
                        else
                            trackInfoTitle = item.title;
                        StringBuilder detailsBuilder = new StringBuilder();
                        // A nonzero streamStatus reads as online.
                        if (info.streamStatus != 0) {
                            detailsBuilder.append(getString(R.string.metadata_status_online));
                        } else {
                            detailsBuilder.append(getString(R.string.metadata_status_offline));
                        }
                        detailsBuilder.append(line_sep);
                        // The lines, joined with the platform line separator, are: status, current
                        // and unique listeners, peak listeners, maximum listeners, bitrate.
                        detailsBuilder.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}));
                        detailsBuilder.append(line_sep);
                        detailsBuilder.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}));
                        detailsBuilder.append(line_sep);
                        detailsBuilder.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}));
                        detailsBuilder.append(line_sep);
                        detailsBuilder.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        track_info = detailsBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = track_info;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label depends on lastBadHtml, which the Shoutcast listener sets just
                    // before calling this when the metadata was empty, so a failed fetch is logged
                    // under "Invalid 7.html" and a successful one under "Valid 7.html".
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Tints the shuffle indicator, light when shuffling and dark when sequential. Sequential and
     * unknown modes reset the drawable; SHUFFLE keeps the drawable already in place.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = darkColor;
                    break;
                case SHUFFLE:
                    color = lightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the optional message. The service's
     * list is shuffled on its own only when there is no local list or hasSameOrder reports a
     * different order from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist host = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (host != null) {
            host.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist == null || !host.hasSameOrder(this.playlist)))
                host.shuffle();
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode name is the value getShuffleMode reads back with ShuffleMode.valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted
            // light and OFF dark.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.darkColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.lightColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.lightColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a repeat mode on the service through its own setter and directly on the local playlist,
     * updates the icon, stores the name under REPEAT_MODE for getRepeatMode, and shows the
     * optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissal by back or touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's list, so while another list plays this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the cached file name to a path through the cache service and checks the file
     * system. It is false without the service or with a null or empty name. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream that returned no metadata; decides
     * whether a stream's metadata is fetched again.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    /**
     * First step when the app may not write system settings. After the user confirms, it opens the
     * system screen for this package. The answer comes back to onActivityResult under
     * REQUEST_CODE_SETTINGS, which continues with requestPermissionForSet if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }

                , new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping its playback position. Callers assign
     * the new list to this.playlist first, so the matches check compares the service list with the
     * new list itself. A service list that matches it is replaced as it is. A different list is
     * replaced only if isSamePlaylist says it is the same playlist, after its current track is
     * carried over. Any other list is kept, and the method returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when the new list's item there is
                    // the one the service reports as current. Otherwise the current item is looked up in the
                    // new list, first as an item and then by uri. An index of -1 at the end leaves
                    // the new list's position unchanged.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's player state, so rows and
                // savePlaylistState report what the player is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are dropped; the shared toast is created on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A colour of -1 means none was given: lightColor then comes from the
     * toolbar theme's text colour, or keeps its value if the activity has no toolbar theme.
     * darkColor is derived from lightColor by getInactiveColor, or equals it without a toolbar
     * theme. Play, pause, previous, next, title and times take the light tint; shuffle and repeat
     * take the dark one.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
                this.lightColor = color;
            }
        } else {
            this.lightColor = color;
        }
        this.darkColor = this.lightColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.darkColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), this.lightColor);
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.lightColor);
        TextView currTime = (TextView) findViewById(R.id.time_current);
        if (currTime != null)
            currTime.setTextColor(this.lightColor);
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.lightColor);
    }

    /**
     * ringtoneType must be one of the three RingtoneManager types, since getRingtoneTypeName throws
     * for anything else. Checks run in this order: storage mounted, playlist present, index valid,
     * not a live stream, and a phone radio for ringtones only. The playlist folder goes along with
     * the item.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex))
                    audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item, its asset folder and the
                        // type; it reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the total time view on first use, and again after onStop cleared the cached views.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Makes index current in the local list; then, if the adapter has an item there and the
     * service is known, it hands the list over and sends a play intent with TRACK_INDEX.
     * startService keeps playback running after unbinding. When not bound, the same intent is used
     * to bind, and onServiceConnected refreshes the controls; when bound, they are refreshed at
     * once.
     */
    private void playTrack(int index) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        AudioItem audioItem = null;

        // The item comes from the adapter, whose list may be the service's instance after
        // onServiceConnected adopted it.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name for the ringtone error toasts; any type other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * statusText is stored even when the view cannot be found, so later no_track comparisons and
     * instance saving still see the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A playlist holding only cache
     * key, modes, source and owner class goes into the manager's static shared slot first, the
     * intent carries the array ids, and the manager saves after expanding. The outcome comes back
     * as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the progress started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147117_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147117/playlist_601131_278432_147117";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio147117_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147117_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147117_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147117_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147117_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147117_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the list in, restores the saved
     * scroll position, then handles a pending auto-play. A requested track starts only when the
     * service is stopped, or paused on a different list, so a track already paused on this list is
     * not restarted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, adapterRef, R.layout.audio_list_row_audio147117));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaylistState; getPreferences gives this activity's own
        // file, separate from the getPrefs file.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int scrollpos = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollpos);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean miniSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!miniSame)))
                    playTrack(autoPlayTrack);
                // The request is consumed even when the service state kept it from starting.
                autoPlayTrack = -1;
            } else {
                // With no request of either kind pending there is nothing to do, and
                // autoPlayPending is left as it is.
                if (!autoPlayPending)
                    return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preference file for the playback modes, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name decides the mode, OFF when nothing is stored; the local list and the service
     * are asked only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, SEQUENTIAL when absent, and the local list or
     * service only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when no row is fully visible), plus the
     * local list's player state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int startPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPos == RecyclerView.NO_POSITION)
                startPos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startPos);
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
     * True when the service's list and the local list are the same playlist per isSamePlaylist,
     * whether or not anything is playing. Controls, seeking and player broadcasts act only when it
     * holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean contains = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (this.playlist.isSamePlaylist(serviceList))
                contains = true;
        }
        return contains;
    }

    /**
     * Below API 23 (M) there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Without a TelephonyManager the device is taken to have phone service; PHONE_TYPE_NONE means
     * no phone radio, which hides and blocks the ringtone action.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            return true;
    }

    /**
     * Expands the refresh item's action view as the progress indicator.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        // Without the menu item yet, start the progress once the action is ready
        this.refreshInProgress = (this.refreshMenuItem == null);
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes bar and time label.
     */
    private void resetProgress() {
        if (this.seekBar == null)
            this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the progress view and drops a pending request to show it.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshInProgress = false;
    }

    /**
     * Refreshes the controls from the service. When the service holds this screen's list, it
     * enables seeking, sets the bar range to the duration, updates title, position and total time,
     * starts the one-second poll if playing, installs the seek listener and shows play or pause.
     * Otherwise it resets to a disabled player titled no_track and redraws the rows.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the cached seek bar.
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null)
            if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached or it still shows
                    // no_track, so an error or broadcast title already on screen stays.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int position = this.audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0 and 0:00; the same holds
                    // for the duration below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    else
                        setTotalTimeText("0:00");
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the progress set by polling and broadcasts arrives
                        // with fromUser false. The label follows the thumb even when the service
                        // holds another list and no seek is sent.
                        if ((fromUser) && (audioService != null)) {
                            if ((isPlayingCurrentPlaylist()))
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // All rows redraw so they drop any playback state they showed.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * The playlist travels through the manager's static shared slot, not the intent; the manager
     * writes it to the JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.action.SAVE",
                null,
                this, Audio147117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
                "Audio147117_playlist.json");
        Audio147117_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlink() {
        if (this.blinkHelper != null)
            this.blinkHelper.start();
    }

    /**
     * The blinker is stopped only when the time view exists, because the view must be made visible
     * again afterwards.
     */
    private void stopBlink() {
        if ((this.blinkHelper != null) && (this.currentTimeView != null)) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that track and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147117");
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the track index, which onContextItemSelected decodes: 6 info, 11 download and
     * play, 12 download, 13 cancel download, 19 delete, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid index adds nothing.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                // A remote file's download items follow its cache state: cancel while it is
                // queued or downloading, delete once cached, else download (and play).
                if ((this.cacheService != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    CacheItem.CacheState state = this.cacheService.getStatus(audioItem.uri);
                    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (this.cacheService.isCached(audioItem.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                // A missing item still gets the sound and share entries under a generic title;
                // their handlers report the missing item.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only with a phone radio, the same check setRingtone makes.
            if (this.ringtoneEnabled && hasPhoneService())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147117_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return helper.isReachable(this, "material");
    }

    /**
     * After the write-settings screen, a granted access resumes the pending action through
     * requestPermissionForSet; otherwise the pending action is dropped. The settings case has no
     * break, so every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                if (canWriteSettings()) {
                    // Both fields must be set; -1 in either means the action was already dropped.
                    if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1))
                        requestPermissionForSet(this.pendingPermissionType, this.pendingPermissionTrack);
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Handles the player buttons. Play hands the local list to the service and starts the list's
     * current index, or index 0 without a list. Previous and next go to the service only when it
     * holds this list; otherwise they move the local selection without playing. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        int i = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", i);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Audio", "Play", "Audio147117");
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
                case R.id.prev:
                    // isPlayingCurrentPlaylist is true only with a service present, so
                    // audioService is non-null below.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // The mode to switch from is read from the stored preference, not the list.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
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
                default:
                    break;
            }
    }

    /**
     * Decodes a context menu choice: the item id is the track index and the group id the action.
     * An index of -1 goes to the superclass. Group 6 opens the info dialog; groups 1 to 3 set
     * sounds; 4 shares; 11 to 13 and 19 work the cache; 14 to 18 play, pause, stop or restart a
     * track; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // Sounds need write-settings access first and storage permission
                            // second; each step may wait on a dialog and resume from a callback,
                            // and the choice counts as handled meanwhile.
                            if (canWriteSettings())
                                requestPermissionForSet(1, itemIndex);
                            else {
                                requestWriteSettingsPermission(1, itemIndex);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings())
                                requestPermissionForSet(2, itemIndex);
                            else {
                                requestWriteSettingsPermission(2, itemIndex);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings())
                                requestPermissionForSet(3, itemIndex);
                            else {
                                requestWriteSettingsPermission(3, itemIndex);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    // The item's own share text is used, not the player's
                                    // now-playing text.
                                    String message = buildNowPlayingText(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, appNameId));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        // Download the track, then start playing it
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {

                                // PendingIntent.getService treats intents that differ only in
                                // their extras as the same one, and with flags 0 it hands back an
                                // existing match that still carries the old extras. A fresh
                                // request code from RequestCodes for each download keeps every
                                // track index, playlist id and title apart. The nested load intent
                                // below gets its own id for the same reason.
                                int requestId = RequestCodes.next();

                                // The PLAY intent names the list by id and manager prefix and
                                // carries a PendingIntent that reloads the saved JSON list, so the
                                // service can find the list and play the track after the download
                                // without this activity.
                                Playlist playlistRef = this.playlist;
                                String itemTitle = audioItem.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", itemIndex);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                                if (playlistRef != null)
                                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlistRef.id);
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147117_PlaylistManager.getActionPrefix());
                                if ((itemTitle != null) && (!itemTitle.isEmpty()))
                                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", itemTitle);
                                Intent managerIntent = Audio147117_PlaylistManager.buildLoadIntent(this, "Audio147117_playlist.json");
                                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent starts the service with the same uri and
                                    // auto-play PendingIntent.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147117");
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // Items that cannot be downloaded, or are live streams, are consumed
                        // without any action.
                        return true;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                // Same two paths as download-and-play, without a PendingIntent and
                                // with AUTOPLAY false.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        if ((this.playlist != null) && (this.cacheService != null)) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15:
                        playTrack(itemIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Audio", "Play", "Audio147117");
                        return true;
                    case 16:
                        // Pause and stop (group 17) act only on the track the service is on in
                        // this list; for any other track the choice is consumed with no effect.
                        if ((this.audioService != null) && (this.playlist != null) &&
                                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 17:
                        if ((this.audioService != null) && (this.playlist != null) &&
                                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 18:
                        // Restart from the beginning: for the track the service is on, the player
                        // seeks to 0 and the saved cache progress is cleared; for any other track
                        // only the saved progress is cleared, which needs the cache service.
                        if ((this.audioService != null) && (this.playlist != null)) {
                            boolean needRefresh = false;
                            if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                                this.audioService.playerType = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null)
                                    this.cacheService.setProgress(this.playlist.getItemUri(itemIndex), 0);
                                needRefresh = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(itemIndex), 0);
                                needRefresh = true;
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    case 19:
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the uri starts it.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCache(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores dialog and title state,
     * reads the auto-play extra, and gets the list in one of two ways: expandable lists are loaded
     * through the manager unless it is already expanding, and plain lists are built from the
     * resource arrays at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147117_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // A fixed size lets the RecyclerView skip relayout of itself when its contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1)
            this.appNameId = AppUtils.getAppNameResId(this);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A saved pending item means a fetch was running; gettingTrackInfo makes the playlist
            // load below ask for max age 0.
            if (this.pendingItem != null)
                gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; consumed by refreshList or onServiceConnected.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is already expanding, its PLAYLIST_EXPANDED broadcast will deliver the
        // list, so no new request starts; a fresh start recomputes the expandable flags, and a
        // save still running shows the refresh progress.
        if (!Audio147117_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio147117_track_types, R.array.Audio147117_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Max age is in milliseconds, one day. Zero is
                // passed while the track info dialog is showing or being fetched.
                if ((this.showingTrackInfo) || (gettingTrackInfo))
                    maxAge = 0L;
                else
                    maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio147117/playlist_601131_278432_147117";
                // Built synchronously from the four resource arrays, so refreshList can show it at
                // once; the service receives it when it connects.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio147117_track_files, R.array.Audio147117_track_titles, R.array.Audio147117_track_descriptions, R.array.Audio147117_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null)
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio147117_track_types, R.array.Audio147117_track_files));

            if (Audio147117_PlaylistManager.isBusySaving(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // -1 makes applyToolbarColor take tints from the theme until onToolbarSwatchReady supplies
        // colours.
        applyToolbarColor(-1);
    }

    /**
     * Builds each dialog the first time its id is shown; onPrepareDialog fills it on every
     * showDialog. The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog so the
                        // next request builds a new one; this happens only while a task is known.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share action is always shown on the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareButtonEnabled) {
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
        // The refresh item is kept only for expandable lists; a progress request that came before
        // the menu existed is carried out now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
                showRefreshProgress();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled; onSaveInstanceState has already run by now, so clearing
        // pendingItem does not affect saved state.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text: with a loaded track, the service's now-playing text plus the current
            // item's uri when shareable; otherwise the local list's current item through
            // buildNowPlayingText; if still empty, listening_to with the app name.
            case R.id.share: {
                String text = "";
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track text is left out so the message is not built around it.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }

                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameId)});
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a loaded list; without one handled stays false and the
                // superclass gets the item.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatOff, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatOne, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatAll, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first; when the expanded list arrives, refreshList
                // scrolls back to listIndex.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147117");
                Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
                handled = true;
                break;
            // Shuffle choices leave handled false, so the superclass also receives them and its
            // answer is returned.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;
            }
            case R.id.goto_current_track:
                // This choice only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and list state on every pause, so refreshList can restore them.
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and each optional section, hiding heading, divider and
     * text when the value is empty, and restores the description scroll. For the loading dialog,
     * starts the fetch that fits pendingItem: live streams with ShoutcastInfoTask unless that
     * stream failed last time, assets with AssetTrackInfoTask, and any other item by uri with
     * UrlTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // When the dialog is not meant to show, its views keep their previous contents.
            if (!this.showingTrackInfo)
                return;
            if (this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        titleView.setText(this.trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                TextView text;

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }

            }
        } else {
            if (id == DIALOG_TRACK_INFO_LOADING) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    // Remember a stream whose 7.html could not be read
                                    if ((info == null) || (info == StreamMetadata.empty()))
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // A stream that returned no metadata last time is shown at once with
                            // empty metadata and no new request.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback tagListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata tags) {
                                // Task and pending item are cleared as the result arrives; the
                                // dialog work goes through the main-thread handler.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                                            // A non-empty tag title wins, otherwise the item
                                            // title; missing tags leave artist, album and year
                                            // empty.
                                            trackInfoTitle = ((tags != null) && (tags.title.length() > 0)) ? tags.title : item.title;
                                            trackInfoArtist = (tags != null) ? tags.artist : "";
                                            trackInfoAlbum = (tags != null) ? tags.album : "";
                                            trackInfoYear = (tags != null) ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };
                        // Asset paths get the list's asset folder in front when it is set, e.g.
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                            this.infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = (this.playlist != null) ? this.playlist.assetFolder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null)
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }

                        } else {
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(tagListener);
                            this.infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item the spinner is removed, an error toast shown and the failure
                    // logged.
                    if (this.handler != null)
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADING);
                                Toast.makeText(Audio147117.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the stored modes each time the menu opens;
     * any mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedShuffle = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffle != null)
                    checkedShuffle.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOff = repeatMenu.findItem(menuId);
                if (repeatOff != null)
                    repeatOff.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types from requestPermissionForSet; a grant applies the
     * matching sound to the pending track. The pending fields are cleared afterwards, on denial
     * and on grant alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists the manager's stored status decides the reload: EXPANDED starts a new
     * expansion and SAVED loads the file if it is at most a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Audio147117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the item being fetched, the failed stream uri, dialog state and text, the description
     * scroll offset (only while the dialog shows), refresh flags and title; onCreate reads the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View finalSclv = this.trackInfoView.findViewById(R.id.scrollview);
                if (finalSclv != null) {
                    // The offset is read from the live view so the restored dialog scrolls back to
                    // it.
                    this.trackInfoScrollY = finalSclv.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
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
     * Binds AudioService with a START intent, registers receivers for player, ringtone, playlist
     * manager and cache broadcasts, starts and binds the cache service, then refreshes the
     * controls. Each step is guarded by its flag or a null receiver field, so a second start
     * without a stop does not repeat it; onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!this.serviceBound) && (!this.bindPending)) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            // Binding creates the service if needed; onServiceConnected reconciles lists once it
            // is up.
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null)
                this.broadcastManager.registerReceiver(this.serviceReceiver, serviceFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
        }
        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        // Runs before the connections report back, with audioService still holding its earlier
        // value since onStop does not clear it; onServiceConnected refreshes the controls again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is still loading it, cancels the cache sync,
     * unbinds both services and unregisters all four receivers that onStart set up, drops cached
     * views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio147117_PlaylistManager.isBusyLoading(this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            // bindPending is cleared with serviceBound so the next onStart binds again.
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour; the text colour is passed on either way, and -1 there
        // makes applyToolbarColor use the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Updates the controls from player broadcasts and ignores every broadcast while the service
     * holds a different list. STATE_CHANGED sets buttons, blinking and progress per state and
     * redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows its message as the title; TRACK_CHANGED does nothing.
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
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing already shows pause and zeroes the position, so the controls
                    // change before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time; Playing stops it.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    // An empty text becomes no_track; a stopped player keeps its title blank, as
                    // in the Stopped case, unless the title shows no_track.
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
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

    /**
     * Handles the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the shared
     * playlist, apply the stored modes, sync it into the service and refresh the list. LOADED also
     * saves it and refreshes the controls, and EXPANDED hides the refresh progress.
     * PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old local list before it is replaced: the service is given
                // the new list only when it is known and either holds no list or holds the same
                // playlist.
                if ((audioService == null)
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Audio147117.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio147117.this.getShuffleMode();

                Playlist sharedPlaylist = Audio147117_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // this.playlist is assigned before syncServicePlaylist, which compares the
                    // service list with it.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this list starts the blinking time, as on connect.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlayerState.Paused))
                        startBlink();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list loaded, the list is rebuilt from the resource arrays.
                Audio147117.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Audio147117.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio147117.this.getShuffleMode();

                Playlist sharedPlaylist = Audio147117_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio147117.this.playlist = sharedPlaylist;
                    Audio147117.this.playlist.repeatMode = repeatMode;
                    Audio147117.this.playlist.shuffleMode = shuffleMode;
                    Audio147117.this.syncServicePlaylist(Audio147117.this.playlist);
                    Audio147117.this.refreshList();
                    Audio147117.this.updateShuffleIcon(getShuffleMode());
                    Audio147117.this.updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        Audio147117.this.audioService.setPlaylist(Audio147117.this.playlist);
                        Audio147117.this.audioService.playerType = 0;
                    }
                }
                // The progress hides even when the shared slot came back empty.
                Audio147117.this.hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts read STATUS: ERROR_EXPANDING hides the refresh progress and
            // the other statuses leave the screen unchanged. PLAYLIST_SAVED needs nothing.
            if (!"com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app601131.Audio147117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String rawStatus = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    switch (PlaylistStatus.valueOf(rawStatus)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio147117.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads and writes; set before execute.
         */
        Audio147117 audio;

        /**
         * Walks every item of the activity's list on a background thread until cancelled. A
         * downloaded entry is unpinned when storage is unusable or its file is gone. A DOWNLOADED
         * state is pinned when the file exists and reset to NONE when not. Queued items start when
         * downloads are allowed, stale PLAYING or STREAMING marks become STOPPED, and the
         * service's current item is marked PLAYING, STREAMING or PAUSED. Returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && audio.cacheService != null) {
                boolean canUseCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.canDownload();
                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudio = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentAudio);
                            if (audio.cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (!(canUseCache && audio.cachedFileExists(cacheItem.fileName))) {
                                        audio.cacheService.setPinned(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && audio.cachedFileExists(cacheItem.fileName))
                                        audio.cacheService.setPinned(itemUri, true);
                                    else
                                        audio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // state comes from the CacheItem read before the updates above, so
                                // a reset to NONE just made here does not affect this check.
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        audio.cacheService.download(audioItem.uri, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audio.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playingState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming())
                                        playingState = CacheItem.CacheState.STREAMING;
                                    else
                                        playingState = CacheItem.CacheState.PLAYING;
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current item's state unchanged and does not count as a
                                    // change.
                                    if (!audio.audioService.isPaused())
                                        continue;
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                audio.cacheService.setStatus(itemUri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run: pinned entries whose file is
                    // usable are skipped, and only DOWNLOADED entries are otherwise touched.
                    int itemCount = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audio.cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (canUseCache && audio.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    audio.cacheService.setPinned(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (canUseCache && audio.cachedFileExists(cacheItem.fileName))
                                        audio.cacheService.setPinned(itemUri, true);
                                    else
                                        audio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed.booleanValue()) && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR; it reads the action and makes no change to the screen
     * for either.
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
}
