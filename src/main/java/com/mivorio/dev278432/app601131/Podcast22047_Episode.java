/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * share or delete it. onStart binds to the audio service and the audio cache service and registers
 * three local broadcast receivers, and onStop undoes all of it, so every service reference may be
 * null outside that window and each use checks for it. showTrack fills the views for trackIndex.
 * The service connections, the receivers and both menus then keep the status text, seek bar,
 * play/pause buttons and menu items in step with what the services report. Requests go out either
 * as direct calls on a bound service or as intents that start one.
 */
package com.mivorio.dev278432.app601131;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast22047_Episode extends MivorioActivity
{
    /**
     * Starts out null and is filled by onStart, onNewIntent or the audio connection. It may be
     * replaced by the service's own instance when both describe the same playlist, so later state
     * such as the current index is read from the object the service updates.
     */
    private Playlist playlist;
    /**
     * Episode on screen, or -1 until showTrack accepts an index that has an item.
     * onSaveInstanceState saves it under "Track" and onCreate reads it back, and onStart shows it
     * again whenever it is not -1.
     */
    private int trackIndex = -1;

    /**
     * Filled in onCreateOptionsMenu, so they stay null until the menu is first built and every use
     * checks for that. Visibility changes are followed by supportInvalidateOptionsMenu so the
     * toolbar redraws.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;


    /**
     * Read only in onCreateOptionsMenu. When true the share item is always shown as an action;
     * when false it is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Static, so one value is shared by every instance of this activity. It gates the download
     * entries of the context menu and the download, cancel and delete items of the options menu.
     */
    private static boolean canDownload = true;

    /**
     * Mode used by the play button and the Play context item. onStart replaces this STREAM default
     * with the mode from the podcast preferences; the Stream item always forces STREAM.
     */
    private PlaybackMode playerSource = PlaybackMode.STREAM;

    // Handles message using the same thread as the UI
    private final Handler handler = new Handler();

    /**
     * Both onCreate and setControlsPlaying look these up when they are null, so either can run
     * first. After setControlsPlaying, exactly one of the two buttons is visible, and buttonsView
     * forwards clicks to the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * One instance of each listener exists, so setControlsPlaying can switch buttonsView between
     * them on every state change without allocating new ones.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * audioBinding is raised just before bindService and audioBound once the connection delivers a
     * service. onStart binds only when both are false, and onStop clears all three together.
     */
    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBinding;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers one only when it is null, and onStop unregisters it and sets it back
     * to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Receives the progress of downloads from the file downloader
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Follows the same bound/binding pattern as the audio service fields. cacheBound is set on
     * connect even when the binder yields no service, so cacheService must still be checked for
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Found on first use. onStop sets statusView and seekBar back to null, so the next lookup
     * after a restart finds the current views.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    // Gets updated by the toolbar coloring code if available.
    private int filterColor = 0xDFFFFFFF;

    /**
     * Background color from the most recent toolbar swatch, applied to the controls and the
     * episode header.
     */
    private int toolbarColor;

    /**
     * Phase of the blink. Each run of the blinker's runnable applies it to timeCurrentView and
     * then flips it, so successive runs alternate between visible and invisible.
     */
    private boolean blinkOn;

    private LocalBroadcastManager broadcastManager;

    /**
     * Makes the current-time label blink while a track is playing, stopped or preparing.
     * startBlink also forces the label visible, and stopBlink is used for the paused state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar along with the service. It writes a position only when the service is on
     * this playlist and on trackIndex, and a position of zero or less is shown as 0:00. It reposts
     * itself every 1000 ms only while the service reports playing, so a pause or stop ends the
     * loop; updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (active) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // This check sits outside the active test, so the loop keeps running while another
                // track of any playlist plays, even though it then writes nothing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup. Once it returns non-null the seekBar field is set, which is why callers read
     * the field directly right after testing the result.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Once connected, decides which playlist the screen uses. If the activity has one, it is
     * pushed to an empty or idle service, or replaced by the service's instance when both are the
     * same playlist. A different playlist that is preparing, playing or paused is left alone. If
     * the activity has none, it adopts the service's playlist only when that was set with player
     * type 2 and its id or name ties it to this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // Without a service audioBound stays false and nothing else is touched.
            if(audioService == null) {
                return;
            }

            audioBound = true;
            updateSeekBar();
            if(playlist != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                if (backgroundPlaylist == null || backgroundPlaylist.size() == 0) {
                    // Nothing playing in the background yet.
                    // Go ahead and set our playlist in the service.
                    audioService.setPlaylist(playlist);
                    // The same player type value is sent with every PLAY intent here and is tested
                    // by the STATE_CHANGED handler and by getPlayerType in the branch below.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(backgroundPlaylist)) {
                        // Update our variable with the instance from
                        // the service since we talk to it so much.
                        playlist = backgroundPlaylist;
                    } else if (backgroundPlaylist.playerState != AudioService.PlayerState.Preparing &&
                            backgroundPlaylist.playerState != AudioService.PlayerState.Playing &&
                            backgroundPlaylist.playerState != AudioService.PlayerState.Paused) {
                        // The background player is not doing anything
                        // with the background playlist, so replace it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Goto and cache item visibility depend on audioService and playlist, both of
                // which may have just changed, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    // We are on the track that is currently set as paused, so
                    // stop the blinking that a preparing state may have started.
                    if (playlistItem != null && playlistItem.isSameTrack(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                if (backgroundPlaylist != null && backgroundPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // For example, an id made of this class's full name, a "/" and any suffix
                    // matches, as does a playlist whose name occurs inside the class name.
                    String activityClassName = getClass().getName();
                    String backgroundPlaylistId = backgroundPlaylist.id;
                    // A playlist id that starts with the class name or a name containing the playlist's name both count
                    // as belonging here.
                    if ((backgroundPlaylistId != null && backgroundPlaylistId.startsWith(activityClassName + "/")) ||
                            activityClassName.contains(backgroundPlaylist.name)) {
                        playlist = backgroundPlaylist;
                        // Shows the track the service currently has selected, so reopening the
                        // screen without an intent lands on the episode that is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the service's process goes away, not on unbindService, so onStop
        // clears the same fields itself.
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    // Add the item to a context menu if there's not already one with the same ID.
    private static void addMenuItem(ContextMenu menu, int itemID, int stringID) {
        // Group and order are both 0, so items appear in the order they are added.
        if(menu.findItem(itemID) == null) {
            menu.add(0, itemID, 0, stringID);
        }
    }

    /**
     * Returns the cache's status for the file unless it is NONE or the cache service is missing,
     * in which case the given fallback is used. For example a cached DOWNLOADED file with fallback
     * PLAYING gives DOWNLOADED, while an unknown file gives PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState status) {
        CacheItem.CacheState saved = CacheItem.CacheState.NONE;
        if(cacheService != null) {
            saved = cacheService.getStatus(filename);
        }
        return (saved != CacheItem.CacheState.NONE) ? saved : status;
    }

    /**
     * Plays with playerSource, the preference default, whereas the Stream context item always
     * passes STREAM.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerSource);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22047");
        }
    }

    /**
     * pausePlayback itself checks that the service is on this track, so a tap while another
     * episode plays does nothing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * On connect, loads the shared audio_cache.dat merged with this podcast's cache file, then
     * refreshes the status, resume point and menu for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if(cacheService != null) {
                // onStart repeats this same pair of calls when already bound. The LOADED broadcast
                // for either file name makes AudioCacheServiceReceiver refresh the menu.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast22047_cache.dat");

                // Check the status of the file we have to show
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if(item != null) {
                        updateStatus(item.uri);

                        boolean namesMatch = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        // The saved resume point is shown only when the audio service is not on
                        // this exact track, because in that case updateSeekBar already shows the
                        // live position.
                        if(!namesMatch) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateCacheMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Resolved once in onCreate and used to name the activity in the category of the Show Track
     * analytics event.
     */
    int themeId = -1;

    /**
     * Inflates the control bar, wires play, pause and the buttons area to their click listeners
     * and to the shared context menu, then loads the banner, routes volume keys and applies the
     * tint. Playback state is applied later, from onStart and the service callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22047_activity_title);

        // A missing stub just skips this step. If inflation returns nothing, the stub is hidden
        // instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id that the episode_controls layout gives it
            // rather than taking the stub's id.
            controlsStub.setInflatedId(ViewStub.NO_ID);

            View controlsView = controlsStub.inflate();
            if(controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long-pressing either button or the buttons area opens the same menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22047");
        }

        // The index comes from onSaveInstanceState. If no playlist is set yet, onStart shows the
        // index once it has loaded one.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // We have a playlist and a saved track index, so show it.
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // No saved track, so show the one the intent asked for.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22047_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // Hardware volume keys on this screen adjust the STREAM_MUSIC volume instead of the
        // ringer.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Tints the play and pause icons and the five text labels with filterColor. An argument of -1
     * means use the text color of the theme named by the toolbar_theme attribute; if that
     * attribute resolves to 0, filterColor keeps its previous value. Any other value becomes
     * filterColor directly. Because -1 is also the int value of opaque white, that color cannot be
     * requested explicitly.
     */
    private void applyToolbarColor(int color) {
        // If no color is specified, pick a value that works for the toolbar color.
        if(color == -1) {
            // Get the theme that we use to determine what our icon set should be.
            int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, resId));
                filterColor = color;
            }
        } else {
            filterColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and paints its pixels with filterColor.
            playImage.setColorFilter(filterColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(filterColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(filterColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(filterColor);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(filterColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(filterColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(filterColor);
        }
    }

    /**
     * Receives a toolbar swatch. A color of -1 leaves both backgrounds alone, and the text color
     * is applied in either case, so a textColor of -1 falls back to the theme-derived tint.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            // Controls and event header need to be tinted.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * startService delivers the intent's action on every call. The binding is made only when no
     * connection exists yet; when one does, the seek bar is refreshed here because
     * onServiceConnected will not run again.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if(!audioBound) {
            // Connect to the media player service
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Chooses how to play trackIndex. Local files and assets play at once, a cached download plays
     * from the cache, and STREAM mode plays from the network. Otherwise a download is started with
     * a pending intent for playing the track. Each play path stores the seek bar position as the
     * resume point and passes it as SEEK_TO. Nothing is sent when the playlist is null or the
     * index is invalid.
     */
    private void startPlayback(PlaybackMode mode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            // Make sure the player has the playlist set.
            if(audioService != null) {
                // The playlist and the autoplay flag are pushed to the service before any intent,
                // so the PLAY intent's track index refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                // If it's a local file, just play it.
                if(item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    // The seek bar counts milliseconds, since showTrack sets its max to
                    // durationSeconds * 1000. A bar at 90000 therefore resumes 90 seconds in.
                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                    if(cacheService != null) {
                        cacheService.setProgress(item.uri, seekPos);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(playIntent);
                    return;
                }
                if(item.isLiveStream() || !item.isDownloadable()) {
                    // The service will deal with it when playing the streaming file.
                } else {
                    // Both the cached and the uncached paths below need the cache service, so
                    // without it the user gets a toast and nothing starts.
                    if(cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(cacheService.isCached(item.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(item.uri, seekPos);
                        CacheItem.CacheState startingState = CacheItem.CacheState.PLAYING;
                        // If the service is already streaming this same file, the status reads
                        // STREAMING rather than PLAYING.
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                            startingState = CacheItem.CacheState.STREAMING;
                        }
                        setStatus(startingState);
                        startAndBind(playIntent);
                        return;
                    }

                    if(mode == PlaybackMode.STREAM) {
                        // The service will deal with it when playing the streaming file.
                        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(item.uri, seekPos);
                        CacheItem.CacheState startingState = CacheItem.CacheState.STREAMING;
                        // The reverse of the cached case: if the service is already playing this
                        // file from the cache, the status reads PLAYING rather than STREAMING.
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingCachedFile()) {
                            startingState = CacheItem.CacheState.PLAYING;
                        }
                        setStatus(startingState);
                        startAndBind(playIntent);
                        return;
                    }

                    // Reached only outside STREAM mode for an uncached, downloadable item. If a
                    // download is already queued, running, done or playing, canStartDownload is
                    // false and nothing is sent.
                    if(canStartDownload(item.uri)) {
                        String filename = item.uri;

                        if(filename != null && filename.length() > 0) {
                            if (NetworkState.isStorageAvailable()) {
                                // The resume point is stored before the download begins, the same
                                // way as on the play paths. The download call mirrors the Download
                                // and play context item, which sends AUTOPLAY true together with
                                // the same kind of pending intent.
                                cacheService.setProgress(item.uri, getSeekPosition());
                                // Have the service download it to our cache folder.
                                if(!cacheService.download(filename, false, true, Podcast22047.buildPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and this track, so pausing from an episode
     * that is not the one playing does nothing. PAUSED is written to the cache before the PAUSE
     * intent goes out.
     */
    private void pausePlayback() {
        if(audioService != null && isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
            if(cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent pausePlayIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pausePlayIntent);
        }
    }

    /**
     * False without a cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING allows a download; for example NONE, CANCELLED and ERROR return true.
     */
    private boolean canStartDownload(String uri) {
        if(cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(uri);
        boolean result = (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
        return result;
    }

    /**
     * Like the other setters below, finds its view on first use and does nothing while the view is
     * missing.
     */
    private void setTotalTime(String total) {
        if(timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if(timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
    }

    /**
     * Without the cache service the status text keeps whatever it showed before.
     */
    private void updateStatus(String uri) {
        if(cacheService != null) {
            setStatus(cacheService.getStatus(uri));
        }
    }

    private void setStatusText(String status) {
        if(statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if(statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * STOPPED and READY clear the text and every other state shows its label, so after a stop the
     * status line is blank rather than reading stopped.
     */
    private void setStatus(CacheItem.CacheState state) {
        if(statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if(statusView != null) {
            if(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusView.setText(state.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }

    private void setDownloadProgress(int progress, int max) {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar is shown only while progress is below max. For example 50 of 100 is visible,
            // while 100 of 100, or 0 of 0 for an unknown size, hides it.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    // Saves the state of a cached file, along with the playback position if known.
    private void saveCacheState(String filename, CacheItem.CacheState state) {
        if(filename != null && cacheService != null && playlist != null) {
            int position;
            // isPlayingThisTrack also ensures audioService is non-null before its position is
            // read.
            if(isPlayingThisTrack()) {
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            // Unless the audio service is on this track the position is -1, so only the state is
            // stored and any saved position is left untouched.
            if(position != -1) {
                cacheService.setProgress(filename, position, state);
                return;
            }
            cacheService.setStatus(filename, state);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points taps on the buttons area at the
     * matching action.
     */
    private void setControlsPlaying(boolean playing) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateGotoItem() {
        // Make sure we only update the options menu if we actually
        // change the visibility of one of the items on the menu.
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = false;

            // Shown only when the service holds this playlist and the playlist's current index
            // differs from the episode on screen, for example while index 4 plays and index 2 is
            // shown.
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != trackIndex) {
                        shouldBeVisible = true;
                    }
                }
            }

            // Comparing with the current visibility avoids rebuilding the menu on every call,
            // since this runs from showTrack and from each Playing broadcast.
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only a positive saved position is shown; zero or a missing entry leaves the bar and the
     * label untouched.
     */
    private void restoreProgress(String file) {
        if(cacheService != null) {
            int savedPosition = cacheService.getProgress(file);
            if (savedPosition > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatPosition(savedPosition));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Each cache lookup and each broadcast match in this class keys on this uri. With no playlist
     * or no item at trackIndex it returns an empty string, which isCurrentFile never accepts.
     */
    private String getCurrentFile() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFile()));
    }

    /**
     * Playlist-level test, used where any track of the shared playlist counts, such as stop,
     * rewind and TRACK_CHANGED. It is false without a service, which lets callers use audioService
     * after it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds the track index to isPlaylistActive. Pause, rewind of the bar and the context menu
     * choices use it to act only on the episode the service is on.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Used by the context menu and the options menu to decide whether cancelling makes sense;
     * false without a cache service.
     */
    private boolean isDownloadPending(String filename) {
        if(cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(filename);
        return (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Recomputes the download, cancel and delete items whenever cache state changes. The menu is
     * invalidated only when a visibility actually flips, which matters because download progress
     * broadcasts call this repeatedly.
     */
    private void updateCacheMenu() {
        if ((cacheService != null) && (playlist != null)) {
            boolean updateMenu = false;
            String filename = getCurrentFile();
            AudioItem playlistItem = playlist.getItem(trackIndex);

            // An item can be cached only if it is downloadable and not already in the cache;
            // cancel and download both depend on this.
            boolean canCache = (playlistItem != null && playlistItem.isDownloadable() &&
                    !cacheService.isCached(filename));


            if(downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showDownload = (canCache && canStartDownload(filename));
                if (isVisible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    updateMenu = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean showCancel = (canCache && cacheService != null &&
                    cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING);
                if (isVisible != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    updateMenu = true;
                }
            }

            if(deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showDelete = (playlistItem != null && playlistItem.isDownloadable() &&
                        cacheService.isCached(getCurrentFile()));
                if (isVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    updateMenu = true;
                }
            }

            if (updateMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // No cache service or playlist, so make sure
            // nothing that relies on them is visible.
            boolean removeMenuItems = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                removeMenuItems = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                removeMenuItems = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                removeMenuItems = true;
            }
            if (removeMenuItems) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void resetSeekBar() {
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the view up again, because onStop clears the field. When the service has a
     * track and is on this playlist and index, the bar and labels follow the service; otherwise
     * the saved resume point is shown. It then installs the drag listener and syncs the play/pause
     * buttons. With no view or no service it does nothing, so the connection callback calls it
     * again.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if((seekBar != null) && (audioService != null)) {
            boolean playlistsMatch = playlist != null &&
                                     playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackIndexesMatch = audioService.currentTrackIndex == trackIndex;

            if(audioService.hasTrack() && playlistsMatch && trackIndexesMatch) {
                seekBar.setMax(audioService.getDuration());

                int current = audioService.getCurrentPosition();
                if(current > 0) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.formatPosition(current));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");

                if(audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which continues only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem playlistItem = null;
                if(playlist != null) {
                    playlistItem = playlist.getItem(trackIndex);
                }
                if(cacheService != null && playlistItem != null) {
                    int savedPosition = cacheService.getProgress(playlistItem.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatPosition(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item the bar is zeroed, but the current-time
                    // label is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call and replaces the previous one on the same
            // bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                    // fromUser filters out the setProgress calls this class makes itself, so only
                    // the user's drags seek and save. A drag on a track the service is not playing
                    // only moves the saved resume point and the label.
                    if(fromUser && audioService != null) {
                        boolean active = isPlaylistActive() &&
                                audioService.currentTrackIndex == trackIndex;
                        if(active) {
                            audioService.seekTo(value);
                        }

                        setCurrentTime(TimeFormatter.formatPosition(value));
                        if(cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), value);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this exact episode, not just
            // any track.
            setControlsPlaying(audioService.isPlaying() && isPlayingThisTrack());
        }
    }

    private void stopBlink() {
        if(blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing until timeCurrentView has been found, which setCurrentTime does on first use.
     */
    private void startBlink() {
        if(blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the screen to index track; an index with no item is ignored and leaves trackIndex
     * unchanged. It fills the header texts, restores the status and resume point, sizes the seek
     * bar from the item's duration, refreshes the goto and cache menu items, then mirrors the
     * service's player state into the buttons, blinking and status text, and finally logs a Show
     * Track event.
     */
    private void showTrack(int track) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(track);
            if(item != null) {
                trackIndex = track;
                String title = item.title;
                String description = item.description;
                String date = "";

                // A pubDate that DateParser can read becomes a relative span with minute
                // resolution and abbreviated month. One it cannot read is shown as the raw string,
                // and an empty one hides the date line.
                if(item.pubDate != null && item.pubDate.length() > 0) {
                    Date originalDate = DateParser.parse(item.pubDate);

                    Date currentDate = new Date();
                    if(originalDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(originalDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based. For example trackIndex 0 in a 12-item playlist
                    // gives the arguments 1 and 12.
                    String trackText = getString(R.string.x_of_y,
                            (trackIndex + 1), playlist.size());
                    if(textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if(date != null && date.length() > 0) {
                    if(textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if(textView != null) {
                    // A null description shows the no_description text, so the view never keeps
                    // the previous episode's description.
                    if(description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                TextView labelTextView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                if(artist != null && artist.length() > 0) {
                    if(labelTextView != null) {
                        labelTextView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if(labelTextView != null) {
                        labelTextView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                String uri = item.uri;
                updateStatus(uri);
                // Download progress stays visible only while the cache reports DOWNLOADING for
                // this uri.
                if(cacheService == null ||
                        cacheService.getStatus(uri) != CacheItem.CacheState.DOWNLOADING) {

                    hideDownloadProgress();
                }

                restoreProgress(item.uri);

                // For example a durationSeconds of 754 sets the seek bar max to 754000 ms. A zero
                // or unknown duration leaves the total time and max from whatever was set before.
                if(item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));

                    if(getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                updateGotoItem();
                updateCacheMenu();

                // The same state handling as the STATE_CHANGED receiver, except that here it runs
                // whether or not the service is on this track.
                if(audioService != null) {
                    setControlsPlaying(audioService.isPlaying());

                    if(audioService.getState() == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlink();
                        setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if(audioService.getState() == AudioService.PlayerState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if(audioService.getState() == AudioService.PlayerState.Stopped) {
                        resetSeekBar();

                        startBlink();
                        setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if(audioService.getState() == AudioService.PlayerState.Preparing) {
                        startBlink();
                        if(playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null &&
                                    playlistItem.isDownloadable() &&
                                    (cacheService == null || !cacheService.isCached(playlistItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(
                        "Podcast (" + AppUtils.getActivityName(this, themeId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Builds the long-press menu for the shown episode. Items that are cached or not downloadable
     * get play, pause and stop choices, while downloadable uncached items get download, cancel,
     * stream, pause and stop choices. Rewind appears when the bar is past zero and Delete when the
     * file is cached. The numeric IDs are the ones handled in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or a playlist only the header title is set, so the menu has no
        // actions.
        if(cacheService == null || playlist == null) {
            return;
        }

        AudioItem playlistItem = playlist.getItem(trackIndex);

        if(playlistItem == null ||
                !playlistItem.isDownloadable() ||
                cacheService.isCached(getCurrentFile())) {
            // isPlayingThisTrack is false without a service, so this branch always adds Play and
            // never dereferences audioService.
            if(audioService == null) {
                // If we get here, there won't be much because there's nothing
                // we can do that doesn't require the audio service.
                if(!(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // We have an audio service, so we can stream, if needed,
                // or at least tell it to continue playing or to stop.
                if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download and play and Download appear together, only while no download for this file
            // is queued, running or done.
            if(canDownload && canStartDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if(isDownloadPending(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState state = (cacheService != null) ?
                    cacheService.getStatus(getCurrentFile()) : CacheItem.CacheState.NONE;

            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused. For example NONE or CANCELLED offers it, PAUSED does
            // not.
            boolean canStream = (state != CacheItem.CacheState.STREAMING &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING &&
                    state != CacheItem.CacheState.PAUSED);

            if(canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if(isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // seekBar is read directly here without a lookup, so Rewind is missing until the bar has
        // been found.
        if(seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Safe from the null test above, since the method returned earlier when cacheService was
        // null.
        if(cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles the context menu IDs 11 to 19 built in onCreateContextMenu and passes any other ID
     * to the base class.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch(item.getItemId()) {
            case 16:    // Pause
                if(isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:    // Stop
                // Stop needs the service only to hold this playlist, not this particular track.
                if(isPlaylistActive()) {
                    Intent stopPlayIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopPlayIntent);
                }
                return true;
            case 18:    // Rewind
                // Seeks the service to 0 and clears the saved position of the playlist's current
                // item, which can be a different episode from the one shown. The bar itself is
                // zeroed only when the shown episode is the one playing.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:    // Delete
                // Without a bound cache service the request goes as a DELETE intent that starts
                // it; the DELETED broadcast then updates this screen.
                if(cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent playIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(playIntent);
                }
                return true;
            case 15:    // Play
                startPlayback(playerSource);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22047");
                return true;
            // Downloads and then plays. The pending intent built for this track is handed either
            // to the bound cache service or, through the AUTOPLAY_INTENT extra, to a started one.
            case 11:    // Download and play
                if(playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if(playlistItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast22047.buildPlayIntent(this, playlist,
                                trackIndex, playlistItem.title, requestCode);

                        if(cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, pi);
                        } else {
                            Intent playIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pi);
                            startService(playIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22047");
                        return true;
                    }
                }
                return true;
            // Plain download: the bound service is called with autoplay off, or a DOWNLOAD intent
            // carries AUTOPLAY false.
            case 12:    // Download
                if(cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent playIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(playIntent);
                }
                return true;
            case 13:    // Cancel
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:    // Stream
                // Forces STREAM regardless of the preference, so an uncached file is played from
                // the network instead of downloaded.
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22047");
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode menu and keeps the goto, download, cancel and delete items for later
     * visibility changes. onPrepareOptionsMenu sets their actual visibility each time the menu is
     * shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        gotoTrackItem = gotoItem;

        MenuItem downloadMenuItem = menu.findItem(R.id.download);
        downloadItem = downloadMenuItem;

        MenuItem cancelMenuItem = menu.findItem(R.id.cancel_download);
        cancelDownloadItem = cancelMenuItem;

        MenuItem deleteMenuItem = menu.findItem(R.id.delete);
        deleteItem = deleteMenuItem;

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoTrackItem != null) {
            // Goto is visible only when the service holds this playlist, it has a current index,
            // and that index is not the shown one; for example current 3 and shown 3 hides it.
            if(playlist != null && audioService != null) {
                boolean canGoto = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(canGoto && (currentIndex != -1) &&
                        (currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Same rules as updateCacheMenu except that cancel uses isDownloadPending, and all three
        // items are hidden when canDownload is false or the cache or playlist is missing.
        if(canDownload && cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem playlistItem = playlist.getItem(trackIndex);

            boolean canCache = (playlistItem != null && playlistItem.isDownloadable() &&
                    !cacheService.isCached(filename));

            if(downloadItem != null) {
                downloadItem.setVisible(canCache && canStartDownload(filename));
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache && isDownloadPending(filename));
            }

            if(deleteItem != null) {
                deleteItem.setVisible(playlistItem != null && playlistItem.isDownloadable() &&
                        cacheService.isCached(getCurrentFile()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the toolbar items. Download, cancel, delete, rewind and stop follow the same
     * rules as their context menu counterparts.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // The toast says no current track when the playlist has no current index, or
                // error_no_playlist when there is no playlist at all.
                int error = R.string.no_current_track;
                if(playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                } else {
                    error = R.string.error_no_playlist;
                }
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if(cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent playIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(playIntent);
                }
                return true;
            case R.id.cancel_download:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent playIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(playIntent);
                }
                return true;
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if(isPlaylistActive()) {
                    Intent stopPlayIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopPlayIntent);
                }
                return true;
            case R.id.share:
                // The share text starts as the window title and is replaced by the episode title,
                // details and uri when a playlist is loaded.
                String text = "";
                String item_info = getTitle().toString();

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);

                    if (playlistItem != null) {
                        String title = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String date = playlistItem.pubDate;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        // Details go in parentheses in the order artist, album, date, joined by
                        // commas. For example an item with an artist and an album gives "Title
                        // (Artist, Album) " followed by the uri.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date convertedDate = DateParser.parse(date);
                                    if (convertedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date convertedDate = DateParser.parse(date);
                                    if (convertedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date convertedDate = DateParser.parse(date);
                                if (convertedDate != null) {
                                    title += DateUtils.formatDateTime(this, convertedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            // The parentheses are added even when a date that is the only detail
                            // cannot be parsed, which gives "Title () ".
                            title += ')';
                        }

                        title += " ";

                        text = title + playlistItem.uri;
                    }

                    // When the playlist has no item at trackIndex, text is still empty here and
                    // replaces the window title.
                    item_info = text;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, item_info));

                startActivity(sendIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Handler for the LocalBroadcastReceiver tied to the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        /**
         * Mirrors audio service broadcasts onto the screen: player state changes, position
         * updates, track changes and errors. NOW_PLAYING_TEXT_CHANGED is received but ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getAction();

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(from)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                boolean tracksMatch = false;
                // A state change counts only when it comes from player type 2, carries an item,
                // and the activity's playlist is positioned on the shown episode with the same
                // track. Anything else resets the bar, shows the play button and starts blinking.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex) {
                    if (currentItem.isSameTrack(playlist.getCurrentItem())) {
                        tracksMatch = true;
                    }
                }
                if (!tracksMatch) {
                    resetSeekBar();
                    setControlsPlaying(false);
                    startBlink();
                } else {
                    // stateStr must be the exact name of a PlayerState constant, since
                    // Enum.valueOf throws for any other string and for null.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                    setControlsPlaying(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlink();
                        setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();

                        startBlink();
                        setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null &&
                                    playlistItem.isDownloadable() &&
                                    (cacheService == null || !cacheService.isCached(playlistItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlayerState.valueOf(stateStr) == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(from)) {
                // Matched by file uri rather than by index, and the position is also stored in the
                // cache as the resume point.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");

                if(isCurrentFile(filename)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatPosition(seekPos));
                    }

                    if(cacheService != null) {
                        cacheService.setProgress(filename, seekPos);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(from)) {
                // Nothing to do for podcasts.
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(from)) {
                // Follows the service to its new track only while it is on this playlist, so the
                // screen moves along as a playlist advances.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(from)) {
                // The error status is shown whatever track the error concerns, but only while the
                // service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Handler for the LocalBroadcastReceiver tied to the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        /**
         * Reacts to audio cache broadcasts about the shown episode's uri by updating its status
         * text and menu items; LOADED is matched by cache file name instead.
         */
        public void onReceive(Context context, Intent intent) {
            String from = intent.getAction();

            if("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(from)) {
                // Only the two cache files that cacheConnection loads trigger a refresh.
                String cacheFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");

                // If they're using the default cache file or podcast cache,
                // update the menu so we can show the correct options.
                if(cacheFile != null && (cacheFile.equals("audio_cache.dat") ||
                        cacheFile.equals("Podcast22047_cache.dat"))) {
                    updateCacheMenu();
                }
            } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                // Only the menu changes here; the byte counts come from the FileDownloader
                // PROGRESS broadcasts.
                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        updateCacheMenu();
                    }
                }
            } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(from) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        hideDownloadProgress();

                        updateCacheMenu();

                        // DOWNLOADED and ALREADY_IN_CACHE are treated alike. The state is saved
                        // together with the live position when the audio service is on this track.
                        CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                        setStatus(state);
                        saveCacheState(filename, state);
                    }
                }
            } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");

                        CacheItem.CacheState state;
                        // A missing status extra is ignored. Any other value must name a
                        // CacheState constant, since valueOf throws otherwise.
                        if(statusName != null) {
                            state = CacheItem.CacheState.valueOf(statusName);
                            setStatus(state);
                            updateCacheMenu();
                        }
                    }
                }
            } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // Shows the deleted text, then after 4500 ms replaces it with whatever
                        // status the services report at that time and refreshes the menu.
                        if(handler != null) {
                            // Restore the status after 4.5 seconds.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // Go back to whatever status would be appropriate.
                                    if(audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatus(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else if(cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFile()));
                                    }

                                    updateCacheMenu();
                                }
                            }, 1000 * 4 + 500);
                        }

                        Toast.makeText(Podcast22047_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        updateCacheMenu();
                    }
                }
            } else if("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        // An error message from the extra is shown inside the error_message text;
                        // without one the generic ERROR label is used.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }

                        updateCacheMenu();
                    }
                }
            }
        }
    }

    // Handler for the LocalBroadcastReceiver tied to the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {

        }

        /**
         * Acts on PROGRESS, CANCELLED and ERROR, each matched to the shown episode by uri, and
         * updates the status text, the progress bar and the menu.
         */
        public void onReceive(Context context, Intent intent) {
            String from = intent.getAction();

            if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        long current = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);

                        // With a known total the text shows bytes of total and the bar advances,
                        // for example 3 MB of 10 MB. With a total of 0 only the bytes so far are
                        // shown and the bar is left as it was.
                        if (total > 0) {
                            setStatusText(TimeFormatter.formatProgress(
                                    context, current, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(TimeFormatter.toProgressValue(current),
                                    TimeFormatter.toProgressValue(total));
                        } else {
                            setStatusText(TimeFormatter.formatSize(
                                    context, current, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenu();
                    }
                }
            } else if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenu();
                    }
                }
            } else if("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(from)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenu();
                    }
                }
            }
        }
    }

    /**
     * The "Track" key is the one onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reuses this activity for a new episode request. The loaded playlist replaces the current one
     * only when there is one, and an intent without TRACK_INDEX leaves the screen as it is.
     * setIntent lets onStart's getIntent see the new index.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Update the intent in case they call getIntent() to retrieve the track.
            setIntent(intent);

            // Use the loaded playlist, if there is one.
            Playlist loadedPlaylist = Podcast22047_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Shows the banner ad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }


    /**
     * Shows the episode, reads the play mode preference, binds both services and registers the
     * receivers. Each step is guarded, so repeated calls do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(playlist == null) {
            // Use the loaded playlist, if there is one.
            playlist = Podcast22047_PlaylistManager.getLoadedPlaylist();
        }

        if(playlist != null) {
            int index = -1;
            // A saved or already shown index wins over the intent's TRACK_INDEX.
            if(trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    if(index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Use the default play mode from the preferences.
        playerSource = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the media player service.
        if(!audioBound && !audioBinding) {
            audioBinding = true;

            // The audio service is only bound here, with the START action; it is started with
            // startService when playback begins through startAndBind.
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started before it is bound. BIND_IMPORTANT asks the system to
            // treat it at the bound client's priority.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast22047_cache.dat");
        }

        // Category DEFAULT is added to each filter, so a broadcast must carry no category or
        // DEFAULT to match.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }


        // Runs before the connections complete; with no service yet it does nothing, and
        // onServiceConnected calls it again.
        updateSeekBar();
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
     * Asks for the cache to be saved before releasing the cache service, then unbinds both
     * services and unregisters the three receivers that onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        // Unbind, if bound.
        if(audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so updateSeekBar and setStatus find fresh views after a restart.
        statusView = null;
        seekBar = null;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22047_activity_title);
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
