/*
 * Shows one podcast episode from the current playlist and drives its playback, download and cache
 * state through two bound services. onStart fetches the playlist, loads the episode into the
 * views, binds the audio service and the cache service, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. Button
 * clicks, the options menu and the context menu call into startPlayback, pausePlayback and the
 * cache service. The receivers and service connections feed state changes back into the status
 * text, seek bar, play/pause buttons and menu items. Most UI helpers look up their views lazily
 * and skip a missing view or an unbound service.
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
 * The shown episode is identified only by trackIndex within playlist, and every URL lookup goes
 * through getCurrentUrl, so both must be set before cache or player state can be matched to this
 * page.
 */
public class Podcast21691_Episode extends MivorioActivity {
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; when it is false, the
     * download entries stay hidden whatever the cache state.
     */
    private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance and created once in the static block; isParentReachable passes it
	 * this activity and the string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker;

    /**
     * Position of this screen in the app's activity list, -1 until onCreate looks it up; loadTrack
     * puts it into the analytics category through AppUtils.getActivityName.
     */
    int pageIndex = -1;
    /**
     * Menu item handles captured in onCreateOptionsMenu. They stay null until the menu is built,
     * which is why every menu updater checks them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    /**
     * Flipped by the blinker runnable on each run. The current-time view is shown when this is
     * true before the flip and hidden when it is false, so consecutive runs alternate the view.
     */
    private boolean titleBlinkVisible;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Index of the shown episode in playlist, -1 when none is loaded. Only loadTrack sets it, and
     * only after the playlist returns an item; onCreate also restores it from the "Track" key of
     * saved state.
     */
    private int trackIndex = -1;
    private boolean showShareAction = true;
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls
     * and the episode header.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for the control icons and the time, status, track and date texts; applyToolbarTint
     * replaces it with the swatch text colour or the toolbar theme's text colour.
     */
    private int toolbarTint = 0xDFFFFFFF;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    private final PlayClickListener playClickListener;
    private final PauseClickListener pauseClickListener;
    /**
     * Main-thread handler, used only to post the delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Mode that the play button and context item 15 pass to startPlayback; it is refreshed from
     * PodcastPreferences on each onStart and is STREAM until then.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * The Bound flags are set in the connection callbacks. The Binding flags are set before
     * bindService, so onStart and startAudioService don't bind twice while a connection is
     * pending. onStop clears both pairs.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Playlist shown by this page. When the audio service reports an equal playlist, this field
     * takes the service's instance, so the page and the service then share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Blinker blinker;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The listeners and the blinker are built in the constructor because the listener fields are
     * final. The blinker runnable checks currentTimeText for null, since setCurrentTime only finds
     * that view on first use.
     */
    public Podcast21691_Episode() {
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        blinker = new Blinker(new Runnable() {
            public final void run() {
                if (currentTimeText != null) {
                    if (titleBlinkVisible)
                        currentTimeText.setVisibility(View.VISIBLE);
                    else
                        currentTimeText.setVisibility(View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Play starts playback in the preferred mode and records a Play analytics event;
     * updatePlayPauseButtons also attaches this listener to the whole controls view while nothing
     * is playing.
     */
    private final class PlayClickListener implements View.OnClickListener {

        public final void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21691");
        }

    }

    /**
     * Pause delegates to pausePlayback, which does nothing unless the service is on this episode.
     */
    private final class PauseClickListener implements View.OnClickListener {

        public final void onClick(View v) {
            pausePlayback();
        }

    }

    /**
     * Chooses how to play the shown episode. Local files and assets go straight to the audio
     * service. A remote, downloadable, non-live item needs the cache service: a cached copy is
     * played, STREAM mode streams the URL, and otherwise a download starts with a pending intent
     * that is passed to the cache service. Each play case sends the seek bar position as the start
     * offset and saves it as progress. A remote item that is live or not downloadable starts
     * nothing here.
     */
    private void startPlayback(PlaybackMode playerType) {
        // A missing playlist or an index the playlist rejects, such as the initial -1, leaves
        // everything unchanged.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            // invalid track
        }
        else {
            // The service receives this playlist before any play intent, so the TRACK_INDEX extra
            // refers to the same list. If the service is not yet bound, the playlist is handed
            // over in the connection callback instead.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        // Without the cache service the page cannot tell whether a copy exists, so
                        // it shows an error and returns instead of choosing between cache and
                        // stream.
                        if (audioCacheService == null) {
                            String message = getString(R.string.error_unable_to_access_cache);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A cached copy takes priority over the chosen mode, so a STREAM request
                        // also plays the local file.
                        boolean cacheFileExists = audioCacheService.isCached(audioItem.uri);
                        if (cacheFileExists) {
                            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                            CacheItem.CacheState statusText;
                            // The label becomes STREAMING only when the service is already
                            // streaming this same URL; in every other case, including an unbound
                            // service, it shows PLAYING.
                            if ((audioService == null) || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) {
                                statusText = CacheItem.CacheState.PLAYING;
                            }
                            else {
                                statusText = CacheItem.CacheState.STREAMING;
                            }
                            setStatusText(statusText);
                            startAudioService(startIntent);
                            return;
                        }
                        // Streaming plays the remote URL without caching it first. The label shows
                        // PLAYING instead only when the service is already playing the cached copy
                        // of this file.
                        if (playerType == PlaybackMode.STREAM) {
                            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                            CacheItem.CacheState statusText;
                            if ((audioService == null) || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingCachedFile()) {
                                statusText = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                statusText = CacheItem.CacheState.PLAYING;
                            }
                            setStatusText(statusText);
                            startAudioService(startIntent);
                            return;
                        }
                        // Any other mode downloads first. canDownload is false when the item is
                        // already queued, downloading, downloaded or playing, and then nothing new
                        // is started.
                        if (canDownload(audioItem.uri)) {
                            String itemURL = audioItem.uri;
                            if (itemURL != null && itemURL.length() > 0) {
                                boolean storageAvailable = NetworkState.isStorageAvailable();
                                if (storageAvailable) {
                                    // The current bar position is stored under the URL before the
                                    // download begins, the same way the play branches store it.
                                    audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                    // The pending intent from Podcast21691.buildPlayIntent gets a
                                    // fresh request code from RequestCodes.next and goes along
                                    // with the download; the same false and true arguments are
                                    // used for context item 11.
                                    boolean downloadStarted = audioCacheService.download(itemURL, false, true, Podcast21691.buildPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()));
                                    if (!downloadStarted) {
                                        String error_unable_to_start_download = getString(R.string.error_unable_to_start_download);
                                        Toast.makeText(this, error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // Reached only when storage is unavailable; a null or empty URL
                                // returns without any message.
                                String error_external_storage_not_available = getString(R.string.error_external_storage_not_available);
                                Toast.makeText(this, error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                }
                else {
                    // Local files and assets skip every cache check and play at once. The cache
                    // service is optional here and only records the start position when it is
                    // bound.
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    CacheItem.CacheState statusText = CacheItem.CacheState.PLAYING;
                    setStatusText(statusText);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Starting the service before binding keeps it running after this page unbinds in onStop. The
     * first call binds, and onServiceConnected refreshes the seek bar; later calls refresh the bar
     * directly.
     */
    private void startAudioService(Intent startIntent) {
        startService(startIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * True only when the service holds the same playlist and its current track index equals
     * trackIndex; a null service or playlist gives false.
     */
    private boolean isCurrentTrackActive() {
        boolean active;
        if ((audioService == null) || (playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.currentTrackIndex != trackIndex)) {
            active = false;
        }
        else {
            active = true;
        }
        return active;
    }

    /**
     * Shows exactly one of the play and pause buttons and points the whole controls view at the
     * matching listener, so a tap anywhere on the controls toggles playback. Each view is looked
     * up on first use, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            View.OnClickListener clickListener;
            if (playing)
                clickListener = pauseClickListener;
            else
                clickListener = playClickListener;
            controlsView.setOnClickListener(clickListener);
        }
        if (playButton != null) {
            int visibility;
            if (playing)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null) {
            int visibility;
            if (playing)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Syncs the seek bar with the service. When this episode is the service's current, prepared
     * track, the bar takes the service's duration and position, and the update loop starts if the
     * service is playing; otherwise the bar shows the position saved in the cache service. Each
     * call installs a fresh change listener and updates the play/pause buttons, and the method
     * does nothing without a bar or a bound service.
     */
    private void updateSeekBar() {
        // The bar is looked up again on every call, because onStop clears this field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            // no seekbar in this view
        }
        else {
            if (audioService == null) {
                // cannot access the audio service
            }
            else {
                boolean playlistActive;
                if ((playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlistActive = false;
                }
                else
                    playlistActive = true;
                boolean currentTrackActive = playlistActive && audioService.currentTrackIndex == trackIndex;
                String timeText;
                boolean prepared = audioService.hasTrack();
                // hasTrack and the track match must both hold; a prepared service playing a
                // different episode takes the saved-progress branch.
                if (prepared && currentTrackActive) {
                    int audioDuration = audioService.getDuration();
                    seekBar.setMax(audioDuration);
                    int seekPosition = audioService.getCurrentPosition();
                    // Zero or negative positions are shown as 0:00 instead of being formatted.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.formatPosition(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    seekPosition = audioService.getDuration();
                    if (seekPosition > 0) {
                        timeText = TimeFormatter.formatPosition(seekPosition);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop; progressUpdater reposts itself only
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    AudioItem audioItem;
                    if (playlist == null) {
                        audioItem = null;
                    }
                    else {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    // With no cache service or no item, the bar is set to zero and the time text
                    // is left unchanged.
                    if ((audioCacheService == null) || (audioItem == null)) {
                        seekBar.setProgress(0);
                    }
                    else {
                        int seekPosition = audioCacheService.getProgress(audioItem.uri);
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            timeText = TimeFormatter.formatPosition(seekPosition);
                        }
                        else {
                            seekBar.setProgress(0);
                            timeText = "0:00";
                        }
                        setCurrentTime(timeText);
                    }
                }
                SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The player seeks only when this episode is its
                        // current track, but the time text and the saved progress for the shown
                        // URL are updated in every case. A drag on an idle episode therefore sets
                        // where the next start begins, because getSeekPosition reads this bar.
                        if (fromUser && audioService != null) {
                            boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            String positionText = TimeFormatter.formatPosition(progress);
                            setCurrentTime(positionText);
                            if (audioCacheService != null) {
                                String play_file = getCurrentUrl();
                                audioCacheService.setProgress(play_file, progress);
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekChangeListener);
                // Pause is shown only when the service is playing and is on this episode.
                boolean playing = audioService.isPlaying() && currentTrackActive;
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Runs about once a second while the service plays. It moves the bar and time text only for
     * this episode, and it reposts itself only if the service is still playing, so a pause or stop
     * ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            boolean currentEpisodeActive;
            int seekPosition;
            String timeText;
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    currentEpisodeActive = false;
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentEpisodeActive = true;
                    }
                    // The single & evaluates both sides; a false playlist match keeps the result
                    // false whatever the track index is.
                    currentEpisodeActive = currentEpisodeActive & audioService.currentTrackIndex == trackIndex;
                    if (currentEpisodeActive) {
                        seekPosition = audioService.getCurrentPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            timeText = TimeFormatter.formatPosition(seekPosition);
                        }
                        else {
                            seekBar.setProgress(0);
                            timeText = "0:00";
                        }
                        setCurrentTime(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the bound service holds the same playlist as this page, whatever track it is on;
     * stop and rewind require only this.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive;
        if ((audioService == null) || (playlist == null) || !playlist.isSamePlaylist(audioService.getPlaylist()))
			playlistActive = false;
		else
			playlistActive = true;
        return playlistActive;
    }

    /**
     * Displays the item at newTrackIndex and makes it the page's episode. An index for which the
     * playlist returns no item leaves everything unchanged, including trackIndex. The method fills
     * in the title, track number, relative release date and description, then refreshes the cache
     * status, saved progress, duration, menu items and play state from the service, and logs a
     * Show Track event.
     */
    private void loadTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String releaseDate = "";
                // A date that DateParser cannot parse is shown as the raw pubDate text; a null or
                // empty one hides the date view.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date releaseDateValue = DateParser.parse(audioItem.pubDate);
                    Date currentTime = new Date();
                    if (releaseDateValue != null) {
                        // One minute is the smallest unit the relative span reports.
                        releaseDate = DateUtils.getRelativeTimeSpanString(
                                releaseDateValue.getTime(),
                                currentTime.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        releaseDate = audioItem.pubDate;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackNumberText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex == -1) || (playlist == null)) {
                    if (trackNumberText != null) {
                        trackNumberText.setVisibility(View.GONE);
                    }
                }
                else {
                    // The number is shown one-based: trackIndex 2 in a 10-item playlist passes 3
                    // and 10 to the x_of_y string.
                    String trackOfTrackCount = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackNumberText != null) {
                        trackNumberText.setText(trackOfTrackCount);
                        trackNumberText.setVisibility(View.VISIBLE);
                    }
                }
                TextView releaseDateText = (TextView) findViewById(R.id.date_text);
                if ((releaseDate == null) || (releaseDate.length() <= 0)) {
                    if (releaseDateText != null) {
                        releaseDateText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (releaseDateText != null) {
                        releaseDateText.setText(releaseDate);
                        releaseDateText.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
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
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The cache status is shown first and may be overwritten further down by the
                // player state.
                String currentUrl = audioItem.uri;
                updateCacheStatus(currentUrl);
                // NONE is used when the cache service isn't bound, so the download bar is hidden
                // in that case.
                CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getStatus(currentUrl);
                }
                if (cacheStatus == CacheItem.CacheState.DOWNLOADING) {
                    // Downloading Episode: No need to hide ProgressBar
                }
                else {
                    hideDownloadProgress();
                }
                // Any saved position is restored before the duration is set, and only a position
                // above zero is applied.
                restoreSavedProgress(audioItem.uri);
                // durationSeconds is converted to milliseconds for the bar, so 90 seconds gives a
                // maximum of 90000; this is the same scale as the service duration used in
                // updateSeekBar.
                if (audioItem.durationSeconds > 0) {
                    String duration = TimeFormatter.formatDuration(audioItem.durationSeconds);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        int maxValue = audioItem.durationSeconds * 1000;
                        seekBar.setMax(maxValue);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                // Each player state is handled as in the STATE_CHANGED branch of
                // AudioServiceReceiver. Playing and stopped prefer any cache status other than
                // NONE, paused makes the time blink, and preparing shows buffering for a
                // downloadable item that has no cached copy.
                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    updatePlayPauseButtons(playing);
                    AudioService.PlayerState serviceState = audioService.getState();
                    if (serviceState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        cacheStatus = CacheItem.CacheState.PLAYING;
                        currentUrl = getCurrentUrl();
                        cacheStatus = resolveCacheStatus(currentUrl, cacheStatus);
                        setStatusText(cacheStatus);
                    }
                    else if (serviceState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        cacheStatus = CacheItem.CacheState.PAUSED;
                        setStatusText(cacheStatus);
                    }
                    else if (serviceState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        cacheStatus = CacheItem.CacheState.STOPPED;
                        currentUrl = getCurrentUrl();
                        cacheStatus = resolveCacheStatus(currentUrl, cacheStatus);
                        setStatusText(cacheStatus);
                    }
                    else if (serviceState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                                    String buffering = getString(R.string.buffering);
                                    setStatusMessage(buffering);
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                // The category wraps the activity name for pageIndex as "Podcast (name)", and the
                // episode title is the label.
                String category = "Podcast (" + AppUtils.getActivityName(this, pageIndex) + ")";
                String action = "Show Track";
                String label = title;
                Analytics.trackEventWithCategory(category, action, label);
            }
        }
    }

    /**
     * Compares the argument with the shown episode's URL; a null or empty argument never matches.
     */
    private boolean isCurrentFile(String filename) {
        boolean currentFile;
        if ((filename == null) || (filename.length() <= 0) || !filename.equals(getCurrentUrl())) {
            currentFile = false;
        }
        else
            currentFile = true;
        return currentFile;
    }

    /**
     * Returns the shown item's URI, or an empty string when the playlist or item is missing.
     * Callers compare the result with broadcast URIs and pass it to the cache service.
     */
    private String getCurrentUrl() {
        String currentUrl = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentUrl = audioItem.uri;
            }
        }
        return currentUrl;
    }

    /**
     * Uses the cache service's status and falls back to defaultStatus only when that status is
     * NONE or the service is unbound. For example, a file whose cache status is DOWNLOADED shows
     * DOWNLOADED even when playback passes PLAYING as the default.
     */
    private CacheItem.CacheState resolveCacheStatus(String currentUrl, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheStatus;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(currentUrl);
        }
        else {
            cacheStatus = CacheItem.CacheState.NONE;
        }
        if (cacheStatus == CacheItem.CacheState.NONE) {
            cacheStatus = defaultStatus;
        }
        return cacheStatus;
    }

    /**
     * Does nothing until the cache service is bound; the cache connection callback calls it again
     * once the service is available.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService == null) return;
        CacheItem.CacheState cacheStatus = audioCacheService.getStatus(url);
        setStatusText(cacheStatus);
    }

    /**
     * Sets the download, cancel and delete items to match the cache and requests a menu rebuild
     * only when some visibility actually changed. All three items are hidden while the cache
     * service or the playlist is missing.
     */
    private void updateMenuItems() {
        boolean refreshNeeded = false;
        if ((audioCacheService == null) || (playlist == null)) {
            if (downloadItem != null && downloadItem.isVisible()) {
                refreshNeeded = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                refreshNeeded = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                refreshNeeded = true;
                deleteItem.setVisible(false);
            }
        }
        else {
            // true for a remote episode that is not in the cache yet
            boolean doesNotExist = false;
            String currentUrl = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentUrl)) {
                doesNotExist = true;
            }
            boolean canDownload;
            if (downloadItem != null) {
                canDownload = downloadItem.isVisible();
                boolean showDownloadItem = doesNotExist;
                // Download is offered for an uncached remote episode that canDownload accepts,
                // that is, one that is not already queued, downloading, downloaded or playing.
                showDownloadItem = showDownloadItem && canDownload(currentUrl);
                if (canDownload != showDownloadItem) {
                    refreshNeeded = true;
                    downloadItem.setVisible(showDownloadItem);
                }
            }
            boolean canCancel;
            if (cancelDownloadItem != null) {
                canCancel = cancelDownloadItem.isVisible();
                // Cancel is offered only for an uncached episode whose status is DOWNLOADING; a
                // QUEUED status hides it in this method.
                boolean showCancelItem = doesNotExist;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(currentUrl);
                    if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
                        showCancelItem = false;
                    }
                }
                if (canCancel != showCancelItem) {
                    refreshNeeded = true;
                    cancelDownloadItem.setVisible(showCancelItem);
                }
            }
            boolean canDelete;
            if (deleteItem != null) {
                canDelete = deleteItem.isVisible();
                // Delete requires a downloadable item that has a cached copy.
                boolean showDeleteItem = audioItem != null && audioItem.isDownloadable();
                showDeleteItem = showDeleteItem && audioCacheService.isCached(getCurrentUrl());
                if (canDelete != showDeleteItem) {
                    refreshNeeded = true;
                    deleteItem.setVisible(showDeleteItem);
                }
            }
        }
        // supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again, and that method
        // recomputes the same three items.
        if (refreshNeeded) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns true when the cache service is bound and the URL's status is none of QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING. The flag first marks an already handled status and is
     * inverted at the end: status QUEUED leaves it true and the method returns false, while status
     * NONE returns true. An unbound service returns false.
     */
    private boolean canDownload(String url) {
        boolean downloadedOrQueued;
        if (audioCacheService == null) {
            downloadedOrQueued = false;
        }
        else {
            CacheItem.CacheState cacheStatus = audioCacheService.getStatus(url);
            downloadedOrQueued = true;
            if (cacheStatus != CacheItem.CacheState.QUEUED) {
                if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
                    if (cacheStatus != CacheItem.CacheState.DOWNLOADED) {
                        if (cacheStatus != CacheItem.CacheState.PLAYING) {
                            downloadedOrQueued = false;
                        }
                    }
                }
            }
            downloadedOrQueued = !downloadedOrQueued;
        }
        return downloadedOrQueued;
    }

    /**
     * Drives the cancel entry in the options and context menus; returns false while the cache
     * service is unbound.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = audioCacheService.getStatus(url);
        return cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Only positive saved positions are applied, so a zero or missing value leaves the bar and the
     * time text as they are.
     */
    private void restoreSavedProgress(String url) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(url);
            if (savedProgress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(savedProgress);
                    String positionText = TimeFormatter.formatPosition(savedProgress);
                    setCurrentTime(positionText);
                }
            }
        }
    }

    /**
     * The bar position also serves as the requested start offset, so a drag or a restored position
     * decides where playback begins; with no bar the offset is 0.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        int position;
        if (seekBar != null) {
            position = seekBar.getProgress();
        }
        else {
            position = 0;
        }
        return position;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Makes the time visible after stopping, so a blink cannot leave it hidden; this is skipped
     * while the time view hasn't been found yet.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text setters find their view on first use and then keep it; onStop clears statusText but
     * not the two time views.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text, and every other state shows its own label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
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
     * The go-to-current-track item is visible only when the service is bound, an episode is shown,
     * the service holds this playlist, and the playlist's current index differs from the shown
     * one.
     */
    private void updateGotoTrackItem() {
        boolean refreshNeeded = false;
        if (gotoCurrentTrackItem != null) {
            boolean currentlyVisible;
            currentlyVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null);
            if (trackIndex == -1) {
                shouldBeVisible = false;
            }
            boolean playlistActive = isPlaylistActive();
            shouldBeVisible = shouldBeVisible && playlistActive;
            boolean currentTrackActive = false;
            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack == trackIndex) {
                    currentTrackActive = true;
                }
            }
            shouldBeVisible = shouldBeVisible && !currentTrackActive;
            if (currentlyVisible != shouldBeVisible) {
                refreshNeeded = true;
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
            }
        }
        if (refreshNeeded) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pauses only when the service is on this episode; the cache status for the URL is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean currentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (currentTrackActive && (audioService.currentTrackIndex == trackIndex)) {
                if (audioCacheService != null) {
                    String path = getCurrentUrl();
                    CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                    audioCacheService.setStatus(path, pausedState);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Looked up on first use; returns null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Moves the bar to zero and sets the time to 0:00 without touching the saved progress.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared ParentChecker with the key "material".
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
	 * A swatch of -1 means no colour, so the backgrounds keep their colour and only the tint is
	 * applied.
	 */
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTint(textColor);
    }

    /**
     * A text colour of -1 falls back to the toolbar theme's text colour. If the theme attribute
     * doesn't resolve, the previous tint stays, which is the field's initial value on first use.
     */
    private void applyToolbarTint(int textColor) {
        if (textColor != -1) {
            toolbarTint = textColor;
        }
        else {
            int toolbarThemeAttribute = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeAttribute));
            }
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTint);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarTint);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * Follows the raw download progress for the shown URL only; broadcasts for any other URI are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String currentURI = getCurrentUrl();
                    if (fromURI.equals(currentURI)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                        // A known total shows an "x of y" message and a progress bar, while a
                        // total of 0 shows only the bytes received so far. The bar hides itself
                        // once progress reaches the maximum.
                        if (totalBytes > 0L) {
                            String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            // Both byte counts go through the same conversion, so progress and max
                            // stay on one scale for the int-based bar.
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int max = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(max);
                                downloadProgressBar.setProgress(progress);
                                int visibility;
                                if (progress >= max)
                                    visibility = View.GONE;
                                else
                                    visibility = View.VISIBLE;
                                downloadProgressBar.setVisibility(visibility);
                            }
                        }
                        else {
                            String message = TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }
                        // The menu is refreshed on every progress broadcast, so the download and
                        // cancel items follow the cache status while the download runs.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download for the shown URL shows CANCELLED, hides the progress bar
                // and refreshes the menu.
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String currentURI = getCurrentUrl();
                    if (fromURI.equals(currentURI)) {
                        CacheItem.CacheState cancelledState = CacheItem.CacheState.CANCELLED;
                        setStatusText(cancelledState);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String currentURI = getCurrentUrl();
                    if (fromURI.equals(currentURI)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // A non-empty message is wrapped in the error_message format;
                            // otherwise the generic ERROR label is shown.
                            errorMessage = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(errorMessage);
                        }
                        else {
                            CacheItem.CacheState errorState = CacheItem.CacheState.ERROR;
                            setStatusText(errorState);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Reacts to the audio service's local broadcasts about playback state, position, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String state;
            int playerType;
            boolean currentTrackActive;
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                currentTrackActive = false;
                // A state change counts only for player type 2 with a non-null item, and only when
                // this playlist's current index is the shown track and its item is the same track
                // as the broadcast one. Every other state change puts this page back in its idle
                // state.
                if ((playerType == 2) && (playlist != null)) {
                    if (item != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack == trackIndex) {
                            AudioItem callingItem = playlist.getCurrentItem();
                            currentTrackActive = item.isSameTrack(callingItem);
                        }
                    }
                }
                if (currentTrackActive) {
                    AudioService.PlayerState serviceState = AudioService.PlayerState.valueOf(state);
                    boolean isPlaying = (serviceState == AudioService.PlayerState.Playing);
                    updatePlayPauseButtons(isPlaying);
                    if (serviceState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        CacheItem.CacheState playingStatus = CacheItem.CacheState.PLAYING;
                        String path = getCurrentUrl();
                        playingStatus = resolveCacheStatus(path, playingStatus);
                        setStatusText(playingStatus);
                    }
                    else if (serviceState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        CacheItem.CacheState pausedStatus = CacheItem.CacheState.PAUSED;
                        setStatusText(pausedStatus);
                    }
                    else if (serviceState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheState stoppedStatus = CacheItem.CacheState.STOPPED;
                        String path = getCurrentUrl();
                        stoppedStatus = resolveCacheStatus(path, stoppedStatus);
                        setStatusText(stoppedStatus);
                    }
                    else if (serviceState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                                    String buffering = getString(R.string.buffering);
                                    setStatusMessage(buffering);
                                }
                            }
                        }
                    }
                    // The go-to-track item is refreshed only when the new state is playing.
                    if (isPlaying) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // The broadcast concerns a different track, so this page shows 0:00, the play
                    // button and a steady time.
                    resetProgress();
                    boolean masterStateIsPlaying = false;
                    updatePlayPauseButtons(masterStateIsPlaying);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Position broadcasts are matched by file URL, not by track index, and each
                // accepted one is also saved as progress in the cache.
                currentTrackActive = isCurrentFile(fileName);
                if (currentTrackActive) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.formatPosition(seekPosition);
                        setCurrentTime(timeText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the index really changed and the
                // service is playing this playlist; loadTrack ignores an index the playlist has no
                // item for.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // An error is shown whenever the service is bound, whichever track the error
                // concerns.
                if (audioService == null) {
                    // cannot access audio service
                }
                else {
                    CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                    setStatusText(status);
                }
            }
        }

    }

    /**
     * Reacts to the cache service's broadcasts for the shown URL: downloading, finished, deleted,
     * cancelled, error and status changes, plus cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this page uses trigger a menu refresh: the shared
                    // one that is merged and the page's own file that is set as current.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21691_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A DOWNLOADING broadcast for the shown URL refreshes the menu, so the cancel item
                // can appear.
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                boolean isDownloadingFile = false;
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String playingFile = getCurrentUrl();
                    isDownloadingFile = fromURI.equals(playingFile);
                }
                if (isDownloadingFile) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                boolean isDownloadedFile = false;
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String playingFile = getCurrentUrl();
                    isDownloadedFile = fromURI.equals(playingFile);
                }
                // A finished or already cached download hides the bar, refreshes the menu, shows
                // DOWNLOADED and records that status in the cache.
                if (isDownloadedFile) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState downloadedStatus = CacheItem.CacheState.DOWNLOADED;
                    setStatusText(downloadedStatus);
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this episode. In that case only the state is
                        // written, and any saved position stays as it was.
                        int savedPosition = -1;
                        if (audioService != null && isCurrentTrackActive()) {
                            savedPosition = audioService.getCurrentPosition();
                        }
                        if (savedPosition != -1) {
                            audioCacheService.setProgress(fromURI, savedPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                boolean isDeletedFile = false;
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String playingFile = getCurrentUrl();
                    isDeletedFile = fromURI.equals(playingFile);
                }
                // The deleted message stays for 4.5 seconds. It is then replaced by the player
                // state if the service is playing or paused, or by the cache status for the URL
                // otherwise, and the menu is refreshed.
                if (isDeletedFile) {
                    String deletedMessage = context.getString(R.string.status_deleted);
                    setStatusMessage(deletedMessage);
                    if (handler != null) {
                        // The runnable reads the fields when it runs, so a service that was
                        // unbound in the meantime is caught by its null checks.
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    boolean playing = audioService.isPlaying();
                                    if (playing) {
                                        CacheItem.CacheState playingStatus = CacheItem.CacheState.PLAYING;
                                        setStatusText(playingStatus);
                                    }
                                    else {
                                        boolean paused = audioService.isPaused();
                                        if (paused) {
                                            CacheItem.CacheState pausedStatus = CacheItem.CacheState.PAUSED;
                                            setStatusText(pausedStatus);
                                        }
                                        else if (audioCacheService != null) {
                                            String path = getCurrentUrl();
                                            CacheItem.CacheState cacheStatus = audioCacheService.getStatus(path);
                                            setStatusText(cacheStatus);
                                        }
                                    }
                                }
                                else if (audioCacheService != null) {
                                    String path = getCurrentUrl();
                                    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(path);
                                    setStatusText(cacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    String fileDeletedMessage = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast21691_Episode.this, fileDeletedMessage, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancellation and errors from the cache service update the status and the menu
                // and leave the download progress bar as it is.
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                boolean isCancelledFile = false;
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String playingFile = getCurrentUrl();
                    isCancelledFile = fromURI.equals(playingFile);
                }
                if (isCancelledFile) {
                    CacheItem.CacheState cancelledStatus = CacheItem.CacheState.CANCELLED;
                    setStatusText(cancelledStatus);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                boolean isErrorFile = false;
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String playingFile = getCurrentUrl();
                    isErrorFile = fromURI.equals(playingFile);
                }
                if (isErrorFile) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        errorMessage = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(errorMessage);
                    }
                    else {
                        CacheItem.CacheState errorStatus = CacheItem.CacheState.ERROR;
                        setStatusText(errorStatus);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                boolean isChangedFile = false;
                if ((fileName != null) && (fileName.length() > 0)) {
                    String playingFile = getCurrentUrl();
                    isChangedFile = fileName.equals(playingFile);
                }
                if (isChangedFile) {
                    String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (state != null) {
                        // The STATUS extra must be the name of a CacheState constant; that state
                        // is shown and the menu is refreshed.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Receives the audio service through a ServiceBinder whose reference may be empty. It
     * reconciles the service's playlist with this page's: an empty service playlist is replaced by
     * this one, an equal one replaces the page's copy, and a different one is replaced only when
     * it is not preparing, playing or paused.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                // cannot access the audio service
            }
            else {
                audioServiceBound = true;
                // The seek bar is synced right away, before the playlists are reconciled.
                updateSeekBar();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Playlist playlistToPlay = playlist;
                        audioService.setPlaylist(playlistToPlay);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance means the page sees the service's current
                        // index through playlist.getCurrentIndex.
                        playlist = servicePlaylist;
                    }
                    else {
                        AudioService.PlayerState serviceStatus = servicePlaylist.playerState;
                        boolean currentPlaylistPlaying = (serviceStatus == AudioService.PlayerState.Preparing)
                                || (serviceStatus == AudioService.PlayerState.Playing)
                                || (serviceStatus == AudioService.PlayerState.Paused);
                        if (!currentPlaylistPlaying) {
                            Playlist playlistToPlay = playlist;
                            audioService.setPlaylist(playlistToPlay);
                            audioService.playerType = 2;
                        }
                    }
                    supportInvalidateOptionsMenu();
                    // On reconnect to a service that is paused on this episode, the time display
                    // starts blinking again.
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null && playingItem.isSameTrack(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
                else {
                    // With no playlist of its own, the page adopts the service's playlist only if
                    // the service's player type is 2 and the playlist belongs to this class. A
                    // match is a playlist id that starts with the class name, or a class name that contains the playlist
                    // name. The page then shows that playlist's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                        String className = Podcast21691_Episode.this.getClass().getName();
                        String servicePlaylistClassName = servicePlaylist.id;
                        // For example, an id made of this class name, a slash and any suffix
                        // matches; a playlist name contained in the class name, such as
                        // Podcast21691, matches too.
                        boolean playlistMatch = servicePlaylistClassName != null && servicePlaylistClassName.startsWith(className + "/");
                        if (!playlistMatch) {
                            String servicePlaylistType = servicePlaylist.name;
                            playlistMatch = className.contains(servicePlaylistType);
                        }
                        if (playlistMatch) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the connection is lost; only the reference and the bound flag are cleared,
        // and the binding flag keeps the value onStart gave it.
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }

    };

    /**
     * Receives the cache service and marks it bound even if the reference is empty. It then loads
     * the shared cache file and selects this page's own file before reading the status and
     * progress of the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			audioCacheBound = true;
            if (audioCacheService != null) {
                // The shared file is merged first and this page's file is made current afterwards,
                // in the same order onStart uses when the service is already bound.
                String filePath = "audio_cache.dat";
                audioCacheService.loadAndMerge(filePath);
                filePath = "Podcast21691_cache.dat";
                audioCacheService.setCurrent(filePath);
                if (playlist == null) {
                    // no playlist to verify
                }
                else {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // Saved progress is restored only when the audio service is not on this
                        // episode; otherwise the live position set by updateSeekBar is kept.
                        boolean checkSavedProgress = true;
                        boolean playingOrStreaming = false;
                        if (audioService != null) {
                            boolean playlistActive = false;
                            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                playlistActive = true;
                            }
                            boolean currentTrack = false;
                            if (audioService.currentTrackIndex == trackIndex) {
                                currentTrack = true;
                            }
                            playingOrStreaming = playlistActive & currentTrack;
                        }
                        if (playingOrStreaming) {
                            checkSavedProgress = false;
                        }
                        if (checkSavedProgress) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }

    };

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21691_activity_title);
	}

	/**
	 * Captures the menu items for the updaters. The share item is kept in the action bar with its
	 * icon, or removed when showShareAction is false.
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

    /**
     * Adds an entry only if its id is absent, so the same menu never gets a duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, textId);
        }
    }

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem, and any other id
	 * goes to the superclass. When the cache service is not bound, the download and delete actions
	 * go to it as start intents instead of direct calls.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean currentTrackActive;
        int command = item.getItemId();
        switch (command) {
        // Download and play attaches a pending intent from Podcast21691.buildPlayIntent; without a
        // bound cache service, the same request goes out as a DOWNLOAD intent with AUTOPLAY set to
        // true and that pending intent attached.
        case 11: // download and play
		    if (playlist != null) {
		    	AudioItem audioItem = playlist.getItem(trackIndex);
		        if (audioItem != null) {
                    int intentRequestCode = RequestCodes.next();
                    String trackTitle = audioItem.title;
                    PendingIntent playIntent = Podcast21691.buildPlayIntent(this, playlist, trackIndex, trackTitle, intentRequestCode);
                    if (audioCacheService == null) {
                        String fromURL = getCurrentUrl();
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromURL);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }
                    else {
                        String fromURL = getCurrentUrl();
                        audioCacheService.download(fromURL, false, true, playIntent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21691");
		        }
		    }
            break;
        case 12: // download
            if (audioCacheService == null) {
                String fromURL = getCurrentUrl();
                Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromURL);
                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            else {
                String fromURL = getCurrentUrl();
                audioCacheService.download(fromURL, false);
            }
            break;
        case 13: // cancel download
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            break;
        // Stream forces STREAM mode, while play uses the preferred mode; both log the same
        // analytics event.
        case 14: // stream
            startPlayback(PlaybackMode.STREAM);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode","Play","Podcast21691");
            break;
        case 15: // play
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode","Play","Podcast21691");
            break;
        // Pause acts only for this episode, while stop acts for any track of this playlist.
        case 16: // pause
            currentTrackActive = isCurrentTrackActive();
            if (!currentTrackActive) {
                // cannot pause stopped playlist
            }
            else {
                pausePlayback();
            }
            break;
        case 17: // stop
            currentTrackActive = isPlaylistActive();
            if (!currentTrackActive) {
                // cannot stop stopped playlist
            } else {
                Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            break;
        // Rewind seeks the service to zero, saves zero for the playlist's current item, and resets
        // the bar only when this episode is the one on the service. audioService is non-null here
        // because isPlaylistActive checked it.
        case 18: // rewind
            currentTrackActive = isPlaylistActive();
            if (!currentTrackActive) {
                // cannot rewind stopped playlist
            } else {
                int seekPosition = 0;
                audioService.seekTo(seekPosition);
                boolean saveProgress = (audioCacheService != null);
                if (saveProgress) {
                    boolean invalidPlaylist = (playlist == null);
                    if (invalidPlaylist) {
                        saveProgress = false;
                    }
                    if (saveProgress) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem == null) {
                            saveProgress = false;
                        }
                        if (saveProgress) {
                            String fileName = audioItem.uri;
                            audioCacheService.setProgress(fileName, seekPosition);
                        }
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrackActive()) {
                    seekBar.setProgress(seekPosition);
                    String timeText = "0:00";
                    setCurrentTime(timeText);
                }
            }
            break;
        case 19: // delete
            String fromURL = getCurrentUrl();
            if (audioCacheService == null) {
                Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromURL);
                startService(deleteIntent);
            }
            else {
                audioCacheService.deleteCache(fromURL);
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
		return true;
	}

	/**
	 * Handles the options menu; go-to, stop, rewind, cancel, delete and download do the same as
	 * the matching context menu actions.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        case R.id.goto_current_track:
            String noResultsMessage;
            if (playlist == null) {
                noResultsMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, noResultsMessage, Toast.LENGTH_LONG).show();
            }
            else {
                // This local trackIndex is the playlist's current index and shadows the field; a
                // value of -1 shows the no_current_track message.
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex == -1) {
                    noResultsMessage = getString(R.string.no_current_track);
                    Toast.makeText(this, noResultsMessage, Toast.LENGTH_LONG).show();
                }
                else {
                    loadTrack(trackIndex);
                }
            }
            return true;
        case R.id.stop:
            boolean currentTrackActive = isPlaylistActive();
            if (!currentTrackActive) {
                // cannot stop stopped playlist
            } else {
                Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;
        case R.id.rewind:
            currentTrackActive = isPlaylistActive();
            if (!currentTrackActive) {
                // cannot rewind stopped playlist
            } else {
                int seekPosition = 0;
                audioService.seekTo(seekPosition);
                boolean saveProgress = (audioCacheService != null);
                if (saveProgress) {
                    boolean invalidPlaylist = (playlist == null);
                    if (invalidPlaylist) {
                        saveProgress = false;
                    }
                    if (saveProgress) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem == null) {
                            saveProgress = false;
                        }
                        if (saveProgress) {
                            String fileName = audioItem.uri;
                            audioCacheService.setProgress(fileName, seekPosition);
                        }
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrackActive()) {
                    seekBar.setProgress(seekPosition);
                    String timeText = "0:00";
                    setCurrentTime(timeText);
                }
            }
            return true;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                String fromURL = getCurrentUrl();
                audioCacheService.cancelDownload(fromURL);
            }
            return true;
        case R.id.delete:
            if (audioCacheService == null) {
                String fromURL = getCurrentUrl();
                Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromURL);
                startService(deleteIntent);
            }
            else {
                String fromURL = getCurrentUrl();
                audioCacheService.deleteCache(fromURL);
            }
            return true;
        case R.id.download:
            if (audioCacheService == null) {
                String fromURL = getCurrentUrl();
                Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", fromURL);
                downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            else {
                String fromURL = getCurrentUrl();
                audioCacheService.download(fromURL, false);
            }
            return true;
        // Builds the text "title (details) url", where details joins artist, album and formatted
        // date with commas and skips any missing part. For example, title T, artist A, album B and
        // no date give "T (A, B) url". Without a playlist, the activity title is shared instead.
        case R.id.share:
            String shareText = "";
            String shareTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String itemTitle = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String releaseDate = audioItem.pubDate;
                    boolean hasArtist = false;
                    if ((artist != null) && (artist.length() > 0)) {
                        hasArtist = true;
                    }
                    boolean hasAlbum = false;
                    if ((album != null) && (album.length() > 0)) {
                        hasAlbum = true;
                    }
                    boolean hasDate = false;
                    if ((releaseDate != null) && (releaseDate.length() > 0)) {
                        hasDate = true;
                    }
                    boolean hasDetails = hasArtist | hasAlbum | hasDate;
                    if (hasDetails) {
                        String text = "";
                        if (hasArtist) {
                            text = text + artist;
                            if (hasAlbum) {
                                text = text + ", " + album;
                            }
                            if (hasDate) {
                                Date formattedReleaseDate = DateParser.parse(releaseDate);
                                // A pubDate that DateParser cannot parse is left out of the
                                // details.
                                if (formattedReleaseDate != null) {
                                    long milliseconds = formattedReleaseDate.getTime();
                                    String formattedDate = DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                    text += ", " + formattedDate;
                                }
                            }
                        }
                        else if (hasAlbum) {
                            text = text + album;
                            if (hasDate) {
                                Date formattedReleaseDate = DateParser.parse(releaseDate);
                                if (formattedReleaseDate != null) {
                                    long milliseconds = formattedReleaseDate.getTime();
                                    String formattedDate = DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                    text += ", " + formattedDate;
                                }
                            }
                        }
                        else if (hasDate) {
                            Date formattedReleaseDate = DateParser.parse(releaseDate);
                            if (formattedReleaseDate != null) {
                                long milliseconds = formattedReleaseDate.getTime();
                                String formattedDate = DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                text += formattedDate;
                            }
                        }
                        itemTitle += " (" + text + ")";
                    }
                    String audioURL = audioItem.uri;
                    shareText = itemTitle + " " + audioURL;
                }
                shareTitle = shareText;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String type = "text/plain";
            shareIntent.setType(type);
            String subjectExtra = Intent.EXTRA_TEXT;
            // The chosen text is wrapped by the listening_to string and sent as EXTRA_TEXT with
            // type text/plain.
            String listeningToTitle = getString(R.string.listening_to, shareTitle);
            shareIntent.putExtra(subjectExtra, listeningToTitle);
            startActivity(shareIntent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Recomputes the go-to, download, cancel and delete items each time the menu is prepared.
	 * Go-to-track requires the service to hold this playlist with a current index that is neither
	 * -1 nor the shown one. The download items are hidden whenever downloads are disabled or the
	 * cache service or playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // true for a remote episode that is not in the cache yet
            boolean doesNotExist = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(doesNotExist && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(doesNotExist && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(currentUrl));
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

    public void onBackPressed() {
        finish();
		super.onBackPressed();
	}

	/**
	 * Loads the banner into the same content ad layout that onCreate uses.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Podcast21691_Episode.this, adLayout);
	}

	/**
	 * Sets the title and inflates the episode controls into the music_controls stub. It wires
	 * play, pause and the controls container to click listeners and context menus, finds this
	 * page's activity index and restores the saved track index; onStart loads that track once it
	 * has fetched the playlist.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleResourceId = R.string.Podcast21691_activity_title;
        setToolbarTitle(titleResourceId);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	// With NO_ID, the inflated layout keeps its own id instead of taking the stub's.
        	stub.setInflatedId(ViewStub.NO_ID);
        	View inflatedView = stub.inflate();
        	if (inflatedView == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        // The buttons come from the inflated controls, so these lookups must follow stub.inflate.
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
        if (controlsView == null) {
        	controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
		if (pageIndex == -1) {
			pageIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21691");
		}
        // The restored index is kept even when no playlist is set yet, and onStart then loads it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent pageIntent = getIntent();
            if (pageIntent != null) {
                int intentTrackIndex = pageIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21691_PlaylistManager.getCurrentPlaylist();
                loadTrack(intentTrackIndex);
            }
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this page is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the tint come from the toolbar theme until a swatch arrives.
        applyToolbarTint(-1);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this page for a new intent. It takes the manager's current playlist if there is one
	 * and loads TRACK_INDEX when present; -1 leaves the shown episode unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist receivedPlaylist = Podcast21691_PlaylistManager.getCurrentPlaylist();
            if (receivedPlaylist != null) {
                playlist = receivedPlaylist;
            }
            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNumber != -1) {
                loadTrack(trackNumber);
            }
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the playback context menu for the play, pause and controls views; nothing is added
	 * until both the cache service and the playlist are available. An uncached remote episode gets
	 * download, cancel and stream entries as its status allows, and other episodes get play, pause
	 * and stop depending on whether the service is playing this track.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentUrl())) {
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                boolean queuedOrDownloading = isQueuedOrDownloading(getCurrentUrl());
                if (queuedOrDownloading) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    String path = getCurrentUrl();
                    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(path);
                    // Stream is offered only when the cache status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, for example NONE or QUEUED.
                    if (cacheStatus != CacheItem.CacheState.STREAMING
                        && cacheStatus != CacheItem.CacheState.DOWNLOADING
                            && cacheStatus != CacheItem.CacheState.DOWNLOADED
                            && cacheStatus != CacheItem.CacheState.PLAYING
                            && cacheStatus != CacheItem.CacheState.PAUSED) {
                        canStream = true;
                    }
                    else {
                        canStream = false;
                    }
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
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
            // Rewind appears whenever the bar is past zero, and delete appears whenever a cached
            // copy exists.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
	}

	/**
	 * Stores trackIndex under "Track", the key that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist from the manager if needed and shows the saved or intent track, then
	 * reads the play mode. It then binds the audio and cache services and registers the three
	 * receivers. Bindings and receivers are created only when their flags or fields show none
	 * exist, so repeated starts without a stop don't create duplicates.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        if (playlist == null) {
            playlist = Podcast21691_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist == null) {
            // no playlist
        } else {
            int trackIndex;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; startAudioService starts it when
        // playback begins.
        if ((!audioServiceBound) & (!audioServiceBinding)) {
            audioServiceBinding = true;
            Intent boundIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            boundIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(boundIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is still bound,
        // its cache files are reloaded directly, as the connection callback would do.
        if ((!audioCacheBound) & (!audioCacheBinding)) {
            audioCacheBinding = true;
            Intent boundIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(boundIntent);
            bindService(boundIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null)) {
            String filePath = "audio_cache.dat";
            audioCacheService.loadAndMerge(filePath);
            filePath = "Podcast21691_cache.dat";
            audioCacheService.setCurrent(filePath);
        }
        // The receivers are registered through LocalBroadcastManager, so only broadcasts sent
        // inside this app process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            String categoryStaging = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(categoryStaging);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            String categoryStaging = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(categoryStaging);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            String categoryStaging = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(categoryStaging);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // The seek bar is synced now and again when the audio service connects.
        updateSeekBar();
	}

	/**
	 * Saves the cache through AudioCacheService.requestSave before the reference is dropped. It
	 * then unbinds both services, unregisters the receivers and clears their fields so onStart
	 * rebuilds them. statusText and seekBar are cleared so they are looked up again on the next
	 * start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusText = null;
        seekBar = null;
	}

	/**
	 * Supplies the layout to the base activity; the music_controls stub and the other views used
	 * here are looked up inside it.
	 */
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
