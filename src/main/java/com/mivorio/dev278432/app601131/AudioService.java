package com.mivorio.dev278432.app601131;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the Playlist that the bound screens hand over with setPlaylist, one MediaPlayer at a
 * time: bundled assets through an AssetFileDescriptor from the playlist's asset folder, a track
 * that AudioCacheService holds from its cached file, anything else by its uri (streamed). Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and
 * bound for the getters. Every change goes out as a local broadcast; while a track is loaded the
 * service runs in the foreground with a notification that reopens the owning screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev278432.app601131.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = P + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The live instance, so that the playlist managers' static hooks reach it. */
    private static AudioService instance;

    /** 0 on the audio screens, 2 on the podcast screens; sent with STATE_CHANGED. */
    public int playerType;
    /** The index of the track loaded or last played. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** The loaded track. The screens move the playlist's index before a PLAY reaches here. */
    private AudioItem playingItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int seekOnPrepared;
    /** A PLAY for a playlist not held yet waits here until onPlaylistLoaded brings that id. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** START only creates the service; the other actions drive the player. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if ((id != null) && (load != null) && ((playlist == null) || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingSeek = seek;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                sendPosition(player.getCurrentPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            move(playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(playlist != null && playlist.moveToPrevious());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays track index (-1: the playlist's current one, or the first) from seekTo ms (-1: from
     * the start). The track already loaded, paused or playing, goes on rather than restarts.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if ((state != PlayerState.Stopped) && item.isSameTrack(playingItem)) {
            playlist.setCurrentIndex(index);
            currentTrackIndex = index;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index, Math.max(seekTo, 0));
    }

    /** After NEXT or PREVIOUS moved the index: a loaded player plays the new track, a stopped one only reports it. */
    private void move(boolean moved) {
        if (!moved) {
            return;
        }
        if (state != PlayerState.Stopped) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            currentTrackIndex = playlist.getCurrentIndex();
            broadcastManager.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED")
                    .putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
        }
    }

    private void startTrack(int index, int seekTo) {
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        playingItem = item;
        String cachedFile = AudioCacheService.findCachedFile(item.uri);
        streaming = !item.isAsset() && !item.isLocalFile() && (cachedFile == null);
        seekOnPrepared = seekTo;
        setNowPlayingText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if ((playlist.assetFolder != null) && !"".equals(playlist.assetFolder)) {
                    path = playlist.assetFolder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource((cachedFile != null) ? cachedFile : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void stop() {
        releasePlayer();
        playingItem = null;
        streaming = false;
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stops, then reports the failure, so the message outlasts the Stopped update. */
    private void fail(String detail) {
        String title = nowPlayingText;
        stop();
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, title, detail)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track the playlist's repeat mode picks the next one; none left stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("error " + what + ", " + extra);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (hasTrack()) {
            sendPosition(mp.getCurrentPosition());
        }
    }

    private void sendPosition(int position) {
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                .putExtra(P + "extra.SEEK_POSITION", position)
                .putExtra(P + "extra.FILE", playingItem != null ? playingItem.uri : null));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", text));
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(P + "extra.CURRENT_ITEM", getCurrentItem()));
        updateNotification();
    }

    /** Foreground while a track is loaded; Pause is offered while it plays. */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent open = new Intent().setClassName(this, ownerClassName()).putExtra("fromNotification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setShowWhen(false);
        if (state != PlayerState.Paused) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), PendingIntent.getService(
                    this, 0, new Intent(ACTION_PAUSE, null, this, AudioService.class), 0));
        }
        startForeground(NOTIFICATION_ID, builder.build());
        if (state == PlayerState.Paused) {
            stopForeground(false);
        }
    }

    private String ownerClassName() {
        String id = (playlist != null && playlist.id != null ? playlist.id : "");
        return id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
    }

    /**
     * Called by the playlist managers on their worker thread after a load, before the
     * PLAYLIST_LOADED broadcast. It completes a PLAY that waits for this playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (loaded != null) && (loaded.id != null)
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, service.pendingSeek);
                }
            }
        });
    }

    /**
     * Called by the playlist managers after an expand, with the expanded list. The screens hand
     * it over themselves with setPlaylist on PLAYLIST_EXPANDED.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance: the screens share it and read its current index. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Called by the screens right after playerType; the service has no use for the value. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** A track is prepared, so position and duration are known. */
    public boolean hasTrack() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /** The loaded track comes from a URL rather than a bundled or local file. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public boolean isPlayingCachedFile() {
        return hasTrack() && !streaming;
    }

    /** The loaded track, else the playlist's current one; AudioItem.empty() rather than null. */
    public AudioItem getCurrentItem() {
        AudioItem item = (playingItem != null ? playingItem : (playlist != null ? playlist.getCurrentItem() : null));
        return (item != null ? item : AudioItem.empty());
    }

    /** In ms; -1 without a prepared track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** A track still preparing starts at ms. */
    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        } else if (state == PlayerState.Preparing) {
            seekOnPrepared = ms;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
