/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services: an audio player and an audio cache. onStart fetches the playlist and shown
 * track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them, so all service state is valid only between the two. When
 * the services connect, this screen's playlist is matched against the one the player already
 * holds. Receivers then keep the seek bar, status text, play/pause buttons and menu items in step
 * with player, download and cache events. Buttons and menus call the bound services directly, or
 * start them with intents keyed by the episode URI when they are not yet bound.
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
 * The episode on screen is trackIndex, while the playlist's own current index is the one the audio
 * service plays; the two can differ. Most checks below ask whether the service holds the same
 * playlist and is on trackIndex before they touch the seek bar or send commands. For example,
 * showing track 4 while track 2 plays leaves the seek bar on track 4's cached progress and shows
 * the play button.
 */
public class Podcast22038_Episode extends MivorioActivity {
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgressBar;

    /**
     * audioBinding is set as soon as bindService is called, and audioBound is set once the
     * connection delivers a service. onStart binds only when both are false, so a restart while a
     * connection is still pending does not bind a second time; both are reset in onStop after
     * unbinding.
     */
    private boolean audioBound;
    private boolean audioBinding;

    /**
     * Same pair of flags for the cache service, with the same roles: binding requested, then
     * bound. onStart uses them to decide between binding anew and just reloading the cache files
     * on an existing connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    private MenuItem goToCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * -1 means not yet resolved. onCreate looks the value up from the podcast's class name, and
     * loadTrack passes it to AppUtils.getActivityName to build the analytics category.
     */
    int categoryId = -1;
    private Playlist playlist;
    /**
     * -1 means no episode is shown yet. loadTrack sets it only after the playlist returns an item
     * for the index, and onSaveInstanceState stores it under "Track" so onCreate can read it back
     * after recreation.
     */
    private int trackIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the parent with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static flag read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, neither
     * the download context items nor the download, cancel and delete options are shown.
     */
    private static boolean downloadsEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Mode used by the play button and the plain play context item. onStart replaces it with the
     * stored preference each time, so a change made in the preferences screen applies on return.
     * The stream context item ignores it and always passes STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    private final Handler handler = new Handler();
    /**
     * Toggled by the blinker runnable: each run applies the current value to the elapsed-time text
     * and then flips it, so successive runs alternate visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * The runnable does nothing until setCurrentTime or startBlink has looked up currentTimeText.
     * startBlink starts the blinker for the playing, stopped and preparing states, and stopBlink
     * stops it when paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Colour for the control icons and texts. It starts as a partly transparent white and is
     * replaced by applyColors, either with the toolbar theme's text colour or with the swatch
     * foreground.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Toolbar swatch colour stored by onToolbarSwatchReady and used as the background of the
     * controls and header.
     */
    private int swatchColor;

    /**
     * Starts the shown episode in the preferred mode, then logs a "Play" analytics event for this
     * podcast.
     */
    private final class PlayClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22038");
        }
    }

    /**
     * Pauses only when the service is playing the shown episode; see pausePlayback.
     */
    private final class PauseClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap the button
     * container's listener between them as the play state changes.
     */
    private Podcast22038_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast22038_Episode.PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the audio service binds. It reconciles this screen's playlist with the service's
     * playlist, or adopts the service's playlist when the screen has none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // If the binder's reference yields no service, the method returns before audioBound is
            // set, so the screen acts as unbound.
            if (audioService == null) return;

            // Once bound, the seek bar can show the service's position and duration when the
            // service is on the shown track.
            audioBound = true;
            updateSeekBar();

            // Three cases. If the service holds no tracks, it takes this playlist. If it holds the
            // same playlist, this screen adopts the service's instance so both share the current
            // index and player state. If it holds a different one, it is replaced only while idle.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced with this one and the player
                // type is set to 2. That is the value the state receiver and the no-playlist
                // branch below check for this screen's playlists.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's object rather than keeping the local one means later
                    // getCurrentIndex calls see the index the service advances as tracks change.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                    } else {
                        // A different playlist in the Preparing, Playing or Paused state is left
                        // alone, so opening this screen does not interrupt other playback. In any
                        // other state, this playlist replaces it.
                        if (svcPlaylist.playerState != AudioService.PlayerState.Preparing &&
                                svcPlaylist.playerState != AudioService.PlayerState.Playing &&
                                svcPlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The go-to-current option depends on the service's playlist, so the options menu
                // is rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the elapsed-time blinking that
                // loadTrack may have started is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isSameTrack(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // See if audio service has something playing
                Playlist svcPlaylist = audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted only when it is
                // non-empty, of player type 2 and tied to this screen. Tied means its id starts
                // with this class name followed by "/", or this class name contains the playlist's
                // name. The service's current track is then shown.
                if (svcPlaylist != null) {
                    if (svcPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityClassName = getClass().getName();
                            // Example: for a class named a.b.Podcast22038_Episode, an id
                            // "a.b.Podcast22038_Episode/x" matches through the prefix test, and a
                            // name "Podcast22038" matches through the contains test.
                            if ((svcPlaylist.id != null && svcPlaylist.id.startsWith(activityClassName + "/")) || activityClassName.contains(svcPlaylist.name)) {
                                playlist = svcPlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every "audioService != null" guard fall back to cached
            // progress and status until the service binds again.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It loads the shared cache file, merges it, then makes
     * this podcast's cache file current, before reading status and progress for the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even if the reference is empty; the later steps are guarded by the null
            // check.
            audioCacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22038_cache.dat");

                // Nothing is shown until a playlist exists; onStart normally sets it before
                // binding, so this usually runs with the shown item available.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // See if current position is OK or take seek position from download
                        boolean fromCache = false;
                        // When the audio service is already on this exact track, updateSeekBar has
                        // taken the live position from it, so the cached progress is not applied
                        // over it.
                        if (audioService != null) {
                            Playlist audioSvcList = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioSvcList)) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    fromCache = true;
                                }
                            }
                        }
                        // Otherwise the seek bar and elapsed time are restored from the position
                        // the cache service remembers for this URI.
                        if (!fromCache) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colours the play/pause icons and the five text views. Color.WHITE means "use the toolbar
     * theme's text colour". If that theme attribute does not resolve, textColor keeps its previous
     * value. onCreate calls it with WHITE, and onToolbarSwatchReady calls it with the swatch
     * foreground.
     */
    private void applyColors(int foreColor) {
        if (foreColor == Color.WHITE) {
            int styleId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                foreColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, styleId));
                textColor = foreColor;
            }
        } else {
            textColor = foreColor;
        }

        // SRC_IN replaces the icon's pixels with the colour while keeping their alpha, so only the
        // icon shape is tinted.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(textColor);
        }
    }

    /**
     * Lazy lookup. onStop clears the field, so the bar is found again after a restart;
     * updateSeekBar always looks it up afresh.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The service is started before binding, so it keeps running after this screen unbinds in
     * onStop. If already bound, the seek bar is refreshed at once; otherwise the refresh happens
     * in onServiceConnected.
     */
    private void startAudioService(Intent srvIntent) {
        startService(srvIntent);
        if (!audioBound) {
            audioBinding = true;
            bindService(srvIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id already present in the menu, so the menu holds at most one entry per id even if
     * the superclass or an earlier branch added it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int string) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, string);
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service holds the same
     * playlist, as judged by isSamePlaylist. Stop and rewind require this.
     */
    private boolean isPlaylistActive() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Stronger than isPlaylistActive: the service's current track must also be the shown
     * trackIndex. Pause and the download-finished handler use this.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    return (audioService.currentTrackIndex == trackIndex);
                }
            }
        }
        return false;
    }

    /**
     * False without a bound cache service; used for the cancel-download items.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * A URI may be downloaded when its cache state is anything but QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. For example, NONE, CANCELLED or ERROR allow it. Without a bound cache service,
     * the answer is false.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) return false;

        boolean result = false;

        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
        if (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the cache service's status for the file, falling back to defaultState when the
     * service is unbound or reports NONE. Example: a playing episode with no cache entry shows
     * PLAYING, while one whose entry is DOWNLOADED keeps showing DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(fileName);
        }

        if (result == CacheItem.CacheState.NONE) {
            result = defaultState;
        }
        return result;
    }

    /**
     * Only pauses when the service is on the shown track. The cache entry is marked PAUSED first,
     * then the PAUSE action is sent to the service as a start command rather than a direct call.
     */
    private void pausePlayback() {
        boolean playing = isPlayingCurrentTrack();
        if (playing) {
            // The cache service may still be unbound; the pause intent is sent either way.
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }


    /**
     * Plays the shown episode. Local and asset items play directly. Downloadable items play from
     * the cache if present, stream in STREAM mode, or else are queued for download with a pending
     * intent that plays them on completion. Live streams do nothing here. Each playing branch
     * passes the seek bar position as the start point.
     */
    private void playTrack(PlaybackMode playbackMode) {
        if (playlist == null) return;
        AudioItem item;
        if (!playlist.isValidIndex(trackIndex)) return;

        // The service is given this playlist with autoplay before the intent is built, so the
        // TRACK_INDEX extra refers to the same list. This also replaces any other playlist the
        // service holds.
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        Intent audioIntent = null;
        int seekPos;

        // Returns silently if the index is valid but the playlist has no item for it.
        item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Files and assets need no cache service. The seek position is still saved as progress
        // when the cache service is bound, so reopening the episode restores it.
        if (item.isLocalFile() || item.isAsset()) {
            // Play from file
            audioIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // getSeekPosition reads the bar's progress, in the same units the bar's max is set in.
            // loadTrack sets that max to the duration in seconds times 1000.
            seekPos = getSeekPosition();
            audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPos);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAudioService(audioIntent);
        } else if (item.isLiveStream()) {
            // Nothing to do
        } else if (item.isDownloadable()) {
            // Downloadable items require the cache service, whether for a cached copy, the
            // progress record or a download, so a toast is shown while it is unbound.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else {
                // A cached copy plays from the local file. The status reads STREAMING only if the
                // service is currently streaming this same file, otherwise PLAYING.
                if (audioCacheService.isCached(item.uri)) {
                    // Use local file
                    audioIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    seekPos = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        setStatusState(CacheItem.CacheState.STREAMING);
                    } else {
                        setStatusState(CacheItem.CacheState.PLAYING);
                    }
                    startAudioService(audioIntent);
                } else if (playbackMode == PlaybackMode.STREAM) {
                    // Stream from the network
                    audioIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    seekPos = getSeekPosition();
                    audioIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);
                    // Streaming shows STREAMING unless the service is already on this file and
                    // playing a cached copy of it, in which case PLAYING is shown.
                    if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingCachedFile()) {
                        setStatusState(CacheItem.CacheState.STREAMING);
                    } else {
                        setStatusState(CacheItem.CacheState.PLAYING);
                    }
                    startAudioService(audioIntent);
                } else {
                    // Download and play after download
                    if (canDownload(item.uri)) {
                        String fromUri = item.uri;
                        if (fromUri != null) {
                            if (fromUri.length() > 0) {
                                if (NetworkState.isStorageAvailable()) {
                                    seekPos = getSeekPosition();
                                    audioCacheService.setProgress(item.uri, seekPos);
                                    // The autoplay flag and the play intent ask the cache service to start playback
                                    // once the download completes.
                                    if (!audioCacheService.download(fromUri, false, true, Podcast22038.buildPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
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
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its own label from the
     * state's getLabel. The view is looked up lazily because onStop clears the field.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Free-form status text, used for buffering, download progress, deletion and error messages.
     * It stays until the next state or message replaces it.
     */
    private void setStatusMessage(String statusMsg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMsg);
        }
    }

    /**
     * Only starts when the elapsed-time view has already been looked up, and makes that view
     * visible as blinking begins.
     */
    private void startBlink() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();

                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22038_activity_title);
    }

    /**
     * Whether navigation up to the parent screen is offered is decided by the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The screen is finished before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires the buttons, and resolves the category. It restores the shown
     * track only if a playlist is already set; onStart loads the playlist and track afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22038_activity_title);

        View view;
        // The control stub is inflated with the episode controls layout. NO_ID as the inflated id
        // lets the inflated root keep the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Long-pressing the play button, the pause button or their container opens the audio
        // context menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Resolved once per instance from the podcast's class name; loadTrack uses it for the
        // analytics category.
        if (categoryId == -1) {
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22038");
        }

        // After recreation, the saved index is restored. The playlist field is still unset at this
        // point on a fresh instance, so loading is normally left to onStart, which uses trackIndex
        // when it is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Starting from an intent reads the TRACK_INDEX extra and the manager's current playlist.
        // This runs only when a playlist is already set and no track is loaded; onStart repeats
        // the same steps after fetching the playlist.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int track = -1;
                track = intent.getIntExtra("TRACK_INDEX", track);
                playlist = Podcast22038_PlaylistManager.getCurrentPlaylist();

                loadTrack(track);
            }
        }

        // Hardware volume keys then control the media stream while this screen is in front.
        // applyColors with WHITE sets the theme's default text colour before any toolbar swatch
        // arrives.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyColors(Color.WHITE);
    }

    /**
     * Rebuilt each time it opens, from the current service and cache state. Item ids 11 to 19
     * correspond to the cases in onContextItemSelected. Nothing beyond the header is added until
     * the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A downloadable, not-yet-cached episode gets download, cancel and stream choices,
            // plus pause and stop when it is the playing track. Otherwise only play, pause and
            // stop are offered.
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileName())) {
                // Download and/or stream
                if (downloadsEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered for both queued and in-progress downloads.
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String fromUri = getCurrentFileName();
                CacheItem.CacheState state;
                boolean allowStream = false;
                if (audioCacheService != null) {
                    state = audioCacheService.getStatus(fromUri);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. For example, NONE, QUEUED or CANCELLED allow
                    // it.
                    allowStream = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED;
                }
                if (allowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack returns false without a service, so the isPlaying call is
                // only reached when audioService is set.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar has been looked up and sits past the start.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any cached file, including one that is not downloadable.
            if (audioCacheService.isCached(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the context items. Most cases return true directly. Stream, play, and
     * download-and-play with an item found break out of the switch instead, so only those log the
     * "Play" analytics event below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: // download and play
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each pending play intent gets the next request code from RequestCodes.
                        // The cache service fires it when the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast22038.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // When the cache service is bound it is called directly. Otherwise it is
                        // started with a DOWNLOAD action carrying the URI, the autoplay flag and
                        // the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileName(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: // download
            {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: // cancel download
            {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }
            // Forces streaming regardless of the preferred play mode.
            case 14: // stream
            {
                playTrack(PlaybackMode.STREAM);
                break;
            }
            case 15: // play
            {
                playTrack(playMode);
                break;
            }
            case 16: // pause
            {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: // stop
            {
                // Stop is sent whenever the service holds this playlist, even if it is playing a
                // different track of it.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Rewind seeks the service to 0 whenever it holds this playlist, and clears the stored
            // progress of the playlist's current item, which is the playing one. The shown seek
            // bar is reset only when that item is also the shown track.
            case 18: // rewind to start
            {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem curr = playlist.getCurrentItem();
                        if (curr != null) {
                            audioCacheService.setProgress(curr.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 19: { // delete file
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // The title lookup's result is not used; the analytics event is logged with fixed labels.
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22038");
        return true;
    }

    /**
     * Inflates the options menu and keeps the four items whose visibility changes later. When
     * sharing is enabled, share is always shown in the toolbar with a share icon; otherwise it is
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Options handling. Download, cancel, delete, rewind and stop mirror the context items.
     * Go-to-current jumps to the playing track; share sends a text description of the episode;
     * preferences opens the podcast settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                break;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;
            }
            case R.id.rewind: {
                // Same steps as the rewind context item: seek to 0, clear the current item's
                // stored progress, and reset the bar only for the shown playing track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem curr = playlist.getCurrentItem();
                        if (curr != null) {
                            audioCacheService.setProgress(curr.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            // Jumps to the playlist's current index. A toast explains when no track is current or
            // there is no playlist.
            case R.id.goto_current_track: {
                int msgId = -1;
                if (playlist != null) {
                    int currIndex = playlist.getCurrentIndex();
                    if (currIndex != -1) {
                        loadTrack(currIndex);
                    } else {
                        msgId = R.string.no_current_track;
                    }
                } else {
                    msgId = R.string.error_no_playlist;
                }
                if (msgId != -1) {
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Builds the share text as the title, then an optional parenthesised part of artist,
            // album and date joined by ", ", then a space and the URI. Example: title "Ep 5",
            // album "Show", no artist or date gives "Ep 5 (Show) " followed by the URI.
            case R.id.share: {
                String shareSubtitle = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareSubtitle = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        Date postedDate = null;

                        // Dates that DateParser cannot parse are left out of the parenthesised
                        // part rather than shown raw.
                        if (hasArtist || hasAlbum || hasDate) {
                            shareSubtitle += " (";
                            if (hasArtist) {
                                shareSubtitle += artist;
                                if (hasAlbum) {
                                    shareSubtitle += ", " + album;
                                }
                                if (hasDate) {
                                    postedDate = DateParser.parse(date);
                                    if (postedDate != null) {
                                        shareSubtitle += ", " + DateUtils.formatDateTime(this, postedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareSubtitle += album;
                                if (hasDate) {
                                    postedDate = DateParser.parse(date);
                                    if (postedDate != null) {
                                        shareSubtitle += ", " + DateUtils.formatDateTime(this, postedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                postedDate = DateParser.parse(date);
                                if (postedDate != null) {
                                    shareSubtitle += DateUtils.formatDateTime(this, postedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareSubtitle += ")";
                        }

                        shareSubtitle += " ";
                        shareSubtitle += audioItem.uri;
                    }
                    // With a playlist, the built subtitle replaces the screen title; without one,
                    // the screen title is shared.
                    shareTitle = shareSubtitle;
                }

                // A plain-text send intent wraps the description in the listening_to string and
                // lets the user pick a receiving app.
                Intent itemIntent = new Intent(android.content.Intent.ACTION_SEND);
                itemIntent.setType("text/plain");
                String subject = getString(R.string.listening_to, shareTitle);
                itemIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(itemIntent);
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent for this screen updates the stored intent, so later onStart calls read its
     * extra. It also takes the manager's current playlist when one exists, and shows the requested
     * track when the extra is not -1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist movedPlaylist = Podcast22038_PlaylistManager.getCurrentPlaylist();
            if (movedPlaylist != null) {
                playlist = movedPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs whenever the menu is invalidated. Go-to-current is visible only when the service holds
     * this playlist and its current index is set and differs from the shown track. Example:
     * playing index 2 while showing 5 makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    int currIndex = playlist.getCurrentIndex();
                    goToCurrentMenuItem.setVisible(currIndex != -1 && currIndex != trackIndex);
                } else {
                    goToCurrentMenuItem.setVisible(false);
                }
            } else {
                goToCurrentMenuItem.setVisible(false);
            }
        }

        // Download needs a downloadable, uncached item in a downloadable state. Cancel needs a
        // downloadable, uncached item that is queued or downloading. Delete needs an item with a
        // cached file. Without the cache service, a playlist, or downloads enabled, all three are
        // hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            AudioItem item = null;
            String fromUri = getCurrentFileName();
            item = playlist.getItem(trackIndex);
            boolean canDownload = true;
            if (item == null) {
                canDownload = false;
            } else if (!item.isDownloadable() || audioCacheService.isCached(fromUri)) {
                canDownload = false;
            }
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(canDownload && canDownload(fromUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(canDownload && isQueuedOrDownloading(fromUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(item != null && audioCacheService.isCached(getCurrentFileName()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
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
     * The shown index is saved so onCreate can restore it after the screen is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters. The playlist and shown track are set first, so the service connections find
     * them. The play mode is read before any play. Binding and receiver registration follow, and
     * the final updateSeekBar returns early if the audio service has not connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The playlist comes from the shared manager if this screen has none. The track is then
        // the saved index or, failing that, the intent's TRACK_INDEX extra, with -1 meaning none.
        if (playlist == null) {
            playlist = Podcast22038_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = -1;
                    track = intent.getIntExtra("TRACK_INDEX", track);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Check current settings for default playback mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. It is started by startAudioService
        // when playback begins, which lets it outlive this screen's unbind.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent svcIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            svcIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

            bindService(svcIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the shared and per-podcast cache files are reloaded directly, since
        // onServiceConnected will not run again.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22038_cache.dat");
            }
        }

        // Each receiver is registered once per start and nulled in onStop, so every onStart
        // registers a fresh one. The local broadcast manager delivers only broadcasts sent through
        // it within this app.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Shows the service's position for the shown track when the service is already bound.
        updateSeekBar();
    }

    /**
     * Mirrors onStart in reverse: save the cache, unbind the services that were bound, then
     * unregister the receivers. Cached view references are cleared afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is requested even when the cache service reference is null; the static helper
        // receives whatever is held.
        AudioCacheService.requestSave(this, audioCacheService);

        // Each service is unbound only if its connection completed; afterwards both flags are
        // reset so the next onStart binds again.
        if (audioBound == true) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (audioCacheBound == true) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing these forces fresh view lookups after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A non-white swatch becomes the background of the controls and the header. The foreground
     * colour always goes to applyColors, where WHITE falls back to the toolbar theme's text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int foreground) {
        if (swatch != Color.WHITE) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(foreground);
    }

    /**
     * The shown episode's URI, used as the key for every cache lookup and broadcast match in this
     * class. It is empty when there is no playlist or item.
     */
    private String getCurrentFileName() {
        String currFile = "";
        if (playlist != null) {
            AudioItem currSong = playlist.getItem(trackIndex);
            if (currSong != null) {
                currFile = currSong.uri;
            }
        }
        return currFile;
    }

    /**
     * 0 when the seek bar is missing; otherwise its current progress.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Shows the episode at the given index: texts, date, position and duration, menu states, and
     * the player's current state. It returns without changing anything when the playlist or the
     * item is missing.
     */
    private void loadTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // trackIndex changes only here, after the item is known to exist.
        trackIndex = index;
        String track = item.title;
        String artist = "";
        String itemText = item.description;
        int duration = item.durationSeconds;
        String itemDate = "";
        // A parseable date is shown relative to now at minute resolution with abbreviations; an
        // unparseable one is shown as its raw string. An empty date hides the date view.
        if (item.pubDate != null) {
            if (item.pubDate.length() > 0) {
                java.util.Date dt = DateParser.parse(item.pubDate);
                java.util.Date now = new Date();
                if (dt != null) {
                    itemDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    itemDate = item.pubDate;
                }
            }
        }
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(track);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The position is shown one-based: index 0 in a playlist of 12 reads "1 of 12" through the
        // x_of_y string.
        if (trackIndex != -1 && playlist != null) {
            String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackNumber);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (itemDate != null && itemDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(itemDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }
        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null) {
            // A missing description shows the no_description string instead.
            descText.setText(itemText != null ? itemText : getString(R.string.no_description));
        }

        TextView artistView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView textView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistView != null) {
                artistView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Status comes from the cache entry. The download bar is hidden unless this file is
        // downloading, and saved progress is restored before the duration is applied.
        updateStatus(item.uri);
        CacheItem.CacheState fileState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            fileState = audioCacheService.getStatus(item.uri);
        }
        // Without a bound cache service the state stays NONE, so the progress bar is hidden.
        if (fileState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        updateProgressFromCache(item.uri);
        // Durations are in seconds: 1800 s shows as total time and sets the bar max to 1,800,000,
        // matching positions in milliseconds.
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // Menu states are refreshed for the new episode, invalidating the menu only when a
        // visibility actually changes.
        updateGotoMenuItem();
        updateCacheMenuItems();

        // The buttons, blinking and status follow the service's player state. Playing refreshes
        // the seek bar; Paused stops blinking; Stopped resets the bar. Preparing shows "buffering"
        // for a downloadable file not in the cache.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlayerState playerState = audioService.getState();

            CacheItem.CacheState cacheState;
            if (playerState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startBlink();
                String fileName = getCurrentFileName();
                cacheState = resolveCacheState(fileName, CacheItem.CacheState.PLAYING);
                setStatusState(cacheState);
            } else if (playerState == AudioService.PlayerState.Paused) {
                stopBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startBlink();
                String fileName = getCurrentFileName();
                cacheState = resolveCacheState(fileName, CacheItem.CacheState.STOPPED);
                setStatusState(cacheState);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                startBlink();
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", track);
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Puts the bar and the elapsed time back at 0:00.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False for a null or empty URI; otherwise compares it with the shown episode's URI.
     */
    private boolean isCurrentFile(String fromUri) {
        boolean result = false;
        if (fromUri != null) {
            if (fromUri.length() > 0) {
                String currFile = getCurrentFileName();
                result = fromUri.equals(currFile);
            }
        }
        return result;
    }

    /**
     * Without a bound cache service the status text is left as it is.
     */
    private void updateStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * Only a positive saved position is applied; 0 or none leaves the bar where it is.
     */
    private void updateProgressFromCache(String fileName) {
        if (audioCacheService != null) {
            int time = audioCacheService.getProgress(fileName);
            String text;
            if (time > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(time);
                    text = TimeFormatter.formatTime(time);
                    setCurrentTime(text);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click listener is switched to
     * match, so tapping anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Each view is found lazily and skipped if the layout lacks it.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Visible only when the service holds this playlist, a track is shown, and the playlist's
     * current track is a different one. The menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGotoMenuItem() {
        if (goToCurrentMenuItem != null) {
            boolean visible = goToCurrentMenuItem.isVisible();
            boolean needVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                boolean isCurrent = false;
                if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
                    isCurrent = true;
                }
                needVisible = !isCurrent;
            }
            if (visible != needVisible) {
                goToCurrentMenuItem.setVisible(needVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete visibilities, and invalidates the menu once if
     * any of them changed. All three are hidden without a cache service or playlist.
     */
    private void updateCacheMenuItems() {
        boolean update = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = true;
            if (item == null) {
                canDownload = false;
            } else if (!item.isDownloadable() || audioCacheService.isCached(fromUri)) {
                canDownload = false;
            }
            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();
                boolean newVisible = canDownload && this.canDownload(fromUri);
                if (visible != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    update = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();
                // Here, cancel follows the DOWNLOADING state alone; onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean newVisible = canDownload && audioCacheService != null
                        && audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    update = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();
                boolean newVisible = false;
                if (item != null) {
                    newVisible = audioCacheService.isCached(getCurrentFileName());
                }
                if (visible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    update = true;
                }
            }
        } else {
            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    downloadMenuItem.setVisible(false);
                    update = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    cancelDownloadMenuItem.setVisible(false);
                    update = true;
                }
            }
            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    deleteMenuItem.setVisible(false);
                    update = true;
                }
            }
        }
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Syncs the bar with the service. If the service is on the shown track, its duration becomes
     * the max and its position the progress, and polling starts while it plays. Otherwise the
     * cached progress is shown. A new change listener is installed each time, and the play/pause
     * buttons are set last.
     */
    private void updateSeekBar() {
        // Always looked up again, so a bar replaced since the last call is used.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isCurrent = false;
        if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    isCurrent = true;
                }
            }
        }

        // A live position is used only when the service has a track and it is the shown one;
        // otherwise the service's timing would belong to another episode.
        if (audioService.hasTrack() && isCurrent) {
            seekBar.setMax(audioService.getDuration());

            int currentPosition = audioService.getCurrentPosition();
            String tempText;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                tempText = TimeFormatter.formatTime(currentPosition);
            } else {
                seekBar.setProgress(0);
                tempText = "0:00";
            }
            setCurrentTime(tempText);

            int duration = audioService.getDuration();
            tempText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTime(tempText);


            // The first progress refresh runs one second later; progressUpdater schedules the
            // later ones itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // The remembered position is shown when the cache service knows this item; otherwise
            // the bar is set to 0 and the elapsed text is left as it is.
            AudioItem item = null;
            String tempText;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int currentPosition = audioCacheService.getProgress(item.uri);
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    tempText = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    tempText = "0:00";
                }
                setCurrentTime(tempText);
            } else {
                seekBar.setProgress(0);
            }
        }

        // Listens for changes to the bar's position; only drags by the user act.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag is ignored while the audio service is unbound. When bound, the
                // elapsed time and the cached progress follow the drag, and the player seeks only
                // if it is on the shown track.
                if (fromUser) {
                    if (audioService != null) {
                        boolean isCurrent = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    isCurrent = true;
                                }
                            }
                        }

                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }
                        String tempText = TimeFormatter.formatTime(progress);
                        setCurrentTime(tempText);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }
            }
        });

        // Show play or pause button
        updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
    }

    /**
     * Refreshes the bar once a second while the service plays the shown track. It reschedules
     * itself only while the service is playing, so pausing or stopping ends the cycle; a paused
     * service gets one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // Without the bar or the service, the runnable ends and posts nothing further.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                isCurrent = true;
                            }
                        }
                    }

                    if (isCurrent) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Rescheduling does not depend on isCurrent, so the cycle continues while
                    // another track of any playlist plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Hides the download progress bar, looking it up first if needed.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Player events. State changes for the shown track update the buttons, blinking and status;
     * any other track resets the controls. Position events store progress for the shown file,
     * track changes show the new track, and errors set the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String playerStateName;
            String fileName;

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                playerStateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // The event counts as this screen's only for player type 2, and only when the
                // playlist's current index is the shown track and the broadcast item is that same
                // track.
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {
                    // The state extra must be a PlayerState constant name; valueOf throws for any
                    // other string.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateName);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String currFileName = getCurrentFileName();
                        cacheState = resolveCacheState(currFileName, CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String currFileName = getCurrentFileName();
                        cacheState = resolveCacheState(currFileName, CacheItem.CacheState.STOPPED);
                    } else {
                        // Preparing and any other state return before setStatusState, so a
                        // buffering message set here stays until the next state or message
                        // replaces it.
                        if (state == AudioService.PlayerState.Preparing) {
                            startBlink();
                            AudioItem audioItem = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() &&
                                        (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }
                    setStatusState(cacheState);

                    // Only a switch to Playing can make the go-to-current item's visibility
                    // change, so it is rechecked then.
                    if (AudioService.PlayerState.valueOf(playerStateName) == AudioService.PlayerState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Not the track shown here
                    resetSeekBar();

                    // Another track is active, so this episode shows the play button at 0:00 with
                    // the elapsed time blinking.
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Positions for other files are ignored. For the shown file, the position updates
                // the bar and is saved as the cache progress.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String tempText = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(tempText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // A new index is shown only when it differs from the shown one and the service
                // holds this playlist; loadTrack ignores an index with no item.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Download events from the file downloader for the shown file only. Progress updates the
     * status and the bar, and cancellation or an error replaces the status and hides the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri, message;
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        if (isEqual) {
                            long bytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                            // With a known total, the status reads "x of y" and the bar tracks
                            // bytes. Both byte counts go through the same toProgressValue
                            // conversion, so they stay comparable.
                            if (total > 0) {
                                String format = context.getString(R.string.downloading_x_of_y_bytesize);
                                message = TimeFormatter.formatProgress(context, bytes, total, format);
                                setStatusMessage(message);
                                int progress = TimeFormatter.toProgressValue(bytes);
                                int max = TimeFormatter.toProgressValue(total);

                                if (downloadProgressBar == null) {
                                    downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                                }
                                if (downloadProgressBar != null) {
                                    downloadProgressBar.setMax(max);
                                    downloadProgressBar.setProgress(progress);
                                    // The bar disappears once progress reaches the maximum.
                                    downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                                }
                            } else {
                                // With no total reported, only the downloaded size is shown.
                                String format = context.getString(R.string.downloading_x_bytesize);
                                message = TimeFormatter.formatSize(context, bytes, format);
                                setStatusMessage(message);
                            }
                            updateCacheMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation shows the CANCELLED status, hides the bar and refreshes the menu
                // items.
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        if (isEqual) {
                            setStatusState(CacheItem.CacheState.CANCELLED);
                            hideDownloadProgress();
                            updateCacheMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error message from the broadcast is shown inside the error_message string;
                // without one, the ERROR state label is shown.
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        if (isEqual) {
                            message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0) {
                                setStatusMessage(context.getString(R.string.error_message, message));
                            } else {
                                setStatusState(CacheItem.CacheState.ERROR);
                            }
                            hideDownloadProgress();
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache events matched against the shown file refresh the status and menu items. When a
     * download finishes, the playing position is also stored with the DOWNLOADED state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fromUri;
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (fileName != null) {
                    // A load event for either the shared cache file or this podcast's cache file
                    // refreshes the menu items.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast22038_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        if (isEqual) {
                            updateCacheMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an "already in cache" report are handled the same way.
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        if (isEqual) {
                            hideDownloadProgress();
                            updateCacheMenuItems();

                            setStatusState(CacheItem.CacheState.DOWNLOADED);
                            // A finished download keeps the player's current position alongside
                            // the DOWNLOADED state, so playing from the local file can resume
                            // there. The state alone is stored when the audio service is not
                            // bound or is not on this track, which leaves posn at -1.
                            if (fromUri != null && audioCacheService != null && playlist != null) {
                                int posn = -1;
                                if (audioService != null && isPlayingCurrentTrack()) {
                                    posn = audioService.getCurrentPosition();
                                }
                                if (posn != -1) {
                                    audioCacheService.setProgress(fromUri, posn, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        // The deleted message stays for 4.5 seconds. Afterwards the status comes
                        // from the player if it is playing or paused, and otherwise from the cache
                        // state, and the menu items are refreshed.
                        if (isEqual) {
                            setStatusMessage(context.getString(R.string.status_deleted));
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                setStatusState(CacheItem.CacheState.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                setStatusState(CacheItem.CacheState.PAUSED);
                                            } else if (audioCacheService != null) {
                                                setStatusState(audioCacheService.getStatus(getCurrentFileName()));
                                            }
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFileName()));
                                        }
                                        updateCacheMenuItems();
                                    }
                                }, 4500);
                            }

                            // A toast confirms the deletion as well as the status text.
                            Toast.makeText(Podcast22038_Episode.this,
                                    context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        // The CANCELLED status is shown and the menu items refreshed; the download
                        // bar is left as it is.
                        if (isEqual) {
                            setStatusState(CacheItem.CacheState.CANCELLED);
                            updateCacheMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromUri.equals(currFile);
                        // As for downloader errors, a supplied message is shown through
                        // error_message, otherwise the ERROR state label.
                        if (isEqual) {
                            String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0) {
                                setStatusMessage(context.getString(R.string.error_message, message));
                            } else {
                                setStatusState(CacheItem.CacheState.ERROR);
                            }
                            updateCacheMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change names the file in the FILE extra, not FROM_URI.
                String fromFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (fromFile != null) {
                    if (fromFile.length() > 0) {
                        String currFile = getCurrentFileName();
                        boolean isEqual = fromFile.equals(currFile);
                        if (isEqual) {
                            String statusName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                            if (statusName != null) {
                                // The status extra must name a CacheState constant; valueOf throws
                                // for any other string.
                                CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                                setStatusState(state);
                                updateCacheMenuItems();
                            }
                        }
                    }
                }
            }
        }
    }

}
