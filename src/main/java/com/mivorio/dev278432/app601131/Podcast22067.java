/*
 * Shows one podcast's episode list and lets the user play, pause, stop, rewind, stream, download,
 * delete and share its tracks. Playback goes through a bound AudioService, and download state
 * through a bound AudioCacheService. Both are bound in onStart and released in onStop, and four
 * local broadcast receivers are registered and unregistered at the same points. The playlist is
 * either built at once from resource arrays or requested from Podcast22067_PlaylistManager, whose
 * load, expand and save results come back as broadcasts that replace the playlist field and rebind
 * the list adapter. The playlist, audioService and audioCacheService fields are shared by the
 * menus, the receivers, the service connections and the background CacheStatusTask, so each path
 * checks them for null before use.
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

/**
 * Implements the button click listener for the transport controls in onClick, and the adapter's
 * item-click and context-menu callbacks. A tap on a row reaches onItemClick, and a long press
 * reaches showContextMenu.
 */
public class Podcast22067 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned as the activity type for analytics.
     */
    private static final String TAG = "Podcast";

    // Player type this activity hands to the audio service
    private static final int PODCAST_PLAYER_TYPE = 2;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Each group value is passed to menu.add in showContextMenu and read back with getGroupId in
     * onContextItemSelected, while the item id carries the row position. The values must stay
     * distinct from one another for the switch to pick the right action.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_REWIND_TRACK = 18;
    private static final int MENU_GROUP_DELETE_LOCAL_FILE = 19;

    /**
     * Set true when the activity hands over a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with this activity and the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track of this
     * playlist. The playlist id and title extras are added only when present. It is handed to the
     * cache service as the intent to fire once a download finishes. With flags 0, an existing
     * PendingIntent with the same request code and an equivalent intent is returned with its old
     * extras, so callers pass a fresh code from RequestCodes.next() for each track.
     */
    static PendingIntent buildPlayIntent(Context context,
                                         Playlist playlist,
                                         int trackIndex,
                                         String title,
                                         int requestCode) {
        String playAction = "com.mivorio.dev278432.app601131.audio.action.PLAY";
        Intent playIntent = new Intent(playAction, null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast22067_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }
        // Intent the audio service can use to reload this playlist
        String filename = "Podcast22067_playlist.json";
        Intent loadPlaylistIntent = Podcast22067_PlaylistManager.createLoadIntent(context, filename);
        int loadPlaylistRequestCode = RequestCodes.next();
        // The nested load intent gets its own request code, so it does not collide with the outer
        // play intent's code.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, loadPlaylistRequestCode, loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the share text for one track. The title is followed by an optional parenthesised list
     * of artist, album and formatted date, then a space and the uri, and the whole string goes
     * into the listening_to format. For example, title "Ep 1", artist "Ann", an empty album, a
     * year and uri u give "Ep 1 (Ann, <abbreviated date>) u". With no title, only the uri (or "")
     * is used. A null item yields the format with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // The bracket is opened only if at least one of artist, album or date is present,
                // so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri is always appended after the space, so the shared text points at the
                // episode even when metadata is sparse.
                title += item.uri;
                description = title;
            } else {
                // No usable title: the description falls back to the uri, or to an empty string
                // when the uri is also missing.
                description = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        // The description is always wrapped in the localised "listening to" string, so the result
        // is never empty, even for a null item.
        String text =
                getString(R.string.listening_to, description);
        return text;
    }

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy. Every
     * user must check it for null, because menus and receivers can run before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and nulled in onStop after unbinding. While it is
     * null, the download actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is true once the connection callback has run. cacheStarted is true once a bind
     * has been requested. Together they stop onStart from binding twice while a connection is
     * pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop. This pairs every registration with exactly one
     * unregistration.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Most recent cache reconciliation task. The cache connection, the audio connection and the
     * cache LOADED broadcast each assign a new one, and onStop cancels the one held here.
     */
    private CacheStatusTask cacheTask;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. It stays null until the
     * menu exists, which is why showRefreshSpinner may have to defer.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built locally. It decides whether onCreate loads from file, whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * needRefresh keeps the refresh action in the options menu. refreshSpinning records that a
     * spinner was requested before the menu item existed. Both are saved in the bundle across
     * recreation.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;

    /**
     * If the refresh item exists, its action view is expanded now and the pending flag is cleared.
     * Otherwise the flag is set so that onCreateOptionsMenu starts the spinner once the item
     * appears. For example, when this is called from onCreate before the menu is built, the flag
     * becomes true, and the later onCreateOptionsMenu call expands the view and clears the flag
     * again.
     */
    private void showRefreshSpinner() {
        boolean startSpinner = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = startSpinner;
    }

    /**
     * Collapses the action view if the item exists, and clears any deferred request so a later
     * menu rebuild does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when both describe the same playlist, so that the list and
     * the player share one object.
     */
    private Playlist playlist;
    private CacheSource cacheTracker;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass onCreate runs first, so the content view (see setContentView below)
        // exists before findViewById is used.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22067_activity_title);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks an unset accent colour, so the theme colour is read only once.
        if (accentColor == -1) {
            accentColor = AppUtils.getThemeColor(this);
        }

        boolean fetchDefaultInProgress = false;
        // These keys must match the ones written in onSaveInstanceState. A missing key returns
        // null or false, and 0 for the scroll position.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            fetchingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo parcel means a track-info fetch was in progress when the
            // activity was torn down.
            fetchDefaultInProgress = (fetchingTrackInfoItem != null) ? true : false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error text back into the track title view after recreation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch. After recreation, savedInstanceState is non-null and the
        // auto-play request is not repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation. It is only set elsewhere, and while false, bindListAdapter
        // returns before playing track 0.
        playFirstPending = false;

        // When the manager is idle, this screen decides between loading or expanding through the
        // manager and building the playlist in place. When the manager is already busy, the result
        // arrives later through PlaylistManagerReceiver.
        if (!Podcast22067_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast22067_track_types,
                    R.array.Podcast22067_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxFileAge 0 forces a fresh load when the track info dialog was showing or being
                // fetched. Otherwise a saved file up to one day old is used.
                boolean forceDownload = showingTrackInfo || fetchDefaultInProgress;
                long maxFileAge = forceDownload ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxFileAge);

            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with a fixed cache key, manual source, the current shuffle mode and
                // repeat off. It is then bound to the list immediately, without any broadcast
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast22067/podcast_playlist_601131_278432_22067";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast22067_track_files,
                        R.array.Podcast22067_track_titles,
                        R.array.Podcast22067_track_descriptions,
                        R.array.Podcast22067_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22067_Episode";
                playlist = resourceExpander.build();

                bindListAdapter();
            }
        } else {
            // The manager is busy loading or expanding. playlistExpandable is recomputed only on a
            // fresh launch, because after recreation it was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast22067_track_types,
                        R.array.Podcast22067_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress means a refresh is running, so the spinner is shown, or
            // deferred until the menu exists.
            if (Podcast22067_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an episode screen that is already on the stack instead of stacking
        // another one.
        Intent intent = new Intent(this, Podcast22067_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives only the index. The playlist itself is handed over through
        // the manager's static current-playlist slot, so this must happen before the activity
        // starts.
        Podcast22067_PlaylistManager.setCurrentPlaylist(playlist);
        // The start is deferred until AdManager has run any interstitial.
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Invalid positions get no menu entries. Without a
     * bound cache service, only the header and Share are added. Remote, downloadable, not yet
     * cached items get download and stream actions based on their cache state. Everything else
     * gets play-style actions based on the playlist's player state, plus Delete when cached.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The cache state queries below need the bound service. While it is unbound, every
            // cache and playback entry is left out.
            if (audioCacheService != null) {
                boolean cacheableRemoteFile =
                        item != null && item.isDownloadable()
                                && !item.isLocalFile() && !audioCacheService.isCached(item.uri);
                if (cacheableRemoteFile) {
                    if (offerDownloadOptions) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing.
                        boolean readyToBeDownloaded = cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;

                        // Download and play
                        if (readyToBeDownloaded) {
                            // While the item is streaming, plain Download stays available but
                            // Download and play is hidden.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK,
                                        position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // Download
                            menu.add(MENU_GROUP_DOWNLOAD_TRACK,
                                    position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        // Cancel is offered only while the state is DOWNLOADING.
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                                position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    // Stream is offered only when the item is in none of the states that already
                    // deliver or hold audio.
                    if (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(MENU_GROUP_STREAM_TRACK,
                                position, 0, R.string.audio_context_menu_stream);

                    }

                    // A row counts as the current track only if the service holds this same
                    // playlist and the playlist's current index is this row. This branch then asks
                    // the service whether it is playing or paused.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE_TRACK,
                                position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and Rewind need a playing or paused current track. Rewind also needs a
                    // position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP_TRACK,
                                position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND_TRACK,
                                    position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // For a row that is not playing, Rewind appears only when the cache
                        // service has stored progress above 0 for its uri.
                        menu.add(MENU_GROUP_REWIND_TRACK,
                                position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    // Local or cached items are judged by playlist.playerState rather than by
                    // querying the service.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is hidden only when this row is the current track and its state is
                    // Playing. In every other case, including Paused, it is offered.
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY_TRACK,
                                position, 0, R.string.audio_context_menu_play);
                    }

                    // Pause is shown when Playing or Preparing, and Stop for any state except
                    // Stopped.
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE_TRACK,
                                    position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP_TRACK,
                                    position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND_TRACK,
                                    position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND_TRACK,
                                position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose uri the cache service reports as
                    // cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE_LOCAL_FILE,
                                position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, whatever its cache or playback state.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both services' data are present and the service holds this same playlist. The
     * transport buttons and AudioServiceReceiver use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist =
            audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisPlaylist;

    }

    /**
     * Starts playback of one row. It sets the playlist cursor, hands the playlist to the service
     * with this player type and auto-play, and sends a PLAY intent with the index and any saved
     * position. It does nothing when the adapter row or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The position is used as an adapter index. The item must exist in the adapter, not only
        // in the playlist.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setAutoPlay(true);
            // The action and class come from the bound service instance, so the intent reaches
            // that same service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position);
            // Look up the last playback position for this track
            if (audioCacheService != null) {
                // Resumes where the track left off. For example, a stored progress of 95000 is
                // sent as SEEK_TO 95000. A negative value means no saved position, and no SEEK_TO
                // extra is sent.
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", savedPosition);
                }
            }
            // startService keeps the player running after this activity unbinds in onStop.
            startService(playIntent);
            // Clears the cached view reference so the next setStatusText looks the view up again.
            trackTitleView = null;
            // Binds only if not already bound. serviceStarting stops onStart from issuing a second
            // bind while this one is pending.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the playlist position. An
     * item id of -1, or an unknown group, goes to the superclass. All other cases return true,
     * even when a guard inside the case skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The position was stored as the item id by showContextMenu.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // Shares describeTrack's text as plain text. A missing playlist or row shows an
                // error toast instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case MENU_GROUP_STREAM_TRACK:
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22067");
                    break;
                case MENU_GROUP_STOP_TRACK:
                    // Stop and Pause act only on the row the service is playing from this
                    // playlist. A stale menu for another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setAutoPlay(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setAutoPlay(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND_TRACK:
                    // Rewinding the playing track seeks to 0 and clears its stored progress. Any
                    // other row only has its stored progress reset. The list is redrawn in both
                    // cases so the row's progress display updates.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = PODCAST_PLAYER_TYPE;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Without the service playing this row, only the cache service's
                            // stored progress is reset. Without a cache service, nothing changes.
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. The actual fetch starts in
                // onPrepareDialog, under GETTING_TRACK_INFO_DIALOG_ID.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            fetchingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                // Setting a system sound needs WRITE_SETTINGS first, on API 23 and later. If it is
                // missing, the user is sent through requestSettingsPermission, and
                // onActivityResult resumes the flow.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_TYPE, index);
                        } else {
                            requestSettingsPermission(RINGTONE_TYPE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_TYPE, index);
                        } else {
                            requestSettingsPermission(NOTIFICATION_TYPE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_TYPE, index);
                        } else {
                            requestSettingsPermission(ALARM_TYPE, index);
                        }
                    }
                    break;

                // Live streams and non-downloadable items are skipped. The play intent is built
                // first so the cache service can start playback once the file arrives.
                case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playFileIntent =
                                buildPlayIntent(this, playlist, index, audioItem.title, requestCode);
                            if (playFileIntent != null) {
                                // With the cache service bound, the request goes straight to it.
                                // Otherwise an intent starts the service with the uri, AUTOPLAY
                                // true and the pending play intent as extras.
                                if (audioCacheService != null) {
                                    boolean explicitRequest = false;
                                    boolean verbose = true;
                                    audioCacheService.download(audioItem.uri, explicitRequest, verbose, playFileIntent);
                                } else {
                                    String action = "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD";
                                    Intent downloadFileIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                    downloadFileIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    downloadFileIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    downloadFileIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playFileIntent);
                                    startService(downloadFileIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22067");
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Same fallback as above, but with AUTOPLAY false and no play intent, so the file
                // is only cached.
                case MENU_GROUP_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                boolean explicitRequest = false;
                                audioCacheService.download(audioItem.uri, explicitRequest);
                            } else {
                                String action = "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD";
                                Intent downloadFileIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                downloadFileIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                downloadFileIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(downloadFileIntent);
                            }
                        }
                    }
                }
                break;
                // Cancel has no intent fallback. It needs the bound cache service.
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // that starts the service. The DELETED broadcast then triggers the toast in
                // AudioCacheServiceReceiver.
                case MENU_GROUP_DELETE_LOCAL_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                String action = "com.mivorio.dev278432.app601131.AudioCache.action.DELETE";
                                Intent deleteIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            // Item id -1 is not a row of this list, so it is left to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The last status or error text. It is saved in the bundle and put back into the title view by
     * onCreate.
     */
    private String statusText;
    /**
     * Lazily looked up and reset to null by playTrack and onStop, so a stale view is not reused.
     */
    private TextView trackTitleView;

    /**
     * Remembers the message even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void setStatusText(String statusMessage) {
        statusText = statusMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusMessage);
        }
    }

    /**
     * Looks the view up once and reuses it. It does nothing if the layout has no time_current
     * view.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs only for expandable playlists. If the manager reports the playlist EXPANDED, a new
     * expansion is requested. If it reports SAVED, the saved file is loaded when it is up to a day
     * old. Any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshOnRestart();

            PlaylistStatus status = Podcast22067_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the list scroll position and player state on every pause, so bindListAdapter can
     * restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Overrides the hook without calling super, so no superclass behaviour for it runs in this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Marks that a configuration-change instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillisecs. DAY_IN_MILLIS is 86,400,000, and 0 forces a fresh load. The result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        String action = "com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.action.LOAD";
        Intent playlistIntent = new Intent(action, null, this, Podcast22067_PlaylistManager.class);
        String filename = "Podcast22067_playlist.json";
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * The intent carries only the file name. The playlist to write is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        String action = "com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.action.SAVE";
        Intent playlistIntent = new Intent(action, null, this, Podcast22067_PlaylistManager.class);
        String filename = "Podcast22067_playlist.json";
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
        Podcast22067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Requests a full expansion from the resource arrays. It publishes a playlist built with the
     * same cache key and settings as the manager's current one, then passes the four array
     * resource ids and the file name. SAVE_AFTER_EXPANDING makes the manager save the result
     * itself, which is why the EXPANDED handler does not call savePlaylist.
     */
    private void refreshPlaylist() {
        // Sync with playlist manager
        String action = "com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.action.EXPAND";
        Intent playlistIntent = new Intent(action, null,
            getApplicationContext(), Podcast22067_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Podcast22067/podcast_playlist_601131_278432_22067";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22067_Episode";
        Playlist newPlaylist = expander.build();
        // The manager reads this current playlist when it handles EXPAND, so it must be set before
        // startService.
        Podcast22067_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22067_track_files);
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22067_track_titles);
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22067_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22067_track_types);
        String filename = "Podcast22067_playlist.json";
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", filename);
        playlistIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner stays up until PLAYLIST_EXPANDED, or until an ERROR broadcast with
        // ERROR_EXPANDING, calls hideRefreshSpinner.
        showRefreshSpinner();
    }

    /**
     * Row index requested by the launching intent, or -1 for none. It is consumed once by
     * whichever of bindListAdapter or audioConnection first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready.
     */
    private boolean playFirstPending;

    /**
     * Creates the adapter on first use, or swaps the playlist and cache tracker into the existing
     * one. It then scrolls to the saved listIndex (default 0) and handles any pending auto-play.
     * It returns early if the recycler is missing.
     */
    private void bindListAdapter() {
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22067));
        } else {
            // The existing adapter is swapped rather than replaced.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheTracker(audioCacheService);
                }
            }
        }

        // listIndex is written by saveListPosition, so a refresh or reload returns to the row the
        // user last saw.
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist. autoPlayTrack is cleared either way so it fires once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play index and no play-first request, it returns here and leaves
                // the flags untouched.
                if (!playFirstPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Clears the play-first request once the service and the playlist were both available,
            // whether or not a track started.
            playFirstPending = false;
        }
    }

    /**
     * Reads the default play mode, binds AudioService (BIND_AUTO_CREATE creates it if needed),
     * then starts and binds the cache service, and registers the local receivers. onStop reverses
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarting stays true until onStop, so repeated onStart calls while the bind is
        // pending do not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(cacheIntent, cacheConnection, flags);
        } else if (cacheBound && audioCacheService != null) {
            // When still bound, the shared cache file is merged first and then this screen's cache
            // file is made current, the same order as in cacheConnection.onServiceConnected.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22067_cache.dat");
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, and only
        // while the receiver is registered between onStart and onStop.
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
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Playback broadcasts are filtered again in AudioServiceReceiver by isPlayingThisPlaylist.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Receives the results of the SetRingtoneService started by setTrackAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Carries the results of loadPlaylist, savePlaylist and refreshPlaylist back to this
        // screen.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Stores the first fully visible row, and the playlist's player state name and current index,
     * in this activity's private preferences. commit writes them synchronously before the activity
     * goes further into the background.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example an empty or unlaid list, is stored as 0 so
            // scrollToPosition gets a valid start.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences listSelections = getPreferences(MODE_PRIVATE);
            if (listSelections != null) {
                SharedPreferences.Editor editor = listSelections.edit();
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
     * Tears down in a fixed order. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the reconciliation task and unbinds the player. It detaches the
     * cache tracker from the adapter before the cache service goes away, then unregisters every
     * receiver and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast22067_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheTracker(null);
        }

        // requestSave runs before the field is nulled below, so it receives the live service
        // instance when one is bound.
        AudioCacheService.requestSave(this, audioCacheService);
        // Resetting both flags lets the next onStart bind the cache service again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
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

        // Drops cached views so callbacks after onStop do not write into them and the next start
        // looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any track-info fetch so its callback does not show a dialog on a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        fetchingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved, so onCreate can tell that a fetch was running and force a
        // fresh playlist load.
        if (fetchingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", fetchingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing. onPrepareDialog
        // restores it when it rebuilds the dialog.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The activity's view must contain R.id.recycler, because onCreate uses it without a null
     * check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar when shareMenuShown, otherwise
     * removed. Refresh is kept only when needRefresh, and then any spinner requested before the
     * menu existed is started. The superclass's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows Go to current track only when the service holds this playlist and the playlist has a
     * current index other than -1. supportInvalidateOptionsMenu after a connect or load makes this
     * run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                hasCurrentTrack = isSamePlaylist && currentTrackIndex != -1;
            }
            gotoCurrentItem.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns SEQUENTIAL, the value assigned on its first line. onCreate, refreshPlaylist, the
     * playlist receivers and the shuffle button all read the mode from here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Applies the repeat mode to the service and the playlist, and stores its name under
     * REPEAT_MODE in a named preferences file. A toast appears only for non-empty text, so the
     * menu paths, which pass null, are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This preference file name is shared, so the stored repeat mode is visible to code that
        // reads the same file.
        String key = "com.mivorio.dev278432.app601131.SoundBoardActivity";
        SharedPreferences optionSettings = getSharedPreferences(key, MODE_PRIVATE);
        if (optionSettings != null) {
            SharedPreferences.Editor pref = optionSettings.edit();
            if (pref != null) {
                pref.putString("REPEAT_MODE", repeatMode.name());
                pref.commit();
            }
        }
        if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
            // One Toast is created and reused, so quick repeated taps replace its text instead of
            // queueing several toasts.
            if (toast == null) {
                Context context = this;
                String emptyString = "";
                int length = Toast.LENGTH_SHORT;
                toast = Toast.makeText(context, emptyString, length);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Returns true unless a case hands the item to the superclass. Shuffle items and unknown ids
     * go to the superclass. Repeat items go there too when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            handled = super.onOptionsItemSelected(item);
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            handled = super.onOptionsItemSelected(item);
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            // Saves the scroll position first, so bindListAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22067");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                break;
            // Uses the same condition as onPrepareOptionsMenu. The break inside the if skips the
            // toast once the episode screen is opened.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast22067_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast22067_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Share text is built from the service's now-playing text and current item uri when it
            // has a track. Otherwise it uses describeTrack for the playlist's current row. If both
            // are empty, it falls back to the app name in the listening_to format.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The now-playing text is used only if it is non-empty and differs from the
                    // no_track placeholder. For example, "Ep 1" becomes listening_to("Ep 1"), then
                    // a space, then the item uri.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        message = nowPlayingText;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String nowPlayingText = describeTrack(playlist.getCurrentItem());
                    message = nowPlayingText;
                }
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }

        }
        return handled;
    }

    /**
     * pendingRequestCode holds the sound kind (RINGTONE_TYPE, NOTIFICATION_TYPE or ALARM_TYPE) and
     * pendingItemIndex the row. -1 in either means no request is pending. They carry the choice
     * across the permission dialog, the system settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted, the sound is set at once and the pending state cleared. Otherwise a
     * rationale dialog or a direct request is shown, using the sound kind as the request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one should be shown, for
            // example after an earlier denial.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                String[] permissions = new String[]{permission};
                                // The request code is the pending sound kind, so the permission
                                // callback can map it back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast22067.this, permissions, pendingRequestCode);
                            }
                            break;

                            // Cancel, or any button other than OK, drops the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                String[] permissionArray = new String[]{permission};
                ActivityCompat.requestPermissions(this, permissionArray, requestCode);
            }
        } else {
            // The pending index was set from the argument at the start of this method, so it
            // equals index here.
            switch (requestCode) {
                case RINGTONE_TYPE:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps the sound-kind request code to a RingtoneManager type and sets the sound only if the
     * first result is a grant. An empty grantResults means the request was interrupted, and then
     * nothing is set. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

        }
        return getString(resId);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage and a valid row, and it
     * refuses live streams. It also refuses ringtones on devices without a phone radio. Otherwise
     * SetRingtoneService is started with the item, the playlist's asset folder and the sound type,
     * and its result comes back as a broadcast.
     */
    private void setTrackAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = soundTypeName(soundType);
                        String msgText = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
                    } else {
                        // Defaults to true, so a missing TelephonyManager does not block setting a
                        // ringtone.
                        boolean useCellNetwork = true;
                        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        if (tm != null) {
                            int phoneType = tm.getPhoneType();
                            useCellNetwork = phoneType != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        // Only ringtones need a phone radio. Notification and alarm sounds are
                        // allowed when the phone type is PHONE_TYPE_NONE.
                        if (!useCellNetwork && soundType == RingtoneManager.TYPE_RINGTONE) {
                            int msgId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            } else {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(soundType);
            String warningLabel = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, warningLabel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These values serve both as the pending sound kind and as the request codes passed to
     * requestPermissions, which onRequestPermissionsResult switches on.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;

    /**
     * Feature switches read by showContextMenu and onContextItemSelected. The ringtone,
     * notification and alarm actions act only when their flag is true. Share in the list and Share
     * in the toolbar have separate switches.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time. From API 23 on, it must be checked
     * with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of setting a sound. It records the sound kind and row, then explains why
     * write-settings access is needed. OK opens the system screen for this package, and its return
     * is handled in onActivityResult.
     */
    private void requestSettingsPermission(int resultCode, int index) {
        pendingRequestCode = resultCode;
        pendingItemIndex = index;

        String message =
            getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the per-app Modify system settings screen for this package. The
                        // result comes back under PERMISSION_CODE.
                        String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(action);
                        String packageName = "com.mivorio.dev278432.app601131";
                        String uriSpec = "package:" + packageName;
                        Uri data = Uri.parse(uriSpec);
                        intent.setData(data);
                        int requestCode = PERMISSION_CODE;
                        startActivityForResult(intent, requestCode);
                    }
                    break;

                    // The negative button shares this listener and reaches this branch, which
                    // clears the pending request.
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The resultCode from the settings screen is ignored. Access is decided by calling
     * canWriteSettings again. When granted, it continues to the storage permission step with the
     * saved kind and row. When refused, it drops them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_CODE) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still sees every result, including PERMISSION_CODE.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument.
     * Dismissing the dialog runs the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        // The negative button reaches the listener's default branch, so pressing it clears the
        // pending request just as cancelling does.
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the on-screen transport and mode buttons. Play, pause and stop go to the service
     * whenever it is bound. Previous and next go to the service only when it is playing this
     * playlist, and otherwise move the playlist's own cursor. The repeat button cycles the mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent = null;
        int id = view.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22067");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing another playlist, or none, the local playlist cursor
            // moves instead and the list is redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String modeString = "";
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                modeString = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                modeString = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode. A missing playlist or mode starts the cycle from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Reused by setRepeatMode so successive repeat messages replace each other.
     */
    private Toast toast = null;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_CODE = 50;

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker navigationHelper =
        new MivorioActivity.ParentChecker();

    private int defaultMaskA = 0xDFFFFFFF;
    private int defaultMaskB = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in audioConnection.onServiceConnected, and false there on
     * disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is issued and cleared in onStop, so onStart and playTrack do
     * not bind twice while one is pending.
     */
    private boolean serviceStarting = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread. The
     * track-info callbacks use it to change dialogs from background task results.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Both the POSITION_CHANGED broadcast and updateProgressRunnable skip the update while this is
     * null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    // Whether the current time label is hidden in the blink cycle
    private boolean timeHidden = false;

    /**
     * Each run flips the time label between visible and invisible. timeHidden holds the current
     * phase.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    // Updates the seek bar and time label once a second while playing
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar unchanged, and the label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reposts itself only while the service is playing, so the updates stop
                    // once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Updated from onToolbarSwatchReady when the swatch is not -1.
     */
    private int toolbarColor;

    /**
     * -1 means unset. onCreate fills it from the theme.
     */
    int accentColor = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's cache path for it exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Brings the cache service's per-track entries in line with the files on disk and with what
     * the player is doing, then redraws the list if anything changed. doInBackground reads
     * activity fields from a background thread. onPostExecute runs on the main thread.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {

        public CacheStatusTask() {}

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean anyStateChange = false;
            // The field is copied into a local once, so a null assignment in onStop during the run
            // does not take the reference away partway through.
            final AudioCacheService audioCacheService = Podcast22067.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // stillAvailable below needs both this storage check and the file's existence.
                // onlineAvailable gates resuming queued downloads.
                boolean wifiAvailable = NetworkState.isStorageAvailable();
                boolean onlineAvailable = NetworkState.canDownload();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). The playlist checks below also require isSamePlaylist.
                    AudioItem nowPlayingItem = isSamePlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on every row, so cancelling in onStop stops it
                    // between items.
                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlayingTrack = item.isSameTrack(nowPlayingItem);
                            boolean containsTrack = audioCacheService.contains(url);
                            if (containsTrack) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or whose storage check
                                // fails, is unpinned.
                                if (cacheItem.downloaded) {
                                    boolean stillAvailable = wifiAvailable && cachedFileExists(cacheItem.fileName);
                                    if (!stillAvailable) {
                                        audioCacheService.setPinned(url, false);
                                        anyStateChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // see if the downloaded file is still around
                                    boolean stillAvailable = wifiAvailable && cachedFileExists(cacheItem.fileName);
                                    // An entry in DOWNLOADED state is pinned if its file is still
                                    // present, and otherwise reset to NONE.
                                    if (stillAvailable) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyStateChange = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when downloading is
                                // possible, and never for live streams.
                                if (onlineAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        boolean explicitRequest = false;
                                        audioCacheService.download(item.uri, explicitRequest);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is no longer the service's
                                    // current track of this playlist is set to STOPPED.
                                    if (!isSamePlaylist || !isNowPlayingTrack) {
                                        // Not the track being played any more
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        anyStateChange = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the entry is
                            // left as it is.
                            if (isSamePlaylist && isNowPlayingTrack) {
                                CacheItem.CacheState newCacheState;
                                if (audioService.isPlaying()) {
                                    newCacheState = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, newCacheState);
                                anyStateChange = true;
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the file checks run. Playback states are left
                    // untouched.
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean containsTrack = audioCacheService.contains(url);
                            if (containsTrack) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean stillAvailable = wifiAvailable && cachedFileExists(cacheItem.fileName);
                                    if (stillAvailable) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(url, false);
                                } else {
                                    // Entries that are neither downloaded nor in DOWNLOADED state
                                    // are skipped without counting as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // see if the downloaded file is still around
                                    boolean stillAvailable = wifiAvailable && cachedFileExists(cacheItem.fileName);
                                    if (stillAvailable) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyStateChange = true;
                            }
                        }
                    }
                }
            }
            // True if any entry was changed, which tells onPostExecute to redraw the list.
            return anyStateChange;
        }

        /**
         * A cancelled task does not touch the list, even if it finished its loop.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (recycler != null) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch value of -1 leaves the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int invertedColor) {
        if (newColor != -1) {
            toolbarColor = newColor;
        }
    }

    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog displays
     * them, and they are saved across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ignores every playback broadcast unless the service is playing this playlist. State changes
     * redraw the rows, position changes move the seek bar and time label, and errors go to the
     * status text.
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
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // A null error message leaves the status text unchanged.
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list. A deletion of a track in
     * this playlist shows a toast. A LOADED broadcast for either cache file starts a fresh
     * reconciliation. Errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The index found for the uri is not used further. Downloaded and already-cached
                // tracks cause no list change here.
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(url);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast22067.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file or this screen's own file triggers a reconciliation.
                // Loads of other files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                         filename.equals("Podcast22067_cache.dat"))) {
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast22067.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes the service from the binder, merges the shared cache file and then selects this
     * screen's file. It gives the cache to the list adapter and starts a reconciliation so row
     * states match the files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the running service instance, read with get().
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            String filename = "Podcast22067_cache.dat";
            audioCacheService.setCurrent(filename);
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // The adapter may not exist yet. In that case bindListAdapter passes the service to it
            // later.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheTracker(audioCacheService);
            }
            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Called when the connection to the service is lost unexpectedly, not on a normal unbind.
        // The adapter's tracker is detached so rows stop querying it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTracker = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheTracker(null);
            }
        }
    };

    /**
     * On connect, this screen and the service agree on one playlist. If the service holds the same
     * playlist, its instance replaces ours. If it holds none, it receives ours. Any pending
     * auto-play then starts, and the options menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but different is left alone, so opening
                // this screen does not take over another podcast's playback.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {

                    boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    if (isSamePlaylist) {
                        // Using the service's instance means the current index and player state
                        // shown in the list are the ones the player changes.
                        playlist = audioServicePlaylist;
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setAutoPlay(true);
                }
                // Starts a reconciliation now that playback state is available.
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Auto-play runs here only when the playlist already exists. Otherwise
                // bindListAdapter handles it once the playlist arrives. Either path clears the
                // flags so the track starts once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Rebuilds the options menu so Go to current track reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        // Only serviceBound is reset. The audioService reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Creates the managed dialogs shown through showDialog. The activity keeps each one and calls
     * onPrepareDialog every time it is shown, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // discards the dialog, so the next request builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            fetchingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progress;

            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                // Closing the dialog by OK or by cancelling clears showingTrackInfo, so
                // onSaveInstanceState stops recording its scroll position.
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return trackInfoBuilder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the track info dialog, it fills each row from the stored texts and hides each heading,
     * line and value whose text is empty. For the progress dialog, it starts the fetch that
     * matches the item's kind. The fetch result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The rows are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, shoutcast and description groups follow the same
                    // rule: all three views are visible with the text set, or all three are GONE.
                    boolean showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (showArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistValue != null) {
                            artistValue.setText(trackInfoArtist);
                            artistValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistValue != null) {
                            artistValue.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (showAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumValue != null) {
                            albumValue.setText(trackInfoAlbum);
                            albumValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumValue != null) {
                            albumValue.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean showYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (showYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearValue != null) {
                            yearValue.setText(trackInfoYear);
                            yearValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearValue != null) {
                            yearValue.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean showShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (showShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setText(trackInfoShoutcast);
                            shoutcastValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastValue != null) {
                            shoutcastValue.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean showDescription =
                        (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (showDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionValue != null) {
                            descriptionValue.setText(trackInfoDescription);
                            descriptionValue.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable, after the description
                            // has been laid out, so the saved offset can actually be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionValue != null) {
                            descriptionValue.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // The item comes from the context menu or the saved bundle. A null item dismisses the
            // dialog with an error toast and logs an analytics event.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = fetchingTrackInfoItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A live stream is queried with ShoutcastInfoTask unless its uri equals
                        // lastBadTrackInfoUrl. In that case the dialog opens at once with empty
                        // metadata.
                        boolean hasNewUrl = isNewTrackInfoUrl(item.uri);
                        if (hasNewUrl) {
                            fetchingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-stream items read metadata from a bundled asset or from the uri. The
                        // callback then opens the dialog with StreamMetadata.empty(), so it shows
                        // the item's own title and description.
                        fetchingTrackInfoItem = item;
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // A non-empty asset folder is prefixed. For example, folder
                                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                String folder = (playlist != null) ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The fetch state is cleared and the dialog is removed
                                // in a posted runnable, because this code runs inside showDialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                fetchingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            Toast.makeText(Podcast22067.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The dialog is removed in a posted runnable for the same reason as above.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Podcast22067.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadTrackInfoUrl. When that field is null,
     * any non-null uri counts as new. A null uri returns false.
     */
    private boolean isNewTrackInfoUrl(String url) {
        boolean isNew = false;
        if (url != null) {
            String oldUrl = lastBadTrackInfoUrl;
            if (!url.equals(oldUrl)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Non-null while a track-info fetch is pending. It is saved in the bundle and cleared by
     * showTrackInfo, by cancelling, by errors and in onDestroy.
     */
    AudioItem fetchingTrackInfoItem;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is closed. onCreate uses it to force a fresh
     * playlist load after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog. They must
     * differ from each other and from ids the superclass handles.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The running fetch task, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from another thread visible to the main thread without locking.
     */
    volatile String lastBadTrackInfoUrl;

    /**
     * Called from fetch callbacks. It clears the fetch state at once, then posts the dialog swap
     * to the handler's thread. The posted code replaces the progress dialog with the info dialog
     * built from the item and any stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        fetchingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // The platform line separator joins the title and the shoutcast lines.
                    String nl = System.getProperty("line.separator");
                    // Compared by reference with StreamMetadata.empty(). Only another object fills
                    // the song line and the listener block. For example, title "News" and song
                    // "Song A" give "News", a blank line, then "Song A".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + nl + nl + metadata.getSongTitle() :
                                item.title;
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so their rows are hidden. The
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the rows only while
                    // this is true.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The analytics label records whether the item's uri differs from
                    // lastBadTrackInfoUrl.
                    String label = isNewTrackInfoUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    String category = "Podcast";
                    Analytics.trackEasyEventWithCategory(category, "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Formats the lower-cased category into the "%s_event" pattern, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        String category = "Podcast";
        String lowercaseFormat = "%s_event";
        return String.format(lowercaseFormat, category.toLowerCase());
    }

    /**
     * Receives SetRingtoneService's result broadcasts. The RINGTONE_SET branch performs no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat off and the current shuffle mode, hand it to the service and rebind the
     * list. LOADED also saves it, and EXPANDED hides the spinner. NOT_LOADED falls back to a fresh
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the one this screen showed, and only then is the service given
                // the new playlist.
                boolean wasPlayingSamePlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist reaches this screen through the manager's static slot. The
                // broadcast carries no playlist.
                Playlist loadedPlaylist = Podcast22067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track and state into the new playlist before the
                    // adapter shows it, so the highlighted row stays right.
                    setCurrentPlaylistBlock(playlist);
                    bindListAdapter();
                    // Saves right after loading, so the file is rewritten with the applied repeat
                    // and shuffle settings.
                    savePlaylist();
                    if (wasPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to expansion from the resource arrays,
                // which also saves the result.
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingSamePlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast22067_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistBlock(playlist);
                    bindListAdapter();
                    if (wasPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Called whether or not a playlist was obtained, so the spinner never stays up
                // after an expansion reply.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.Podcast22067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by
                    // stopping the spinner.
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

        /**
         * Hands a new playlist to the service while keeping its place. If the service's playlist
         * does not match this screen's and is not the same playlist, nothing is handed over.
         * Otherwise the service's current track is located in the new playlist and its player
         * state copied. When the service has no playlist, the new one is handed over directly.
         */
        private void setCurrentPlaylistBlock(Playlist current) {
            if (audioService != null && current != null) {
                Playlist original = audioService.getPlaylist();
                if (original != null) {
                    Playlist.prepare();
                    // Callers set the playlist field to current just before calling, so this
                    // compares the service's playlist with the new one.
                    if (!original.matches(playlist)) {
                        if (!original.isSamePlaylist(current)) {
                            return;
                        }
                        // The old current index is kept only if it still points at the item the
                        // service is playing. For example, if index 3 no longer matches the
                        // playing item Y and Y is at 5 in the new list, the index becomes 5.
                        int trackIndex = original.getCurrentIndex();
                        if (trackIndex == -1
                                || !AudioItem.areSameTrack(original.getItem(trackIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                // The item is looked up by identity first, then by uri. A track
                                // that cannot be found leaves the new playlist's index unchanged.
                                trackIndex = current.indexOf(item);
                                if (trackIndex == -1) {
                                    String url = item.uri;
                                    trackIndex = current.indexOfUri(url);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (current.isValidIndex(trackIndex)) {
                            current.setCurrentIndex(trackIndex);
                        }
                    }
                    // Copies the service's player state, so the context menu and rows show the
                    // real state for the new playlist.
                    current.playerState = audioService.getState();
                }
                // The service always ends up holding the new playlist with this screen's player
                // type, unless the early return above was taken.
                audioService.setPlaylist(current);
                audioService.playerType = PODCAST_PLAYER_TYPE;
            }
        }
    }

    /**
     * Static switch read by showContextMenu. When it is false, Download and Download and play are
     * not offered, while Cancel and Stream still are.
     */
    private static boolean offerDownloadOptions = true;
}
