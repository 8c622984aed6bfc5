/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, delete and share it. onStart binds to a playback service and an audio
 * cache service and registers three local broadcast receivers; onStop unbinds and unregisters all
 * of them, so service-backed features only work between those two calls. Most screen updates come
 * from the bind callbacks and the receivers. The fields playlist and trackIndex choose the track
 * on screen, and helpers such as isCurrentTrackActive compare them with the playback service's
 * playlist and index before touching the seek bar, buttons or status line. Player commands reach
 * the playback service as intents; download and delete call the bound cache service directly and
 * send an intent to it only when it is not bound.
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
 * The screen needs both bindings to be live for caching, status and seek features, so most methods
 * check audioService or cacheService for null first and quietly skip the work when it is missing.
 */
public class Podcast21675_Episode extends MivorioActivity
{
    /**
     * Stays at -1 until onCreate looks up this activity's index. It is used only to build the
     * analytics category when a track is shown.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. It is assigned only by
     * showTrack, after the item is found, and by onCreate from the saved "Track" value;
     * onSaveInstanceState writes it back under that key.
     */
    private int trackIndex = -1;
    /**
     * Background colour from the toolbar swatch. It is kept only when the swatch gives something
     * other than -1.
     */
    private int toolbarColor = 0;
    /**
     * Static, so it is shared by every instance. When false, the download, cancel and delete
     * entries are hidden in the options menu and the two download entries are left out of the
     * context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Read once in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it
     * from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Static checker shared by all instances. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Mode used by the play button and the Play context item. It starts as STREAM and is replaced
     * by the stored preference on every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before the callback runs. Together with serviceBound
     * it stops onStart from binding a second time while a bind is still pending. onStop clears it
     * only when the binding completed.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService cacheService;
    /**
     * Same pending-bind guard as serviceBindRequested, but for the cache service connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. Its only use
     * here is the delayed status reset after a deleted download.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and a few text views. applyAccentColor keeps this starting
     * value when the toolbar theme attribute resolves to no resource.
     */
    private int accentColor = -536870913;

    /**
     * These references stay null until onCreateOptionsMenu has run. Every later visibility update
     * checks them for null, because receivers and bind callbacks can fire before the menu exists.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The same two listener instances go on the play button, the pause button and the buttons
     * container. updatePlayPauseButtons swaps the container's listener so a tap there toggles
     * playback.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Views cached lazily by their getters. onStop clears seekBar and statusView so the next
     * lookup calls findViewById again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private View buttonsView;
    
    /**
     * Holds the visibility the blinker applies next; each blinker run flips it.
     */
    private boolean blinkVisible;
    
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Starts the shown track in the mode from preferences, which defaults to streaming
            // until onStart has read it.
            startPlayback(playMode);

            // Record an event with analytics
            getActivityTitleForAnalytics();
            // Logs the play request under a fixed category, action and label, whatever track is
            // shown.
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21675");
        }
    };
    
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing unless the playback service is already on this track, because
            // pausePlayback checks that first.
            pausePlayback();
        }
    };

    /**
     * Each run shows or hides the current-time label and flips blinkVisible, so the elapsed time
     * flashes. startBlinking starts it while playing, stopped or preparing; stopBlinking stops it
     * on pause so a paused position stays readable.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is fetched lazily, so it can still be null when the blinker first runs.
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    
    /**
     * Self-rescheduling poll that keeps the seek bar and elapsed time in step with the player.
     * setupSeekBar starts it, and it reposts itself while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the chain when the seek bar has been cleared in onStop, when the service is
            // unbound, or when the player is neither playing nor paused. The next setupSeekBar
            // call restarts it.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }

            boolean isSamePlaylist =
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

            // The bar is moved only when the service is playing this exact track. Otherwise it
            // keeps the saved position shown for this episode.
            boolean sameTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
            
            if (sameTrack) {
                // Update progress
                int seekPos = audioService.getCurrentPosition();
                // A position of zero or less, for example before playback has really begun, is
                // shown as 0:00 rather than formatted.
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    showCurrentTime(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                // Reposts itself every 1000 ms only while playing. Pausing ends the chain even
                // though the check above still lets a paused player through once.
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * Runs when the playback service binds. It reconciles this screen's playlist with the one the
     * service already holds, then refreshes the seek bar, menu and blinking.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Expects the binder to be a ServiceBinder whose reference yields the AudioService. If
            // that reference gives null, the callback leaves serviceBound false and sets nothing
            // up.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Runs before the playlist reconciliation below, so its same-track check uses whatever
            // playlist this screen had before binding.
            setupSeekBar();

            // Three cases when this screen already has a playlist. If the service has none, it
            // gets this one. If it holds the same playlist, the service's object is adopted
            // because it has the live current index. If it holds another playlist, that one is
            // replaced only when it is not preparing, playing or paused.
            if (playlist != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist == null || curPlaylist.size() == 0) {
                    // No playlist exists. Hand this activity's playlist to the service.
                    audioService.setPlaylist(playlist);
                    // Sets the same player type value 2 that onStart's bind intent carries and
                    // that the state receiver filters on.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(curPlaylist)) {
                    // If this playlist is same, use the newer playlist.
                    playlist = curPlaylist;
                } else if (curPlaylist.playerState != AudioService.PlayerState.Preparing
                        && curPlaylist.playerState != AudioService.PlayerState.Playing
                        && curPlaylist.playerState != AudioService.PlayerState.Paused) {
                    // Only replace another playlist when it is not in use
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current-track item depends on which playlist the service holds, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here, blinking stops so the paused
                // time stays on screen. The item comparison guards against a same-index track from
                // different content.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    // Paused. Check if the items match.
                    AudioItem curItem = playlist.getCurrentItem();
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isSameTrack(serviceItem)) {
                        stopBlinking();
                    }
                }
            } else {
                // Get the current playlist and use it.
                Playlist curPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty and the service runs player type 2.
                if (curPlaylist == null || curPlaylist.size() <= 0
                        || audioService.getPlayerType() != 2) {
                    // The service is not playing anything
                    return;
                }
                // Check if the current playlist matches this activity.
                boolean sameActivity = false;
                // Ownership is decided by the class name the id starts with, then by the name
                // fragment. Only on a match does the activity take over the service's playlist and
                // jump to its current track.
                String activityClassName = Podcast21675_Episode.this.getClass().getName();
                // Example: an id that starts with this activity's class name followed by "/"
                // belongs here. Any other id falls back to checking whether the class name
                // contains the playlist's name.
                if (curPlaylist.id != null && curPlaylist.id.startsWith(activityClassName + "/")) {
                    sameActivity = true;
                } else {
                    String classNamePart = curPlaylist.name;
                    if (activityClassName.contains(classNamePart)) {
                        // We confirmed this playlist belongs to the current activity
                        sameActivity = true;
                    }
                }
                // Adopting the playlist also shows the service's current track, so reopening the
                // screen lands on what is playing.
                if (sameActivity) {
                    playlist = curPlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so the null checks elsewhere skip playback work until onStart
            // binds again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It loads the shared cache index and this podcast's own
     * index, then refreshes the status line, the saved position and the cache menu items for the
     * shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // The shared cache file is merged first, and then this podcast's file is made
                // current. onStart repeats the same two calls in the same order when the service
                // is already bound.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast21675_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String fileName = item.uri;
                        refreshCacheStatus(fileName);
                        boolean isCurrentFile = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) 
                                    && audioService.currentTrackIndex == trackIndex) {
                                isCurrentFile = true;
                            }
                        }
                        // Get saved position
                        if (!isCurrentFile) {
                            restoreDownloadProgress(fileName);
                        }
                    }
                    // Runs even when the shown item is missing, so the download, cancel and delete
                    // entries match the newly available cache state.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21675_activity_title);

        // Inflate the episode controls into the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it with the
            // stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering the play and pause buttons and the buttons container means a long press
            // on any of them opens the context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks up this activity's index once. onCreate checks for -1 so an index already set is
        // not looked up again.
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21675");
        }

        // Restores the shown track from the "Track" key written by onSaveInstanceState. It is
        // displayed here only if a playlist already exists; otherwise onStart shows it once the
        // playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1){
            Intent intent = getIntent();
            // Get the current track and then the info using the index
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast21675_PlaylistManager.getPlaylist();

                showTrack(requestedTrack);
            }
        }

        // Load the ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Use the volume buttons to adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default accent color from the toolbar theme
        applyAccentColor(-1);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Handles an intent delivered to an existing instance. The playlist is replaced only when the
     * manager returns one, and a missing TRACK_INDEX (-1) keeps the current track on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast21675_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Get the current track and then the info using the index
            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrack != -1) {
                showTrack(requestedTrack);
            }
        }
    }
    
    /**
     * Central refresh for one track. It fills the title, "x of y", date and description views,
     * then the cache status, saved position and duration, the menu items, the play state mirror
     * and analytics. An index that has no item changes nothing, including trackIndex.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(index);
        if (currentItem == null) {
            return;
        }

        trackIndex = index;

        String title = currentItem.title;
        String description = currentItem.description;

        String dateStr = "";
        // A parseable date is shown relative to now, abbreviated, with minute granularity, for
        // example "5 min. ago" or a short month form for older items. A date that cannot be parsed
        // is shown as it was stored.
        if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
            Date itemDate = DateParser.parse(currentItem.pubDate);
            Date now = new Date();
            if (itemDate != null) {
                int timeFlags = 
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE;
                dateStr = DateUtils.getRelativeTimeSpanString(
                        itemDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        timeFlags).toString();
            } else {
                dateStr = currentItem.pubDate;
            }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The format gets a 1-based position and the playlist size: index 2 in a playlist of
            // 10 gives the arguments 3 and 10.
            String trackStr = getString(R.string.x_of_y, index + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackStr);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateStr);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A missing description is replaced by the no_description string, so the view never
            // keeps the previous track's text.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionView.setText(description);
        }

        TextView artistLabelView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // Show the artist if we have it
        String artist = "";
        if (artist.length() > 0) {
            if (artistLabelView != null) {
                artistLabelView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabelView != null) {
                artistLabelView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        String fileName = currentItem.uri;
        // Shows the cache status of the new track at once. The player state block further down may
        // overwrite it when this track is active.
        refreshCacheStatus(fileName);
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(fileName);
        }
        // The download bar is hidden unless this track is downloading right now. Progress
        // broadcasts make it visible again while bytes arrive.
        if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Get saved position
        restoreDownloadProgress(fileName);

        // Show the duration if we have it
        int duration = currentItem.durationSeconds;
        // The feed's duration is in seconds and the seek bar works in milliseconds: a 90-second
        // item sets the maximum to 90000. When the duration is unknown (0), the bar keeps its
        // previous maximum.
        if (duration > 0) {
            String strDuration = TimeFormatter.formatDuration(duration);
            showTotalTime(strDuration);
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(duration * 1000);    // ms
            }
        }
        
        updateGoToCurrentTrackItem();

        updateCacheMenuItems();
        
        // Mirrors the state handling of AudioServiceReceiver so a track opened mid-playback shows
        // the right buttons, blinking and status without waiting for the next broadcast.
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing) {
                setupSeekBar();
                startBlinking();
                fileName = getCurrentTrackUrl();
                // A status stored in the cache takes precedence. For example, a track marked
                // DOWNLOADED shows that label; PLAYING is shown only when the cache status is
                // NONE.
                cacheStatus = resolveCacheStatus(fileName, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheStatus);
            } else if (state == AudioService.PlayerState.Paused) {
                stopBlinking();
                cacheStatus = CacheItem.CacheState.PAUSED;
                showCacheStatus(cacheStatus);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startBlinking();
                fileName = getCurrentTrackUrl();
                cacheStatus = resolveCacheStatus(fileName, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheStatus);
            } else if (state == AudioService.PlayerState.Preparing) {
                // While preparing, buffering text is shown only for downloadable items that are
                // not already cached, since cached files play from local storage.
                startBlinking();
                // Show the buffering status but only if 
                // the file is not downloaded and stored in the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isCached = false;
                        if (cacheService != null) {
                            isCached = cacheService.isCached(audioItem.uri);
                        }
                        if (!isCached) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        String action = "Show Track";
        // The category combines a fixed prefix with this activity's name resolved from sourceId;
        // the label is the track title.
        String category = "Podcast (" + AppUtils.getActivityName(this, sourceId) + ")";
        Analytics.trackEventWithCategory(category, action, title);
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons container runs whichever
     * action the visible button stands for. Missing button views are looked up again first.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads the playlist, shows the requested track, reads the play mode, binds both services and
     * registers the receivers. Binding is asynchronous, so the service-dependent UI mostly
     * finishes in the connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast21675_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            int requestedTrack = -1;
            // A track index restored in onCreate takes priority over the intent's TRACK_INDEX, so
            // rotating the screen does not jump back to the track the screen was opened with.
            if (trackIndex != -1) {
                // Use the value from onCreate (it came from a saved instance)
                requestedTrack = trackIndex;
                showTrack(requestedTrack);
            } else {
                // If it was not set from saved state, check if the intent has it.
                Intent intent = getIntent();
                if (intent != null) {
                    requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        showTrack(requestedTrack);
                    }
                }
            }
        }

        // Load the default play mode used when the user pushes play.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already pending. BIND_AUTO_CREATE creates the service
        // if needed, and the extra tells it player type 2.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, 
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, 
                getApplicationContext(), AudioCacheService.class);
                // Start the service explicitly before binding
                startService(intent);
                bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast21675_cache.dat");
        }

        // The receivers are created on each start and nulled in onStop, so a null check here means
        // not registered yet. The three filters cover player, downloader and cache broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // This call returns early when the playback service is not bound yet. The connection
        // callback calls it again once the service arrives.
        setupSeekBar();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the shown track under "Track" so onCreate can restore it after the system recreates
     * the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the value so if the system stops the activity in the middle, 
        // the value gets restored.
        outState.putInt("Track", trackIndex);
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
     * Releases everything onStart acquired. The cache save is requested first, while cacheService
     * still refers to the bound service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        // The pending flags are cleared together with the bound flags so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Dropping the cached views forces fresh lookups after restart. The null seekBar also
        // makes a pending progressUpdater run return at once.
        statusView = null;
        seekBar = null;
    }
    
    /**
     * A toolbar colour of -1 means no colour was found, so the backgrounds keep their layout
     * colours. The accent colour is applied in either case, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBkgColor, int accentColor2) {
        if (toolbarBkgColor != -1) {
            toolbarColor = toolbarBkgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(accentColor2);
    }

    /**
     * An accent of -1 reads the text colour of the theme named by the toolbar_theme attribute. Any
     * other value is used as it is. The colour then tints the two buttons and five text views.
     */
    private void applyAccentColor(int accentColor2) {
        if (accentColor2 == -1) {
            // Use the accent color of the toolbar theme
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
            }
        } else {
            accentColor = accentColor2;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colours with the accent while keeping its shape.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        // Apply the accent color to the few text views in the layout.
        // All others use the theme color.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    
    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout set here must contain the music_controls stub and the views that onCreate and
        // showTrack look up by id; every lookup tolerates a missing view.
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21675_activity_title);
    }

    /**
     * Reloads the banner into the same container onCreate uses when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Builds a long-press menu that depends on cache and player state. Item ids are 11 to 19
     * because Menu.NONE is 0, and onContextItemSelected switches on the same values.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header is shown, since every entry
        // below needs one of them.
        if (cacheService == null || playlist == null) {
            return;
        }
        
        AudioItem item = playlist.getItem(trackIndex);
        // The first branch is for a downloadable track that is not cached: it can offer download,
        // cancel, stream, pause and stop, but not plain Play.
        if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentTrackUrl())) {
            if (downloadEnabled && canDownload(getCurrentTrackUrl())) {
                addMenuItem(menu, Menu.NONE + 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, Menu.NONE + 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                addMenuItem(menu, Menu.NONE + 13, R.string.audio_context_menu_cancel_download);
            }
            // Only show the Stream command if there is no relevant status
            boolean showStreamCommand = false;
            if (cacheService != null) {
                CacheItem.CacheState status = cacheService.getStatus(getCurrentTrackUrl());
                // Stream is offered only when the cache status shows nothing already in progress
                // or finished, for example NONE or CANCELLED.
                showStreamCommand = status != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED;
            }
            if (showStreamCommand) {
                addMenuItem(menu, Menu.NONE + 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, Menu.NONE + 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, Menu.NONE + 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(menu, Menu.NONE + 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(menu, Menu.NONE + 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, Menu.NONE + 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, Menu.NONE + 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the seek bar is past zero, whether the position came from
        // playback or from the saved progress.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, Menu.NONE + 18, R.string.audio_context_menu_rewind);
        }
            
        // Add the delete option (if it has been downloaded)
        if (cacheService.isCached(getCurrentTrackUrl())) {
            addMenuItem(menu, Menu.NONE + 19, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Cases that end with break fall through to the Play analytics event at the bottom. Cases that
     * return true skip it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        switch (id) {
        // Download and play: the pending intent lets the cache service reopen this podcast and
        // start the track once the file has been saved.
        case Menu.NONE + 11:        // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Create a pending intent that will start this activity
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast21675.getPlayPendingIntent(this, playlist, trackIndex, 
                            audioItem.title, requestCode);
                    if (cacheService != null) {
                        // Uses the same call shape as startPlayback's download-then-play path,
                        // then breaks so the Play event is logged.
                        cacheService.download(getCurrentTrackUrl(), false, true, pendingIntent);
                        break;
                    }
                    // When the cache service is not bound, the same request goes out as a DOWNLOAD
                    // intent with autoplay set and the pending intent attached.
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, 
                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    break;
                }
            }
            // Reached only when there is no playlist or no item at trackIndex, so nothing is
            // logged.
            return true;
        case Menu.NONE + 12:        // Download
            if (cacheService != null) {
                cacheService.download(getCurrentTrackUrl(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(intent);
            return true;
        case Menu.NONE + 13:        // Cancel download
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentTrackUrl());
            }
            return true;
        case Menu.NONE + 14:        // Stream
        {
            // Stream forces STREAM mode whatever the preference, so an uncached downloadable track
            // plays without being downloaded first.
            PlaybackMode playValue = PlaybackMode.STREAM;
            startPlayback(playValue);
            break;
        }
        case Menu.NONE + 15:        // Play
        {
            // Play uses the preferred mode. In a download mode, an uncached downloadable track is
            // downloaded and then played.
            PlaybackMode playValue = playMode;
            startPlayback(playValue);
            break;
        }
        // Pause is sent only when the service plays this exact track. pausePlayback repeats that
        // check.
        case Menu.NONE + 16:            // Pause
            if (isCurrentTrackActive()) {
                pausePlayback();
            }
            return true;
        case Menu.NONE + 17:            // Stop
            // Stop is sent when the service holds this playlist, even if it is on another track.
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, 
                            getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case Menu.NONE + 18:            // Rewind
            // Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
            // can differ from the shown track. The bar and time label are reset only when the
            // shown track is the active one.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                // Save the position
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            }
            return true;
        // Delete calls the cache service directly when bound, otherwise sends a DELETE intent. The
        // DELETED broadcast then updates the status line and menu.
        case Menu.NONE + 19:        // Delete download
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentTrackUrl());
                return true;
            }
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, 
                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
                startService(intent);
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        // Record the play event with analytics
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21675");
        return true;
    }
    
    /**
     * findItem keeps at most one menu entry per id, so adding the same id again has no effect.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
        // Avoid adding duplicate items
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, textId);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes later.
     * The share item is either pinned with its icon or removed, depending on showShareOption.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to the items that can be shown or hidden.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        // Cache related
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility every time the menu is prepared. updateGoToCurrentTrackItem and
     * updateCacheMenuItems also change these items between preparations and then invalidate the
     * menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: the service plays index 4 of the same playlist while index 2 is shown,
                // so the item appears. It is hidden when index 4 is shown or when the current
                // index is -1.
                boolean showItem = samePlaylist && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex;
                goToCurrentTrackItem.setVisible(showItem);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download is shown for downloadable, uncached tracks that canDownload allows. Cancel is
        // shown while the track is queued or downloading. Delete is shown once the track is
        // cached. All three are hidden when downloads are disabled or a service or the playlist is
        // missing.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String fileName = getCurrentTrackUrl();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                boolean isCached = cacheService.isCached(fileName);
                if (!isCached) {
                    isDownloadable = true;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentTrackUrl()));
            }
        } else {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        switch (id){
        // Same rewind steps as the context menu: seek the service to 0, store 0 for the playlist's
        // current item, and reset the bar only when the shown track is active.
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                // Save the position
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            }
            return true;
        case R.id.stop:
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, 
                            getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        // Jumps to the track the playlist marks as current. A toast explains the case with no
        // playlist or no current track (index -1).
        case R.id.goto_current_track:
        {
            String toastText = "";
            if (playlist == null) {
                toastText = getString(R.string.error_no_playlist);
            } else {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                    return true;
                } else {
                    toastText = getString(R.string.no_current_track);
                }
            }
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return true;
        }
        // Cache related
        case R.id.download:
            // Download without autoplay. When the cache service is not bound, a DOWNLOAD intent
            // with AUTOPLAY false is sent instead.
            if (cacheService != null) {
                cacheService.download(getCurrentTrackUrl(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(intent);
            return true;
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentTrackUrl());
            }
            return true;
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCache(getCurrentTrackUrl());
                return true;
            }
            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, 
                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUrl());
                startService(intent);
            return true;
        // Share related
        case R.id.share:
            String title = "";

            String shareText = "";
            title = getTitle().toString();
            if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album; 
                                }
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        int format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        trackTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), 
                                            format);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        int format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        trackTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), 
                                            format);
                                    }
                                }
                            } else if (hasDate) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    int format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                    trackTitle += DateUtils.formatDateTime(this, itemDate.getTime(), 
                                        format);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += audioItem.uri;
                        shareText = trackTitle;
                    }
                    title = shareText;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts or queues playback of the shown track. Local files and assets always play. For
     * downloadable, non-live items, a cached file plays, STREAM mode streams it, and any other
     * mode downloads it with a pending intent that plays it afterwards. Each branch that plays
     * passes the seek bar position so playback resumes where the bar shows.
     */
    private void startPlayback(PlaybackMode playerType) {
        if (playlist == null) {
            return;
        }
        // An index outside the playlist ends here before the service is touched.
        if (!playlist.isValidIndex(trackIndex)) {
            // No track is initialized (Invalid index).
            return;
        }
        // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra refers
        // to this playlist. Autoplay is enabled on the service.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        
        // Local files and assets skip all cache checks and play at once. The current bar position
        // is stored as this track's saved progress.
        if (item.isLocalFile() || item.isAsset()) {
            // Always start the service (play explicitly requested).
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, 
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // The bar holds the saved or user-dragged position in milliseconds. It becomes SEEK_TO
            // and is also written to the cache, so a drag made while another track played is
            // honoured here.
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startPlaybackService(intent);
        } else if (!item.isLiveStream() && item.isDownloadable()) {
            // Downloadable items need the cache service to check whether a local copy exists, so
            // playback is refused with a toast while it is unbound.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            boolean isCached = cacheService.isCached(item.uri);
            if (isCached) {
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, 
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                CacheItem.CacheState status;
                // The label says STREAMING when the service is already streaming this same file,
                // and PLAYING otherwise, since a cached file plays locally.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()) {
                    status = CacheItem.CacheState.STREAMING;
                } else {
                    status = CacheItem.CacheState.PLAYING;
                }
                showCacheStatus(status);
                startPlaybackService(intent);
            } else if (playerType == PlaybackMode.STREAM) {
                // Stream the file
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, 
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                CacheItem.CacheState status;
                // While streaming, the label says PLAYING only when the service is already playing
                // a cached copy of this file.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingCachedFile()) {
                    status = CacheItem.CacheState.PLAYING;
                } else {
                    status = CacheItem.CacheState.STREAMING;
                } 
                showCacheStatus(status);
                startPlaybackService(intent);
            } else {
                // Only download and cache if external storage is available
                if (canDownload(item.uri)) {
                    String url = item.uri;
                    if (url != null && url.length() > 0) {
                        if (NetworkState.isStorageAvailable()) {
                            int seekTo = getSeekProgress();
                            cacheService.setProgress(item.uri, seekTo);
                            boolean started = cacheService.download(url, false, true, Podcast21675.getPlayPendingIntent(this,
                                    playlist, trackIndex, item.title, RequestCodes.next()));
                            // download returns whether the request was accepted. A false result is
                            // shown as a toast and nothing else changes.
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, 
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the shown track's uri, or "" when there is no playlist or item. The receivers
     * compare incoming URIs with it, and the empty value never matches because they drop empty
     * URIs first.
     */
    private String getCurrentTrackUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    
    /**
     * Null and empty names never count as the current file, so broadcasts that lack a file extra
     * are ignored.
     */
    private boolean isCurrentFile(String fileName) {
        return  (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentTrackUrl()));
    }
    
    /**
     * True only when the service holds this playlist and its current index equals the shown track.
     * Player-facing updates use this to stay off other tracks.
     */
    private boolean isCurrentTrackActive() {
        boolean active = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
                    && audioService.currentTrackIndex == trackIndex) {
                active = true;
            }
        }
        return active;
    }

    /**
     * A looser check than isCurrentTrackActive: the service holds this playlist, on any track.
     * Stop, rewind and track-change handling rely on it.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                active = true;
            }
        }
        return active;
    }
    
    /**
     * Marks the shown track PAUSED in the cache before sending PAUSE, so the saved status is right
     * even if the activity stops before the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack =
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, 
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    
    /**
     * Returns false while the cache is unbound. Otherwise downloads are allowed unless the file is
     * already queued, downloading, downloaded or playing; for example NONE, CANCELLED and ERROR
     * allow a new request.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }
    
    /**
     * True only for QUEUED or DOWNLOADING, which are the states where cancelling makes sense. An
     * unbound cache gives false.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        boolean result = false;
        if (cacheService == null) {
            return result;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            result = true;
        }
        return result;
    }
    
    /**
     * Handles playback service broadcasts: state changes drive the buttons, blinking and status;
     * position updates move the bar; track changes follow the service; errors show the error
     * status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra(
                        "com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // Only react to the file player while it plays the track shown here
                if (playerType == 2 
                        && playlist != null && item != null 
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameTrack(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to name a PlayerState constant; the filter
                    // above has already limited this to type 2 players on the shown track.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    String fileName;
                    CacheItem.CacheState status;
                    if (state == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        fileName = getCurrentTrackUrl();
                        status = CacheItem.CacheState.PLAYING;
                        status = resolveCacheStatus(fileName, status);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        showCacheStatus(status);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        fileName = getCurrentTrackUrl();
                        status = CacheItem.CacheState.STOPPED;
                        status = resolveCacheStatus(fileName, status);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        startBlinking();
                        // Show the buffering status but only if 
                        // the file is not downloaded and stored in the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                boolean isCached = false;
                                if (cacheService != null) {
                                    isCached = cacheService.isCached(audioItem.uri);
                                }
                                if (!isCached) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    
                    if (state == AudioService.PlayerState.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                int seekPos = 0;
                // Positions for other files are ignored. For the shown file, the bar and time
                // label move, and the position is saved in the cache so it survives leaving the
                // screen.
                if (isCurrentFile(fileName)) {
                    seekPos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPos);
                        showCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    // Cache the position so the status can be saved
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, seekPos);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Update the now playing audio item
                int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the comparison is against the outer
                // field. The screen follows the service only when the index changed and the
                // service still plays this playlist.
                if (trackIndex != Podcast21675_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Any player error shows the ERROR status for the shown track, whichever file
                // failed.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Handles cache service broadcasts, acting only on the shown track's uri. Each branch updates
     * the status line and the cache menu items, and DELETED also restores the status after a
     * delay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (fileName != null) {
                    // Audio cache name or cache index for this activity
                    if (fileName.equals("audio_cache.dat") 
                            || fileName.equals("Podcast21675_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if downloading the item for this activity
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if downloading the item for this activity
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            int seekPos;
                            if (isCurrentTrackActive()) {
                                seekPos = audioService.getCurrentPosition();
                            } else {
                                seekPos = -1;
                            }
                            if (seekPos != -1) {
                                cacheService.setProgress(fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if the item for this activity was deleted
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        // Show the deleted status for a while, then the current state again
                        final int DELAY_MILLIS = 3 * 1500;
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            state = CacheItem.CacheState.PLAYING;
                                            showCacheStatus(state);
                                        } else if (audioService.isPaused()) {
                                            state = CacheItem.CacheState.PAUSED;
                                            showCacheStatus(state);
                                        } else {
                                            if (cacheService != null) {
                                                state = cacheService.getStatus(getCurrentTrackUrl());
                                                showCacheStatus(state);
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            state = cacheService.getStatus(getCurrentTrackUrl());
                                            showCacheStatus(state);
                                        }
                                    }
                                    updateCacheMenuItems();
                                }
                            }, DELAY_MILLIS);
                        }
                        Toast.makeText(Podcast21675_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if the item for this activity was cancelled
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        // A cancelled download shows CANCELLED and refreshes the menu, which lets
                        // canDownload offer Download again.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if the error concerns the item for this activity
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        // A non-empty error message from the broadcast is shown inside the
                        // error_message format. Without one, the generic ERROR label is shown.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    // Only update if status was updated to the item for this activity
                    if (fileName.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        String statusValue = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                        if (statusValue != null) {
                            // The STATUS extra must name a CacheState constant for valueOf. The
                            // label and menu then follow the cache's new state.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
                            showCacheStatus(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles downloader broadcasts for the shown track: byte progress, cancellation and errors.
     * The latter two also hide the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if downloading the item for this activity
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        long bytesDownloaded = 0L;
                        bytesDownloaded = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                        long totalBytes = 0L;
                        totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                        
                        // With a known total, the bar and the "x of y" text are both updated. With
                        // a total of 0, meaning unknown, only the bytes so far are shown.
                        if (totalBytes > 0) {
                            String statusMessage = TimeFormatter.formatProgress(context, 
                                bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusText(statusMessage);
                            int progress = 0;
                            int max = 0;
                            progress = TimeFormatter.toProgressValue(bytesDownloaded);
                            max = TimeFormatter.toProgressValue(totalBytes);
                            // Update the progress bar
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible until the converted progress reaches the
                                // maximum: 500 of 1000 keeps it shown, and 1000 of 1000 hides it.
                                boolean showProgress = progress < max;
                                downloadProgress.setVisibility(
                                    showProgress ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String statusMessage = TimeFormatter.formatSize(context, 
                                bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
                            showStatusText(statusMessage);
                        }
                        
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if the item for this activity was cancelled
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update if the error concerns the item for this activity
                    if (fromUri.equals(Podcast21675_Episode.this.getCurrentTrackUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and the playlist's
     * current index differs from the shown one. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean oldVisible = goToCurrentTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    boolean isDifferent = playlist == null || (playlist.getCurrentIndex() != trackIndex);
                    newVisible = isDifferent;
                }
            }
            if (oldVisible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Starts the service with the PLAY intent and binds with the same intent when not yet bound.
     * When already bound, it refreshes the seek bar instead, which also restarts the progress
     * poll.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }
    
    /**
     * Sets the cache menu items from the shown track's cache state and invalidates the menu only
     * when some visibility changed, because receivers call this on every progress broadcast.
     */
    private void updateCacheMenuItems() {
        // Set when a menu item changed its visibility
        boolean updates = false;
        if (cacheService != null && playlist != null) {
            String fileName = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isCached = false;
            boolean isDownloadable = false;
            if (item != null && item.isDownloadable()) {
                isCached = cacheService.isCached(fileName);
                if (!isCached) {
                    isDownloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable
                    && canDownload(fileName);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updates = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this shows cancel only in DOWNLOADING, not QUEUED.
                // The next menu preparation applies its own rule.
                boolean newVisible = isDownloadable
                    && cacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updates = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // isCached is computed only for downloadable items, so Delete stays hidden for
                // streams and local files.
                boolean newVisible = isCached;
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updates = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updates = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updates = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    updates = true;
                }
            }
        }

        if (updates) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * STOPPED and READY clear the status line. Every other state shows its label, so an idle track
     * leaves no stale text.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        TextView statusView = getCacheStatusView();
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                String text = status.getLabel(this);
                statusView.setText(text);
            }
        }
    }

    /**
     * Shows nothing while the cache is unbound, leaving the previous status text in place.
     */
    private void refreshCacheStatus(String fileName) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(fileName));
        }
    }
    
    /**
     * Returns the cache's stored status for the file and falls back to computedState only when the
     * cache has none (NONE) or is unbound.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState computedState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(fileName);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = computedState;
        }
        return status;
    }

    private void showStatusText(String text) {
        TextView statusView = getCacheStatusView();
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * The cached view is cleared in onStop, so after a restart it is looked up again.
     */
    private TextView getCacheStatusView() {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        return statusView;
    }

    private void showTotalTime(String text) {
        TextView view = getTotalTimeView();
        if (view != null) {
            view.setText(text);
        }
    }

    private void showCurrentTime(String text) {
        TextView view = getCurrentTimeView();
        if (view != null) {
            view.setText(text);
        }
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    /**
     * Despite the name, this restores the saved playback position for the file onto the seek bar
     * and time label. Positions of 0 or less leave both unchanged.
     */
    private void restoreDownloadProgress(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    showCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, then shows either the live position of the
     * service's current track or this track's saved position. It also attaches the drag listener
     * and syncs the play and pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean sameTrack = false;
        
        boolean isSamePlaylist =
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        if (isSamePlaylist 
                && audioService.currentTrackIndex == trackIndex) {
            sameTrack = true;
        }

        // The live branch needs the service to have a track and to be on the shown one. The
        // maximum then comes from the service's duration, replacing the feed's duration set in
        // showTrack.
        if (audioService.hasTrack() && sameTrack) {
            // Set up the progress updates
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getCurrentPosition();
            String timeString;
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                timeString = TimeFormatter.formatTime(seekPosition);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            showCurrentTime(timeString);
            int duration = audioService.getDuration();
            timeString = "0:00";
            if (duration > 0) {
                timeString = TimeFormatter.formatTime(duration);
            }
            showTotalTime(timeString);

            if (audioService.isPlaying()) {
                // Starts the once-per-second poll; progressUpdater keeps reposting itself only
                // while playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // If a saved position is cached, show it
            AudioItem item = null;
            if (playlist != null) {
                item  = playlist.getItem(trackIndex);
            }
            // When the service is elsewhere, the bar shows the position saved in the cache, or
            // 0:00 when none is saved or the cache is unbound.
            if (cacheService != null && item != null) {
                int seekPos = cacheService.getProgress(item.uri);
                String timeStr = "0:00";
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    timeStr = TimeFormatter.formatTime(seekPos);
                } else {
                    seekBar.setProgress(0);
                }
                showCurrentTime(timeStr);
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Must check user so it won't change while playing unless a touch event occurs
                if (fromUser && audioService != null) {
                    boolean isActive =
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                    // A drag seeks the player only when it is on this track. In every case the new
                    // position is saved, so startPlayback later starts from it.
                    if (isActive && audioService.currentTrackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    String timeStr = TimeFormatter.formatTime(progress);
                    showCurrentTime(timeStr);
                    // Cache the position so the status can be saved
                    if (cacheService != null) {
                        String fileName = getCurrentTrackUrl();
                        cacheService.setProgress(fileName, progress);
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

        // Pause is shown only when the service is playing this very track, so playback of another
        // track shows Play here.
        updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
    }
    
    /**
     * Does nothing until the current-time label has been looked up. Starting also forces the label
     * visible so it is not left hidden.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }
    
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when the bar is missing, for use as
     * SEEK_TO.
     */
    private int getSeekProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The time label is reset even when the seek bar is missing.
     */
    private void resetSeekBar() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }
    
    /**
     * Looks the progress bar up lazily and hides it; nothing happens when the layout has no such
     * view.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
}
