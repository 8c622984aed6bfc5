/*
 * Shows one podcast episode taken from the shared playlist, with its title, date, description,
 * track position, seek bar and play/pause controls, and manages its download cache. onStart
 * fetches the playlist from Podcast22037_PlaylistManager and shows the track chosen by saved state
 * or the TRACK_INDEX extra. It then binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of this. Commands go to a bound service
 * directly, or as startService intents when no binding exists. Incoming broadcasts are filtered
 * against getCurrentTrackUri(), which is derived from the shared playlist and trackIndex, and they
 * update the status text, seek bar, buttons and menu items.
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

public class Podcast22037_Episode extends MivorioActivity {
    /**
     * Activity index resolved once in onCreate through AppUtils.getActivityIndex; after that it
     * only feeds the analytics category built in showTrack.
     */
    int podcastId = -1;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static switch that gates every download entry: the context menu's download items and the
     * options menu's download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Index into playlist of the episode on screen; -1 until showTrack accepts an index that has
     * an item. It is written only by showTrack and by the restore in onCreate, and is saved under
     * "Track" so a recreated activity returns to the same episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely instead of pinning it to the
     * toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and context item 15; onStart replaces this default with the
     * user's preference each time, while context item 14 always forces STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Created on the main thread, so runnables posted from receivers (the delayed status reset
     * after a delete) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last colour swatch accepted by onToolbarSwatchReady; it stays unchanged when a later call
     * passes -1.
     */
    private int toolbarColor;
    /**
     * Colour applied by applyTintColor to the play/pause icons and the time, status, track and
     * date texts; the initial value remains in force whenever the theme lookup finds no toolbar
     * theme.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Toggled by every timeBlinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible;

    /**
     * Shared playlist this screen browses; it may be replaced by AudioService's own instance when
     * both describe the same playlist, so current index and player state come from the service
     * side.
     */
    private Playlist playlist;

    /**
     * Looked up lazily and cached; a null means the layout has no such view, and every use checks
     * for that.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;

    /**
     * Menu items captured in onCreateOptionsMenu; they stay null until the options menu is built,
     * so every updater checks them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Cached view references filled on first use; statusView is cleared in onStop so a restarted
     * activity looks it up again.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Both time labels are cached by their setters; startTimeBlink needs currentTimeView to be
     * cached already before it does anything.
     */
    private TextView currentTimeView, totalTimeView;

    /**
     * Non-null only between onServiceConnected and onStop or onServiceDisconnected, so every use
     * is guarded by a null check or by isPlaylistActive/isCurrentTrackActive.
     */
    private AudioService audioService;
    /**
     * True once the binder has delivered a live service reference; onStop unbinds only when this
     * is set.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again; onStop clears it.
     */
    private boolean serviceBinding;

    /**
     * Cache service reference with the same lifetime rules as audioService; when it is null,
     * download, delete and cancel fall back to startService intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager; onStop unregisters it and sets it to null so the next onStart registers a
     * fresh one.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Single listener instances so updatePlayPauseButtons can swap which one buttonsView triggers,
     * depending on whether the track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with -1 for a missing swatch. A missing colour keeps the previous backgrounds of the
     * controls and header, while a missing tint makes applyTintColor derive the tint from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorSwatch, int tintSwatch) {
        if (colorSwatch != -1) {
            toolbarColor = colorSwatch;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // The tint is applied even when the colour swatch was rejected, so the icons and texts
        // still follow the theme.
        applyTintColor(tintSwatch);
    }

    /**
     * Resolves the tint, then pushes it into every themed view that exists in the layout. The
     * icons use SRC_IN, which keeps each icon's shape from its own alpha and replaces its colour
     * with the tint.
     */
    private void applyTintColor(int tintColor) {
        // A -1 here means there is no swatch; the tint comes from the text colour of the theme
        // named by the toolbar_theme attribute.
        if (tintColor == -1) {
            // Resolve the tint from the toolbar theme
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            // An attribute that resolves to 0 means no theme was found; this.tintColor then keeps
            // whatever value it held before.
            if (theme != 0) {
                android.content.res.Resources.Theme themeId = ThemeUtils.createTheme(this, theme);
                int color = ThemeUtils.getTextColor(themeId);
                this.tintColor = color;
            }
        } else {
            this.tintColor = tintColor;
        }

        // Each view is optional in the layout, so a missing id is skipped rather than failing.
        ImageView imagePlay = (ImageView)findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imagePause = (ImageView)findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * Sets up the screen once: it inflates the control stub, wires the buttons to listeners and
     * context menus, resolves podcastId, restores trackIndex from saved state, loads the ad banner
     * and applies the theme tint. Binding to services and fetching the playlist wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; onStart registers all three
        // receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22037_activity_title);

        // The controls live in a ViewStub that is swapped for the episode_controls layout here, so
        // the play/pause lookups below must come after this inflation.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id given in its own layout file instead of
            // having one forced on it.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            // A null inflation result hides the stub slot so the empty area takes no space.
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Registering the buttons for context menus means a long press opens the action list built
        // in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Get podcast id
        if (podcastId == -1) {
            // Resolved only when the field still has its -1 default; the name passed in identifies
            // which activity index to look up.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev278432.app601131.Podcast22037");
        }
        // A saved "Track" value survives rotation; with the playlist still unset at this point,
        // onStart is what shows that restored index.
        if (savedInstanceState != null) {
            // Restore the current track state if we have it
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            // Get the passed in intent to find track position
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast22037_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Load ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme tint straight away so the controls are coloured before any toolbar
        // swatch arrives.
        applyTintColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reloads the banner into the same container when the base class signals a deferred ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22037_activity_title);
    }

    /**
     * Captures the menu items later toggled by onPrepareOptionsMenu, updateGotoCurrentItem and
     * updateDownloadMenuItems. The share item is either pinned to the toolbar with a share icon or
     * removed, depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        // Delegates to the base class's three-argument overload, which receives the inflater and
        // the flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar actions. Service-bound actions run directly on the bound reference; download
     * and delete fall back to intents that start AudioCacheService when it is not bound. Handled
     * ids return true even when a guard skips the work, so the click is consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent i;
        switch (item.getItemId()) {
            // STOP is sent as a service intent rather than a method call, and only when the
            // service is playing this same playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    i = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            // Rewind moves the player to 0 and clears the stored resume position of the playlist's
            // current item.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // isPlaylistActive has already proved audioService is non-null here.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    // The on-screen bar is reset only when the shown episode is the one playing;
                    // otherwise the bar belongs to a different track and keeps its value.
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Jumps the view to the playlist's current index; -1 means nothing is selected, and a
            // missing playlist shows an error toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackId = playlist.getCurrentIndex();
                    if (trackId != -1) {
                        showTrack(trackId);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Plain download with autoplay false: the file is cached but playback does not start
            // when it finishes.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUri(), false);
                    return true;
                } else {
                    // Starting the service with a DOWNLOAD action lets the download begin even
                    // before the cache service has bound; FROM_URI carries the episode uri.
                    i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUri());
                    i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(i);
                    return true;
                }
            // Cancelling needs the bound service; without it the item is still consumed but
            // nothing is cancelled.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;
            // Delete mirrors download: a direct call when bound, otherwise a DELETE action intent
            // carrying the same FROM_URI extra.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentTrackUri());

                    return true;
                } else {
                    i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUri());
                    startService(i);
                    return true;
                }
            // Builds the text "Title (Artist, Album, Date) uri", adding only the parts that are
            // present. For example, title "Ep 5", artist "Host", album "Show" and a parseable date
            // give "Ep 5 (Host, Show, <short date>) <uri>". Without an artist the bracket starts
            // with the album, as in "Ep 5 (Show) <uri>".
            case R.id.share:

                String trackTitle = "";
                String trackDate = "";
                String trackCollection = "";
                String shareLine = "";

                // Share "Title (Artist, Album, Date) Link"
                String shareText = getTitle().toString();

                // The activity title is the share text only when there is no playlist; with a
                // playlist, shareLine replaces it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackTitle = audioItem.title;
                        String trackArtist = audioItem.artist;
                        trackCollection = audioItem.album;
                        trackDate = audioItem.pubDate;

                        // Each part counts as present only when it is non-null and non-empty, so
                        // an empty album never adds a stray ", ".
                        boolean hasTrackCollection = (trackCollection != null && trackCollection.length() > 0);
                        boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0);
                        boolean hasTrackDate = (trackDate != null && trackDate.length() > 0);

                        // Dates are added only when DateParser can parse them; they are formatted
                        // with the short date flags (FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL) for
                        // the device locale.
                        if (hasTrackArtist || hasTrackCollection || hasTrackDate) {
                            trackTitle += " (";

                            if (hasTrackArtist) {
                                trackTitle += trackArtist;
                                if (hasTrackCollection) {
                                    trackTitle += ", " + trackCollection;
                                }
                                if (hasTrackDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTrackCollection) {
                                trackTitle += trackCollection;
                                if (hasTrackDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTrackDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }

                        // The episode uri goes after the bracketed details so the receiving app
                        // can open it.
                        shareLine = trackTitle + " " + audioItem.uri;
                    }
                    shareText = shareLine;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is wrapped in the listening_to format string and offered through a
                // plain-text ACTION_SEND intent, so any app that accepts shared text can handle
                // it.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Prefers the cache service's status for the uri and uses the fallback only when that status
     * is NONE or the service is unbound. So a DOWNLOADED episode that starts playing keeps showing
     * DOWNLOADED, while a streamed one with no cache entry shows the fallback PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState resolved = null;
        if (audioCacheService != null)
            resolved = audioCacheService.getStatus(uri);
        else
            resolved = CacheItem.CacheState.NONE;

        if (resolved != CacheItem.CacheState.NONE)
            return resolved;

        return fallback;
    }

    /**
     * Reports whether the parent activity can be reached, using the shared static checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Runs when an existing instance is reused for a new launch. The new intent replaces the old
     * one so later getIntent() calls, such as the one in onStart, read the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Called with a new intent when the activity is reused
        if (intent != null) {
            setIntent(intent);
            // Keeps the current playlist if the manager currently has none.
            Playlist newPlaylist = Podcast22037_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // A missing TRACK_INDEX extra (-1) leaves the shown episode unchanged.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Fetches the playlist once and shows the remembered or requested track, then re-reads the
     * play-mode preference. Binding to both services is asynchronous, so their onServiceConnected
     * callbacks finish the setup. The receivers are registered here, and the closing syncSeekBar
     * call, made while audioService is still null after an onStop, only re-fetches the seek bar
     * view.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get playlist
        if (playlist == null)
            playlist = Podcast22037_PlaylistManager.getCurrentPlaylist();

        // A trackIndex already set by showTrack or by the saved state takes priority over the
        // intent's TRACK_INDEX, so returning from the background does not jump back to the
        // originally requested episode.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Get default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to service
        if (!serviceBound && !serviceBinding) {
            // PLAYER_TYPE 2 is the same value this class writes to audioService.playerType and
            // that the STATE_CHANGED handler and onServiceConnected check; it marks playback
            // driven by this kind of screen.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service
        if (!cacheBound && !cacheBinding) {
            // The flag is set before any binding so a repeated onStart does not start a second
            // connection.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Starting the cache service as well as binding keeps it running after onStop unbinds,
            // which lets downloads continue in the background.
            startService(intent);

            // BIND_IMPORTANT asks the system to treat the cache service as important as this
            // foreground client while the binding is held.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast22037_cache.dat");
        }

        // Create a IntentFilter to watch for receivers
        if (audioReceiver == null) {
            // The filters must list every action the receiver's onReceive tests for; an action not
            // added here is never delivered to that receiver.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // The file downloader reports byte progress, cancellation and errors, and
        // FileDownloaderReceiver turns these into the status line and progress bar.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Cache status changes, completion, deletion and errors for any uri arrive here;
        // AudioCacheServiceReceiver ignores any whose uri is not the shown episode.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Make sure the progress is set
        syncSeekBar();
    }

    /**
     * Builds the long-press action list for the play, pause and buttons views. Ids 11 to 19 map to
     * the cases in onContextItemSelected. Nothing beyond the header is added until the cache
     * service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        // The header is set even when no actions follow, so the menu still shows its title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // This branch covers a downloadable episode that is not cached yet, offering download,
            // cancel, stream, pause and stop as its state allows.
            if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCached(getCurrentTrackUri())) {
                // Download entries appear only when the cache state permits a new download;
                // isDownloadable returns false for queued, downloading, downloaded and playing
                // entries.
                if (downloadEnabled && isDownloadable(getCurrentTrackUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel appears only while the download is queued or running.
                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // padding stays true, and the stream entry is offered, unless the cache state is
                // streaming, downloading, downloaded, playing or paused; for example a QUEUED or
                // NONE state still offers streaming.
                CacheItem.CacheState state = null;
                boolean padding = true;
                if (audioCacheService != null) {
                    state = audioCacheService.getStatus(getCurrentTrackUri());

                    if ((state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)) {
                        padding = false;
                    }
                }

                if (padding) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs this exact track to be active and playing; stop below also accepts
                // the paused state.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (((!isCurrentTrackActive()) || (!audioService.isPlaying())))
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Here the episode is cached or not downloadable and the audio service is bound,
                // so Play is offered unless this very track is already playing.
                if (((!isCurrentTrackActive()) || (!audioService.isPlaying())))
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered once the seek bar has moved past 0, whether the position came from
            // playback or from a restored cached position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete applies to any cached copy of the shown episode, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentTrackUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids already present so an entry such as 15 or 16 is never listed twice when the menu
     * is built from views that share it.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Carries out the context menu actions by id; every known id returns true so the selection is
     * consumed even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Pause acts only on the active track, so a long press on a screen showing another
            // episode does not pause it.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                } else {
                    return true;
                }
            case 17:
                if (isPlaylistActive()) {
                    Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                    return true;
                } else {
                    return true;
                }
            // Same rewind steps as the toolbar action: player to 0, stored progress for the
            // playlist's current item to 0, and the bar reset only for the active track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            // 15 and 14 share this case; 14 forces STREAM, while 15 uses the preferred playMode,
            // which may download first.
            case 15:
                // fall through
            case 14:
                playWithMode(item.getItemId() == 14 ? PlaybackMode.STREAM : playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22037");
                return true;
            // Download-then-play: the PendingIntent built for this playlist and track is handed to
            // the cache service so playback can start once the file is cached.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code for each call keeps this PendingIntent from
                        // matching an existing one for another track, which differs only in its
                        // extras and could otherwise be reused.
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = Podcast22037.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // When unbound, the same request goes out as a DOWNLOAD intent with
                        // AUTOPLAY true and the PendingIntent in AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentTrackUri(), false, true, playIntent);
                        } else {
                            Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUri());
                            i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22037");
                    }
                }
                return true;
            // Plain download, identical to the toolbar action, with autoplay false.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUri(), false);
                    return true;
                } else {
                    Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUri());
                    i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                    startService(i);
                    return true;
                }
            // Cancel needs the bound cache service; otherwise the selection is consumed without
            // effect.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                    return true;
                } else {
                    return true;
                }
            // Delete cached file, with the same bound and intent fallback as the toolbar delete
            // action.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentTrackUri());
                    return true;
                } else {
                    Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", getCurrentTrackUri());
                    startService(i);
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True when the bound service holds a playlist that the shown playlist considers the same,
     * whichever track the service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null service counts as not downloading, which keeps the cancel entries hidden.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's current index must also equal the shown
     * trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Empty or null uris never match, so the "" returned by getCurrentTrackUri for a missing item
     * cannot count as the current file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri());
    }

    /**
     * Permits a new download for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all allow one; an unbound cache
     * allows none.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return (!(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING));
    }

    /**
     * Starts the shown episode in the given mode. Local and asset files play at once; a remote
     * downloadable episode plays from cache if present, streams in STREAM mode, or otherwise
     * starts a download that autoplays when done. Each play start sends the seek bar position as
     * SEEK_TO.
     */
    private void playWithMode(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service must hold this playlist before the PLAY intent arrives, because
            // TRACK_INDEX is an index into it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // Local and asset items are checked before the cache because they need neither the
            // network nor the cache service.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    // Playback resumes from wherever the bar stands, which may be a restored
                    // cached position or a user drag. The same value is stored as the cache
                    // progress for this uri.
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(i);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    // Remote episodes need the cache service to tell cached, streamed and
                    // downloaded apart, so an unbound cache stops here with a toast.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A cached copy is always played directly, even in STREAM mode.
                    if (audioCacheService.isCached(item.uri)) {
                        Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        i.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        CacheItem.CacheState state;
                        // The status reads STREAMING only when the service is already streaming
                        // this same file; otherwise playback will come from the cached copy and
                        // reads PLAYING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            state = CacheItem.CacheState.STREAMING;
                        } else {
                            state = CacheItem.CacheState.PLAYING;
                        }
                        setStatusState(state);
                        startAndBindAudio(i);
                        return;
                    }
                    // STREAM mode plays the remote uri without waiting for a download.
                    if (mode == PlaybackMode.STREAM) {
                        Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        i.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        CacheItem.CacheState state;
                        // When the service is already on this file from its cache, the status says
                        // PLAYING rather than STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                            state = CacheItem.CacheState.PLAYING;
                        } else {
                            state = CacheItem.CacheState.STREAMING;
                        }
                        setStatusState(state);
                        startAndBindAudio(i);
                        return;
                    }
                    // Download mode: nothing happens when a download is already queued, running or
                    // finished, or the file is playing.
                    if (!isDownloadable(item.uri))
                        return;

                    // An empty uri gives the cache service nothing to fetch, so no download is
                    // attempted.
                    if (item.uri != null && item.uri.length() > 0) {
                        // Downloads go to external storage, so they are refused with a toast when
                        // that storage is not available.
                        if (NetworkState.isStorageAvailable()) {
                            // The resume point is stored before the download so playback started
                            // by the play intent can pick it up.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            // Autoplay is true here, with the play intent sent once the file is in, unlike the plain download actions,
                            // which pass false.
                            if (!audioCacheService.download(item.uri, false, true, Podcast22037.buildPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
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

    /**
     * Pauses only when the service is on this playlist and this exact track. The cache entry is
     * marked PAUSED before the PAUSE intent is sent, so status lookups already see the paused
     * state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrackActive = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrackActive) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Delivers a command intent to AudioService, binding on the first use so later UI updates can
     * query the service.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        // When already bound the connection callback will not fire again, so the seek bar is
        // synced here instead.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Reconciles the shown playlist with whatever the audio service holds once the binding
     * arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands out the service through a reference that can come back null; in
            // that case the connection is not marked bound and nothing else runs.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;

            // syncSeekBar runs first so the bar reflects the service's live position before the
            // playlist is reconciled.
            serviceBound = true;

            // Make sure the progress is set
            syncSeekBar();

            // Resolve the playlist or show our current one
            if (playlist != null) {
                // The service playlist is adopted when it is the same playlist, so the current
                // index and player state come from the service instance.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                    } else {
                        // A different playlist in the service is replaced only when it is not
                        // preparing, playing or paused, so someone else's active playback is not
                        // interrupted.
                        if (newPlaylist.playerState != AudioService.PlayerState.Preparing &&
                            newPlaylist.playerState != AudioService.PlayerState.Playing &&
                            newPlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // An empty or missing service playlist is always replaced with ours, tagged
                    // with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt so onPrepareOptionsMenu can now use the service to
                // decide the goto-current item.
                supportInvalidateOptionsMenu();

                // When the shown track is the playlist's current item and the player is paused,
                // the time blink is stopped to match the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // was started with player type 2 and appears to belong to this class.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String classNameFull = getClass().getName();

                    // It belongs when the playlist id starts with this class's full name followed
                    // by "/", or when that name contains the playlist name.
                    if ((newPlaylist.id != null && newPlaylist.id.startsWith(classNameFull + "/")) || classNameFull.contains(newPlaylist.name)) {
                        playlist = newPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the service's process goes away unexpectedly, not on a normal
        // unbind, so onStop clears the same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache state files and refreshes the status, seek bar and download menu for the
     * shown episode once the cache service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // cacheBound is set even if the reference turns out null, so onStop still unbinds the
            // connection.
            cacheBound = true;

            if (audioCacheService != null) {
                // The two file names are passed in this order on every bind, the same pair that
                // onStart uses when already bound.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast22037_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status text is refreshed from the cache, but the saved resume
                        // position is applied only when the service is not playing this track,
                        // because a live position then wins.
                        updateStatusForFile(item.uri);
                        boolean playing = false;
                        if (audioService != null) {
                            playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (!playing)
                            restoreCachedProgress(item.uri);
                    }
                    // Menu visibility depends on the cached state that has just become available.
                    updateDownloadMenuItems();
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
     * Converts file downloader broadcasts into status text and progress-bar updates for the shown
     * episode; broadcasts for any other FROM_URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PROGRESS with a known total drives the bar and an "x of y" message; an unknown total
            // (0) shows only the bytes received so far.
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);

                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progress = 0;
                            int total = 0;
                            // Byte counts are longs while ProgressBar takes ints, so both values
                            // pass through the same TimeFormatter.toProgressValue conversion,
                            // which keeps their ratio in the range the bar accepts.
                            progress = TimeFormatter.toProgressValue(progressBytes);
                            total = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible until progress reaches the total and hides
                                // itself on the final update.
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download resets the status to CANCELLED and hides the bar.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                // The service's own error text is shown when present; otherwise the generic ERROR
                // label appears.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");

                        // Either way the progress bar is hidden and the menu updated, because the
                        // download has ended.
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown episode: completion, deletion,
     * cancellation, errors and status changes, each updating the status line and download menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike, since both mean a cached copy
                // now exists.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        // If this track is playing, its current position is stored together with
                        // the DOWNLOADED state so the resume point stays with the cached entry;
                        // otherwise only the state is stored.
                        if (uri != null && audioCacheService != null && playlist != null) {
                            // -1 marks that no live position is available for this track.
                            int currentPosition = -1;
                            if (isCurrentTrackActive()) {
                                currentPosition = audioService.getCurrentPosition();
                            }
                            if (currentPosition != -1) {
                                audioCacheService.setProgress(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // On deletion the message "deleted" is shown at once; after 4500 ms the status
                // goes back to the player's state (PLAYING or PAUSED) or to the cache status.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads audioService and audioCacheService when it runs,
                            // so bindings lost in the meantime are tolerated by its null checks.
                            handler.postDelayed(new Runnable() {

                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null)
                                                setStatusState(audioCacheService.getStatus(getCurrentTrackUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null)
                                            setStatusState(audioCacheService.getStatus(getCurrentTrackUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity as its context so it is shown in this
                        // activity's theme.
                        Toast.makeText(Podcast22037_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and refreshes the menu, so the
                // download entry can come back.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors follow the same pattern as in FileDownloaderReceiver: the service's text
                // if present, otherwise the generic label.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the uri under FILE rather than FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        // The STATUS extra must be the exact name of a CacheState constant, since
                        // valueOf throws IllegalArgumentException for any other string.
                        String arg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATUS");
                        if (arg != null) {
                            // The new state drives both the status text and the menu visibility.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(arg);
                            setStatusState(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast22037_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService events onto the controls: play/pause state, live position, automatic
     * track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED applies to this screen only for player type 2 and when the reported
            // item is the playlist's current item at the shown trackIndex; any other playback
            // makes the screen reset its bar and show the play button.
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String arg = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev278432.app601131.extra.CURRENT_ITEM");
                // The comparison uses playlist.getCurrentIndex(), so the shown playlist must
                // already follow the service's index; onServiceConnected adopts the service's
                // instance for that reason.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameTrack(playlist.getCurrentItem())) {
                    // STATE must be an exact PlayerState name; any other string makes valueOf
                    // throw.
                    final AudioService.PlayerState state = AudioService.PlayerState.valueOf(arg);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                    // Playing resyncs the bar, which also schedules the one-second
                    // progressUpdater. The status comes from the cache when there is a cache
                    // state, so a downloaded file reads DOWNLOADED and otherwise PLAYING.
                    if (state == AudioService.PlayerState.Playing) {
                        // make sure seek is correctly in sync
                        syncSeekBar();
                        startTimeBlink();
                        // This is the same mapping that showTrack uses for the current service
                        // state.
                        setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        // Stopped clears the bar to 0:00; the STOPPED fallback makes
                        // setStatusState leave the status text empty.
                        resetSeekBar();
                        startTimeBlink();
                        setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        // While preparing, an uncached downloadable episode shows "buffering",
                        // because it is being fetched over the network.
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                // Cached episodes skip the buffering message because they load
                                // locally.
                                if (!(audioCacheService != null && audioCacheService.isCached(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playback starts, the goto-current item is recomputed because the
                    // playing index may now differ from the shown one.
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // player state for another item - reset our seek bar
                    resetSeekBar();
                    // updatePlayPauseButtons(false) also switches buttonsView back to the play
                    // listener.
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file uri rather than track index, so a shared playlist
                // on another screen cannot move this bar.
                String file = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILE");
                // Each reported position moves the bar and the time label and is saved as cache
                // progress, so the resume point follows playback.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatPosition(seekPosition));
                    }
                    // Saving needs the cache service; without it the position is only shown, not
                    // stored.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service advances to another track of this playlist, the screen follows
                // it; an index equal to trackIndex or another playlist is ignored.
                int newPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", -1);
                // A -1 index also passes this check when it differs, but showTrack ignores indexes
                // that have no item.
                if (newPosition != trackIndex && isPlaylistActive()) {
                    showTrack(newPosition);
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // An audio error sets the ERROR status only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Makes trackIndex the shown episode and refills every view from its AudioItem, then realigns
     * the status, progress, menus and buttons with the cache and player state. An index with no
     * item changes nothing, including trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            // getItem returning null for an out-of-range index is what makes invalid indexes a
            // no-op.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // trackIndex is assigned before the views are filled because getCurrentTrackUri
                // and the helpers called below read it.
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String pubDate = "";
                // A parseable date is shown relative to now (for example "3 days ago" in
                // abbreviated form) at minute resolution; an unparseable one is shown exactly as
                // the feed gave it.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        pubDate = item.pubDate;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                // The track line is 1-based: index 0 in a 12-item playlist reads as 1 of 12
                // through the x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView datePub = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (datePub != null) {
                        datePub.setText(pubDate);
                        datePub.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (datePub != null) {
                        datePub.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                // A null description falls back to the no_description string, so the view never
                // keeps the previous episode's text.
                if (descriptionView != null) {
                    if (description == null)
                        description = getString(R.string.no_description);
                    descriptionView.setText(description);
                }

                TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);

                String artist = "";
                boolean hasArtist = (artist.length() > 0);
                if (hasArtist) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state; the download bar stays visible only if
                // this episode is actively downloading.
                updateStatusForFile(item.uri);
                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                if (audioCacheService != null) {
                    state = audioCacheService.getStatus(item.uri);
                }
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A saved resume position, if greater than 0, is put on the bar before the
                // duration is known; values of 0 or less leave the bar as it was.
                restoreCachedProgress(item.uri);

                // Duration is stored in seconds; the bar maximum is in milliseconds, so 90 s
                // becomes 90000, matching the millisecond positions written to the bar. Without a
                // positive duration the maximum is left alone.
                if (item.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.durationSeconds * 1000);
                    }
                }

                updateGotoCurrentItem();
                updateDownloadMenuItems();

                // The buttons, blink and status follow the service's current state as soon as a
                // track is shown, using the same state mapping as the STATE_CHANGED handler.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlayerState pState = audioService.getState();
                    if (pState == AudioService.PlayerState.Playing) {
                        syncSeekBar();
                        startTimeBlink();
                        setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.PLAYING));
                    } else if (pState == AudioService.PlayerState.Paused) {
                        stopTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (pState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startTimeBlink();
                        setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.STOPPED));
                    } else if (pState == AudioService.PlayerState.Preparing) {
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(trackIndex);
                            if (preparingItem != null && preparingItem.isDownloadable()) {
                                if (!(audioCacheService != null && audioCacheService.isCached(preparingItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The analytics category includes the activity name looked up from podcastId, and
                // the episode title is the label.
                Analytics.trackEventWithCategory("Podcast (" + AppUtils.getActivityName(Podcast22037_Episode.this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Looks the seek bar up lazily, because onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Updates the bar from the service every second while this track plays. It stops rescheduling
     * itself once playback is no longer playing, so a pause leaves one final update.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The service must be playing or paused for the position to mean anything; in any
            // other state nothing is rescheduled.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackActive = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        isCurrentTrackActive = true;
                    }
                }
                if (isCurrentTrackActive) {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less shows 0:00 instead of formatting it.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The next tick is posted on the seek bar, so it runs on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows the pause button while playing and the play button otherwise, and points the
     * surrounding buttonsView at the matching listener so tapping anywhere in it toggles playback.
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
        // The listener swap means a tap on the shared area pauses while playing and plays when
        // stopped.
        if (buttonsView != null) {
            buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
        }

        // Exactly one of the two buttons is visible at a time.
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Also sets the label to 0:00 when the seek bar is missing.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Brings the bar in line with the service. For the active track the maximum and position come
     * from the player, and periodic updates start when it is playing. For any other track the bar
     * shows the cached resume position. The drag listener is attached again on every call.
     */
    private void syncSeekBar() {
        // The view is looked up every time instead of through getSeekBar, so a bar nulled in
        // onStop is found again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrackActive = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    isCurrentTrackActive = true;
                }
            }
            // hasTrack guards the getDuration and getCurrentPosition calls for the case where the
            // player has no loaded item.
            if (audioService.hasTrack() && isCurrentTrackActive) {
                // The maximum is replaced with the player's duration, which overrides the value
                // computed from durationSeconds in showTrack.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatPosition(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 instead of formatting it.
                setTotalTime((duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00"));
                // Only a playing service starts the periodic updater; a paused one keeps a static
                // bar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When this track is not the one loaded, the resume position saved in the cache is
                // shown instead, or 0 when there is none.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatPosition(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item, the bar goes to 0 and the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener is installed each time; only user drags, not programmatic
            // setProgress calls, trigger seeking.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Not needed
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Not needed
                }

                // fromUser separates drags from the setProgress calls made by this class, which
                // would otherwise feed back into seekTo.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Seek service
                        if (audioService != null) {
                            boolean isCurrentTrackActive = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    isCurrentTrackActive = true;
                                }
                            }
                            // Dragging seeks the player only when it is on this track. The label
                            // and the stored cache progress update in both cases, so a later Play
                            // starts from the dragged point through getSeekPosition.
                            if (isCurrentTrackActive) {
                                audioService.seekTo(progress);
                            }
                            // This block runs only while the audio service is bound; when it is
                            // unbound a drag moves the bar but stores nothing.
                            setCurrentTime(TimeFormatter.formatPosition(progress));
                            // The progress is stored under the shown episode's uri, not the
                            // service's current item.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentTrackUri(), progress);
                            }
                        }
                    }
                }
            });

            // Sets the buttons from the computed active flag: pause shows only when this very
            // track is playing.
            boolean playing = false;
            if (audioService.isPlaying() && isCurrentTrackActive) {
                playing = true;
            }
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Caches the label on first use; startTimeBlink depends on this having happened.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Like setCurrentTime, this looks the view up once and caches it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Stops the blinking.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.stop();
    }

    /**
     * Blinking needs the cached currentTimeView; until setCurrentTime has run once, this call does
     * nothing.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible, making the time
     * flash while the track is not paused.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        public void run() {
            TextView currentView = Podcast22037_Episode.this.currentTimeView;
            if (currentView != null) {
                currentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each applied state, so successive ticks alternate.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Only trackIndex is persisted; the playlist is fetched again from
     * Podcast22037_PlaylistManager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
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
    protected void onPause() {
        super.onPause();
    }

    /**
     * Undoes everything onStart set up, so each start and stop pair stays balanced.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save request runs before the unbind below, because audioCacheService is set to null
        // afterwards.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding clears the bound and binding flags so onStart binds again;
        // onServiceDisconnected is not called for a normal unbind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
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

        // Cached views are dropped and looked up again after a restart through the lazy getters.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets menu visibility just before the menu is shown. Goto-current shows when the service
     * holds this playlist and its current index differs from the shown track. Download shows for
     * an uncached downloadable episode whose state permits it, cancel while it is queued or
     * downloading, and delete when cached.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Without a bound service or a playlist there is no current track to jump to, so the item
        // is hidden.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                // For example, with the playlist's current index at 4 and trackIndex 2, the item
                // is visible; on track 4 itself it is hidden.
                gotoCurrentTrackItem.setVisible(isCurrentTrackActive && playingTrack != -1 && playingTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // With downloads disabled or either the cache or the playlist missing, all three download
        // items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isDownloadable());
            boolean cached = audioCacheService.isCached(uri);
            boolean canDownload = downloadable && !cached;
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // This check accepts QUEUED as well as DOWNLOADING, so a queued download can be
                // cancelled from the toolbar.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cached);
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

    /**
     * Shows free text such as byte progress or errors, in place of a state label.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Maps a cache state to its label; STOPPED and READY clear the status text instead of showing
     * a label.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // A null state would fail at getLabel, so callers pass values from the cache service
            // or CacheState constants.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Hides the download bar, looking it up lazily like the other views.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes whether the goto-current item should show and rebuilds the menu only when that
     * changes, to avoid needless invalidations from frequent broadcasts.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean enabled = (false);
            if (audioService != null) {
                if (trackIndex != -1 && isPlaylistActive() && playlist != null) {
                    if (playlist.getCurrentIndex() != trackIndex)
                        enabled = true;
                }
            }
            // setVisible alone may not update an already shown menu, so
            // supportInvalidateOptionsMenu is called to apply the change.
            if (wasVisible != enabled) {
                gotoCurrentTrackItem.setVisible(enabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Broadcast-driven counterpart to onPrepareOptionsMenu: it sets the three download items and
     * invalidates the menu only if one of them changed.
     */
    private void updateDownloadMenuItems() {
        boolean updateMenu = false;
        // Without the cache service or a playlist, every visible item is hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
        } else {
            String uri = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isDownloadable());
            boolean cached = audioCacheService.isCached(uri);
            boolean canDownload = downloadable && !cached;
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (canDownload && isDownloadable(uri));
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this check leaves cancel hidden for a QUEUED
                // download until it reaches DOWNLOADING.
                boolean newVisible = (canDownload && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = cached;
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
        }

        // A single invalidation covers all three items changing together.
        if (updateMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * Positions of 0 or less leave the bar untouched, so a track with no saved progress keeps its
     * current bar value.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatPosition(progress));
                }
            }
        }
    }

    /**
     * Used as SEEK_TO when playback starts; 0 when the seek bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    private void updateStatusForFile(String uri) {
        if (audioCacheService != null)
            setStatusState(audioCacheService.getStatus(uri));
    }

    /**
     * Returns "" rather than null when there is no item, so the equals checks in the receivers
     * fail without a null check.
     */
    private String getCurrentTrackUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Starts playback in the preferred mode and records a Play analytics event, like context item
     * 15.
     */
    private final class PlayClickListener implements View.OnClickListener {

        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast Episode", "Play", "Podcast22037");
        }
    }

    /**
     * Tapping pause delegates to pausePlayback, which acts only on the active track.
     */
    private final class PauseClickListener implements View.OnClickListener {

        public void onClick(View v) {
            pausePlayback();
        }
    }
}
