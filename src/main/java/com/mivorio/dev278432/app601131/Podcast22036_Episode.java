/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, download, cancel,
 * delete and share it. The activity binds to AudioService for playback and to AudioCacheService
 * for cached files and saved positions. It also listens for local broadcasts from both services
 * and from the file downloader, so the status text, seek bar, play/pause buttons and menus stay in
 * step with them. onStart loads the playlist and track, binds both services and registers the
 * receivers, and onStop undoes all of this. Because the services connect asynchronously, nearly
 * every method checks audioService and audioCacheService for null first.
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

public class Podcast22036_Episode extends MivorioActivity {
    /**
     * Gates the download entries of the context menu and the download, cancel and delete section
     * of onPrepareOptionsMenu. As a true compile-time constant, those checks pass as written.
     */
    private static final boolean downloadEnabled = true;

    /**
     * Read in onCreateOptionsMenu: when true, the share item is forced onto the action bar with a
     * share icon; when false, it is removed from the menu.
     */
    private boolean shareEnabled = true;

    // Context menu items
    private static final int CONTEXT_MENU_PLAYER_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu item ids. onContextItemSelected switches on them and addMenuItem skips an id
     * that is already present, so each value must stay distinct.
     */
    private static final int CONTEXT_MENU_PLAYER_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_PLAYER_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAYER_STREAM = 14;
    private static final int CONTEXT_MENU_PLAYER_AUTO_PLAY = 15;
    private static final int CONTEXT_MENU_PLAYER_PAUSE = 16;
    private static final int CONTEXT_MENU_PLAYER_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int CONTEXT_MENU_PLAYER_DELETE = 19;

    // State variables
    int themeResId = -1;

    /**
     * Static, so every instance of this activity shares one checker; used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Index of the episode shown within playlist; -1 means none. loadTrack sets it only after
     * playlist.getItem has returned an item, and onCreate restores it from saved state.
     */
    private Playlist playlist = null;
    private int trackIndex = -1;

    /**
     * Captured in onCreateOptionsMenu. Until the menu exists they are null, and
     * updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu skip them.
     */
    private MenuItem gotoCurrentTrackItem;
    /**
     * Looked up lazily in setPlayPauseVisible and onCreate; the shared click listeners are
     * attached to them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Download buttons
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Found by id on first use in showDownloadProgress or hideDownloadProgress.
     */
    private ProgressBar downloadProgressBar;

    /**
     * Cached by getSeekBar and refreshPlaybackUi, and cleared in onStop, so the next lookup finds
     * the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    // Receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between onStart and onStop. Null doubles as the "not registered" flag, so
     * onStart never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * serviceBinding is set when bindService is requested and serviceBound once onServiceConnected
     * has a live service. Together they stop onStart and startAndBind from binding again while a
     * connection is pending or active.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;

    /**
     * Same pending/connected pair for the cache service connection; onStop resets both.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Starts as STREAM and is overwritten in onStart from the preferences. The Play button and the
     * Play context item use it.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Flipped on each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean audioCacheStarted;

    /**
     * Runs the delayed status restore after a cached file is reported deleted.
     */
    private Handler handler = new Handler();

    // For adjusting the theme
    private int toolbarColor;
    /**
     * Holds the last tint applied. The starting value stays in effect when applyTint(-1) cannot
     * resolve a toolbar theme.
     */
    private int iconTint = -536870913;

    /**
     * Colours the play and pause icons and the time, status, track and date texts. -1 means take
     * the text colour of the toolbar theme; any other value is used as given and remembered in
     * iconTint.
     */
    private void applyTint(int color) {
        if(color == -1) {
            // Use the default from the theme
            int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute did not resolve, so iconTint keeps its
            // previous value and that value is applied below.
            if(resId != 0) {
                android.content.res.Resources.Theme context = ThemeUtils.createTheme(this, resId);
                iconTint = ThemeUtils.getTextColor(context);
            }
        } else {
            // Record the color being used
            iconTint = color;
        }

        // Apply the tint
        ImageView play = (ImageView)findViewById(R.id.play);
        // Each view is looked up and null-checked separately, because the controls come from an
        // inflated stub and a layout may lack some of them.
        if(play != null) {
            play.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(iconTint);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if(status != null) {
            status.setTextColor(iconTint);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(iconTint);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if(track != null) {
            track.setTextColor(iconTint);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if(date != null) {
            date.setTextColor(iconTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves both bars uncoloured. The text colour is always passed on, so
        // -1 there falls back to the theme colour inside applyTint.
        if(bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(textColor);
    }

    /**
     * Starts playback in the mode chosen in the preferences (playerType, loaded in onStart) and
     * records a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Start playing with the preferred player type
            playWithType(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22036");
        }
    }

    /**
     * Pauses only when this episode is the service's current track; pausePlayback ignores the
     * click otherwise.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pause the playback, via the service
            pausePlayback();
        }
    }

    /**
     * One instance of each listener is kept so setPlayPauseVisible can swap the listener on
     * buttonsView without allocating a new one.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Finds the seek bar lazily. Callers then read the seekBar field directly, relying on this
     * call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Empty names are rejected because getCurrentFileName returns "" when no item is loaded, and
     * "" would otherwise match a missing file name.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileName());
    }

    /**
     * True when the audio service holds the same playlist, whatever track it is on. Neither this
     * nor isCurrentTrackPlaying checks whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistPlaying the check that the service's current track index equals the one
     * displayed.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Asks the cache for the file's state and falls back to defStatus when the answer is NONE or
     * the cache is not bound. For example, NONE with default PLAYING yields PLAYING, while
     * DOWNLOADED is returned unchanged.
     */
    private CacheItem.CacheState getCacheStatusOr(String fileName, CacheItem.CacheState defStatus) {
        // Get the cache status if possible
        CacheItem.CacheState cacheStatus =
                (audioCacheService != null ?
                        audioCacheService.getStatus(fileName) :
                        CacheItem.CacheState.NONE);

        // If there was no status, use the given status
        return (cacheStatus == CacheItem.CacheState.NONE ? defStatus : cacheStatus);
    }

    /**
     * Starts the service first, so it keeps running after this activity unbinds, then binds to get
     * a direct reference. If already bound, the screen is refreshed at once instead of waiting for
     * onServiceConnected.
     */
    private void startAndBind(Intent intent) {
        // Start the service ...
        startService(intent);

        // ... and bind to it, so we
        // can control it
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, so refresh the screen
            refreshPlaybackUi();
        }
    }

    /**
     * False when the cache service is not bound, which hides the Cancel Download context item
     * until it connects.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if(audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);

        return (cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Acts only when the service is on this playlist and track. It marks the file PAUSED in the
     * cache before sending the PAUSE action, so the stored state is set before the service's state
     * broadcast comes back.
     */
    private void pausePlayback() {
        if ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex)) {
            // Audio is playing
            // Pause the audio, via the service
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Finds the status view on first use; both this and showCacheStatus write to it.
     */
    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Allows a download unless the file is already queued, downloading, downloaded or playing.
     * States such as NONE, PAUSED or ERROR allow it. It returns false while the cache service is
     * unbound.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);

        return ((cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING));
    }

    /**
     * Returns the seek bar progress, which loadTrack scales to milliseconds (durationSeconds ×
     * 1000), or 0 when the view is missing. playWithType sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Shows the cache state of the given file; it does nothing until the cache service is bound.
     */
    private void updateStatusFor(String fileName) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * Returns the uri of the displayed item, which serves as the cache key and broadcast file name
     * throughout this class, or "" when there is no playlist or item.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Finds the progress bar on first use and hides it; called when a download finishes, fails or
     * is cancelled, or the track changes.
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
     * Sets the range and value and shows the bar only while progress < max. For example, 40 of 100
     * is shown and 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist and its current index
     * differs from the displayed trackIndex.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem == null) {
            return;
        }

        boolean isVisible = gotoCurrentTrackItem.isVisible();
        boolean visible = ((audioService != null) &&
                (trackIndex != -1) &&
                isPlaylistPlaying() &&
                ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
        // The options menu is invalidated only when visibility actually changes, which avoids
        // redrawing it on every call.
        if (isVisible != visible) {
            gotoCurrentTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Moves the seek bar to the position the cache stored for this file. Offsets of 0 or less
     * leave the bar as it is.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int offset = audioCacheService.getProgress(fileName);
            if (offset > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.formatTime(offset));
                }
            }
        }
    }

    /**
     * Finds the total-time label on first use; setCurrentTime does the same for the elapsed-time
     * label.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Fills the screen for playlist item trackIndex: title, "x of y", date, description, cache
     * status, saved position and length. It then syncs the buttons and status with the service and
     * logs analytics. Invalid indexes or a null playlist return early without changing trackIndex,
     * so the previous episode stays shown.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Set before any view update, because the helpers called below (getCurrentFileName,
        // updateMenuItems and others) read the field.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String details = audioItem.description;

        String date_text = "";
        String track_text = "";
        String artist_text = "";

        // A parseable publication date becomes a relative span such as "3 days ago" with
        // abbreviated month names and minute resolution. An unparseable one is shown as the raw
        // pubDate string.
        if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
            Date date = DateParser.parse(audioItem.pubDate);
            Date now = new Date();

            if (date != null) {
                CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                date_text = relativeTimeSpanString.toString();
            } else {
                date_text = audioItem.pubDate;
            }
        }

        // Set the title text
        TextView episodeTitle = (TextView) findViewById(R.id.title_text);
        if (episodeTitle != null) {
            episodeTitle.setText(title);
        }

        // Show the track number
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (playlist != null)) {
            // The displayed number is one-based. For example, trackIndex 0 in a 12-item playlist
            // formats x_of_y with 1 and 12.
            track_text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(track_text);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        // Show the date
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ((date_text != null) && (date_text.length() > 0)) {
            if (dateText != null) {
                dateText.setText(date_text);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }


        TextView episodeDescription = (TextView) findViewById(R.id.description_text);
        if (episodeDescription != null) {
            // A null description shows the no_description string. An empty but non-null
            // description is shown as is.
            if (details == null) {
                details = getString(R.string.no_description);
            }

            episodeDescription.setText(details);
        }

        // Show the Artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ((artist_text != null) && (artist_text.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist_text);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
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

        // Status first comes from the cache; the service-driven block below can overwrite it.
        updateStatusFor(audioItem.uri);

        // If we're not currently downloading the file, make sure
        // the download progress is hidden
        if(getCacheStatusOr(audioItem.uri, CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Attempt to restore the play position
        restoreProgress(audioItem.uri);

        // Show the track length
        if (audioItem.durationSeconds > 0) {
            // Set the length of time of the track, in seconds
            setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
            // The seek bar works in milliseconds. For example, a 90-second item gets max 90000.
            // refreshPlaybackUi may later replace it with the service's own duration.
            if (getSeekBar() != null) {
                // Set the total time in milliseconds
                seekBar.setMax(audioItem.durationSeconds * 1000);
            }
        }

        updateGotoTrackItem();

        updateMenuItems();

        // Refresh the status, if the audio service is maintaining it
        if (audioService != null) {
            // Mirrors the service state, but the service may be playing a different track.
            // updatePlayerState repeats the same branches for state broadcasts.
            setPlayPauseVisible(audioService.isPlaying());
            AudioService.PlayerState playerState = audioService.getState();
            if (playerState == AudioService.PlayerState.Playing) {
                refreshPlaybackUi();

                // While playing, startBlinking stops the blinker and forces the time visible. The
                // status falls back to PLAYING when the cache has no state for the file.
                startBlinking();
                String fileName = getCurrentFileName();
                CacheItem.CacheState cacheStatus = getCacheStatusOr(fileName, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheStatus);
            } else if (playerState == AudioService.PlayerState.Paused) {
                // While paused, stopBlinking starts the blinker, so the elapsed time flashes.
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                // When stopped, the bar returns to 0:00 and the status falls back to STOPPED,
                // which showCacheStatus displays as blank.
                resetSeekBar();

                startBlinking();
                String fileName = getCurrentFileName();
                CacheItem.CacheState cacheStatus = getCacheStatusOr(fileName, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheStatus);
            } else if (playerState == AudioService.PlayerState.Preparing) {
                // While preparing, downloadable items not yet in the cache are being streamed, so
                // "buffering" is shown. Cached and local items show no extra text.
                startBlinking();
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(this.trackIndex);
                    if ((audioItem2 != null) && audioItem2.isDownloadable()) {
                        if ((audioCacheService == null) ||
                                !audioCacheService.isCached(audioItem2.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        // Track the displayed episode
        getActivityTitleForAnalytics();
        // The category includes the activity name found by themeResId, so events from different
        // activities stay apart.
        Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, themeResId) + ")",
                "Show Track", title);
    }

    /**
     * Applies a player state broadcast for this track: the pause button shows only in Playing,
     * Paused makes the time blink, and Stopped resets the seek bar.
     */
    private void updatePlayerState(AudioService.PlayerState playerState) {
        setPlayPauseVisible(playerState == AudioService.PlayerState.Playing);

        if (playerState == AudioService.PlayerState.Playing) {
            refreshPlaybackUi();

            startBlinking();
            String fileName = getCurrentFileName();
            CacheItem.CacheState cacheStatus = getCacheStatusOr(fileName, CacheItem.CacheState.PLAYING);
            showCacheStatus(cacheStatus);
        } else if (playerState == AudioService.PlayerState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            resetSeekBar();

            startBlinking();
            String fileName = getCurrentFileName();
            CacheItem.CacheState cacheStatus = getCacheStatusOr(fileName, CacheItem.CacheState.STOPPED);
            showCacheStatus(cacheStatus);
        } else if (playerState == AudioService.PlayerState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem audioItem2 = playlist.getItem(trackIndex);
                if ((audioItem2 != null) && audioItem2.isDownloadable()) {
                    // Streams are preparing before going to the Playing state
                    if ((audioCacheService == null) ||
                            !audioCacheService.isCached(audioItem2.uri)) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The position is saved together with the state only when the audio service is on this track.
     * Otherwise only the state is written and the stored position is kept.
     */
    private void saveCacheState(String fileName, CacheItem.CacheState cacheState) {
        // Nothing is saved without a file name, a bound cache service and a playlist.
        if ((fileName != null) && (audioCacheService != null) && (playlist != null)) {
            int position;
            if (isCurrentTrackPlaying()) {
                // The live position is read only when the service is on this track. Otherwise -1
                // selects the status-only write, so the stored position of another track is not
                // overwritten.
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }

            if (position != -1) {
                audioCacheService.setProgress(fileName, position, cacheState);
            } else {
                audioCacheService.setStatus(fileName, cacheState);
            }
        }
    }

    /**
     * Picks how to play the displayed item. Local files and assets play directly. Remote items
     * that are live or not downloadable are ignored. Cached items play from the cache. STREAM mode
     * streams. Any other mode downloads first and plays through a pending intent. Each play path
     * stores the seek position and passes it as SEEK_TO.
     */
    private void playWithType(PlaybackMode type) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist, the same player type value 2 that AudioServiceReceiver
        // filters on, and autoplay before any PLAY intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Live streams and non-downloadable remote items return here without a message.
        if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
            if (audioItem.isLiveStream() || !audioItem.isDownloadable()) {
                return;
            }

            // Every remote path below needs the cache, so without it the user gets a toast and
            // nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // A cached file always plays from the cache, even when STREAM was requested.
            if (audioCacheService.isCached(audioItem.uri)) {
                // Play the cached file
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(audioItem.uri, seekPosition);
                // The label is STREAMING only if the service is already streaming this same file;
                // otherwise PLAYING.
                showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming() ?
                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBind(intent);
                return;
            }

            // Streaming stores the seek position so the service can resume there. The label is
            // PLAYING if the service is already playing a cached copy of this file, otherwise
            // STREAMING.
            if (type == PlaybackMode.STREAM) {
                // Stream the file
                Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(audioItem.uri, seekPosition);
                showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingCachedFile() ?
                        CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBind(intent);
                return;
            }

            // Download the file, then play it
            if (canDownload(audioItem.uri)) {
                // If canDownload is false or the url is empty, nothing is started and no message
                // is shown.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    // The seek position is saved before the download starts, so the play intent
                    // fired after the download resumes from it.
                    if (NetworkState.isStorageAvailable()) {
                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                        // Autoplay is true here, with the play intent sent once the file is in. The plain download menu actions pass
                        // false and send AUTOPLAY false.
                        if (!audioCacheService.download(url, false, true, Podcast22036.buildPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
                            // download returned false, so the download could not be queued.
                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // Reached only when storage is unavailable.
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // The file can be played directly
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            // Local and asset items skip the cache checks. Progress is stored only if the cache
            // service happens to be bound.
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
        }
    }

    /**
     * Each tick sets the time's visibility from the flag and then inverts it, so successive ticks
     * alternate visible and invisible. Nothing happens before the time view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(audioCacheStarted ? View.VISIBLE : View.INVISIBLE);
                audioCacheStarted = !audioCacheStarted;
            }
        }
    });

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((cacheStatus != CacheItem.CacheState.STOPPED) &&
                    (cacheStatus != CacheItem.CacheState.READY)) {
                statusText.setText(cacheStatus.getLabel(this));
                return;
            }

            statusText.setText("");
        }
    }

    /**
     * The shared buttonsView gets the pause listener while playing and the play listener
     * otherwise, and exactly one of the play and pause icons is shown.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ?
                    pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the download, cancel and delete option items in step with the cache. It tracks whether
     * any visibility changed, so the menu is invalidated once at most.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if ((audioCacheService != null) &&
                (playlist != null)) {
            String fileName = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Download and cancel need a downloadable item that is not cached yet.
            boolean enabled = ((audioItem != null) && audioItem.isDownloadable() &&
                    !audioCacheService.isCached(fileName));

            if (downloadItem != null) {
                boolean show = enabled && canDownload(fileName);
                boolean visible = downloadItem.isVisible();
                if (visible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }

            // Unlike onPrepareOptionsMenu, which also counts a queued file, this shows Cancel only
            // while the file is DOWNLOADING.
            if (cancelDownloadItem != null) {
                boolean show = enabled &&
                        ((audioCacheService != null) &&
                                (audioCacheService.getStatus(fileName) ==
                                        CacheItem.CacheState.DOWNLOADING));
                boolean visible = cancelDownloadItem.isVisible();
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            // Delete needs a downloadable item that is already cached.
            if (deleteItem != null) {
                boolean show = (audioItem != null) && audioItem.isDownloadable() &&
                        audioCacheService.isCached(getCurrentFileName());
                boolean visible = deleteItem.isVisible();
                if (visible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Polls the service once a second while it is playing. Each run reschedules itself only while
     * the service reports playing, so pausing or stopping ends the loop. The seek bar moves only
     * when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the progress bar
            if ((seekBar != null) &&
                    (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // If the current file is related to
                // the playlist and the track is being
                // played, update the seekbar
                boolean audioServiceTrackPlaying =
                        ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.currentTrackIndex == trackIndex);

                if (audioServiceTrackPlaying) {
                    // Current track
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less resets the display to 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // If the track is playing, get called again in 1 second
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to the view's handler.
                    // refreshPlaybackUi starts the first run.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Used when playback pauses: starts the blinker so the elapsed time flashes.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used for playing, stopped and preparing states: stops the blinker and makes the time visible
     * again. It does nothing until the time view has been looked up.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to the start.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar, times and play/pause buttons with the service. It needs the service
     * bound and the seek bar present, and is called from onStart, onServiceConnected, startAndBind
     * and the Playing state.
     */
    private void refreshPlaybackUi() {
        boolean playing = false;

        // Looked up again on each call, because onStop clears the field and the view may have been
        // replaced.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            playing = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex));

            // When the service is on this track, the bar range and position come from the player,
            // and the 1-second updater starts if audio is playing.
            if (audioService.hasTrack() && playing) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of 0 or less shows 0:00 as the total time.
                int max = audioService.getDuration();
                if (max > 0) {
                    setTotalTime(TimeFormatter.formatTime(max));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When the service is on another track, the bar shows the position stored in the
                // cache for this file, or 0.
                AudioItem audioItem = playlist != null ?
                        playlist.getItem(trackIndex) :
                        null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    int seekPosition = audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0) {
                        // Position the knob on the seek bar and display the time
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Replaces the listener on each refresh. Only user drags act. The service seeks only
            // when it is on this track, but the position is always written to the cache, so the
            // next Play sends it as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean playing =
                                ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        (audioService.currentTrackIndex == trackIndex);
                        if (playing) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and is on this track.
            if (audioService.isPlaying() && playing) {
                setPlayPauseVisible(true);
            } else {
                setPlayPauseVisible(false);
            }
        }
    }

    /**
     * Handles cache broadcasts. Every handler except LOADED acts only when the broadcast names the
     * file of the displayed episode, and then refreshes the status and the options menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reacts only to the shared cache file or to this podcast's own cache file, the two
            // files the cache connection loads.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast22036_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting only changes which menu items apply.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: the progress
                // bar is hidden and the state is saved as DOWNLOADED, with the play position if
                // the service is on this track.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            hideDownloadProgress();
                            updateMenuItems();
                            showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                            saveCacheState(fileName, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows "deleted" and a toast, then 4.5 seconds later restores the real status:
                // playing or paused from the service, otherwise the cache's state.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            showStatusText(context.getString(R.string.status_deleted));
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Switch back to whatever the proper status is
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                showCacheStatus(CacheItem.CacheState.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                showCacheStatus(CacheItem.CacheState.PAUSED);
                                            } else if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
                                            }
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
                                        }

                                        updateMenuItems();
                                    }
                                }, 4500);
                            }

                            // The toast uses the activity as context, while strings come from the
                            // receiver's context.
                            Toast.makeText(Podcast22036_Episode.this,
                                    context.getString(R.string.downloaded_file_deleted),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Shows CANCELLED and updates the menu.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            showCacheStatus(CacheItem.CacheState.CANCELLED);
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                // The error message from the broadcast is preferred over the generic ERROR label
                // when it is non-empty.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            // if there was an error message, show it
                            String errorMessage = intent.getStringExtra(
                                    "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                showStatusText(context.getString(
                                        R.string.error_message, errorMessage));
                            } else {
                                showCacheStatus(CacheItem.CacheState.ERROR);
                            }
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must be the name of a CacheState constant, because valueOf
                // throws IllegalArgumentException for any other non-null string.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            String status = intent.getStringExtra(
                                    "com.mivorio.dev278432.app601131.extra.STATUS");
                            if (status != null) {
                                CacheItem.CacheState cacheState =
                                        CacheItem.CacheState.valueOf(status);
                                showCacheStatus(cacheState);
                                updateMenuItems();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the displayed file only.
     * DOWNLOADED is also in its filter but has no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            // Missing byte counts default to 0.
                            long progressBytes = intent.getLongExtra(
                                    "com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra(
                                    "com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                            // With a known total, the text shows "x of y" and the bar is scaled
                            // through TimeFormatter.toProgressValue. With an unknown total, only
                            // the byte count is shown and the bar is left as it is.
                            if (totalBytes > 0) {
                                showStatusText(TimeFormatter.formatProgress(context,
                                        progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                                int timeProgress = TimeFormatter.toProgressValue(progressBytes);
                                int timeMax = TimeFormatter.toProgressValue(totalBytes);
                                showDownloadProgress(timeProgress, timeMax);
                            } else {
                                showStatusText(TimeFormatter.formatSize(context,
                                        progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)));
                            }

                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the progress bar as well as updating status and menu.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            showCacheStatus(CacheItem.CacheState.CANCELLED);
                            hideDownloadProgress();
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                // As in the cache receiver, a non-empty error message wins over the generic ERROR
                // label.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        if (fileName.equals(getCurrentFileName())) {
                            // if there was an error message, show it
                            String errorMessage = intent.getStringExtra(
                                    "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                showStatusText(context.getString(
                                        R.string.error_message, errorMessage));
                            } else {
                                showCacheStatus(CacheItem.CacheState.ERROR);
                            }
                            hideDownloadProgress();
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String playStateName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                // Despite its name this is the integer player type; state updates apply only when
                // it is 2, the value this activity gives the service.
                int playerTypeName = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // If this notification is for the track represented
                // by this activity, update the activity's display
                if ((playerTypeName == 2) &&
                        (playlist != null) &&
                        (audioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        audioItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must name an AudioService.PlayerState constant, otherwise
                    // valueOf throws. A Playing state also refreshes "go to current track".
                    updatePlayerState(AudioService.PlayerState.valueOf(playStateName));

                    if (AudioService.PlayerState.valueOf(playStateName) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another track or player resets this screen to a stopped
                    // look.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the seek bar and time for this file and stores the position, so it
                // survives leaving the screen.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not handled
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change within the playing playlist moves this screen to the new track; a
                // change to the same index is ignored.
                int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast22036_Episode.this.trackIndex && isPlaylistPlaying()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Errors show the ERROR status only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Keeps the service reference in audioService. The live service lives behind a reference in
     * the ServiceBinder, and a cleared reference leaves everything unbound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder service_binder = (ServiceBinder) binder;

            audioService = (AudioService) service_binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Set before refreshPlaybackUi so later calls see the connection as active.
            serviceBound = true;

            refreshPlaybackUi();

            if (playlist != null) {
                // Load this playlist in the audio service if the service has none
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this playlist, but
                // playback is not started here.
                boolean startPlaying = ((audioServicePlaylist == null) ||
                        (audioServicePlaylist.size() == 0));
                if (startPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For the same playlist, the service's instance is adopted, so getCurrentIndex
                    // reflects the track it is playing.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the playlist from the service, so the currently playing track
                        // can be determined
                        playlist = audioServicePlaylist;
                    } else if ((audioServicePlaylist.playerState != AudioService.PlayerState.Preparing) &&
                            (audioServicePlaylist.playerState != AudioService.PlayerState.Playing) &&
                            (audioServicePlaylist.playerState != AudioService.PlayerState.Paused)) {
                        // Another playlist is loaded but not in use, so replace it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The options menu depends on the service state, so it is rebuilt now that the
                // service is known.
                supportInvalidateOptionsMenu();

                // If the current playlist item is this track and it is paused,
                // show it as paused
                if (((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getState() == AudioService.PlayerState.Paused))) {
                    // If the service is paused on this track, stopBlinking starts the blinker, so
                    // the paused time flashes.
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ((audioItem != null) && audioItem.isSameTrack(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's playlist if its
                // player type is 2 and the playlist belongs to this class. It belongs if its id
                // starts with this class name plus "/" or its name is part of the class name (for
                // example "Podcast22036" in Podcast22036_Episode).
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() > 0) &&
                        audioService.getPlayerType() == 2) {
                    // If the playlist being played was played from this class or
                    // a related one, load the playing playlist
                    String playlistName = servicePlaylist.name;
                    String currentClass = getClass().getName();
                    if ((servicePlaylist.id != null && servicePlaylist.id.startsWith(currentClass + "/")) ||
                            currentClass.contains(playlistName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process dies. The binding stays registered, and onStop still
            // unbinds only while serviceBound is true.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * The shared cache is loaded and merged first, then this podcast's cache file is made current,
     * before the status and saved position of the displayed item are read.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder service_binder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) service_binder.serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22036_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);

                        // The saved position is restored only when the service is not on this
                        // track; otherwise the live position drives the bar.
                        boolean playing = ((audioService != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex));
                        if (!playing) {
                            // Attempt to restore the play position
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so the null checks elsewhere treat the cache as unavailable.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Loads the banner into the content ad container once the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Sets up the views and click handlers and restores the displayed index. Loading the track and
     * binding the services wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22036_activity_title);

        // Inflate the playback controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the stub with the episode controls. NO_ID keeps the id from the layout file on
        // the inflated root. If inflation returns null, the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and the shared buttons view all get a long-press context menu, built by
        // onCreateContextMenu.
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

        // Resolves the activity index once; it labels analytics events in loadTrack.
        if (themeResId == -1) {
            themeResId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22036");
        }

        // The saved index is kept in trackIndex, so onStart, which calls loadTrack when trackIndex
        // is not -1, shows the same episode after recreation.
        if (savedInstanceState != null) {
            // Get the index of the previously displayed track
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no index yet, the index comes from the TRACK_INDEX extra and the
        // playlist from the playlist manager.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast22036_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme's tint
        applyTint(-1);
    }

    /**
     * Adds an item only if its id is not in the menu yet, so branches that offer the same item do
     * not duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int titleId) {
        if (menu.findItem(menuItem) == null) {
            menu.add(Menu.NONE, menuItem, 0, titleId);
        }
    }

    /**
     * Runs the chosen context menu action. Download and delete send an intent to the cache service
     * when it is not bound, and play actions go through playWithType.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A plain download sends AUTOPLAY false, so playback does not start when the file
            // arrives.
            case CONTEXT_MENU_PLAYER_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_PLAYER_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each call takes a new request code, so the pending play intent is not
                        // merged with one built earlier.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast22036.buildPlayIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileName(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22036");
                    }
                }
                return true;
            }
            // Cancelling needs the bound service; without it the item does nothing.
            case CONTEXT_MENU_PLAYER_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }
            // Deletion triggers the DELETED broadcast that restores the status after a delay.
            case CONTEXT_MENU_PLAYER_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            }
            // Play uses the preferred mode; Stream always streams unless the file is cached, as
            // playWithType decides.
            case CONTEXT_MENU_PLAYER_AUTO_PLAY: {
                // Start playing with the preferred player type
                playWithType(playerType);

                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22036");
                return true;
            }
            case CONTEXT_MENU_PLAYER_STREAM: {
                // Start streaming
                playWithType(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22036");
                return true;
            }
            // Pauses only if this track is the service's current one; either way the item counts
            // as handled.
            case CONTEXT_MENU_PLAYER_PAUSE: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                    return true;
                }
                return true;
            }
            // Stop applies to whatever track of this playlist the service is on.
            case CONTEXT_MENU_PLAYER_STOP: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case MENU_REWIND: {
                if (isPlaylistPlaying()) {
                    // audioService is non-null here, because isPlaylistPlaying requires it. The
                    // service seeks to 0 even when it is on another track of this playlist.
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        // Update the position being played
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    // The saved position of the playlist's current item is zeroed, but the seek
                    // bar resets only when that item is the one displayed.
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Files not downloadable
     * or already cached get play, pause and stop. Files that can still be downloaded get download,
     * cancel and stream choices. Rewind and delete are added at the end when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only the header is shown until both the cache service and a playlist are present.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem == null) ||
                !audioItem.isDownloadable() ||
                audioCacheService.isCached(getCurrentFileName())) {
            // With no service, isCurrentTrackPlaying is false, so Play is always added and
            // isPlaying is never evaluated.
            if (audioService == null) {
                // The audio service does not appear to be running.  Is the currently playing
                // track this track?
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAYER_AUTO_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Is the currently playing track this track?
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAYER_AUTO_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAYER_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_PLAYER_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // The file can be downloaded, so the menu depends on its cache state
            if (downloadEnabled &&
                    canDownload(getCurrentFileName())) {
                // Both download entries appear together, only while canDownload allows a new
                // download.
                addMenuItem(menu, CONTEXT_MENU_PLAYER_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_PLAYER_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileName())) {
                addMenuItem(menu, CONTEXT_MENU_PLAYER_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            CacheItem.CacheState cacheState = ((audioCacheService != null) ?
                    audioCacheService.getStatus(getCurrentFileName()) :
                    CacheItem.CacheState.NONE);
            if ((cacheState != CacheItem.CacheState.STREAMING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheState != CacheItem.CacheState.PLAYING) &&
                    (cacheState != CacheItem.CacheState.PAUSED)) {
                addMenuItem(menu, CONTEXT_MENU_PLAYER_STREAM, R.string.audio_context_menu_stream);
            }

            // Is the currently playing track this track?
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                // isCurrentTrackPlaying being true implies audioService is non-null, so the
                // isPlaying and isPaused calls after it are reached only then.
                addMenuItem(menu, CONTEXT_MENU_PLAYER_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_PLAYER_STOP, R.string.audio_context_menu_stop);
            }
        }

        // If the seekbar position is > 0, add the rewind menu item
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            // Rewind appears only when the cached seek bar exists and is past 0; onStop clears
            // that field.
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here because of the early return above.
        if (audioCacheService.isCached(getCurrentFileName())) {
            addMenuItem(menu, CONTEXT_MENU_PLAYER_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateGotoTrackItem and
     * updateMenuItems toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is forced onto the action bar with the share icon.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track shows when the service holds this playlist and its current index is
        // set and differs from the displayed one.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();
                boolean showCurrentItem = playing &&
                        (currentTrackIndex != -1) &&
                        (currentTrackIndex != trackIndex);

                gotoCurrentTrackItem.setVisible(showCurrentItem);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Check audio cache service
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            // Rebuilt each time the menu is prepared. Cancel here also covers queued files.
            String fileName = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Download is only enabled for downloadable files that aren't cached yet
            boolean enabled = ((audioItem != null) && audioItem.isDownloadable() &&
                    !audioCacheService.isCached(fileName));

            if (downloadItem != null) {
                // Make sure we're not already downloading the file
                int visibility = enabled && canDownload(fileName) ? View.VISIBLE : View.GONE;
                if (visibility == View.VISIBLE) {
                    downloadItem.setVisible(true);
                } else {
                    downloadItem.setVisible(false);
                }
            }

            if (cancelDownloadItem != null) {
                int visibility = (enabled && isQueuedOrDownloading(fileName) ?
                        View.VISIBLE : View.GONE);
                if (visibility == View.VISIBLE) {
                    cancelDownloadItem.setVisible(true);
                } else {
                    cancelDownloadItem.setVisible(false);
                }
            }

            if (deleteItem != null) {
                // Delete needs a downloadable item already in the cache.
                int visibility = ((audioItem != null) && audioItem.isDownloadable() &&
                        audioCacheService.isCached(getCurrentFileName()) ? View.VISIBLE : View.GONE);
                if (visibility == View.VISIBLE) {
                    deleteItem.setVisible(true);
                } else {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            // Without the cache service or a playlist, all download-related items are hidden.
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
     * Share and preferences build an intent and break out of the switch to start an activity;
     * every other item returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item selected
        Intent intent;

        switch (item.getItemId()) {

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }

            // Jumps this screen to the track the playlist marks as current, or shows a toast when
            // there is none.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        // Load the current track into this activity.
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Builds the shared text as the title, then artist, album and date in parentheses
            // where present, then the uri. For example, title T by A from album B gives "T (A, B,
            // date) uri". With only an album it gives "T (B, date) uri".
            case R.id.share:
                String song = getTitle().toString();
                String via = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        song = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));
                        if (hasArtist || hasAlbum || hasDate) {
                            song += " (";
                            if (hasArtist) {
                                song += artist;
                                if (hasAlbum) {
                                    song += ", " + album;
                                }
                                if (hasDate) {
                                    // Dates that do not parse are left out instead of shown raw.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        song += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                song += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        song += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    song += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            song += ")";
                        }

                        // The uri follows the title and details, separated by a space.
                        via = song + " " + audioItem.uri;
                    }
                    song = via;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final text is formatted into the listening_to string.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, song));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same rewind steps as the MENU_REWIND context item.
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        // Update the position being played
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            // Stops the service only while it holds this playlist.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only share and preferences reach this point.
        startActivity(intent);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the displayed index under "Track", which onCreate reads back.
        super.onSaveInstanceState(outState);

        // Save the displayed track
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and track, reads the play mode preference, binds both services and
     * registers the three receivers. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Keeps an existing playlist (from onNewIntent or an earlier start) and asks the manager
        // only when there is none.
        if (playlist == null) {
            playlist = Podcast22036_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or previously shown index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Restore the player preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound without being started. BIND_AUTO_CREATE creates it if needed,
        // and startAndBind starts it when playback begins.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

            // Bind to the audio service, so we can get details from it
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound, so it outlives this binding. When already bound,
        // the cache files are reloaded in the same order the connection uses.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22036_cache.dat");
            }
        }

        // Receivers go through the local broadcast manager, so they only receive broadcasts sent
        // within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Download broadcasts from the file downloader go to FileDownloaderReceiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // LOADED is not in this filter, so the LOADED branch of AudioCacheServiceReceiver only
        // runs if another path delivers that broadcast.
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
            }
        }

        // Syncs the controls now. The same refresh runs again from onServiceConnected once the
        // service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Context context = this;
        // The save is requested while audioCacheService still holds the bound service, because the
        // reference is cleared below.
        AudioCacheService.requestSave(context, audioCacheService);

        // Each connection is unbound only while bound, and its flags are reset, so onStart binds
        // afresh.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled, so onStart registers new ones.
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

        // Cleared view references are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reuses this activity for a new episode: the stored intent is replaced, the manager's
     * playlist is adopted when it has one, and a valid TRACK_INDEX is loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast22036_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    /**
     * Closes this activity when Back is pressed.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
