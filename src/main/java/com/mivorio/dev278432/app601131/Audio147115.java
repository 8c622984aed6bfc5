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
 * One instance answers the control button clicks and, because refreshList passes this activity to
 * PlaylistAdapter three times, also the adapter's row clicks and its context-menu requests.
 */
public class Audio147115 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this screen asks the same checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in only
     * one of those places makes the restored value fall back to null, false or 0.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_INFO_DIALOG = "ShowingTrackInfo";

    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOW_PROGRESS_BUTTON = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_PLAYLIST_BUTTON = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids of the two managed dialogs: onCreateDialog builds each once, and onPrepareDialog fills
     * the info dialog or, for DIALOG_CANCEL_GET_INFO, starts the fetch whose result opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CANCEL_GET_INFO = 3;

    /**
     * Each save key plays three parts: the action stored in pendingRequestCode, the request code
     * for the storage permission, and the case label in onRequestPermissionsResult; any other
     * request code is handed to the superclass there.
     */
    private static final int SAVE_KEY_RINGTONE = 1;
    private static final int SAVE_KEY_NOTIFICATION = 2;
    private static final int SAVE_KEY_ALARM = 3;

    /**
     * Cache key given to every PlaylistExpander built on this screen, in onCreate and in
     * loadExpandedPlaylist, so both builds carry the same key.
     */
    private static final String PLAYLIST_ID = "Audio147115/playlist_601131_278432_147115";
    /**
     * The one cache filename used for load, save and expand requests and for the reload intent
     * packed into download-and-play.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio147115_playlist.json";

    /**
     * Only used by getPrefs to form the name of the preferences file that holds the shuffle and
     * repeat modes.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app601131";

    // Views
    private int toolbarColor;

    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;

    // Playback
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * -1 means unset; onCreate fills it with the app name resource id, and share messages fall
     * back to that app name when a track gives no text.
     */
    int stationId = -1;
    /**
     * Both colors start equal and are replaced by applyToolbarColor; activeColor tints controls
     * and enabled mode icons, inactiveColor the shuffle and repeat icons while those modes are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private Playlist playlist;

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so Runnables posted from task callbacks run on
     * that thread's looper, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * A new task is started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Blocks a second bind while one is still connecting, since serviceBound only turns true in
     * onServiceConnected; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * When true, the player connection or refreshList plays track 0 if the service allows it and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, or -1; whichever of onServiceConnected and
     * refreshList first sees both a service and a playlist consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147115_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before refreshMenuItem exists;
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Switches for menu entries; all start true, and showContextMenu, onContextItemSelected and
     * onCreateOptionsMenu check them before adding or acting on an entry.
     */
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item when it
     * is false.
     */
    private boolean needRefreshAction;

    // Playlist loading
    private boolean playlistExpandable;
    /**
     * One LocalBroadcastManager serves all four receivers; onCreate fetches it before anything
     * else so onStart and onStop can register and unregister with it.
     */
    private LocalBroadcastManager broadcastManager;

    // Track info
    boolean showingTrackInfo;
    /**
     * Inflated content of the info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The save action and track waiting on the write-settings screen or the storage permission; -1
     * in either means nothing waits, and every exit path of that chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Scroll offset of the info dialog; saved while the dialog shows and reapplied by a posted
     * scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the info dialog; a null or empty value hides its heading, divider and text,
     * except the title, which falls back to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved in the Bundle, and a non-null value after
     * recreation makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Task fetching info for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose info download failed; isNewHtml rejects that uri so it is
     * not fetched again. Written from the info task's listener.
     */
    volatile String lastBadHtml;

    // MivorioActivity method overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state, then either builds the playlist at once or
        // asks the playlist manager for it; the manager's answer arrives later in
        // PlaylistManagerReceiver, which onStart registers.
        super.onCreate(savedInstanceState);

        // Fetched first because onStart uses it to register receivers right after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio147115_activity_title);

        // The controls bar comes from a stub; setInflatedId(View.NO_ID) leaves the inflated
        // layout's own root id in place instead of overriding it.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons are only wired here and looked up again by id when tinted.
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

        ImageView imageView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only an unset id is filled in, so a value assigned before onCreate runs is kept.
        if (stationId == -1) {
            stationId = AppUtils.getAppNameResId(this);
        }

        // True when an info dialog was open or a fetch was running before recreation; it forces
        // the playlist load below to use a max age of 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_INFO_DIALOG);
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            // A saved pendingItem means a fetch was cut off by recreation, so the info dialog is
            // counted as showing for the load below.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
            // The last title text is restored and shown so the controls do not flash the default
            // before the service reports.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_SHOW_PROGRESS_BUTTON);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_PLAYLIST_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending flag starts off on every create; only autoPlayTrack from the intent can
        // request playback here.
        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags and the refresh animation are restored in the else branch.
        if (!Audio147115_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is never built here; it comes back through PLAYLIST_LOADED,
            // or through PLAYLIST_NOT_LOADED followed by an expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio147115_track_types, R.array.Audio147115_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day. It goes to the loader as MAX_AGE_MILLISECS.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Example: a rotation while the info dialog is open restores showingTrackInfo as
                // true, so maxAge drops from 86,400,000 ms to 0.
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A plain playlist is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once; onStop saves only expandable
                // playlists, so this one is never written to the cache file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = PLAYLIST_ID;
                expander = expander.addTracks(this, R.array.Audio147115_track_files, R.array.Audio147115_track_titles, R.array.Audio147115_track_descriptions, R.array.Audio147115_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Without saved state the flags were not restored above, so they are recomputed
                // from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio147115_track_types, R.array.Audio147115_track_files);
            }
            // Only an expand shows the refresh animation; a plain load in progress leaves it off.
            if (Audio147115_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take their tint from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * With a real primary color the controls bar gets it as background; textColor is then passed
     * to applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout barLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (barLayout != null) {
                barLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Takes activeColor from the argument, or for -1 from the toolbar theme's text color, then
     * derives inactiveColor from the same theme; if the theme attribute resolves to 0 with -1
     * passed, activeColor keeps its previous value. Shuffle and repeat are reset to inactiveColor
     * here, and updateModeIcons later tints them by mode.
     */
    private void applyToolbarColor(int primaryColor) {
        // -1 means: take the color from the toolbar theme
        if (primaryColor == -1) {
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, theme));
                activeColor = primaryColor;
            }
        }
        else {
            activeColor = primaryColor;
        }
        // inactiveColor falls back to activeColor when the theme attribute is missing.
        inactiveColor = activeColor;
        int inactiveRes = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (inactiveRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, inactiveRes), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Built once per id; onPrepareDialog fills them each time showDialog runs. OK and cancel on
     * the info dialog both clear showingTrackInfo, so a closed dialog is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                break;
            // Cancelling the progress dialog cancels the running task, drops pendingItem and
            // removes the dialog, so a later showDialog builds it afresh.
            case DIALOG_CANCEL_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_CANCEL_GET_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO this copies the trackInfo fields into the view; for
     * DIALOG_CANCEL_GET_INFO preparing is what starts the fetch, so every showDialog of it
     * launches one task. Results return through showTrackInfo or the MetadataCallback, both of
     * which post to uiHandler, remove the progress dialog and open the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View line;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without showingTrackInfo or an inflated view the dialog keeps whatever it showed
                // last.
                if (showingTrackInfo && trackInfoView != null) {
                    boolean visible;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    // Artist, album, year, stream info and description all follow one rule: a
                    // non-empty value shows its heading, divider and text, while null or empty
                    // hides all three so no empty section remains.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    visible = false;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visible = true;
                    }
                    if (visible) {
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
                    visible = false;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visible = true;
                    }
                    if (visible) {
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
                    visible = false;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visible = true;
                    }
                    if (visible) {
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
                    visible = false;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visible = true;
                    }
                    if (visible) {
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
                    visible = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visible = true;
                    }
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted Runnable so the new
                            // description text is laid out first; scrolling before layout has no
                            // content height to scroll within.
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
            // The item is copied into a final local so the callbacks keep it after pendingItem is
            // cleared.
            case DIALOG_CANCEL_GET_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream fetches stream metadata only when its uri differs from
                    // lastBadHtml; the uri that last failed opens the info dialog at once with
                    // empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener downloadCaller = new TrackInfoTask.Listener() {
                                // Also reached from onTrackInfo with a null result; it records the
                                // uri as failed before showing the empty info.
                                public void onDownloadNotAvailable(String id) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }

                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    if (metadata != null) {
                                        showTrackInfo(item, metadata);
                                    } else {
                                        onDownloadNotAvailable(null);
                                    }
                                }
                            };
                            ShoutcastInfoTask downloader = new ShoutcastInfoTask(downloadCaller);
                            currentTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        // Stops here so a live stream never reaches the file tag reading below.
                        break;
                    }

                    pendingItem = item;

                    // For files the tag callback clears the task state at once, then on the UI
                    // thread removes the progress dialog; null tags show nothing more, otherwise
                    // title and description come from the item, artist, album and year from the
                    // tags, and the stream field is emptied.
                    MetadataCallback caller = new MetadataCallback() {
                        @Override
                        public void onMetadata(final TrackMetadata tags) {
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_CANCEL_GET_INFO);
                                        if (tags != null) {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = tags.artist;
                                            trackInfoAlbum = tags.album;
                                            trackInfoYear = tags.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened by name, prefixed with the playlist's assetFolder when it
                    // is set and non-empty: uri song.mp3 with folder audio opens audio/song.mp3.
                    // An IOException clears the task state and removes the progress dialog without
                    // opening the info dialog.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(caller);
                        currentTask = task;
                        try {
                            String baseName = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                baseName = folder + "/" + baseName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(baseName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_CANCEL_GET_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is read from its uri by UrlTrackInfoTask, which reports
                        // to the same callback.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(caller);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    // With no pending item nothing can be fetched, so the progress dialog is
                    // removed in a post that runs after this prepare step returns, and the case is
                    // logged to analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_CANCEL_GET_INFO);
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Reads the play mode, binds the player service once, registers the service, ringtone,
     * playlist and cache receivers when their fields are null, starts and binds the cache service,
     * then redraws the controls. onStop nulls each receiver field, which lets the next onStart
     * register again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding waits on both flags, since serviceBound turns true only when the connection
        // arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver handles state, now-playing text, position, track and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // While audioService is still null this shows the stopped state; onServiceConnected
        // refreshes again once the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * both services and unregisters every receiver, nulling each field so onStart can set it up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expand started by
        // loadExpandedPlaylist carries SAVE_AFTER_EXPANDING set to true.
        if (playlistExpandable && !Audio147115_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound only when the connection was made; bindRequested is reset with it
        // so onStart can bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // These references are dropped so refreshPlaybackUi and setTitle look the views up again
        // on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED starts a new expand, SAVED a load with 24*60*60*1000 = 86,400,000 ms
     * as max age. Any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshOnRestart();

            PlaylistStatus cacheStatus = Audio147115_PlaylistManager.readStatus(this);
            if (cacheStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (cacheStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Stores everything onCreate reads back; the strings and flags are always written, even when
     * null or false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch runs, so onCreate sees null when none was running.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(STATE_INFO_DIALOG, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_SHOW_PROGRESS_BUTTON, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_PLAYLIST_BUTTON, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Stores the list scroll position and playback state each time the screen loses focus;
     * refreshList reads listIndex back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu, then removes the share or refresh item when its flag is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh item exists; a refresh animation asked
        // for earlier starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens: any shuffle
     * mode but SEQUENTIAL checks shuffle_mode_on, and any repeat mode but ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem subMenuItem = submenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = submenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled tells whether an item was consumed here; the two shuffle entries leave it false, and
     * so do the repeat entries when no playlist exists, so those also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;

        switch (itemId) {
            // Saves the list position, then re-expands the playlist from the resource arrays,
            // which starts the refresh animation; PLAYLIST_EXPANDED or an expand error stops it.
            case R.id.refresh:
                savePosition();
                loadExpandedPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147115");
                Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries apply the mode without a toast, since the toast message passed
            // is null.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat entries need a playlist; without one the mode is left unchanged.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The share text prefers the service: its now-playing text unless empty or equal to
            // no_track, then the current item's uri when shareable, joined by a space. Without a
            // service track it describes the playlist's current item instead.
            case R.id.share:
                String shareInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareInfo = describeTrack(playlist.getCurrentItem());
                }
                // Example: with no service track and no current index, shareInfo stays empty and
                // the message becomes listening_to with the app name.
                String message = shareInfo;
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Commands go as intents to the service's own class, using the action string the
            // service reports, so startService delivers them to the running instance.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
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

    /**
     * Every context entry carries the track index as its item id and the action as its group id,
     * as added in showContextMenu: groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and
     * 19 handle the cache, 14 to 18 control playback. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextMenuId = item.getItemId();
        int trackIndex;

        if (contextMenuId != -1) {
            trackIndex = contextMenuId;

            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Setting a sound needs the write-settings right first; without it the user is
                    // sent to the system screen, and the action resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(SAVE_KEY_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(SAVE_KEY_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(SAVE_KEY_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(SAVE_KEY_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(SAVE_KEY_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(SAVE_KEY_ALARM, trackIndex);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_CANCEL_GET_INFO);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String message;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-and-play builds two PendingIntents, each with a fresh code from
                // RequestCodes.next() so neither replaces the other: one plays this track in this
                // playlist, and one carried inside it reloads the playlist from its cache file.
                // Live streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147115_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                            }
                            // The reload intent lets the player rebuild the playlist from the
                            // cache file when the download finishes.
                            Intent loadIntent = Audio147115_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILENAME);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service gets the play intent directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the intent.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEventWithCategory("Audio", "Play", "Audio147115");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: same checks as above but no play intent and autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147115");
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = false;
                        if (isSamePlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (isSamePlaylist && isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = false;
                        if (isSamePlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (isSamePlaylist && isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind: the current track seeks to 0 and its cached progress resets, while any
                // other track only has its cached progress reset, which needs the cache service.
                // Rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = false;
                        if (isSamePlaylist) {
                            isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        boolean updated = false;
                        if (isSamePlaylist && isCurrentTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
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
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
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
     * Negative positions, such as -1 from a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147115");
    }

    /**
     * Adds entries only for a valid index, with group ids that must match the switch in
     * onContextItemSelected.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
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
                // A null item still gets sound and share entries, under a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, the same check setRingtone makes before
            // setting a ringtone.
            if (ringtoneEnabled && hasPhoneRadio()) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 without
        // a playlist; nothing happens while audioService is null.
        if (viewId == R.id.play) {
            // Play the current track, or the first one without a playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent playWithIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playWithIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                playWithIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                startService(playWithIntent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Play", "Audio147115");
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop send the service's own actions and change no local state; the
            // STATE_CHANGED broadcast updates the buttons.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // Play the previous track
            if (isPlayingCurrent()) {
                // While the service plays this playlist the service steps back itself; otherwise
                // only the list's current index moves and the rows are redrawn, without starting
                // playback.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            // Play the next track
            if (isPlayingCurrent()) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the list advances in MANUAL mode without playing.
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any shuffle mode but SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle on
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle off
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each click moves repeat one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    // Turn repeat on
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Turn repeat on
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn repeat off
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service plays this screen's playlist.
     * STATE_CHANGED needs a PlayerState constant name in the STATE extra, since valueOf throws for
     * any other name and for null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button and resets the bar
                    // and elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is written straight into the bar, so it uses the same unit as the
                // duration given to setMax.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.formatTime(newPosition));
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track; a non-empty text arriving while the
                // service is stopped blanks the title unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitle(nowPlayingText);
            } else if (!"com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; TRACK_CHANGED is received but changes nothing, and an
                // ERROR without a message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache error shows its message; a cache state change redraws the rows.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // A missing or empty message shows nothing, because showToast drops it.
                showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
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
     * LOADED and EXPANDED both take the manager's current playlist, keep this screen's shuffle and
     * repeat modes, sync it to the service and redraw the list and icons; LOADED also saves it
     * back and refreshes the controls. A null playlist changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same one as the old field.
                boolean isPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio147115_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // Hands the new playlist to the manager and writes it to the cache file.
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to expanding from the resource
                // arrays.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio147115_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stopped even when the manager had no playlist, so the animation never outlives
                // the expand.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, because valueOf rejects
                // anything else. Only an expand failure has an effect: it stops the animation that
                // loadExpandedPlaylist started.
                String statusCodeString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    PlaylistStatus cacheStatus = PlaylistStatus.valueOf(statusCodeString);
                    switch (cacheStatus) {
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

    /**
     * Remembers the action and track, then offers the system write-settings screen for this
     * package; request code 50 brings the result to onActivityResult. Declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettings(int keyCode, int trackIndex) {
        pendingRequestCode = keyCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Back from the settings screen, resumes the pending save only when the right is now granted
     * and both pending values are set; saveWithPermission then checks the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request codes are the SAVE_KEY values from saveWithPermission, and the track comes from
     * pendingTrackIndex, set before the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SAVE_KEY_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SAVE_KEY_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SAVE_KEY_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or denied, so a later request starts fresh.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Cancels a running info task and drops the service reference and blinker before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    // Local methods
    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed to write system settings, so the result stays
        // true.
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Without a menu item yet, remember to start once the refresh action exists
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view serves as the progress indicator; the flag is
        // cleared once that has happened.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending start, so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a playlist built without tracks that carries this screen's cache key
     * and modes, then asks it to expand the four resource arrays and save the result to the cache
     * file. The answer arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both
     * stop the animation started here.
     */
    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio147115_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio147115_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147115_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147115_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147115_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147115_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the cache file, passing maxAgeMillis as MAX_AGE_MILLISECS; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.action.LOAD", null, this, Audio147115_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * intent starts, since the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app601131.Audio147115.PlaylistManager.action.SAVE", null, this, Audio147115_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        Audio147115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when both the service and a playlist exist and Playlist.isSamePlaylist matches
     * them; most UI updates from the service depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one. Otherwise the new list takes
        // the service's player state and a current index found from the service's current item,
        // unless the service holds another playlist altogether, in which case nothing is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service reports as current. Otherwise that item is looked up in the new
                    // list, first as an item and then by its url. If it is not found, the index is
                    // -1.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 on item X; if the new list has X at 3, 3
                    // stays; if X moved to 5, indexOf gives 5; if only an item with X's uri
                    // exists, at 7, that gives 7; otherwise -1.
                    if (currentTrack == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // setCurrentIndex runs only for an index the new list accepts, so a track not
                    // found leaves the list's own index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's player state, which savePosition later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Pause shows only when playing and the service plays this playlist; every other case shows
     * play. Buttons are looked up again when onCreate found none.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrent()) {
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
        } else {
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

    /**
     * Shuffle and repeat live in this named file, apart from getPreferences, which holds the list
     * position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(BROADCAST_PREFIX + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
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

    /**
     * Applies the mode to this playlist, reshuffling it when turned on, then to the service's
     * playlist, and stores it. The service list is shuffled separately only when its order differs
     * from this one, so a playlist object the two share is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
                // Example: when the service holds this very object, it was just shuffled above,
                // hasSameOrder returns true and no second shuffle happens.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the current icon with activeColor; SEQUENTIAL and any other mode reset the
     * drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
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

    /**
     * The service gets the mode through setRepeatMode and this playlist through its field; the
     * committed preference is what getRepeatMode returns from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and are told apart only by active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the track title view rather than the window title; statusText keeps the text so it can
     * be saved and compared with no_track.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is cached after the first lookup; a layout without it makes these calls do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Puts the bar back at 0 and the elapsed time at 0:00, looking the bar up again after onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing a second
     * toast; null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, which happens when no row is fully visible,
     * is stored as 0. With a playlist the player state and current index are stored too.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * False for null and for the uri that last failed. Example: after stream A fails it is
     * skipped, but once stream B fails, lastBadHtml becomes B and A is fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without the cache service or for a null or empty name; otherwise checks that the file
     * at the service's cache path exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Sets the current index, then takes the item from the adapter at that index; playback starts
     * only when the adapter returns an item and audioService exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service gets this playlist first so the TRACK_INDEX in the PLAY intent refers to it.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent playWithIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playWithIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", index);
            startService(playWithIntent);

            // Dropping titleView makes refreshPlaybackUi take the service text as the new title.
            titleView = null;

            // Without a live connection it binds with the play intent, and onServiceConnected
            // refreshes the controls; otherwise the controls refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playWithIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the seek bar up afresh each call, since onStop drops it. With the service playing this
     * playlist it sets max, progress and times from the service, restarts the updates while
     * playing and attaches a seek listener; otherwise it shows a disabled bar, zero times and the
     * no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when unset or still showing no_track, so an error or
                // status text stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitle(audioService.getNowPlayingText());
                }
                String current;
                int curPos = audioService.getCurrentPosition();
                // -1 from the service means no position yet and shows as 0:00; a duration of -1
                // likewise shows 0:00 below.
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    current = TimeFormatter.formatTime(curPos);
                } else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);
                String total;
                int duration = audioService.getDuration();
                if (duration != -1) {
                    total = TimeFormatter.formatTime(duration);
                } else {
                    total = "0:00";
                }
                setTotalTime(total);
                if (audioService.isPlaying()) {
                    // Starts the chain of one-second updates; progressUpdater reposts itself while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code also calls this listener with
                    // fromUser false and is ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play and pause buttons follow the service's own playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the service taken from the binder, refreshes the controls, blinks if paused on this
     * playlist, then reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder holds a reference to the service; its get() may return null, which the
            // null checks below handle.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // A service with no or an empty playlist receives this one; a service already on the
            // same playlist becomes the source, replacing this screen's object and the adapter's.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit autoPlayTrack wins over the pending flag, and both are cleared after
                // one play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Merges the shared audio_cache.dat, switches the service to this screen's own cache file,
     * gives the adapter the service as its cache tracker, then starts a CacheSyncTask to reconcile
     * row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The merge runs before setCurrent, in that order.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Audio147115_cache.dat");
            mediaTask = audioCacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(mediaTask);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio147115.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            mediaTask = null;
        }
    };

    /**
     * The same object as audioCacheService while connected, typed as CacheSource for the adapter;
     * refreshList hands it to a new adapter, where it may still be null.
     */
    private CacheSource mediaTask;

    // Playback UI methods
    private void startBlinking() {
        // Makes the elapsed time blink while paused; the blinker is a field initializer, so it
        // exists from construction.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the elapsed time is forced visible, since the blinker may have stopped in
     * its hidden phase; it acts only once currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the elapsed time between visible and invisible; Blinker decides how often it
     * runs.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Stops rescheduling once the service is not playing or onStop has dropped the seek bar; a
        // position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Local methods
    private void refreshList() {
        // Creates the adapter on first call with this activity as listener and mediaTask as cache
        // tracker, or swaps the playlist into the existing adapter; then restores the scroll
        // position and handles autoplay.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, mediaTask, R.layout.audio_list_row_audio147115));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous scroll location
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePosition, or 0 when none was
            // stored.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay request is honoured only when the service is stopped, or is paused on a
            // different list. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 2 with the service paused on another list plays track 2;
                // with the service paused on this list, the request is dropped.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the task state at once, then on the UI thread removes the progress dialog and fills
     * the info fields from the item and, for real metadata, the stream values. Artist, album and
     * year are emptied, so only title, stream info and description show.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_CANCEL_GET_INFO);
                    String shoutcast = "";
                    // Compared by reference with StreamMetadata.empty(), so only the object that
                    // method returns counts as empty metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline, any other value as online; the
                        // listener, peak, max and bitrate lines follow, each on its own line.
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Checked after the listener may have set lastBadHtml, so a failed download
                    // logs the invalid label and a successful one the valid label.
                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item, and refuses a
     * ringtone without a phone radio; each refusal shows a toast. The work itself runs in
     * SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTitleName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTitleName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone radio; only
                    // TYPE_RINGTONE is refused.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the asset folder and the ringtone type, and
                    // answers with a broadcast that SetRingtoneReceiver receives.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTitleName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTitleName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step after write-settings: with storage write permission the sound is set now and the
     * pending pair cleared; without it the permission is requested, behind an explanation dialog
     * when the platform advises one, and the answer arrives in onRequestPermissionsResult with the
     * save key as request code.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set on entry, so the request code is the
                                // save key.
                                ActivityCompat.requestPermissions(Audio147115.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code sets nothing but still clears the pending pair.
            switch (requestCode) {
                case SAVE_KEY_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_KEY_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_KEY_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Any type other than the three RingtoneManager types throws, so callers pass only those.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Lower-cases the category and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Puts the non-empty artist, album and year, joined by ", ", in brackets after the title, adds
     * the uri for shareable items and wraps the whole in listening_to. Example: title T, artist A,
     * no album, year Y gives "T (A, Y)".
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean includeArtist = artist != null && artist.length() > 0;
            boolean includeAlbum = album != null && album.length() > 0;
            boolean includeYear = year != null && year.length() > 0;
            if (includeArtist || includeAlbum || includeYear) {
                String details = "";
                if (includeArtist) {
                    details += artist;
                    if (includeAlbum) {
                        details += ", " + album;
                    }
                    if (includeYear) {
                        details += ", " + year;
                    }
                } else {
                    if (includeAlbum) {
                        details += album;
                        if (includeYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (includeYear) {
                            details += year;
                        }
                    }
                }
                details = " (" + details + ")";
                info += item.title + details;
            } else {
                info += item.title;
            }
            // A space separates the uri from the title text.
            if (item.isShareable()) {
                if (info.length() > 0) {
                    info += " ";
                }
                info += item.uri;
            }
        } else {
            // Without a title only the uri is used; with neither, listening_to receives an empty
            // text.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                info += item.uri;
            }
        }
        return getString(R.string.listening_to, info);
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs the checks off the UI thread and returns whether any cache entry changed;
         * onPostExecute then redraws the rows unless cancelled. onStop cancels it, and each loop
         * checks isCancelled before the next item.
         */
        Audio147115 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both flags are read once for the whole pass.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.canDownload();

                if (activity.audioService != null) {
                    // With the player bound, the service's current item, if the service plays this
                    // playlist, is set to STREAMING, PLAYING or PAUSED, and any other PLAYING or
                    // STREAMING entry becomes STOPPED. Against another playlist every item is
                    // compared with AudioItem.empty(), so none counts as streamed.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem streamedItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            boolean isItemStreamed = playlistItem.isSameTrack(streamedItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // For a pinned entry the keep flag is cleared unless the device
                                // has mounted storage and the file is present.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading only when
                                // NetworkState.canDownload() is true and the item is a
                                // downloadable non-live track.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isItemStreamed)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // Runs for every item, not only those in the cache, so the streamed
                            // item gets a state even without a cache entry.
                            if (isSamePlaylist && isItemStreamed) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run, and no entry's play state
                    // changes.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when not cancelled, something changed and the list view exists.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
