package com.mivorio.dev278432.app601131;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio playlist screen. Audio147114_PlaylistManager loads the list (expanding it from the resource
 * arrays when no saved copy is fresh), a tapped row plays through the bound AudioService, and the
 * track info dialog is filled by this screen's own callbacks, Audio147114_TrackInfoListener,
 * Audio147114_TrackMetadataCallback, ShowTrackInfoErrorRunnable and
 * Audio147114_UnableToGetTrackInfoRunnable.
 */
public class Audio147114 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private final Handler handler = new Handler();
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0x80ffffff;

    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed, written by Audio147114_TrackInfoListener.
     */
    volatile String trackInfoError;

    // Polls the position once a second while the service plays.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            refreshPlaybackUi();
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio147114_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
        }
        if (textColor != -1) {
            activeColor = textColor;
        }
        updateIndicators();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio147114_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarThemeId), activeColor);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved list younger than a day is loaded; otherwise the manager reports NOT_LOADED and
        // the list is expanded from the resource arrays.
        if (!Audio147114_PlaylistManager.isLoading(this) && !Audio147114_PlaylistManager.isExpanding(this)) {
            Intent intent = Audio147114_PlaylistManager.createLoadIntent(this, "Audio147114_playlist.json");
            intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        }
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent i = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
        bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, filter);
        String prefix = Audio147114_PlaylistManager.getActionPrefix();
        filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(progressUpdater);
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio147114/playlist_601131_278432_147114";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        Audio147114_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio147114_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio147114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Audio147114_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio147114_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio147114_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio147114_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Audio147114_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            playlist = Audio147114_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                return;
            }
            playlist.shuffleMode = getShuffleMode();
            playlist.repeatMode = getRepeatMode();
            // The service keeps its own instance of this list while it plays it.
            if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio147114.this, Audio147114.this, Audio147114.this,
                        playlist, null, R.layout.audio_list_row_audio147114));
            } else {
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            refreshPlaybackUi();
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlayingCurrentPlaylist()) {
                refreshPlaybackUi();
                String error = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (error != null) {
                    ((TextView) findViewById(R.id.track_title)).setText(error);
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Title, times, seek bar and play/pause from the service; the placeholder title and 0:00 while
     * it plays another list or none.
     */
    private void refreshPlaybackUi() {
        handler.removeCallbacks(progressUpdater);
        boolean current = isPlayingCurrentPlaylist() && audioService.hasTrack();
        boolean playing = current && audioService.isPlaying();
        int position = current ? Math.max(audioService.getCurrentPosition(), 0) : 0;
        int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
        ((TextView) findViewById(R.id.track_title)).setText(current ? audioService.getNowPlayingText() : getString(R.string.no_track));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(duration));
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setEnabled(current);
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            handler.postDelayed(progressUpdater, 1000L);
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateIndicators();
    }

    private void playTrack(int trackIndex) {
        if ((playlist != null) && (audioService != null)) {
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Audio147114_PlaylistManager.getActionPrefix());
            startService(intent);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEventWithCategory("Audio", "Play", "Audio147114");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            playTrack((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if ((id == R.id.pause) && (audioService != null)) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if ((id == R.id.prev) && isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if ((id == R.id.next) && isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (id == R.id.indicator_shuffle) {
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            Playlist.ShuffleMode mode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (on) {
                    playlist.shuffle();
                }
            }
            getAppPreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
            Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % 3];
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                playlist.repeatMode = mode;
            }
            getAppPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
            Toast.makeText(this, (mode == Playlist.RepeatMode.ONE_TRACK) ? R.string.repeating_current_song :
                    (mode == Playlist.RepeatMode.ALL_TRACKS) ? R.string.repeating_all_songs : R.string.repeat_is_off,
                    Toast.LENGTH_SHORT).show();
        }
        updateIndicators();
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app601131.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The shuffle and repeat indicators in the active color while their mode is on.
     */
    private void updateIndicators() {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter((getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        repeat.setImageResource((repeatMode == Playlist.RepeatMode.ONE_TRACK) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter((repeatMode != Playlist.RepeatMode.OFF) ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Group 6 is track info; the item id carries the track index.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if ((item.getGroupId() != 6) || (playlist == null)) {
            return super.onContextItemSelected(item);
        }
        // onPrepareDialog for dialog 3 reads pendingTrack, so it is set before showDialog.
        pendingTrack = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    /**
     * False for a null URI. True when the URI differs from the last one that failed.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(trackInfoError);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearTrackInfo(Audio147114.this);
                        removeDialog(3);
                    }
                }
            });
            return pd;
        } else if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The third field of this screen is the genre.
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: a live stream's 7.html figures (skipped for the
     * last URL that failed), else the file's tags, through this screen's four callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews(this);
            return;
        }
        if (id != 3) {
            return;
        }
        final AudioItem track = pendingTrack;
        if (track == null) {
            handler.post(new Audio147114_UnableToGetTrackInfoRunnable(this));
            Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AudioItem null)");
        } else if (track.type.isLiveStream()) {
            if (isNewHtml(track.uri)) {
                final Audio147114_TrackInfoListener listener = new Audio147114_TrackInfoListener(this, track);
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        if (metadata != null) {
                            listener.onSuccess(metadata);
                        } else {
                            listener.onError(track.uri, -1);
                            handleTrackInfo(Audio147114.this, track, StreamMetadata.empty());
                        }
                    }
                });
                trackInfoTask = task;
                task.execute(track.uri);
            } else {
                // Posted, so dialog 3 is showing before it is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTrackInfo(Audio147114.this, track, StreamMetadata.empty());
                    }
                });
            }
        } else if (track.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio147114_TrackMetadataCallback(this, track));
            trackInfoTask = task;
            try {
                String folder = playlist.assetFolder;
                task.execute(getAssets().openFd(((folder != null) && !folder.isEmpty()) ? folder + "/" + track.uri : track.uri));
            } catch (IOException e) {
                clearTrackInfo(this);
                handler.post(new ShowTrackInfoErrorRunnable(this, track));
            }
        } else {
            UrlTrackInfoTask task = new UrlTrackInfoTask(new Audio147114_TrackMetadataCallback(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    static void clearTrackInfo(Audio147114 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    static void resetTrackInfoState(Audio147114 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info: its figures, and the song title under the track's, unless the
     * metadata is the empty one.
     */
    static void handleTrackInfo(Audio147114 owner, AudioItem item, StreamMetadata metadata) {
        owner.removeDialog(3);
        clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoComment = "";
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                owner.trackInfoTitle += nl + nl + metadata.getSongTitle();
            }
            owner.trackInfoComment = owner.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + owner.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + owner.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + owner.getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + owner.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoDescription = item.description;
        resetTrackInfoState(owner);
        updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", owner.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; an empty field hides its heading,
     * line and text. The genre takes the third place, the stream figures (comment) the fourth.
     */
    static void updateTrackInfoViews(Audio147114 owner) {
        View view = owner.trackInfoView;
        if (view == null) {
            return;
        }
        boolean titled = (owner.trackInfoTitle != null) && (owner.trackInfoTitle.length() > 0);
        ((TextView) view.findViewById(R.id.title_text)).setText(titled ? owner.trackInfoTitle : owner.getString(R.string.track_has_no_title));
        showField(view, owner.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showField(view, owner.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        showField(view, owner.trackInfoGenre, R.id.year_heading, R.id.year_line, R.id.year_text);
        showField(view, owner.trackInfoComment, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showField(view, owner.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
        view.findViewById(R.id.scrollview).scrollTo(0, owner.trackInfoScrollY);
    }

    private static void showField(View view, String value, int heading, int line, int text) {
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        ((TextView) view.findViewById(text)).setText(value);
        view.findViewById(text).setVisibility(visibility);
    }
}
