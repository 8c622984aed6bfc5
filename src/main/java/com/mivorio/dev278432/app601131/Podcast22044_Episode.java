/*
 * Shows one podcast episode from the current playlist: its title, its place in the playlist, a
 * relative date, the description, a seek bar and play/pause controls, plus options and context
 * menus to download, cancel, delete, stream, rewind, stop and share. In onStart it binds two
 * services, the audio player and the audio cache, and it unbinds them in onStop; many methods
 * check the service fields for null because either binding may not have connected yet. Playback
 * commands mostly go out as Intents started on AudioService. Cache actions call the bound cache
 * service directly, or fall back to an Intent when it is not bound. Three local broadcast
 * receivers, registered in onStart, feed player state, download progress and cache changes back
 * into the status text, the seek bar and menu visibility, with trackIndex choosing the episode
 * that all of them compare against.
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
 * Holds the shown episode index, the two service references with their bound and pending flags,
 * the receivers, and cached view and menu references. Views are looked up lazily on first use;
 * statusText and seekBar are cleared in onStop so they are looked up again after a restart.
 */
public class Podcast22044_Episode extends MivorioActivity {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getActivityIndex, and loadTrack
     * turns it back into a name for the analytics category.
     */
    int podcastId = -1;
    /**
     * -1 means no episode is loaded. Only loadTrack changes it, and only when the playlist has an
     * item at the new index; onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely instead of hiding it.
     */
    private boolean shareEnabled = true;

    private Playlist playlist;
    /**
     * Mode used by the play button and the context menu's play item; onStart overwrites it on
     * every start from PodcastPreferences.getDefaultPlayMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Null until the matching ServiceConnection reports a connection, and null again after onStop
     * or a disconnect, so every use has to be guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The pending flags are set as soon as bindService is requested, so a second onStart before
     * the callback does not bind twice; onStop clears both flags together after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioBindPending;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;

    /**
     * Static, so it applies to every instance; when false, the download, cancel and delete menu
     * items stay hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22044_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * View references filled lazily by their getters or setters, since the controls come from a
     * ViewStub that onCreate inflates.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Captured in onCreateOptionsMenu, so they stay null until the menu is built;
     * updateGoToTrackItem and updateCacheMenuItems skip any that are still null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Background color from the last toolbar swatch, applied to the controls and header layouts.
     */
    private int toolbarColor;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Used to restore the status line after the "deleted" message has shown for 4500 ms.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for icons and texts until applyToolbarColor replaces it from the theme or the
     * swatch.
     */
    private int filterColor = 0xdfffffff;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first; setContentView and the toolbar are set up there before
        // the views below are looked up.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers, and again in onStop to unregister
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22044_activity_title);

        // Fills the music_controls stub with the episode_controls layout; the stub is hidden if
        // inflation returns nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only after the stub is inflated, since the buttons live in the inflated
        // layout. Each control is also registered for a context menu, so a long press opens the
        // playback menu built in onCreateContextMenu.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once; a value other than -1 is kept.
        if(podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22044");
        }

        // Restores the saved episode index; onStart loads that index once the playlist has been
        // read.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With no saved index, the TRACK_INDEX extra of the launching Intent picks the episode.
        if(playlist != null &&
                trackIndex == -1) {
            final Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22044_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        // Finishes before the base handling, so going back always closes this screen.
        finish();
        super.onBackPressed();
    }

    // -1 takes the color from the toolbar theme
    private void applyToolbarColor(int color) {
        // If the theme has no toolbar_theme attribute (resource id 0), filterColor keeps its
        // previous value and that value is applied again.
        if(color == -1) {
            final int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
                filterColor = color;
            }
        } else {
            filterColor = color;
        }
        // SRC_IN replaces the icon colors with filterColor while keeping their shapes. Views are
        // looked up by id each time rather than through the cached fields, so this also works
        // before those fields are filled.
        ImageView playImage = findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(filterColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(filterColor);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(filterColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(filterColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(filterColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // -1 means the swatch has no background color, so the layouts keep theirs; the text color
        // is passed on, where -1 again means the theme color.
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if(headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base class that this screen does not set a custom window color.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the index is saved; the playlist itself is read again from
        // Podcast22044_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four item references are kept so menu visibility can later change without rebuilding
        // the menu.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is always shown as a toolbar action with its own icon.
        if(shareEnabled) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        String urlString;
        switch (item.getItemId()) {
            // Deletes through the bound cache service if there is one; otherwise it starts the
            // service with a DELETE Intent carrying FROM_URI, so the delete still happens before
            // binding completes.
            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            // Cancelling needs the bound service; without it, the item is consumed and nothing
            // happens.
            case R.id.cancel_download:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Same pattern as delete; AUTOPLAY false means the file is only cached and not played
            // when the download ends.
            case R.id.download:
                if(cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Jumps to the playlist's current index. A toast explains when there is no playlist or
            // no current track (index -1).
            case R.id.goto_current_track:
                int messageId;
                if(playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if(index != -1) {
                        loadTrack(index);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            // Stops only when the service holds this playlist, so playback started from another
            // playlist is left running.
            case R.id.stop:
                if(isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the service to 0 and records 0 for the playlist's current item, which may
            // differ from the shown one. The seek bar resets only when the shown episode is the
            // one playing.
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(cacheService != null) {
                        if( playlist != null ) {
                            final AudioItem audioItem = playlist.getCurrentItem();
                            if( audioItem != null ) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if(getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Starts as the screen title; with a playlist, it is replaced by the built line.
                String path = "";
                String subject = getTitle().toString();
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        String songName = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateString = audioItem.pubDate;
                        boolean useArtist = false;
                        boolean useAlbum = false;
                        boolean useDate = false;
                        if(artist != null && artist.length() > 0) {
                            useArtist = true;
                        }
                        if(album != null && album.length() > 0) {
                            useAlbum = true;
                        }
                        if(dateString != null && dateString.length() > 0) {
                            useDate = true;
                        }

                        // Builds "title (artist, album, date) uri", leaving out parts that are
                        // empty. For example, a title "Ep 5" with artist "Ann", no album and a
                        // parseable date gives "Ep 5 (Ann, <short date>) <uri>"; a date that
                        // DateParser cannot parse is dropped.
                        if (useArtist || useAlbum || useDate) {
                            songName += " (";
                            if (useArtist) {
                                songName += artist;
                                if (useAlbum) {
                                    songName += ", " + album;
                                }
                                if (useDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        songName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (useAlbum) {
                                songName += album;
                                if (useDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        songName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (useDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    songName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            songName += ")";
                        }
                        songName += " ";
                        songName += audioItem.uri;

                        path = songName;
                    }
                    subject = path;
                }
                // The text is placed into the listening_to string resource and sent as plain text
                // through ACTION_SEND.
                urlString = subject;
                intent=new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, urlString));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                // Any other item, such as home, goes to the base class.
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(goToCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                // Go-to is visible only when the service holds this playlist, the playlist has a
                // current index, and that index is not the episode on screen.
                final boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Download shows for downloadable, uncached items that canDownload allows. Cancel shows
        // while queued or downloading, and delete shows once the item is cached.
        if(downloadEnabled && cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean canEnable = item != null && item.isDownloadable() && !cacheService.isCached(uri);
            if(downloadItem != null) {
                downloadItem.setVisible(canEnable && canDownload(uri));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canEnable && isQueuedOrDownloading(uri));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without both the cache service and a playlist, the menu has only its header.
        if(cacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            // Branch for downloadable episodes that are not cached yet: download entries, cancel,
            // stream, and pause/stop only if this episode is the one in the player.
            if(item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentUri())) {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if(audioService == null) {
                if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered once the seek bar has moved past 0.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if(cacheService.isCached(getCurrentUri())) {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PendingIntent pendingIntent;
        int requestCode;
        switch (item.getItemId()) {
            case 11 :
                // Download and play: the play PendingIntent gets a fresh request code from
                // RequestCodes.next so it does not replace an earlier pending intent. It goes to
                // the cache service with autoplay on, or in the AUTOPLAY_INTENT extra when the
                // service is not bound.
                if( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        requestCode = RequestCodes.next();
                        pendingIntent = Podcast22044.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if(cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22044");
                        return true;
                    }
                }
                return true;
            // Download only, with the same bound-or-Intent fallback as the options menu.
            case 12 :
                if(cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13 :
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14 :
                // Forces streaming regardless of the preferred mode; playEpisode still plays a
                // cached copy first if one exists.
                playEpisode(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22044");
                return true;
            case 15 :
                // Plays using the preferred mode read in onStart.
                playEpisode(playerType);

                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22044");
                return true;
            case 16 :
                // Pause only has an effect when the shown episode is the service's current track.
                if(isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17 :
                if(isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18 :
                // Same steps as the rewind option in onOptionsItemSelected.
                if( isPlaylistActive() ) {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if( getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19 :
                if(cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            default :
                return super.onContextItemSelected(item);
        }
    }

    private static void addContextItem(ContextMenu menu, final int itemId, int stringId) {
        // Skips ids already present, so adding the same id again leaves one entry.
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    private String getCurrentUri() {
        // Returns "" when there is no playlist or no item at trackIndex; isCurrentFile rejects
        // empty names, so "" never matches an incoming broadcast.
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void playEpisode(PlaybackMode type) {
        // Does nothing unless trackIndex is valid for the playlist. The bound service first gets
        // this playlist, player type 2 and autoplay. Then the item takes one of four routes: a
        // local or asset file plays directly; a cached download plays; STREAM mode plays from the
        // network; otherwise the file is downloaded and then played. A remote item that is not
        // downloadable matches no route.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Each play Intent carries TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO, and the same
                // position is stored in the cache first.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    // The seek bar's max is durationSeconds * 1000 (see loadTrack), so this
                    // position is in milliseconds; a bar at 90 seconds gives 90000.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isAsset() && item.isDownloadable()) {
                    // Downloadable items need the cache to check for a cached copy, so without it
                    // the user only sees an error toast.
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (cacheService.isCached(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);
                        // Shows STREAMING if the service is already streaming this same file,
                        // otherwise PLAYING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                        return;
                    }
                    if (type == PlaybackMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(item.uri, seekPosition);
                        // The reverse of the cached case: PLAYING if the service is already
                        // playing a cached copy of this file, otherwise STREAMING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                        return;
                    }
                    // Download first, the cache service starts playback when done
                    if (canDownload(item.uri)) {
                        String uri = item.uri;
                        // An empty uri cannot be downloaded, so nothing happens.
                        if (uri != null && uri.length() > 0) {
                            // Without available storage there is nowhere to cache the file, and a
                            // toast says so.
                            if (NetworkState.isStorageAvailable()) {
                                // Stores the current seek position against the uri before the
                                // download is queued.
                                cacheService.setProgress(item.uri, getSeekPosition());
                                // Autoplay and the play intent start playback when done. A false return from
                                // startDownload is reported only by the toast.
                                if (!cacheService.download(uri, false, true, Podcast22044.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void loadTrack(final int trackIndex) {
        // Does nothing when there is no playlist or no item at the given index, so trackIndex and
        // the views keep the previous episode.
        if( playlist != null ) {
            final AudioItem item = playlist.getItem(trackIndex);
            if( item != null ) {
                this.trackIndex = trackIndex;
                String subtitle = item.title;
                String description = item.description;
                final String artist = "";
                String dateString = item.pubDate;
                String date = "";
                // Dates are shown relative to now in minute steps with abbreviated units; a date
                // that DateParser cannot parse is shown as its raw string.
                if (dateString != null && dateString.length() > 0) {
                    Date dateObject = DateParser.parse(dateString);
                    Date currentDate = new Date();
                    if (dateObject != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = dateString;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(subtitle);
                }

                TextView trackText = findViewById(R.id.track_text);
                String tempString = null;
                // Shows 1-based position against playlist size; index 0 in a 12-item playlist
                // passes 1 and 12 to the x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    tempString = getString(R.string.x_of_y,
                            Integer.valueOf(this.trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if( trackText != null ) {
                        trackText.setText(tempString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if( trackText != null ) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if( dateText != null ) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if( dateText != null ) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description text; an empty one is
                    // shown as is.
                    if( description == null ) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeadingText = findViewById(R.id.artist_heading);
                View artistDividerView = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if( artistHeadingText != null ) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if( artistDividerView != null ) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if( artistText != null ) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( artistHeadingText != null ) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if( artistDividerView != null ) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status line first shows the cache state of this episode; the player-state
                // block below may then replace it.
                updateStatusFor(item.uri);

                String itemUri = item.uri;
                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                if(cacheService != null) {
                    state = cacheService.getStatus(itemUri);
                }
                // The progress bar stays only while this episode is downloading, since it belongs
                // to whichever file was downloading before.
                if(state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Moves the seek bar to the position saved in the cache for this uri, if that
                // position is above 0.
                restoreProgress(item.uri);

                // Duration in seconds becomes a seek bar max in milliseconds; 1800 seconds gives a
                // max of 1800000. With no known duration, the max and total label are left alone.
                if( item.durationSeconds > 0 ) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
                    if(getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                // Both updaters compare menu state to the new trackIndex and rebuild the menu only
                // if something changed.
                updateGoToTrackItem();
                updateCacheMenuItems();
                // Mirrors updatePlayerState, applied to the service's state at the moment the
                // episode is loaded.
                if( audioService != null ) {
                    setPlayPauseVisible(audioService.isPlaying());
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Playing) {
                        refreshPlayback();
                        stopBlink();
                        String fromUri = getCurrentUri();
                        CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                        if (cacheService != null) {
                            CacheItem.CacheState fileState = cacheService.getStatus(fromUri);
                            // A known cache state (for example DOWNLOADED) is shown instead of the
                            // plain PLAYING label; NONE keeps PLAYING.
                            if (fileState != CacheItem.CacheState.NONE) {
                                cacheState = fileState;
                            }
                        }
                        setStatusState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlink();
                        CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                        setStatusState(cacheState);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String fromUri = getCurrentUri();
                        CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
                        if (cacheService != null) {
                            CacheItem.CacheState fileState = cacheService.getStatus(fromUri);
                            if (fileState != CacheItem.CacheState.NONE) {
                                cacheState = fileState;
                            }
                        }
                        setStatusState(cacheState);
                    } else if( playerState == AudioService.PlayerState.Preparing ) {
                        stopBlink();
                        if( playlist != null ) {
                            final AudioItem currentItem = playlist.getItem(this.trackIndex);
                            if( currentItem != null ) {
                                if (currentItem.isDownloadable() && !(cacheService != null && cacheService.isCached(currentItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The category embeds the activity name found from podcastId, and the label is the
                // episode title.
                Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", subtitle);
            }
        }
    }

    private SeekBar getSeekBar() {
        // Looked up lazily because onStop clears the field.
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void resetSeekBar() {
        // Clears both the bar and its time label; the label is set even if the bar is missing.
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String totalTime) {
        // Lazy lookup; the total-time label is never cleared, so it is looked up at most once
        // while it is found.
        if(totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        // Lazy lookup, like the other time label.
        if(currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void restoreProgress(final String sourceUri) {
        // Does nothing until the cache is bound, and leaves the bar alone for a saved position of
        // 0 or less.
        if(cacheService != null) {
            int position = cacheService.getProgress(sourceUri);
            if (position > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private void updateStatusFor(final String sourceUri) {
        // No-op before the cache is bound; the cache connection callback calls it again for the
        // shown episode.
        if(cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(sourceUri);
            setStatusState(cacheState);
        }
    }

    private void setStatusState(CacheItem.CacheState cacheState) {
        if(statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if(statusText != null) {
            // STOPPED and READY show an empty status line; every other state shows its own label.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    private void setStatusMessage(final String statusMessage) {
        // Shows free text, such as download progress or error messages, in the same line as the
        // states.
        if(statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if(statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private int getSeekPosition() {
        // Position in milliseconds, or 0 when there is no seek bar.
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Shows exactly one of play or pause, and points the container's click at the matching
        // action, so tapping anywhere on the controls either plays or pauses.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void pausePlayback() {
        // Acts only when the service holds this playlist and is on this episode. The cache state
        // is set to PAUSED before the PAUSE Intent is sent.
        if(audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if( audioService.currentTrackIndex == trackIndex) {
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                    }
                    Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    private boolean isCurrentFile(final String fileName) {
        // True only for a non-empty name equal to the shown episode's uri; broadcast handlers use
        // it to ignore other files.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
    }

    private void refreshPlayback() {
        // Looked up again on every call instead of through getSeekBar. All the work needs both the
        // bar and the service, so nothing happens here before the audio service connects.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
            // When the service is on this episode, the max, position and total come from the
            // service in milliseconds. A repeating update every 1000 ms is scheduled only while it
            // is playing.
            if (audioService.hasTrack() && isCurrentTrackActive) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                String position = "0:00";
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    position = TimeFormatter.formatTime(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(position);
                int total = audioService.getDuration();
                setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Any other episode shows the position saved in the cache, or 0; its max stays as
                // loadTrack set it.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int pos = cacheService.getProgress(item.uri);
                    String position = "0:00";
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(position);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only if it is on this episode, but
                    // the label and the saved cache position always change, so a later play starts
                    // from the dragged point through SEEK_TO.
                    if(fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrackActive = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrackActive) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });
            // Based on file playing we will determine playback state
            final boolean isPlaying = audioService.isPlaying() && isCurrentTrackActive;
            // Uses the active-track flag computed above, so another episode playing still shows
            // the play button here.
            setPlayPauseVisible(isPlaying);
        }
    }

    /**
     * Receives the audio service, then reconciles its playlist with this screen's playlist.
     */
    final private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceReference; if that yields null, the
            // connection is ignored and the bound flag stays false.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

            audioServiceBound = true;
            // Runs before the playlist is reconciled, so the seek bar reflects whatever the
            // service was already doing.
            refreshPlayback();

            // An empty service gets this playlist. The same playlist is adopted from the service,
            // so both sides share its current index and state. A different playlist that is
            // preparing, playing or paused is left in place; any other one is replaced.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playerState == AudioService.PlayerState.Preparing ||
                        currentPlaylist.playerState == AudioService.PlayerState.Playing ||
                        currentPlaylist.playerState == AudioService.PlayerState.Paused) {
                    // another playlist is active, leave it in the service
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to and cache items depend on the service's playlist, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on this very episode, the time label starts
                    // blinking as it does after a pause.
                    if( playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused ) {
                        final AudioItem item = playlist.getCurrentItem();
                        if( item != null ) {
                            if( item.isSameTrack(audioService.getCurrentItem()) ) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen takes the service's playlist if it is
                // player type 2 and its id starts with this class name plus "/", or the class name
                // contains the playlist name. It then shows that playlist's current episode.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null &&
                        currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    final String clsName = Podcast22044_Episode.this.getClass().getName();
                    if ((currentPlaylist.id != null && currentPlaylist.id.startsWith(clsName + "/")) ||
                            clsName.contains(currentPlaylist.name)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, loads its data files, and updates status, position and menu for
     * the shown episode.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            if(cacheService != null) {
                // Merges the shared "audio_cache.dat" file and then makes "Podcast22044_cache.dat"
                // the current file; onStart repeats the same pair when already bound.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast22044_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // Restore the saved seek position unless this track is the one being played
                        boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        // The saved position is skipped while the player is on this episode, since
                        // refreshPlayback already shows the live position.
                        if (!isActive) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Keeps a playlist adopted earlier, for example one taken from the service, instead of
        // reading the manager again.
        if(playlist == null) {
            playlist = Podcast22044_PlaylistManager.getCurrentPlaylist();
        }

        if( playlist != null ) {
            // A restored or earlier index wins; otherwise the launch Intent's TRACK_INDEX extra is
            // used, and -1 loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The pending flag blocks a second bind while the first is still waiting for its callback.
        if(!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
            Intent cacheService = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheService);
            bindService(cacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheServiceBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast22044_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // the field back to null.
        if( audioReceiver == null ) {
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

        if( fileDownloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if( cacheReceiver == null ) {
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

        // Until the audio service connects this only finds the seek bar; the connection callback
        // calls it again.
        refreshPlayback();
    }

    private boolean isPlaylistActive() {
        // True when the bound service holds a playlist that isSamePlaylist matches with this one.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        // Adds that the service's current track index equals the shown episode.
        return isPlaylistActive() &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean isQueuedOrDownloading(final String sourceUri) {
        // Queued or downloading; false when the cache is not bound.
        if(cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = cacheService.getStatus(sourceUri);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Streaming is offered unless the episode is already streaming, downloading, downloaded,
     * playing or paused; false when the cache is not bound.
     */
    private boolean canStream(final String sourceUri) {
        if(cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getStatus(sourceUri);

        return cacheState != CacheItem.CacheState.STREAMING
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING
                && cacheState != CacheItem.CacheState.PAUSED;
    }

    /**
     * Download is offered unless the episode is queued, downloading, downloaded or playing; false
     * when the cache is not bound.
     */
    private boolean canDownload(final String sourceUri) {
        if(cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(sourceUri);

            return cacheState != CacheItem.CacheState.QUEUED
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves cache data while cacheService is still set, since it is cleared just below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds only what is bound and clears the pending flag with it, so the next onStart
        // binds again.
        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregistered here so no broadcast reaches the screen while it is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the lazy getters look up fresh views after a restart.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // setIntent makes later getIntent calls in onStart see the new extras. The manager's
        // current playlist replaces the old one if there is one, and a TRACK_INDEX other than -1
        // shows that episode at once.
        if(newIntent != null) {
            // Save the new intent
            setIntent(newIntent);
            Playlist currentPlaylist = Podcast22044_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the banner load that onCreate did.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the episode layout, which holds the music_controls
        // stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that may act as this screen's parent, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail view for the base class.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Repeats every 1000 ms while the service plays. A pause runs it once more without reposting,
     * so the loop stops. Only the shown episode's position is written; a different track leaves
     * the bar alone.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isActiveTrack = isActive && audioService.currentTrackIndex == trackIndex;
                if (isActiveTrack) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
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
    };


    /**
     * Play uses the preferred mode and logs a play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22044");
        }
    }

    /**
     * Pause goes through pausePlayback, which checks that this episode is the active one.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the service so it keeps running on its own. If it is not bound yet, it binds and lets
     * the connection callback refresh the UI; otherwise it refreshes at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }

    private void stopBlink() {
        // Blinking may have left the label invisible, so it is made visible again when blinking
        // stops.
        if(blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if(blinker != null) {
            blinker.start();
        }
    }

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if( currentTimeText != null ) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Turns player broadcasts into UI updates for the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = i.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = i.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = i.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // Accepted only from player type 2 when the playlist's current index is the shown
                // episode and the broadcast item is the same track. Anything else resets the seek
                // bar, shows the play button and stops blinking. valueOf needs STATE to hold an
                // exact PlayerState name.
                if (playerType == 2 && playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameTrack(playlist.getCurrentItem())) {
                    updatePlayerState(AudioService.PlayerState.valueOf(stateString));
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. A matching one moves the seek bar and is
                // saved in the cache, in milliseconds.
                String fileName = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int pos = i.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown on this screen
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track, but only when the service holds this
                // playlist and the index differs from the one shown.
                int trackIndex = i.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast22044_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private void updatePlayerState(AudioService.PlayerState playerState) {
        // Playing refreshes the bar and shows the cache state if known. Paused blinks the time.
        // Stopped resets the bar and shows the cache state. Preparing shows "buffering" for
        // uncached downloads.
        setPlayPauseVisible(playerState == AudioService.PlayerState.Playing);
        if( playerState == AudioService.PlayerState.Playing ) {
            refreshPlayback();
            stopBlink();
            String fromUri = getCurrentUri();
            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
            if(cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(fromUri);
                if(state != CacheItem.CacheState.NONE) {
                    cacheState = state;
                }
            }
            setStatusState(cacheState);
        } else if (playerState == AudioService.PlayerState.Paused) {
            startBlink();
            CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
            setStatusState(cacheState);
        } else if( playerState == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            stopBlink();
            String fromUri = getCurrentUri();
            CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
            if(cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(fromUri);
                if(state != CacheItem.CacheState.NONE) {
                    cacheState = state;
                }
            }
            setStatusState(cacheState);
        } else if( playerState == AudioService.PlayerState.Preparing ) {
            stopBlink();
            if( playlist != null ) {
                final AudioItem currentItem = playlist.getItem(trackIndex);
                if( currentItem != null ) {
                    if (currentItem.isDownloadable() && !(cacheService != null && cacheService.isCached(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateGoToTrackItem() {
        // Visible when the service holds this playlist and is on a different episode. The menu is
        // invalidated only when visibility changes, so repeated broadcasts do not rebuild it.
        if(goToCurrentTrackItem != null) {
            boolean enabled = false;
            if(audioService != null && trackIndex != -1) {
                final boolean isPlaylistActive = isPlaylistActive();
                final boolean isCurrentTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;
                enabled = isPlaylistActive && !isCurrentTrack;
            }
            if(goToCurrentTrackItem.isVisible() != enabled) {
                goToCurrentTrackItem.setVisible(enabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows download progress, cancellations and errors from the file downloader for the shown
     * episode only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long totalProgressBytes = i.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long totalDownloadBytes = i.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the progress bar is scaled
                    // through toProgressValue. The bar hides once progress reaches the total. With
                    // an unknown total, only the downloaded size is shown.
                    if (totalDownloadBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, totalProgressBytes, totalDownloadBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressValue = TimeFormatter.toProgressValue(totalProgressBytes);
                        int totalValue = TimeFormatter.toProgressValue(totalDownloadBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, totalProgressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // An error message from the downloader is shown inside the error_message text;
                    // without one, the generic ERROR label is shown.
                    String errorMessage = i.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    private void hideDownloadProgress() {
        // Lazy lookup so the bar can be hidden even before any progress broadcast arrived.
        if(downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown episode: downloads finishing, deletions,
     * cancellations, errors and state changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Menu items are refreshed only when one of the two cache files this screen loads
                // has been read.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast22044_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached file hides the progress bar and shows DOWNLOADED.
                // The state is also stored in the cache, together with the live position when the
                // player is on this episode.
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    if(cacheService != null && playlist != null) {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;
                        // Unless the audio service is on this track only the state is stored, and
                        // the saved position is left unchanged.
                        int currentPosition = -1;
                        if (isCurrentTrackActive()) {
                            currentPosition = audioService.getCurrentPosition();
                        }
                        if (currentPosition != -1) {
                            cacheService.setProgress(fromUri, currentPosition, cacheState);
                        } else {
                            cacheService.setStatus(fromUri, cacheState);
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The "deleted" message stays for 4500 ms; the status then returns to the
                    // player state (playing, paused) or to the cache state, and the menu is
                    // refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as its context instead of the broadcast context.
                    Toast.makeText(Podcast22044_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = i.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra, not FROM_URI; STATUS must be an
                // exact CacheState name for valueOf.
                String fromUri = i.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String status = i.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                    if(status != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusState(state);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, except cancel shows only while DOWNLOADING. Each item
     * changes only if its visibility differs, and the menu is invalidated once when any changed;
     * without the cache or a playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if(cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);

            final boolean canEnable = item != null && item.isDownloadable() && !cacheService.isCached(uri);
            if(downloadItem != null) {
                final boolean settingVisible = canEnable && canDownload(uri);
                final boolean isVisible = downloadItem.isVisible();
                if(settingVisible != isVisible) {
                    downloadItem.setVisible(settingVisible);
                    invalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                final boolean settingVisible = canEnable && cacheService != null
                        && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                final boolean isVisible = cancelDownloadItem.isVisible();
                if(settingVisible != isVisible) {
                    cancelDownloadItem.setVisible(settingVisible);
                    invalidate = true;
                }
            }
            if(deleteItem != null) {
                final boolean settingVisible = cacheService.isCached(getCurrentUri());
                final boolean isVisible = deleteItem.isVisible();
                if(settingVisible != isVisible) {
                    deleteItem.setVisible(settingVisible);
                    invalidate = true;
                }
            }
        } else {
            if(downloadItem != null) {
                if(downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                if(cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if(deleteItem != null) {
                if(deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
}
