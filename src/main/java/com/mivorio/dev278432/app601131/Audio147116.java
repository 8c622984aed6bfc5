/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * downloads and offline copies handled by AudioCacheService, which is both started and bound.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes all of
 * it. The connection callbacks hand the activity's playlist to the audio service, run any pending
 * auto-play and start CacheSyncTask to bring cache entries into line with the list. The playlist
 * is either built straight from resource arrays or loaded, expanded and saved by
 * Audio147116_PlaylistManager, which reports back by broadcast. Shuffle and repeat modes live in
 * SharedPreferences, and a per-row context menu sets ringtone-type sounds, shares, shows track
 * info and manages downloads.
 */
package com.mivorio.dev278432.app601131;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, the row-click listener and the context-menu
 * builder that PlaylistAdapter calls back into.
 */
public class Audio147116 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog calls: showDialog and removeDialog use them, and
     * onCreateDialog and onPrepareDialog branch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * One checker instance shared by every instance of this activity, used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds -1 until onCreate fills it from AppUtils.getAppNameResId. The share actions pass it to
     * AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index of a sound assignment
     * that is waiting on a permission; -1 in both means nothing is pending. They are set before
     * each permission prompt and cleared once the prompt is resolved.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same value. applyThemeColors replaces them, and the shuffle and
     * repeat icons are tinted with one or the other.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view was found, so the
     * stopped and now-playing logic and the saved instance state can compare it against the
     * no_track string.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks that bindService
     * was already called, so onStart does not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheConnected;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate which context-menu entries are added and acted on; they start enabled and
     * nothing here turns them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean titleBlinkOn = false;
    private Audio147116.CacheSyncTask cacheSyncTask;
    private final Handler uiHandler = new Handler();

    /**
     * The view inflated for the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo or the metadata callback fill them,
     * onPrepareDialog reads them, and they travel through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and its restored presence makes onCreate treat track info as still in use.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Url that isNewTrackInfoHtml rejects. This code only compares against it, saves it and
     * restores it.
     */
    volatile String lastBadTrackInfoHtml;
    boolean trackInfoShowing;
    /**
     * True when the resource arrays describe an expandable playlist. Such a playlist is loaded,
     * expanded and saved through the playlist manager instead of being built directly, and onStop
     * and onRestart act only for it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready.
     * onCreate always starts it as false.
     */
    private boolean startPlaybackPending;
    private int screenRotationValue = -1;
    /**
     * Set while the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item. It is null until the menu is created, or when refreshNeeded
     * is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a spinner request that arrived before the refresh item existed.
     * refreshNeeded decides whether the refresh item stays in the menu.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is cleared after the
     * first attempt to use it.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * The cache service viewed as a CacheSource. The adapter uses it to show each row's cache
     * state, and it is null while the cache service is unbound.
     */
    private CacheSource pendingTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service. audioService is still checked for
            // null afterwards, because the reference can yield nothing.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this same playlist, the blinking time display
            // starts again so the paused look survives a rebind.
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists. An empty service gets this activity's list. If the
            // service holds the same playlist, the activity and adapter switch to the service's
            // instance so both share one current index and state. A different playlist on the
            // service is left alone. In both handover cases autoplay is turned off and playerType
            // is set to 0.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = false;
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    same = playlist.isSamePlaylist(servicePlaylist);
                    if (same)
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An AutoPlayTrack request from the intent wins over startPlaybackPending. Both
                // are cleared afterwards so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The icons come from the saved preferences rather than from the service, which keeps
            // them consistent with the menu check marks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder sb = (ServiceBinder) service;
            // Once bound, the cache service merges the shared cache file, switches to this
            // screen's own file and becomes the adapter's cache source. A CacheSyncTask then
            // reconciles the entries. owner is set before execute because doInBackground reads
            // every value through it.
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheConnected = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Audio147116_cache.dat");
            pendingTask = audioCacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheTracker(pendingTask);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio147116.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time label between visible and invisible. stopTitleBlink stops
            // the ticks and forces the label visible again.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service once a second. It reschedules itself only while the service
            // reports it is playing, so the chain ends by itself on pause or stop. A position of
            // -1 shows 0:00.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title plus a bracket of whichever of artist, album and year exist,
     * comma-separated. For example, title Song, artist A and year 1999 with no album give "Song
     * (A, 1999)". A shareable track gets a space and its uri appended. With no title only the uri
     * is used. The result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (track.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First step for sound assignment when the app cannot yet write system settings. It remembers
     * the request, and OK opens the system write-settings screen for this package. Cancel, back or
     * any other button clears the request. onActivityResult resumes the request on return.
     */
    private void requestWriteSettingsThenSetSound(final int type, final int trackIndex)
    {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme tells the write-settings screen which app the
                        // setting is for.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist, the icon and the
     * REPEAT_MODE preference, which getRepeatMode reads back by enum name. The menu path passes a
     * null message, so no toast is shown for it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SHUFFLE only retints the current drawable with activeColor. SEQUENTIAL restores the
        // shuffle drawable and tints it inactive. The default branch sets its own tint and returns
        // before the shared tint at the end.
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            int newColor;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    newColor = activeColor;
                    break;
                }
                default:
                {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            img.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode on the activity's playlist and reshuffles it when switching to SHUFFLE. The
     * service's list is shuffled separately only when matches() does not pair it with the
     * activity's list. The mode is saved under PLAYLIST_MODE, the key getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !audioPlaylist.matches(this.playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save to settings
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both ending with the activeColor tint applied after the
        // switch.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            int useColor;
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    useColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    useColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    useColor = activeColor;
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            img.setColorFilter(useColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is running on this activity's playlist; in
        // every other case the play button shows. Both buttons are looked up lazily and skipped if
        // absent.
        boolean container = playing && isPlayingThisPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(container ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(container ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls it. When the service plays
        // this playlist, the bar's range, position, times and title are taken from the service and
        // polling starts if it is playing. Otherwise everything is reset to the no_track state and
        // the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, in the same units as getCurrentPosition
                    // and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when there is no title view yet, no
                    // status text, or the status still reads no_track. playTrack nulls titleView
                    // to force this refresh after starting a track.
                    if (!(titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);

                    time = "0:00";
                    int seekDuration = audioService.getDuration();
                    if (seekDuration != -1)
                    {
                        time = TimeFormatter.formatTime(seekDuration);
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist. Otherwise just the time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, the storage-permission step runs for it. Otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    showPermissionDialog(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setItemAsSound(int trackIndex, int type) {
        // Environment reports mounted storage as the string mounted, and nothing is attempted
        // without it. Live streams are refused, as are ringtones on devices without telephony.
        // Valid tracks are sent to SetRingtoneService with the item, the asset folder and the
        // RingtoneManager type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (this.playlist != null) {
            AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a reported phone type of NONE counts as no telephony. A missing TelephonyManager is
        // treated as having it.
        return manager == null ||  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTimeText(String text)
    {
        // Time labels are looked up lazily and cached, and calls before the layout has them do
        // nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The gate for almost every service-driven UI update: true only when both sides exist and
        // isSamePlaylist pairs the service's list with this activity's.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager to read the saved playlist file. maxAgeMillis limits how old that file may
     * be. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The LOAD action is addressed to the manager class by name, and the filename is the same
        // one that save and expand use. onCreate passes DAY_IN_MILLIS, or 0 while track-info state
        // is being restored; onRestart passes DAY_IN_MILLIS.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.action.LOAD", null,
                this, Audio147116_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147116_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.action.SAVE", null,
                this, Audio147116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147116_playlist.json");
        // The SAVE intent carries only a filename, so the list to write is handed over through the
        // manager's static current-playlist slot before the service starts.
        Audio147116_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    private SharedPreferences getAppPreferences()
    {
        // App-wide preferences file holding PLAYLIST_MODE and REPEAT_MODE. List scroll position
        // goes to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            // With preferences available, the default SEQUENTIAL guarantees a non-null result, so
            // the fallbacks below run only when preferences are missing. A stored string that
            // names no constant makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            // Same pattern as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The current index moves even if no track is found at that position; the service is
            // only contacted when the adapter yields an item and the service exists.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // The PLAY intent goes to the service's own class with the chosen index. After
            // starting it, an unbound activity binds, and the connection callback then refreshes
            // the UI; a bound one refreshes immediately.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }
        PlaylistAdapter adapter;
        // The adapter is created once with the playlist and cache source; later calls only swap
        // its playlist. The saved listIndex then restores the scroll position.
        if (playlistView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, pendingTask,
                    R.layout.audio_list_row_audio147116);
            playlistView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this is isStopped() || (isPaused() &&
                // !same). Auto-play runs while the service is stopped, or when it is paused on
                // another playlist. A service that is playing or preparing is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the service was busy and nothing played, so an auto-play
                // request is dropped rather than deferred.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            } else {
                // With no pending playback request the method ends here and leaves
                // startPlaybackPending untouched.
                return;
            }
            startPlaybackPending = false;
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewTrackInfoHtml(String html)
    {
        // A null lastBadTrackInfoHtml lets every non-null url through; a null url never passes.
        return (html != null && !html.equals(lastBadTrackInfoHtml));
    }

    private void showTrackInfo(final AudioItem finalTrack, final StreamMetadata finalMetadata)
    {
        // The task and pending item are cleared at once on the calling thread. The dialog work is
        // posted to the UI thread because the metadata listener may call in from elsewhere.
        loadTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newShoutcast = "";

                    // empty() is compared by identity. A null metadata object and empty() both give
                    // a title-only dialog.
                    if (finalMetadata != null && finalMetadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (finalMetadata.getSongTitle().length() > 0) {
                            // Example: track title "Radio X" with song title "Tune" gives "Radio
                            // X", two line separators, then "Tune". The trackInfoShoutcast text is
                            // built as five lines: online or offline, current and unique
                            // listeners, peak, maximum and bitrate.
                            trackInfoTitle = finalTrack.title + newline + newline + finalMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = finalTrack.title;
                        }
                        newShoutcast = getString(finalMetadata.streamStatus != 0
                                                            ? R.string.metadata_status_online
                                                            : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                                new Object[] {Integer.valueOf(finalMetadata.currentListeners),
                                                        Integer.valueOf(finalMetadata.uniqueListeners)
                                })
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                                new Object[] {Integer.valueOf(finalMetadata.peakListeners)
                                })
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                                new Object[] {Integer.valueOf(finalMetadata.maxListeners)
                                })
                                + newline
                                + getString(R.string.metadata_bitrate,
                                                new Object[] {Integer.valueOf(finalMetadata.bitrate)
                                });
                    } else {
                        trackInfoTitle = finalTrack.title;
                    }
                    trackInfoShoutcast = newShoutcast;
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The label follows isNewTrackInfoHtml(url): "Valid 7.html" when the url
                    // is non-null and is not the stored lastBadTrackInfoHtml.
                    Analytics.trackEasyEventWithCategory("Audio",
                            "Show Track Info",
                            isNewTrackInfoHtml(finalTrack.uri)
                                    ? "Valid 7.html"
                                    : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws,
     * and the callers here only pass the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm.
    private void showPermissionDialog(int requestCode, final int trackIndex) {
        // Second step of sound assignment: make sure external storage may be written. If a
        // rationale is due, a dialog explains it first; otherwise the system prompt is shown
        // directly. Either way the group number is the request code, so onRequestPermissionsResult
        // can tell the three sound types apart. With permission already granted the sound is set
        // at once and the request is cleared.
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which still holds the group stored above.
                                ActivityCompat.requestPermissions(Audio147116.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Below API level 23 writing system settings needs no runtime check, so this is always
        // true there. From 23 on it needs Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener that branches on the button; back or an outside
        // tap goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound groups used as request codes. A grant applies the stored
        // track index, a denial does nothing, and other codes go to the superclass. The pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean cachedFileExists(String path)
    {
        // False without a cache service or a path; otherwise the path is turned into a file
        // location by the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // A service list identical to this activity's playlist is handed over with no index
                // work. Otherwise it must be the same playlist by isSamePlaylist, or the service
                // keeps its own list untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is unset or no longer points at the service's current
                    // item in the new list, the item is searched for, first as an object, then by
                    // uri. Example: the service sits at 3 playing T and the new list has T at 5,
                    // so index 3 fails the check and indexOf returns 5. No match leaves the new
                    // list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the new list's rows show the service's playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or the lists are the same playlist; a different
            // playlist returned earlier.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Neither result needs handling here.
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true only when the service exists and
                // either has no list or holds the same playlist as the old one. The service is
                // handed the new list further down only in that case, so the later dereference is
                // covered.
                boolean isLoadingAudioPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isLoadingAudioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                // The manager publishes the loaded list through its static slot. The saved shuffle
                // and repeat modes override whatever was stored in the file before the list
                // reaches the service and the adapter.
                Playlist list = Audio147116_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load refreshes the file the next load's age check looks
                    // at.
                    savePlaylist();
                    if (isLoadingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the explicit save, because
                // expandPlaylist asks the manager to save after expanding. It also ends the
                // refresh spinner.
                boolean isLoadingAudioPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isLoadingAudioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist list = Audio147116_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isLoadingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only a failed expansion stops the spinner, because only expansion starts it.
                // Load and save errors are ignored here.
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status text must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist entry's cache record into line with storage and
     * the service. It returns a Boolean that says whether any record changed, and onPostExecute
     * then redraws the rows. onStop cancels it, and the loops stop at the next item once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio147116 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean dirty = false;

            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // Cached files count as available only while storage is available. Without it, every pinned entry
                // loses keep-offline and every downloaded one is reset below.
                boolean canCacheTracksWithoutPrompt = NetworkState.isStorageAvailable();
                // canDownload decides whether queued entries are handed back to the downloader
                // further down.
                boolean metered = NetworkState.canDownload();
                if (owner.audioService != null) {
                    // With the service on another playlist, every row is compared against
                    // AudioItem.empty(), so no row counts as the current track.
                    boolean sameAudioPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem audioItem = sameAudioPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameTrack(audioItem);
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while storage is available and its file is present.
                                // Otherwise keep-offline is cleared.
                                if (cacheItem.downloaded)
                                {
                                    boolean trackIsAvailable = canCacheTracksWithoutPrompt && owner.cachedFileExists(cacheItem.fileName);
                                    if (!trackIsAvailable)
                                    {
                                        owner.audioCacheService.setPinned(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean trackIsAvailable = canCacheTracksWithoutPrompt && owner.cachedFileExists(cacheItem.fileName);
                                    if (trackIsAvailable) {
                                        owner.audioCacheService.setPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // While downloads are possible, queued tracks that are cacheable and not
                                // live are handed to download again.
                                if (metered && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAudioPlaylist || !sameTrack)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. Any
                            // other service state leaves it untouched via continue.
                            if (sameAudioPlaylist && sameTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        audioCacheService = owner.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = owner.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    audioCacheService = owner.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                audioCacheService.setStatus(url, state);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run. continue skips setting
                    // the dirty flag when a record needed no change.
                    int playListSize = owner.playlist.size();
                    for (int i = 0; i < playListSize && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean useCachedDownload = canCacheTracksWithoutPrompt && owner.cachedFileExists(cacheItem.fileName);
                                    if (!useCachedDownload) {
                                        owner.audioCacheService.setPinned(url, false);
                                    } else continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean useCachedDownload = canCacheTracksWithoutPrompt && owner.cachedFileExists(cacheItem.fileName);
                                    if (useCachedDownload) {
                                        owner.audioCacheService.setPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else continue;
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when something changed and the task was not cancelled, and only while
            // the list view exists.
            boolean dirty = ((Boolean) result).booleanValue();
            if (!isCancelled() && dirty && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the service's local broadcasts. Everything is ignored while the service plays a
     * different playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant, otherwise valueOf throws.
                // Every handled state ends by redrawing the rows so their play indicators follow.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // A title other than no_track is cleared on stop, so the no_track text
                        // stays while stale track text is removed.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // While preparing, the pause button already shows, and the position
                            // resets to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is used both for the bar and the time
                    // label.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String progressLabel = TimeFormatter.formatTime(seekPosition);
                    setCurrentTimeText(progressLabel);
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. With the service stopped and a real title on
                // screen, the title is cleared instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache error shows its message; a cache state change redraws the rows.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                showToast(intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE"));
            } else if (playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so saved state and the stop logic
        // still see the latest text.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void stopTitleBlink()
    {
        // Stops the ticks and forces the label visible, since a tick may have left it hidden.
        // Nothing happens before the time view has been found.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist()
    {
        // Starts a fresh expansion. A playlist carrying the cache key, current modes and owner
        // class is put in the manager's slot, and the EXPAND intent names the four resource arrays
        // for files, titles, descriptions and types, plus the save file. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio147116_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio147116/playlist_601131_278432_147116";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio147116_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio147116_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio147116_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio147116_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio147116_track_types);

        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147116_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylistPosition()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is saved, and -1 (no row fully visible) becomes 0.
            // refreshPlaylistView scrolls back to it. The player state and current index are saved
            // alongside it when a playlist exists.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void applyThemeColors(int colorPrimaryValue)
    {
        int toolbarTheme;
        if (colorPrimaryValue == -1)
        {
            toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                android.content.res.Resources.Theme themedContext = ThemeUtils.createTheme(this, toolbarTheme);
                colorPrimaryValue = ThemeUtils.getTextColor(themedContext);
                this.activeColor = colorPrimaryValue;
            }
        }
        else
        {
            this.activeColor = colorPrimaryValue;
        }

        this.inactiveColor = this.activeColor;

        toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            android.content.res.Resources.Theme themedContext = ThemeUtils.createTheme(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(themedContext, this.activeColor);
        }

        ImageView img = (ImageView) this.findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
        img = (ImageView) this.findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, with only its text changed before each show.
            // Null or empty messages are ignored.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Without the refresh item yet, the spinner is started once the options menu is created.
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not start a
        // spinner that is no longer wanted.
        this.progressPending = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio147116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onClick(View v)
    {
        // Play gives the service this playlist and the current index, or 0 without a playlist.
        // Prev and next go to the service only when it plays this playlist; otherwise the local
        // index moves and the rows are redrawn. Shuffle toggles between its two modes. Repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Audio", "Play", "Audio147116");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other row is played and logged as a Play event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147116");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio147116_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // yields nothing. The buttons are looked up and wired to onClick afterwards, so they must
        // come from that layout or the main layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean keepTrackInfo;
        // Restores dialog, title and spinner state. A restored pendingItem counts as track info in
        // use just like an open dialog, so the playlist load below passes a max age of 0.
        if (savedInstanceState != null)
        {
            keepTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = keepTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                keepTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            keepTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // If the manager is idle, an expandable playlist is loaded from its file and a fixed one
        // is built directly from the four resource arrays. If the manager is busy, its broadcast
        // will deliver the list, so only the flags and the spinner are set up.
        if (!Audio147116_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio147116_track_types,
                    R.array.Audio147116_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !keepTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio147116/playlist_601131_278432_147116";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio147116_track_files,
                        R.array.Audio147116_track_titles,
                        R.array.Audio147116_track_descriptions,
                        R.array.Audio147116_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Without saved state the expandability flags are computed again, because they
                // were not restored.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio147116_track_types,
                        R.array.Audio147116_track_files);
            }
            if (Audio147116_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            screenRotationValue = display.getRotation();
        }
        // Theme colours are applied with -1 first; onToolbarSwatchReady may apply them again with
        // a real colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion and a SAVED one reloads with the one-day age limit; any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Audio147116_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The dialog's scroll offset is read live only while it is showing, otherwise the last
        // stored value is kept.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        if (null == null)
        {
            super.onPause();
        }
        // Saving the scroll position on every pause keeps it for the next refreshPlaylistView.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        if (null == null)
        {
            super.onResume();
        }
    }

    @Override
    public void showContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected reads back. Groups: 6 info, 11 download and play, 12 download, 13
        // cancel download, 19 delete, 1 to 3 sounds, 4 share. A null track gets the generic header
        // but still gets the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            int menuId = Menu.NONE;
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, menuId, R.string.audio_context_menu_track_info);
                // A remote file's download items follow its cache state: cancel while it is
                // queued or downloading, delete once cached, else download (and play).
                if (audioCacheService != null && track.isDownloadable() && !track.type.isLiveStream())
                {
                    CacheItem.CacheState state = audioCacheService.getStatus(track.uri);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, menuId, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(track.uri)) {
                        menu.add(19, position, menuId, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(11, position, menuId, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, menuId, R.string.audio_context_menu_download);
                    }
                }
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching the check
            // in setItemAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, menuId, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, menuId, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, menuId, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, menuId, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // With settings writable the storage-permission step runs at once. Otherwise
                    // the write-settings screen comes first and onActivityResult carries the
                    // request on.
                    if (canWriteSettings()) {
                        showPermissionDialog(1, id);
                    } else {
                        requestWriteSettingsThenSetSound(1, id);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        showPermissionDialog(2, id);
                    } else {
                        requestWriteSettingsThenSetSound(2, id);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        showPermissionDialog(3, id);
                    } else {
                        requestWriteSettingsThenSetSound(3, id);
                    }
                }
                return true;
            }
            case 4: {
                if (shareMenuEnabled) {
                    intent = null;
                    int errorId = 0;
                    // Share text for the chosen row, falling back to the app name when the text is
                    // empty; missing playlist or row shows an error toast instead.
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            String text = nowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        this.pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                AudioItem track = this.playlist.getItem(id);
                if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
                    return true;
                }
                // Download-and-play wraps a PLAY intent for this row in a PendingIntent that the
                // cache service fires once the file is ready. The PLAY intent carries the playlist
                // id, the manager prefix, the title and a second PendingIntent that reloads the
                // playlist file. Each PendingIntent gets its own code from RequestCodes.next().
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = track.title;
                Intent playIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio147116_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
                }
                Intent loadIntent = Audio147116_PlaylistManager.createLoadIntent(this, "Audio147116_playlist.json");
                playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Without a bound cache service the same request goes out as a DOWNLOAD intent
                // with autoplay on.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(track.uri, false, true, service);
                } else {
                    Intent download = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                    download.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                    download.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", service);
                    startService(download);
                }
                break;
            }
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri, false);
                        } else {
                            Intent service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);
                break;
            case 16:
                // Pause and stop apply only when the row is the service's current track on this
                // same playlist; otherwise nothing is sent.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                boolean needUpdate = false;
                // For the service's current track the service seeks to 0 and the saved progress is
                // reset; for any other row only the cache service's progress is reset. The rows
                // are redrawn only if something changed.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(id), 0);
                        }
                        needUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(id), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent service = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", track.uri);
                            startService(service);
                        }
                    }
                }
                return true;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Only the download-and-play and play groups fall through to here, so only they are logged
        // as Play events.
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEventWithCategory("Audio", "Play", "Audio147116");
        return true;
    }

    @Override
    protected void onStart()
    {
        if (null == null)
        {
            super.onStart();
        }
        // playerType is refreshed from the saved default on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses the START action unless a bind is already in progress or done; the
        // connection callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null and onStop nulls it after unregistering, so
        // the start-stop pairs never register twice.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Audio147116.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started as well as bound, so that a download goes on after onStop.
        if (!cacheConnected) {
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Refreshes the controls from whatever is known now; the service callback refreshes them
        // again once bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        if (null == null)
        {
            super.onStop();
        }
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio147116_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled because it reads this activity's fields and services, which
        // are released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Nulling these forces fresh lookups after restart, which is also how playTrack and
        // updatePlaybackUi refresh the title.
        titleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int perceivedColor, int primaryColor)
    {
        // -1 means no perceived colour, so the controls background keeps its colour. The primary
        // colour is passed on, where -1 again means the theme colour.
        if (perceivedColor != -1) {
            this.toolbarColor = perceivedColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // The info fetch is cancelled so its callback does not post dialog work for a destroyed
        // activity; the blinker is stopped for the same reason.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. OK and cancel both mark the dialog
                // as no longer showing.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog.Builder titleBuilder = builder.setTitle(R.string.track_info_dialog_title);
                AlertDialog.Builder viewBuilder = titleBuilder.setView(this.trackInfoView);
                AlertDialog.Builder okBuilder = viewBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        trackInfoShowing = false;
                    }
                });
                AlertDialog.Builder cancelBuilder = okBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        trackInfoShowing = false;
                    }
                });
                dialog = cancelBuilder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and clears its state;
                // without a task nothing else changes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Each of the five sections (artist, album, year, trackInfoShoutcast text,
            // description) shows its heading, divider and text only when its text is non-empty,
            // and hides all three otherwise. The title falls back to track_has_no_title.
            if (this.trackInfoShowing && this.trackInfoView != null)
            {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View listHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View listLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView listTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.VISIBLE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.VISIBLE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setText(this.trackInfoArtist);
                        listTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.GONE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.GONE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setVisibility(View.GONE);
                    }
                }

                listHeading = this.trackInfoView.findViewById(R.id.album_heading);
                listLine = this.trackInfoView.findViewById(R.id.album_line);
                listTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.VISIBLE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.VISIBLE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setText(this.trackInfoAlbum);
                        listTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.GONE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.GONE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setVisibility(View.GONE);
                    }
                }

                listHeading = this.trackInfoView.findViewById(R.id.year_heading);
                listLine = this.trackInfoView.findViewById(R.id.year_line);
                listTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.VISIBLE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.VISIBLE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setText(this.trackInfoYear);
                        listTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.GONE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.GONE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setVisibility(View.GONE);
                    }
                }

                listHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                listLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                listTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.VISIBLE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.VISIBLE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setText(this.trackInfoShoutcast);
                        listTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.GONE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.GONE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setVisibility(View.GONE);
                    }
                }

                listHeading = this.trackInfoView.findViewById(R.id.description_heading);
                listLine = this.trackInfoView.findViewById(R.id.description_line);
                listTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.VISIBLE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.VISIBLE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setText(this.trackInfoDescription);
                        listTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the restored offset is applied after the new description
                            // text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (listHeading != null)
                    {
                        listHeading.setVisibility(View.GONE);
                    }
                    if (listLine != null)
                    {
                        listLine.setVisibility(View.GONE);
                    }
                    if (listTextView != null)
                    {
                        listTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses how info is fetched for the pending track. Live streams go through
            // isNewTrackInfoHtml, bundled assets are read from an asset file descriptor, and
            // anything else is read by url. Each path ends in showTrackInfo or DIALOG_TRACK_INFO
            // and removes the progress dialog on the UI thread.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream's metadata is fetched only when its url is non-null and
                    // differs from lastBadTrackInfoHtml. Otherwise the dialog opens with
                    // StreamMetadata.empty(), which shows the title only.
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask downloader = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata response) {
                                showTrackInfo(item, response);
                            }
                        });
                        this.loadTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                MetadataCallback callback = new MetadataCallback()
                {
                    @Override
                    public void onMetadata(final TrackMetadata tags)
                    {
                        loadTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // Tag title wins when present; otherwise the playlist title is
                                    // used. Missing tags give empty artist, album and year.
                                    trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                            ? tags.title
                                            : item.title;
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                    this.loadTask = assetInfoTask;
                    try
                    {
                        String uri = item.uri;
                        String audioFolder = playlist != null ? playlist.assetFolder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null)
                        {
                            this.uiHandler.post(new Runnable() {
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask streamInfoTask = new UrlTrackInfoTask(callback);
                this.loadTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no pending track exists, which can happen if the dialog is prepared
            // after the state was cleared; the progress dialog is removed and the case is logged.
            if (this.uiHandler != null)
            {
                this.uiHandler.post(new Runnable()
                {
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEasyEventWithCategory("Audio",
                    "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when visible and removed
        // otherwise.
        if (shareMenuVisible)
        {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true
        );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int id;
        Playlist.RepeatMode repeatMode;
        // Checks the submenu entries that match the saved shuffle and repeat modes; a repeat mode
        // outside the three cases checks OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId())
        {
            // This menu entry always shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saving the scroll position before expanding lets refreshPlaylistView return to
                // the same row when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Audio", "Refresh", "Audio147116");
                Analytics.trackEasyEventWithCategory("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_single:
            {
                // Repeat choices take effect only when a playlist exists; otherwise the item goes
                // to the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String text = "";
                // With a service track, the service's text is wrapped in listening_to unless it is
                // empty or no_track, and a shareable current item adds its uri. Without one, the
                // playlist's current item is formatted by nowPlayingText. Empty text falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0
                            || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                    text = nowPlaying;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        // Items not handled above go to the superclass, and its answer becomes the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

}
