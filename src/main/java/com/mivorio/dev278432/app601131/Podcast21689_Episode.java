/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. onStart loads the playlist, binds the audio
 * playback service and the audio cache service, and registers three local broadcast receivers;
 * onStop saves the cache and undoes all of that. showTrack draws the item at trackIndex and runs
 * again whenever the index changes. syncPlaybackUi, the receivers and a one-second progress
 * runnable keep the seek bar, times, status line and play/pause buttons in step with both
 * services. Menu visibility is recomputed from the cache state of the URL at trackIndex.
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

public class Podcast21689_Episode extends MivorioActivity {

    /**
     * Item ids for the context menu that onCreateContextMenu builds and onContextItemSelected
     * dispatches on. Each must stay distinct, because addMenuItem skips any id already present in
     * the menu.
     */
    private static final int SHOW_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int SHOW_MENU_DOWNLOAD = 12;
    private static final int SHOW_MENU_CANCEL_DOWNLOAD = 13;
    private static final int SHOW_MENU_STREAM = 14;
    private static final int SHOW_MENU_PLAY = 15;
    private static final int SHOW_MENU_PAUSE = 16;
    private static final int SHOW_MENU_STOP = 17;
    private static final int SHOW_MENU_REWIND = 18;
    private static final int SHOW_MENU_DELETE = 19;

    /**
     * Playlist this screen browses. onStart and onNewIntent take it from the playlist manager, and
     * onServiceConnected may adopt the service's own playlist instead. It stays null until one of
     * those succeeds, and most methods return early or hide their options while it is null.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true from a successful onServiceConnected until onStop or a disconnect.
     * serviceBindRequested records that bindService was already called, so onStart and
     * startAndBindService don't bind a second time while the connection is still pending.
     * cacheBound and cacheBindRequested follow the same rule for the cache service.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Index that AppUtils uses to name this activity in analytics. -1 means not yet resolved, and
     * onCreate looks it up once.
     */
    int episodeId = -1;
    /**
     * Position in playlist of the episode on screen, or -1 when none has been shown. Through
     * getCurrentUrl it picks the URL for every cache query and broadcast match, and it is saved
     * under "Track" when the activity is recreated.
     */
    private int trackIndex = -1;
    private TextView statusView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ProgressBar downloadProgressBar;
    /**
     * Visibility the blinker applies to the current time view on its next run; it is flipped after
     * each run.
     */
    private boolean blinkOn;

    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so until the first time
            // text is set the blinker has nothing to toggle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        } } );

    /**
     * When false, onCreateOptionsMenu removes the share item; no code in this class assigns it, so
     * it stays true.
     */
    private boolean showShareOption = true;

    /**
     * Mode used by the play button and the Play context item. onStart replaces it from
     * PodcastPreferences every time, so a preference changed on the screen opened from the options
     * menu applies once the user comes back.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    private final Handler uiHandler = new Handler();

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Color applied by applyToolbarColor to the play and pause icons and to the five text views.
     * It keeps its last value when the theme offers no toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * Static switch that gates the Download, Cancel and Delete options items and the download
     * entries of the context menu. No code here assigns it.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Finds the seek bar on first use. onStop clears the field, so the first call after a restart
     * looks it up again in the current layout.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's own status for url and falls back to defaultState when the cache is
     * unbound or reports NONE. For example, while a track the cache knows as DOWNLOADED is
     * playing, the status shows DOWNLOADED. For a track the cache has no entry for, it shows the
     * PLAYING passed in.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState){
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        }
        return (status != CacheItem.CacheState.NONE) ? status : defaultState;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 means no swatch color, so the controls and header keep their layout
     * background. The foreground is passed on either way, and there a value of -1 selects the
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21689_activity_title);
    }

    /**
     * A foreground of -1 is resolved through the toolbar_theme attribute. If the theme has none
     * (resource id 0), textColor keeps its previous value, which starts at the field default. The
     * color tints the play and pause icons with SRC_IN, so only the icon shapes take it. It also
     * colors the time, status, track and date texts, and any view missing from the layout is
     * skipped.
     */
    private void applyToolbarColor(int actionBarTextColor) {
        if (actionBarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actionBarTextColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
                textColor = actionBarTextColor;
            }
        } else {
            textColor = actionBarTextColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
    }

    /**
     * Called when the player reports this track paused, so the elapsed time flashes until playback
     * resumes or stops.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, because the blinker may have left it hidden
     * part-way through a cycle.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * startService delivers the intent's action, such as PLAY, to the audio service on every call,
     * and binding is only added when not yet bound. When already bound the UI syncs at once;
     * otherwise onServiceConnected calls syncPlaybackUi once the binding completes.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Adds an item only if no item with that id is in the menu yet.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * The buttons container swaps its click listener with the state, so a tap anywhere on it
     * pauses while playing and plays otherwise. Only the icon for the available action is shown,
     * and each view is looked up lazily the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label, so an idle or playable
     * track shows no status. Every other state shows its localized label from getLabel.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Shows only the cache's view of itemUri. Callers such as showTrack may overwrite it
     * afterwards with the player's state.
     */
    private void refreshCacheState(String itemUri) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(itemUri));
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A download may be offered only when the cache is bound and the item is not queued,
     * downloading, downloaded or playing. Any other state, NONE included, allows it.
     */
    private boolean canDownload(String itemUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(itemUri);
        return ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING));
    }

    /**
     * Null or empty URIs never match. A POSITION_CHANGED broadcast without a FILE extra therefore
     * gives null here and leaves the screen untouched.
     */
    private boolean isCurrentTrack(String itemUri) {
        return (itemUri != null) && (itemUri.length() > 0) && (itemUri.equals(getCurrentUrl()));
    }

    private boolean isDownloadingOrQueued(String itemUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(itemUri);
        return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     * isCurrentTrackActive additionally requires the service's current track to be trackIndex.
     */
    private boolean isPlaylistLoaded() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Seek bar progress in milliseconds, since the bar's max is set from the duration in ms, or 0
     * without a seek bar. playTrack sends this value as the start position.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    private boolean isCurrentTrackActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, and
     * isCurrentTrack treats that as no match.
     */
    private String getCurrentUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Only positive saved positions are applied, so a zero or missing position leaves the seek bar
     * where it was. A track that is not the one playing therefore reopens at the spot where the
     * user left it.
     */
    private void restoreSavedProgress(String itemUri) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getProgress(itemUri);
            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedPosition);
                    String timeText = TimeFormatter.formatTime(savedPosition);
                    setCurrentTimeText(timeText);
                }
            }
        }
    }

    /**
     * The go-to-current-track item shows when the service holds this playlist and the playlist's
     * current index differs from the track on screen. Example: with the service on track 5, it is
     * visible while track 2 is shown and hidden while track 5 is shown. The menu is invalidated
     * only when the visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        boolean desiredVisibility = false;
        if ((audioService != null) && (trackIndex != -1) && isPlaylistLoaded()) {
            desiredVisibility = (playlist == null) || (playlist.getCurrentIndex() != trackIndex);
        }
        if (gotoCurrentTrackItem != null) {
            boolean currentVisibility = gotoCurrentTrackItem.isVisible();
            if (currentVisibility != desiredVisibility) {
                gotoCurrentTrackItem.setVisible(desiredVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes Download, Cancel and Delete for the track on screen and invalidates the menu
     * once, only if some item changed. Download needs an item that is downloadable, not cached and
     * allowed by canDownload. Cancel needs a downloadable item in DOWNLOADING, and Delete needs
     * the URL cached. Without a bound cache or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean redrawMenu = false;
        if ((audioCacheService != null) && (playlist != null)) {

            String url = getCurrentUrl();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(url)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisibility = (downloadable && canDownload(url));
                if (visible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    redrawMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisibility = (downloadable && (audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING));
                if (visible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    redrawMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisibility = (audioCacheService.isCached(getCurrentUrl()));
                if (visible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    redrawMenu = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                redrawMenu = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                redrawMenu = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                redrawMenu = true;
            }
        }
        if (redrawMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Used when the player stops, so the elapsed time goes back to 0:00 while the cache's saved
     * progress stays as it was.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void syncPlaybackUi() {
        // If current track is currently playing, update it's play/pause status and progress
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing is synced until the audio service is bound; onServiceConnected calls this again
        // at that point.
        if ((seekBar != null) && (audioService != null)) {
            // Live values are used only when the service holds this playlist and is on trackIndex.
            // Otherwise the bar shows the cache's saved position for this track.
            boolean isCurrentStream = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
            if (audioService.hasTrack() && isCurrentStream) {
                // In the live branch the max comes from the service's duration and replaces the
                // max that showTrack set from the feed's durationSeconds.
                seekBar.setMax(audioService.getDuration());
                String timeText;
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                position = audioService.getDuration();
                if (position > 0) {
                    timeText = TimeFormatter.formatTime(position);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    // Starts the one-second progress chain only while playing; progressUpdater
                    // re-posts itself until playback pauses or stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // For an idle track the cache's saved position is shown. Example: 90000 saved
                // gives progress 90000 and the time text formatted from it. With no cache or no
                // item, the bar goes to 0 and the time text is left as it was.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    int savedPosition = audioCacheService.getProgress(item.uri);
                    String timeText;
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        timeText = TimeFormatter.formatTime(savedPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed again on every sync. Only user drags act: they seek the
            // service when this track is the live one and update the time text. They also save the
            // position to the cache even for an idle track, so the next play starts there through
            // getSeekPosition. While the audio service is unbound, drags do nothing beyond moving
            // the bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUrl(), progress);
                            }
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
            // Pause shows only when the service is playing this very track.
            boolean playing = audioService.isPlaying() && isCurrentStream;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Makes index the current trackIndex and draws that item. A missing playlist or item leaves
     * the screen unchanged. It then derives the status, download bar, saved position, duration and
     * menu state for the new track, and last lets the player's state override the status line.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item =  playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String desc = item.description;
        String dateLabel = "";
        // A parsed date becomes a relative span at minute resolution measured against now, with
        // abbreviated units and month names. An unparsable date is shown as the raw pubDate
        // string, and an empty one hides the date line.
        if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
            Date date = DateParser.parse(item.pubDate);
            Date today = new Date();
            if (date != null) {
                dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateLabel = item.pubDate;
            }
        }
        TextView tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }
        tv = (TextView)findViewById(R.id.track_text);
        String trackLabel = null;
        if ((trackIndex != -1) && (playlist != null)) {
            // The label is one-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to the
            // x_of_y string.
            trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackLabel);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        tv = (TextView)findViewById(R.id.date_text);
        if ((dateLabel != null) && (dateLabel.length() > 0)) {
            if (tv != null) {
                tv.setText(dateLabel);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
            tv.setText((desc != null) ? desc : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        // Show status for selected track
        String currentUrl = item.uri;
        refreshCacheState(currentUrl);

        // Clear download progress bar if track changes
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(currentUrl);
        }
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restore the saved playback position for this track
        restoreSavedProgress(currentUrl);

        // The feed duration is in seconds while the seek bar works in milliseconds, so
        // durationSeconds 1800 gives a max of 1800000. A zero duration leaves the previous total
        // time and max in place.
        if (item.durationSeconds > 0) {
            String timeText = TimeFormatter.formatDuration(item.durationSeconds);
            setTotalTimeText(timeText);
            if (getSeekBar() != null) {
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        // Both depend on the new trackIndex, so they run after the index has changed.
        updateGotoCurrentItem();
        updateMenuItems();

        // The player state is applied last and overrides the cache status set above. Playing syncs
        // the live position, Paused shows PAUSED and blinks, and Stopped resets the bar to 0:00.
        // Preparing shows buffering only for a downloadable track that is not cached yet, that is,
        // one being streamed.
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            AudioService.PlayerState playState = audioService.getState();
            if (playState == AudioService.PlayerState.Playing) {
                syncPlaybackUi();
                stopBlinking();
                String url = getCurrentUrl();
                setStatusState(resolveCacheState(url, CacheItem.CacheState.PLAYING));
            } else if (playState == AudioService.PlayerState.Paused) {
                startBlinking();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (playState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();
                String url = getCurrentUrl();
                setStatusState(resolveCacheState(url, CacheItem.CacheState.STOPPED));
            } else if (playState == AudioService.PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isDownloadable() &&
                            ((audioCacheService == null) || !audioCacheService.isCached(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        // Logs the shown title under a category built from the activity name that episodeId
        // resolves to.
        Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, episodeId) + ")", "Show Track", title);

    }

    /**
     * Pauses only when the service is on this playlist and track. The cache status is set to
     * PAUSED before the PAUSE action is sent, so the cache already holds it when the service's
     * state broadcast arrives.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A trackIndex already set, from saved state or an earlier start, wins over the intent's
        // TRACK_INDEX extra. When both are -1, nothing is shown.
        if (playlist == null) {
            playlist = Podcast21689_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without calling startService, using the START action and player type 2. That is
        // the same type checked in STATE_CHANGED broadcasts and in onServiceConnected. The request
        // flag keeps a repeated start from binding again before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_ADJUST_WITH_ACTIVITY lets its
        // process priority follow this activity. If it is already bound, the same loadAndMerge and
        // setCurrent pair that cacheServiceConnection runs is applied here.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21689_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all three, so each start registers exactly one instance of each, using the
        // manager obtained in onCreate.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Runs in case both services were already bound; otherwise the connection callbacks sync
        // once they arrive.
        syncPlaybackUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else, because onStart registers every receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21689_activity_title);

        // The controls are inflated from the ViewStub using episode_controls, and if inflation
        // returns null the stub is hidden. The play, pause and container views looked up below
        // live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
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
            // Registering the buttons and their container for context menus lets a long press open
            // the full action list from onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (episodeId == -1) {
            episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21689");
        }

        // A restored "Track" index stays in trackIndex, so onStart shows that track instead of the
        // intent's extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
               showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21689_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        // onDelayedAdLoad loads the banner again. STREAM_MUSIC makes the hardware volume keys
        // control media volume on this screen.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take the color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent lets later getIntent calls see the new extras. A null playlist from the
        // manager keeps the old one, and an index of -1 leaves the current track on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist newList = Podcast21689_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also resets the request flags, so the next onStart binds again. The references
        // are nulled so menus and callbacks treat both services as gone.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Cleared so the lazy lookups find the views again after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back; -1 is saved when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu invalidation. Go-to-current shows only when the service holds this
        // playlist, the playlist has a current index and that index differs from trackIndex.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean gotoVisibility = (playlistMatches && (currentIndex != -1) && (currentIndex != trackIndex));
                gotoCurrentTrackItem.setVisible(gotoVisibility);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isCached(url)) {
                downloadable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                // Here Cancel is visible for a queued as well as a downloading track.
                cancelDownloadItem.setVisible(downloadable && isDownloadingOrQueued(url));
            }
            if (deleteItem != null) {
                boolean visibility = (audioCacheService.isCached(getCurrentUrl()));
                deleteItem.setVisible(visibility);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                boolean visibility = false;
                deleteItem.setVisible(visibility);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them
        // later without a Menu at hand.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // With the cache bound the delete is direct. Otherwise a DELETE action carrying the
            // URL as FROM_URI is sent to the started cache service.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences: {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            }
            // The unbound fallback sends a DOWNLOAD action with AUTOPLAY false, matching the
            // direct call's false argument.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's current index. Without a playlist it toasts
            // error_no_playlist, and with an index of -1 it toasts no_current_track.
            case R.id.goto_current_track: {
                int errorMessage = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    errorMessage = R.string.no_current_track;
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Acts only while the service holds this playlist. It seeks to 0 and zeroes the saved
            // progress of the playlist's current item. The visible bar resets only when that item
            // is the one on screen.
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // STOP goes to the service, and its Stopped state broadcast then resets the bar and
            // status.
            case R.id.stop:
                if (isPlaylistLoaded()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // The share text is the title, then any artist, album and date in parentheses, then
            // the URI. Example: title "Ep 4", artist "Host", no album and a parsed date give "Ep 4
            // (Host, short date) uri". With a playlist but no item at trackIndex the text stays
            // empty; without a playlist the window title is shared.
            case R.id.share: {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String description = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        description = audioItem.title;
                        boolean artistExists = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
                        boolean albumExists = ((audioItem.album != null) && (audioItem.album.length() > 0));
                        boolean dateExists = ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0));
                        if (artistExists || albumExists || dateExists) {
                            description += " (";
                            if (artistExists) {
                                description += audioItem.artist;
                                if (albumExists) {
                                    description += ", " + audioItem.album;
                                }
                                if (dateExists) {
                                    Date date = DateParser.parse(audioItem.pubDate);
                                    if (date != null) {
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (albumExists) {
                                description += audioItem.album;
                                if (dateExists) {
                                    Date date = DateParser.parse(audioItem.pubDate);
                                    if (date != null) {
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (dateExists) {
                                Date date = DateParser.parse(audioItem.pubDate);
                                if (date != null) {
                                    description += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            description += ")";
                        }
                        // A space always separates the description from the URI, even when there
                        // is no metadata.
                        description += " ";
                        description += audioItem.uri;
                    }
                    title = description;
                }
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a bound cache or a playlist only the header is set, and the menu has no actions.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        boolean downloadable = false;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUrl())) {
            downloadable = true;
        }

        // A downloadable, uncached item gets the download entries when allowed, and Cancel while
        // queued or downloading. It gets Stream unless already streaming, downloading, downloaded,
        // playing or paused, and Pause/Stop only when it is the live track. Any other item gets
        // Play unless it is the one playing.
        if (downloadable) {
            if (downloadsEnabled && canDownload(getCurrentUrl())) {
                addMenuItem(menu, SHOW_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, SHOW_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isDownloadingOrQueued(getCurrentUrl())) {
                addMenuItem(menu, SHOW_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState state = audioCacheService.getStatus(getCurrentUrl());
            if ((state != CacheItem.CacheState.STREAMING) &&
                    (state != CacheItem.CacheState.DOWNLOADING) &&
                    (state != CacheItem.CacheState.DOWNLOADED) &&
                    (state != CacheItem.CacheState.PLAYING) &&
                    (state != CacheItem.CacheState.PAUSED)) {
                addMenuItem(menu, SHOW_MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying())) {
                addMenuItem(menu, SHOW_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, SHOW_MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService != null) {
                if (!isCurrentTrackActive() || (!audioService.isPlaying())) {
                    addMenuItem(menu, SHOW_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying())) {
                    addMenuItem(menu, SHOW_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, SHOW_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (!isCurrentTrackActive() || (!audioService.isPlaying())) {
                    addMenuItem(menu, SHOW_MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
        }
        // Rewind is offered whenever the bar shows progress, including a saved position on an idle
        // track.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, SHOW_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isCached(getCurrentUrl())) {
            addMenuItem(menu, SHOW_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id;
        id = item.getItemId();
        switch (id) {
            // Stream forces PlaybackMode.STREAM whatever the preference says, while Play uses the
            // preferred mode.
            case SHOW_MENU_STREAM:
                playTrack(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21689");
                return true;
            case SHOW_MENU_PLAY:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21689");
                return true;
            case SHOW_MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case SHOW_MENU_REWIND:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case SHOW_MENU_STOP:
                if (isPlaylistLoaded()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case SHOW_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
			case SHOW_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
				return true;
            case SHOW_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        return true;
                    }
                    // A fresh request code keeps this PendingIntent distinct from earlier ones,
                    // since intents differing only in extras would otherwise match. It goes to the
                    // cache with autoplay set, or through AUTOPLAY_INTENT when the cache is
                    // unbound.
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast21689.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.download(getCurrentUrl(), false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21689");
                    return true;
                }
                return true;
            case SHOW_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Listener for the play button, and for the buttons container while nothing is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21689");
        }
    }

    /**
     * Returns with no effect when there is no playlist or the index is invalid. Before looking at
     * the item, the bound service receives this playlist, player type 2 and auto-play. Items
     * matching none of the branches below get only that service setup.
     */
    private void playTrack(PlaybackMode mode) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Local files and assets play directly, with no cache involved.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // Each play path starts at the seek bar position and also saves it to the cache, so
            // the status and a later resume agree.
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekTo);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAndBindService(serviceIntent);
        } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A cached file plays locally. The status reads STREAMING only if the service is
            // already streaming this same track, otherwise PLAYING.
            if (audioCacheService.isCached(audioItem.uri)) {
                Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(audioItem.uri, seekTo);
                setStatusState((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBindService(serviceIntent);
            } else {
                // An uncached item in STREAM mode plays over the network. In any other mode it is
                // downloaded first, with a play PendingIntent attached.
                if (mode == PlaybackMode.STREAM) {
                    Intent serviceIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(audioItem.uri, seekTo);
                    setStatusState((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
                            ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAndBindService(serviceIntent);
                } else {
                    // The download path needs canDownload, a non-empty URI and available storage.
                    // A false result from download means it was not queued, and a toast reports
                    // it.
                    if (canDownload(audioItem.uri)) {
                        String fromUri = audioItem.uri;
                        if ((fromUri != null) && (fromUri.length() > 0)) {
                            if (NetworkState.isStorageAvailable()) {
                                audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                boolean queued = audioCacheService.download(fromUri, false, true, Podcast21689.buildPlayPendingIntent(this,
                                        playlist, trackIndex, audioItem.title, RequestCodes.next()));
                                if (!queued) {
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

    /**
     * Listener for the pause button, and for the buttons container while playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /// Broadcast notifications come from the standard local broadcast action/receiver system ///

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every branch matches the broadcast's URL against the track on screen, so events for
         * other episodes leave this screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Refreshes the menus when either of the two cache files this screen uses has finished
            // loading.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if ((cacheFile != null) && (cacheFile.equals("audio_cache.dat") ||
                        cacheFile.equals("Podcast21689_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both mean the file is now local, so the progress
                // bar hides and the menus switch from Download to Delete.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    // The service's current position is stored with DOWNLOADED. -1 stands for a
                    // service that is not bound or not on this track, and then only the state is
                    // written.
                    if ((audioCacheService != null) && (playlist != null)) {
                        int position = -1;
                        if (isCurrentTrackActive()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    // Shows the deleted text at once. 4500 ms later it restores the status from
                    // the player (PLAYING or PAUSED) or else from the cache, and refreshes the
                    // menus. The runnable reads getCurrentUrl when it runs, so it reflects
                    // whatever track is on screen then.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      if (audioService != null) {
                                                          if (audioService.isPlaying()) {
                                                              setStatusState(CacheItem.CacheState.PLAYING);
                                                          } else if (audioService.isPaused()) {
                                                              setStatusState(CacheItem.CacheState.PAUSED);
                                                          } else if (audioCacheService != null) {
                                                              setStatusState(audioCacheService.getStatus(getCurrentUrl()));
                                                          }
                                                      } else if (audioCacheService != null) {
                                                          setStatusState(audioCacheService.getStatus(getCurrentUrl()));
                                                      }
                                                      updateMenuItems();
                                                  }
                                              }, 4500
                        );
                    }
                    Toast.makeText(Podcast21689_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    // A non-empty message is shown through the error_message format; otherwise the
                    // ERROR state label is shown.
                    String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the URL in the FILE extra rather than FROM_URI. valueOf
                // throws IllegalArgumentException for a status that matches no CacheState
                // constant.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    // With a known total the text reads x of y and the bar is sized from both
                    // values. The bar hides once progress reaches the max, for example when both
                    // are equal. A total of 0 means the size is unknown, and only the bytes
                    // downloaded so far are shown.
                    long progress = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                    if (bytesTotal > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = TimeFormatter.toProgressValue(progress);
                        int maxValue = TimeFormatter.toProgressValue(bytesTotal);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(maxValue);
                            downloadProgressBar.setProgress(progressValue);
                            downloadProgressBar.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menus refresh on each progress broadcast, so Cancel appears as soon as the
                    // download runs.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // Acts only for player type 2 when the service's current item is the track on
                // screen. Any other state change, such as the service moving from track 4 to track
                // 6 while 4 is shown, resets the bar, shows Play and stops the blinking.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameTrack(playlist.getCurrentItem()))) {
                    // valueOf throws for a state name that is null or matches no PlayerState
                    // constant.
                    AudioService.PlayerState playState = AudioService.PlayerState.valueOf(state);
                    updatePlayPauseButtons((playState == AudioService.PlayerState.Playing));
                    if (playState == AudioService.PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        String url = getCurrentUrl();
                        setStatusState(resolveCacheState(url, CacheItem.CacheState.PLAYING));
                    } else if (playState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String url = getCurrentUrl();
                        setStatusState(resolveCacheState(url, CacheItem.CacheState.STOPPED));
                    } else if (playState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isDownloadable()) && ((audioCacheService == null) ||
                                    !audioCacheService.isCached(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Once playback starts, the go-to-current item is rechecked against the new
                    // current index.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for the track on screen move the bar and are saved to the cache, so
                // the track later resumes from there.
                String fileUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentTrack(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only when it holds this playlist. showTrack
                // ignores an index with no item, such as the default -1.
                int index = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistLoaded()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // The ERROR label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service. If that reference is empty, the
            // method returns before marking the service bound.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The UI is synced before the playlists are reconciled below.
            syncPlaybackUi();

            // If a selected playlist has already been passed from the outside, assign it to the
            // service unless the service is busy with another one. If no playlist has been passed,
            // but one is active in the service, cache a reference to it.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else {
                    // Another playlist that is preparing, playing or paused stays in the service.
                    // This screen keeps its own playlist without taking the service over.
                    AudioService.PlayerState state = currentPlaylist.playerState;
                    if ((state != AudioService.PlayerState.Preparing) && (state != AudioService.PlayerState.Playing) &&
                            (state != AudioService.PlayerState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Go-to-current visibility depends on the service's playlist, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                // If the service is paused on this very track, blinking resumes so a reopened
                // screen shows the paused state.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameTrack(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist when it
                // uses player type 2 and belongs to this class. That means its id starts with the
                // class name plus "/", as in "class name/episodes", or the class name contains the
                // playlist name. The playlist's current track is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String name = getClass().getName();
                        if ((currentPlaylist.id != null && currentPlaylist.id.startsWith(name + "/")) || name.contains(currentPlaylist.name)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service's process is lost; the reference is dropped until
        // onServiceConnected runs again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // cacheBound is set even if the reference is empty, so onStop still unbinds the
            // connection.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is merged first, then this screen's own file is made
                // current.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast21689_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        boolean playingThisFile = false;
                        if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                playingThisFile = true;
                            }
                        }
                        // When the service is on this track, the live position comes from
                        // syncPlaybackUi and the saved one is not applied.
                        if (!playingThisFile) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // Menu state can only be decided once the cache is bound, so it is refreshed
                    // now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Posted one second after syncPlaybackUi starts playback, and re-posted only while playing.
     * When paused it shows the current position once more and ends the chain. The bar changes only
     * when the service is on this playlist and track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                    if (isCurrentTrack) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String timeText = TimeFormatter.formatTime(position);
                            setCurrentTimeText(timeText);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
