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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own row click listener, row context-menu builder and button click listener,
 * so PlaylistAdapter and the player buttons call back into the methods below.
 */
public class Podcast21674 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
View.OnClickListener {
    /**
     * Its adapter is a PlaylistAdapter created on the first refreshList call and later re-pointed
     * at new playlists and at the cache service as they arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item, which onCreateOptionsMenu keeps
     * only when needsRefreshAction is set; showRefreshProgress and hideRefreshProgress expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu item exists, so onCreateOptionsMenu can show the
     * progress later; saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * True for expandable playlists; decides whether the refresh menu item survives
     * onCreateOptionsMenu, and is saved under "NeedRefreshAction".
     */
    private boolean needsRefreshAction;
    /**
     * Filled in onCreate from AppUtils.getAppNameResId only while still -1, then passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeIndex = -1;
    /**
     * A permission request that is waiting for the user: as the code uses it, this field holds the
     * ringtone group (1, 2 or 3) from the context menu, and -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * The list index of the item waiting for a permission answer, paired with pendingTrackIndex;
     * both are reset to -1 together whenever the request ends.
     */
    private int pendingPlayerType = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created once by setRepeatMode and reused, so rapid repeat-mode taps replace the shown text
     * instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel listener clear it,
     * and it is saved so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;

    @SuppressWarnings("unused")
    private int trackInfoFlags = 0xDFFFFFFF;
    @SuppressWarnings("unused")
    private int trackInfoFlagsAlt = 0xDFFFFFFF;
    /**
     * These track info strings are written by showTrackInfo, read by onPrepareDialog for dialog 2
     * and saved in onSaveInstanceState so the dialog text survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; non-null means a fetch is in flight, and it is saved
     * as a Parcelable so onCreate treats the info as still pending after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose status fetch produced no metadata; isNewHtml uses it to
     * skip refetching that stream, and volatile makes the write from the task listener visible to
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * BIND_AUTO_CREATE makes bindService create the audio service if it isn't running.
     */
    private static final int AUDIO_SERVICE_CONNECTION_FLAGS = Context.BIND_AUTO_CREATE;
    /**
     * The cache service is also bound with BIND_IMPORTANT, which raises its process importance
     * along with this activity's.
     */
    private static final int AUDIO_CACHE_CONNECTION_FLAGS = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;

    private AudioService audioService;
    /**
     * Set by the connection callback and cleared on disconnect or unbind; onStart and playTrack
     * bind only while it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks a bindService call whose callback hasn't arrived yet, so a second onStart doesn't bind
     * twice; onStop resets it.
     */
    private boolean audioServiceBindPending = false;
    /**
     * These three flags gate the ringtone, alarm and notification groups 1 to 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Asks the service connection or refreshList to start track 0; onCreate resets it to false on
     * each creation.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch;
     * consumed and reset to -1 by the service connection or refreshList, whichever sees the bound
     * service first.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    /**
     * showShareItem adds the Share row action in the context menu; showShareMenu pins the toolbar
     * share action in onCreateOptionsMenu or removes it.
     */
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * Whether the playlist can be expanded by the playlist manager; drives loading in onCreate,
     * the reload in onRestart and the save in onStop, and is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSource cacheListener;

    /**
     * seekBar and titleView are cleared in onStop; titleView and currentTimeView are looked up
     * lazily by the setters below.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Visibility the next blinker run applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the elapsed-time view between visible and invisible, skipping the flip while
     * that view hasn't been looked up yet.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing without a bound service or a seek bar, so once onStop clears seekBar
            // the updates stop until a seek bar is set again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the bar then
                    // receives -1 as well and the time text resets to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself through the seek bar only while playing, so
                    // after a pause or stop the loop ends and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Last error text shown in the title view; saved under "StatusText" and reapplied through
     * setStatusText in onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Rotation of the default display captured at the end of onCreate, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Static, so it is shared by every instance; it gates the Download and Download-and-play rows
     * in showContextMenu.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Callback for the audio service binding started in onStart or playTrack; it decides which
     * playlist object the service and this screen share and then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service instance is taken from the binder's serviceReference, so this works only
            // for binders of type ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // The three cases: the service has no tracks and takes this playlist; the service
            // holds an equivalent copy and this screen adopts that copy so both agree on the
            // current index and state; or it plays a different playlist and is left alone.
            if ((playlist != null) && (audioService != null)) {
                // Playlist the service is using
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service doesn't have a playlist: tell it to play ours
                    audioService.setPlaylist(playlist);
                    // The service's player type is set to the same value 2 that every play request
                    // in this class sends.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    // Adopting the service's object, not the local one, keeps the adapter showing
                    // the index and state the service is actually advancing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service has a copy of our playlist
                        // Switch to that
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Start looking for enqueued URIs that are actually in the cache
                cacheRefreshTask = new CacheRefreshTask();
                // The reconciliation is started again each time the service connects, because
                // which item counts as current depends on the service's playlist.
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // An explicit track from the launching intent wins over the generic request; for
                // example, AutoPlayTrack 3 calls playTrack(3), then both markers reset so the
                // track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

	        // Rebuilding the options menu lets onPrepareOptionsMenu show or hide the
	        // go-to-current-track item for the new service state.
	        supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference stays until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Callback for the cache service binding made in onStart; it loads cache data, lets the audio
     * service re-enqueue this playlist, attaches the cache to the list adapter and starts
     * reconciliation.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The shared cache file is merged first, then this screen's own file is selected as
            // current; onStart repeats the same pair when it finds the service already bound.
            audioCacheBound = true;

            // Load the caches from files
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21674_cache.dat");

            // Tell the audio service to re-enqueue tracks,
            // in case they weren't after it was unbound.
            if ((audioService != null) && (playlist != null)) {
                // Playlist the service is using
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service is playing this playlist, reenqueue the files
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // This happens only when the audio service is already on an equivalent
                    // playlist, so a different playlist's playback isn't touched.
                    audioService.setAutoPlay(true);
                }
            }

            // Tell the adapter about the cache
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // Attaching the cache lets rows show download and progress state; disconnect and
            // onStop detach it again.
            if (adapter != null) {
                adapter.setCacheTracker(audioCacheService);
            }

            // Start looking for enqueued URIs that are actually in the cache
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped along with the binding.
            audioCacheBound = false;
            cacheListener = null;

            // Tell the adapter about the cache
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheTracker(null);
            }
        }
    };
    /**
     * Shared by both connections, the cache receiver and onStop, which cancels the task and clears
     * this field.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Static checker used by isParentReachable to decide whether the parent screen can be
     * navigated to.
     */
    private static MivorioActivity.ParentChecker navigationHelper =
            new MivorioActivity.ParentChecker();

    /**
     * Build a pending intent that makes the audio service play the given track.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
        // The intent carries the track index, player type 2, the playlist id when there is a
        // playlist, the manager's action prefix, a title only when non-empty, and a nested
        // PendingIntent that asks the playlist manager to load PLAYLIST_FILE;
        // onContextItemSelected passes the result to the cache service as the download-and-play
        // callback.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);

        // With a null playlist the intent simply has no playlist id extra.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast21674_PlaylistManager.getActionPrefix());
        if ((notificationTitle != null) && (!notificationTitle.isEmpty())) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", notificationTitle);
        }

        // The nested load intent points at the same PLAYLIST_FILE that loadPlaylist, savePlaylist
        // and expandPlaylist use.
        Intent loadIntent = Podcast21674_PlaylistManager.getLoadIntent(context, Podcast21674.PLAYLIST_FILE);
        // PendingIntent matching ignores extras. The load intent therefore gets a fresh request
        // code from RequestCodes; with flags 0, a matching existing PendingIntent would be returned
        // with its old extras.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        // With flags 0 the caller must pass a requestCode that no other live play intent uses, or
        // the earlier intent and its track index are reused. onContextItemSelected passes a fresh
        // RequestCodes value.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

        return pendingIntent;
    }

    /**
     * Hand the new playlist to the audio service, carrying over the current track
     * and player state when the service is playing an equivalent playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless a service is bound and there is a new playlist; when the service has
        // no playlist at all, the new one is handed over with no index or state carried across.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the matches and isSamePlaylist comparisons below.
                Playlist.prepare();
                // If the service playlist matches the current playlist, the index search is
                // skipped and only the player state is copied; otherwise it must at least be the
                // same playlist as the new one, or the method returns without touching the
                // service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the item that is currently playing in the new playlist
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item the
                    // service plays; otherwise the item is searched in the new list, first as an
                    // item and then by URI.
                    if ((targetIndex == -1) ||
                            (!AudioItem.areSameTrack(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem()))) {
                        // Example: the service's index is -1 but its current item sits at position
                        // 2 of the new list, so indexOf returns 2 and the new playlist's current
                        // index becomes 2; with no current item the index stays -1 and nothing is
                        // set.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            targetIndex = newPlaylist.indexOf(audioItem);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }

                    // Set the track in the new playlist if it exists
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // Copying the service's state lets showContextMenu read playlist.playerState to
                // decide which play, pause and stop rows apply.
                newPlaylist.playerState = audioService.getState();
            }
            // The service is then given the new playlist with player type 2, whatever path led
            // here except the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: a load or expansion replaces the playlist
     * and updates the service and list, a failed load starts an expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions compared here are the ones onStart adds to this receiver's filter.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it records whether the
                // service was idle or playing the old copy of this playlist.
                boolean resume = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Each received playlist gets repeat OFF and the shuffle mode from
                // currentShuffleMode, overriding what was stored with it.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager hands the result over through its static getPlaylist; null means
                // nothing usable, and the broadcast is then ignored.
                Playlist newPlaylist = Podcast21674_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the audio service is already running, update its playlist
                    updateServicePlaylist(playlist);

                    // refreshList rebinds the adapter and restores the scroll position before the
                    // playlist is written back to disk.
                    refreshList();
                    // The loaded copy is saved again through the manager; the expansion path skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // If the player is currently active, use the new playlist
                    if (resume) {
                        // When the service was idle or on this playlist, it is given the new
                        // object even after updateServicePlaylist has run.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which also shows refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expansion path mirrors the load path above, without the save.
                boolean resume = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast21674_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the audio service is already running, update its playlist
                    updateServicePlaylist(playlist);

                    refreshList();

                    // If the player is currently active, use the new playlist
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the manager returned no playlist, so the spinner
                // can't stay on.
                hideRefreshProgress();
            } else if ("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it doesn't know.
                String errorStatus = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error affects the screen, by stopping the refresh
                            // progress; load and save errors are accepted without change.
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the SetRingtoneService request started by setAsRingtone; both
     * outcomes are accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to audio service broadcasts by redrawing rows, moving the seek bar or showing errors,
     * but only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read before the playlist check, and the check returns early for every
            // action, errors included.
            String action = intent.getAction();

            // Only care about events from our activity's playlist
            if (!isPlayingThisPlaylist()) {
                // Events about another playlist would otherwise mark rows of this one.
                return;
            }

            // A state change redraws every row so the adapter can show the new play or pause
            // state.
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                // Update the play/pause icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is moved only while one is set; the position extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                // Error messages go to the title view through setStatusText, so they are also
                // saved across recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState, then looks the title view up lazily because onStop
     * and playTrack clear the cached reference.
     */
    private void setStatusText(String text){
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view; nothing is shown if the layout has no
     * time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws on status changes, warns when one of this
     * playlist's downloads is deleted, reruns reconciliation when a relevant cache file loads and
     * shows errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change may affect a row's download or play badge, so the whole list is
            // redrawn.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The downloaded URI is looked up in the playlist only when it is non-empty and a
                // playlist exists.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URI belongs to this playlist, so
                // deletions made for other screens stay silent.
                String uri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                    Toast.makeText(Podcast21674.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files this screen loads in onStart and onServiceConnected trigger a
                // new reconciliation and redraw.
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast21674_cache.dat"))) {
                    // A fresh task is created each time, and the field then refers to the newest
                    // one, which is the one onStop cancels.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                // Error toasts are skipped for null or empty messages.
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast21674.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with the audio service's playback; doInBackground returns a Boolean that says whether
     * anything changed, and onPostExecute redraws only then.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        /**
         * With the audio service bound the pass also starts queued downloads and fixes play
         * states; without it, only the downloaded-file checks run.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Becomes true whenever an entry's pin or status is changed, which is what triggers
            // the redraw.
            boolean updateNeeded = false;
            // Copied to a local so the whole pass uses one reference even if onStop clears the
            // field on the main thread meanwhile.
            final AudioCacheService audioCacheService = Podcast21674.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // Audio item the service is playing (which may not be part of this activity's playlist)
                AudioItem audioServiceItem;
                boolean isAudioServicePlaylist;
                // When storage isn't available no file is checked, hasCacheFile stays false, and
                // the steps below unpin or reset the entries they test.
                final boolean streamNetworks = NetworkState.isStorageAvailable();
                // Queued downloads are started only when NetworkState.canDownload allows it.
                final boolean downloadNetworks = NetworkState.canDownload();
                if (audioService != null) {
                    // Playlist the service is using
                    isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only when the service plays an equivalent playlist is its current item used;
                    // otherwise items are compared with AudioItem.empty().
                    if (isAudioServicePlaylist) {
                        audioServiceItem = audioService.getCurrentItem();
                    } else {
                        audioServiceItem = AudioItem.empty();
                    }
                    // The size is read once, so the loop covers the entries present when the pass
                    // started.
                    int count = playlist.size();
                    for (int i = 0; i < count; i += 1) {
                        // Checked per item so that cancel(true) from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrent marks the item the service is playing and decides below
                            // which PLAYING or STREAMING states are kept.
                            final boolean isCurrent = audioItem.isSameTrack(audioServiceItem);
                            // Only URIs the cache service knows are checked; items it has never
                            // seen are left alone.
                            if (audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry flagged as downloaded is unpinned when its file can't
                                // be found, for example after the file was deleted outside the
                                // app.
                                if (cacheItem.downloaded) {
                                    boolean hasCacheFile = false;
                                    if (streamNetworks) {
                                        if (audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                hasCacheFile = file.exists();
                                            }
                                        }
                                    }
                                    // A missing file counts as a change, so the row redraws
                                    // without its downloaded badge.
                                    if (!hasCacheFile) {
                                        // The file has been deleted or was only half-downloaded
                                        audioCacheService.setPinned(uri, false);
                                        updateNeeded = true;
                                    }
                                } else {
                                    // An entry in state DOWNLOADED without the flag is settled
                                    // both ways: pinned when the file exists, reset to NONE when
                                    // it doesn't, and either counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCacheFile = false;
                                        if (streamNetworks) {
                                            if (audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                                    File file = new File(path);
                                                    hasCacheFile = file.exists();
                                                }
                                            }
                                        }
                                        if (hasCacheFile) {
                                            // Set the flag to indicate the file is really there
                                            audioCacheService.setPinned(uri, true);
                                        } else {
                                            // The file has been deleted or was only half-downloaded
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }

                                // Remove old state tags
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads are resumed only when downloads are allowed,
                                // the item can be downloaded and it isn't a live stream; the
                                // download call passes false as its second argument.
                                if ((downloadNetworks) && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        // Start the queued download unless it's a live stream
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.download(audioItem.uri, false);
                                        }
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state left from earlier playback is
                                    // turned into STOPPED unless the item is the service's current
                                    // item of this playlist.
                                    if (!isAudioServicePlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // Fix up current play state
                            if (isAudioServicePlaylist) {
                                // The current item then takes the service's state: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and no change
                                // otherwise. Example: the service streams item B while item A
                                // still says PLAYING; A becomes STOPPED, B becomes STREAMING, and
                                // the list redraws.
                                if (isCurrent) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updateNeeded = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded-file checks run, so play states
                    // and queued downloads are left as they are until the service connects and a
                    // new pass starts.
                    int count = playlist.size();
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasCacheFile = false;
                                    if (streamNetworks) {
                                        if (audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                hasCacheFile = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasCacheFile) {
                                        // The file has been deleted or was only half-downloaded
                                        audioCacheService.setPinned(uri, false);
                                        updateNeeded = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCacheFile = false;
                                        if (streamNetworks) {
                                            if (audioCacheService != null) {
                                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                    String path = audioCacheService.getCachedFilePath(cacheItem.fileName);
                                                    File file = new File(path);
                                                    hasCacheFile = file.exists();
                                                }
                                            }
                                        }
                                        if (hasCacheFile) {
                                            // Set the flag to indicate the file is really there
                                            audioCacheService.setPinned(uri, true);
                                        } else {
                                            // The file has been deleted or was only half-downloaded
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // With no cache service or no playlist the pass changes nothing and reports false.
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            // The result is boxed for the raw AsyncTask signature and unboxed again in
            // onPostExecute.
            return new Boolean(updateNeeded);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so the adapter can be notified directly.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean updateNeeded = (Boolean)result;
            // The redraw happens only when the task wasn't cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && updateNeeded && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play request and
     * then picks one of three ways to get a playlist; the bound service and cache arrive later, in
     * onStart's binding callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart to register the four receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21674_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme index is looked up once per instance and reused for the share text.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // After recreation, both an open info dialog and an info fetch in progress count as
        // pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was running; marking the info as pending makes the load
            // below use a maximum age of 0 instead of a day.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved status is reapplied, through the same lazy title-view lookup.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Refresh flags are restored so onCreateOptionsMenu can resume progress that began
            // before the recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a rotation doesn't restart
        // playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play is off on each creation; only the explicit track from the intent
        // remains.
        autoPlayPending = false;

        // There are three cases. An expandable playlist, while the manager is neither loading nor
        // expanding, loads the saved copy. A non-expandable one is built straight from the resource
        // arrays. While the manager loads or expands, only the expansion status is checked.
        if (!Podcast21674_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21674_track_types,
                    R.array.Podcast21674_track_files);
            // Expandable playlists come from the saved copy; for example a fresh launch passes
            // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, while a recreation with track info showing
            // passes 0.
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Reload at most once a day, unless track info is being shown
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays, with
                // no manager round trip, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The cache key, source, modes and owner class match those expandPlaylist gives
                // the manager, so both routes produce playlists set up the same way.
                builder.cacheKey = REMOTE_PLAYLIST_URL;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast21674_track_files,
                        R.array.Podcast21674_track_titles,
                        R.array.Podcast21674_track_descriptions,
                        R.array.Podcast21674_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21674_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh launch; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21674_track_types,
                        R.array.Podcast21674_track_files);
            }
            // Progress is shown for an expansion in flight but not for a plain load.
            if (Podcast21674_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read through the window manager's default display, which may be null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen that requestWriteSettings opened with
     * request code 50; other codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 belongs to the write-settings flow.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the permission now granted and a selection still pending, the flow
                // continues to the storage permission, passing the group and item index in the
                // order they were stored.
                if ((pendingTrackIndex != -1) && (pendingPlayerType != -1)) {
                    requestStoragePermission(pendingTrackIndex, pendingPlayerType);
                }
            } else {
                // Without the permission the pending selection is dropped, so nothing resumes
                // later.
                pendingTrackIndex = -1;
                pendingPlayerType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the player buttons: play, pause and stop go to the service as intents, previous and
     * next either go to the service or just move the local index, and the repeat indicator cycles
     * the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // A null view is ignored.
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts its current index, or
                    // index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
	                    Intent intent = new Intent(audioService.getPlayAction(),
	                                    null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
	                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        // Play records an analytics event with category "Podcast", action "Play"
                        // and this screen's label.
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21674");
                    }
                    break;
                case R.id.pause:
                    // Pause and stop are sent only when a service is bound, whatever playlist it
                    // plays.
                    if (audioService != null) {
	                    Intent intent = new Intent(audioService.getPauseAction(),
	                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
	                    Intent intent = new Intent(audioService.getStopAction(),
	                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist it moves tracks itself; otherwise only
                    // the local current index moves and the list redraws.
                    if (isPlayingThisPlaylist()) {
	                    Intent intent = new Intent(audioService.getPreviousAction(),
	                            null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Without a playlist the user is told there is none instead.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
	                    Intent intent = new Intent(audioService.getNextAction(),
	                            null, this, audioService.getClass());
                        startService(intent);
                    } else  if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle indicator works out the opposite mode and its message string, but
                // nothing further is done with them here.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                // A missing playlist or repeat mode counts as OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))?
                            playlist.repeatMode: Playlist.RepeatMode.OFF;
                    // The mode cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; for example from OFF a tap
                    // sets ONE_TRACK and shows the repeating-current-song message through
                    // setRepeatMode.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id is the row index and the group id picks the action, matching the groups
     * showContextMenu adds; groups 1 to 3 start the ringtone permission chain and the remaining
     * groups act on the audio and cache services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 has no row and is left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // For groups 1 to 3 the group number is passed on as the ringtone type code, and
        // write-settings permission is checked first, then storage permission.
        if (item.getGroupId() == 1) {
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, id);
                } else {
                    requestWriteSettings(1, id);
                }
            }
        } else if (item.getGroupId() == 2) {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, id);
                } else {
                    requestWriteSettings(2, id);
                }
            }
        } else if (item.getGroupId() == 3) {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, id);
                } else {
                    requestWriteSettings(3, id);
                }
            }
        } else if (item.getGroupId() == 4) {
            // Share sends plain text describing the row's item through an ACTION_SEND chooser.
            if (showShareItem) {
                Intent sendIntent = null;
                if (playlist != null) {
                    // The row index must still be valid in the current playlist, or an error toast
                    // appears.
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        String text = describeItem(audioItem);
                        // describeItem wraps its result in the listening-to string; the app name
                        // is used only when that result is empty.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
        } else {
            // Act on whether or not item applies to the currently playing track
            boolean currentTrack = ((!isPlayingThisPlaylist()) || (!playlist.isCurrentIndex(id)))? false: true;
            // currentTrack is true only when the service plays this playlist and the row is its
            // current index, which also guarantees playlist and audioService are non-null.
            switch (item.getGroupId()) {
                // Group 6 records the item and shows progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play applies only to downloadable items that aren't live streams.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = (playlist != null)? playlist.getItem(id): null;
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            // Download the file in the background and play it when done
                            int requestCode = RequestCodes.next();
                            // A fresh request code keeps this PendingIntent from replacing one
                            // built for another row; the cache service receives it as the callback
                            // that starts playback when the download is done.
                            PendingIntent pendingIntent = buildPendingIntent(this, playlist, id, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly; otherwise it
                                // is started with a DOWNLOAD intent carrying the URI, the
                                // auto-play flag and the callback.
                                if (audioCacheService != null) {
                                    // Bound to the cache service so tell it directly
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Not bound to the cache service so have to start it
                                    Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21674");
                            } else {
                                Toast.makeText(Podcast21674.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download follows the same two routes with no callback and AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = (playlist != null)? playlist.getItem(id): null;
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                // Bound to the cache service so tell it directly
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                // Not bound to the cache service so have to start it
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; there is no start-service route
                // for it.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = (playlist != null)? playlist.getItem(id): null;
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which also applies any saved seek
                // position.
                case 14:
                case 15:
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast21674");
                    break;
                // Pause and stop apply only to the current track of this playlist; they also set
                // player type 2 and auto-play before the intent is sent.
                case 16:
                    if ((audioService != null) && (playlist != null) && currentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
	                    Intent intent = new Intent(audioService.getPauseAction(),
	                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && currentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
	                    Intent intent = new Intent(audioService.getStopAction(),
	                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind seeks the service to 0 and clears saved progress for the current track;
                // for any other track it only clears the saved progress, which needs the cache
                // service.
                case 18:
                    boolean updateAdapter = false;
                    if ((audioService != null) && (playlist != null)) {
                        // Saved progress is cleared too, so a later playTrack won't seek back to
                        // the old spot.
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(id);
                                audioCacheService.setProgress(uri, 0);
                            }
                            updateAdapter = true;
                        } else {
                            // Without the cache service there is nothing to rewind for a
                            // non-current track, and the list isn't redrawn.
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(id);
                                audioCacheService.setProgress(uri, 0);
                                updateAdapter = true;
                            }
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete uses the bound cache service, or starts it with a DELETE intent carrying
                // the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = (playlist != null)? playlist.getItem(id): null;
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class, and its answer is returned.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // The non-service groups report the selection as handled even when their flag kept them
        // from acting.
        return true;
    }

    /**
     * Shows an OK and Cancel dialog with the given message.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okClickListener, so it must tell them apart by its which argument, as
        // the callers here do; cancelling the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Write-settings permission only exists from API 23; earlier devices report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending selection, then asks the user to allow write-settings for the app; the
     * answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
        // As in requestStoragePermission, the ringtone group goes in pendingTrackIndex and the row
        // index in pendingPlayerType.
        pendingTrackIndex = ringtoneType;
        pendingPlayerType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button leaves the selection pending, because the
                            // settings screen's result must find it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the app's write settings screen
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system open the write-settings page
                                // for this app.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            // Every answer other than the positive button drops the pending
                            // selection, and so does dismissal through the cancel listener below,
                            // so onActivityResult has nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User has cancelled
                                pendingTrackIndex = -1;
                                pendingPlayerType = -1;
                                break;
                            default:
                                pendingTrackIndex = -1;
                                pendingPlayerType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingTrackIndex = -1;
                        pendingPlayerType = -1;

                    }
                });
    }

    /**
     * Records the pending selection and makes sure storage permission is granted before
     * setAsRingtone runs, either at once or from onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int ringtoneType, final int itemIndex) {
        pendingTrackIndex = ringtoneType;
        pendingPlayerType = itemIndex;

        // Without the permission, the system dialog is used, after a rationale dialog when the
        // platform says one should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the ringtone group (1, 2 or 3), so
                                    // onRequestPermissionsResult can pick the matching ringtone
                                    // type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Podcast21674.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingTrackIndex);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User has cancelled
                                        pendingTrackIndex = -1;
                                        pendingPlayerType = -1;
                                        break;
                                    default:
                                        pendingTrackIndex = -1;
                                        pendingPlayerType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingTrackIndex = -1;
                                pendingPlayerType = -1;

                            }
                        });
                } else {
                    // Request permission: no explanation
                    ActivityCompat.requestPermissions(Podcast21674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ringtoneType);
                }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Already granted: group 1 sets a ringtone, 2 a notification sound, 3 an alarm
                // sound, and the pending selection is cleared after.
                case 1:
                    setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingTrackIndex = -1;
            pendingPlayerType = -1;
        }
    }

    /**
     * Fills the long-press menu for one row; group ids encode the action and the item id is the
     * row index, which onContextItemSelected reads back. Example: a remote downloadable episode in
     * state NONE that isn't playing, with 120,000 ms of saved progress, gets Download and play,
     * Download, Stream, Rewind and Share.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int itemIndex) {
        int id = itemIndex;
        // Nothing is added for an invalid index or a missing playlist.
        if ((playlist != null) && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every row action except Share needs the bound cache service, because the choices
            // depend on cache state.
            if (audioCacheService != null) {
                // This branch covers remote downloadable items not yet cached; local files, cached
                // and non-downloadable items fall to the else branch.
                if ((audioItem != null) && audioItem.isDownloadable()
                        && (!audioItem.isLocalFile())
                        && (!audioCacheService.isCached(audioItem.uri))) {

                    // Download rows are offered only when the item isn't queued, downloading,
                    // downloaded or playing in the cache.
                    if (showDownloadOptions) {
                        String uri = audioItem.uri;
                        boolean mayCache = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            if (state == CacheItem.CacheState.QUEUED) {
                                ;
                            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                                ;
                            } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                ;
                            } else if (state == CacheItem.CacheState.PLAYING) {
                                ;
                            } else {
                                mayCache = true;
                            }
                        }

                        if (mayCache) {
                            CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                            // Download-and-play is also left out while the item is streaming;
                            // plain Download remains.
                            if (state != CacheItem.CacheState.STREAMING) {
                                menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, id, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel is offered only for an item that is downloading.
                    boolean mayCancel = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri);
                        if (state == CacheItem.CacheState.DOWNLOADING) {
                            mayCancel = true;
                        }
                    }
                    if (mayCancel) {
                        menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String itemUri = audioItem.uri;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    boolean mayStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(itemUri);
                        if (state == CacheItem.CacheState.STREAMING) {
                        } else if (state == CacheItem.CacheState.DOWNLOADING) {
                        } else if (state == CacheItem.CacheState.DOWNLOADED) {
                        } else if (state == CacheItem.CacheState.PLAYING) {
                        } else {
                            mayStream = true;
                        }
                    }
                    if (mayStream) {
                        menu.add(14, id, 0, R.string.audio_context_menu_stream);
                    }

                    // Here currentTrack true implies audioService is non-null, which is why the
                    // calls below can use it unguarded.
                    boolean currentTrack = ((!isPlayingThisPlaylist()) || (!playlist.isCurrentIndex(id)))? false: true;
                    if (currentTrack) {
                        // Pause needs active playback; stop and rewind need playback or a pause,
                        // and rewind also needs a position past 0.
                        if (audioService.isPlaying()) {
                            menu.add(16, id, 0, R.string.audio_context_menu_pause);
                        }
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(17, id, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                                menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // When the current track is stopped, rewind depends on the progress
                            // saved in the cache.
                            if (audioCacheService.getProgress(audioItem.uri) > 0) {
                                menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                            }
                       }
                    } else {
                        // Other rows offer rewind only when saved progress is above 0.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For local, cached or non-downloadable items the state comes from
                    // playlist.playerState, which updateServicePlaylist copies from the service.
                    boolean currentTrack = ((!isPlayingThisPlaylist()) || (!playlist.isCurrentIndex(id)))? false: true;
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is the current track and already playing.
                    if (!currentTrack || (state != AudioService.PlayerState.Playing)) {
                        menu.add(15, id, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        // Pause is offered while playing or preparing, stop unless stopped.
                        if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
                            menu.add(16, id, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache holds.
                    if ((audioItem != null) && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, id, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row when showShareItem is set, whether or not the cache
            // service is bound.
            if (showShareItem) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a fetch finishes; it clears the task markers at once, then on the handler's
     * thread closes the progress dialog, fills the info strings and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Clear the task
        trackInfoTask = null;
        // Clearing the item means onSaveInstanceState no longer saves it, so a later recreation
        // won't refetch.
        trackInfoItem = null;
        // The dialog work is posted so it runs on the thread the handler was created on, whatever
        // thread the listener used.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 discards the progress dialog, so the next showDialog(3)
                    // builds a new one.
                    removeDialog(3);
                    String lineEnd = System.getProperty("line.separator");
                    // info is compared by identity with StreamMetadata.empty().
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        // With a song title the dialog title becomes the item title, two line
                        // breaks and the song title; otherwise just the item title.
                        trackInfoTitle = (info.getSongTitle().length() > 0)?
                                (item.title + lineEnd + lineEnd + info.getSongTitle()): item.title;
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, with online chosen when
                        // streamStatus isn't 0.
                        trackInfoShoutcast = getString((info.streamStatus != 0)? R.string.metadata_status_online: R.string.metadata_status_offline)
                                + lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Album, artist and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item and the scroll starts at the
                    // top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The event label depends on isNewHtml; for a live stream whose fetch just
                    // failed, the listener has already stored its URI, so the label is the invalid
                    // one.
                    showDialog(2);
                    // Record an event indicating whether the info page was usable
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", isNewHtml(item.uri)?
                        "Valid 7.html": "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last failed live stream URI; only one
     * failed URI is remembered. Example: with lastBadHtml = A, A gives false and B gives true.
     */
    private boolean isNewHtml(final String thisHtml) {
        boolean result = false;
        if (thisHtml != null) {
            if (!thisHtml.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, 3 is an indeterminate progress dialog
     * for the fetch; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its rows and scroll view.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Podcast21674.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(Podcast21674.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            }
            // Dialog 3 starts no work itself; onPrepareDialog starts the fetch each time it is
            // shown.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Podcast21674.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the item, so
                // no late result opens the info dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next request build a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Inflates the options menu, pins or removes Share, keeps Refresh only for expandable
     * playlists and resumes refresh progress that started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is forced into the toolbar with the share icon.
        if (showShareMenu) {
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

        // refreshMenuItem is set only here, so progress shown before this point is kept as the
        // refreshInProgress flag.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshProgress now finds the item and expands it.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content banner when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so it can't call back into a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped here; onStop has already unbound it.
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions; unhandled ids, the two shuffle ids and repeat ids with no
     * playlist fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text prefers what the service is playing, then the current playlist item, then
            // the app name.
            case R.id.share:
                text = "";
                // Example: now-playing text "Episode 5" and URI u give the listening-to string for
                // "Episode 5" followed by a space and u.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is treated like no title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null)) {
                        if (text.length() > 0) {
                            text += " ";
                        }
	                    String uri = currentTrack.uri;
                        text += uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described, if there
                    // is one.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                // The app name fallback fills the text when nothing else did.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            // Menu repeat choices pass no message, so setRepeatMode shows no toast for them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // The shuffle items create a local mode value and return false, so the base class gets
            // them.
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                result = false;
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                result = false;
                break;
            case R.id.goto_current_track:
                // The item opens the episode screen only when the service plays this playlist and
                // it has a current index.
                boolean currentTrack = ((playlist != null) && (audioService != null))?
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1)): false;
                if (currentTrack) {
                    int index = playlist.getCurrentIndex();
                    Intent intent = new Intent(this, Podcast21674_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    // The playlist is handed to the manager's static holder before the episode
                    // screen starts, and the screen gets the index as TRACK_INDEX.
                    Podcast21674_PlaylistManager.setPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same spot when
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                // Record the event in analytics
                String category = "Podcast";
                String label = "Podcast21674";
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(category, "Refresh", label);
                Analytics.trackEasyEventWithCategory(category, "Refresh", null);
                break;
            default:
                result = false;
        }
        // Only handled ids return true directly; the rest ask the base class.
        return (result)? result: super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row and the player state are saved for refreshList to restore.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the saved info strings and, for dialog 3, starts the info fetch for
     * trackInfoItem; it runs each time either dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String text;
        switch (id) {
            case 2: {
                // The rows are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))?
                                trackInfoTitle: getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Each of the artist, album, year, status and description sections has a
                    // heading, a divider and a text view; all three are shown when the text is
                    // non-empty and set to GONE otherwise.
                    View rowView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    rowView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // description has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // A null item means nothing to fetch, which is handled at the end of this case.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are fetched through ShoutcastInfoTask; other items read their
                    // metadata from a bundled asset or a URL.
                    if (item.type.isLiveStream()) {
                        // Live stream: only fetch the status page if it hasn't failed before
                        if (isNewHtml(item.uri)) {
                            // A stream whose last fetch failed is skipped, and the dialog shows
                            // its title and description only.
                            trackInfoItem = item;
                            TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    // A null or empty result stores this URI as the failed one
                                    // before the dialog is shown.
                                    if ((info == null) || (info == StreamMetadata.empty())) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(taskListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // For non-stream items the listener ignores the metadata it receives and
                        // shows the item with StreamMetadata.empty(), so only the title and
                        // description appear.
                        trackInfoItem = item;
                        MetadataCallback taskListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // Assets are opened through the asset manager; other URIs go to
                        // UrlTrackInfoTask.
                        if (item.isAsset()) {
                            // Read the track info from the bundled asset
                            AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
                            trackInfoTask = task;
                            try {
                            	String uri = item.uri;
	                            // Example: assetFolder "audio" and uri "ep1.mp3" give
	                            // "audio/ep1.mp3"; a null or empty folder leaves "ep1.mp3".
	                            String folder = (playlist != null) ? playlist.assetFolder : null;
	                            String path = ((folder != null) && (!"".equals(folder)))? folder + "/" + uri: uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset can't be opened, the task markers are cleared and
                                // the dialog shows the item without metadata.
                                e.printStackTrace();

                                // Clear the task
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(taskListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item the progress dialog is removed on the handler's thread and an
                    // error event is recorded.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
	                Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Rebuilt after invalidation, so the go-to-current-track item follows the service's state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            // Visible only when the service plays an equivalent playlist with a current index.
            boolean currentTrack = ((playlist != null) && (audioService != null))?
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1)): false;
            gotoCurrentTrackItem.setVisible(currentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer for the request codes 1 to 3 that
     * requestStoragePermission uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty
            case 1:
                // Granted permission runs the pending action for the stored row index; group 1
                // sets a ringtone, 2 a notification sound, 3 an alarm sound.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // If permission was granted, perform whatever action was pending
                    setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPlayerType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending selection is cleared after any answer, including codes forwarded to the base
        // class.
        pendingTrackIndex = -1;
        pendingPlayerType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist depending on what the playlist manager last did
        if (playlistExpandable) {
            // The ad refresh and status check apply only to expandable playlists.
            AdManager.refreshOnRestart();
            // The status is whatever the manager recorded last.
            PlaylistStatus status = Podcast21674_PlaylistManager.getStatus(Podcast21674.this);
            // After an expansion the playlist is expanded again. After a save, the saved copy is
            // reloaded with the one-day age limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, refresh flags and status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item in flight is saved only when non-null, so onCreate can tell whether a fetch was
        // running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved under "LastBad7Html", the same key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // These flags let onCreate and onCreateOptionsMenu resume the refresh state after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers; each step is skipped when
     * already done, and onStop undoes them in turn.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind-pending flag prevents a second bind while the first callback is still on its
        // way.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START",
                    null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            // Binding alone creates the audio service but doesn't start it; playTrack starts it
            // with a play intent.
            bindService(intent, audioServiceConnection,
                    AUDIO_SERVICE_CONNECTION_FLAGS);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection,
                    AUDIO_CACHE_CONNECTION_FLAGS);
        } else {
            // When the cache was still bound, its files are reloaded and this screen's file made
            // current, the same pair the connection callback runs.
            if (audioCacheBound && audioCacheService != null) {
                // Need to reload the cache
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrent("Podcast21674_cache.dat");
            }
        }

        // Each receiver is created only when its field is null; onStop nulls the fields so the
        // next start registers them again.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            // The default category is added to each filter along with the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Audio service events for state, now-playing text, position, track and errors.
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

        // Results of the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the playlist manager's load, save and expand work.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist, stops reconciliation, unbinds both services, asks the cache to
     * save, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved before the screen stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Podcast21674_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // Cancelling lets the running pass stop at its next item check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Only the bound flag and pending flag are reset; the audioService reference stays until
        // onDestroy.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }

        // The adapter stops reading the cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }
        // The save request gets the service reference before the field is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }
        // The four receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // The cached views are dropped so the next lookups find the current layout.
        titleView = null;
        seekBar = null;

        // Progress is collapsed so it isn't left spinning while the screen is stopped.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int pixelSize) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves the local index to the row, then, when both the row's item and a bound service exist,
     * hands over this playlist and starts the service with a play intent for that index.
     */
    private void playTrack(final int listIndex) {
        if (playlist != null) {
            // The index moves even when no service is bound, so the list shows the choice.
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter rather than the playlist.
        AudioItem audioItem = (adapter != null)? (AudioItem)adapter.getItem(listIndex): null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            // The intent uses the service's own play action and class.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", listIndex);

            // Check if there is a saved start position for this track in the audio cache
            if (audioCacheService != null) {
                int savedSeekPosition = audioCacheService.getProgress(audioItem.uri);
                // A saved position of 0 or more is sent as SEEK_TO, so even 0 is passed; a
                // negative value leaves it out.
                if (savedSeekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", savedSeekPosition);
                }
            }

            // Starting the service keeps it running independently of the binding.
            startService(intent);

            // The title view is looked up again on the next status text.
            titleView = null;

            // If the binding was lost, the same intent is used to bind again.
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(intent, audioServiceConnection,
                        AUDIO_SERVICE_CONNECTION_FLAGS);
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is
     * equivalent to it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks that storage is mounted, the row is valid and the item fits the requested sound type,
     * then starts SetRingtoneService with the item, the asset folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // Without mounted external storage the user is told the sound type can't be set.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null and shows the could-not-get-item error.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // Live streams are rejected for every sound type, with the type's name in the
                    // message.
                    if (audioItem.type.isLiveStream()) {
                        // Live streams can't be used for ringtones etc
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Ringtones can only be set on devices with a phone
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A device without a telephony manager counts as a phone; only a phone
                        // type of NONE blocks ringtones, while notification and alarm sounds are
                        // still allowed.
                        boolean isPhone = (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The work happens in SetRingtoneService, whose result broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; every caller here passes one of the three
     * handled constants.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Opens the episode screen for the tapped row after any interstitial ad, passing the row index
     * as TRACK_INDEX.
     */
    @Override
    public void onItemClick(int itemIndex) {
        int listIndex = itemIndex;
        // A negative index is ignored.
        if (listIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast21674_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", listIndex);

        // The playlist is handed to the manager's static holder before the episode screen is
        // started.
        Podcast21674_PlaylistManager.setPlaylist(playlist);

        // AdManager runs the start after the interstitial step, through StartActivityRunnable.
        AdManager.runAfterInterstitial(this, (new StartActivityRunnable(this, intent)));
    }

    /**
     * Returns "podcast_event": "Podcast" lower-cased plus "_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, seeded with an
     * empty playlist that carries the cache key, modes and owner class, and shows refresh
     * progress; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21674_PlaylistManager.class);
        // The seed playlist is set up like the one onCreate builds for non-expandable playlists,
        // without tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = Podcast21674.REMOTE_PLAYLIST_URL;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21674_Episode";
        // The seed reaches the manager through its static setter before the intent is sent.
        Podcast21674_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21674_track_files);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21674_track_titles);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21674_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21674_track_types);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves the expanded playlist to PLAYLIST_FILE itself, so the
        // PLAYLIST_EXPANDED handler doesn't save it again.
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used as the intent's context.
        startService(intent);
        // Progress shows right away, or once the menu exists if it doesn't yet.
        showRefreshProgress();
    }

    /**
     * Ask the playlist manager to load the saved playlist, giving the maximum age it may have.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
        // expand instead.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.action.LOAD", null,
                this, Podcast21674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", Podcast21674.PLAYLIST_FILE);
        // For example, DateUtils.DAY_IN_MILLIS for one day.
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and then carries
     * out any auto-play request if the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners, the cache
        // service as it is now (possibly null) and this screen's row layout; later calls only swap
        // in the playlist and, when bound, the cache.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast21674);
            recyclerView.setAdapter(adapter);
        } else {
            // Dynamically change the list items
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheTracker(audioCacheService);
                }
            }
        }

        // Restore the scrolled position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The row index saved by savePosition under "listIndex" is scrolled to; 0 when nothing was
        // saved.
        if (prefs != null) {
            int scrollY = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(scrollY);
            }
        }
        // Auto-play needs a playlist and a bound service; without a service the request waits for
        // onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Don't interrupt a different playlist that is currently playing
                    boolean playTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The track starts only when the service is stopped, or paused on a different
                    // playlist. Example: AutoPlayTrack 2 while the service is paused on this same
                    // playlist starts nothing, yet autoPlayTrack still resets to -1.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playTrack)) {
	                    playTrack(autoPlayTrack);
                    }
	                autoPlayTrack = -1;
                } else {
                    // Without an explicit track, only a pending generic request goes on, starting
                    // track 0 under the same rule.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean playTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                      || (audioService.isPaused() && !playTrack)) {
                        playTrack(0);
                    }
                }

                // The generic request is cleared either way, so it is acted on once.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode for each playlist built or received here; result starts as
     * SEQUENTIAL and that is the value returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            if (result == null) {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the list position, player state name and current index in the activity's private
     * preferences; refreshList reads the position back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save the current scroll position in the list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is saved; for example, when row 7 is the first
            // fully visible one, 7 is saved and refreshList later scrolls to 7.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are saved only when there is a playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can go away.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * and shows the message in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated only when bound, the local playlist only when present.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The mode is stored in a preferences file named by the given string rather than this
        // activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message, as from the options menu, shows no toast.
        if ((message != null) && (message.length() > 0)) {
            if (message != null) {
                if ((message != null) && (message.length() > 0)) {
                    // Show a message to the user
                    if (toast == null) {
                        // The toast is created once with empty text and reused by later calls.
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(message);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise only sets refreshInProgress
     * so onCreateOptionsMenu can show progress later. Example: expandPlaylist from onCreate runs
     * before the menu exists, so only the flag is set.
     */
    private void showRefreshProgress() {
	    if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    refreshInProgress = false;
	    } else {
		    // The flag is also saved across recreation as "StartProgressWhenActionReady".
		    refreshInProgress = true;
	    }
    }

    /**
     * Collapses the refresh action view if present and clears the deferred flag in both cases.
     */
    private void hideRefreshProgress() {
	    if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
        refreshInProgress = false;
    }

    /**
     * Hands the current playlist to the manager and asks it to write PLAYLIST_FILE; the
     * PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.Podcast21674.PlaylistManager.action.SAVE", null,
                this, Podcast21674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist reaches the manager through its static setter, not the intent.
        Podcast21674_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text as title, optional details in parentheses and the URI, wrapped in the
     * listening-to string. Example: title "Ep 3", album "Season 1", artist "Host" and no year give
     * "Ep 3 (Season 1, Host) " plus the URI.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";

    	// A null item gives the listening-to string around an empty text.
    	if ((item != null)) {
    		String title = item.title;
    		if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
	    		// Details are added only when at least one of album, artist or year is non-empty,
	    		// joined by ", ".
	    		if (hasAlbum || hasArtist || hasYear) {
		    		String text = title + " (";
		    		if (hasAlbum) {
		    			text += album;
		    			if (hasArtist) {
		    				text += ", " + artist;
		    			}
		    			if (hasYear) {
		    				// The year is parsed by DateParser and shown as an abbreviated date.
		    				Date date = DateParser.parse(year);
		    				text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    			}
		    		} else if (hasArtist) {
		    			text += artist;
		    			if (hasYear) {
		    				Date date = DateParser.parse(year);
		    				text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    			}
		    		} else if (hasYear) {
		    			Date date = DateParser.parse(year);
		    			text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    		}
		    		title = text + ")";
				}
	    		// The URI is appended after a space.
	    		trackInfo = ((title.length() > 0)? title + " ": title) + item.uri;
    		} else {
	    		// With no title only the URI is used, or nothing when it is empty too.
	    		String uri = item.uri;
	    		if ((uri != null) && (uri.length() > 0)) {
	    			trackInfo = item.uri;
	    		}
    		}
    	}

    	// Every path wraps the built text in the listening_to string.
    	return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Cache key given to each playlist builder, both here in onCreate and in expandPlaylist.
     */
    private static final String REMOTE_PLAYLIST_URL = "Podcast21674/podcast_playlist_601131_278432_21674";
    /**
     * File name shared by loading, saving, expanding and the load intent inside
     * buildPendingIntent.
     */
    private static final String PLAYLIST_FILE = "Podcast21674_playlist.json";
}
