/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * download. The activity binds to AudioService for play, pause, stop, seek and position, and to
 * AudioCacheService for download, cancel, delete, cache status and saved per-file progress; when
 * the cache service is not bound, several actions fall back to start intents. trackIndex picks the
 * episode inside playlist, and each broadcast, menu check and seek update compares
 * getCurrentFile() or the service's playlist and track index to decide whether it concerns the
 * shown episode. onStart binds both services and registers three local receivers, and onStop saves
 * the cache, unbinds and unregisters them, so the two must stay paired. showTrack fills the views,
 * while updateProgressBar and timeUpdater keep the seek bar and time labels in step with the
 * player.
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

public class Podcast22030_Episode extends MivorioActivity
{
    /**
     * Static, so every instance of this screen shares one checker; it is read only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True while a bind to AudioService has been requested but not yet finished, so onStart does
     * not ask for a second bind; onStop resets it together with audioServiceBound when the service
     * was bound.
     */
    private boolean audioServiceStarting;
    /**
     * Set in the cache connection callback even when the binder yields no service, so onStop still
     * unbinds that connection.
     */
    private boolean audioCacheBound;
    /**
     * Guards onStart against starting and binding the cache service twice; with audioCacheBound it
     * decides between a fresh bind and a reload of the cache files.
     */
    private boolean audioCacheStarting;
    /**
     * Set only when the binder yields a non-null AudioService, and cleared in onStop and on
     * disconnect.
     */
    private boolean audioServiceBound;
    /**
     * Flipped by the blinker runnable on each tick, so the current time label alternates between
     * visible and invisible while paused.
     */
    private boolean timeBlinkOn;
    /**
     * Holds the last swatch color that was not -1; it paints the controls and episode header
     * backgrounds.
     */
    private int swatchColor;
    /**
     * Static switch shared by all instances; when false, onPrepareOptionsMenu hides the download,
     * cancel and delete items and the context menu leaves out both download entries.
     */
    private static boolean downloadAllowed = true;
    /**
     * Stays -1 until onCreate looks up this screen's index by class name; showTrack turns it into
     * the show label sent to analytics.
     */
    int episodeId = -1;
    /**
     * Index of the shown episode inside playlist, -1 while none is shown; it is saved and restored
     * under the key "Track" and compared with the service's currentTrackIndex to tell whether this
     * episode is the one playing.
     */
    private int trackIndex = -1;
    private AudioService audioService;
    /**
     * Filled from Podcast22030_PlaylistManager in onStart or onNewIntent, or replaced by the
     * service's own playlist when the audio connection finds the same or a matching one.
     */
    private Playlist playlist;
    /**
     * Created on the thread that builds the activity, so the delayed status refresh after a delete
     * runs on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Starts as STREAM and is replaced in onStart by the play mode from PodcastPreferences; the
     * play button and context item 15 pass it to playEpisode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * When true the share item is forced onto the toolbar as an action button; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Assigned by the instance initializer near the end of the class, before any constructor body,
     * so it is set for every instance.
     */
    private Blinker blinker;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * The four menu items stay null until onCreateOptionsMenu has run, which is why each
     * visibility update checks them for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Default text color for the controls, kept when the theme lookup in applyToolbarColor returns
     * no style resource.
     */
    private int toolbarColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast22030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from an array resource rather than from code, so
        // changing navigation parents means editing that resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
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
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        // finish() is called before the base handler, so the screen closes even when the base
        // class would otherwise handle Back in another way.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color was found; then the backgrounds and swatchColor keep their
        // current values, but the text color is still applied below.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout v = findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.swatchColor);
            }
            v = findViewById(R.id.episode_header);
            if (v != null) {
                v.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor)
    {
        // A textColor of -1 asks for the toolbar theme's text color; when the attribute resolves
        // to resource 0, toolbarColor keeps its previous value.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
                toolbarColor = color;
            }
        }
        else {
            toolbarColor = textColor;
        }
        // SRC_IN replaces the icon's pixels with toolbarColor while keeping its alpha, so the play
        // and pause glyphs take the color and their transparent parts stay clear.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the three receivers, and
        // onStart always runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast22030_activity_title);
        // The controls are inflated from a ViewStub into episode_controls, so the play, pause,
        // buttons and seek bar views exist only after this inflate.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View rv = stub.inflate();
            if (rv == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are both wired here, and their long-press opens the context menu built in
        // onCreateContextMenu; showPlaying later shows only one of them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
        // The lookup runs only while episodeId is still -1, so an id already set on the instance
        // is kept.
        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22030");
        }
        // After recreation the saved "Track" index is restored; showTrack needs a playlist, so
        // when playlist is still null here the index is shown later by onStart after the playlist
        // is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Fallback for a fresh start: the episode to show comes from the launching intent's
        // TRACK_INDEX extra, with -1 meaning none.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22030_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme's text color once at startup; onToolbarSwatchReady may override it
        // later with a palette color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current is shown only when the service plays this same playlist and its current
        // index is set and differs from the shown one; for example current 3 and shown 5 makes it
        // visible, current 5 hides it.
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(isCurrentPlaylist && position != -1 && position != trackIndex);
            }
            else {
                goToCurrentItem.setVisible(false);
            }
        }
        // All three cache items depend on a bound cache service and a loaded playlist; without
        // them they are hidden in the else branch below.
        if (downloadAllowed && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            // A track is downloadable here only when the item allows download and its uri is not
            // already cached.
            boolean isDownloadable = (track != null && track.isDownloadable() && !audioCacheService.isCached(filename));
            if (downloadItem != null) {
                // Download also needs canDownload, which rejects files already queued,
                // downloading, downloaded or playing.
                downloadItem.setVisible(isDownloadable && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                // Cancel appears only while the file is queued or downloading in the cache
                // service.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                // Delete is offered for downloadable tracks whose file is already in the cache.
                deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving trackIndex lets onCreate bring back the same episode after recreation; -1 is
        // saved when none is shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Guard against a null menu, since every step below adds items to it.
        if (menu == null) { return; }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a bound cache service or a playlist the menu keeps only its header title and no
        // actions.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable but not yet cached: the menu offers download, cancel, stream, pause and
            // stop actions; cached, local or non-downloadable tracks go to the else branch with
            // play, pause and stop.
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
                // Items 11 and 12 both need the global download switch and a file that is not
                // queued, downloading, downloaded or playing.
                if (downloadAllowed && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) { addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); }
                // NONE is passed as default, so a file the cache does not know keeps NONE and is
                // offered for streaming.
                CacheItem.CacheState status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.NONE);
                // Stream is left out while the file is streaming, downloading, downloaded, playing
                // or paused, since another play path already applies.
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this playlist and this track and actually
                // playing.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // When the service is unbound, isCurrentTrackActive() returns false, so the
                // negation is true and the second call is never reached; play is always added in
                // this branch.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Play is offered unless this exact track is playing now; pause appears when
                    // it is playing, and stop when it is playing or paused.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only once the seek bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whether or not it is downloadable.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
        // Adds an item only when its id is not yet present, so base class items or a second pass
        // never create duplicates.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }
    }

    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState def)
    {
        // The service's status wins unless it is NONE or the service is unbound; for example a
        // NONE status with def PLAYING returns PLAYING, and a DOWNLOADED status returns
        // DOWNLOADED.
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(filename);
        }
        return (result != CacheItem.CacheState.NONE) ? result : def;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int queueId;
        // Item ids 11 to 19 match those added in onCreateContextMenu: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 11:
                // Download and play when done.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // A fresh request code for each pending intent keeps it distinct from
                        // earlier ones, since PendingIntent matching ignores extras but compares
                        // request codes.
                        queueId = RequestCodes.next();
                        PendingIntent pi = Podcast22030.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, queueId);
                        if (audioCacheService != null) {
                            // Bound case: the pending intent is handed to the cache service so it
                            // can start playback of this track after the download.
                            audioCacheService.download(getCurrentFile(), false, true, pi);
                        }
                        else {
                            // Unbound case: the same request goes through a start intent carrying
                            // the source uri, the autoplay flag and the pending intent, so the
                            // download still starts without a binding.
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22030");
                    }
                }
                break;
            case 12:
                // Download only.
                if (audioCacheService != null) {
                    // Same as the options menu download: fetch only, with the unbound case falling
                    // back to a DOWNLOAD start intent with autoplay false.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                // Cancel has no start-intent fallback; it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Stream forces STREAM mode, so an uncached downloadable track plays from the network
            // instead of being downloaded first.
            case 14:
                // Stream
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22030");
                break;
            case 15:
                // Play uses the preferred mode read in onStart, so for an uncached downloadable
                // track it either streams or downloads and then plays.
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22030");
                break;
            case 16:
                // Pause applies only when the service is on this exact track; pauseTrack checks
                // the same condition again before sending the intent.
                if (isCurrentTrackActive()) {
                    pauseTrack();
                }
                break;
            case 17:
                // Stop needs only the same playlist in the service, not the same track, and is
                // sent as a STOP start intent to the audio service.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                // Rewind seeks the service to 0 and clears the stored progress for the playlist's
                // current item, which may not be the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The seek bar and time label are reset only when the shown track is the one
                    // playing, so another episode's display is left alone.
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                // Delete falls back to a DELETE start intent when the cache service is unbound, so
                // the cached file is removed either way.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void playEpisode(PlaybackMode forcedPlaybackType)
    {
        // Nothing happens without a playlist or with an index the playlist rejects, for example -1
        // before any episode is shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) { return; }
        // The bound service is given this playlist and player type 2 with autoplay before the PLAY
        // intent, so that intent's track index refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) { return; }
        // Local files and bundled assets skip the cache checks and are played directly from the
        // seek bar position.
        if (track.isLocalFile() || track.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // The start position is the seek bar value, 0 when there is no seek bar; the same
            // value is stored as the file's cached progress.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(track.uri, position);
            }
            showCacheState(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
        }
        else if (!track.isLiveStream() && track.isDownloadable()) {
            // Downloadable tracks need the cache service to decide between cached playback,
            // streaming and download; without it a toast is shown and nothing starts.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                     .show();
                return;
            }
            // A cached file plays through the same PLAY intent as a local file.
            if (audioCacheService.isCached(track.uri)) {
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
                audioCacheService.setProgress(track.uri, position);
                // The status reads STREAMING when the service is still streaming this same file,
                // and PLAYING in every other case.
                CacheItem.CacheState cs = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming())
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                showCacheState(cs);
                startAndBind(intent);
            }
            else {
                // Not cached and STREAM forced: play from the network.
                if (forcedPlaybackType == PlaybackMode.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", position);
                    audioCacheService.setProgress(track.uri, position);
                    // Here the choice is reversed: PLAYING when the service is already on this
                    // file from the cache, STREAMING otherwise.
                    CacheItem.CacheState cs = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isPlayingCachedFile())
                            ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                    showCacheState(cs);
                    startAndBind(intent);
                }
                else {
                    // Download-and-play mode starts a download only when canDownload allows it; a
                    // file already queued, downloading, downloaded or playing is left alone.
                    if (canDownload(track.uri)) {
                        String url = track.uri;
                        // An empty or null uri cannot be downloaded, so the method returns without
                        // a message.
                        if (url == null || url.length() <= 0) {
                            return;
                        }
                        // The download needs storage; without it a toast reports that external
                        // storage is not available.
                        if (NetworkState.isStorageAvailable()) {
                            int position = getSeekPosition();
                            audioCacheService.setProgress(track.uri, position);
                            // The seek position is stored first so playback can resume from it,
                            // and the pending intent asks for this track to play when the download
                            // finishes; a false result shows an error toast.
                            boolean result = audioCacheService.download(url, false, true, Podcast22030.createPlayPendingIntent(this, playlist, trackIndex, track.title, RequestCodes.next()));
                            if (!result) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                 .show();
                        }
                    }
                }
            }
        }
    }

    private void startAndBind(Intent intent)
    {
        // The service is always started as well as bound, so it keeps playing after this screen
        // unbinds in onStop.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceStarting = true;
            // A bind is requested only when none exists; audioServiceStarting marks it pending
            // until the connection callback arrives.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound: the seek bar is refreshed at once, since no connection callback will
            // do it.
            updateProgressBar();
        }
    }

    private void showStatus(String msg)
    {
        // Looked up lazily because onStop clears the cached view reference.
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(msg);
        }
    }

    private void showCacheState(CacheItem.CacheState state)
    {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // STOPPED and READY show an empty status line, every other state shows its label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    private int getSeekPosition()
    {
        // getSeekBar() may look the view up again; with no seek bar the start position is 0.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void updateCacheStatus(String filename)
    {
        if (audioCacheService != null) {
            // Shows whatever status the cache holds for the file; nothing changes while the cache
            // service is unbound.
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            showCacheState(status);
        }
    }

    private String getCurrentFile()
    {
        // Returns the shown track's uri, or an empty string when there is no playlist or no item
        // at trackIndex; isCurrentFile and the receivers treat empty as no match.
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    private void showTrack(int trackIndex)
    {
        if (playlist != null) {
            // An index the playlist has no item for is ignored, so trackIndex and every view keep
            // showing the previous episode.
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                this.trackIndex = trackIndex;
                String trackTitle = track.title;
                String trackDescription = track.description;
                String trackPubDate = "";
                // Publication dates are parsed by DateParser; an empty or missing date leaves the
                // date label hidden.
                if (track.pubDate != null && track.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(track.pubDate);
                    Date currentDate = new Date();
                    if (pubDate != null) {
                        // Shown relative to now with minute resolution and abbreviated units and
                        // month names.
                        trackPubDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                    currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                    .toString();
                    }
                    else {
                        // When DateParser cannot parse the text, the raw date string is shown as
                        // is.
                        trackPubDate = track.pubDate;
                    }
                }
                TextView tv = findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackTitle);
                }
                tv = findViewById(R.id.track_text);
                // The counter uses one-based numbering: index 4 in a playlist of 12 passes 5 and
                // 12 to the x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                tv = findViewById(R.id.date_text);
                if (trackPubDate != null && trackPubDate.length() > 0) {
                    if (tv != null) {
                        tv.setText(trackPubDate);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tv = findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description text instead.
                    tv.setText((trackDescription != null) ? trackDescription : getString(R.string.no_description));
                }
                tv = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // The cache status is shown first; the player state checks below may replace it
                // when the service is bound.
                updateCacheStatus(track.uri);
                CacheItem.CacheState cs = audioCacheService != null
                        ? audioCacheService.getStatus(track.uri)
                        : CacheItem.CacheState.NONE;
                // The download bar is hidden unless this file is downloading right now; progress
                // broadcasts show it again.
                if (cs != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Restores the saved position for this file from the cache service, if any.
                restoreCachedProgress(track.uri);
                // The seek bar counts milliseconds, so a 90 second episode gets a max of 90000;
                // tracks without a duration keep the current max and total label.
                if (track.durationSeconds > 0) {
                    String length = TimeFormatter.formatDuration(track.durationSeconds);
                    setTotalTime(length);
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.durationSeconds * 1000);
                    }
                }
                // The go to current and cache menu items depend on the shown track, so both are
                // refreshed after switching episodes.
                updateGotoCurrentItem();
                updateCacheMenuItems();
                // Matches the display to the player state the same way the STATE_CHANGED broadcast
                // does, because a broadcast sent before this screen started was not received.
                if (audioService != null) {
                    showPlaying(audioService.isPlaying());
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Playing) {
                        updateProgressBar();
                        stopBlink();
                        cs = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showCacheState(cs);
                    }
                    else if (state == AudioService.PlayerState.Paused) {
                        startBlink();
                        cs = CacheItem.CacheState.PAUSED;
                        showCacheState(cs);
                    }
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        cs = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheState(cs);
                    }
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(this.trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                // Buffering is shown only for downloadable tracks not yet in the
                                // cache, since a cached file needs no network buffering.
                                if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                // The show label comes from episodeId, and every track shown sends one Show Track
                // event with its title.
                String showLabel = AppUtils.getActivityName(this, episodeId);
                Analytics.trackEventWithCategory("Podcast (" + showLabel + ")", "Show Track", trackTitle);
            }
        }
    }

    private void restoreCachedProgress(String filename)
    {
        if (audioCacheService != null) {
            // Only positive positions are applied; 0 or no saved progress leaves the seek bar and
            // time label unchanged.
            int seekPosition = audioCacheService.getProgress(filename);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    private void hideDownloadProgress()
    {
        // The download progress view is looked up on first use and kept afterwards.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private boolean canDownload(String filename)
    {
        // Without the cache service nothing can be downloaded.
        if (audioCacheService == null) { return false; }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        // Queued, downloading, downloaded and playing files are refused; any other state,
        // including NONE for an unknown file, allows a download.
        return !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING
                || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
    }

    private void pauseTrack()
    {
        if (audioService != null && playlist != null) {
            // Pause is sent only when the service holds the same playlist and the same track index
            // as this screen.
            boolean isCurrentTrackActive = (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrackActive) {
                if (audioCacheService != null) {
                    // The cache status is set to PAUSED before the PAUSE intent goes out, so menus
                    // and status read paused even before the service broadcasts its new state.
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private boolean isCurrentTrackActive()
    {
        // True only when the service is bound, holds this same playlist and is on the shown track
        // index.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
               && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlaylistActive()
    {
        // Like isCurrentTrackActive but without the track check, so stop and rewind also act while
        // another episode of this playlist plays.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTime(String text)
    {
        // The total time label is looked up on first use and kept.
        if (timeTotalView == null) timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        // Looked up lazily and kept; the blinker and stopBlink use this same reference.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showPlaying(boolean playing)
    {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Tapping the whole buttons area follows the visible button: pause while playing, play
        // otherwise.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isQueuedOrDownloading(String filename)
    {
        // Like canDownload, this is false without a bound cache service.
        if (audioCacheService == null) { return false; }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isCurrentFile(String file)
    {
        // A null or empty name never matches, so broadcasts about an unnamed file are ignored even
        // while no track is shown.
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references are kept so visibility can change later without the menu;
        // onPrepareOptionsMenu and the update methods use them.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Show the share item as an action button.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The base class gets the inflater and this menu to finish setting it up.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Same steps as the rewind context item: seek to 0, clear the stored progress for the
            // playlist's current item, and reset the seek bar only when the shown track is the
            // active one.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Download only, without autoplay; when unbound a DOWNLOAD start intent does the same.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancelling needs a bound cache service; otherwise the item does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Delete falls back to a DELETE start intent when the cache service is unbound.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            // Jumps to the playlist's current index; -1 means nothing is current and a toast says
            // so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // The window title is the share text only when there is no playlist; with a
                // playlist it is replaced by the track details, or left empty when trackIndex has
                // no item.
                String shareText = "";
                shareText += getTitle().toString();
                if (playlist != null) {
                    shareText = "";
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        shareText = track.title;
                        String author = track.author;
                        String album = track.album;
                        String date = track.pubDate;
                        boolean haveAuthor = (author != null && author.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);
                        // Details go in parentheses; for example author A, album B and a parsable
                        // date give "Title (A, B, date) uri", while album B alone gives "Title (B)
                        // uri".
                        if (haveAuthor || haveAlbum || haveDate) {
                            shareText += " (";
                            if (haveAuthor) {
                                shareText += author;
                                if (haveAlbum) {
                                    shareText += ", " + album;
                                }
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else {
                                if (haveAlbum) {
                                    shareText += album;
                                    if (haveDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            shareText += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Only the date: it has not been added above.
                            if (!haveAuthor && !haveAlbum && haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    shareText += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }
                        // The track uri always follows the title after a space, so the shared text
                        // carries a link to the episode even without details.
                        shareText += " ";
                        shareText += track.uri;
                    }
                }
                // A plain text ACTION_SEND lets the user pick any app that accepts shared text,
                // with the text wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                break;
            case R.id.preferences:
                // Opens the podcast preferences; a changed default play mode is read again in the
                // next onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The playlist is loaded once from the playlist manager; a playlist already set by
        // onNewIntent or the service connection is kept.
        if (playlist == null) {
            playlist = Podcast22030_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or earlier index wins over the intent's TRACK_INDEX, so coming back to
            // the screen does not jump back to the launching episode.
            if (trackIndex != -1) {
                showTrack(trackIndex);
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
        // Read on every start, so preference changes take effect when the user returns to this
        // screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; it is started only when playback
        // begins through startAndBind.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // The bind uses a START action with player type 2, the same type every play intent and
            // receiver check in this class uses.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started and bound, so it keeps running after onStop unbinds,
            // and BIND_IMPORTANT raises its priority while bound.
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            // Already bound from an earlier start: the shared cache file is merged again and this
            // show's cache file set as current, the same pair the connection callback runs on a
            // fresh bind.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22030_cache.dat");
        }
        // Receivers are created and registered only when null, so a repeated onStart never
        // registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Brings the seek bar up to date at once; the service connection may refresh it again when
        // it arrives.
        updateProgressBar();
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
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving comes before unbinding while audioCacheService is still set; after the unbind the
        // reference is cleared.
        AudioCacheService.requestSave(this, audioCacheService);
        // Both bindings are released and their flags reset, so the next onStart binds again from
        // scratch.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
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
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cached view references are dropped here and looked up again on next use.
        statusTextView = null;
        seekBar = null;
    }

    private void updateCacheMenuItems()
    {
        // Menu items are changed only when their visibility really differs, and the menu is
        // rebuilt at most once per call.
        boolean invalidate = false;
        if (audioCacheService == null || playlist == null) {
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
        else {
            String filename = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isDownloadable = (track != null && track.isDownloadable() && !audioCacheService.isCached(filename));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean allowed = isDownloadable && canDownload(filename);
                if (isVisible != allowed) {
                    downloadItem.setVisible(allowed);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, cancel here follows only the DOWNLOADING state; the
                // rebuild started below runs onPrepareOptionsMenu, which sets all three items
                // again.
                boolean allowed = isDownloadable && (audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING);
                if (isVisible != allowed) {
                    cancelDownloadItem.setVisible(allowed);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean allowed = track != null && track.isDownloadable() && audioCacheService.isCached(getCurrentFile());
                if (isVisible != allowed) {
                    deleteItem.setVisible(allowed);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            // Invalidating makes the framework call onPrepareOptionsMenu again, which recomputes
            // the visibility from current state.
            supportInvalidateOptionsMenu(); // Force menu to be reloaded
        }
    }

    private void updateGotoCurrentItem()
    {
        if (goToCurrentItem != null) {
            boolean newIsVisible = goToCurrentItem.isVisible();
            // Visible only when the service is bound, a track is shown, the service holds this
            // playlist and the playlist's current index differs from the shown one.
            if (audioService != null && trackIndex != -1 && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
                newIsVisible = true;
            }
            else {
                newIsVisible = false;
            }
            if (newIsVisible != goToCurrentItem.isVisible()) {
                goToCurrentItem.setVisible(newIsVisible);
                supportInvalidateOptionsMenu(); // Force menu to be reloaded
            }
        }
    }

    /**
     * Receives AudioService broadcasts for state, position, track and errors, and updates the play
     * buttons, seek bar, status text and shown track of this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem trackItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // The state applies only when it comes from player type 2, the playlist's current
                // index is the shown track and the broadcast item is the same track; any other
                // state resets the display to stopped.
                if (playerType == 2 && playlist != null && trackItem != null
                        && playlist.getCurrentIndex() == trackIndex && trackItem.isSameTrack(playlist.getCurrentItem())) {
                    CacheItem.CacheState cs;
                    // The STATE extra must name a PlayerState constant, since Enum.valueOf throws
                    // for any other text and for null.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                    showPlaying(newState == AudioService.PlayerState.Playing);
                    if (newState == AudioService.PlayerState.Playing) {
                        updateProgressBar();
                        stopBlink();
                        cs = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showCacheState(cs);
                    }
                    else if (newState == AudioService.PlayerState.Paused) {
                        startBlink();
                        cs = CacheItem.CacheState.PAUSED;
                        showCacheState(cs);
                    }
                    else if (newState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        cs = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheState(cs);
                    }
                    else if (newState == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(Podcast22030_Episode.this.trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only a switch to Playing refreshes the go to current item, because that is
                    // when the playing index may have moved.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoCurrentItem();
                    }
                }
                else {
                    // Another track or player is active, so this screen shows a stopped display:
                    // progress at 0, play button and no blinking.
                    resetProgress();
                    showPlaying(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file are applied; each one also updates that file's
                // stored progress in the cache.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The episode screen does not show the now playing text.
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // A new track index is shown only when it differs from the current one and the
                // service holds this playlist, so the screen follows playback to the next episode.
                int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast22030_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Play tapped: plays the shown episode in the preferred mode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22030");
        }
    }

    /**
     * Pause tapped: pauses only when this exact track is active.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pauseTrack();
        }
    }

    /**
     * Both listeners are created once per instance and reused by onCreate and showPlaying.
     */
    private final View.OnClickListener playClickListener = new PlayClickListener();
    private final View.OnClickListener pauseClickListener = new PauseClickListener();

    // Receiver class to receive broadcasts from the FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Progress is shown only for the shown file; a total of 0 means the size is unknown,
            // so only the bytes received so far are shown.
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        showStatus(TimeFormatter.formatProgress(
                                context,
                                progress,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The byte counts are longs and go through toProgressValue before reaching
                        // the int based ProgressBar.
                        setDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
                    }
                    else {
                        showStatus(TimeFormatter.formatSize(
                                context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress update also refreshes the cache menu items so cancel stays in
                    // step with the download.
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download clears the bar and shows the CANCELLED label.
                String from = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown as text; otherwise the generic ERROR state
                // label is shown.
                String from = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        showStatus(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    // Receives broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Reacts only to the two cache files this screen loads, the shared audio_cache.dat and
            // Podcast22030_cache.dat.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast22030_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the shown file starting only refreshes the cache menu items.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished and already cached are handled alike: the bar is hidden, the menus
                // refreshed and DOWNLOADED shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // getCurrentPosition is read only when the service is on this track. Otherwise
                        // -1 stands for "no position", and only the state is updated.
                        int seekPosition = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                        if (seekPosition != -1) {
                            audioCacheService.setProgress(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // Only deletes of the shown file are handled; others are ignored.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Wait a few seconds before looking up the status of the deleted file.
                    showStatus(context.getString(R.string.status_deleted));
                    // After 4500 ms the status is read again: PLAYING or PAUSED from the service
                    // when it is bound, otherwise the cache status; then the menus are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independent of the delayed status refresh.
                    Toast.makeText(Podcast22030_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download of the shown file shows CANCELLED and refreshes the
                // menus.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                // Same rule as the downloader errors: a message text when given, otherwise the
                // ERROR state label.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        showStatus(context.getString(R.string.error_message, error));
                    }
                    else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must name a CacheState constant, since Enum.valueOf
                        // throws for any other text.
                        CacheItem.CacheState cs = CacheItem.CacheState.valueOf(status);
                        showCacheState(cs);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    private void setDownloadProgress(int progress, int total)
    {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            // Max is set before progress so a value larger than the old max is not clamped; the
            // bar hides once progress reaches total, for example 500 of 1000 is shown and 1000 of
            // 1000 is hidden.
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    private void updateProgressBar()
    {
        // The seek bar is always looked up again here, so this method also refreshes the reference
        // cleared in onStop.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            // When the service holds this track, its duration and position drive the bar;
            // otherwise the cached progress for the shown file is used.
            if (audioService.hasTrack() && isCurrentTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The duration is read again for the total label, and 0 or less shows 0:00.
                duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                // Keep the time display updated while playing.
                if (audioService.isPlaying()) {
                    // timeUpdater runs 1000 ms later and keeps rescheduling itself while the
                    // service plays.
                    seekBar.postDelayed(timeUpdater, 1000);
                }
            }
            else {
                // Another track or none is active: the bar shows the saved progress for the shown
                // file, or 0 when nothing is saved or the cache service is unbound.
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && track != null) {
                    int seekPosition = audioCacheService.getProgress(track.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call; it reacts only to user drags, not to progress
            // set from code.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // A drag seeks the player only when this track is active, but the time label
                    // and stored cache progress always follow it, so playback later starts from
                    // the dragged position.
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);
                        if (isCurrentTrackActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });
            // The pause button shows only when the service is playing and it is on this track.
            showPlaying(audioService.isPlaying() && isCurrentTrack);
        }
    }

    private SeekBar getSeekBar()
    {
        // Returns the cached seek bar, looking it up when onStop has cleared it; may still return
        // null if the layout has none.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void resetProgress()
    {
        // Resets the bar and label to the start; the label is reset even when there is no seek
        // bar.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar once per second while the service plays this track.
     */
    private final Runnable timeUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The update needs a seek bar and a bound service that is playing or paused; otherwise
            // the chain ends.
            if (seekBar != null && audioService != null && (audioService.isPlaying()
                    || audioService.isPaused())) {
                boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // While paused the position is drawn once but no further run is scheduled, so the
                // chain stops until updateProgressBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };

    private void stopBlink()
    {
        // Stopping needs the time label as well, because the label is made visible again in case
        // the blink left it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        // The blinker toggles the time label through the runnable set up in the instance
        // initializer.
        if (blinker != null) {
            blinker.start();
        }
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; the
            // cast fails for any other binder.
            ServiceBinder b = (ServiceBinder) iBinder;
            audioService = (AudioService) b.serviceReference.get();
            // serviceReference.get() can return null. In that case the connection is not marked bound
            // and audioService stays null, so every later null check treats the service as absent.
            if (audioService != null) {
                audioServiceBound = true;
                updateProgressBar();
                // Hand this playlist to the service unless it is already playing its own one.
                if (playlist != null) {
                    // Playlist handover: an empty service takes this playlist; the same playlist
                    // makes this screen use the service's copy; a different idle one is replaced;
                    // a different one that is preparing, playing or paused is kept.
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                    }
                    else if (current.playerState != AudioService.PlayerState.Preparing
                                && current.playerState != AudioService.PlayerState.Playing
                                && current.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The options menu is rebuilt because go to current and the cache items depend
                    // on the service state just connected.
                    supportInvalidateOptionsMenu();
                    // Blinking resumes only when this screen shows the playlist's current track
                    // and the service is paused on that same item.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null && track.isSameTrack(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the screen adopts the service's playlist only
                    // if it was loaded with player type 2. Its owner must also match this class,
                    // either by the class name its id starts with or by its name being contained in the class name.
                    Playlist current = audioService.getPlaylist();
                    if (current != null && current.size() > 0
                            && audioService.getPlayerType() == 2) {
                        String thisContext = Podcast22030_Episode.this.getClass().getName();
                        // For example a playlist id beginning with this class name followed by a
                        // slash matches, as does a playlist named Podcast22030, since that name is
                        // part of the class name.
                        if ((current.id != null && current.id.startsWith(thisContext + "/")) || thisContext.contains(current.name)) {
                            playlist = current;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnect clears the bound flag and the service reference, so later checks treat
            // the service as gone.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder b = (ServiceBinder) iBinder;
            // The same ServiceBinder type is expected here, now holding the cache service.
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            // The bound flag is set even when serviceReference.get() returns null. onStop then still
            // unbinds the connection.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is merged in first, then this show's cache file becomes
                // the current one.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22030_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Status and saved progress are shown for the displayed track as soon as
                        // the cache becomes available.
                        updateCacheStatus(item.uri);
                        // If the player is currently playing this item, don't override the current progress with any cached state.
                        boolean isCurrentTrackActive = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);
                        if (!isCurrentTrackActive) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Cache menu items are refreshed even when trackIndex has no item, hiding them
                    // in that case.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Disconnect clears the cache binding state, so menus treat the cache as unavailable
            // until the next bind.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart read the new TRACK_INDEX instead of
            // the launching one.
            setIntent(intent);
            // The manager's playlist replaces the current one only when it exists; otherwise the
            // old playlist stays.
            Playlist playlist = Podcast22030_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            // A missing TRACK_INDEX gives -1, and then the shown episode does not change.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    {
        // Toggles the current time display on and off.
        blinker = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null) {
                    // Each blinker tick swaps the label between visible and invisible; it does
                    // nothing before the time label has been looked up.
                    timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class signals a delayed ad load, into the same
        // container used in onCreate.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }
}
