/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. The playlist comes from
 * Podcast21687_PlaylistManager in onStart or onNewIntent, and showTrack renders the item at
 * trackIndex and syncs buttons, status text and seek bar with whatever the services report.
 * onStart binds both services and registers three local broadcast receivers. onStop unbinds,
 * unregisters and asks the cache to save, so service fields are null while the screen is stopped
 * and every caller checks them. User actions from the play/pause buttons, the long-press context
 * menu and the options menu go to startPlayback, pausePlayback or cache operations; when the cache
 * service is not bound, some of them send explicit service intents instead. The receivers act only
 * on events for the file shown, which getCurrentFile derives from playlist and trackIndex.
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

import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.util.Date;

public class Podcast21687_Episode extends MivorioActivity
{
    /**
     * Gates every download entry: when false, onCreateContextMenu skips the download items and
     * onPrepareOptionsMenu hides download, cancel and delete. Being static, its value is shared by
     * every instance of this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means the index has not been looked up yet. onCreate resolves it through
     * AppUtils.getActivityIndex, and showTrack uses it to build the analytics category name.
     */
    int podcastId = -1;
    /**
     * True only between a successful onServiceConnected (with a non-null service) and
     * onServiceDisconnected or onStop. bindAudio and onStart test it to decide whether a new
     * bindService call is needed.
     */
    private boolean audioBound;
    /**
     * Set before bindService is called so that onStart does not bind a second time while a
     * connection is still pending. onStop clears it only inside the branch that runs when the
     * connection had completed.
     */
    private boolean audioBindRequested;
    /**
     * Phase flag for the blinker runnable. It flips after each tick, so the time text alternates
     * between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Plays the same role for the cache service connection that audioBindRequested plays for the
     * audio connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. Otherwise it
     * removes that item from the menu.
     */
    private boolean showShare = true;
    /**
     * Container around the play and pause buttons. updatePlayButtons switches its click listener
     * between pause and play so that tapping anywhere on it matches the visible button.
     */
    private View controlsView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * This item and the three after it are captured in onCreateOptionsMenu and stay null until the
     * menu exists. Every visibility method checks them for null before use.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem gotoCurrentItem;
    /**
     * Both service references are null whenever the matching connection is down, and onStop nulls
     * them too. Every method that touches them tests for null first.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Toggles the visibility of the current time text on each tick.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // When currentTimeText is null the runnable returns without flipping blinkVisible,
                // so the phase stays where it was until the view exists.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private int toolbarColor;
    /**
     * Starts as STREAM and is replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
     * The play button and context item 15 pass it to startPlayback, while context item 14 always
     * forces STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView statusText;
    private TextView totalTimeText;
    /**
     * -1 means no track is shown. showTrack sets it only after the playlist returns an item for
     * the index; onCreate can also restore it from the "Track" key of the saved state.
     */
    private int trackIndex = -1;
    /**
     * Bound to the thread that builds the activity. The cache receiver uses it to post the delayed
     * status refresh that runs after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Initial tint for the control icons and texts. applyToolbarColor replaces it with the swatch
     * text colour, or with the theme's toolbar text colour when it is called with -1.
     */
    private int tintColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Reconciles the playlist the audio service holds with this screen's playlist once the bind
     * completes. A playlist the service is actively using is left alone, and one that is idle is
     * replaced by this screen's. When this screen has no playlist yet, it adopts the service's
     * playlist if that playlist belongs to this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // When the reference yields null, the method returns before audioBound is set, so the
            // screen behaves as if it were still unbound.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // The seek bar is refreshed first, using the service's current playlist. A mismatch
            // with this screen's playlist simply shows the saved progress for the shown item.
            updateSeekBar();
            if (playlist != null) {
                // Check to make sure the service is playing with the same playlist
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // Taking the service's own instance means current index and player state are
                    // read from the same object the service updates, not from a separate copy held
                    // by this screen.
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // Same, use the one in the service.
                        playlist = existingPlaylist;
                    }
                    else{
                        // Looks like we navigated to a new file while another was playing, so we need to reset.
                        // If there are other signs of activity, we don't do anything.
                        PlayerState state = existingPlaylist.playerState;
                        if (state == PlayerState.Preparing || state == PlayerState.Playing || state == PlayerState.Paused) {
                            // Other signs of activity. Leave it alone.
                        }
                        else {
                            // Nothing going on here, reset.
                            audioService.setPlaylist(playlist);
                            // Player type 2 marks the service as driven by this kind of episode
                            // screen. The same value is sent as the PLAYER_TYPE extra in
                            // startPlayback and onStart, and it is checked by the restore branch
                            // below and by AudioServiceReceiver.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // The audio service is off doing nothing, reset it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt because the go-to-current-track item depends on
                // audioService, which was null until now.
                Podcast21687_Episode.this.supportInvalidateOptionsMenu();

                // When the service is paused exactly on the shown track, the blinker is stopped so
                // the time text no longer flashes.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == PlayerState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameTrack(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // No playlist yet; restore the service's playlist if it belongs to this activity.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() > 0) {
                    // Only a playlist started by this player type is adopted. The owner also has
                    // to match, either by the class name its id starts with or by its name
                    // appearing in this class name. Otherwise the screen stays without a playlist.
                    if (audioService.getPlayerType() == 2) {
                        // Same activity/fragment we're currently on. Restore the state.
                        String cn = Podcast21687_Episode.this.getClass().getName();
                        // An example of the match: with this class name cn, an id of cn plus "/"
                        // plus anything matches, and so does a playlist name that occurs anywhere
                        // inside cn, such as its simple class name.
                        if ((existingPlaylist.id != null && existingPlaylist.id.startsWith(cn + "/")) || cn.contains(existingPlaylist.name)) {
                            playlist = existingPlaylist;
                            // The screen jumps to the service's current index, which sets
                            // trackIndex and refreshes the whole display.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // audioBindRequested is left as it was, so onStart will not bind again until onStop
            // has run.
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * On connect, it loads the shared cache file, selects this screen's own cache file, and then
     * refreshes status, seek position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound becomes true even when the reference yields null. In that case the null
            // check below skips all the work.
            cacheBound = true;
            if (cacheService != null) {
                // The merge comes before setCurrent, and onStart repeats the same pair when the
                // connection already exists.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast21687_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // Stays false unless the audio service is on this very track. In that case
                        // the live position set by updateSeekBar wins over the saved progress.
                        boolean fromCache = false;
                        if (audioService != null) {
                            // Check to see if the audio service is playing the current file, because
                            // if it is, we don't want to change the state.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                fromCache = true;
                            }
                        }
                        if (!fromCache) {
                            // Saved progress is applied only when the service is not already
                            // playing this track.
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuVisibility();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Polls the audio service once a second. While the service is on the shown track it mirrors
     * the position into the seek bar and time text; a position of 0 or less shows "0:00". It
     * reposts itself only while the service is playing, so a pause ends the loop and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean fromCache = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (audioService.currentTrackIndex == trackIndex)
                        {
                            fromCache = true;
                        }
                    }
                    // When the service is on another track, the bar is left untouched, but polling
                    // continues as long as something is playing.
                    if (fromCache) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Make sure the service wasn't paused while we were waiting for the progress
                    if (audioService.isPlaying()) {
                        // Each run posts at most one follow-up, but every updateSeekBar call
                        // during playback posts another chain.
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }
            }
        }
    };

    /**
     * Falls back to defaultState when the cache is unbound or reports NONE. For example, with the
     * cache reporting DOWNLOADED the result is DOWNLOADED; with no cache service and a default of
     * PLAYING the result is PLAYING.
     */
    private CacheState resolveCacheState(String filename, CacheState defaultState) {
        CacheState result = CacheState.NONE;
        if (cacheService != null) {
            result = cacheService.getStatus(filename);
        }
        if (result == CacheState.NONE) {
            result = defaultState;
        }
        return result;
    }

    /**
     * The seek bar is looked up lazily. onStop nulls the field, so the lookup happens again after
     * a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        return seekBar;
    }

    /**
     * A colour of -1 means no colour was supplied, so the text colour of the theme's toolbar_theme
     * attribute is used instead. If that attribute is absent (resource id 0), the previous
     * tintColor is kept. The tint goes to the play and pause icons through SRC_IN and to the five
     * header and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Check theme for toolbar theme
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    private void bindAudio(final Intent playIntent) {
        // startService runs every time, so the PLAY command in the intent reaches the service even
        // when a binding already exists.
        startService(playIntent);
        // Once bound, onServiceConnected will not fire again, so the seek bar is refreshed
        // directly instead.
        if (!audioBound) {
            // Bind connection to service.
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adding the same id twice would show the entry twice. The lookup keeps one entry per id even
     * if an earlier step already added it.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuId, final int stringResId) {
        // Only add the item if the menu doesn't contain it already.
        MenuItem item = menu.findItem(menuId);
        if (item == null){
            menu.add(Menu.NONE, menuId, Menu.NONE, stringResId);
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     * isCurrentTrackPlaying additionally requires the service's index to equal trackIndex.
     */
    private boolean hasActiveTrack() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the cache is unbound. Otherwise it is true for any state outside QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean isCacheIdle(final String filename) {
        if (cacheService == null) {
            return false;
        }
        final CacheState cacheState = cacheService.getStatus(filename);
        return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    /**
     * True only while a download is waiting or in progress. It decides whether the cancel item is
     * offered.
     */
    private boolean isCacheQueued(String filename) {
        if (cacheService == null) {
            return false;
        }
        final CacheState cacheState = cacheService.getStatus(filename);
        return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }

    private boolean isCurrentFile(String filename) {
        // An empty name never matches. This matters because getCurrentFile returns "" when no
        // track is shown.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private boolean isCurrentTrackPlaying() {
        // Despite its name, it ignores player state: a service paused or stopped on the shown
        // track also returns true.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can pass it straight to the cache service.
     */
    private String getCurrentFile() {
        String sResult = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                sResult = audioItem.uri;
            }
        }
        return sResult;
    }

    /**
     * Reads the bar in the seek bar's own units. showTrack scales those to durationSeconds * 1000,
     * and startPlayback sends the value as the SEEK_TO extra.
     */
    private int getSeekPosition() {
        int nResult = 0;
        if (getSeekBar() != null) {
            nResult = seekBar.getProgress();
        }
        return nResult;
    }

    /**
     * Acts only when the service is on the shown track. It marks the file PAUSED in the cache and
     * sends the PAUSE action. Buttons and status text change later, when the STATE_CHANGED
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null){
            boolean toPause = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    toPause = true;
                }
            }
            if (toPause) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(playIntent);
            }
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
     * The time text is reset to "0:00" even when no seek bar is found.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A saved position of 0 or less, or a missing seek bar, leaves the display as it was.
     */
    private void restoreSavedProgress(final String filename) {
        if (cacheService != null) {
            int position = cacheService.getProgress(filename);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(string);
        }
    }

    private void setStatusMessage(String string) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(string);
        }
    }

    /**
     * STOPPED and READY produce an empty status. Every other state shows its own label; for
     * example PAUSED shows the paused label and ERROR shows the error label.
     */
    private void setStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            CharSequence statusString = "";
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                statusString = status.getLabel(this);
            }
            statusText.setText(statusString);
        }
    }

    private void setTotalTime(String string) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(string);
        }
    }

    /**
     * An index the playlist has no item for leaves trackIndex and the whole screen unchanged.
     * Otherwise it fills the header, restores progress and duration, refreshes the menus, and
     * mirrors the audio service's state onto the controls.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                trackIndex = track;
                String sTitle = audioItem.title;
                String sDescription = audioItem.description;
                String sDate = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.pubDate);
                    Date nowDate = new Date();
                    if (parsedDate != null) {
                        // With minute resolution and abbreviated units, a date from 90 minutes ago
                        // renders as a short relative span in hours. A pubDate that DateParser
                        // cannot read is shown as the raw string.
                        CharSequence relTime = android.text.format.DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
                        sDate = relTime.toString();
                    }
                    else {
                        sDate = audioItem.pubDate;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(sTitle);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based, so index 0 in a five-item playlist passes 1 and 5
                    // to the x_of_y format.
                    String displayText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(displayText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView tvDate = (TextView) findViewById(R.id.date_text);
                if (sDate != null && sDate.length() > 0) {
                    if (tvDate != null) {
                        tvDate.setText(sDate);
                        tvDate.setVisibility(View.VISIBLE);
                    }
                } else if (tvDate != null) {
                    tvDate.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(sDescription == null ? getString(R.string.no_description) : sDescription);
                }
                TextView tvArtistHeading = (TextView) findViewById(R.id.artist_heading);
                View vwArtistLine = findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) findViewById(R.id.artist_text);
                String sAuthor = "";
                if (sAuthor.length() > 0){
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (vwArtistLine != null) {
                        vwArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(sAuthor);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else    {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.GONE);
                    }
                    if (vwArtistLine != null) {
                        vwArtistLine.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }

                // The status reflects the cache state first. The download bar is hidden unless
                // this file is currently downloading.
                updateCacheStatus(audioItem.uri);
                CacheState cacheState = resolveCacheState(audioItem.uri, CacheState.NONE);
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSavedProgress(audioItem.uri);
                // Duration is set only when it is known. For example, 90 seconds shows as total
                // time and sets the bar maximum to 90000, matching the units of saved progress.
                if (audioItem.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                    }
                }
                updateGotoCurrentMenu();
                updateMenuVisibility();
                // The branches below mirror the STATE_CHANGED handling in AudioServiceReceiver, so
                // opening a track shows the same state a broadcast would.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());

                    // Make sure it remains in the same state.
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        CacheState cacheResult = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                        setStatusText(cacheResult);
                    } else if (state == PlayerState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheState cacheResult = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                        setStatusText(cacheResult);
                    } else if (state == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable()) {
                                    if (cacheService == null || !cacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The category wraps the activity name resolved from podcastId, giving "Podcast ("
                // + name + ")".
                String analyticsCategory = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
                Analytics.trackEventWithCategory(analyticsCategory, "Show Track", sTitle);
            }
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly, and live streams
     * do nothing here. A downloadable item plays from the cache when cached, otherwise streams in
     * STREAM mode or starts a download in any other mode. An item that is neither local nor an
     * asset nor downloadable nor live also does nothing.
     */
    private void startPlayback(PlaybackMode playbackMode) {
        // First make sure we have a valid playlist and track index
        final boolean hasTrack = playlist != null && playlist.isValidIndex(trackIndex);
        if (!hasTrack){
            return;
        }
        // The playlist, player type and autoplay are handed to the service before the PLAY intent
        // is sent, so the service's track index refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                // The starting position is also stored as cache progress, so the same position
                // survives if playback is interrupted before the service reports.
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setProgress(audioItem.uri, seekTo);
                }
                setStatusText(CacheState.PLAYING);

                bindAudio(playIntent);
                return;
            }
            if (!audioItem.isLiveStream()) {
                if (audioItem.isDownloadable()) {
                    if (cacheService == null) {
                        // Downloadable items need the cache service to decide between cached and
                        // streamed playback, so without it the user only sees an error toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (cacheService.isCached(audioItem.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(audioItem.uri, seekTo);
                        // The status shows PLAYING for cached playback, unless the service is
                        // already streaming this same file, in which case it shows STREAMING.
                        CacheState defaultState = CacheState.PLAYING;
                        boolean streamingPlayback = false;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                streamingPlayback = audioService.isStreaming();
                            }
                        }
                        if (streamingPlayback) {
                            defaultState = CacheState.STREAMING;
                        }
                        setStatusText(defaultState);

                        bindAudio(playIntent);
                        return;
                    }
                    if (playbackMode == PlaybackMode.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                        // Set the cache state being streamed.
                        cacheService.setProgress(audioItem.uri, seekTo);
                        // The reverse default applies here: STREAMING, unless the service is
                        // already playing this file from its cached copy.
                        CacheState defaultState = CacheState.STREAMING;
                        boolean cachedPlayback = false;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                cachedPlayback = audioService.isPlayingCachedFile();
                            }
                        }
                        if (cachedPlayback) {
                            defaultState = CacheState.PLAYING;
                        }
                        setStatusText(defaultState);
                        bindAudio(playIntent);
                    } else {
                        // In download mode a new download starts only when the cache is idle for
                        // this file. A file that is queued, downloading, downloaded or playing
                        // leaves the method with no action.
                        if (isCacheIdle(audioItem.uri)) {
                            final String from = audioItem.uri;
                            if (from != null && from.length() > 0){
                                final boolean bExternalAvailable = NetworkState.isStorageAvailable();
                                if (bExternalAvailable) {
                                    // The current seek position is saved before the download
                                    // starts, so autoplay can resume from it once the file
                                    // arrives.
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    // The true argument matches the AUTOPLAY extra that the intent
                                    // fallback in onContextItemSelected sends, and the pending
                                    // intent reopens this playlist at trackIndex. A false return
                                    // from download is reported as an error toast.
                                    if (!cacheService.download(from, false, true, Podcast21687.createPlayPendingIntent(this,
                                            playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts only when the time text has already been looked up. The text is made visible
     * immediately so the first tick starts from a shown state.
     */
    private void startBlinking() {
        if (blinker != null){
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21687_activity_title);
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds. When the cache service is unbound,
     * download (11 and 12) and delete (19) fall back to explicit AudioCacheService intents
     * carrying the same data, while cancel (13) then does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent downloadIntent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean fromNotification = true;
                        // Each download-and-play request uses a fresh request code so its
                        // PendingIntent stays separate from earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent newIntent = Podcast21687.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, fromNotification, newIntent);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", fromNotification);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", newIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21687");
                    }
                    return true;
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Stream forces STREAM mode whatever the preference says; item 15 uses the
                // preferred playMode instead.
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21687");
                return true;
            case 15:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21687");
                return true;
            case 16:
                // Pause and stop apply only to this screen's playlist, so they never interrupt
                // audio started from another list.
                if (isCurrentTrackPlaying()){
                    pausePlayback();
                }
                return true;
            case 17:
                if (hasActiveTrack()) {
                    Intent stopIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                if (hasActiveTrack()) {
                    // Rewind resets the service position and the stored progress of the service's
                    // current item. The seek bar resets only when that item is the one shown.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the episode controls into the stub and wires play, pause and their container both
     * for taps and for the long-press context menu. It then resolves podcastId, loads the banner
     * and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21687_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            audioControls.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            View inflatedView = audioControls.inflate();
            if (inflatedView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering the buttons for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            registerForContextMenu(this.controlsView);
        }
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast21687");
        }
        // The saved index is restored here. The track is shown only once a playlist is present,
        // which onStart fetches from the playlist manager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1)
            {
                Intent intent = getIntent();
                if (intent != null) {
                    int testTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast21687_PlaylistManager.getCurrentPlaylist();
                    showTrack(testTrackIndex);
                }
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the tint come from the theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu, and only when both cache service and playlist are present;
     * otherwise just the header title is set. It has three branches: a downloadable item not yet
     * cached gets download, cancel, stream, pause and stop entries by state; with no audio service
     * only play is offered; otherwise play, pause and stop follow the player. Rewind and delete
     * are added after the branches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(getCurrentFile())){
                // Items have to be streamable/downloadable to be shown
                if (downloadEnabled) {
                    if (isCacheIdle(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isCacheQueued(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Any of STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED counts as already
                // streaming, and the stream entry is then left out.
                boolean isStreaming = false;
                if (cacheService != null) {
                    CacheState state = cacheService.getStatus(getCurrentFile());
                    if (state == CacheState.STREAMING) {
                        isStreaming = true;
                    }
                    if (state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED) {
                        isStreaming = true;
                    }
                    if (state == CacheState.PLAYING || state == CacheState.PAUSED) {
                        isStreaming = true;
                    }
                }
                if (!isStreaming) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackPlaying()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else if (audioService == null) {
                // With audioService null, isCurrentTrackPlaying is false, so the condition is true
                // without reaching isPlaying and play is always added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() ) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackPlaying() ) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null) {
                // Rewind is offered only when the bar is past zero.
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            if (cacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the menu and keeps references to the items whose visibility onPrepareOptionsMenu
     * and updateMenuVisibility change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The new intent replaces the stored one so later onStart calls read its TRACK_INDEX. The
     * playlist is replaced only when the manager has one, and an index of -1 leaves the shown
     * track as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast21687_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int testTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (testTrackIndex != -1) {
                showTrack(testTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // These three entries mirror context items 12, 13 and 19, including the fallback
            // intents used when the cache service is unbound.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts. For example,
            // title "Ep 5" with artist "A", no album and a parsable date gives "Ep 5 (A, <short
            // date>) " followed by the uri. Without a playlist the activity title is shared
            // instead.
            case R.id.share:
                {
                    String shareMessage = "";
                    String title = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareMessage = audioItem.title;
                            boolean hasAuthor = false;
                            boolean hasAlbum = false;
                            boolean hasDate = false;
                            String artist = audioItem.artist;
                            if (artist != null && artist.length() > 0) {
                                hasAuthor = true;
                            }
                            String album = audioItem.album;
                            if (album != null && album.length() > 0) {
                                hasAlbum = true;
                            }
                            String date = audioItem.pubDate;
                            if (date != null && date.length() > 0) {
                                hasDate = true;
                            }
                            if (hasAuthor || hasAlbum || hasDate) {
                                shareMessage += " (";
                                if (hasAuthor) {
                                    shareMessage += artist;
                                    if (hasAlbum) {
                                        shareMessage += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            // The date is formatted as an abbreviated calendar
                                            // date here, unlike the relative span showTrack
                                            // displays.
                                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                            shareMessage = shareMessage + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
                                        }
                                    }
                                }
                                else if (hasAlbum) {
                                    shareMessage += album;
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                            shareMessage = shareMessage + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
                                        }
                                    }
                                }
                                else if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        shareMessage = shareMessage + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
                                    }
                                }
                                shareMessage += ")";
                            }
                            shareMessage += " ";
                            shareMessage += audioItem.uri;
                        }
                        title = shareMessage;
                    }

                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The chosen text is wrapped in the listening_to string and sent as a
                    // plain-text ACTION_SEND.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                    startActivity(intent);
                }
                return true;
            case R.id.goto_current_track:
                {
                    String errorMessage = "";
                    int gotoTrack = -1;
                    if (playlist != null) {
                        // Jumps to the playlist's current index. -1 means nothing is current, and
                        // the user gets a toast instead.
                        gotoTrack = playlist.getCurrentIndex();
                        if (gotoTrack != -1) {
                            showTrack(gotoTrack);
                            return true;
                        } else {
                            errorMessage = getString(R.string.no_current_track);
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                    }
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (hasActiveTrack()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (hasActiveTrack()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The go-to item is visible only when the service holds this playlist and its current index is
     * set and differs from the shown track. Download is shown for downloadable, uncached, idle
     * files. Cancel is shown while queued or downloading. Delete is shown for downloadable files
     * already cached.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // For example, with the service on track 2 and track 4 shown, the item is visible;
                // with track 2 shown, it is hidden.
                boolean visible = hasPlaylist && currentTrack != -1 && currentTrack != trackIndex;
                gotoCurrentItem.setVisible(visible);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadAllowed = audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(filename);
            if (downloadItem != null) {
                final boolean downloadVisible = downloadAllowed && isCacheIdle(filename);
                downloadItem.setVisible(downloadVisible);
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = downloadAllowed && isCacheQueued(filename);
                cancelDownloadItem.setVisible(cancelDownloadVisible);
            }
            if (deleteItem != null){
                boolean deleteVisible = audioItem != null && audioItem.isDownloadable() && cacheService.isCached(filename);
                deleteItem.setVisible(deleteVisible);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track" so onCreate can restore it; -1 is saved when no track is shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if needed and shows the remembered or intent-supplied track. It reads the
     * play-mode preference, binds both services when not bound or pending, registers the receivers
     * and refreshes the seek bar. The audio service is only bound here; bindAudio starts it when
     * playback begins.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast21687_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int testTrackIndex = -1;
            // A track already shown keeps priority over the intent's TRACK_INDEX, so returning to
            // the screen does not jump back to the launch track.
            if (trackIndex != -1) {
                testTrackIndex = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    testTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (testTrackIndex != -1) {
                showTrack(testTrackIndex);
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

            // Bind connection to service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheConnection, flags);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast21687_cache.dat");
            }
        }

        // Bind to the local broadcast receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null){
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save request runs before unbinding, so it receives the live cache service, or null
        // if it was never bound.
        AudioCacheService.requestSave(this, cacheService);
        if (audioBound) {
            // Unbind from service
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister local broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A colour of -1 leaves the control and header backgrounds as they are. The text colour goes
     * to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            CacheState cacheState = cacheService.getStatus(filename);
            setStatusText(cacheState);
        }
    }

    /**
     * Shows go-to-current only when the service is on this playlist, a track is shown, and the
     * playlist's current index differs from it. The menu is rebuilt only when visibility actually
     * changes.
     */
    private void updateGotoCurrentMenu() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean isTrackVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (hasActiveTrack()) {
                    boolean isCurrentTrack = false;
                    if (playlist != null) {
                        isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
                    }
                    if (!isCurrentTrack) {
                        isTrackVisible = true;
                    }
                }
            }
            // "Go to current track" is only visible if there is a current track and
            // it does not equal the current track.
            if (isVisible != isTrackVisible) {
                gotoCurrentItem.setVisible(isTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu only if something
     * changed. Here cancel requires DOWNLOADING alone, and delete requires only a cached file.
     * With the cache unbound or no playlist, all three are hidden.
     */
    private void updateMenuVisibility() {
        boolean doInvalidate = false;
        String filename = getCurrentFile();
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadAllowed = audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(filename);
            if (downloadItem != null) {
                boolean downloadVisible = downloadAllowed && isCacheIdle(filename);
                if (downloadItem.isVisible() != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    doInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = downloadAllowed && cacheService.getStatus(filename) == CacheState.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != cancelDownloadVisible) {
                    cancelDownloadItem.setVisible(cancelDownloadVisible);
                    doInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = cacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    doInvalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                doInvalidate = true;
            }
        }
        if (doInvalidate){
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exactly one of play and pause is visible at a time, and the container's tap action follows
     * whichever is shown.
     */
    private void updatePlayButtons(final boolean isPlaying) {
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
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the seek bar up afresh. When the service has a track and is on the shown one,
     * the bar takes the service's duration and live position; otherwise it shows the saved cache
     * progress, or 0. It then reattaches the drag listener and sets the buttons. Nothing happens
     * while the audio service is unbound.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null && audioService != null) {
            boolean fromCache = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    fromCache = true;
                }
            }
            if (audioService.hasTrack() && fromCache) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less shows "0:00" as the total. For example, 125000 is
                // formatted by TimeFormatter.formatTime for the total text.
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Live polling starts only while playing. A paused track shows a static position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // 1 second
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int position = cacheService.getProgress(audioItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act. Seeking reaches the service only when it is on the shown track,
            // but the progress is always saved to the cache, so a later play starts from the
            // dragged position through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean fromCache = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                fromCache = true;
                            }
                        }
                        if (fromCache) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // A service playing some other track must not show the pause button on this screen.
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                if (!isCurrentTrackPlaying()) {
                    isPlaying = false;
                }
            }
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Reacts to cache events for the shown file only, comparing each event's file extra with
     * getCurrentFile. It updates status text, the download bar and menu visibility.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context serviceContext, final Intent eventIntent) {
            String action = eventIntent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                // Sent by the service after it loads a cache file.
                String filename = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this screen's own file trigger a menu
                    // refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast21687_cache.dat")) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                boolean fromFile = false;
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        fromFile = true;
                    }
                }

                if (fromFile) {
                    hideDownloadProgress();
                    updateMenuVisibility();
                    setStatusText(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        // Store the downloaded state, with the playback position if there is one.
                        int position = -1;
                        // The position stays at -1 unless the audio service is on this track, so
                        // only the state is written.
                        if (isCurrentTrackPlaying()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgress(from, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(from, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        // The "deleted" message stays for 4500 ms. Then the runnable replaces it
                        // with the player's state, or with the cache state when nothing is playing
                        // or paused.
                        setStatusMessage(serviceContext.getString(R.string.status_deleted));
                        if (handler != null) {
                            Runnable updateStatusText = new Runnable() {
                                public void run() {
                                    // Update the state. If the player is currently
                                    // playing or paused, show that instead.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (cacheService != null){
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }

                                    // Regardless of this, update the menu visibility.
                                    updateMenuVisibility();
                                }
                            };
                            handler.postDelayed(updateStatusText, 4500);
                        }
                        Toast.makeText(Podcast21687_Episode.this, serviceContext.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String message = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(serviceContext.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusString = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra has to be the exact name of a CacheState constant,
                            // as valueOf requires.
                            CacheState status = CacheState.valueOf(statusString);
                            setStatusText(status);
                            updateMenuVisibility();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts onto this screen: player state, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // A state change applies only if it comes from player type 2 with an item, the
                // playlist's current index is the shown track, and that item is the same track.
                // Any other state change resets the controls to idle.
                if (player == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra has to name a PlayerState constant, because valueOf rejects
                    // anything else.
                    PlayerState ps = PlayerState.valueOf(state);
                    updatePlayButtons(ps == PlayerState.Playing);
                    if (ps == PlayerState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        CacheState cacheResult = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                        setStatusText(cacheResult);
                    } else if (ps == PlayerState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (ps == PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheState cacheResult = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                        setStatusText(cacheResult);
                    } else if (ps == PlayerState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable()) {
                                    if (cacheService == null || !cacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    if (PlayerState.valueOf(state) == PlayerState.Playing) {
                        // Only update the "go to current track" when the song starts playing.
                        updateGotoCurrentMenu();
                    }
                } else {
                    // This player isn't playing this track now.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Position updates for other files are ignored. A matching one moves the bar and
                // the time text and also stores the position as cache progress.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, which is why the comparison names the outer
                // instance explicitly.
                int trackIndex = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when the service is playing
                // this screen's playlist.
                if (trackIndex != Podcast21687_Episode.this.trackIndex && hasActiveTrack()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error state is shown only while the audio service is bound.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    private class PauseClickListener implements View.OnClickListener {

        private PauseClickListener() {
        }

        public void onClick(View v) {
            pausePlayback();
        }
    }

    private class PlayClickListener implements View.OnClickListener {

        private PlayClickListener() {
        }

        public void onClick(View v) {
            // Plays in the preferred mode and records a play event for analytics.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast21687");
        }
    }

    /**
     * Tracks the byte-level downloader for the shown file. It turns progress into a status message
     * and a progress bar, and clears the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context serviceContext, final Intent eventIntent) {
            String action = eventIntent.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        long progress = eventIntent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                        long readLength = eventIntent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                        String statusMessage;
                        // A known total shows "x of y" and a determinate bar. With a total of 0 or
                        // less, only the bytes received so far are shown as text.
                        if (readLength > 0) {
                            statusMessage = TimeFormatter.formatProgress(serviceContext, progress, readLength, serviceContext.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(statusMessage);
                            // Both values go through the same conversion, so the bar's maximum and
                            // progress share one scale.
                            int progressInK = TimeFormatter.toProgressValue(progress);
                            int readLengthInK = TimeFormatter.toProgressValue(readLength);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(readLengthInK);
                                downloadProgress.setProgress(progressInK);
                                // The bar is hidden as soon as progress reaches the total. For
                                // example, equal converted values of progress and total make it
                                // GONE.
                                downloadProgress.setVisibility(progressInK < readLengthInK ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            statusMessage = TimeFormatter.formatSize(serviceContext, progress, serviceContext.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(statusMessage);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String message = eventIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A non-empty error message from the service is shown verbatim inside
                            // error_message. Otherwise the generic ERROR label is used.
                            setStatusMessage(serviceContext.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            }
        }
    }
}
