/*
 * Shows one episode from a podcast playlist and controls its playback and offline copy through two
 * bound services: an AudioService that plays tracks and an AudioCacheService that downloads files,
 * stores them and remembers listening positions. The shown episode is the pair playlist plus
 * currentIndex. showTrack fills the screen from that pair, and most actions first compare it with
 * the service's playlist and currentTrackIndex before they touch the player. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so live updates arrive only between those two calls. Player state, position, download progress
 * and cache status reach the screen only through those receivers, which update the seek bar,
 * status line, buttons and menus.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * podcast detail/controller
 */
public class Podcast22031_Episode extends MivorioActivity {
    /**
     * Starts the shown track in the current default playback mode and logs a play event. The play
     * button always uses it, and the buttons area uses it whenever updatePlayPauseButtons shows
     * play.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory(
                "Podcast Episode",
                "Play",
                "Podcast22031");
        }
    }
    /**
     * Pauses only when the service is on the shown track, because pausePlayback makes that check
     * itself. Any other tap is ignored.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Static, so the value is shared by every instance of this screen. It gates the download
     * entries in both the context menu and the options menu.
     */
    private static boolean downloadOptionEnabled = true;
    /**
     * Set when a bind request is sent and cleared in onStop. Together with audioServiceBound it
     * stops onStart from binding a second time before onServiceConnected has run.
     */
    private boolean audioServiceStarting;
    /**
     * Set only after the connection yields a non-null service, and cleared on disconnect and in
     * onStop.
     */
    private boolean audioServiceBound;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Palette colour painted on the controls and the header. It stays 0 until a swatch other than
     * white arrives.
     */
    private int toolbarColor;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the section index has not been looked up yet. onCreate resolves it, and showTrack
     * uses it to name the analytics category.
     */
    int sectionId = -1;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance, so both can then share one object.
     */
    private Playlist playlist;
    /**
     * Index of the shown track in playlist, and -1 when none is shown. It is saved under the key
     * Track. Every check of whether this track is active compares it with the service's
     * currentTrackIndex.
     */
    private int currentIndex = -1;
    /**
     * Looks up the seek bar lazily and caches it. onStop clears the cached view, so it is found
     * again after a restart. Callers then read the seekBar field directly, which this call has
     * just filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    private SeekBar seekBar;
    private boolean shareMenuEnabled = true;
    /**
     * Used until onStart reads the user's preferred mode.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    /**
     * Created with the activity, so it posts onto the thread that built the activity. It runs the
     * delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    private ProgressBar downloadProgress;
    /**
     * Menu item references that onCreateOptionsMenu fills in. They stay null until the menu is
     * built, so every method that updates them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    /**
     * Tint for the play and pause icons and for the control texts. applyToolbarColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache service is started and bound, and cleared in onStop together with
     * cacheBound, so the next onStart binds again.
     */
    private boolean cacheStarted;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Most methods
     * read null as meaning nothing plays on this screen.
     */
    private AudioService audioService;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Receives the player service's local broadcasts while the screen is started. It keeps the
     * seek bar, time labels, buttons and status line in step with the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is applied only when it concerns this screen: player type 2, the
            // playlist's current index equal to the shown one, and the broadcast item the same
            // track. Any other state means the shown track is not the one playing, so the controls
            // return to their idle look.
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int checkPlayerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                if (checkPlayerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlayerState constant, since Enum.valueOf throws
                    // on any other text or on null.
                    applyPlayerState(AudioService.PlayerState.valueOf(stateName));
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        // Once playback starts, the go-to-current item may need to be shown or
                        // hidden.
                        updateGotoCurrentVisibility();
                    }
                } else {
                    // Idle look: the position reads 0:00, the play button is shown, and the time
                    // label stops blinking and stays visible.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startTimeBlinking();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Positions arrive for whatever file the service plays. Only the shown file moves
                // the seek bar.
                if (isCurrentFile(path)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // Positions are in milliseconds, the same unit showTrack uses for the seek
                        // bar maximum.
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        // The position is also saved in the cache service, so reopening the
                        // episode resumes from here.
                        audioCacheService.setProgress(path, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // Moves to another track only while the service plays this screen's playlist. A
                // broadcast with the index already shown changes nothing.
                if (newTrackIndex != currentIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // ERROR is shown only while the player service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }

    }
    /**
     * True between a successful cache connection and onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Phase of the time-label blink, flipped on each blinker tick.
     */
    private boolean blinkOn;
    /**
     * Bound cache service. It is null before binding and after onStop. Methods that need it check
     * for it, and several menu actions send an intent to the service when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22031_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { 
        return getResources().getStringArray(R.array.activity_000_classes); 
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Receives the cache service's broadcasts. Except for LOADED, each branch acts only when the
     * broadcast's URI or path equals the shown track's file, so downloads of other episodes leave
     * this screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheIndexFilename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // LOADED is sent for each cache index file. Only the two index files this screen
                // merges and uses trigger a menu refresh.
                if (cacheIndexFilename != null && (cacheIndexFilename.equals("audio_cache.dat") || cacheIndexFilename.equals("Podcast22031_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    // applyCacheState also stores the player's position when the service is on
                    // this track.
                    applyCacheState(sourceUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    // A deleted notice is shown first. After 4500 ms it is replaced by the real
                    // state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The delayed check prefers the player's state, playing first and then
                        // paused, and otherwise uses the cache's record. It reads both services
                        // when it runs, so either may have been unbound by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as its context, and the text comes from the
                    // receiver's context.
                    Toast.makeText(Podcast22031_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    // A cancelled cache download shows CANCELLED, and the menus offer download
                    // again.
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    // A non-empty message is shown in full. Otherwise the generic ERROR label
                    // appears.
                    if (msg != null && msg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, msg));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (path != null && path.length() > 0 && path.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (statusName != null) {
                        // STATUS must name a CacheState constant, or valueOf throws.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        showCacheState(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }

    }
    /**
     * Each tick toggles the current-time label. With blinkOn false the label turns invisible and
     * blinkOn becomes true, and the next tick makes it visible again. stopTimeBlinking starts this
     * blinker, and startTimeBlinking stops it and leaves the label visible.
     */
    private Blinker repeatBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Receives the downloader's progress, cancel and error broadcasts for the shown file, and
     * updates the status line, progress bar and menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows both sizes and the bar fills. When the
                    // total is unknown (0), only the bytes so far are shown and the bar is left as
                    // it was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menus are refreshed on every progress tick. updateDownloadMenuItems rebuilds
                    // the menu only when a visibility really changes.
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, msg));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    // A download error also hides the progress bar, which the cache-service error
                    // branch does not do.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }

    }
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Builds the controls, wires the click and context-menu listeners, and picks the track from
     * saved state or from the launching intent. Binding the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle b) {
		super.onCreate(b);

        // One local, in-process manager both registers and unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22031_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the episode controls in place of the stub. NO_ID keeps the inflated root's
            // own id rather than overriding it.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        if (sectionId == -1) {
            // Looked up once, since later calls find sectionId already set.
            sectionId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22031");

        }

        // get the saved instance state, if present
        if (b != null) {
            // Restores the index that onSaveInstanceState wrote.
            currentIndex = b.getInt("Track");
            if (playlist != null && currentIndex != -1) {
                showTrack(currentIndex);
            }
        }

        if (playlist != null && currentIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22031_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad container. onDelayedAdLoad repeats this later.
        AdManager.loadBanner(this, contentContainer);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White stands for having no palette colour yet, so applyToolbarColor uses the theme's
        // toolbar text colour.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected void onToolbarSwatchReady(int palettePrimaryColor, int contrastBodyTextColor) {
        // White counts as no swatch, so the backgrounds stay as they are, but the icons and texts
        // are still recoloured below.
        if (palettePrimaryColor != Color.WHITE) {
            toolbarColor = palettePrimaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contrastBodyTextColor);
    }

    /**
     * Picks the tint for the controls. For white it reads the text colour of the theme named by
     * the toolbar_theme attribute, and keeps the previous iconColor when that attribute does not
     * resolve (id 0). Any other colour is used directly. It then tints play and pause with SRC_IN,
     * which keeps each icon's shape but replaces its colour, and colours five text views.
     */
    private void applyToolbarColor(int contrastBodyTextColor) {
        if (contrastBodyTextColor == Color.WHITE) {
            int toolbarTextAppearance = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTextAppearance != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTextAppearance));
            }
        }
        else {
            iconColor = contrastBodyTextColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(iconColor);
        }
        TextView downloadDate = (TextView) findViewById(R.id.date_text);
        if (downloadDate != null) {
            downloadDate.setTextColor(iconColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentContainer);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName classname, IBinder binder) {
            // The binder carries a reference to the service. A null result ends the callback
            // without marking the service as bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Fills the seek bar from the live player before the playlists are compared.
            updateProgressDisplay();

            // Matches this screen's playlist to the service's. With the same playlist, the screen
            // takes the service's instance. With a different one, it replaces the service's
            // playlist only when that playlist is not preparing, playing or paused. A missing or
            // empty service playlist is simply replaced. Type 2 marks the service as driven by
            // this screen.
            if (playlist != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                    }
                    else if (existingPlaylist.playerState != AudioService.PlayerState.Preparing &&
                            existingPlaylist.playerState != AudioService.PlayerState.Playing &&
                            existingPlaylist.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu items depend on the service, which is now known.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very track, the blinker starts so the paused
                // time flashes.
                if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                        stopTimeBlinking();
                    }
                }
            }
            else {
                Playlist existingPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen takes the service's playlist only when
                // it is non-empty, the service uses player type 2, and the playlist's id
                // starts with this class name or its name is contained in it.
                // It then shows the service's current track.
                if (existingPlaylist != null && existingPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String checkClassName = Podcast22031_Episode.this.getClass().getName();
                    if ((existingPlaylist.id != null && existingPlaylist.id.startsWith(checkClassName + "/")) || checkClassName.contains(existingPlaylist.name)) {
                        playlist = existingPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
            // Runs when the service connection is lost. onStop does its own unbinding and resets.
            audioServiceBound = false;
            audioService = null;
		}
    };

    /**
     * On connect, it merges audio_cache.dat and then makes Podcast22031_cache.dat the current
     * index, in that order, before it reads any status. The shown track's cache state and saved
     * position therefore come from the merged data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22031_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The saved progress is applied only when the player is not on this track.
                        // When it is, updateProgressDisplay already shows the live position.
                        if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete are set once the cache state is readable.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Adds an item only if its id is absent, so the branches below never produce a duplicate entry
     * even when two of them add the same id.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int nameResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, nameResId);
        }
    }

    /**
     * Context menu item ids, all in group 0. Each one matches a case in onContextItemSelected.
     */
    private final static int CTX_MENU_PLAY = 15;
    private final static int CTX_MENU_PLAY_STREAM = 14;
    private final static int CTX_MENU_REWIND = 18;
    private final static int CTX_MENU_STOP = 17;
    private final static int CTX_MENU_PAUSE = 16;
    private final static int CTX_MENU_CANCEL = 13;
    private final static int CTX_MENU_DOWNLOAD = 12;
    private final static int CTX_MENU_DELETE = 19;
    private final static int CTX_MENU_DOWNLOAD_AND_PLAY = 11;

    /**
     * Builds the long-press menu from the shown track's cache status and the player's state. Only
     * the header is set until both the cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentIndex);
            // For a downloadable file not yet cached: offer download actions, cancel while it is
            // queued or downloading, stream in most states, and pause or stop when this track is
            // active.
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadOptionEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, CTX_MENU_CANCEL, R.string.audio_context_menu_cancel_download);
                }
                {
                    String filePath = getCurrentFile();
                    boolean addItem = true;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(filePath);
                        // Stream is offered unless the file is streaming, downloading, downloaded,
                        // playing or paused. For example, a QUEUED file still gets the stream
                        // entry and a DOWNLOADING one does not.
                        addItem = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                    }

                    if (addItem) {
                        addMenuItemIfMissing(menu, CTX_MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                    }
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // For a cached or non-downloadable file, play is offered unless this track is
                // already playing. Pause and stop follow the same rules as above.
                if (audioService == null) {
                    // With no service, isCurrentTrackActive is false, so the condition holds
                    // without calling audioService.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whichever branch ran.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItemIfMissing(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the chosen entry. Each handled id returns true so the event ends here, and
     * unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CTX_MENU_REWIND:
                // Rewind seeks the service to 0 when it plays this playlist and resets the saved
                // position of the playlist's current item. It zeroes the bar only if the shown
                // track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case CTX_MENU_PLAY:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(
                    "Podcast Episode",
                    "Play",
                    "Podcast22031");
                return true;
            case CTX_MENU_PAUSE:
                // Pause is sent only for the active track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case CTX_MENU_STOP:
                if (isPlaylistActive()) {
                    // Stop is delivered as a service intent rather than as a direct call.
                    Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CTX_MENU_PLAY_STREAM:
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(
                    "Podcast Episode",
                    "Play",
                    "Podcast22031");
                return true;
            case CTX_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    // When bound, the cache service is called directly. Otherwise a DOWNLOAD
                    // intent starts it, carrying the same URI and AUTOPLAY false.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CTX_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        // The cache service receives this pending intent along with the download
                        // request. It targets playback of this track at currentIndex.
                        PendingIntent playIntent = Podcast22031.createPlayPendingIntent(this, playlist, currentIndex, currentItem.title, RequestCodes.next());
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory(
                            "Podcast Episode",
                            "Play",
                            "Podcast22031");
                        return true;
                    }
                }
                return true;
            }
            case CTX_MENU_CANCEL: {
                if (audioCacheService != null) {
                    // Cancel works only through the bound service.
                    audioCacheService.cancelDownload(getCurrentFile());
                } else {
                    return true;
                }
                return true;
            }
            case CTX_MENU_DELETE: {
                if (audioCacheService != null) {
                    // When bound, the file is deleted directly. Otherwise a DELETE intent with the
                    // file's URI starts the service.
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the bar's maximum to the total and shows the bar while progress is below it. For
     * example, 300 of 1200 shows a quarter-full bar and 1200 of 1200 hides it.
     */
    private void updateDownloadProgress(int progressBytes, int totalBytes) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalBytes);
            downloadProgress.setProgress(progressBytes);
            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the running screen for a new launch. The new intent becomes the current one, the
     * manager's current playlist replaces the shown one when it exists, and a TRACK_INDEX other
     * than -1 is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) return;
        setIntent(intent);

        Playlist existingPlaylist = Podcast22031_PlaylistManager.getCurrentPlaylist();
        if (existingPlaylist != null) {
            playlist = existingPlaylist;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		
		// currentIndex survives recreation under the key Track, and onCreate reads it back.
		icicle.putInt("Track", currentIndex);
	}

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
	/**
	 * Saves the cache index, then unbinds both services and unregisters the three receivers. Flags
	 * and service fields are reset so onStart binds afresh. The cached status-text and seek-bar
	 * views are dropped and looked up again when needed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // requestSave receives the bound instance, which may be null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
	}
	
	/**
	 * Takes the playlist from the manager if none is held, and shows the saved index or else the
	 * intent's TRACK_INDEX. It then rereads the preferred playback mode, binds both services and
	 * registers the receivers that onStop removes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast22031_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentIndex != -1) {
				showTrack(currentIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

        // The mode is reread on each start, so a preference change takes effect on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);


        // The starting flag stops a second onStart, run before onServiceConnected, from binding
        // again. The START intent tags this client as player type 2.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;

            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            // The cache service is started as well as bound, so its life is not tied to this
            // binding alone. BIND_IMPORTANT raises its priority while bound.
            cacheStarted = true;

            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START");
            intent.setClass(getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22031_cache.dat");
        }

        // Each receiver is created and registered only after onStop has cleared it, so it is never
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Refreshes the seek bar. If the service has not connected yet this does nothing, and
        // onServiceConnected repeats the call.
        updateProgressDisplay();
	}

	/**
	 * Inflates the menu and keeps references to the items whose visibility changes later. Share is
	 * forced into the toolbar with its own icon, or removed when sharing is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share: {
                // Builds the shared text. With a playlist it takes the track title, then, in
                // parentheses and comma-separated, whichever of artist, album and publication date
                // exist, then a space and the track URI. For example, title Ep 5, artist Ann, no
                // album and a parsable date give Ep 5 (Ann, date) uri. Without a playlist, the
                // screen title is shared.
                String title = getTitle().toString();
                if (playlist != null) {
                    title = "";
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean artistExists = artist != null && artist.length() > 0;
                        boolean albumExists = album != null && album.length() > 0;
                        boolean pubDateExists = pubDate != null && pubDate.length() > 0;
                        if (artistExists || albumExists || pubDateExists) {
                            title += " (";
                            if (artistExists) {
                                title += artist;
                                if (albumExists) {
                                    title += ", " + album;
                                }
                                if (pubDateExists) {
                                    // A date that DateParser cannot parse is left out. The
                                    // abbreviated date format shows no time of day.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (albumExists) {
                                title += album;
                                if (pubDateExists) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (pubDateExists) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                    }
                }
                // Shares plain text through the system's send chooser, wrapped in the listening_to
                // string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.rewind:
                // Same rewind steps as the context-menu entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the track the playlist marks as current. A toast explains when there is
                // no current track or no playlist.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets visibility whenever the menu is shown. Go-to-current appears only when the service
     * plays this playlist and its current track is known and differs from the shown one. Download
     * needs a downloadable, uncached item in a downloadable state, cancel needs it queued or
     * downloading, and delete needs it cached. Without the download option, the cache service or a
     * playlist, all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(matches && currentTrack != -1 && currentTrack != currentIndex);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadOptionEnabled && audioCacheService != null && playlist != null) {
            final String filePath = getCurrentFile();
            AudioItem item = playlist.getItem(currentIndex);
            boolean isPodcastOrAudio = item != null && item.isDownloadable() && !audioCacheService.isCached(filePath);
            if (downloadItem != null) {
                downloadItem.setVisible(isPodcastOrAudio && canDownload(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isPodcastOrAudio && isQueuedOrDownloading(filePath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False without the cache service. Otherwise true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filePath);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Allows a download in every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so, for
     * example, CANCELLED or ERROR can be retried. Returns false while the cache service is not
     * bound.
     */
    private boolean canDownload(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filePath);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its label. The view is
     * looked up on first use and again after onStop.
     */
    private void showCacheState(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

	/**
	 * Makes trackIndex the shown track and redraws everything for it. An index with no item leaves
	 * the screen unchanged. The order is: text fields, cache status and saved position, duration,
	 * menu items, and last the player's live state, which overrides the cache status while the
	 * player is active.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }
        currentIndex = trackIndex;

        String title = currentItem.title;
        String message = currentItem.description;
        String statusText = "";
        if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
            // A parsable date is shown relative to now with minute resolution and abbreviated. An
            // unparsable one is shown as its raw text.
            Date d = DateParser.parse(currentItem.pubDate);
            Date now = new Date();
            if (d != null) {
                statusText = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                statusText = currentItem.pubDate;
            }
        }

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText= (TextView) findViewById(R.id.track_text);
		String infoText = null;
		if (currentIndex != -1 && playlist != null) {
			// The counter is 1-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			infoText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(infoText);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}
		TextView timeText = (TextView) findViewById(R.id.date_text);
		if (statusText != null && statusText.length() > 0) {
			if (timeText != null) {
				timeText.setText(statusText);
				timeText.setVisibility(View.VISIBLE);
			}
		}
		else if (timeText != null) {
			timeText.setVisibility(View.GONE);
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
        String desc = message;
        // A missing description is replaced by the no_description text.
        if (desc == null) {
            desc = getString(R.string.no_description);
        }
		if (descriptionText != null) {
			descriptionText.setText(desc);
		}

        // artist
        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeader != null) {
                artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
		
		refreshCacheStatus(currentItem.uri);

        String path = currentItem.uri;
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(path) : CacheItem.CacheState.NONE;
        // The progress bar stays only while this file is downloading. Without the cache service
        // the status is taken as NONE, which hides the bar.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Moves the bar to the saved position, if one is stored.
        restoreProgress(currentItem.uri);
			
		if (currentItem.durationSeconds > 0) {			
			setTotalTime(TimeFormatter.formatDuration(currentItem.durationSeconds));						
			if (getSeekBar() != null) {
				// Seconds become milliseconds to match the positions, so 1830 s gives a maximum of
				// 1,830,000.
				seekBar.setMax(currentItem.durationSeconds * 1000);
			}
		}

        updateGotoCurrentVisibility();

        updateDownloadMenuItems();

        AudioService audioService = this.audioService;
        if (audioService != null) {
            // Reads the service's overall state through getState and mirrors applyPlayerState
            // branch by branch.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlayerState playerState = audioService.getState();
            if (playerState == AudioService.PlayerState.Playing) {
                updateProgressDisplay();
                startTimeBlinking();
                // While playing, a stored cache status such as DOWNLOADED or STREAMING is shown in
                // preference to PLAYING. PLAYING is used only when the cache has no record (NONE).
                status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                showCacheState(status);
            }
            else if (playerState == AudioService.PlayerState.Paused) {
                stopTimeBlinking();
                status = CacheItem.CacheState.PAUSED;
                showCacheState(status);
            }
            else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startTimeBlinking();
                status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                showCacheState(status);
            }
            else if (playerState == AudioService.PlayerState.Preparing) {
                startTimeBlinking();
                if (playlist != null) {
                    currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

		// The analytics category includes the section name found through sectionId.
		getActivityTitleForAnalytics();
		Analytics.trackEventWithCategory(
			"Podcast (" + AppUtils.getActivityName(this, sectionId) + ")",
			"Show Track",
			title);
	}

    /**
     * Shows go-to-current when the service plays this playlist, a track is shown and the
     * playlist's current index differs from the shown one. It changes the item and rebuilds the
     * menu only when visibility actually changes.
     */
    private void updateGotoCurrentVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean goodToShow = audioService != null && currentIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != currentIndex);
            if (visible != goodToShow) {
                goToCurrentTrackItem.setVisible(goodToShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Moves the bar to the cache's saved position for path. A value of 0 or less leaves the bar
     * and the time label untouched.
     */
    private void restoreProgress(String path) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(path);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatTime(seekPos));
            }
        }
    }

    /**
     * Shows the cache's status for filePath, and does nothing while the cache service is unbound.
     */
    private void refreshCacheStatus(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filePath);
            showCacheState(status);
        }
    }

    /**
     * Fits the download, cancel and delete items to the current cache state without waiting for
     * the menu to reopen. Each item changes only if its visibility differs, and the menu is
     * rebuilt once at the end only when something changed. Here cancel is shown only while
     * DOWNLOADING.
     */
    private void updateDownloadMenuItems() {
		boolean needsRefresh = false;
		
		if (audioCacheService != null && playlist != null) {
			final String filePath = getCurrentFile();
			AudioItem item = playlist.getItem(currentIndex);
			boolean isPodcastOrAudio = item != null && item.isDownloadable() && !audioCacheService.isCached(filePath);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean goodToShow = isPodcastOrAudio && canDownload(filePath);
                if (visible != goodToShow) {
                    downloadItem.setVisible(goodToShow);
                    needsRefresh = true;
                }
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean goodToShow = isPodcastOrAudio && audioCacheService != null && audioCacheService.getStatus(filePath) == CacheItem.CacheState.DOWNLOADING;
				if (visible != goodToShow) {
					cancelDownloadItem.setVisible(goodToShow);
					needsRefresh = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean goodToShow = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFile());
				if (visible != goodToShow) {
					deleteItem.setVisible(goodToShow);
                    needsRefresh = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist, every download-related item that is visible
			// is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRefresh = true;
			}
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
		}

		if (needsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

    private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    /**
     * Syncs the seek bar with the player. When the service holds this track, the bar takes the
     * player's duration and position, and a once-per-second refresh starts if it is playing.
     * Otherwise the cache's saved position is shown. It then installs the drag listener and sets
     * the play and pause buttons.
     */
    private void updateProgressDisplay() {
        // Looked up fresh on every call, replacing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean matchingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;

            if (audioService.hasTrack() && matchingPlaylist) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                // A position of 0 or less shows 0:00.
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // progressUpdater reschedules itself for as long as playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int seekPosition = audioCacheService.getProgress(currentItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data the bar returns to 0, but the time label keeps its text.
                    seekBar.setProgress(0);
                }
            }

            // set listener to update progress
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        		@Override
        		public void onStartTrackingTouch(SeekBar seekBar) {
        		}

        		@Override
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        			// Only drags by the user count. setProgress calls from the receivers and the
        			// updater also arrive here with fromUser false and are ignored, so positions
        			// are not sent back to the service.
        			if (fromUser && audioService != null) {
        				boolean matchingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == currentIndex;
        				if (matchingPlaylist) {
        					// The service seeks only when it is on this track. Otherwise only the
        					// saved position moves, and startPlayback later reads it from the bar
        					// as the start point.
        					audioService.seekTo(progress);
        				}
        				setCurrentTime(TimeFormatter.formatTime(progress));

                        String path = getCurrentFile();
                        if (audioCacheService != null) {
        				    audioCacheService.setProgress(path, progress);
                        }
        			}
        		}

        		@Override
        		public void onStopTrackingTouch(SeekBar seekBar) {
        		}        		
        	});
            // Pause is shown only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && matchingPlaylist);
        }
    }

    /**
     * Shows exactly one of play and pause, and points a tap on the whole buttons area at the
     * matching action: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs 1000 ms after each scheduling, on the seek bar's queue. It updates the position only
     * when the service is on the shown track. It reschedules itself only while playing, so a pause
     * or stop ends the loop until updateProgressDisplay starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run(){
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean matchingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == currentIndex;
                    if (matchingPlaylist) {
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up on first use.
     */
    private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

    /**
     * The parameter shadows the field, and the field holds the view, which is looked up on first
     * use.
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    /**
     * The label is looked up on first use. startTimeBlinking and the blinker depend on this field
     * being set.
     */
    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Stops the blinker and leaves the time label visible. It does nothing until setCurrentTime
     * has looked up the label.
     */
    private void startTimeBlinking() {
        if (repeatBlinker != null) {
            if (timeCurrent != null) {
                repeatBlinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the blinker. applyPlayerState and showTrack call it for the paused state, so the
     * frozen time flashes.
     */
    private void stopTimeBlinking() {
        if (repeatBlinker != null) {
            repeatBlinker.start();
        }
    }

    /**
     * Records status for path in the cache service. Nothing is stored without a path, the cache
     * service and a playlist.
     */
    private void applyCacheState(String path, CacheItem.CacheState status) {
        if (path == null || audioCacheService == null || playlist == null) return;

        AudioService audioService = this.audioService;
        // -1 marks that no service is bound on this track. In that case only the status is stored,
        // and any saved position is left as it was.
        int seekPos = audioService != null && isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
        if (seekPos != -1) {
            audioCacheService.setProgress(path, seekPos, status);
        } else {
            audioCacheService.setStatus(path, status);
        }
    }

    /**
     * Returns the cache's status for path, or defaultState when the cache has no record or is
     * unbound. For example, an uncached stream reports NONE, so PLAYING is shown, while a
     * downloaded file reports DOWNLOADED and that label wins.
     */
    private CacheItem.CacheState resolveCacheState(String path, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(path) : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Maps a player state to buttons, blink and status. Playing refreshes progress, keeps the time
     * steady and shows the cache-aware status. Paused blinks the time and shows PAUSED. Stopped
     * zeroes the bar and shows the cache-aware status. Preparing shows buffering only for a
     * downloadable item not yet cached.
     */
    private void applyPlayerState(AudioService.PlayerState playerState) {
        updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
        CacheItem.CacheState status;
        if (playerState == AudioService.PlayerState.Playing) {
            updateProgressDisplay();
            startTimeBlinking();
            status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            showCacheState(status);
        }
        else if (playerState == AudioService.PlayerState.Paused) {
            stopTimeBlinking();
            status = CacheItem.CacheState.PAUSED;
            showCacheState(status);
        }
        else if (playerState == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            startTimeBlinking();
            status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            showCacheState(status);
        }
        else if (playerState == AudioService.PlayerState.Preparing) {
            startTimeBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentIndex);
                if (item != null && item.isDownloadable()) {
                    if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Needs a playlist and a valid currentIndex. When the service is bound, it first takes this
     * playlist, is marked type 2 and is set to autoplay. The bar's position is passed as SEEK_TO
     * and also saved in the cache, so the start point is kept.
     */
    private void startPlayback(PlaybackMode mode) {
        if (playlist == null || !playlist.isValidIndex(currentIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(currentIndex);
        if (item == null) {
            return;
        }

        // There are four routes. Local files and resources play at once. Remote non-live items
        // play from the cache when stored there, stream in STREAM mode, or are otherwise
        // downloaded via download(path, false, true, playIntent), where the download menu passes false. Live
        // streams take none of these routes.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // Resumes from wherever the bar stands, or from 0 when there is no bar.
            int seekToPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekToPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekToPosition);
            }
            showCacheState(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else if (!item.isLiveStream() && item.isDownloadable()) {
            // Remote items need the cache service to choose between cached, streamed and
            // downloaded playback. Without it only a toast is shown.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.isCached(item.uri)) {
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int seekToPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekToPosition);
                audioCacheService.setProgress(item.uri, seekToPosition);
                // Shows STREAMING only when the service is already streaming this file, and
                // PLAYING otherwise.
                showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (mode == PlaybackMode.STREAM) {
                // The cache service cannot be null here, because the null case took the first
                // branch.
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                final int seekToPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekToPosition);
                audioCacheService.setProgress(item.uri, seekToPosition);
                // PLAYING when the service already plays a cached copy of this file, otherwise
                // STREAMING.
                final boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile();
                showCacheState(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
            } else if (canDownload(item.uri)) {
                {
                    // Download then play. The start position is stored first, and the pending
                    // intent targets playback of this track. A false return or missing storage is
                    // reported with a toast.
                    String path = item.uri;
                    if (path != null && path.length() > 0) {
                        if (NetworkState.isStorageAvailable()) {
                            final int seekToPosition = getSeekPosition();
                            audioCacheService.setProgress(item.uri, seekToPosition);
                            boolean success = audioCacheService.download(path, false, true, Podcast22031.createPlayPendingIntent(this, playlist, currentIndex, item.title, RequestCodes.next()));
                            if (!success) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the given intent. If it is not yet bound, it also binds with that
     * intent and onServiceConnected fills the display. When already bound, the display is
     * refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateProgressDisplay();
        }
    }

    /**
     * Acts only when the service is on the shown track. The PAUSED status is written to the cache
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex) {
            if (audioCacheService != null) {
                final String filePath = getCurrentFile();
                audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * False for a null or empty path, so an empty current file never matches.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFile());
    }

    /**
     * URI of the shown track, or an empty string when there is no playlist or no item at
     * currentIndex.
     */
    private String getCurrentFile() {
        final String filePath;
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentIndex);
            filePath = item != null ? item.uri : "";
        }
        else {
            filePath = "";
        }
        return filePath;
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when there is no bar.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * True only when the service plays this playlist and sits on the shown index. This is the
     * stricter of the two checks.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
    }

    /**
     * Requires only the same playlist, whatever track the service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Zeroes the bar if there is one, and always sets the time label to 0:00.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

}
