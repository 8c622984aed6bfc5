/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService tracks downloaded files and
 * saved progress. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded and expanded by the Podcast22043_PlaylistManager service, which hands the
 * result over through a static slot and announces it with local broadcasts. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes each step; both
 * connection callbacks restart CacheSyncTask, which matches cache states against files on disk and
 * the player's state. Per-track actions come from a context menu whose group id names the action
 * and whose item id carries the track index. Setting a ringtone passes through a write-settings
 * step and a storage-permission step, with the request code and track index carried between them
 * in two pending fields.
 */
package com.mivorio.dev278432.app601131;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity passes itself three times to the PlaylistAdapter constructor and handles the player
 * buttons through onClick. It also receives the adapter's item clicks (onItemClick) and
 * context-menu requests (showContextMenu).
 */
public class Podcast22043 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Permission request codes. onRequestPermissionsResult and requestStoragePermissionThenSet map
     * each one to a RingtoneManager type, and pendingRequestCode holds one of them while a request
     * is under way.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Context-menu group ids. showContextMenu stores the chosen action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group, so each value
     * must differ from the others.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int STREAM_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_FOR_TRACK_INFO_INTENT = 50;
    /**
     * Ids for the managed dialogs built by onCreateDialog. They are a separate id space from the
     * permission request codes, so sharing a value with NOTIFICATION_REQUEST_CODE causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Static, so every instance shares it; when false, showContextMenu leaves out the download
     * entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * -1 in both fields means no request is pending. pendingPermissionType holds the context-menu
     * track index, not a permission, and both fields are reset after every result, denial or
     * cancel.
     */
    private int pendingRequestCode=-1, pendingPermissionType=-1;
    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * audioServiceBinding is set before bindService so a second onStart cannot bind again while
     * the first connection is still pending. onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * cacheStarted marks that the cache service was started and a bind requested; cacheBound turns
     * true once the connection arrives. onStop clears both so the next onStart starts it again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Only one sync runs at a time: each place that starts a new task first cancels the previous
     * one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * needRefresh decides whether the refresh menu item is kept. refreshInProgress records a
     * refresh that started before the menu existed, so onCreateOptionsMenu can show its progress
     * later. Both survive recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it then
     * also controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and playlist are both ready, and then
     * the flag is cleared.
     */
    private boolean resumePending;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. Whichever of
     * updateListAdapter and onServiceConnected runs first with everything ready consumes it once.
     */
    private int autoPlayTrack = -1;
    private CacheSource cacheLoadSource;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. It is then passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int swatchIndex = -1;
    private int toolbarColor;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The text shown by the track-info dialog. These fields are written to the saved state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. While it is non-null it is saved as a parcelable, so
     * a recreated activity can restart the fetch when the progress dialog is shown again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A URL known to give no stream info. isNotLastBadUrl compares against it, and it survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open. Both of the dialog's close paths clear it, so a
     * dialog the user dismissed is not rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Every reader checks this for null, and onStop sets it back to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private Toast toast = null;
    private int foregroundColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * Feature switches for the context menu: the three sound-setting entries are off and sharing
     * is on. The toolbar share action has its own switch.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by blinkTask on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread.
     * showTrackInfo uses it to move dialog work off the fetch task's callback.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time text.
    private Blinker blinkTask = new Blinker( new Runnable()
    {
        // Each run applies the current flag and then flips it. Successive runs therefore alternate
        // between visible and invisible, starting with invisible because the flag starts false.
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    // Updates the seek bar and time text once a second while playing.
    private Runnable updateSeekBarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // getCurrentPosition returns -1 when there is no position; the text then shows
                    // "0:00" instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.formatTime( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    // The runnable posts itself again only while audio is playing. Once playback
                    // pauses or stops the updates end, and something must post it again to resume
                    // them.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( this, 1000L );
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        // The list of activity class names is taken from a string-array resource rather than from
        // code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Podcast22043_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The result comes from the shared static checker, which is asked with the key "material".
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The saved-state keys read below must match those written in onSaveInstanceState exactly.
        // A mismatch silently loses the value, because getString returns null and getBoolean
        // returns false for a missing key.
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast22043_activity_title );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // row changes here come through notifyDataSetChanged.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // A new instance always starts at -1, so this lookup runs on every create.
        if ( swatchIndex == -1 )
            swatchIndex = AppUtils.getAppNameResId( this );

        boolean gettingTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // True if the dialog was open or a fetch was under way. The playlist load below then
            // passes a cache age of 0 instead of one day.
            gettingTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // Puts the last error or status text back into the track title view.
            if ( statusText != null )
                setStatusText( statusText );
            // refreshInProgress is restored so onCreateOptionsMenu can show the progress state
            // again once the menu exists.
            refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            boolean fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // onCreate clears resume, so only auto-play can start a track from this start-up path.
        resumePending = false;
        // If the manager is already loading or expanding, no second request is made; the running
        // one reports through PlaylistManagerReceiver.
        if ( !Podcast22043_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Podcast22043_track_types, R.array.Podcast22043_track_files );
            if ( playlistExpandable )
            {
                // An expandable playlist gets the refresh menu item, and its content arrives
                // through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                needRefresh = true;
                // A cached playlist may be up to one day old.
                // While track info is showing or being fetched, 0 is passed instead.
                loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0 );
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. The cache key and owner class match those used by
                // refreshPlaylist, so both paths describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.cacheKey = "Podcast22043/podcast_playlist_601131_278432_22043";
                expander = expander.addTracks( this, R.array.Podcast22043_track_files, R.array.Podcast22043_track_titles,
                                          R.array.Podcast22043_track_descriptions, R.array.Podcast22043_track_types );
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22043_Episode";
                playlist = expander.build();
                updateListAdapter();
            }
        }
        else
        {
            // While the manager is busy, the two flags are worked out again only on a fresh start;
            // after recreation the saved values from the branch above stand.
            if ( savedInstanceState == null )
            {
                needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast22043_track_types, R.array.Podcast22043_track_files );
            }
            // If an expansion is already running, its progress is shown; showRefreshAction defers
            // this until the menu exists.
            if ( Podcast22043_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, layout );

        // The window manager's default display gives the rotation at create time.
        WindowManager windowManager = (WindowManager)getSystemService( WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();
    }

    /**
     * The services are read when the task is constructed on the UI thread, so onStop setting the
     * activity's fields to null does not affect a running sync. The playlist, by contrast, is read
     * live from the activity. doInBackground reports whether any cache entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        private final AudioCacheService audioCacheService = Podcast22043.this.audioCacheService;
        private final AudioService audioService = Podcast22043.this.audioService;

        @Override
        protected Boolean doInBackground( Void... params )
        {
            boolean playlistChanged = false;

            if ( playlist != null && audioCacheService != null )
            {
                // online is taken from storage availability. When it is false, every file check
                // below counts as missing.
                boolean online = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.canDownload();
                if ( audioService != null )
                {
                    // isPlaying only means the service holds this same playlist, whatever its play
                    // state. For any other playlist the current item is AudioItem.empty(), which
                    // is expected to match no track.
                    boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also stops when the task is cancelled, which happens whenever a
                    // newer sync starts or the activity stops.
                    for ( int n=0; n<count && !isCancelled(); n++ )
                    {
                        AudioItem item = playlist.getItem( n );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack( currentItem );
                            // Tracks not yet known to the cache skip the file checks but still
                            // reach the play-state mirroring below.
                            if ( audioCacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = audioCacheService.getItem( uri );
                                // Two separate markers are checked. A downloaded entry is only
                                // unpinned when its file is gone. An entry in DOWNLOADED state is
                                // pinned when the file exists and reset to NONE otherwise, and it
                                // reports a change in both cases. For example, a DOWNLOADED entry
                                // whose file is present is pinned and triggers a redraw.
                                if ( cacheItem.downloaded )
                                {
                                    // Unpin the item unless its cached file is still present.
                                    boolean fileExists = online && isCachedFilePresent( cacheItem.fileName );
                                    if ( !fileExists )
                                    {
                                        audioCacheService.setPinned( uri, false );
                                        playlistChanged = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // Keep a downloaded item whose cached file is still present, otherwise reset it.
                                    boolean fileExists = online && isCachedFilePresent( cacheItem.fileName );
                                    if ( fileExists )
                                    {
                                        audioCacheService.setPinned( uri, true );
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    playlistChanged = true;
                                }

                                // A QUEUED entry starts downloading here only when
                                // NetworkState.canDownload allows it.
                                CacheItem.CacheState state = cacheItem.state;
                                if ( autoDownload && state == CacheItem.CacheState.QUEUED )
                                {
                                    // Live streams and tracks that are not downloadable are never
                                    // queued for download by this sync.
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                        audioCacheService.download( item.uri, false );
                                }
                                else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                {
                                    // Items marked as playing that aren't the current track are reset.
                                    if ( !isPlaying || !isCurrentItem )
                                    {
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // This runs for the current track even when the cache has no entry for
                            // it. The entry's status follows the player: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused, and unchanged otherwise.
                            if ( isPlaying && isCurrentItem )
                            {
                                if ( audioService.isPlaying() )
                                {
                                    if ( audioService.isStreaming() )
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                    else
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                    playlistChanged = true;
                                }
                                else if ( audioService.isPaused() )
                                {
                                    audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound, only the file checks are made; play states are
                    // left alone.
                    int count = playlist.size();
                    for ( int n=0; n<count && !isCancelled(); n++ )
                    {
                        AudioItem item = playlist.getItem( n );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( audioCacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = audioCacheService.getItem( uri );
                                if ( cacheItem.downloaded )
                                {
                                    // Unpin the item unless its cached file is still present.
                                    boolean fileExists = online && isCachedFilePresent( cacheItem.fileName );
                                    if ( !fileExists )
                                    {
                                        audioCacheService.setPinned( uri, false );
                                        playlistChanged = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // Keep a downloaded item whose cached file is still present, otherwise reset it.
                                    boolean fileExists = online && isCachedFilePresent( cacheItem.fileName );
                                    if ( fileExists )
                                    {
                                        audioCacheService.setPinned( uri, true );
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if ( playlist != null )
                {
                    if ( audioCacheService != null )
                    {

                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected void onPostExecute( Boolean playlistChanged )
        {
            // A cancelled task skips the redraw because the task that replaced it will do its own.
            if ( !isCancelled() && playlistChanged )
            {
                if ( recyclerView != null )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled and removed otherwise.
     * The refresh item is kept only for an expandable playlist, and refreshMenuItem keeps a handle
     * to it for showRefreshAction and hideRefreshAction; removing it sets that handle to null.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate( R.menu.podcast_list_options_menu, menu );
        if ( shareActionEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );
        if ( needRefresh )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A refresh that began before the menu existed gets its progress shown now.
            if ( refreshInProgress )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // The superclass receives the inflater, the menu and true.
        return super.onCreateOptionsMenu( mi, menu, true );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // The item is shown only when the service holds this playlist and the playlist has a
        // current index; onServiceConnected invalidates the menu so this is checked again.
        MenuItem gotoItem = menu.findItem( R.id.goto_current_track );
        if ( gotoItem != null )
        {
            boolean visible = false;
            if ( playlist != null && audioService != null )
            {
                boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                int index = playlist.getCurrentIndex();
                if ( isPlaying && index != -1 )
                    visible = true;
            }
            gotoItem.setVisible( visible );
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Both dialogs are managed dialogs, built once per id and reused until removeDialog is
        // called. This is why the progress dialog is removed after each fetch: the next showDialog
        // then builds a new one.
        switch ( id )
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both the OK button and cancelling clear the flag, so
                                // onSaveInstanceState stops saving the dialog as open.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
            }
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops a running fetch and forgets the pending track, so the
                        // saved state will not restart it. With no task running, the dialog just
                        // closes.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( PROGRESS_DIALOG );
                        }
                    }
                } );
                return progressDialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // This is called before every showing. The TRACK_INFO branch copies the saved fields into
        // the views, and the PROGRESS branch starts the fetch for pendingTrackItem.
        super.onPrepareDialog( id, dialog );
        if ( id == TRACK_INFO_DIALOG )
        {
            // The fields are applied only while the dialog is marked as open; the fields
            // themselves were filled by setTrackInfo.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                // Each optional section below follows the same rule: its heading, divider and text
                // are shown when the value is non-empty and set to GONE otherwise. setTrackInfo
                // always sets artist, album and year to empty, so those three sections are hidden
                // after a fetch.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == PROGRESS_DIALOG )
        {
            // The item is read from the field; if it is null, the block after this branch closes
            // the dialog and logs an analytics event.
            final AudioItem audioItem = pendingTrackItem;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    // A live stream is queried for stream info unless its URL equals lastBadHtml;
                    // in that case the dialog falls straight back to empty metadata.
                    if ( isNotLastBadUrl( audioItem.uri ) )
                    {
                        // The item is kept pending while the task runs, so onSaveInstanceState can
                        // save it and a recreated activity can restart the fetch.
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo( StreamMetadata metadata )
                            {
                                showTrackInfo( audioItem, metadata );
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[] { audioItem.uri } );
                        return;
                    }
                    showTrackInfo( audioItem, StreamMetadata.empty() );
                    return;
                }

                pendingTrackItem = audioItem;
                // For non-live tracks the callback ignores the metadata it receives, and the
                // dialog shows the track's own title and description with the stream section
                // hidden.
                MetadataCallback listener = new MetadataCallback()
                {
                    @Override
                    public void onMetadata( TrackMetadata metadata )
                    {
                        showTrackInfo( audioItem, StreamMetadata.empty() );
                    }
                };
                // Assets are opened through the AssetManager, and the playlist's asset folder is
                // put in front when it is set. For example, folder "audio" and uri "ep1.mp3" give
                // the path "audio/ep1.mp3".
                if ( audioItem.isAsset() )
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
                    trackInfoTask = task;
                    try
                    {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.assetFolder : null;
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + url : url;
                        task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        return;
                    }
                    catch ( IOException e )
                    {
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor. The fetch state is then cleared and the dialog shows the
                        // track without extra info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if ( handler != null )
                        {
                            // The dialog removal and the info dialog are posted, so they run after
                            // onPrepareDialog has returned.
                            handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog( PROGRESS_DIALOG );
                                    showTrackInfo( audioItem, StreamMetadata.empty() );
                                }
                            } );
                        }
                        return;
                    }
                }
                UrlTrackInfoTask task = new UrlTrackInfoTask( listener );
                trackInfoTask = task;
                task.execute( new String[] { audioItem.uri } );
                return;
            }

            // Reached only when no track was pending. The progress dialog is removed on the next
            // loop turn and the case is logged to analytics.
            if ( handler != null )
            {
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( PROGRESS_DIALOG );
                    }
                } );
            }
            Analytics.trackEasyEventWithCategory( "Podcast", "Show Track Info", "Error (AudioItem null)" );
        }
    }

    private void showTrackInfo( final AudioItem audioItem, final StreamMetadata metadata )
    {
        // Both fields are cleared first, so a save from now on no longer restarts the fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            // Task callbacks may arrive off the main thread, so the dialog swap is posted to the
            // handler, which runs on the main thread.
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( PROGRESS_DIALOG );
                    setTrackInfo( audioItem, metadata );
                    // A fresh dialog starts scrolled to the top; only a recreated one restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );
                    // The analytics label records whether the URL matched lastBadHtml when the
                    // dialog opened.
                    Analytics.trackEasyEventWithCategory( "Podcast", "Show Track Info", isNotLastBadUrl( audioItem.uri ) ? "Valid 7.html" : "Invalid 7.html" );
                }
            } );
        }
    }

    private void setTrackInfo( AudioItem audioItem, StreamMetadata metadata )
    {
        String shoutcastInfo;
        // The metadata is compared by identity with StreamMetadata.empty(), so only that exact
        // instance counts as "no metadata".
        if ( metadata != null && metadata != StreamMetadata.empty() )
        {
            String newline = System.getProperty( "line.separator" );
            // A non-empty song title is added after a blank line: the title "Episode 5" with the
            // song "Intro" becomes "Episode 5", an empty line, then "Intro".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
            // The stream section has five lines: online or offline from streamStatus (any non-zero
            // value counts as online), current and unique listeners, peak, maximum and bitrate.
            // Each comes from a formatted string resource.
            shoutcastInfo = getString( metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline
                    + getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + newline
                    + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newline
                    + getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newline
                    + getString( R.string.metadata_bitrate, metadata.bitrate );
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are set to empty, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNotLastBadUrl( String url )
    {
        // Null URLs count as bad. While lastBadHtml is null, any non-null URL passes.
        return url != null && !url.equals( lastBadHtml );
    }

    @Override
    public void onDelayedAdLoad()
    {
        // When a delayed ad load is signalled, the banner is loaded again into the same container
        // as in onCreate.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, layout );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Items not handled here are passed to the superclass. The repeat items handled below
        // count as handled only when a playlist exists.
        boolean handled = false;
        switch ( item.getItemId() )
        {
            case R.id.preferences:
                Intent intent = new Intent( this, PodcastPreferences.class );
                startActivity( intent );
                handled = true;
                break;
            case R.id.share:
                // Share the track loaded in the player, else the playlist's current track, else the app name.
                String shareTitle = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    // The now-playing text is used only when it is non-empty and is not the
                    // no_track placeholder; the track URI then follows after a space. For example,
                    // "Show" and "a.mp3" give listening_to("Show") followed by " a.mp3".
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        shareTitle = getString( R.string.listening_to, title );
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null )
                    {
                        if ( shareTitle.length() > 0 )
                            shareTitle += " ";
                        shareTitle += audioItem.uri;
                    }
                }
                else if ( playlist != null )
                {
                    // With no loaded track in the service, the playlist's current item is
                    // described by buildTrackLabel.
                    int index = playlist.getCurrentIndex();
                    if ( index != -1 )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareTitle = buildTrackLabel( audioItem );
                    }
                }
                // If nothing else produced text, the app name from AppUtils is used.
                if ( shareTitle.length() == 0 )
                    shareTitle = getString( R.string.listening_to, AppUtils.getAppName( this, swatchIndex ) );

                // The text is sent to any app that accepts ACTION_SEND with plain text.
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );

                String sendTitle = shareTitle;
                shareIntent.putExtra( Intent.EXTRA_TEXT, sendTitle );
                startActivity( shareIntent );
                handled = true;
                break;
            case R.id.goto_current_track:
                // The episode screen opens only when the service holds this playlist and a current
                // index exists. The playlist is handed over through the manager's static slot
                // before the activity starts; otherwise a toast explains that there is no current
                // track.
                if ( playlist != null && audioService != null )
                {
                    boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int index = playlist.getCurrentIndex();
                    if ( isPlaying && index != -1 )
                    {
                        Intent i = new Intent( this, Podcast22043_Episode.class );
                        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        i.putExtra( "TRACK_INDEX", index );
                        Podcast22043_PlaylistManager.setCurrentPlaylist( playlist );
                        startActivity( i );
                        handled = true;
                        break;
                    }
                }
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    // No message is passed, so repeat changes from the menu are not confirmed by a
                    // toast.
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can scroll back to it
                // when the refreshed playlist arrives.
                savePlaylistPosition();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory( "Podcast", "Refresh", "Podcast22043" );
                Analytics.trackEasyEventWithCategory( "Podcast", "Refresh", null );
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null )
                {
                    // Stopping goes through an intent to the service rather than a direct call,
                    // using the action string the service supplies.
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                handled = true;
                break;
        }

        if ( !handled )
        {
            if ( super.onOptionsItemSelected( item ) )
                handled = true;
        }

        return handled;
    }

    private void savePlaylistPosition()
    {
        if ( layoutManager != null )
        {
            // The first fully visible row is stored; NO_POSITION, when no row is fully visible, is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == RecyclerView.NO_POSITION )
                position = 0;
            SharedPreferences sp = getPreferences( MODE_PRIVATE );
            if ( sp != null )
            {
                SharedPreferences.Editor editor = sp.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", position );
                    if ( playlist != null )
                    {
                        // The player state name and current index are stored beside the scroll
                        // row; commit writes them synchronously before onPause continues.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        // The mode is applied to the service and the playlist, then stored under REPEAT_MODE in
        // the preferences file named after SoundBoardActivity.
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );
        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        SharedPreferences sp = getSharedPreferences( "com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE );
        if ( sp != null )
        {
            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        // Only calls with a message show feedback; menu calls pass null.
        if ( message == null || message.length() <= 0 )
            return;

        // One Toast is reused, so quick repeated taps replace the text instead of queueing several
        // toasts.
        if ( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if ( toast != null )
        {
            toast.setText( message );
            toast.show();
        }
    }

    private Playlist.ShuffleMode getPlayMode()
    {
        // Gives the shuffle mode handed to playlists built by onCreate and refreshPlaylist and set
        // on loaded playlists by PlaylistManagerReceiver.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                return playlist.shuffleMode;
            if ( audioService != null )
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Each of the three request codes maps to its sound type, and pendingPermissionType
        // carries the track index. The sound is set only when the first result is a grant.
        switch ( requestCode )
        {
            case RINGTONE_REQUEST_CODE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingPermissionType, RingtoneManager.TYPE_RINGTONE );
                break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION );
                break;
            }
            case ALARM_REQUEST_CODE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtone( pendingPermissionType, RingtoneManager.TYPE_ALARM );
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }
        // Pending state is cleared after every result, including denials and codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the track index from showContextMenu; -1 means the item does not belong
        // to this menu, and it goes to the superclass.
        int menuItemIndex = item.getItemId();
        String errorMessage = null;
        if ( menuItemIndex == -1 )
            return super.onContextItemSelected( item );

        int groupId = item.getGroupId();
        switch ( groupId )
        {
            case RINGTONE_MENU_GROUP:
                // When a sound option is disabled, the case breaks to the final return true, so
                // the event is still consumed.
                if ( ringtoneEnabled )
                {
                    // Without WRITE_SETTINGS access, the user first goes to the system screen.
                    // onActivityResult then continues with the storage-permission step.
                    if ( canWriteSettings() )
                        requestStoragePermissionThenSet( RINGTONE_REQUEST_CODE, menuItemIndex );
                    else
                        requestWriteSettingsThenSet( RINGTONE_REQUEST_CODE, menuItemIndex );
                    return true;
                }
                break;
            case TRACK_INFO_MENU_GROUP:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( menuItemIndex );
                    if ( audioItem != null )
                    {
                        boolean isLive = audioItem.type.isLiveStream();
                        // The track must be stored before showDialog, because onPrepareDialog
                        // reads pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog( PROGRESS_DIALOG );
                    }
                }
                return true;
            case NOTIFICATION_MENU_GROUP:
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                        requestStoragePermissionThenSet( NOTIFICATION_REQUEST_CODE, menuItemIndex );
                    else
                        requestWriteSettingsThenSet( NOTIFICATION_REQUEST_CODE, menuItemIndex );
                    return true;
                }
                break;
            case ALARM_MENU_GROUP:
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                        requestStoragePermissionThenSet( ALARM_REQUEST_CODE, menuItemIndex );
                    else
                        requestWriteSettingsThenSet( ALARM_REQUEST_CODE, menuItemIndex );
                    return true;
                }
                break;
            case SHARE_MENU_GROUP:
                if ( contextShareEnabled )
                {
                    int resid = 0;
                    String message;
                    Intent shareIntent = null;
                    // A missing playlist or item shows an error toast and nothing is shared; the
                    // case then still returns true through the final return.
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( menuItemIndex );
                        if ( audioItem != null )
                        {
                            message = buildTrackLabel( audioItem );
                            if ( message.length() == 0 )
                                message = getString( R.string.listening_to, AppUtils.getAppName( this, swatchIndex ) );

                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, message );
                        }
                        else
                            resid = R.string.error_could_not_get_selected_item;
                    }
                    else
                        resid = R.string.error_no_playlist;

                    if ( resid != 0 )
                    {
                        Toast.makeText( this, resid, Toast.LENGTH_LONG ).show();
                    }

                    if ( shareIntent != null )
                    {
                        startActivity( shareIntent );
                        return true;
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                // Download and Play
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( menuItemIndex );
                    // Live streams and tracks that are not downloadable are ignored, but the event
                    // is still consumed.
                    if ( audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream() )
                    {
                        PendingIntent playIntent = null;
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones; PendingIntents with the same target and request code would
                        // otherwise refer to the same intent.
                        int requestCode = RequestCodes.next();
                        playIntent = createPlayIntent( this, playlist, menuItemIndex, audioItem.title, requestCode );
                        if ( playIntent == null )
                        {
                            errorMessage = getString( R.string.error_unable_to_start_audio_service );
                            Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same request, with the URI, the auto-play flag and the
                        // play intent, is sent as a DOWNLOAD intent to the service.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.download( audioItem.uri, false, true, playIntent );
                        }
                        else
                        {
                            Intent i = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            i.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri );
                            i.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY", true );
                            i.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent );
                            startService( i );
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory( "Podcast", "Play", "Podcast22043" );
                    }
                }
                return true;
            case DOWNLOAD_MENU_GROUP:
                // Download
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( menuItemIndex );
                    if ( audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream() )
                    {
                        // The same bound-or-intent choice as above, with auto-play set to false
                        // and no play intent.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.download( audioItem.uri, false );
                        }
                        else
                        {
                            Intent i = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            i.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri );
                            i.putExtra( "com.mivorio.dev278432.app601131.extra.AUTOPLAY", false );
                            startService( i );
                        }
                    }
                }
                return true;
            case CANCEL_DOWNLOAD_MENU_GROUP:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( menuItemIndex );
                    if ( audioItem != null )
                        audioCacheService.cancelDownload( audioItem.uri );
                }
                return true;
            case STREAM_MENU_GROUP:
            case PLAY_MENU_GROUP:
                // Stream and Play
                playTrack( menuItemIndex );
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory( "Podcast", "Play", "Podcast22043" );
                return true;
            case PAUSE_MENU_GROUP:
                // Pause, stop and rewind act only on the track the service is currently on in this
                // same playlist; any other row is ignored.
                if ( audioService != null && playlist != null )
                {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ( playlist.isSamePlaylist( playingPlaylist ) && playlist.isCurrentIndex( menuItemIndex ) )
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay( true );
                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( pauseIntent );
                    }
                }
                return true;
            case STOP_MENU_GROUP:
                if ( audioService != null && playlist != null )
                {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ( playlist.isSamePlaylist( playingPlaylist ) && playlist.isCurrentIndex( menuItemIndex ) )
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay( true );
                        Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( stopIntent );
                    }
                }
                return true;
            case REWIND_MENU_GROUP:
                if ( audioService != null && playlist != null )
                {
                    // For the current track, playback seeks to 0 and the saved progress is reset.
                    // For any other track only the saved progress is reset. For example, a track
                    // left at 90 s restarts from 0 the next time it plays.
                    boolean restartPlayer = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ( playlist.isSamePlaylist( audioServicePlaylist ) && playlist.isCurrentIndex( menuItemIndex ) )
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay( true );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getItemUri( menuItemIndex ), 0 );
                        }
                        restartPlayer = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getItemUri( menuItemIndex ), 0 );
                        restartPlayer = true;
                    }

                    if ( restartPlayer )
                    {
                        // The list is redrawn so the row no longer shows saved progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case DELETE_MENU_GROUP:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( menuItemIndex );
                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            // The same bound-or-intent choice as for downloads, using the DELETE
                            // action.
                            audioCacheService.deleteCache( audioItem.uri );
                        }
                        else
                        {
                            Intent i = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            i.putExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri );
                            startService( i );
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    private void playTrack( int position )
    {
        // The playlist's current index moves even when the service is missing and nothing is
        // played.
        if ( playlist != null )
            playlist.setCurrentIndex( position );
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, which holds the same playlist the index was just set
        // on.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem( position ) : null;
        if ( audioItem != null && audioService != null )
        {
            // The service gets this playlist before the PLAY intent, so the track index extra
            // refers to it.
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setAutoPlay( true );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", position );
            if ( audioCacheService != null )
            {
                // Saved progress is passed as the start position when it is 0 or more; a negative
                // value adds no seek extra, so playback starts from the service's default.
                int seek = audioCacheService.getProgress( audioItem.uri );
                if ( seek >= 0 )
                    intent.putExtra( "com.mivorio.dev278432.app601131.extra.SEEK_TO", seek );
            }
            startService( intent );
            // trackTitleView is set to null so the next setStatusText looks the view up again.
            trackTitleView = null;
            // Binding here covers a play that starts before onStart's bind has connected; the flag
            // stops onStart from binding a second time.
            if ( !audioServiceBound )
            {
                audioServiceBinding = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }

    static PendingIntent createPlayIntent( Context context, Playlist playlist, int index, String title, int requestCode )
    {
        // Builds a PendingIntent that starts playback of one track in AudioService. It carries the
        // track index, player type, playlist id, the manager's action prefix and an optional
        // title, plus a second PendingIntent that loads the playlist JSON through the manager. The
        // cache service receives it with a download and can start playback without this activity.
        PendingIntent playIntent = null;
        Intent intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class );
        intent.putExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index );
        intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );
        if ( playlist != null )
            intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id );
        intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22043_PlaylistManager.getActionPrefix() );
        // Null or empty titles are left out of the intent.
        if ( title != null && !title.isEmpty() )
            intent.putExtra( "com.mivorio.dev278432.app601131.extra.TITLE", title );
        Intent loadIntent = Podcast22043_PlaylistManager.createLoadIntent( context, "Podcast22043_playlist.json" );
        // The nested PendingIntent takes its own fresh request code, so it cannot be mistaken for
        // the outer play intent.
        PendingIntent loadPlaylistIntent = PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 );
        intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent );
        playIntent = PendingIntent.getService( context, requestCode, intent, 0 );
        return playIntent;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick( View v )
    {
        // Each button sends an intent to the bound service; with the service missing, play, pause
        // and stop do nothing.
        if ( v == null )
            return;

        int vid = v.getId();
        if ( vid == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                // Without a playlist, index 0 is requested.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index );
                intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );
                startService( intent );
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory( "Podcast", "Play", "Podcast22043" );
            }
        }
        else if ( vid == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( vid == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( vid == R.id.prev )
        {
            // When the service holds this playlist, previous and next are sent to it. Otherwise
            // only the local current index moves and the list is redrawn, so no audio starts.
            if ( isPlaylistPlaying() )
            {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( vid == R.id.next )
        {
            if ( isPlaylistPlaying() )
            {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceMode.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( vid == R.id.indicator_shuffle )
        {
            Playlist.ShuffleMode mode = getPlayMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString( R.string.audio_shuffle_is_on );
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString( R.string.audio_shuffle_is_off );
            }
        }
        else if ( vid == R.id.indicator_repeat )
        {
            // Tapping cycles the repeat modes OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF, with a toast each time. A missing playlist or mode counts as OFF, so the first
            // tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch( repeatMode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private void updateListAdapter()
    {
        if ( recyclerView == null )
            return;

        // The first call creates the adapter; later calls give the existing adapter the new
        // playlist and reconnect it to the cache service if bound.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22043 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
                if ( audioCacheService != null )
                    adapter.setCacheTracker( audioCacheService );
            }
        }

        SharedPreferences sp = getPreferences( MODE_PRIVATE );
        if ( sp != null )
        {
            // The list scrolls back to the row saved by savePlaylistPosition, or to 0 when none
            // was saved.
            int scrollIndex = sp.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( scrollIndex );
        }

        // If the service is not yet connected, nothing is played here; onServiceConnected handles
        // auto-play and resume when it arrives.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean playingSame = playlist.isSamePlaylist( audioService.getPlaylist() );
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingSame). For example, a service that is paused on this same playlist does
                // not start the track, while a stopped service always does.
                if ( audioService.isStopped() || audioService.isPaused() && !playingSame )
                {
                    playTrack( autoPlayTrack );
                }
                // The request is used up even when the service's state blocked it, so it cannot
                // fire again later.
                autoPlayTrack = -1;
            }
            else
            {
                // The early return skips the final reset, but resumePending is already false on
                // this path.
                if ( !resumePending )
                    return;
                boolean playingSame = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !playingSame )
                {
                    playTrack( 0 );
                }
            }

            resumePending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row, player state and current index are saved each time the screen leaves the
        // foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled and both the pending track and the service reference are
        // dropped before the superclass tears down.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity hands an object over a configuration change; onPause sets it back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Written only while a fetch is pending; onCreate reads the missing key as null.
        if ( pendingTrackItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );

        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog view. When the dialog is closed, the key
        // is left out and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    private void setAsRingtone( int menuItemIndex, int ringtoneType )
    {
        // The sound cannot be set unless external storage is mounted; the toast names the sound
        // type.
        if ( !"mounted".equals( Environment.getExternalStorageState() ) )
        {
            String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
        else if ( playlist != null )
        {
            // The index comes from the context menu and is checked first; an invalid index gives
            // the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex( menuItemIndex ) ? playlist.getItem( menuItemIndex ) : null;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                else
                {
                    // A device whose phone type is PHONE_TYPE_NONE cannot have a ringtone set;
                    // notification and alarm sounds are still allowed.
                    boolean gprs = true;
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
                    if ( telephonyManager != null )
                    {
                        int networkType = telephonyManager.getPhoneType();
                        if ( networkType == TelephonyManager.PHONE_TYPE_NONE )
                        {
                            gprs = false;
                        }
                    }
                    if ( !gprs && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    else
                    {
                        // The work is done by SetRingtoneService; it receives the track, the asset
                        // folder and the sound type, and reports back through SetRingtoneReceiver
                        // broadcasts.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder );
                        intent.putExtra( "com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
            }
            else
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }

    private String getSoundTypeName( int ringtoneType )
    {
        String soundTypeName = "";
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return soundTypeName;
    }

    private void requestWriteSettingsThenSet( int requestCode, int menuItemIndex )
    {
        // The request is stored before the dialog opens so that onActivityResult can continue it
        // after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingPermissionType = menuItemIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // OK opens the system write-settings page for this package, and
                        // onActivityResult picks up the result under
                        // REQUEST_CODE_FOR_TRACK_INFO_INTENT.
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.mivorio.dev278432.app601131" ) );
                        startActivityForResult( intent, REQUEST_CODE_FOR_TRACK_INFO_INTENT );
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    // Any button other than OK, and cancelling the dialog below, clear the pending
                    // request.
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialogInterface )
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        showConfirmDialog( getString( R.string.write_settings_permission_request ), onClickListener, onCancelListener );
    }

    private void requestStoragePermissionThenSet( int requestCode, int menuItemIndex )
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = menuItemIndex;
        boolean needRequest = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED;
        // With storage permission already granted, the sound is set at once and the pending state
        // is cleared.
        if ( !needRequest )
        {
            switch ( requestCode )
            {
                case RINGTONE_REQUEST_CODE:
                    setAsRingtone( menuItemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsRingtone( menuItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case ALARM_REQUEST_CODE:
                    setAsRingtone( menuItemIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
        else
        {
            // When Android says a rationale should be shown, the confirm dialog explains first and
            // asks only after OK. Otherwise the permission is requested directly, and the answer
            // arrives in onRequestPermissionsResult.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The request uses the stored pendingRequestCode, which was set
                                // above to the same value as the requestCode argument.
                                ActivityCompat.requestPermissions( Podcast22043.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog( getString( R.string.file_save_permission_request ), onClickListener, onCancelListener );
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
    }

    private void showConfirmDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
    {
        // The same click listener serves both buttons and tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, onClickListener ).setNegativeButton( android.R.string.cancel, onClickListener ).setOnCancelListener( onCancelListener ).create().show();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode( this );

        // The audio service is bound without being started by this call. The START action and
        // player type 2 go in the bind intent.
        if ( !audioServiceBound && !audioServiceBinding )
        {
            audioServiceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( !cacheBound && !cacheStarted )
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this activity is bound.
            cacheStarted = true;
            Intent intent = new Intent( "com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            startService( intent );
            bindService( intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }
        else if ( cacheBound )
        {
            // When already bound, the shared cache file is merged in again and the per-podcast
            // file is made current, the same order as in cacheServiceConnection.
            if ( audioCacheService != null )
            {
                audioCacheService.loadAndMerge( "audio_cache.dat" );
                audioCacheService.setCurrent( "Podcast22043_cache.dat" );
            }
        }

        // Each receiver field is null only while that receiver is unregistered, so onStart
        // registers each one once and onStop unregisters and clears it.
        if ( audioCacheReceiver == null )
        {
            IntentFilter audioCacheReceiverFilter = new IntentFilter( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED" );
            audioCacheReceiverFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE" );
            audioCacheReceiverFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE" );
            audioCacheReceiverFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED" );
            audioCacheReceiverFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED" );
            audioCacheReceiverFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED" );
            audioCacheReceiverFilter.addAction( "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR" );
            audioCacheReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheReceiver != null )
                localBroadcastManager.registerReceiver( audioCacheReceiver, audioCacheReceiverFilter );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter audioServiceReceiverFilter = new IntentFilter( "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED" );
            audioServiceReceiverFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioServiceReceiverFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED" );
            audioServiceReceiverFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED" );
            audioServiceReceiverFilter.addAction( "com.mivorio.dev278432.app601131.broadcast.ERROR" );
            audioServiceReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, audioServiceReceiverFilter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter ringtoneReceiverFilter = new IntentFilter( "com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET" );
            ringtoneReceiverFilter.addAction( "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR" );
            ringtoneReceiverFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneReceiverFilter );
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter playlistManagerFilter = new IntentFilter( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistManagerFilter.addAction( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistManagerFilter.addAction( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistManagerFilter.addAction( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistManagerFilter.addAction( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.ERROR" );
            playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerFilter );
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder is expected to be a ServiceBinder whose reference leads to the
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;

            if ( playlist != null && audioService != null )
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this playlist. A service
                // already holding the same playlist has its instance adopted here and in the
                // adapter, so both share one current index and player state. A different playlist
                // is left alone.
                if ( audioServicePlaylist == null || audioServicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setAutoPlay( true );
                }
                else
                {
                    if ( playlist.isSamePlaylist( audioServicePlaylist ) )
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay( true );

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( audioServicePlaylist );
                    }
                }

                // Each connection starts a new cache sync, because the service's play state may
                // have changed while unbound.
                if ( cacheSyncTask != null )
                    cacheSyncTask.cancel( true );
                cacheSyncTask = new CacheSyncTask();
                if ( cacheSyncTask != null )
                    cacheSyncTask.execute();

                // Auto-play takes priority over resume, and both flags are cleared after either
                // one plays.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if ( resumePending )
                {
                    playTrack( 0 );
                    resumePending = false;
                }
            }

            // The menu is rebuilt so onPrepareOptionsMenu can show or hide the current-track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the bound flag is cleared here; onStop and playTrack check it before unbinding
            // or binding.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is merged first and the per-podcast file is then made current;
            // the LOADED broadcast for either name restarts the sync.
            audioCacheService.loadAndMerge( "audio_cache.dat" );
            audioCacheService.setCurrent( "Podcast22043_cache.dat" );

            if ( audioService != null && playlist != null )
            {
                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
                    audioService.setAutoPlay( true );
            }

            // The adapter starts reading cache states so rows can show download status.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setCacheTracker( audioCacheService );
            }

            if ( cacheSyncTask != null )
                cacheSyncTask.cancel( true );
            cacheSyncTask = new CacheSyncTask();
            if ( cacheSyncTask != null )
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // The adapter stops reading cache states once the service is gone.
            cacheBound = false;
            cacheLoadSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setCacheTracker( null );
        }
    };

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if ( playlistExpandable && !Podcast22043_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // The audio service stays running if it was started elsewhere; only this activity's
        // binding ends.
        if ( audioServiceBound )
        {
            unbindService( audioServiceConnection );
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null )
            adapter.setCacheTracker( null );

        // The save request receives the service reference while it is still held; the field is set
        // to null a few lines below.
        AudioCacheService.requestSave( this, audioCacheService );

        // Both cache flags are cleared so the next onStart starts and binds the service again.
        if ( cacheBound )
        {
            unbindService( cacheServiceConnection );
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if ( audioCacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // The cached views are released; setStatusText looks the title view up again when needed.
        trackTitleView = null;
        seekBar = null;

        // A refresh still running is shown as finished; onRestart or the saved flags decide
        // whether it resumes.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int index )
    {
        // -1 means no swatch color and keeps the previous toolbar color.
        if ( swatchColor != -1 )
            toolbarColor = swatchColor;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onItemClick( int position )
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if ( position < 0 )
            return;

        Intent intent = new Intent( this, Podcast22043_Episode.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "TRACK_INDEX", position );
        // The playlist goes to the manager's static slot, where the episode screen is expected to
        // read it, and the screen opens after any interstitial ad.
        Podcast22043_PlaylistManager.setCurrentPlaylist( playlist );
        AdManager.runAfterInterstitial( this, new StartActivityRunnable( this, intent ) );
    }

    private String buildTrackLabel( AudioItem item )
    {
        String message = "";
        // Builds "title (artist, album, date) uri" wrapped in the listening_to string. Missing
        // parts are left out: title "Talk", no artist, album "Vol 2" and a date give "Talk (Vol 2,
        // <date>) uri". With a date alone there is no comma, as in "Talk (<date>) uri". Without a
        // title only the URI is used, and a null item gives an empty text; listening_to wraps the
        // result in every case.
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if ( hasArtist || hasAlbum || hasDate )
                {
                    title += " (";
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                            title += ", " + album;
                        if ( hasDate )
                        {
                            Date parsedDate = DateParser.parse( date );
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date without the time.
                            title = title + ", " + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasDate )
                        {
                            Date parsedDate = DateParser.parse( date );
                            title = title + ", " + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    }
                    else if ( hasDate )
                    {
                        Date parsedDate = DateParser.parse( date );
                        title = title + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                    }

                    title += ")";
                }

                if ( title.length() > 0 )
                    title += " ";
                message = title + item.uri;
            }
            else
            {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 )
                    message = item.uri;
            }
        }
        message = getString( R.string.listening_to, message );
        return message;
    }

    @Override
    public void showContextMenu( ContextMenu menu, int menuItemIndex )
    {
        // Menu entries are added only for a valid index; an invalid one leaves the menu empty
        // apart from anything the caller added.
        if ( playlist != null && playlist.isValidIndex( menuItemIndex ) )
        {
            AudioItem audioItem = playlist.getItem( menuItemIndex );
            if ( audioItem != null )
                menu.setHeaderTitle( audioItem.title );
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            // Without the cache service only the share entry can be added. The first branch covers
            // remote downloadable tracks that are not cached; the second covers local files,
            // tracks that are not downloadable and tracks already cached.
            if ( audioCacheService != null )
            {
                if ( audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isCached( audioItem.uri ) )
                {
                    if ( downloadEnabled )
                    {
                        // Download entries are hidden while the track is queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while it is
                        // streaming.
                        boolean isInState = this.isInState( audioItem.uri, CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.PLAYING );
                        if ( !isInState )
                        {
                            if ( this.audioCacheService.getStatus( audioItem.uri ) != CacheItem.CacheState.STREAMING )
                                menu.add( DOWNLOAD_AND_PLAY_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_download_and_play );
                            menu.add( DOWNLOAD_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_download );
                        }
                    }
                    boolean isDownloading = this.audioCacheService != null && this.audioCacheService.getStatus( audioItem.uri ) == CacheItem.CacheState.DOWNLOADING;
                    if ( isDownloading )
                    {
                        menu.add( CANCEL_DOWNLOAD_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_cancel_download );
                    }
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean isInState = this.isInState( audioItem.uri, CacheItem.CacheState.STREAMING, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.PLAYING );
                    if ( !isInState )
                    {
                        menu.add( STREAM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_stream );
                    }
                    // Pause, stop and rewind in this branch use the service's live state, and
                    // apply only when this row is the service's current track in the same
                    // playlist.
                    boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemIndex );
                    if ( isPlaying && audioService.isPlaying() )
                    {
                        menu.add( PAUSE_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_pause );
                    }
                    if ( isPlaying && ( audioService.isPlaying() || audioService.isPaused() ) )
                    {
                        menu.add( STOP_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_stop );
                        if ( audioService != null && audioService.getCurrentPosition() > 0 )
                            menu.add( REWIND_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_rewind );
                    }
                    else
                    {
                        // For other rows, rewind is offered when saved progress is past 0.
                        int seekPosition = audioCacheService.getProgress( audioItem.uri );
                        if ( seekPosition > 0 )
                            menu.add( REWIND_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_rewind );
                    }
                }
                else
                {
                    boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemIndex );
                    // This branch reads the play state copied onto the playlist, not the service's
                    // live state. Play is offered unless the row is the current track and that
                    // state is Playing.
                    AudioService.PlayerState state = playlist.playerState;
                    boolean isState = isPlaying && ( state == AudioService.PlayerState.Playing );
                    if ( !isState )
                    {
                        menu.add( PLAY_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_play );
                    }

                    if ( isPlaying )
                    {
                        if ( state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing )
                        {
                            menu.add( PAUSE_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_pause );
                        }
                        // Stop is offered for the current track in any state except Stopped,
                        // including Preparing and Paused.
                        if ( state != AudioService.PlayerState.Stopped )
                        {
                            menu.add( STOP_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_stop );
                        }
                        if ( audioService != null && audioService.getCurrentPosition() > 0 )
                        {
                            menu.add( REWIND_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_rewind );
                        }
                    }
                    else
                    {
                        int playPosition = audioCacheService.getProgress( audioItem.uri );
                        if ( playPosition > 0 )
                            menu.add( REWIND_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_rewind );
                    }
                    // Delete is offered only for tracks the cache holds.
                    if ( audioItem != null && audioCacheService.isCached( audioItem.uri ) )
                        menu.add( DELETE_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_delete );
                }
            }

            if ( contextShareEnabled )
                menu.add( SHARE_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case REQUEST_CODE_FOR_TRACK_INFO_INTENT:
            {
                // After the settings screen returns, the stored request moves on to the storage
                // step only if write access is now granted and both pending values are set;
                // otherwise the request is dropped.
                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingPermissionType != -1 )
                        requestStoragePermissionThenSet( pendingRequestCode, pendingPermissionType );
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        // Every result, handled or not, is also passed to the superclass.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @SuppressLint( "NewApi" )
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 the method returns true without asking; from API 23 on, the answer comes
        // from Settings.System.canWrite.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite( this );
        return canWrite;
    }

    private void loadPlaylist( long maxCacheAge )
    {
        // Asks the manager to load the saved playlist JSON if it is no older than maxCacheAge. The
        // outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.action.LOAD", null, this, Podcast22043_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22043_playlist.json" );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge );
        startService( intent );
    }

    private void refreshPlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22043_PlaylistManager.class );
        // Hands the manager an empty playlist with the same key, source, modes and owner as the
        // one onCreate builds. The resource array ids let the manager add the tracks, and it saves
        // to the same JSON file when done.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander( this );
        pe.cacheKey = "Podcast22043/podcast_playlist_601131_278432_22043";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getPlayMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = "com.mivorio.dev278432.app601131.Podcast22043_Episode";
        Playlist expandingPlaylist = pe.build();
        Podcast22043_PlaylistManager.setCurrentPlaylist( expandingPlaylist );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22043_track_files );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22043_track_titles );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22043_track_descriptions );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22043_track_types );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22043_playlist.json" );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.action.SAVE", null, this, Podcast22043_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast22043_playlist.json" );
        // The manager saves whatever sits in its static slot, so the current playlist is placed
        // there before the SAVE intent.
        Podcast22043_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void showRefreshAction()
    {
        // Once the menu exists the refresh item is expanded now; before that the request is stored
        // for onCreateOptionsMenu.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        // The pending flag is cleared even when there is no menu item.
        refreshInProgress = false;
    }

    private void setStatusText( String text )
    {
        // The text is kept for onSaveInstanceState even when the title view cannot be found.
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById( R.id.track_title );
        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText( text );
    }

    private boolean isCachedFilePresent( String filename )
    {
        AudioCacheService cache = audioCacheService;
        // A null or empty name counts as missing, as does an unbound cache service; the full path
        // comes from the cache service.
        return cache != null && filename != null && filename.length() > 0 && new File( cache.getCachedFilePath( filename ) ).exists();
    }

    // Carries the audio service's current position and state over to a newly loaded playlist.
    private void syncPlaylistWithAudioService( Playlist newPlaylist )
    {
        // With the service holding another version of the same playlist, the current index is kept
        // when it still points at the service's current item. Otherwise the current item is
        // searched in the new playlist by item, then by URI; for example, a match at row 4 sets
        // the current index to 4. The player state is then copied over and the new playlist is
        // handed to the service.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if ( playingPlaylist != null )
            {
                Playlist.prepare();
                if ( !playingPlaylist.matches( playlist ) )
                {
                    if ( !playingPlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if ( currentIndex == -1 || !AudioItem.areSameTrack( playingPlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            currentIndex = newPlaylist.indexOf( currentItem );
                            if ( currentIndex == -1 )
                                currentIndex = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            currentIndex = -1;
                    }

                    if ( newPlaylist.isValidIndex( currentIndex ) )
                        newPlaylist.setCurrentIndex( currentIndex );
                }

                // The player state is copied even when the index step was skipped, so context-menu
                // states read from the playlist match the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 2;
        }
    }

    private static String analyticsEventName()
    {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist with repeat set to OFF and shuffle
         * from getPlayMode, sync it with the service and rebuild the adapter. LOADED also saves it
         * again, and EXPANDED hides the refresh progress.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            boolean needsReplay = false;
            if ( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // needsReplay is worked out before the field is replaced, so it compares the
                // service's playlist with the previous playlist.
                if ( audioService != null )
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ( audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist( playlist ) )
                        needsReplay = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Podcast22043_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithAudioService( playlist );

                    updateListAdapter();
                    savePlaylist();

                    if ( needsReplay )
                    {
                        // audioService is non-null here, because needsReplay can only be true
                        // after that check above.
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                refreshPlaylist();
            }
            else if ( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                if ( audioService != null )
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ( audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist( playlist ) )
                        needsReplay = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loadedPlaylist = Podcast22043_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithAudioService( playlist );

                    updateListAdapter();

                    if ( needsReplay )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            }
            else if ( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {

            }
            else if ( "com.mivorio.dev278432.app601131.Podcast22043.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the refresh progress; load and save
                            // errors change nothing here.
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback does not change this screen.
            if ( !isPlaylistPlaying() )
                return;

            if ( "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.STATE" );
                int playerType = intent.getIntExtra( "com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0 );
                // Any state change redraws every row so the play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {

            }
            else if ( "com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates apply only when a seek bar is present; the time text is
                // formatted by TimeFormatter.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    if ( currentTimeView == null )
                    {
                        currentTimeView = (TextView)findViewById( R.id.time_current );
                    }
                    if ( currentTimeView != null )
                    {
                        currentTimeView.setText( TimeFormatter.formatTime( position ) );
                    }
                }
            }
            else if ( "com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals( action ) )
            {

            }
            else if ( "com.mivorio.dev278432.app601131.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    // Service errors replace the track title text and are kept for the saved
                    // state.
                    setStatusText( message );
                }
            }
        }
    }

    private boolean isInState( String url, CacheItem.CacheState... states )
    {
        // Without a bound cache service the answer is false. Otherwise it is true when the URL's
        // status equals any of the given states.
        if ( this.audioCacheService != null )
        {
            CacheItem.CacheState state = this.audioCacheService.getStatus( url );
            for ( CacheItem.CacheState candidate : states )
            {
                if ( state == candidate )
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. If the manager's last result was
        // EXPANDED the playlist is expanded again, and if it was SAVED it is reloaded with the
        // one-day age limit.
        if ( playlistExpandable )
        {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Podcast22043_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                refreshPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // A status change redraws every row so download indicators update.
            if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals( action )
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && playlist != null )
                {
                    int index = playlist.indexOfUri( fromUri );
                }
            }
            else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FROM_URI" );
                // A deletion toast appears only for URIs that belong to this playlist.
                if ( fromUri != null && fromUri.length() > 0 && playlist != null )
                {
                    int index = playlist.indexOfUri( fromUri );
                    if ( index != -1 )
                    {
                        Toast.makeText( Podcast22043.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals( action ) )
            {
                String cacheFilename = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.FILENAME" );
                if ( cacheFilename != null )
                {
                    // Either of the two cache files this screen loads restarts the sync, since the
                    // cache's entries may have changed.
                    if ( cacheFilename.equals( "audio_cache.dat" )
                            || cacheFilename.equals( "Podcast22043_cache.dat" ) )
                    {
                        if ( cacheSyncTask != null )
                            cacheSyncTask.cancel( true );
                        cacheSyncTask = new CacheSyncTask();
                        if ( cacheSyncTask != null )
                            cacheSyncTask.execute();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals( action ) )
            {

            }
            else if ( "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE" );
                // Empty error messages are not shown.
                if ( message != null && message.length() > 0 )
                {
                    Toast.makeText( Podcast22043.this, message, Toast.LENGTH_LONG ).show();
                }
            }
        }
    }
}
