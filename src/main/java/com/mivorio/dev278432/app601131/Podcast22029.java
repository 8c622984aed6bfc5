/*
 * Shows one podcast's episodes in a RecyclerView and plays them through a bound AudioService,
 * while a bound AudioCacheService tracks each row's download state, saved position and cached
 * file. The list is built straight from resource arrays, or, when Playlist.isExpandable says so,
 * by Podcast22029_PlaylistManager, which this activity drives with LOAD, EXPAND and SAVE intents
 * and hears back from through local broadcasts. Each reply replaces the playlist field, reconciles
 * it with the service's copy and rebinds the adapter. Both services are bound in onStart and
 * unbound in onStop, the broadcast receivers follow the same cycle, and a CacheSyncTask brings
 * cache states in line with the playlist after a service connects or a cache file loads. Row taps
 * open the episode screen, and long presses build a context menu whose group id is the action and
 * whose item id is the row index; further paths set ringtones after permission checks and fetch
 * track metadata into managed dialogs.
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

import com.mivorio.dev278432.app601131.Playlist.PlaylistSource;
import com.mivorio.dev278432.app601131.Playlist.RepeatMode;
import com.mivorio.dev278432.app601131.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own listener three ways: View.OnClickListener for the transport and indicator
 * buttons, and PlaylistAdapter's item-click and context-menu callbacks, which the adapter receives
 * when updateListAdapter creates it with this activity.
 */
public class Podcast22029 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Used as the expander's cacheKey both when onCreate builds a fixed playlist and when
     * expandPlaylist prepares one for the manager.
     */
    static final String PLAYLIST_CONFIG_FILENAME = "Podcast22029/podcast_playlist_601131_278432_22029";
    /**
     * Passed to the playlist manager for every load, expand and save request, and to
     * createLoadIntent, so all of these name the same saved playlist.
     */
    static final String PLAYLIST_FILENAME = "Podcast22029_playlist.json";
    /**
     * Made the cache service's current file right after the shared audio_cache.dat is merged in; a
     * LOADED broadcast naming either file starts a new cache sync.
     */
    static final String CACHE_FILENAME = "Podcast22029_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The START_PROGRESS key
     * stores refreshAnimating, so a refresh spinner interrupted by recreation is started again
     * once the options menu exists.
     */
    private final static String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, so a live stream that already failed a metadata lookup is still skipped
     * after recreation.
     */
    private final static String INSTANCE_LAST_BAD_7 = "LastBad7Html";
    private final static String INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids: DIALOG_GETTING_INFO shows a progress dialog while metadata is fetched,
     * and DIALOG_TRACK_INFO shows the result. Both go through showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry a
     * pending ringtone request.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Permission request codes for the ringtone types
    private final static int REQUEST_RINGTONE = 1;
    /**
     * Each value is used three ways: as pendingPermissionType, as the request code for the storage
     * permission request, and as the case label in onRequestPermissionsResult that picks the
     * RingtoneManager type.
     */
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;

    // Context menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids carry the action and the item id carries the row index, so onContextItemSelected
     * reads the index from getItemId and switches on getGroupId.
     */
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_STREAM = 14;
    private final static int MENU_GROUP_PLAY = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_REWIND = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * Static flag that gates the download and download-and-play entries in showContextMenu; it is
     * shared by all instances of this activity.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * -1 marks "not yet set"; onCreate fills it, and it is later passed to AppUtils.getAppName to
     * build the fallback share text.
     */
    int themeColor = -1;

    // Mount / Unmount Services
    private AudioService audioService;
    /**
     * Both service references stay null until their ServiceConnection reports in. onStop nulls
     * audioCacheService when it unbinds, and onDestroy nulls audioService, so most callers check
     * them for null first.
     */
    private AudioCacheService audioCacheService;

    /**
     * The adapter on this view is always a PlaylistAdapter once updateListAdapter has run; several
     * methods cast getAdapter() to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It becomes true whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true and no pendingAutoPlayTrack is set, index 0 is played once the service binds or
     * the list is refreshed; both paths clear it afterwards.
     */
    private boolean autoPlayFirstPending;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or if there is no display.
     */
    private int initialRotation = -1;
    /**
     * Decides whether the list comes from the playlist manager. It controls reloading in onRestart
     * and saving in onStop, and is kept across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed;
     * startRefreshAnimation clears it once the action view is expanded.
     */
    private boolean refreshAnimating;

    // Context menu items for selecting defaults
    private boolean ringtoneEnabled = false;
    /**
     * These three flags gate the ringtone, notification and alarm actions in
     * onContextItemSelected; with them false, those groups do nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both adding and handling the share entry of the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is shown as an action with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Together with pendingPermissionTrack, this remembers which sound type and row to set while
     * permission dialogs or the write-settings screen are open. -1 means nothing pending, and
     * every finishing path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    // Playback
    private Playlist playlist;
    /**
     * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Row to play as soon as possible, read from the launching intent's AutoPlayTrack extra on a
     * fresh start; -1 means none. onServiceConnected or updateListAdapter consumes it, whichever
     * gets both the playlist and the service first.
     */
    private int pendingAutoPlayTrack = -1;

    // Sync cache with playlist
    private CacheSyncTask cacheSyncTask;
    /**
     * cacheSyncTask holds the latest sync run, which each new run replaces and onStop cancels.
     * cacheListener is only cleared here, when the cache service disconnects.
     */
    private CacheSource cacheListener;

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is registered in onStart only while its field is null, and in onStop it is
     * unregistered and nulled, so it is registered at most once per start.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info
    boolean showingTrackInfo;
    /**
     * Inflated when DIALOG_TRACK_INFO is first created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by showTrackInfo, kept across recreation through the
     * bundle, and rendered by onPrepareDialog, which hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after layout.
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is in flight. It is
     * parcelled into the bundle, so onCreate treats a restored value as "still getting info".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task currently running. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup returned null, so isNewBadHtml can avoid
     * asking it again. volatile makes a write from the lookup callback visible to reads on any
     * thread.
     */
    volatile String lastBadHtml;

    // State
    private boolean serviceBound = false;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still pending.
     * onStop resets it with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Same pairing for the cache service: the "requested" flag covers the time between bindService
     * and onServiceConnected.
     */
    private boolean audioCacheBound;
    private boolean audioCacheConnectionRequested;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * A single Toast is reused by setRepeatMode, so quick repeated taps replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int lastFlags = -536870913;
    private int lastFlagsBackup = -536870913;
    private int toolbarColor;
    /**
     * Last status or error text. It is mirrored into the track_title view and kept in the bundle
     * so it reappears after recreation.
     */
    private String statusText;

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted through
     * it touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible carries
     * the phase from one tick to the next.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is looked up lazily by setCurrentTimeText, so it may still be null when a
            // tick arrives.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Refreshes the seek bar and the time label from the service's position. It reposts
            // itself every 1000 ms only while the service reports playing, so a pause or stop ends
            // the loop until it is posted again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00 instead of a
                    // formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting through the seek bar ties the callback to that view's handler.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast22029.this.seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Binds the playback service. If the service has no playlist, or its playlist is the same as
     * ours, the connection adopts or shares the playlist and sets autoplay; it then starts a cache
     * sync and plays any pending track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder wraps a reference to the service, so the cast goes through
            // ServiceBinder.serviceReference rather than the binder itself; the null check below
            // covers an empty reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // If we have a new playlist then update the service's playlist.
            if ((playlist != null) && (audioService != null))
            {
                // Three cases: an empty service gets our playlist; a service already holding the
                // same playlist is kept, and its copy replaces ours so the current index and state
                // agree; any other playlist is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // Replace playlist with the one retrieved from the service
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    // The adapter must show the same object the service now owns, or the row
                    // highlights would follow the old copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // Sync runs after binding because its current-item and play-state checks need
                // audioService.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // If item was selected then start playing it now
                if (pendingAutoPlayTrack >= 0)
                {
                    // A requested row wins over first-track autoplay, and both flags are cleared
                    // so autoplay happens only once per request.
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirstPending = false;
                }
                else if (autoPlayFirstPending)
                {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }

            // Forces onPrepareOptionsMenu to run again, since goto_current_track visibility
            // depends on the service now being known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; playTrack checks it and binds again the next time a
            // track is played.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // loadAndMerge pulls in the shared audio_cache.dat before setCurrent switches to this
            // activity's cache file; both steps run on every connect and again in onStart if
            // already bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent(CACHE_FILENAME);

            // If we have new cache data then just update the current playlist to have it.
            if ((playlist != null) && (audioService != null))
            {
                // Autoplay is re-enabled only when the service is playing this same playlist.
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setAutoPlay(true);
            }

            // Update listview with any download / cached data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Gives the adapter the cache service so rows can show download and progress state.
            if (adapter != null)
                adapter.setCacheTracker(audioCacheService);

            // Runs a sync now that cache data is available; any earlier task is replaced, not
            // cancelled.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Drops the tracker so the adapter stops reading from a service that is gone.
            audioCacheBound = false;
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheTracker(null);
        }
    };


    /** Refresh the playlist */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        // Asks the playlist manager to load PLAYLIST_FILENAME. maxAgeMilliseconds is passed
        // through unchanged; callers use one day or 0. The result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.action.LOAD", null, this, Podcast22029_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        // startService is fire-and-forget; the result comes back only through
        // playlistManagerReceiver.
        startService(loadIntent);
    }

    /**
     * Items not handled here, including both shuffle items, fall through to super through the
     * handled flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items change the mode only when a playlist exists; passing a null
                // toast string keeps menu changes silent.
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // The stop action and class come from the live service instance, so the
                    // request reaches it as a start command.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                // Opens the episode screen only when the service holds our playlist and it has a
                // current index; otherwise a toast reports there is no current track.
                boolean warnNoTrack = true;
                if (playlist != null)
                {
                    // Only do this if it's the same as the current track in the service
                    if (audioService != null)
                    {
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        final int currentTrack = playlist.getCurrentIndex();
                        if (isOurPlaylist && (currentTrack != -1))
                        {
                            intent = new Intent(this, Podcast22029_Episode.class);
                            // CLEAR_TOP reuses an episode screen already on the back stack and
                            // finishes anything above it, instead of stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrack);
                            // The playlist is stored in the manager's static slot before the
                            // episode screen starts, so that screen's index refers to this list.
                            Podcast22029_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                            warnNoTrack = false;
                        }
                    }
                }
                if (warnNoTrack)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                // Share text, in order of preference: the service's now-playing text plus the
                // current item's URI; otherwise a description of the playlist's current item;
                // otherwise "listening to" with the app name.
                String description = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title, so it is left out; a URI alone
                    // can still be shared.
                    if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track))))
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    // Add the audio URL to description
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Share current item even if not playing
                    final int currentTrack = playlist.getCurrentIndex();
                    // With no current index (-1), nothing is described and the generic text below
                    // is used.
                    if (currentTrack != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeTrack(currentItem);
                    }
                }

                // If no description available yet then give generic info
                if (description.length() == 0)
                {
                    // Reached when neither the service nor the playlist gave anything to describe.
                    String appName = AppUtils.getAppName(this, themeColor);
                    description = getString(R.string.listening_to, appName);
                }

                // Just do generic share functionality
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that shares text.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, because expanding replaces the playlist
                // and updateListAdapter scrolls back to the saved row.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Refresh", "Podcast22029");
                Analytics.trackEasyEventWithCategory("Podcast", "Refresh", null);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both the service and the local playlist, persists it, then optionally
     * shows a toast. With no service, only the playlist and preferences change.
     */
    private void setRepeatMode(RepeatMode mode, String toastString)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save new state
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum's name; commit writes synchronously before returning.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty string skips the toast, which is how menu-driven changes stay silent.
        if ((toastString != null) && (toastString.length() > 0))
        {
            if ((toastString != null) && (toastString.length() > 0))
            {
                // Created once with empty text and reused; setText replaces the message on each
                // call.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The item shows only when the service holds our playlist and that playlist has a current
        // index, matching the checks in onOptionsItemSelected.
        MenuItem goToItem = menu.findItem(R.id.goto_current_track);
        if (goToItem != null)
        {
            boolean visible = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                if (isOurPlaylist && (currentTrack != -1))
                    visible = true;
            }
            goToItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "podcast" + "_event" = "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast22029_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Builds a playlist shell with no tracks, makes it the manager's current playlist, and asks
     * the manager to expand it from the resource arrays and save the result to PLAYLIST_FILENAME.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the animation started
     * here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast22029_PlaylistManager.class);

        // Unlike the fixed path in onCreate, no addTracks call is made here; the tracks come from
        // the resource ids sent with the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_CONFIG_FILENAME;
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = Podcast22029_Episode.class.getName();
        Playlist newPlaylist = expander.build();
        Podcast22029_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Resource ids rather than array contents go in the intent, which keeps it small.
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22029_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22029_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22029_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22029_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Started last so the spinner appears only once the request has been sent.
        startRefreshAnimation();
    }

    /**
     * Publishes the current playlist to the manager's static slot, then sends SAVE with the same
     * filename; the PLAYLIST_SAVED reply is received but nothing is done with it.
     */
    private void savePlaylistState()
    {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.action.SAVE", null,
                this, Podcast22029_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast22029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the toolbar menu from podcast_list_options_menu, then keeps or removes the share and
     * refresh items according to shareMenuVisible and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show share menu option if enabled
        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when refresh stays, and a pending animation recorded
        // before the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * If the menu item does not exist yet, only refreshAnimating is set. For example, onCreate
     * calls this while the manager is expanding, and onCreateOptionsMenu replays it later.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;

        // Expanding the action view shows the refresh progress; refreshAnimating is then cleared
        // because the request was honoured.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapses the action view if present, and always clears the pending flag so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when both exist and the service's playlist is the same playlist as ours; it does not
     * check whether audio is actually playing or paused.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean isCurrentlyPlaying = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            isCurrentlyPlaying = playlist.isSamePlaylist(currentPlaylist);
        }

        return isCurrentlyPlaying;
    }

    /**
     * Loads the banner into contentAdLayout after the base class's delayed load step.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * The write-settings screen returns no useful result code, so permission is checked again
     * directly; if granted and a request is pending, the ringtone flow resumes, otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            Context context = this;
            if (canWriteSettings(context))
            {
                // Both fields must be set; a request cleared by a dialog leaves them at -1 and
                // nothing is retried.
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                    setRingtoneOrRequestPermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, identified by view id;
     * a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int resourceId = view.getId();

            if (resourceId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service before starting, so the index sent
                    // below refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, which is -1 when none is set, or at
                    // 0 when there is no playlist.
                    int startIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22029");
                }
            }
            else if (resourceId == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (resourceId == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (resourceId == R.id.prev)
            {
                // When the service holds our playlist, previous and next go through the service.
                // Otherwise only the local cursor moves and the list is redrawn, so nothing starts
                // playing.
                if (isCurrentPlaylistPlaying())
                {
                    final Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null)
                {
                    // Just do a shift
                    playlist.moveToPrevious();
                    // notifyDataSetChanged redraws every row, including the current-row highlight.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resourceId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    final Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null)
                {
                    // Just do a shift
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resourceId == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (resourceId == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode counts as
                // OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = (playlist != null)? playlist.repeatMode : RepeatMode.OFF;
                if (repeatMode == RepeatMode.OFF)
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                else if (repeatMode == RepeatMode.ONE_TRACK)
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                else if (repeatMode == RepeatMode.ALL_TRACKS)
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row after any interstitial ad, so the start is
     * wrapped in StartActivityRunnable and handed to AdManager.
     */
    @Override
    public void onItemClick(int viewIndex)
    {
        // A negative index, such as a row with no adapter position, is ignored.
        if (viewIndex < 0)
            return;

        // Open the activity that will show the details and allow the user to play the clicked track
        Intent intent = new Intent(this, Podcast22029_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", viewIndex);
        Podcast22029_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is stored in the manager before the delayed start, so it is already in
        // place when the episode screen launches.
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }

    /**
     * Builds the long-press menu for one row; rows with no playlist or an invalid index get no
     * items at all.
     */
    @Override
    public void showContextMenu(ContextMenu menu, int viewIndex)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(viewIndex))
            return;

        AudioItem item = playlist.getItem(viewIndex);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service, only the share entry can be added.
        if (audioCacheService != null)
        {
            // This branch covers remote, downloadable items not yet in the cache; local or cached
            // items go to the else branch.
            if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
            {
                // The static downloadMenuEnabled flag can hide both download entries without
                // affecting stream and playback entries.
                if (downloadMenuEnabled)
                {
                    // Don't show download if already queued, downloading, downloaded or playing.
                    CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                    // Download is offered unless the item is queued, downloading, already
                    // downloaded or playing.
                    boolean allowDownload = (downloadState != CacheItem.CacheState.QUEUED)
                            && (downloadState != CacheItem.CacheState.DOWNLOADING)
                            && (downloadState != CacheItem.CacheState.DOWNLOADED)
                            && (downloadState != CacheItem.CacheState.PLAYING);
                    if (allowDownload)
                    {
                        // Also don't show download and play if it's currently streaming
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Download-and-play is also hidden while the item is streaming, but plain
                        // download stays.
                        if (state != CacheItem.CacheState.STREAMING)
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, viewIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);

                        menu.add(MENU_GROUP_DOWNLOAD, viewIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while a download is actually in progress.
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, viewIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean allowStream = (streamState != CacheItem.CacheState.STREAMING)
                        && (streamState != CacheItem.CacheState.DOWNLOADING)
                        && (streamState != CacheItem.CacheState.DOWNLOADED)
                        && (streamState != CacheItem.CacheState.PLAYING);
                if (allowStream)
                    menu.add(MENU_GROUP_STREAM, viewIndex, Menu.NONE, R.string.audio_context_menu_stream);

                boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
                // isCurrentTrack can only be true when audioService is non-null, because
                // isCurrentPlaylistPlaying checks it, so the audioService calls below run under
                // that guard.
                boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(viewIndex);
                if (isCurrentTrack && audioService.isPlaying())
                    menu.add(MENU_GROUP_PAUSE, viewIndex, Menu.NONE, R.string.audio_context_menu_pause);
                // Stop is offered when the current track is playing or paused, and rewind when it
                // has moved past 0; for other rows, rewind appears when the cache holds a saved
                // progress above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(MENU_GROUP_STOP, viewIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        menu.add(MENU_GROUP_REWIND, viewIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                    menu.add(MENU_GROUP_REWIND, viewIndex, Menu.NONE, R.string.audio_context_menu_rewind);
            }
            else
            {
                // For local or cached items, the playlist's recorded playerState is used instead
                // of asking the service directly.
                boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
                boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(viewIndex);
                AudioService.PlayerState state = playlist.playerState;
                // Play is offered for every row except the current track while it is Playing.
                if (!isCurrentTrack || (state != AudioService.PlayerState.Playing))
                    menu.add(MENU_GROUP_PLAY, viewIndex, Menu.NONE, R.string.audio_context_menu_play);
                // Pause is offered while Playing or Preparing, and stop in any state but Stopped.
                if (isCurrentTrack)
                {
                    if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing))
                        menu.add(MENU_GROUP_PAUSE, viewIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlayerState.Stopped)
                        menu.add(MENU_GROUP_STOP, viewIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        menu.add(MENU_GROUP_REWIND, viewIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                    menu.add(MENU_GROUP_REWIND, viewIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                // Delete is offered only for items the cache reports as cached.
                if ((item != null) && audioCacheService.isCached(item.uri))
                    menu.add(MENU_GROUP_DELETE, viewIndex, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }

        // Share comes last, so it is the final entry whenever it is enabled.
        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, viewIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * The row index comes from the item id, and the action from the group id; any group not listed
     * falls back to super, and a handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is treated as "no row" and handed to super.
        final int viewIndex = item.getItemId();

        if (viewIndex == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem = null;
        Intent shareIntent = null;

        switch (item.getGroupId())
        {
            // Play and stream share one path: both call playTrack with the row index.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
                playTrack(viewIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22029");
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                    audioItem = playlist.getItem(viewIndex);

                // Live streams and non-downloadable items are skipped, so this entry can do
                // nothing for them.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // A fresh request code keeps this PendingIntent distinct from earlier ones,
                    // because PendingIntents that differ only in extras would otherwise match and
                    // reuse the old extras.
                    int playerRequestCode = RequestCodes.next();
                    PendingIntent playerIntent = createPlayIntent(this, playlist, viewIndex, audioItem.title, playerRequestCode);
                    // A null PendingIntent means playback cannot be handed over, so an error toast
                    // is shown instead of downloading.
                    if (playerIntent != null)
                    {
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent carries the URI, the autoplay flag and the
                        // PendingIntent.
                        if (audioCacheService != null)
                        {
                            // Download and play
                            audioCacheService.download(audioItem.uri, false, true, playerIntent);
                        }
                        else
                        {
                            // Download and play
                            final Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playerIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory("Podcast", "Play", "Podcast22029");
                    }
                    else
                    {
                        // Shown when createPlayIntent returns null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                    audioItem = playlist.getItem(viewIndex);

                // The plain download uses the same filter and binding fallback as
                // download-and-play, but with autoplay off and no PendingIntent.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        // Download
                        audioCacheService.download(audioItem.uri, false);
                    }
                    else
                    {
                        // Download
                        final Intent downloadIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; this path has no intent fallback.
                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(viewIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case MENU_GROUP_REWIND:
                // Rewind has two outcomes. If the row is the service's current track, playback
                // seeks to 0 and the saved progress is reset. Otherwise only the saved progress is
                // reset. The list is redrawn if either happened.
                boolean scrolled = false;
                if ((audioService != null) && (playlist != null))
                {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isOurPlaylist && playlist.isCurrentIndex(viewIndex);
                    // The saved progress is cleared as well as seeking, or playTrack would later
                    // resume from the old SEEK_TO position.
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String audioUrl = playlist.getItemUri(viewIndex);
                            audioCacheService.setProgress(audioUrl, 0);
                        }
                        scrolled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String audioUrl = playlist.getItemUri(viewIndex);
                        audioCacheService.setProgress(audioUrl, 0);
                        scrolled = true;
                    }

                    // Redraws only when something changed, for example when the row is not current
                    // and no cache service is bound.
                    if (scrolled)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the service's current track in our
                // playlist; other rows are ignored.
                if ((audioService != null) && (playlist != null))
                {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isOurPlaylist && playlist.isCurrentIndex(viewIndex);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isOurPlaylist && playlist.isCurrentIndex(viewIndex);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                // Delete goes straight to a bound cache service, or through a DELETE intent when
                // unbound.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(viewIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                // The item is stored before showDialog, because onPrepareDialog for
                // DIALOG_GETTING_INFO reads pendingTrackInfoItem to start the fetch.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(viewIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // The share group does nothing when sharing is disabled, even if such an item was
                // somehow selected.
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(viewIndex);
                        if (audioItem != null)
                        {
                            // describeTrack wraps the text in the listening_to string, so the same
                            // wording as the toolbar share is used.
                            String description = describeTrack(audioItem);
                            if (description.length() == 0)
                            {
                                String appName = AppUtils.getAppName(this, themeColor);
                                description = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // The ringtone, notification and alarm groups follow the same chain: write-settings
            // access first, then storage permission inside setRingtoneOrRequestPermission, then
            // the actual set.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    Context context = this;
                    // Without write-settings access, the request is parked and the user is sent to
                    // the system screen; onActivityResult resumes it.
                    if (canWriteSettings(context))
                        setRingtoneOrRequestPermission(REQUEST_RINGTONE, viewIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, viewIndex);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    Context context = this;
                    if (canWriteSettings(context))
                        setRingtoneOrRequestPermission(REQUEST_NOTIFICATION, viewIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, viewIndex);
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    Context context = this;
                    if (canWriteSettings(context))
                        setRingtoneOrRequestPermission(REQUEST_ALARM, viewIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, viewIndex);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Shows a two-button explanation dialog. Both buttons report to okListener, which tells them
     * apart by the which argument, and back or outside taps go to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 write-settings access is granted at install, so true is returned; from API 23
     * Settings.System.canWrite is asked.
     */
    private boolean canWriteSettings(Context context)
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(context);
        return canWrite;
    }

    /**
     * Remembers the request, explains why write-settings access is needed, and on OK opens the
     * system screen for this package with WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Negative, any other button and cancel all clear the pending request;
                        // only positive keeps it for onActivityResult.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this package, so the settings screen opens on
                                // this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Records the request, then either asks for storage permission or, when it is already granted,
     * sets the sound at once and clears the record.
     */
    private void setRingtoneOrRequestPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Without storage permission, the permission result continues the flow in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform says one is due, such as after
            // an earlier denial; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals type at this point,
                                        // so the request code is the same as on the direct path.
                                        ActivityCompat.requestPermissions(Podcast22029.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // The type doubles as the request code, so the result callback knows which sound
                // to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Maps the request type to a RingtoneManager type; a type outside the three leaves
            // nothing set.
            if (type == REQUEST_RINGTONE)
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            else if (type == REQUEST_NOTIFICATION)
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            else if (type == REQUEST_ALARM)
                setRingtone(track, RingtoneManager.TYPE_ALARM);
            // Cleared after a direct set so a later permission result does not repeat it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * For codes 1–3, a granted first result sets the sound for the stored row. An empty
     * grantResults array, as when the request is interrupted, counts as not granted. The pending
     * fields are cleared after any code, including ones handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                // Only the first result is checked because a single permission was requested.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_NOTIFICATION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ALARM:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Sets a row's audio as ringtone, notification or alarm by handing the item, the playlist's
     * asset folder and the type to SetRingtoneService. It gives up with a toast when external
     * storage is not mounted, the row is invalid, the item is a live stream, or a ringtone is
     * asked for on a device without a phone.
     */
    private void setRingtone(int viewIndex, int type)
    {
        // See if we can write to external storage
        String eStorageState = Environment.getExternalStorageState();
        // Despite the variable name, this tests the storage mount state, not a runtime permission.
        boolean permissionGranted = Environment.MEDIA_MOUNTED.equals(eStorageState);
        if (permissionGranted)
        {
            if (playlist != null)
            {
                // An out-of-range index gives a null item instead of reaching getItem.
                AudioItem item = playlist.isValidIndex(viewIndex) ? playlist.getItem(viewIndex) : null;
                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Check if it's OK to set it in this context
                        boolean contextOK = true;
                        // PHONE_TYPE_NONE marks a device with no phone radio; there, only the
                        // ringtone type is refused, while notification and alarm still go ahead.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        if (telephonyManager != null)
                            contextOK = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!contextOK && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item is sent as an extra, so AudioItem must be storable in an
                            // Intent; the asset folder lets the service find asset-based files.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // The message names the sound type through getRingtoneTypeName.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; callers here pass only the three known types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds share text: title, optional "(artist, album, date)", then URI, all inside
     * listening_to. For example, title "Ep 5", artist X, no album and no date gives "Ep 5 (X) "
     * followed by the URI. With no title the URI alone is used, and a null item gives listening_to
     * with an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String description = "";

        // A title is required for the detailed form; an item with only a URI takes the shorter
        // branch below.
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            String details = "";
            if ((audioItem.artist != null) && (audioItem.artist.length() > 0))
                details += audioItem.artist;
            if ((audioItem.album != null) && (audioItem.album.length() > 0))
            {
                if (details.length() > 0)
                    details += ", ";
                details += audioItem.album;
            }
            if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0))
            {
                if (details.length() > 0)
                    details += ", ";
                // pubDate is parsed and reformatted as an abbreviated local date with no time.
                Date date = DateParser.parse(audioItem.pubDate);
                details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            // The parentheses are added only when at least one detail exists.
            if (details.length() > 0)
                details = "(" + details + ")";

            description = audioItem.title;
            if (details.length() > 0)
                description += " " + details;
            // The URI is always appended in the titled form, even when no details were found.
            description += " " + audioItem.uri;
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
            description = audioItem.uri;

        // The wrapper is applied on every path, so the result is never the bare description.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Builds a PendingIntent that asks AudioService to play trackIndex from this playlist as
     * player type 2. It carries a second PendingIntent that reloads PLAYLIST_FILENAME through the
     * manager. Static, so it needs only a Context.
     */
    static PendingIntent createPlayIntent(Context context,
                                          Playlist playlist, int trackIndex, String title, int requestCode)
    {
        // An explicit PLAY action and class, so the PendingIntent reaches AudioService directly.
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        // The playlist id and the manager prefix identify which list the index belongs to; a null
        // playlist simply omits the id.
        if (playlist != null)
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast22029_PlaylistManager.getPrefix());
        if ((title != null) && !title.isEmpty())
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);

        // The nested load PendingIntent takes its own request code from RequestCodes.next, so it
        // cannot collide with the outer one passed in by the caller.
        Intent loadIntent = Podcast22029_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        // Flags 0 means an existing PendingIntent with the same request code and intent identity
        // is returned as is.
        PendingIntent playerIntent = PendingIntent.getService(context, requestCode, intent, 0);

        return playerIntent;
    }

    /**
     * Makes the row current, then, if the adapter has an item there and the service is known,
     * hands over the playlist and starts playback with any saved position. If either is missing,
     * only the current index changes.
     */
    private void playTrack(int viewIndex)
    {
        // The current index is set before the adapter lookup, so the row highlights even if
        // playback cannot start.
        if (playlist != null)
            playlist.setCurrentIndex(viewIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        // Relies on adapter positions matching playlist indices, since the same viewIndex is used
        // for both.
        if (adapter != null)
            item = (AudioItem) adapter.getItem(viewIndex);

        // Both an item and a service are needed; without the service nothing is sent.
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", viewIndex);
            if (audioCacheService != null)
            {
                // A saved progress of 0 or more is sent as SEEK_TO, so playback resumes where it
                // left off; a negative value means none is known.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0)
                    playIntent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekPosition);
            }
            // startService keeps the service running after the activity unbinds, which binding
            // alone would not do.
            startService(playIntent);
            // Dropped so setStatusText looks the title view up again.
            trackTitleView = null;

            // Binds with the same play intent if the connection was lost; the requested flag keeps
            // onStart from binding a second time.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads any autoplay request, then either
     * asks the manager for the playlist or builds a fixed one. Volume keys, the content banner and
     * the starting rotation are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22029_activity_title);

        // The layout is already in place once super.onCreate returns, and these lookups depend on
        // that.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Every new instance starts at -1, so this always fills the field on create.
        if (themeColor == -1)
            themeColor = AppUtils.getAppNameResId(this);

        // Restore saved state
        boolean gettingTrackInfo;
        // gettingTrackInfo starts from the saved "showing" flag and also becomes true when a
        // pending item was parcelled; it only affects the playlist max age chosen below.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_7);
            // A non-null item means a metadata fetch was interrupted by recreation.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            // Restored text is pushed into the title view straight away.
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null)
                setStatusText(statusText);
            refreshAnimating = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only pendingAutoPlayTrack can trigger autoplay unless the flag is set
        // again.
        autoPlayFirstPending = false;

        // Load or build the playlist unless the playlist manager already has it
        if (!Podcast22029_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists come through the manager, which replies by broadcast; fixed lists
            // are built right here from the four resource arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast22029_track_types, R.array.Podcast22029_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // While track info is being restored the playlist loads with max age 0; otherwise
                // one day.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo)? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // The fixed path adds tracks directly and shows them at once through
                // updateListAdapter, so no manager reply is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = PLAYLIST_CONFIG_FILENAME;
                expander = expander.addTracks(this, R.array.Podcast22029_track_files, R.array.Podcast22029_track_titles,
                        R.array.Podcast22029_track_descriptions, R.array.Podcast22029_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = Podcast22029_Episode.class.getName();
                playlist = expander.build();
                updateListAdapter();
            }
        }
        else
        {
            // While the manager is busy, its broadcast will deliver the playlist. On a fresh start
            // the expandable flags are recomputed, since no saved state supplied them.
            if (savedInstanceState == null)
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast22029_track_types, R.array.Podcast22029_track_files);

            // An expand already in progress gets its spinner back; startRefreshAnimation parks the
            // request until the menu exists.
            if (Podcast22029_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // connect the volume controls to music stream for the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad banner
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Remember the initial display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns a Surface.ROTATION_* constant.
        if (display != null)
            initialRotation = display.getRotation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text for instance state and shows it in track_title. The view is looked up lazily
     * and re-looked-up after playTrack or onStop drop it.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        // A missing view only skips the display; the text is still kept for the bundle.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Same lazy lookup as setStatusText, for the time_current view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Hand the playlist to the audio service, keeping the current track if the service
     * already plays the same playlist
     */
    private void setPlaylistFromService(Playlist newPlaylist)
    {
        // Runs only when both the service and the new playlist exist. A service with no playlist
        // simply receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            // The alignment step below applies only when the service already holds a playlist.
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // matches compares the service's list with the playlist field; when they differ,
                // the new list must at least be the same playlist, or nothing is handed over.
                if (!currentPlaylist.matches((Object) playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's current index if it still points at the item the service
                    // is playing; otherwise the new list is searched, first by item and then by
                    // URI. For example, a stale index 3 with the playing item found at 5 makes 5
                    // current.
                    int index = currentPlaylist.getCurrentIndex();
                    // index -1 also forces the search, because there is no current slot to trust.
                    if ((index == -1) || !AudioItem.areSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // When the item lookup fails, the URI lookup can still find an entry
                            // whose other fields changed after a reload.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's live state so row icons match what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding newPlaylist once this point is reached, with
            // player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Attaches or refreshes the adapter, restores the saved scroll row, then plays a pending
     * track, but only when that will not interrupt other audio.
     */
    private void updateListAdapter()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap the playlist in and attach the cache tracker if bound.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast22029));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheTracker(audioCacheService);
            }
        }

        // Now restore position if possible
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex comes from savePlaylistPosition and defaults to the top row.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay track if requested and no track currently playing
        if ((playlist != null) && (audioService != null))
        {
            // The pending row is played only if the service is stopped, or paused on a different
            // playlist. Either way the request is consumed so it does not fire later.
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Paused on our own playlist counts as interrupting, so the user's paused position
                // is kept.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared even when nothing was played, so a later list update does not start
                // playback unexpectedly.
                pendingAutoPlayTrack = -1;
                autoPlayFirstPending = false;
            }
            else if (autoPlayFirstPending)
            {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist))
                {
                    playTrack(0);
                }
                autoPlayFirstPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state name and the current track to this
     * activity's preferences; nothing is saved without a layout manager.
     */
    private void savePlaylistPosition()
    {
        // Save playlist position
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Player state and current track are saved only when a playlist exists; the
                    // scroll row is saved regardless.
                    if (playlist != null)
                    {
                        // Save state, track
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When coming back to an expandable list, the manager's status decides the step: EXPANDED runs
     * a fresh expand, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Fixed playlists never need reloading, since onCreate built them from resources.
        if (playlistIsExpandable)
        {
            // Reload or expand the list depending on the playlist manager's state
            AdManager.refreshOnRestart();
            PlaylistStatus cacheStatus = Podcast22029_PlaylistManager.getStatus(this);
            if (cacheStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (cacheStatus == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Marks the upcoming destruction as a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause so updateListAdapter can restore the scroll after a reload or
        // relaunch.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling with interruption stops the fetch, so its callback does not run against a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes dialog, refresh and status state for onCreate. The pending item is written only when
     * present, since onCreate treats its presence as "still fetching".
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingTrackInfoItem != null)
            savedState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        savedState.putString(INSTANCE_LAST_BAD_7, lastBadHtml);
        savedState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog when it is showing; otherwise the key is
        // left unwritten and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        savedState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start, starts the cache service so it outlives the binding,
     * reloads cache files if already bound, and registers the four local receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The preference decides playerType on every start, overriding any earlier value.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Mount / Unmount Services
        if ((!serviceBound) && !serviceBindRequested)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            final Intent bindIntent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null,
                    this, AudioService.class);
            // The extra matches the player type used on every play request in this activity.
            bindIntent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Mount / Unmount Services
        if ((!audioCacheBound) && (!audioCacheConnectionRequested))
        {
            // The requested flag is set first, for the same reason as with the audio service.
            audioCacheConnectionRequested = true;
            // First make sure it's started
            final Intent startIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service alive after onStop unbinds, and
            // BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);
            // Now bind to it
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null))
        {
            // Already bound: repeats the merge-then-switch that the cache connection performs on
            // connect.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent(CACHE_FILENAME);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        if (audioCacheReceiver == null)
        {
            // Listen for updates from audio cache service
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so sent intents must carry no category or
            // this one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            // Listen for updates from audio service
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves the playlist if needed, cancels the sync, unbinds both services, unregisters every
     * receiver and drops cached views, in that order.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so it does not start a second
        // save over a running one.
        if (playlistIsExpandable && !Podcast22029_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        // Cancelled before unbinding because the task reads both service fields from a background
        // thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset, so onStart binds again next time.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop cache listening
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheTracker(null);
        // Runs while audioCacheService is still set, since the unbind below nulls it.
        AudioCacheService.requestSave(this, audioCacheService);

        // The cache service keeps running after unbinding because onStart also started it.
        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheConnectionRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled so onStart can register a fresh one.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // trackTitleView is dropped so setStatusText looks it up afresh on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a spinner request from before the stop is not replayed.
        stopRefreshAnimation();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 marks "no colour found", which keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int darkColor)
    {
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;
    }

    // Create dialog
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused; onPrepareDialog runs before every
        // show, and removeDialog discards one so the next showDialog creates it anew.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case DIALOG_GETTING_INFO:
            {
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog =	new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task, clears the pending item and discards the
                        // dialog; with no task running, the dialog is dismissed by the cancel
                        // itself and nothing else changes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }

        // Other ids are left to the base class.
        dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
        // matching metadata fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps whatever it showed before.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A null or empty title shows track_has_no_title instead.
                        String text = trackInfoTitle;
                        if ((text == null) || (text.length() == 0))
                            text = getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    // Each optional section (artist, album, year, shoutcast, description) has a
                    // heading, a rule and a text view. All three show when the text is non-empty
                    // and are GONE otherwise, so empty sections take no space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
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
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
            {
                // Picks the fetch by item kind. Live streams use ShoutcastInfoTask unless their
                // URI matches lastBadHtml; other items read metadata from an asset file descriptor
                // or from the URL.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    // For live streams, only one earlier failure is remembered, in lastBadHtml.
                    if (audioItem.type.isLiveStream())
                    {
                        // Use the stream's web page unless it failed before
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            // A null result records the URI as bad before the dialog is shown, so
                            // the analytics label in showTrackInfo reflects this failure.
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamMetadata streamMetadata)
                                {
                                    if (streamMetadata == null)
                                        lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, streamMetadata);
                                }
                            };

                            ShoutcastInfoTask downloader = new ShoutcastInfoTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // Show what we already got
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        // For non-live items, the callback shows the item's own title and
                        // description, passing StreamMetadata.empty().
                        final MetadataCallback listener = new MetadataCallback()
                        {
                            @Override
                            public void onMetadata(TrackMetadata streamMetadata)
                            {
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };

                        // Asset items need an open file descriptor from the APK's assets rather
                        // than a URL.
                        if (audioItem.isAsset())
                        {
                            // Grab metadata from asset.
                            AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = metadataTask;
                            try
                            {
                                String audioUrl = audioItem.uri;
                                // The playlist's asset folder is prefixed when set. For example,
                                // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a
                                // null or empty folder leaves "ep1.mp3".
                                String audioFolder = (playlist != null) ? playlist.assetFolder : null;
                                String path = ((audioFolder != null) && !"".equals(audioFolder))
                                        ? audioFolder + "/" + audioUrl : audioUrl;

                                // openFd throws IOException for a missing asset, and also for
                                // compressed assets, which cannot be opened as a descriptor.
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                metadataTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e)
                            {
                                // On failure the task and pending item are cleared, and the basic
                                // dialog is still shown through a posted call.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // Connect to stream
                            UrlTrackInfoTask metadataTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Reached when no pending item is known, such as a progress dialog prepared
                    // again without one. The dialog is removed through a posted runnable, so the
                    // removal runs after the current showDialog call finishes.
                    if (handler != null)
                        handler.post(new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             removeDialog(DIALOG_GETTING_INFO);
                                         }
                                     }
                        );

                    // The failure is counted with a fixed error label.
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one; a null URI gives false,
     * so no lookup is attempted.
     */
    private boolean isNewBadHtml(String audioUrl)
    {
        return (audioUrl != null) && !audioUrl.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the trackInfo fields and opens the info dialog. Callable from the metadata callbacks
     * whatever thread they run on.
     */
    void showTrackInfo(final AudioItem audio, final StreamMetadata streamMetadata)
    {
        // Cleared before posting, so onSaveInstanceState in the meantime no longer treats the
        // fetch as pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    // Try using metadata
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty()))
                    {
                        // Metadata counts only when it is non-null and not the same object as
                        // StreamMetadata.empty(), since the comparison is by reference.
                        String LINE_SEPARATOR = System.getProperty("line.separator");

                        String mainText = audio.title;
                        // The song title, when present, is put under the item title after a blank
                        // line; for example "Radio X", a blank line, then "Song Y". With no song
                        // title, only the item title is shown.
                        trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? mainText
                                + LINE_SEPARATOR
                                + LINE_SEPARATOR
                                + streamMetadata.getSongTitle() : mainText;
                        // Any non-zero streamStatus counts as online.
                        String status = getString(streamMetadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = status
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_current_listeners,
                                streamMetadata.currentListeners,
                                streamMetadata.uniqueListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_max_listeners,
                                streamMetadata.maxListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_bitrate,
                                streamMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audio.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so dialogs opened by this
                    // path hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while the
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URI is still absent from
                    // lastBadHtml, which the live-stream callback may have just updated.
                    boolean validWebPage = isNewBadHtml(audio.uri);
                    Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info",
                            (validWebPage ? "Valid 7.html" : "Invalid 7.html"));
                }
            }
        );
    }

    /**
     * Syncs the cache states with the playlist and the audio service
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Runs off the main thread and checks each playlist item against the cache: it clears or
         * repairs the pinned and downloaded state by checking for the file, restarts queued
         * downloads, resets PLAYING or STREAMING on rows that are not current, and records the
         * current row's live state. Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object... unused)
        {
            boolean changed = false;
            // The outer field is read once into a local, so a later unbind that nulls the field
            // does not affect this run.
            final AudioCacheService audioCacheService = Podcast22029.this.audioCacheService;

            Playlist subPlaylist = playlist;
            if ((subPlaylist != null) && (audioCacheService != null))
            {
                // The first flag gates whether cached files count as valid; the second gates
                // restarting queued downloads.
                boolean useMobileData = NetworkState.isStorageAvailable();
                boolean cleanUpEnabled = NetworkState.canDownload();

                if (audioService != null)
                {
                    // Compares against AudioItem.empty() instead of the service's item when the
                    // service holds another playlist.
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrentAudioItem below is computed from this value for every row.
                    AudioItem currentAudioItem = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // Checks isCancelled on each pass, so onStop's cancel ends the loop between
                    // items.
                    for (int pos = 0; (pos < size) && !isCancelled(); pos++)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            String audioUrl = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);

                            // If in cache then sync with cache.
                            if (audioCacheService.contains(audioUrl))
                            {
                                // Make sure that cache file exists, and if not then reset the status.
                                CacheItem info = audioCacheService.getItem(audioUrl);
                                // A downloaded entry whose file check fails is unpinned.
                                if (info.downloaded)
                                {
                                    boolean localValid = useMobileData && fileExists(info.fileName);
                                    if (!localValid)
                                    {
                                        audioCacheService.setPinned(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An entry marked DOWNLOADED in state but not in the flag is
                                    // pinned when its file exists, and otherwise reset to NONE.
                                    boolean remote = (info.state == CacheItem.CacheState.DOWNLOADED);
                                    if (remote)
                                    {
                                        boolean localValid = useMobileData && fileExists(info.fileName);
                                        if (localValid)
                                            audioCacheService.setPinned(audioUrl, true);
                                        else
                                            audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                // info.state is read after the pin and status calls above, from
                                // the same CacheItem object obtained earlier.
                                CacheItem.CacheState cacheState = info.state;

                                // Queued downloads are re-requested only for downloadable,
                                // non-live items, and only when the second network flag allows it.
                                if (cleanUpEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // Make sure item is not currently playing or streaming.
                                    if (!isOurPlaylist || !isCurrentAudioItem)
                                    {
                                        // A row left in PLAYING or STREAMING that the service is
                                        // not actually on is reset to STOPPED.
                                        audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of the current item
                            if (isOurPlaylist && isCurrentAudioItem)
                            {
                                // The service's live state wins for the current row: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and nothing written
                                // when stopped.
                                if (audioService.isPlaying())
                                {
                                    // Playing
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    // Paused
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Only validate that our local storage is up to date
                    final int size = playlist.size();
                    // Without a service, only the file-existence repairs are done; play states are
                    // not touched.
                    for (int pos=0; (pos < size) && !isCancelled(); pos++)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            String audioUrl = item.uri;

                            // If in cache then sync with cache.
                            if (audioCacheService.contains(audioUrl))
                            {
                                // Make sure that cache file exists, and if not then
                                // reset the status to none
                                CacheItem info = audioCacheService.getItem(audioUrl);
                                if (info.downloaded)
                                {
                                    boolean localValid = (useMobileData && fileExists(info.fileName));
                                    if (!localValid)
                                    {
                                        audioCacheService.setPinned(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    boolean remote = (info.state == CacheItem.CacheState.DOWNLOADED);
                                    if (remote)
                                    {
                                        boolean localValid = (useMobileData && fileExists(info.fileName));
                                        if (localValid)
                                            audioCacheService.setPinned(audioUrl, true);
                                        else
                                            audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                final AudioCacheService cacheService = audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Maps the stored name to a full path through the cache service and checks that the file
         * exists. A null or empty name, or no service, gives false.
         */
        private boolean fileExists(String path)
        {
            boolean exists = false;
            final AudioCacheService cacheService = audioCacheService;
            if ((cacheService != null) && (path != null) && (path.length() > 0))
            {
                // getCachedFilePath turns the stored name into the full local path before the
                // check.
                String localPath = cacheService.getCachedFilePath(path);
                exists = new File(localPath).exists();
            }
            return exists;
        }

        /**
         * Runs on the main thread, so the adapter can be refreshed here directly.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled run or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Handle Service notifications
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is holding our playlist, so updates for other
         * lists never touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Uses the same identity check as elsewhere; it does not depend on whether audio is
            // actually playing.
            if (Podcast22029.this.isCurrentPlaylistPlaying())
            {
                // A state change redraws every row so the play, pause and stop icons update.
                if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);

                    final RecyclerView.Adapter adapter = Podcast22029.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Podcast22029.this.seekBar != null)
                    {
                        // A missing extra gives position 0, which the label shows as the start.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                        Podcast22029.this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action))
                {
                    // The service's error text replaces the status line; a null message leaves it
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handle Cache notifications from background services
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * STATUS_CHANGE redraws the list. DELETED shows a toast when the URI belongs to our
         * playlist. LOADED for either cache file triggers a new sync. ERROR shows its message as a
         * toast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any status change in the cache service redraws the whole list.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = Podcast22029.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String audioUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((audioUrl != null) && (audioUrl.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(audioUrl);
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action))
            {
                String audioUrl = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if ((audioUrl != null) && (audioUrl.length() > 0))
                {
                    // Only deletions of URIs in this playlist are reported to the user.
                    if ((playlist != null) && (playlist.indexOfUri(audioUrl) != -1))
                    {
                        Toast.makeText(Podcast22029.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null)
                {
                    // Both the shared file and this activity's file trigger a sync, since merging
                    // either can change row states.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals(CACHE_FILENAME))
                    {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only non-empty messages are shown.
                String message = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                {
                    Toast.makeText(Podcast22029.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist and reconcile it with the
     * service. NOT_LOADED falls back to expandPlaylist, which builds the list from resources.
     * ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The loaded playlist is adopted, reconciled, shown, saved back through the manager
            // and, when ours, handed to the service.
            if ("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list; a service with no playlist also counts as ours.
                boolean isOurPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                // A null playlist from the manager leaves the current list and menu untouched.
                Playlist newPlaylist = Podcast22029_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF on every load, replacing whatever the saved list
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistFromService runs before the adapter update, so the current index
                    // taken from the service is already set when rows are drawn.
                    setPlaylistFromService(playlist);
                    updateListAdapter();

                    // Saved right after loading through the manager's SAVE action.
                    savePlaylistState();

                    // If this is the current playlist then hand it to the service
                    if (isOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Try expanding the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as LOADED, except that no save is sent, since the expand request asked
                // the manager to save, and the spinner is stopped.
                boolean isOurPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast22029_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the expanded list with what the service is playing before it is
                    // shown.
                    setPlaylistFromService(playlist);
                    updateListAdapter();

                    // If this is the current playlist then hand it to the service
                    if (isOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stopped even when the manager had no playlist to give, so the spinner cannot
                // stay on.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app601131.Podcast22029.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The manager reports which operation failed through a PlaylistStatus name; a
                // missing extra is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus, so the manager must send an exact constant name.
                    PlaylistStatus cacheStatus = PlaylistStatus.valueOf(statusString);

                    // Only a failed expand needs handling here, because only expanding started the
                    // spinner.
                    switch (cacheStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
