/*
 * Runs a podcast playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads and stored positions, and it receives their local broadcasts while the screen is
 * started. Playlists are loaded, expanded and saved by the Podcast21692_PlaylistManager service,
 * which replies with broadcasts that swap in a new Playlist object. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters them in a fixed order. The
 * fields playlist, audioService and audioCacheService are shared by the click handlers, the
 * context menu, the receivers and a background CacheSyncTask. A track info dialog is filled by
 * background metadata tasks, and its state survives recreation through the saved instance Bundle.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity for one podcast playlist. It receives its own button clicks and the row taps and
 * context menu requests from PlaylistAdapter. Each context action gets its playlist index from the
 * menu item id and its action from the menu group id.
 */
public class Podcast21692 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    
    /**
     * Static switch checked by showContextMenu; while true, rows that are not yet cached can offer
     * the download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper; isParentReachable asks it whether the parent screen can be reached, passing
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker menuHelper = new MivorioActivity.ParentChecker();
    /**
     * Set when the audio service binds and cleared in onDestroy, so most code that uses it checks
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioCacheBound is true between connect and disconnect. audioCacheStarted is true from the
     * bind request until onStop, so startAudioServices does not bind twice while a connection is
     * pending.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recent CacheSyncTask, which is the one onStop cancels.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;

    /**
     * Values shown in the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a failure clears it, and it is saved so a recreated activity can fetch
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch returned null metadata. isNewBadHtml compares
     * against it, so that stream opens the info dialog at once next time instead of fetching
     * again.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager. It decides whether onCreate loads instead of building, whether onRestart reloads,
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 start once the service and playlist are both ready. onCreate always clears
     * it, and onServiceConnected or refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is handing over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Refresh action from the options menu. It is null until the menu is built, or while refresh
     * is not offered.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Flag indicating there's an active refresh operation in progress
     */
    private boolean refreshSpinning;
    
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * Playlist being shown. The playlist manager broadcasts replace it wholesale, and
     * onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;
    private CacheSource cacheSnapshot;
    /**
     * View references found lazily. setStatusText and setTimeText look them up on first use, and
     * playTrack and onStop drop them so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last status line shown, saved so onCreate can put it back into the title view.
     */
    private String statusText;
    /**
     * -1 until onCreate reads the app name resource id; the share fallback text uses it to look up
     * the app name.
     */
    int currentTheme = -1;
    /**
     * Permission flow state. pendingRequestCode holds sound type 1, 2 or 3 and pendingTrackIndex
     * holds a playlist index; -1 in either means nothing is pending. Both must outlive the system
     * permission dialog and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode from PodcastPreferences, read again on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so rapid repeat changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioBound tracks the live connection. audioStartRequested blocks a second bind while one is
     * pending, and onStop resets both.
     */
    private boolean audioBound = false;
    private boolean audioStartRequested = false;
    /**
     * Gates for the ringtone, notification and alarm context actions; while false, those actions
     * return without doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-row share entry and its handler. shareMenuVisible decides whether
     * the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time display, flipped on each blinkTimer tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted Runnables run on the thread whose looper it took, the
     * UI thread. Task callbacks go through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate, or -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * once by onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back; renaming one breaks
     * restoring state saved under the old name.
     */
    private static final String BUNDLE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_SPINNING = "StartProgressWhenActionReady";
    private static final String BUNDLE_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Ids shared by showDialog, onCreateDialog and onPrepareDialog. One is the finished info form,
     * the other the progress dialog that starts the fetch.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. showContextMenu adds items under these groups with the playlist
     * index as item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACKINFO = 6;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_STREAM = 14;
    private static final int CONTEXTMENU_GROUP_PLAY = 15;
    private static final int CONTEXTMENU_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_REWIND = 18;
    private static final int CONTEXTMENU_GROUP_DELETE = 19;

    /**
     * Intent extras read in onCreate on a fresh start. AutoPlayTrack is a track index, -1 when
     * absent.
     */
    private static String EXTRA_AUTO_PLAY = "AutoPlayTrack";
    private static String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String activityType = "Podcast";
    
    /**
     * Connection to AudioService; it adopts or supplies the playlist and runs any queued auto-play
     * once the service is bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, which holds a reference to the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            isDebugEnabled();
            
            // The service must first share this playlist, because playTrack, the cache sync and
            // the menu all compare against the service's queue.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // If the service holds a non-empty queue for a different playlist, none of the
                // branches below runs and the service keeps its queue.
                if (currentList != null && currentList.size() != 0) {
                    // Use the play queue from the service when it matches this playlist
                    if (playlist.isSamePlaylist(currentList)) {
                        // Adopting the service's instance makes the activity and service share one
                        // Playlist object, so the current index and player state the service
                        // changes show in the list.
                        playlist = currentList;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isCacheTrackingEnabled());
                        isCacheTrackingEnabled();
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else {
                    // If the service doesn't have a playlist sync the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isCacheTrackingEnabled());
                }
                isCacheTrackingEnabled();

                // Cache states depend on which item the service is playing, so they are synced
                // again once the service is known.
                startCacheSync();
                
                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both flags are cleared so the play starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The go-to-current-track item depends on the service's playlist, so the menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    
    /**
     * Connection to AudioCacheService; it loads the cache files and gives the adapter the service
     * so rows can show download and position state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // Merges the shared cache file, then selects this screen's own file.
            // AudioCacheServiceReceiver reacts to LOADED for these two names.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21692_cache.dat");
            isCacheTrackingEnabled();
            
            // Turns on auto-play only when the service is playing this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            
            PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();
            if (list != null) {
                list.setCacheTracker(audioCacheService);
            }

            // With the cache available, the row states are checked against the cached files and
            // playback.
            startCacheSync();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops everything tied to the lost service, and the adapter stops reading cache
            // state.
            audioCacheBound = false;
            cacheSnapshot = null;
            isCacheTrackingEnabled();

            PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();
            if (list != null) {
                list.setCacheTracker(null);
            }
        }
    };
    
    /**
     * Each tick swaps the time label between visible and invisible, which makes it blink; nothing
     * happens until the label has been found.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    /**
     * Polls playback position into the seek bar and time label. It reposts itself every 1000 ms
     * only while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1 and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Builds a PendingIntent that asks AudioService to play trackIndex from this playlist.
     * Download-and-play hands it to the cache service to fire once the file is cached. A nested
     * PendingIntent for a playlist-manager load of the saved JSON file goes along with it, so the
     * service can load the playlist itself. requestCode must differ between calls, or
     * PendingIntent.getService would return the earlier intent.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX", Podcast21692_PlaylistManager.getActionPrefix());
        // The title extra is left out when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", title);
        }
        Intent loadIntent = Podcast21692_PlaylistManager.createLoadIntent(context, "Podcast21692_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    
    /**
     * Display a track info form view based on a stream metadata object
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    StringBuilder shoutcast = new StringBuilder();

                    // The shared empty metadata instance counts the same as null: no song line and
                    // no listener block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        
                        shoutcast.append(getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        shoutcast.append(newline);
                        shoutcast.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcast.append(newline);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcast.append(newline);
                        shoutcast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcast.append(newline);
                        shoutcast.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    else {
                        trackTitle = item.title;
                    }
                    
                    trackShoutcast = shoutcast.toString();
                    
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, listener block and description can appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    
                    // When the fetch returned null, the task callback has already stored this URI
                    // in lastBadHtml, so isNewBadHtml is false and the "Invalid 7.html" label is
                    // logged.
                    String actionLabel = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEasyEventWithCategory(activityType, "Show Track Info", actionLabel);
                }
            });
        }
    }
    
    /**
     * Builds the share sentence for a track as "title (album, artist, date) uri" wrapped in the
     * listening_to string. Parts that are missing are left out with their commas; for example
     * title T, no album, artist A and a date give "T (A, date) uri". Without a title only the URI
     * is used. A null track or an empty URI gives the sentence with an empty description.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        
        if (track != null) {
            String myTitle = track.title;
            if (myTitle != null && myTitle.length() > 0) {
                String myAlbum = track.album;
                String myArtist = track.artist;
                String myYear = track.pubDate;
                boolean haveAlbum = myAlbum != null && myAlbum.length() > 0;
                boolean haveArtist = myArtist != null && myArtist.length() > 0;
                boolean haveYear = myYear != null && myYear.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    myTitle += " (";
                    if (haveAlbum) {
                        myTitle += myAlbum;
                        if (haveArtist) {
                            myTitle += ", " + myArtist;
                        }
                        if (haveYear) {
                            // The pubDate string is parsed and shown as an abbreviated date, not
                            // as a year alone.
                            Date year = DateParser.parse(myYear);
                            myTitle += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (haveArtist) {
                            myTitle += myArtist;
                            if (haveYear) {
                                Date year = DateParser.parse(myYear);
                                myTitle += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (haveYear) {
                                Date year = DateParser.parse(myYear);
                                myTitle += DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    myTitle += ")";
                }
                // myTitle is non-empty here because this branch requires a title, so a space
                // always separates it from the URI.
                if (myTitle.length() > 0) {
                    myTitle += " ";
                }
                myTitle += track.uri;
                trackDescription = myTitle;
            }
            else {
                String trackFile = track.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Shows a yes/no dialog. Both buttons share one listener, which tells them apart by the which
     * argument. Back or a tap outside calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * True only for a non-null URL that differs from the last stream whose info fetch failed; null
     * gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Set the repeat mode
     * @param mode new repeat mode
     * @param message - user notification; if null no toast is displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service, the local playlist and the stored preference, so the mode holds for
        // current playback and for later launches.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored as the enum name under REPEAT_MODE; commit() writes synchronously before the
        // toast appears.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() >  0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
    
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Always disabled; the calls mark places where debug output used to be produced.
    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Feature switches answered by constants. isCacheTrackingEnabled returns true, so
     * onServiceConnected turns auto-play on; the others return false.
     */
    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isCacheTrackingEnabled() {
        return true;
    }

    private static boolean isShuffleSaveEnabled() {
        return false;
    }

    /**
     * Position in the units AudioService reports, formatted by TimeFormatter for the time label.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is simply handed over. If the service's list
        // matches the current one, no index is looked up and only the player state is copied. If
        // the service holds an unrelated playlist, the method returns and the service keeps it.
        // Otherwise the service's track is located in the new list: first the service's own index
        // if it still points at the playing item, then the item itself, then its URI. For example,
        // a track at index 3 that moved to index 5 after a reload makes 5 the new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // indexOf failed, for instance when the reloaded list holds a
                            // different object for the same episode, so the item is matched by its
                            // URI.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning not found, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the live player state over, so row menus built from playlist.playerState
                // stay correct after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    private boolean canWriteSettings() {
        // From API 23 the app needs the user-granted write-settings permission; on older releases
        // it is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
    /**
     * Request permission to modify system settings
     * @param type 1 for ringtone, 2 for notifications, 3 for alarms
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // Keeps the type and track across the trip to the system settings screen, where
        // onActivityResult picks them up. Declining or cancelling clears them, so a stale request
        // is never replayed.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system screen that lets the user grant write-settings
                            // access to this package; the result comes back under
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Set ring/notification/alarm sound with permission request
     * @param type 1 for ringtone, 2 for notifications, 3 for alarms
     * @param trackIndex index into playlist
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Storage permission comes next. The request code passed to requestPermissions is the type
        // itself, 1, 2 or 3, which is what onRequestPermissionsResult switches on. The pending
        // fields are cleared at once only when permission is already held; otherwise
        // onRequestPermissionsResult or the dialog's decline clears them.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String[] permissions = new String[1];
                                    permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // pendingRequestCode still holds the type stored above, so
                                    // this request uses the same code as the direct request path.
                                    ActivityCompat.requestPermissions(Podcast21692.this, permissions, pendingRequestCode);
                                    break;
                                }
                                
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else {
            // Maps this method's types 1, 2, 3 to RingtoneManager's TYPE_RINGTONE (1),
            // TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
            switch (type) {
                case 1: {
                    setAsSound(trackIndex, 1);
                    break;
                }
                    
                case 2: {
                    setAsSound(trackIndex, 2);
                    break;
                }
                    
                case 3: {
                    setAsSound(trackIndex, 4);
                    break;
                }
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Set an item in the playlist as a ringtone/notification/alarm sound
     * @param item which item in the play list to use
     * @param type 1 for ringtone, 2 notification, 4 alarm
     */
    private void setAsSound(int item, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid index, not a live
        // stream, and for ringtones a phone radio. The first check that fails shows its own long
        // toast. When all pass, SetRingtoneService does the work, and it reports back through the
        // RINGTONE_SET and ERROR broadcasts.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }
                
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, text, duration);
                        toast.show();
                    }
                    else {
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                        // A missing TelephonyManager counts as a phone. Only a device that reports
                        // PHONE_TYPE_NONE is refused, and only for ringtones; notification and
                        // alarm sounds still proceed.
                        boolean useCellular = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        
                        if (useCellular || type != RingtoneManager.TYPE_RINGTONE) {
    
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            setIntent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                            
                            startService(setIntent);
                        }
                        else {
                            int toastText = R.string.unable_to_set_ringtone_on_wifi;
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(this, toastText, duration);
                            toast.show();
                        }
                    }
                }
                else {
                    int toastText = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, toastText, duration);
                    toast.show();
                }
            }
            else {
                int toastText = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, toastText, duration);
                toast.show();
            }
        }
        else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        }
    }
    
    /**
     * Expects a RingtoneManager type, 1, 2 or 4. Any other value throws IllegalArgumentException,
     * so callers must pass those constants and not this class's 1/2/3 request codes.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }
    
    private static String getEventName() {
        // With activityType "Podcast" this gives "podcast_event".
        return activityType.toLowerCase() + "_event";
    }
    
    private void setStatusText(String status) {
        // The text is kept so onSaveInstanceState can store it. The view is looked up only when no
        // reference is held, because playTrack and onStop drop the reference.
        statusText  = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    /**
     * Start playing
     */
    private void playTrack(int track) {
        // Sets the playlist's current index even when no service is bound yet. Nothing else
        // happens unless the adapter returns an item and the service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so the index must be the adapter's row position for
            // that playlist.
            audioItem = (AudioItem) adapter.getItem(track);
        }
        
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", track);
            
            if (audioCacheService != null) {
                // Resumes from the position the cache service stored for this URI; a negative
                // value means none is stored and no seek extra is sent.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO", seekTo);
                }
            }
            // The play intent both starts the service and, if no binding exists yet, is used to
            // bind; audioStartRequested blocks a second bind while one is pending.
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    private void savePlaylist() {
        // The playlist goes through the manager's static setter, not the intent, so it must be set
        // before the service runs; completion arrives as PLAYLIST_SAVED.
        Intent managerIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.action.SAVE", null, this, Podcast21692_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21692_playlist.json");
        
        Podcast21692_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(managerIntent);
    }
    
    /**
     * Asks the manager to load the saved JSON if it is newer than the given age in milliseconds; 0
     * is passed when restored dialog state needs fresh data. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long cacheMinimumMillis) {
        Intent managerIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.action.LOAD", null, this, Podcast21692_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21692_playlist.json");
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMinimumMillis);
        startService(managerIntent);
    }

    private void startCacheSync() {
        // A new task is made on each call; tasks started earlier keep running, and only the
        // reference to the latest is kept.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED status asks for a new expansion;
        // SAVED reloads the stored file if it is under a day old. Any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Podcast21692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }
    
    private void expandPlaylist() {
        // Builds an empty playlist shell with its cache folder, owner screen, shuffle mode and
        // repeat off. The manager fills it from the four track resource arrays and saves it after
        // expanding. The shell is handed over through the static setter before the service starts.
        Intent managerIntent = new Intent("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21692_PlaylistManager.class);
        
        String folder = "Podcast21692/podcast_playlist_601131_278432_21692";
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = folder;
        builder.source = Playlist.PlaylistSource.MANUAL;
        
        Playlist.ShuffleMode sm = getShuffleMode();
        builder.shuffleMode = sm;
        
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21692_Episode";
        Playlist playQueue = builder.build();
        Podcast21692_PlaylistManager.setCurrentPlaylist(playQueue);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21692_track_files);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21692_track_titles);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21692_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21692_track_types);
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", "Podcast21692_playlist.json");
        managerIntent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(managerIntent);
        
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshProgress();
    }
    
    /**
     * Handles the playlist manager's broadcasts and swaps in the playlist it produced, passing it
     * to the service when that service was playing the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if ("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We loaded a playlist. It could be one we just saved or one saved by another instance of the app.
                boolean resyncService = false;
                // Decided before the playlist is replaced: the service should get the new list if
                // it has none or is playing the old one. It stays false when no service is bound,
                // so the later audioService use only runs with a bound service.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    resyncService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist replacementPlaylist = Podcast21692_PlaylistManager.getCurrentPlaylist();
                if (replacementPlaylist != null) {
                    // The loaded playlist takes repeat OFF and the shuffle mode from
                    // getShuffleMode, overriding what was stored with it.
                    playlist = replacementPlaylist;
                    // Restore our shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Saving again writes the adopted modes back to the playlist file.
                    savePlaylist();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    isShuffleSaveEnabled();
                    isDebugEnabled();
                    isCacheTrackingEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist wasn't loaded; try to expand and save the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We loaded a playlist after successfully expanding it.
                boolean resyncService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    resyncService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist replacementPlaylist = Podcast21692_PlaylistManager.getCurrentPlaylist();
                if (replacementPlaylist != null) {
                    playlist = replacementPlaylist;
                
                    // Restore our repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheTrackingEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Runs even when the manager produced no playlist, so the spinner never stays on
                // after an expansion finishes.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Our playlist has been saved
            }
            else if ("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING hides the spinner; it then falls through to the shared
                    // break. Load and save errors change nothing on screen.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    private void hideRefreshProgress() {
        // Collapses the refresh action view and clears the deferred-start flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    
    private void showRefreshProgress() {
        // If the menu is not built yet, refreshSpinning records the request and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }
        
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return activityType;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return menuHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21692_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad area once delayed ad loading is allowed.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View buttonPressed) {
        if (buttonPressed != null) {
            int buttonId = buttonPressed.getId();
            // Play resumes the playlist's current index, or 0 without a playlist, after handing
            // this playlist to the service.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEventWithCategory(activityType, "Play", "Podcast21692");
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.prev) {
                // When the service is playing this playlist the service moves tracks. Otherwise
                // only the local current index moves and the list redraws. Without a playlist a
                // toast explains.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                    toast.show();
                }
            }
            else if (buttonId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                    toast.show();
                }
                
            }
            else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode(); 
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
                // A null playlist or mode counts as OFF. Each tap moves OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast21692_activity_title);

        // The list must be set up before the playlist code below, because refreshAdapter and
        // playTrack read the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (currentTheme == -1) {
            currentTheme = AppUtils.getAppNameResId(this);
        }
        
        boolean autoPlayPlaylist = false;
        // Restores the track info dialog state and refresh flags. autoPlayPlaylist only decides
        // whether the playlist load must bypass the one-day cache: it is true when the info dialog
        // was showing or a fetch was in progress.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            autoPlayPlaylist = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(BUNDLE_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                autoPlayPlaylist = true;
            }
            trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
                
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_SPINNING);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE_PLAYLIST);
        }
        
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        
        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist.
        if (!Podcast21692_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21692_track_types, R.array.Podcast21692_track_files);
            if (playlistExpandable) {
                long cacheMinimumMillis = DateUtils.DAY_IN_MILLIS;
                refreshNeeded = true;
                // A restored dialog or pending fetch forces a load with max age 0, so the saved
                // file must be fresh.
                if (trackInfoShowing || autoPlayPlaylist) {
                    cacheMinimumMillis = 0;
                }
                loadPlaylist(cacheMinimumMillis);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays here,
                // with no manager round trip.
                String folder = "Podcast21692/podcast_playlist_601131_278432_21692";
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = folder;
                builder = builder.addTracks(this, R.array.Podcast21692_track_files, R.array.Podcast21692_track_titles, R.array.Podcast21692_track_descriptions, R.array.Podcast21692_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                
                Playlist.ShuffleMode sm = getShuffleMode();
                builder.shuffleMode = sm;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21692_Episode";
                playlist = builder.build();
                
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start needs the flags; after recreation they came from the Bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21692_track_types, R.array.Podcast21692_track_files);
            }
            // Shows the spinner again for an expansion still running from before recreation.
            if (Podcast21692_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Rotation at creation is recorded; a null display leaves -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
        // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
        // onSaveInstanceState reads scroll from. OK and cancel both clear trackInfoShowing, so the
        // dialog is not shown again after recreation.
        case DIALOG_SHOW_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                })
                ;
            
            dialog = builder.create();
            break;
        }
        
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            
            // Cancelling the progress dialog stops the running fetch and forgets the item, so
            // showTrackInfo is not reached. With no task running, the dialog just closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            
            dialog = progress;
            break;
        }
                
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        
        return dialog;
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The share action is forced onto the toolbar with its own icon, or removed when sharing
        // is hidden.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
    
        // The refresh item is kept only when refresh is offered. A spinner requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch so its callback cannot show a dialog on a destroyed activity.
        // The service is only dereferenced here; unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            // Visible only when the service plays this playlist and a track is current, the same
            // test the goto_current_track action makes.
            boolean isItemVisible = playlist != null 
                && audioService != null 
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.getCurrentIndex() != -1;
            goToCurrentTrack.setVisible(isItemVisible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // Opens the episode screen for the current track. The playlist is passed
                    // through the manager's static setter and the index as an extra, and CLEAR_TOP
                    // reuses an open episode screen.
                    if (isCurrentList && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast21692_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast21692_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.no_current_track, duration);
                toast.show();
                break;
            }
            
            case R.id.repeat_mode_off: {
                // Without a playlist, the repeat items fall back to the base class handling.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }
            
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = super.onOptionsItemSelected(item);
                break;
            }
            
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = super.onOptionsItemSelected(item);
                break;
            }
            
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                // The list position is stored before the playlist is rebuilt, so refreshAdapter
                // can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(activityType, "Refresh", "Podcast21692");
                Analytics.trackEasyEventWithCategory(activityType, "Refresh", null);

                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.share: {
                String shareText = "";
                // Prefers the service's now playing text, unless it is the no_track placeholder,
                // followed by the current URI. Otherwise the playlist's current track is
                // described. If neither gave any text, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentTheme));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;

    }

    private void startAudioServices() {
        // The audio service is bound with BIND_AUTO_CREATE and not started here; playTrack starts
        // it, so it can keep playing after unbinding.
        if (!audioBound && !audioStartRequested) {
            audioStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started as well as bound, so it stays alive after onStop unbinds.
        // When it is already bound, its cache files are reloaded instead.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent cacheBindIntent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheBindIntent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(cacheBindIntent, audioCacheConnection, flags);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrent("Podcast21692_cache.dat");
        }
        
        // Each receiver is registered once while its field is null; onStop unregisters it and sets
        // the field back to null.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
        if (audioReceiver == null) {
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
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackPosition();
        
        retainedInstance = false;
    }
    
    private void savePlaybackPosition() {
        // Stores the first fully visible row, 0 when none is, together with the playlist's player
        // state name and current index. refreshAdapter scrolls back to listIndex. Nothing is
        // stored when there is no layout manager.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            
            // Save position in play list as preference
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    
                    if (playlist != null) {
                        AudioService.PlayerState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        int trackId = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackId);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // True when the service is bound and its queue is this playlist; the prev/next buttons and
        // all audio broadcasts are gated on it.
        boolean isActive = audioService != null 
            && playlist != null 
            && playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO: {
            // Each of the five sections shows its heading, divider and text only when its text is
            // non-empty; otherwise all three are GONE. The view is left alone unless the info
            // dialog is meant to be showing.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out the new
                            // text; an earlier scrollTo could be lost.
                            scrollView.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        
        case DIALOG_GETTING_TRACK_INFO: {
            // Picks the fetch for the pending item. Live streams use ShoutcastInfoTask, other
            // remote items UrlTrackInfoTask, and bundled assets AssetTrackInfoTask. Every path
            // ends in showTrackInfo or in a toast that removes the progress dialog.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Live streams are fetched with ShoutcastInfoTask unless this URL failed last time; a
                    // known failure opens the info dialog at once with empty metadata.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                // A null result marks this stream URL as failed, so the next
                                // request for it skips the fetch.
                                if (metadata == null) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    MetadataCallback callback = new MetadataCallback() {
                        
                        // The info shown comes from the item's own title and description, because
                        // showTrackInfo receives the empty stream metadata.
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    };
                    // Non-live items that are not assets are read by UrlTrackInfoTask from the URL;
                    // assets are read by AssetTrackInfoTask from a file descriptor.
                    if (!trackItem.isAsset()) {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                    else {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String folder = (playlist != null) ? playlist.assetFolder : null;
                            // Asset paths are relative to the playlist's asset folder; a null or
                            // empty folder means the file sits at the asset root.
                            String filePath = folder == null || "".equals(folder) ? fileName : folder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state and posts the dialog removal
                            // and toast, since this runs inside dialog preparation.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast21692.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast21692.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Reached when the progress dialog is prepared without a pending item, for example
                // after a cancelled fetch.
                Analytics.trackEasyEventWithCategory(activityType, "Show Track Info", "Error (AudioItem null)");
            }
        }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist indexes set by showContextMenu; -1 is not a row action and goes to
        // the base class.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        
        int group = item.getGroupId();
        switch (group) {
            case CONTEXTMENU_GROUP_TRACKINFO: {
                // Storing the item before showDialog is required, because onPrepareDialog reads
                // pendingTrackItem to start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            
            case CONTEXTMENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // Without write-settings access the system screen is requested first;
                    // otherwise only the storage permission check remains.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, id);
                    }
                    else {
                        setSoundWithPermission(1, id);
                    }
                }
                break;
            }
            
            case CONTEXTMENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, id);
                    }
                    else {
                        setSoundWithPermission(2, id);
                    }
                }
                break;
            }
            
            case CONTEXTMENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, id);
                    }
                    else {
                        setSoundWithPermission(3, id);
                    }
                }
                break;
            }
            
            case CONTEXTMENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorText = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, currentTheme));
                            }
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorText = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorText = R.string.error_no_playlist;
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY: {
                // First download the desired track and set up to automatically play it when it's in the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each download-and-play gets a fresh request code, so PendingIntents for
                        // different tracks stay distinct.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast21692.createPlayIntent(Podcast21692.this, playlist, id, audioItem.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(Podcast21692.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        
                        // A bound cache service gets the call directly. Otherwise a DOWNLOAD
                        // intent carrying the same URI and auto-play intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEventWithCategory(activityType, "Play", "Podcast21692");
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_STREAM:
            case CONTEXTMENU_GROUP_PLAY: {
                // Stream and Play share playTrack; it resumes from any stored position.
                playTrack(id);
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(activityType, "Play", "Podcast21692");
                break;
            }

            case CONTEXTMENU_GROUP_PLAY_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only on the track the service is playing from this
                    // playlist; for any other row they do nothing.
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean reset = false;
                    // For the current track, playback seeks to 0 and the stored position is
                    // cleared. For other rows only the stored position is cleared, which needs the
                    // cache service. The list redraws only when something was reset.
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        reset = true;
                    }
                    
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXTMENU_GROUP_DELETE: {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound. The DELETED broadcast then shows the toast.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            
            default: {
                return super.onContextItemSelected(item);
            }
        }
        
        return true;
    }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: the pending sound request is replayed if access was
        // granted and both pending values are set; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Scroll position is read from the live dialog view only while it is showing; otherwise it
        // is not saved and onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
    
        outState.putString(BUNDLE_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);
        
        outState.putBoolean(BUNDLE_SPINNING, refreshSpinning);
        outState.putBoolean(BUNDLE_REFRESH, refreshNeeded);
        outState.putBoolean(BUNDLE_EXPANDABLE_PLAYLIST, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The preference is read on every start, so a change made in PodcastPreferences applies
        // when this screen returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        startAudioServices();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Saving is skipped while the manager is saving or expanding, since that work will write
        // the file itself.
        if (playlistExpandable && !Podcast21692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding resets both flags, so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioStartRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }
        
        // Asks the cache service to persist its state while the reference is still set, before the
        // cache connection below is released.
        AudioCacheService.requestSave(this, audioCacheService);
        
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The views are found again on next use.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from setSoundWithPermission and are mapped
        // to RingtoneManager types here. The pending fields are cleared afterwards for every
        // request code, including the ones passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int id) {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    void refreshAdapter() {
        // Creates the adapter on first use, otherwise hands it the new playlist and cache tracker,
        // then scrolls to the stored list position. If the service is bound, it runs any queued
        // auto-play.
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21692));
        }
        else {
            PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();

            if (list != null) {
                list.setPlaylist(playlist);
                if (audioCacheService != null) {
                    list.setCacheTracker(audioCacheService);
                }
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or paused
                // on another playlist. Paused on this playlist keeps the user's pause.
                // autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Repeat mode restored after a playlist has been loaded or expanded.
     * @return always RepeatMode.OFF
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Get shuffle mode from active playlist or prefs. Won't return null.
     * @return ShuffleMode enumeration value. Won't return null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            }
            else if (audioService != null) {
                sm = audioService.getShuffleMode();
            }
            else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }
    
    /**
     * Opens the episode screen for the tapped track.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. The playlist is handed over statically, and the episode
        // screen opens only after any interstitial ad finishes.
        if (index < 0)
            return;
        
        Intent intent = new Intent(this, Podcast21692_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast21692_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, intent));
    }
    
    @Override
    public void showContextMenu(ContextMenu menu, int index) {
        // Builds the row menu only for a valid index. Without a bound cache service only Share can
        // appear. The first branch covers downloadable remote tracks not yet cached and decides
        // download, cancel, stream, pause, stop and rewind from the cache state. The second covers
        // local or cached tracks and decides play, pause, stop, rewind and delete from the
        // playlist's player state.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    
            if (audioCacheService != null) {
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        boolean isDownloadable = false;
                        String url = audioItem.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                            // Download is offered unless the track is already queued, downloading,
                            // downloaded or playing; Download and Play is also withheld while it
                            // streams.
                            isDownloadable = cacheState == CacheItem.CacheState.QUEUED
                                || cacheState == CacheItem.CacheState.DOWNLOADING
                                || cacheState == CacheItem.CacheState.DOWNLOADED
                                || cacheState == CacheItem.CacheState.PLAYING
                                ? false : true;
                        }
    
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXTMENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
    
                    String url = audioItem.uri;
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                        isDownloading = cacheState == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (isDownloading) {
                        menu.add(CONTEXTMENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
    
                    url = audioItem.uri;
                    boolean isStreamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                        // Stream is offered only when the cache has no active or finished state
                        // for the track.
                        isStreamable = cacheState == CacheItem.CacheState.STREAMING
                            || cacheState == CacheItem.CacheState.DOWNLOADING
                            || cacheState == CacheItem.CacheState.DOWNLOADED
                            || cacheState == CacheItem.CacheState.PLAYING
                            ? false : true;
                    }
    
                    if (isStreamable) {
                        menu.add(CONTEXTMENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
    
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXTMENU_GROUP_PLAY_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    
                    // Rewind appears for the playing or paused current track with a position above
                    // 0, or for any other track with a stored position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXTMENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXTMENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXTMENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    AudioService.PlayerState playerState = playlist.playerState;
                    
                    // Play is offered unless this is the current track and the player state is
                    // Playing.
                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(CONTEXTMENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(CONTEXTMENU_GROUP_PLAY_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(CONTEXTMENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
    
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXTMENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXTMENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
    
                    // Delete is offered only for a track whose file is in the cache.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(CONTEXTMENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
    
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once, so the service reference stays the same while the loop runs.
            AudioCacheService audioCacheService = Podcast21692.this.audioCacheService;
            boolean isChanged = false;
            if (playlist != null && audioCacheService != null) {
                Playlist playList = playlist;
                // When storage is unavailable no file can be confirmed, so items marked downloaded
                // are unpinned and DOWNLOADED states fall back to NONE.
                boolean allowDownloads = NetworkState.isStorageAvailable();
                boolean allowQueued = NetworkState.canDownload();
                int start = 0;
                int max = -1;
                
                // Get currently playing AudioItem if we're playing from this playlist
                if (audioService != null) {
                    Playlist currentPlayList = audioService.getPlaylist();
                    boolean isCurrentPlayList = playList.isSamePlaylist(currentPlayList);
                    // The playing item is used only when the service is on this playlist;
                    // otherwise the empty item is compared against.
                    AudioItem currentAudioItem = isCurrentPlayList ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    max = start + playList.size();
                    // The loop checks isCancelled each step, so onStop can end it partway through.
                    for (int i = start; i < max && !isCancelled(); i++ ) {
                        AudioItem audioItem = null;
                        audioItem = playList.getItem(i);
                        
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
                            
                            // Check if a file is newly downloaded or an existing file is missing
                            if (audioCacheService.contains(url)) {
                                CacheItem item = audioCacheService.getItem(url);
                                String fileName = item.fileName;
                                AudioCacheService service = audioCacheService;
                                // Item marked downloaded but its file is gone: it is unpinned.
                                if (item.downloaded) {
                                    boolean isDownloaded = false;
                                    
                                    if (allowDownloads && service != null && fileName != null && fileName.length() > 0) {
                                        File f = new File(service.getCachedFilePath(fileName));
                                        if (f != null) {
                                            if (f.exists()) {
                                                isDownloaded = true;
                                            }
                                        }
                                    }
                                    
                                    // The cached file is missing
                                    if (!isDownloaded) {
                                        audioCacheService.setPinned(url, false);
                                        isChanged = true;
                                    }
                                }
                                else {
                                    // State DOWNLOADED without the downloaded mark: it is pinned
                                    // if the file exists, else reset to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        
                                        if (allowDownloads && service != null && fileName != null && fileName.length() > 0) {
                                            File f = new File(service.getCachedFilePath(fileName));
                                            if (f != null) {
                                                if (f.exists()) {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }

                                        if (isDownloaded) {
                                            audioCacheService.setPinned(url, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                                
                                CacheItem.CacheState cacheState = item.state;
                                // Queued tracks start downloading once NetworkState allows it;
                                // live streams are never downloaded.
                                if (allowQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // If this track was queued we can start downloading it now, unless it is a live stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a track the service is
                                    // not playing becomes STOPPED.
                                    if (!isCurrentPlayList || !isCurrentAudioItem) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            
                            // The track the service is playing gets STREAMING or PLAYING; when
                            // paused it gets PAUSED.
                            if (isCurrentPlayList && isCurrentAudioItem) {
                                AudioCacheService service = audioCacheService;
                                if (audioService.isPlaying()) {
                                    boolean isStreaming = audioService.isStreaming();
                                    if (isStreaming) {
                                        service.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        service.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                }
                                else {
                                    if (audioService.isPaused()) {
                                        service.setStatus(url, CacheItem.CacheState.PAUSED);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service: only the file checks run, and playback states are left
                    // unchanged.
                    max = start + playList.size();
                    for (int i = start; i < max && !isCancelled(); i++ ) {
                        AudioItem audioItem = null;
                        audioItem = playList.getItem(i);
                        
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            
                            // Check if a file is newly downloaded or an existing file is missing
                            if (audioCacheService.contains(url)) {
                                CacheItem item = audioCacheService.getItem(url);
                                String fileName = item.fileName;
                                AudioCacheService service = audioCacheService;
                                if (item.downloaded) {
                                    boolean isDownloaded = false;
                                    
                                    if (allowDownloads && service != null && fileName != null && fileName.length() > 0) {
                                        File f = new File(service.getCachedFilePath(fileName));
                                        if (f != null) {
                                            if (f.exists()) {
                                                isDownloaded = true;
                                            }
                                        }
                                    }
                                    
                                    // The cached file is missing
                                    if (!isDownloaded) {
                                        audioCacheService.setPinned(url, false);
                                        isChanged = true;
                                    }
                                }
                                else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        
                                        if (allowDownloads && service != null && fileName != null && fileName.length() > 0) {
                                            File f = new File(service.getCachedFilePath(fileName));
                                            if (f != null) {
                                                if (f.exists()) {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }
                                        
                                        if (isDownloaded) {
                                            audioCacheService.setPinned(url, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return Boolean.valueOf(isChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged;
            isChanged = (Boolean)result;

            // A cancelled task does not redraw; otherwise the list redraws only when the
            // background pass reported a change.
            if (!isCancelled() && isChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Keeps the list in step with cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTrackingEnabled();
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast is not matched to a row
            // here.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter list = recyclerView.getAdapter();
                if (list != null) {
                    list.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast21692.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                boolean doWork = false;
                // Restart the cache synchronizing task based on the cache we just loaded.
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Only the two cache files this screen loads trigger a resync; files loaded for
                // other screens are ignored.
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21692_cache.dat")) {
                        doWork = true;
                    }
                }
            
                if (doWork) {
                    startCacheSync();
                    
                    RecyclerView.Adapter list = recyclerView.getAdapter();
                    if (list != null) {
                        list.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast21692.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Reflects AudioService broadcasts in the list, seek bar and status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (isPlaybackActive()) {
                if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter list = recyclerView.getAdapter();
                    if (list != null) {
                        list.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position comes from the SEEK_POSITION extra, 0 if absent, and updates
                        // both the bar and the time label.
                        int newPosition = intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setTimeText(formatTime(newPosition));
                    }
                    else {
                        isDebugEnabled();
                    }
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                    // A playback error message replaces the status line and is saved with it.
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }
    
}
