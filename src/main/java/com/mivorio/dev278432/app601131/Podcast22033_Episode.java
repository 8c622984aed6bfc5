/*
 * Runs the detail screen for one podcast episode: it shows the episode's text, a seek bar with
 * elapsed and total time, play and pause buttons, a status line, and menus for streaming,
 * downloading, deleting, rewinding and stopping. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService; both are bound in onStart and released in onStop,
 * along with three local broadcast receivers that feed service events back into the views. All
 * actions and receivers work from the shared playlist and trackIndex fields, and getCurrentUrl
 * turns that pair into the episode URL used to match broadcasts and cache entries. Service calls
 * are guarded by null checks because the bindings may complete after the user has already acted.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 * Answers the MivorioActivity hook methods with fixed values for this screen: analytics title and
 * type, parent class names, the detail and toolbar flags, and the layout. Most of the remaining
 * code keeps the views and menus in step with the two services.
 */
public class Podcast22033_Episode extends MivorioActivity {
    /**
     * Listener for the play button, and for the buttons area while the pause button is hidden. It
     * plays in playbackMode, which onStart reads from the podcast preferences, and then records a
     * Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playbackMode);

            getActivityTitleForAnalytics();
            final String category = "Podcast Episode";
            Analytics.trackEventWithCategory(category, "Play", "Podcast22033");
        }
    }

    /**
     * Listener for the pause button, and for the buttons area while the pause button is showing.
     * pausePlayback does nothing unless the audio service is on this exact track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete items and the context
     * menu leaves out both download entries. The field is static, so one value holds for every
     * instance of this screen.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static checker that isParentReachable consults with the "material" key to decide whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * One instance of each listener lives for the activity, so updatePlayPauseButtons can swap the
     * buttons area between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls and the episode header.
     */
    private int toolbarColor;
    /**
     * References to the options menu items, captured in onCreateOptionsMenu. They stay null until
     * that menu exists, which is why every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * -1 means not yet looked up. onCreate resolves it through AppUtils.getActivityIndex, and
     * showTrack turns it into the analytics channel name.
     */
    int categoryId = -1;

    private boolean showShareAction = true;
    /**
     * Stays STREAM until onStart replaces it with the preferred mode. playWithMode only looks at
     * it for remote episodes that are not cached.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Posts the delayed status refresh that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist can come from the playlist manager, from a new intent, or from the audio
     * service when the service already holds this screen's playlist. trackIndex of -1 means no
     * episode is shown yet, and then getCurrentUrl returns an empty string.
     */
    private Playlist playlist;
    private int trackIndex = -1;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView timeTotal;
    /**
     * Created in the instance initializer further down. Once started, it reposts itself every
     * second for as long as the player keeps playing.
     */
    private Runnable progressUpdater;

    /**
     * Flipped by the blinker on each tick so the elapsed time flashes while playback is paused.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    /**
     * Finds the seek bar on first use. onStop sets the field to null, so the view is looked up
     * again after a restart. Callers check the return value and then use the seekBar field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * audioBound is true from a successful onServiceConnected until onServiceDisconnected or
     * onStop. audioBindRequested blocks a second bind while one is pending. onStop resets both so
     * the next onStart binds again.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Fires when the AudioService binding completes. If the binder's service reference yields
        // null, the callback returns with audioBound still false and nothing in the views changes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            updateSeekBar();
            // Brings this screen's playlist and the service's playlist into line. If the service
            // has none or an empty one, this playlist is handed to it as player type 2. If both
            // are the same playlist, the service's instance is adopted so the current index and
            // player state are shared. A different playlist replaces the service's only when that
            // one is not Preparing, Playing or Paused, so playback started elsewhere is not cut
            // off.
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                    } else {
                        AudioService.PlayerState state = current.playerState;
                        if (state == AudioService.PlayerState.Preparing || state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused) {
                            // Don't switch playlist.
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
				// The options menu is rebuilt so the go-to-current-track item reflects the service
				// that has just connected.
				supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the track shown here, the elapsed time starts
                    // blinking at once instead of waiting for the next state broadcast.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it belongs here: the player type is 2, and either the playlist id starts with
                // this class name followed by "/" or the class name contains the playlist name.
                // For example, an id made of this class name, "/" and any suffix matches, and the
                // service's current index is then shown.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String clsName = Podcast22033_Episode.this.getClass().getName();
                        if ((current.id != null && current.id.startsWith(clsName + "/")) || clsName.contains(current.name)) {
                            playlist = current;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // The service connection was lost, so the flag and reference are cleared. Every caller of
        // audioService checks for null and falls back to a cache-only view or does nothing.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Same role as audioBindRequested, but for the cache service binding.
     */
    private boolean audioCacheBindRequested;
    /**
     * Fires when the cache service binding completes.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioCacheBound becomes true even if the reference yields null, but every later use
            // checks audioCacheService itself.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The shared "audio_cache.dat" is merged in first and "Podcast22033_cache.dat" is
                // then made current, and both happen before any status or progress is read for the
                // shown track.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22033_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Saved progress is skipped when the audio service is already on this
                        // playlist and track. In that case updateSeekBar shows the live player
                        // position, and the stored value would pull the bar back to an older spot.
                        boolean setProgress = true;
                        if (audioService != null) {
                            Playlist current = audioService.getPlaylist();
                            setProgress = !(playlist.isSamePlaylist(current) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (setProgress)
                            updateProgressFor(item.uri);
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Reacts to cache service broadcasts. Every branch except LOADED and STATUS_CHANGE reads the
     * FROM_URI extra and acts only when it equals getCurrentUrl, so events about other episodes
     * leave this screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast22033_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // The download has finished, or the file was already cached. The progress
                        // bar is hidden, the menu items are recalculated and the status shows
                        // DOWNLOADED before the cache entry is updated below.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                // Store the player's position together with the DOWNLOADED state,
                                // so a later play of the cached file resumes at the same spot. The
                                // position is only read while the audio service is on this track;
                                // otherwise only the state is written.
                                int pos = -1;
                                if (isCurrentTrackActive())
                                    pos = audioService.getCurrentPosition();
                                if (pos != -1)
                                    audioCacheService.setProgress(url, pos, CacheItem.CacheState.DOWNLOADED);
                                else
                                    audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // A temporary "deleted" message is shown. After 4500 ms it is replaced by
                        // PLAYING or PAUSED when the player is in that state, or otherwise by the
                        // cache status, and the menu items are checked again because the delete
                        // item should disappear.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown right away and uses this activity as its context, not
                        // the receiver's context.
                        Toast.makeText(Podcast22033_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // The status line is set to CANCELLED but the download progress bar is
                        // left as it is. The FileDownloader CANCELLED broadcast, handled further
                        // down, is the one that hides it.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // A non-empty ERROR_MESSAGE extra is shown inside the error_message
                        // template. Without one, the generic ERROR label is used.
                        String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        else
                            setStatusText(CacheItem.CacheState.ERROR);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the URL in the FILE extra instead of FROM_URI. It still
                // has to equal the current URL to be applied.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUrl())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                        if (statusStr != null) {
                            // The STATUS extra must be the exact name of a CacheState constant.
                            // valueOf throws IllegalArgumentException for any other text, and the
                            // receiver does not catch it.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                            //noinspection ConstantConditions
                            setStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null while its receiver is not registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so each start registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean audioCacheBound;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Tint used for the control icons and texts until applyToolbarColor replaces it with a theme
     * or swatch color.
     */
    private int tintColor = -536870913;
    /**
     * Set in onCreate, before onStart registers the receivers, and used for all registering and
     * unregistering, so only in-process local broadcasts reach the three receivers.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish runs before the default back handling, so the activity closes even if the base class
     * would otherwise handle back in some other way.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu entries that onCreateContextMenu adds with ids 11 to 19. Cases that
     * return directly record nothing. Only Stream (14), Play (15), and Download-and-play (11) when
     * the episode exists break out of the switch and reach the Play analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 14: // stream
                playWithMode(PlaybackMode.STREAM);
                break;
            case 15: // play
                playWithMode(playbackMode);
                break;
            // Download without autoplay. If the cache service is not bound yet, the same request
            // is sent as a DOWNLOAD intent with FROM_URI and AUTOPLAY=false through startService,
            // so the action still works before the binding completes.
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Download, then play. The PendingIntent built here reopens playback of this track
            // once the file is cached. It goes to the bound service directly, or else rides on the
            // DOWNLOAD intent as AUTOPLAY_INTENT with AUTOPLAY=true.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code from RequestCodes.next() keeps this PendingIntent
                        // from being matched with an earlier one that was built from an equal
                        // intent and the same code.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast22033.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Cancel only goes through the bound service. Unlike download and delete, it has no
            // intent fallback, so the entry has no effect while the cache service is unbound.
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            // Stop is sent as a STOP intent only while the service holds this playlist, even if it
            // is playing a different track of it.
            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Pause applies only when the service is on the exact track shown here.
            case 16: // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            // Rewind works on the player's current item of this playlist. It seeks the player to 0
            // and clears that item's stored progress. The bar and time label are reset only when
            // that item is also the track shown here, so rewinding from another episode's page
            // leaves that page's bar alone.
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through a break, that is for stream, play, and download-and-play with a
        // valid episode.
        getActivityTitleForAnalytics();
        final String category = "Podcast Episode";
        Analytics.trackEventWithCategory(category, "Play", "Podcast22033");
        return true;
    }

    /**
     * Sets up the views once. The broadcast manager is fetched first because onStart registers
     * receivers with it, and the control layout is inflated from its ViewStub before the play,
     * pause and buttons views are looked up, since they live inside that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22033_activity_title);

        // The stub is filled with the episode_controls layout. If inflation returns null, the stub
        // is hidden so no empty space is left.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        // Each control gets its click listener and is registered for the context menu, so a long
        // press opens onCreateContextMenu for it.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (categoryId == -1)
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22033");

        // Bundle.getInt returns 0 when the key is missing, but onSaveInstanceState always writes
        // "Track", with -1 when no episode was shown. The restored index is what onStart uses to
        // show the track again.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // On first launch the TRACK_INDEX extra picks the episode. With the default of -1,
        // showTrack finds no item and leaves the screen empty.
        if (playlist != null && trackIndex == -1) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int requestedTrack = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22033_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrack);
            }
        }
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch color yet, so applyToolbarColor takes the text color from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * Adds an entry only if its id is not present yet. For this reason the several calls for pause
     * (16) and stop (17) produce one entry each.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleResId) {
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
    }

    /**
     * Builds the long-press menu for the controls. Apart from the header, entries are added only
     * when both the cache service and the playlist are known. A downloadable episode that is not
     * cached gets download, cancel, stream, pause and stop choices. Any other episode gets play,
     * pause and stop. Rewind and delete are then added for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Download entries appear only when the episode is downloadable, not cached,
                // downloads are enabled, and canDownload allows its current cache state.
                if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUrl())) {
                    if (downloadsEnabled) {
                        if (canDownload(getCurrentUrl())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    // If the current url is already in the queue or downloading,
                    // add the cancel menu item.
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the cache status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, NONE, CANCELLED or
                    // ERROR all show it.
                    String file = getCurrentUrl();
                    CacheItem.CacheState state = CacheItem.CacheState.NONE;
                    boolean addStream = false;
                    if (audioCacheService != null) {

                        //noinspection ConstantConditions
                        state = audioCacheService.getStatus(file);
                        //noinspection ConstantConditions
                        addStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                    }
                    if (addStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else { // no item, can't cache or file already cached.
                    // Without an audio service isCurrentTrackActive returns false, so the negation
                    // is true, the right-hand side is never evaluated, and Play is always offered
                    // in that case.
                    if (audioService == null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        if (isCurrentTrackActive()) {
                            if (audioService.isPlaying()) {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }
                        }
                        if (isCurrentTrackActive()) {
                            if (audioService.isPlaying() || audioService.isPaused()) {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                }
                // The seekBar field is read directly here, so after onStop, before it is looked up
                // again, rewind is not offered.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever the current URL is cached, whichever branch ran
                // above.
                if (audioCacheService.isCached(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps the download, cancel, delete and go-to-track items so
     * their visibility can be changed later without searching the menu. The share item is shown as
     * a toolbar action with its icon, or removed when showShareAction is false. The menu is
     * finally passed to the base class overload that also takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null){
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The base class can load ads later, so the content banner is loaded again when it signals.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent for this already-running screen. It is stored with setIntent so a later
     * getIntent in onStart sees it, the playlist is refreshed from the manager only when the
     * manager has one, and a TRACK_INDEX of -1 keeps the episode already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast22033_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
                playlist = pl;
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Handles the toolbar menu. Download, delete and cancel mirror the matching context menu
     * entries, including the intent fallbacks when the cache service is not bound. The items that
     * are handled return true, and any other id goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Context context;
        switch (item.getItemId()) {
            case R.id.preferences:
                context = Podcast22033_Episode.this;
                intent = new Intent(context, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Jumps to the playlist's current index. A toast explains when there is no current
            // track (-1) or no playlist at all.
            case R.id.goto_current_track:
                int currentTrack = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds the shared text as title, an optional bracket of artist, album and date, then
            // the URI. For example, title "Ep 5", artist "Host", no album and a parsable pubDate
            // give "Ep 5 (Host, formatted date) uri". When the playlist exists but the track does
            // not, the text is empty. With no playlist, the activity title is used.
            case R.id.share: {
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String result = audioItem.title;
                        boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                        boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                        boolean hasDate = audioItem.pubDate != null && audioItem.pubDate.length() > 0;
                        // The bracket opens whenever any of the three fields is non-empty, even if
                        // the date then fails to parse. An episode with only an unparsable pubDate
                        // therefore gives "Ep 5 () uri".
                        if (hasArtist || hasAlbum || hasDate) {
                            result += " (";
                            if (hasArtist) {
                                result += audioItem.artist;
                                if (hasAlbum)
                                    result += ", " + audioItem.album;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(audioItem.pubDate);
                                    if (itemDate != null)
                                        result += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                result += audioItem.album;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(audioItem.pubDate);
                                    if (itemDate != null)
                                        result += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else {
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(audioItem.pubDate);
                                    if (itemDate != null)
                                        result += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            result += ")";
                        }
                        result += " ";
                        result += audioItem.uri;
                        title = result;
                    } else
                        title = "";
                }
                // The text is wrapped in the listening_to string and sent as a plain text
                // ACTION_SEND intent.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            // Same rewind behaviour as context entry 18: the player's current item is rewound, and
            // the bar is reset only if that item is the one shown.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Decides which menu items are visible each time the menu is prepared. Go-to-current-track
     * shows only when the service holds this playlist, has a current index, and that index is not
     * the one shown. Download, cancel and delete are all hidden when downloads are disabled or the
     * cache service or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            // show is true only for a downloadable episode that is not cached. Download also needs
            // canDownload, cancel also needs a QUEUED or DOWNLOADING state, and delete depends
            // only on the URL being cached.
            String file = getCurrentUrl();
            boolean show = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                //noinspection ConstantConditions
                show = !audioCacheService.isCached(file);
            }

            if (downloadItem != null)
                downloadItem.setVisible(show && canDownload(file));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(file));

            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown index under "Track", or -1 when nothing is shown, for onCreate to read
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Each start fills in the playlist and track if needed, reads the preferred play mode, binds
     * both services unless a bind is pending, and registers the three receivers. The updateSeekBar
     * call at the end only has an effect if the audio service is already connected; otherwise
     * onServiceConnected refreshes the bar when the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast22033_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            int track;
            // A saved or earlier trackIndex takes priority over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    track = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        // The audio service is bound with a START intent marked as player type 2. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds it, for example to finish a download. BIND_IMPORTANT raises its priority while
        // this screen is bound. When it is already bound, the two cache files are reloaded
        // instead.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22033_cache.dat");
        }
        // The service broadcasts this screen listens for: state, now-playing text, position, track
        // change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * requestSave runs before the cache service reference is cleared, so the progress and states
     * changed on this screen are saved. Both services are unbound and their flags reset so the
     * next onStart binds again. The receivers are unregistered, and the cached status and seek bar
     * views are dropped so they are found again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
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
     * A titleTextColor of -1 means the swatch has no color. In that case the controls and header
     * keep their backgrounds, but the tint is still refreshed from bodyTextColor, which itself
     * falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Picks the tint and applies it to the controls. A value other than -1 is used as is. With -1,
     * the text color of the theme named by the toolbar_theme attribute is used, and when that
     * attribute resolves to 0 the previous tint stays.
     */
    private void applyToolbarColor(int titleTextColor) {
        if (titleTextColor != -1)
            tintColor = titleTextColor;
        else {
            int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, resId));
            }
        }
        // With PorterDuff SRC_IN, the play and pause icons are drawn in the tint color wherever
        // the icon is opaque, so the icon shapes keep their outline.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shows the label of a cache state on the status line. STOPPED and READY clear the line
     * instead of showing a label. The view is found on first use and again after onStop.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * Fills the seek bar from the player or from the cache. The view is looked up again on every
     * call. If the service has no track, or is on another playlist or track, the bar shows this
     * episode's saved progress, or 0 when there is none, and the maximum and total time are left
     * as showTrack set them. Otherwise the maximum, position and total time come from the player.
     * Nothing changes until the audio service is bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = false;
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                isCurrentTrack = playlist.isSamePlaylist(current) && audioService.currentTrackIndex == trackIndex;
            }
            if (!audioService.hasTrack() || !isCurrentTrack) {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);
                    String trackTime = "0:00";
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        trackTime = TimeFormatter.formatTime(pos);
                    } else
                        seekBar.setProgress(0);
                    setCurrentTime(trackTime);
                } else
                    seekBar.setProgress(0);
            } else {
                // Values are in milliseconds, like item.durationSeconds * 1000 in showTrack. A
                // 1800-second episode gives a maximum of 1,800,000.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                String trackTime = "0:00";
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    trackTime = TimeFormatter.formatTime(pos);
                } else
                    seekBar.setProgress(0);
                setCurrentTime(trackTime);

                int duration = audioService.getDuration();
                trackTime = "0:00";
                if (duration > 0)
                    trackTime = TimeFormatter.formatTime(duration);
                setTotalTime(trackTime);
                // Starts the once-a-second refresh loop only while the player is playing. A paused
                // player keeps a static bar.
                if (audioService.isPlaying()) {
                    // Set a timer to continue to update the seek bar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // The listener is set again on every call. Only drags by the user do anything: the
            // player seeks only when it is on this track, and the time label and the stored cache
            // progress are always updated. This way a later play, which starts at getSeekPosition,
            // begins where the user dropped the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrent = false;
                            if (playlist != null) {
                                Playlist current = audioService.getPlaylist();
                                isCurrent = playlist.isSamePlaylist(current) && audioService.currentTrackIndex == trackIndex;
                            }
                            if (isCurrent)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null)
                                audioCacheService.setProgress(getCurrentUrl(), progress);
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

            // The pause button shows only when the player is playing this same track. A player
            // busy with another episode shows play here.
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying && isCurrentTrack)
                updatePlayPauseButtons(true);
            else
                updatePlayPauseButtons(false);
        }
    }

    /**
     * Makes exactly one of the play and pause buttons visible, and points the surrounding buttons
     * area at the matching listener, so a tap there pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts this episode with the given mode. It does nothing unless trackIndex is valid for the
     * playlist. The playlist is first handed to the service with autoplay. Local files and assets
     * are played directly. Downloadable non-live episodes are played from the cache if cached,
     * streamed in STREAM mode, or otherwise queued for download with autoplay.
     */
    private void playWithMode(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

                    // The start position is the seek bar's value, which may be restored progress
                    // or a user drag. It is also written back to the cache so the cache and the
                    // player agree.
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPos);

                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);

                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    // A downloadable episode needs the cache service even just to check whether it
                    // is cached, so without the service only a toast appears.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        //noinspection ConstantConditions
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(item.uri, seekPos);

                            // The status reads STREAMING when the service is already streaming
                            // this same URL, and PLAYING otherwise.
                            boolean playing = false;
                            if (audioService != null) {
                                AudioItem audioItem = audioService.getCurrentItem();
                                playing = isCurrentFile(audioItem.uri) && audioService.isStreaming();
                            }
                            setStatusText(playing ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);
                        } else {
                            // Playing a remote URL
                            if (mode == PlaybackMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(item.uri, seekPos);
                                // The status reads PLAYING when the service is already playing
                                // this URL from a cached file, and STREAMING otherwise.
                                boolean playing = false;
                                if (audioService != null) {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    playing = isCurrentFile(audioItem.uri) && audioService.isPlayingCachedFile();
                                }
                                setStatusText(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);

                            } else {
                                // Download mode queues the file only when canDownload allows its
                                // state, the URL is non-empty and storage is available. The
                                // current bar position is saved first so autoplay after the
                                // download resumes there, and a false return from download is
                                // reported with a toast.
                                if (canDownload(item.uri)) {
                                    String url = item.uri;
                                    if (url != null && url.length() > 0) {
                                        if (NetworkState.isStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.download(url, false, true, Podcast22033.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps playback running after this screen unbinds. If the service is not bound
     * yet, a bind is requested and onServiceConnected then refreshes the seek bar. Otherwise the
     * bar is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Pauses only when the service is on this playlist and track. PAUSED is written to the cache
     * before the PAUSE intent is sent, so the stored state is already set when the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            boolean isCurrent = playlist.isSamePlaylist(current) && audioService.currentTrackIndex == trackIndex;
            if (isCurrent) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Sets the bar to 0 without changing its maximum, and the elapsed label to "0:00".
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Null or empty strings never match, so the empty URL that getCurrentUrl returns when no track
     * is shown cannot match a broadcast.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    /**
     * True when the service holds this playlist, whichever track it is on. isCurrentTrackActive
     * below also requires that the service's track index equals trackIndex.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns false without a cache service. Otherwise it is true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null)
            return false;

        //noinspection ConstantConditions
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns false without a cache service. Otherwise a new download is allowed unless the file
     * is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so states such as NONE, CANCELLED or ERROR
     * allow one.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null)
            return false;

        //noinspection ConstantConditions
        CacheItem.CacheState state = audioCacheService.getStatus(file);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Recalculates the download, cancel and delete items outside the menu preparation pass. Each
     * item is changed only when its visibility differs, and the options menu is rebuilt only if at
     * least one item changed. Without a cache service or playlist, any visible item is hidden.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = item != null && item.isDownloadable() && !audioCacheService.isCached(file);
            if (downloadItem != null) {
                if (downloadItem.isVisible() != (show && canDownload(file))) {
                    downloadItem.setVisible(show && canDownload(file));
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here cancel shows only while the file is DOWNLOADING, whereas
                // onPrepareOptionsMenu also shows it for QUEUED. The next menu preparation applies
                // that wider rule.
                if (cancelDownloadItem.isVisible() != (show && audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING)) {
                    cancelDownloadItem.setVisible(show && audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible() != audioCacheService.isCached(getCurrentUrl())) {
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the episode at index. If the playlist has no item there, nothing changes, trackIndex
     * included. Otherwise it fills the text views, the cache status and progress, and the
     * duration, updates the menus, matches the buttons and status to the player state, and logs a
     * Show Track event.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String desc = item.description;
                String release = "";
                // A parsable pubDate becomes a relative phrase at minute resolution, such as a
                // number of minutes or days ago, measured from now. An unparsable one is shown as
                // its raw text.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date releaseDate = DateParser.parse(item.pubDate);
                    Date currentDate = new Date();
                    if (releaseDate != null)
                        release = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        release = item.pubDate;
                }
                String tmp;

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown as one-based "x of y". Index 2 in a playlist of 10 passes 3 and 10 to
                    // x_of_y.
                    tmp = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(tmp);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (release == null || release.length() <= 0) {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                } else {
                    if (dateText != null) {
                        dateText.setText(release);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                TextView descText = (TextView)findViewById(R.id.description_text);
                if (descText != null)
                    descText.setText(desc == null ? getString(R.string.no_description) : desc);

                // The dateText variable is reused for the artist heading.
                dateText = (TextView)findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);

                tmp = "";
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // tmp was just set to an empty string, so this check sends the code to the else
                // branch, which hides the artist heading, separator and text.
                if (tmp != null && tmp.length() > 0) {
                    if (dateText != null)
                        dateText.setVisibility(View.VISIBLE);
                    if (artistSeparator != null)
                        artistSeparator.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(tmp);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                    if (artistSeparator != null)
                        artistSeparator.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateStatusFor(item.uri);

                // The download progress bar stays visible only while the episode's cache state is
                // DOWNLOADING.
                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                if (audioCacheService != null) {
                    //noinspection ConstantConditions
                    state = audioCacheService.getStatus(item.uri);
                }
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                updateProgressFor(item.uri);

                // A known duration sets the total time label and the bar maximum in milliseconds,
                // so 1800 seconds gives a maximum of 1,800,000. When the duration is 0 or less,
                // the previous label and maximum stay.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.durationSeconds * 1000);
                }

                updateGotoTrackVisibility();
                updateCacheMenuItems();

                // The buttons follow the service's isPlaying. The status line and blinking follow
                // its state: Playing shows the cache state, or PLAYING if the cache has none;
                // Paused blinks; Stopped resets the bar; and Preparing shows "buffering" for a
                // downloadable episode that is not cached.
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayPauseButtons(isPlaying);

                    AudioService.PlayerState audioState = audioService.getState();
                    if (audioState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        //noinspection ConstantConditions
                        state = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        setStatusText(state);

                    } else if (audioState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        //noinspection ConstantConditions
                        state = CacheItem.CacheState.PAUSED;
                        setStatusText(state);
                    } else if (audioState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        //noinspection ConstantConditions
                        state = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        setStatusText(state);
                    } else if (audioState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // The analytics category is "Podcast (name)", where the name comes from
                // categoryId, and the label is the episode title.
                getActivityTitleForAnalytics();
                String channelName = AppUtils.getActivityName(this, categoryId);
                channelName = "Podcast (" + channelName + ")";
                final String episodeTitle = title;
                Analytics.trackEventWithCategory(channelName, "Show Track", episodeTitle);
            }
        }
    }

    /**
     * Returns the URI of the shown episode. It returns an empty string when there is no playlist
     * or no item at trackIndex, which is why every URL comparison first rejects empty strings.
     */
    private String getCurrentUrl() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                result = item.uri;
        }
        return result;
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null)
            result = seekBar.getProgress();
        return result;
    }

    /**
     * Go-to-current-track is visible when a track is shown, the service holds this playlist, and
     * the playlist's current index is not the shown one. The menu is rebuilt only when the
     * visibility actually changes.
     */
    private void updateGotoTrackVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = false;
            if (audioService != null && trackIndex != -1) {
                newVisibility = isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            }
            if (visible != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Blinker is created in the field initializer below, so the null check guards against it not
     * being set.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops blinking only once the time view has been found, and leaves the time visible so it is
     * not stuck hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a cache service the status line keeps its previous text.
     */
    private void updateStatusFor(String file) {
        if (audioCacheService != null) {
            //noinspection ConstantConditions
            setStatusText(audioCacheService.getStatus(file));
        }
    }

    /**
     * Only positive saved progress moves the bar and the time label. A stored 0 leaves whatever
     * they already show.
     */
    private void updateProgressFor(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The cache state wins over the player state unless it is NONE. A DOWNLOADED file that is
     * playing therefore shows DOWNLOADED, while a file the cache does not know shows the given
     * default, such as PLAYING or STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            //noinspection ConstantConditions
            state = audioCacheService.getStatus(file);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Both time labels look up their view lazily. timeCurrent is also the view the blinker
     * toggles.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(time);
    }

    private void setTotalTime(String time) {
        if (timeTotal == null)
            timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(time);
    }

    /**
     * Shows free text, such as an error message, "buffering" or download progress. setStatusText
     * is used when the text is the label of a cache state.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Finds the download progress bar lazily and hides it, for example once a download finishes,
     * fails or is cancelled.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * On each Blinker tick, the elapsed time is shown or hidden from blinkVisible, and the flag is
     * then flipped, so the label alternates between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
                if (timeCurrent != null) {
                    timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
        }
    });

    {
        // Created in an instance initializer so the runnable can post itself again by name. Each
        // run does nothing when the seek bar is null (after onStop) or the service is gone.
        // Otherwise it moves the bar to the live position when the player is on this track, and
        // schedules the next run a second later only while the player is playing, which ends the
        // loop on pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isCurrent = false;
                        if (playlist != null) {
                            Playlist current = audioService.getPlaylist();
                            isCurrent = playlist.isSamePlaylist(current) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (isCurrent) {
                            int progress = audioService.getCurrentPosition();
                            if (progress > 0) {
                                seekBar.setProgress(progress);
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            // Set a timer to continue to update the seek bar.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }
	
	/**
	 * Reacts to file downloader broadcasts about the current URL: progress updates the status text
	 * and the progress bar, while cancel and error set the status, hide the bar and recalculate
	 * the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                        // When the total size is known, the text reads "x of y" and the bar is
                        // scaled with TimeFormatter.toProgressValue, because the ProgressBar takes
                        // int values while byte counts are long. The bar is hidden once the
                        // current value reaches the maximum.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int currentProgress = TimeFormatter.toProgressValue(progressBytes);
                            int maxProgress = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)Podcast22033_Episode.this.findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxProgress);
                                downloadProgress.setProgress(currentProgress);
                                downloadProgress.setVisibility((currentProgress < maxProgress) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With an unknown total (0 or less), only the downloaded size is shown
                            // and the bar is left as it is.
                            setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else
                            setStatusText(CacheItem.CacheState.ERROR);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts: state changes update the buttons, status and blinking;
     * position updates move the bar and save the progress; and track changes follow the service to
     * another episode of this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                // Is the state change for our playlist?
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int audioType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem newItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // The state is applied only for player type 2, with a known playlist and item,
                // when the playlist's current index is the shown track and the broadcast item is
                // that same track. Any other state broadcast resets the bar, shows play and stops
                // blinking.
                if (audioType == 2 && playlist != null && newItem != null && playlist.getCurrentIndex() == trackIndex && newItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlayerState constant, since
                    // valueOf throws IllegalArgumentException otherwise.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        setStatusText(cacheState);

                    } else if (state == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        setStatusText(cacheState);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Starting playback can make the shown track the current one, so the
                    // go-to-current-track item is checked again.
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
                        updateGotoTrackVisibility();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // The position applies only when the FILE extra equals the current URL. The bar,
                // the time label and the stored cache progress all take the reported position,
                // which is 0 when the extra is missing.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, pos);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen.
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when the service holds this
                // playlist and the index differs from the one shown. showTrack then ignores an
                // index that has no item.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(newTrackIndex);
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Player errors only change the status line, and only while the audio service is
                // bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
