/*
 * Lists podcast episodes in a RecyclerView and routes play, pause, download, delete, share and
 * track-info requests to an audio playback service and an audio cache service. The playlist comes
 * either straight from four parallel string-array resources or, when those resources mark it
 * expandable, from Podcast22040_PlaylistManager. That manager loads a saved JSON copy or expands
 * the arrays, answers with local broadcasts and hands the Playlist over through a static slot.
 * onStart binds both services and registers four local-broadcast receivers, and onStop saves
 * state, unbinds and unregisters them. Context-menu entries carry the row position as item id and
 * the action as group id, so showContextMenu and onContextItemSelected must agree on those
 * numbers.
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

public class Podcast22040 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 to mean "not yet resolved". onCreate replaces it with AppUtils.getAppNameResId,
     * and the value is later passed to AppUtils.getAppName to build the fallback share text.
     */
    int toolbarColor = -1;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field again, so a non-null field means "registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver playerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance of this screen. showContextMenu offers the two
     * download entries only while it is true.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which playlist row
     * are waiting on a permission; -1 in both means nothing is pending. The pair outlives the trip
     * to the system write-settings screen, and the group value doubles as the runtime permission
     * request code, so onRequestPermissionsResult can map it back to a sound type.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionArg = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private AudioService playerService;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Re-read from PodcastPreferences on every onStart, so a preference changed on another screen
     * applies when this one becomes visible again.
     */
    private PlaybackMode preferredPlayer = PlaybackMode.STREAM;

    /**
     * One toast is reused by setRepeatMode, so tapping the repeat indicator several times in a row
     * replaces the message instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    private int savedSeekPosition = -536870913;
    private int pendingSeekPosition = -536870913;

    /**
     * cacheService is set by cacheConnection and nulled in onStop. cacheStarting marks a bind that
     * has been requested but not yet connected, so onStart does not bind twice. cacheStatusTask
     * holds only the most recently started reconciliation task.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarting;
    private LoadCacheStatusTask cacheStatusTask;

    /**
     * playerBound is set when playerConnection connects. playerStarting marks a bind in flight,
     * and both are reset in onStop after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerStarting = false;

    /**
     * Context-menu groups 1, 2 and 3 act only when the matching flag is true. canShare gates group
     * 4 and the share entry added to every row's menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
     * system re-shows managed dialogs after recreation, which is why the track-info strings are
     * saved.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Inflated when TRACK_INFO_DIALOG is created and filled in onPrepareDialog. The trackInfo*
     * strings hold what the dialog shows and go into the saved state so the same text reappears
     * after rotation, and trackInfoScrollY restores the scroll offset of the description.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfoFor until the user presses OK or cancels the dialog. When restored as
     * true, onCreate asks for a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null while GETTING_TRACK_INFO_DIALOG is in
     * progress and is saved as a parcelable, so onCreate can tell that a fetch was interrupted by
     * recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * A stream uri equal to this value makes isNewHtml false, so the Shoutcast query is skipped
     * and empty metadata is shown. It is volatile and kept across recreation through the saved
     * state.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable says whether the resource arrays need Podcast22040_PlaylistManager; it
     * controls the refresh action, the reload in onRestart and the save in onStop. reloadPending,
     * when true at the moment the player is available, plays track 0. retainingInstance is true
     * between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;
    private boolean retainingInstance;

    private boolean blinkVisible = false;

    /**
     * Each run flips the elapsed-time view between visible and invisible, so two consecutive runs
     * show and then hide it. Nothing happens before timeCurrentView has been looked up.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread as a field initializer, so runnables posted here run on the UI
     * thread. It is used to remove dialogs and show the track-info dialog from task callbacks and
     * from inside onPrepareDialog.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, or -1 for none. It is
     * consumed and reset to -1 by whichever of playerConnection or refreshList first finds the
     * player available.
     */
    private int autoPlayTrack = -1;

    @SuppressWarnings("unused")
    private int toolbarSwatch;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh action.
     * refreshSpinnerActive records a spinner request made before the item existed and is replayed
     * once the menu is built; it is also saved across recreation. refreshActionReady decides
     * whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerActive;
    private boolean refreshActionReady;

    /**
     * Looked up lazily the first time a position update needs it.
     */
    private TextView timeCurrentView;
    /**
     * The last message shown in the track title view. It is saved and restored so an error stays
     * visible after rotation.
     */
    private String statusText;

    private CacheSource cacheTracker;

    /**
     * A single static checker shared by every instance; isParentReachable delegates to it.
     */
    private static ParentChecker parentNavigator = new ParentChecker();

    /**
     * Sets up the list, restores saved state and then picks how the playlist arrives. It starts a
     * manager load, builds the playlist synchronously, or waits for a manager job that is already
     * running. The banner and the display rotation are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22040_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state held a pending track item, meaning a track-info fetch
        // was cut off by recreation.
        boolean wasShowingTrackInfo = false;

        if (toolbarColor == -1) {
            toolbarColor = AppUtils.getAppNameResId(this);
        }

        // The keys read here mirror the ones written in onSaveInstanceState. Restoring statusText
        // also reapplies it to the title view, because the new layout starts without it.
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on a fresh start. After recreation autoPlayTrack stays -1, so a
        // rotation does not start the requested track a second time.
        Intent i = getIntent();
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;

        // If the manager is idle, new work is started here. Otherwise a load or expansion begun
        // before recreation is still running, and its broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Podcast22040_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22040_track_types, R.array.Podcast22040_track_files);
            // Expandable playlists are loaded asynchronously from the saved JSON file. Setting
            // refreshActionReady keeps the refresh item when the options menu is built.
            if (playlistExpandable) {

                refreshActionReady = true;

                // Max age is one day. It is 0 when track info was showing, or being fetched, at
                // the time the state was saved.
                startPlaylistLoad((showingTrackInfo ||
                        wasShowingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {

                // For a fixed playlist, the four parallel arrays (files, titles, descriptions,
                // types) are turned into a Playlist right away. It uses the same cache key and
                // owner class as expandPlaylist, with repeat OFF and the shuffle mode from
                // getPlaybackMode, and refreshList then installs the adapter.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast22040/podcast_playlist_601131_278432_22040";
                Playlist.PlaylistExpander tracksExpander =
                        expander.addTracks(this, R.array.Podcast22040_track_files, R.array.Podcast22040_track_titles, R.array.Podcast22040_track_descriptions, R.array.Podcast22040_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getPlaybackMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22040_Episode";

                playlist = tracksExpander.build();
                refreshList();

            }

        } else {

            // Only a fresh start recomputes expandability. After recreation the value restored
            // from the bundle is kept, along with refreshActionReady.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22040_track_types, R.array.Podcast22040_track_files);
                refreshActionReady = playlistExpandable;
            }

            // The options menu does not exist yet, so showRefreshSpinner only sets
            // refreshSpinnerActive. onCreateOptionsMenu then expands the refresh action once the
            // item is found.
            if (Podcast22040_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }

        }

        // Makes the hardware volume keys control the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22040_activity_title);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key; the result decides whether
     * up-navigation to a parent screen is available.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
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

    /**
     * Runs when banner loading has been deferred, and loads the banner into the same layout used
     * in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings decides.
     * When permission was granted and a sound action is pending, the flow continues to the
     * storage-permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingPermissionGroup != -1 && pendingPermissionArg != -1) {
                    setSoundWithPermission(pendingPermissionGroup, pendingPermissionArg);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Commands go to the player as
     * startService intents built from the service's own action strings, so clicks before the
     * player service is bound are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {

                if (playerService != null) {

                    // The playlist is handed over before the play intent. The intent asks for the
                    // playlist's current index, or 0 when there is no playlist.
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22040");

                }

            } else if (id == R.id.pause) {

                if (playerService != null) {

                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);

                }

            } else if (id == R.id.stop) {

                if (playerService != null) {

                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);

                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves, and the redraw shows the newly selected
                // row.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);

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

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    // Without the service, "next" just advances the local cursor with MANUAL mode
                    // and redraws the list.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    String status = getString(R.string.audio_shuffle_is_on);

                } else {

                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    String status = getString(R.string.audio_shuffle_is_off);

                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles the mode from the playlist's current value, or from the default OFF when
                // there is none. For example, ONE_TRACK becomes ALL_TRACKS with a "repeating all
                // songs" toast, and ALL_TRACKS goes back to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        // Repeat current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // No repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * showContextMenu stores the row position as the item id and the action as the group id.
     * Groups 1-3 set sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels, 14 and
     * 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes. Any listed group returns true even
     * if a missing playlist or service meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        AudioItem selectedItem;
        String uri;
        Intent intent;

        if (position != -1) {

            int groupId = item.getGroupId();

            switch (groupId) {

                case 1:

                    // Sound actions first need permission to write system settings (granted
                    // outright before Android M). Without it the rationale dialog opens and the
                    // row is remembered so onActivityResult can continue.
                    if (canSetRingtone) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:

                    if (canSetNotification) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:

                    if (canSetAlarm) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:

                    if (canShare) {
                        intent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {

                                // Shares a label such as "title (artist, album, date) uri" wrapped
                                // in the listening_to string. The fallback uses the app name
                                // resolved from toolbarColor.
                                String title = buildTrackLabel(selectedItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                                intent = sendIntent;

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    break;

                case 6:

                    // Only stores the item and opens the progress dialog. The fetch itself starts
                    // in onPrepareDialog, which the system calls as part of showDialog.
                    if (playlist != null) {

                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11: {

                    if (playlist != null) {

                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            // Live streams and items that are not downloadable are skipped without
                            // a message. A fresh request code keeps this PendingIntent distinct
                            // from earlier ones, because a PendingIntent whose intent differs only
                            // in extras would otherwise be reused with the old track index.
                            boolean downloadable = selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
                            if (downloadable) {

                                int code = RequestCodes.next();
                                PendingIntent pending = buildPlayIntent(this, playlist, position, selectedItem.title, code);

                                if (pending != null) {

                                    if (cacheService != null) {

                                        // With the service bound the request goes straight to it.
                                        // Otherwise the same download, with AUTOPLAY true and the
                                        // PendingIntent, is sent as a DOWNLOAD start command to
                                        // the cache service.
                                        cacheService.download(selectedItem.uri, false, true, pending);

                                    } else {

                                        intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);

                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();

                                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22040");

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }
                    break;

                }

                case 12: {

                    if (playlist != null) {

                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            boolean downloadable = selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
                            if (downloadable) {

                                // Download only: no PendingIntent, and AUTOPLAY false on the
                                // fallback intent.
                                if (cacheService != null) {

                                    cacheService.download(selectedItem.uri, false);

                                } else {

                                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                    startService(intent);

                                }
                            }
                        }
                    }
                    break;

                }

                case 13:

                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no start-command fallback.
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            cacheService.cancelDownload(selectedItem.uri);

                        }
                    }
                    break;

                case 14:
                case 15:

                    // Group 14 (stream) and group 15 (play) both go through playTrack, which
                    // resumes from any saved progress.
                    playTrack(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22040");

                    break;

                case 16:

                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, so a stale menu cannot pause some other
                    // track.
                    if (playerService != null && playlist != null &&
                            playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.playerType = 2;
                        playerService.setAutoPlay(true);
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:

                    if (playerService != null && playlist != null &&
                            playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.playerType = 2;
                        playerService.setAutoPlay(true);
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:

                    // On the current track, rewinding seeks the player to 0 and also clears the
                    // cached progress. On any other row only the saved progress is reset, so its
                    // next play starts at 0. The list redraws only when one of these happened.
                    boolean updated = false;

                    if (playerService != null && playlist != null) {

                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            playerService.playerType = 2;
                            playerService.setAutoPlay(true);
                            playerService.seekTo(0);

                            if (cacheService != null) {
                                uri = playlist.getItemUri(position);
                                cacheService.setProgress(uri, 0);
                            }

                            updated = true;

                        } else if (cacheService != null) {

                            uri = playlist.getItemUri(position);
                            cacheService.setProgress(uri, 0);

                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            // Deletes through the bound service when possible, otherwise through a
                            // DELETE start command carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }

                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog. TRACK_INFO keeps its
     * inflated view in trackInfoView for onPrepareDialog. OK and cancel both clear
     * showingTrackInfo so the dialog is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {

            case TRACK_INFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView);

                builder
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
                        });

                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling aborts the running fetch. It also removes the dialog, so the next
                // request creates a fresh one. When no task is stored, the cancel only closes the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }});

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {

        // Cancels a running fetch so its callback does not later post dialog work for this
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        playerService = null;

        super.onDestroy();
    }

    /**
     * Inflates the podcast menu. The refresh item is kept only when refreshActionReady is true;
     * capturing it here lets a spinner request recorded earlier in refreshSpinnerActive take
     * effect now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (refreshActionReady) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean startWhenActionReady = refreshSpinnerActive;
            if (startWhenActionReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for items handled here. Shuffle items, unknown ids and repeat items without a
     * playlist go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();

        boolean handled = false;

        // The share text prefers the service's now-playing text plus the current track's uri. It
        // then falls back to the label of the playlist's current item, and last to "listening to
        // <app name>". For example, a now-playing text "Episode 4" with uri "e4.mp3" shares
        // listening_to("Episode 4") followed by " e4.mp3".
        if (id == R.id.share) {

            String title = "";
            if (playerService != null && playerService.hasTrack()) {
                title = playerService.getNowPlayingText();
                // The no_track placeholder is treated like an empty text, so only the uri is
                // shared.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, title);
                } else { title = ""; }
                AudioItem currentTrack = playerService.getCurrentItem();
                if (currentTrack != null) {
                    if (title.length() > 0) { title = title + " "; }
                    title = title + currentTrack.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
            }

            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            intent = sendIntent;

            startActivity(intent);
            handled = true;

        } else if (id == R.id.refresh) {

            // Saves the scroll position first so the rebuilt list returns to the same row, then
            // starts a new expansion that ends in PLAYLIST_EXPANDED.
            saveListPosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();

            Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22040");

            Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);

            handled = true;

        } else if (id == R.id.goto_current_track) {

            int index = -1;
            boolean canGotoCurrentTrack = false;

            // Opening the current episode needs the service to be playing this same playlist with
            // an index set. The playlist goes into the manager's static slot before the episode
            // screen starts.
            if (playlist != null && playerService != null) {
                canGotoCurrentTrack =
                        playlist.isSamePlaylist(playerService.getPlaylist());
                index = playlist.getCurrentIndex();
            }

            if (canGotoCurrentTrack && index != -1) {
                intent = new Intent(this, Podcast22040_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);
                Podcast22040_PlaylistManager.setLoadedPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;

        } else if (id == R.id.preferences) {

            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;

        } else if (id == R.id.stop) {

            if (playerService != null) {

                intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);

            }

            handled = true;

        } else if (id == R.id.shuffle_mode_off) {

            // The shuffle items leave handled false, so the base class receives them.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            handled = false;

        } else if (id == R.id.shuffle_mode_on) {

            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            handled = false;

        } else if (id == R.id.repeat_mode_off) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else {

            handled = false;

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Persists the scroll position and playback state on every pause, so refreshList can restore
     * the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation. That makes it
     * the place where restored track-info text is put back and where a pending fetch is restarted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG:

                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView textView = null;
                        View artistLine = null;
                        View artistHeading = null;
                        View albumLine = null;
                        View albumHeading = null;
                        View yearLine = null;
                        View yearHeading = null;
                        View shoutcastLine = null;
                        View shoutcastHeading = null;
                        View descriptionLine = null;
                        View descriptionHeading = null;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title falls back to the track_has_no_title text
                            // instead of hiding the title row.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Each optional section hides its heading, divider line and text together
                        // when the value is null or empty. Since showTrackInfoFor leaves artist,
                        // album and year empty, those three sections are hidden for dialogs it
                        // opens.
                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                            if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                            if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                        } else {
                            if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                            if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                            if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                            if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                        } else {
                            if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                            if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                            if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                            if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
                        } else {
                            if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                            if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                            if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                            if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                        } else {
                            if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                            if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                            if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Posting defers the scroll until the dialog has been laid out and
                                // the content height is known, so the restored offset is not cut
                                // back to 0.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }});
                                }
                            }
                        } else {
                            if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                            if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG: {

                // The fetch method depends on the item. Live streams query the Shoutcast status
                // unless their uri equals lastBadHtml, assets are opened from the APK, and other
                // items are read by URL. Each path ends in showTrackInfoFor.
                final AudioItem item = pendingTrackItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {

                            pendingTrackItem = item;

                            TrackInfoTask.Listener callback =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(StreamMetadata info) {
                                            showTrackInfoFor(item, info);
                                        }};

                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        } else {

                            showTrackInfoFor(item, StreamMetadata.empty());

                        }

                    } else {

                        pendingTrackItem = item;

                        MetadataCallback callback =
                                new MetadataCallback() {
                                    @Override
                                    public void onMetadata(TrackMetadata info) {
                                        showTrackInfoFor(item, StreamMetadata.empty());
                                    }};

                        // Assets are opened relative to playlist.assetFolder when it is set. For
                        // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {

                            final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            Toast.makeText(Podcast22040.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                        } else {

                            final UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        }

                    }

                } else {
                    // Reached when the dialog is re-shown with no pending item. The dialog is
                    // removed right after it appears and the case is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }

                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");

                }
                break;
            }

            default:

                break;
        }
    }

    /**
     * "Go to current track" is visible only when the service is playing this playlist and the
     * playlist has a current index. supportInvalidateOptionsMenu after connecting or loading
     * re-runs this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = null;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && playerService != null) {
                boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (matchingPlaylist && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the group id passed to requestPermissions in setSoundWithPermission:
        // 1 ringtone, 2 notification, 3 alarm. pendingPermissionArg still holds the row, and a
        // denial simply skips the call.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after any result, including codes handled by the base
        // class.
        pendingPermissionGroup = -1;
        pendingPermissionArg = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. Based on the manager's stored status, an
        // EXPANDED playlist is expanded again and a SAVED one is reloaded if its file is older
        // than a day; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Podcast22040_PlaylistManager.readStatus(this);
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

        // Set during a configuration change so the flag is true until the next onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is running. A missing key restores as null, which
        // onCreate reads as "no interrupted fetch".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // value is written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", refreshActionReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the player and starts plus binds the cache service, then registers the receivers.
     * Binding alone keeps the player alive only while bound. The cache service is also started, so
     * it keeps running after onStop unbinds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayer = PodcastPreferences.getDefaultPlayMode(this);

        // playerStarting stops a second bind when onStart runs again before the first connection
        // callback arrives.
        if (!playerBound && !playerStarting) {

            playerStarting = true;

            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);

        }

        if (!cacheBound && !cacheStarting) {

            cacheStarting = true;

            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);

        } else if (cacheBound) {

            // When the cache service is still bound, the same two steps as in cacheConnection run
            // again: merge the shared cache file, then select this screen's cache file.
            if (cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast22040_cache.dat");
            }

        }

        // All cache-service broadcasts are handled by AudioCacheServiceReceiver, which switches on
        // the action.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        cacheReceiver, cacheFilter);
            }
        }

        // Player broadcasts; AudioServiceReceiver ignores them unless the service is playing this
        // playlist.
        if (playerReceiver == null) {

            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");

            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playerReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter);
            }
        }

        // Manager broadcasts that deliver a loaded or expanded playlist, report a missing save, or
        // signal errors.
        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, playlistFilter);
            }
        }

    }

    /**
     * Tears down what onStart set up. The save request comes before cacheService is nulled, so the
     * bound instance is passed to AudioCacheService.requestSave.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the JSON file
        // do not overlap.
        if (playlistExpandable && !Podcast22040_PlaylistManager.isSavingOrExpanding(this)) { savePlaylist(); }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerStarting = false;
        }

        // Detaches the cache tracker from the adapter before the cache service reference is
        // dropped, so row binding stops querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }

        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    cacheReceiver);
            cacheReceiver = null;
        }

        if (playerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int secondarySwatch) {
        // A swatch of -1 is ignored and the previous value is kept.
        if (swatch != -1) { toolbarSwatch = swatch; }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored. The episode screen opens after any interstitial ad, CLEAR_TOP
     * reuses an existing episode screen in the task, and the playlist is handed over through the
     * manager's static slot.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent i = new Intent(this, Podcast22040_Episode.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra("TRACK_INDEX", index);
        Podcast22040_PlaylistManager.setLoadedPlaylist(playlist);

        StartActivityRunnable runnable = new StartActivityRunnable(this, i);
        AdManager.runAfterInterstitial(this, runnable);
    }

    /**
     * Builds the long-press menu for a row, using the group ids that onContextItemSelected
     * switches on. Without a bound cache service only the share entry can be added. Remote
     * downloadable items that are not cached get the download and stream set; local, cached or
     * non-downloadable items get the play set.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            boolean isCurrentTrack;
            AudioService.PlayerState playerState;
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {

                if (item != null &&
                        item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {

                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing. "Download and play" is also hidden while streaming. For example,
                    // state NONE shows both entries and state STREAMING shows only "Download".
                    if (downloadOptionsEnabled) {
                        boolean canDownload = false;
                        String downloadUri = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(downloadUri);
                            canDownload =
                                    state != CacheItem.CacheState.QUEUED &&
                                            state != CacheItem.CacheState.DOWNLOADING &&
                                            state != CacheItem.CacheState.DOWNLOADED &&
                                            state != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {

                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean showCancel = false;
                    String cancelUri = item.uri;
                    if (cacheService != null) {
                        // Cancel appears only while a download is running.
                        showCancel = cacheService.getStatus(cancelUri) == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (showCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is hidden when the item is already streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = false;
                    String streamUri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(streamUri);
                        canStream =
                                state != CacheItem.CacheState.STREAMING &&
                                        state != CacheItem.CacheState.DOWNLOADING &&
                                        state != CacheItem.CacheState.DOWNLOADED &&
                                        state != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // For the current track, live player state decides: pause while playing, stop
                    // while playing or paused, and rewind when the position is past 0. Other rows
                    // get rewind only if the cache holds saved progress above 0.
                    isCurrentTrack = playerService != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && playerService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (playerService.isPlaying() || playerService.isPaused())) {

                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (playerService != null && playerService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {

                    // This branch reads playlist.playerState, copied from the service by
                    // attachPlaylistToPlayer, instead of querying the player. Play is offered
                    // unless this row is the current one and is playing.
                    isCurrentTrack = playerService != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position);
                    playerState = playlist.playerState;

                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {

                        // Pause also appears while the player is Preparing, and stop appears in
                        // any state other than Stopped.
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (playerService != null && playerService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items whose file is in the cache.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }

                }

            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Static so it can be built without an activity instance. It creates the PLAY command for
     * AudioService with the track index, player type 2, playlist id, manager action prefix and an
     * optional title. A nested PendingIntent that reloads the JSON playlist is attached under its
     * own fresh request code, and the outer PendingIntent uses the caller's request code with no
     * flags.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22040_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }
        Intent loadIntent = Podcast22040_PlaylistManager.createLoadIntent(context, "Podcast22040_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is not older than defaultMaxAge; for
     * example DAY_IN_MILLIS allows 86,400,000 ms. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long defaultMaxAge) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.LOAD", null, this, Podcast22040_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22040_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);

        startService(intent);
    }

    /**
     * The binder is a ServiceBinder holding a reference to the service. If the service has no
     * playlist or an empty one, it gets ours. If it holds the same playlist, this screen adopts
     * the service's instance so its current index and state follow playback. A different non-empty
     * playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            isDebugEnabled();

            if (playlist != null && playerService != null) {

                Playlist currentPlaylist = playerService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                    playerService.setAutoPlay(isAudioCacheEnabled());
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    playerService.playerType = 2;
                    playerService.setAutoPlay(isAudioCacheEnabled());
                    isAudioCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                isAudioCacheEnabled();
                startCacheStatusTask();

                // A requested track wins over reloadPending. Both are cleared afterwards, so the
                // next reconnect in onStart does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }

            }

            // Re-evaluates the "go to current track" item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; playerService keeps its last reference until
            // onDestroy.
            playerBound = false;
        }
    };

    /**
     * Sets the local cursor, then finds the item through the adapter, so nothing plays before
     * refreshList has installed one. The playlist is handed to the service and a PLAY command is
     * sent. Saved progress from the cache becomes SEEK_TO when it is 0 or more, so a progress of
     * 93000 resumes at 93000.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) { item = (AudioItem) adapter.getItem(position); }

        if (item != null) {
            if (playerService != null) {

                playerService.setPlaylist(playlist);
                playerService.playerType = 2;
                playerService.setAutoPlay(true);

                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);

                if (cacheService != null) {
                    int seek = cacheService.getProgress(item.uri);
                    if (seek >= 0) {
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seek);
                    }
                }

                startService(intent);
                // Cleared so the next status update finds the title view again.
                titleView = null;

                // If playback is requested before the player is bound, the same PLAY intent is
                // also used to bind it.
                if (!playerBound) {
                    playerStarting = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }

            }

        }
    }

    /**
     * On connect, the shared cache file is merged before this screen's file is selected. The
     * adapter then gets the service as its cache tracker, and a status task reconciles entries
     * with files and player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast22040_cache.dat");
            isAudioCacheEnabled();

            // Set only when the service is playing this same playlist.
            if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
                playerService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(cacheService);
            }

            startCacheStatusTask();
        }

        // Clears the bound flag and detaches the adapter. cacheService itself keeps its reference
        // until onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            cacheTracker = null;
            isAudioCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }

        }
    };

    /**
     * Each call starts a new task; the field holds only the latest one, so onStop cancels only
     * that one.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new LoadCacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Reconciles cache entries for every playlist row with the files on storage and with what the
     * player is doing, off the main thread. It returns whether anything changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class LoadCacheStatusTask extends AsyncTask {

        public LoadCacheStatusTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... args) {

            boolean hasChanges = false;
            int count;
            // Reads the field once, so a later onStop nulling it does not affect this run.
            final AudioCacheService cacheService = Podcast22040.this.cacheService;

            if (playlist != null && cacheService != null) {

                // When storage is unavailable, every downloaded entry is treated as having no
                // local file.
                boolean allowLocal = NetworkState.isStorageAvailable();
                boolean allowDownloads = NetworkState.canDownload();

                if (playerService != null) {

                    boolean matchingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean isCurrent = false;
                    AudioItem currentTrack;
                    // For a different playlist, matchingPlaylist is already false, which keeps any
                    // row from being treated as the current track below.
                    if (matchingPlaylist) {
                        currentTrack = playerService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            isCurrent = item.isSameTrack(currentTrack);

                            if (cacheService.contains(uri)) {

                                CacheItem cacheItem = cacheService.getItem(uri);

                                // An entry flagged as downloaded whose file is missing is
                                // unpinned. An entry in state DOWNLOADED is pinned when its file
                                // exists and reset to NONE when it does not; both outcomes count
                                // as a change.
                                if (cacheItem.downloaded) {
                                    boolean hasLocalCopy = false;
                                    if (allowLocal && cacheService != null) {
                                        hasLocalCopy =
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!hasLocalCopy) {
                                        cacheService.setPinned(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalCopy = false;
                                    if (allowLocal && cacheService != null) {
                                        hasLocalCopy =
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (hasLocalCopy) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are restarted when downloading is allowed.
                                // Entries still marked playing or streaming that are not the
                                // current track of this playlist are set to STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    if (!matchingPlaylist || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }

                                }

                            }

                            // The current track's status mirrors the player even when the cache
                            // had no entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (matchingPlaylist && isCurrent) {
                                if (playerService.isPlaying()) {
                                    cacheService.setStatus(uri,
                                            playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    hasChanges = true;
                                } else if (playerService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }

                        }

                    }

                } else { /* playerService == null */

                    // Without a player only the file checks run. "continue" skips rows that need
                    // no change, such as a downloaded entry whose file exists, so hasChanges is
                    // set only when a row was actually updated.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.contains(uri)) {

                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasLocalCopy = false;
                                    if (allowLocal && cacheService != null) {
                                        hasLocalCopy =
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!hasLocalCopy) {
                                        cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean hasLocalCopy = false;
                                    if (allowLocal && cacheService != null) {
                                        hasLocalCopy =
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (hasLocalCopy) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;

                            }

                        }

                    }

                }

            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(hasChanges);
        }

        /**
         * The redraw is skipped when the task was cancelled or nothing changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean found = ((Boolean) result).booleanValue();
            if (!isCancelled() && found && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot instead of the intent; the manager
     * answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.SAVE", null, this, Podcast22040_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22040_playlist.json");

        Podcast22040_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears the fetch state at once so the cancel listener and the saved state see no fetch in
     * progress. The dialog work is posted to the main-thread handler. Artist, album and year stay
     * empty, and the description always comes from the item.
     */
    private void showTrackInfoFor(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // A null info or StreamMetadata.empty() gives a dialog with just the item title and
                    // description. Otherwise station status and listener figures are joined into
                    // trackInfoShoutcast.
                    if (info != null && info != StreamMetadata.empty()) {

                        StringBuffer sb = new StringBuffer();

                        // Uses the platform line separator, so each status fact sits on its own
                        // line in the Shoutcast section.
                        String crlf = System.getProperty("line.separator");

                        title = item.title;
                        // A non-empty song title is appended below the item title after a blank
                        // line, for example "My Station", a blank line, then "Song A".
                        if (info.getSongTitle().length() > 0) {
                            title += crlf + crlf + info.getSongTitle();
                        }

                        // Any non-zero streamStatus reads as online. The section then lists
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        sb.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = sb.toString();

                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label records whether the uri differs from lastBadHtml.
                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";

                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", label);
                }});
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, including when both are null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Writing system settings needs a runtime grant only from Android M on; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Records the pending action before the rationale appears. OK opens the system write-settings
     * screen for this package with request code 50, whose result onActivityResult handles. Cancel,
     * back or any other button clears the pending action.
     */
    private void requestWriteSettingsPermission(int groupId, int position) {
        pendingPermissionGroup = groupId;
        pendingPermissionArg = position;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the "which" argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second step of a sound action: external-storage write permission. When it is missing, the
     * rationale is shown first if the system suggests it, and either way the request uses the
     * group as its request code so onRequestPermissionsResult can finish. When granted, the group
     * maps to a RingtoneManager type, so group 2 on row 5 sets item 5 as the notification sound.
     */
    private void setSoundWithPermission(int keyCode, int position) {
        int type;

        pendingPermissionGroup = keyCode;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Podcast22040.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionGroup);
                                    break;
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionGroup = -1;
                                    pendingPermissionArg = -1;
                                }
                   });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        keyCode);
            }

        } else {

            switch (keyCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(position, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(position, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(position, type);
                    break;

                default:
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionArg = -1;

        }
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
     * Receives the manager's results. LOADED and EXPANDED both adopt the playlist from the static
     * slot, apply the default repeat and shuffle modes, hand it to the player and rebuild the
     * list. LOADED also saves it back, while EXPANDED hides the spinner even when no playlist
     * arrived. NOT_LOADED starts an expansion, and ERROR hides the spinner only for expansion
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist loadedPlaylist;
                // Decided before the field is replaced: the service gets the new playlist if it
                // had none or was playing the playlist this screen showed before.
                boolean attachPlayerService =
                    playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                loadedPlaylist = Podcast22040_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToPlayer(playlist);

                    refreshList();
                    savePlaylist();

                    if (attachPlayerService) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }

                    showsPlaylistStatus();
                    isDebugEnabled();
                    isAudioCacheEnabled();

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist loadedPlaylist;
                boolean attachPlayerService =
                    playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                loadedPlaylist = Podcast22040_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToPlayer(playlist);

                    refreshList();

                    if (attachPlayerService) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }

                    isAudioCacheEnabled();

                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();

            } else if (!"com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the player, keeping the current track when the player holds an equivalent playlist.
    private void attachPlaylistToPlayer(Playlist newPlaylist) {
        // If the service's previous playlist does not match the one this screen showed, it must be
        // the same playlist or the method returns without changes. The current index is then
        // recovered: the previous index is kept if it still points at the playing item, otherwise
        // the new playlist is searched by item and then by uri. For example, a playing item not at
        // old index 2 but found at 4 in the new list gives index 4.
        if (playerService != null && newPlaylist != null) {
            Playlist previousPlaylist = playerService.getPlaylist();
            if (previousPlaylist != null) {

                Playlist.prepare();

                if (!previousPlaylist.matches((Object) playlist)) {
                    if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = previousPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSameTrack(previousPlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the player state onto the playlist so showContextMenu can read it without
                // asking the service.
                newPlaylist.playerState = playerService.getState();

            }

            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 2;
        }
    }

    /**
     * Installs the adapter on first use and later only swaps its playlist and cache tracker. It
     * then scrolls to the row saved by saveListPosition (0 if none). When the player is bound, a
     * pending autoplay request is served here; when it is not, the request waits for
     * playerConnection.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast22040));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheTracker(cacheService);
                }
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist != null) {

            if (playerService != null) {

                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !isSamePlaylist). A paused player on this same playlist is not restarted.
                    if (playerService.isStopped() || playerService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (reloadPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (playerService.isStopped() || playerService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Neither autoPlayTrack nor reloadPending is set, so there is nothing to
                    // start.
                    return;
                }

                reloadPending = false;

            }

        }

    }

    /**
     * Ignores player broadcasts unless the service is playing this playlist. A state change
     * redraws the list, a position change updates the seek bar and elapsed time when a seek bar
     * exists, and an error message goes into the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) { timeCurrentView = (TextView) findViewById(R.id.time_current); }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    isDebugEnabled();
                }

            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if (!"com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }

        }

    }

    /**
     * Reacts to cache-service broadcasts. A status change redraws the list, and a deletion shows a
     * toast only when the uri belongs to this playlist. A load of either cache file this screen
     * uses reruns the status task, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }

            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {

                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int pos = playlist.indexOfUri(url);
                        if (pos != -1) {
                            Toast.makeText(Podcast22040.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast22040_cache.dat")) {
                        startCacheStatusTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if (!"com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast22040.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. Player
     * state and current track are stored as well when a playlist exists. The preferences are
     * private to this activity, and commit writes synchronously.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The text is stored as well as shown, so onSaveInstanceState can carry it across recreation
     * even before the title view exists.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * True only when both references exist and the service holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Needs external storage in the "mounted" state, and live streams are refused with the sound
     * type in the message. A ringtone is refused on devices whose phone type is NONE; a missing
     * TelephonyManager counts as allowed. For example, a device without telephony may set an alarm
     * sound but not a ringtone.
     */
    private void setTrackAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean safeToDownload =
                                telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ||
                                        type != RingtoneManager.TYPE_RINGTONE;
                        if (safeToDownload) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types that
     * setTrackAsSound receives.
     */
    private String getSoundTypeLabel(int type) {
        String retValue;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                retValue = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retValue = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                retValue = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retValue;
    }

    /**
     * Builds "title (artist, album, date) uri", skipping missing parts and dropping the
     * parentheses when none exist. Without a title only the uri is used, and the result is wrapped
     * in listening_to. For example, title "Ep 1" with album "Season 2" and no artist or date gives
     * listening_to("Ep 1 (Season 2) e1.mp3").
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasDate = item.pubDate != null && item.pubDate.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += item.artist;
                        if (hasAlbum) {
                            text += ", " + item.album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(item.pubDate);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += item.album;
                        if (hasDate) {
                            Date date = DateParser.parse(item.pubDate);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(item.pubDate);
                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = text + ")";
                }
                label = (title.length() > 0 ? title + " " : title) + item.uri;

            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Updates the seek bar and elapsed time from the player and reschedules itself every 1000 ms
     * through the seek bar while the player is playing. A position of -1 shows "0:00", and it
     * stops once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) { timeCurrentView = (TextView) findViewById(R.id.time_current); }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) { timeCurrentView = (TextView) findViewById(R.id.time_current); }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Lower-cases the category and appends "_event", giving "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * These four helpers return fixed answers; their callers here do not use the results.
     */
    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return true;
    }

    private static boolean showsPlaylistStatus() {
        return false;
    }

    /**
     * Every playlist delivered by the manager is set to this mode, OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Places a playlist built from the expander settings in the static slot, then asks the manager
     * to expand the resource arrays. SAVE_AFTER_EXPANDING makes the manager write the JSON file,
     * which is why PLAYLIST_EXPANDED does not save again. The spinner shows until the EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast22040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22040_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Podcast22040/podcast_playlist_601131_278432_22040";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22040_Episode";

        Podcast22040_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22040_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22040_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22040_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22040_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22040_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * With the refresh item present its action view is expanded now; without it the request is
     * stored in refreshSpinnerActive for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * shared preferences file. The reused toast shows the status only when one is given; the menu
     * items pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {

        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {

            if (status != null && status.length() > 0) {
                if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }

        }
    }

    /**
     * The local is assigned just before the null check, so the method returns SEQUENTIAL;
     * expanders and loaded playlists take their shuffle mode from this result.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (playerService != null) {
                return playerService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

}
